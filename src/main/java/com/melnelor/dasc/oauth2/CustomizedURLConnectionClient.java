/*
 * Carries out Oltu OAuth client requests over the JDK's HttpURLConnection. Headers from the
 * request, the caller and OauthConfig are merged, and the optional customizer may rewrite the URL,
 * headers, body and response body before Oltu builds the typed response. The customizer and extra
 * headers are read from the config on every call, so later changes to the config apply to later
 * requests.
 */
package com.melnelor.dasc.oauth2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.oltu.oauth2.client.HttpClient;
import org.apache.oltu.oauth2.client.request.OAuthClientRequest;
import org.apache.oltu.oauth2.client.response.OAuthClientResponse;
import org.apache.oltu.oauth2.client.response.OAuthClientResponseFactory;
import org.apache.oltu.oauth2.common.exception.OAuthProblemException;
import org.apache.oltu.oauth2.common.exception.OAuthSystemException;

/**
 * Sends OAuth requests over HttpURLConnection, adding the configured headers and letting the
 * configured customizer rewrite the URL, headers, request body and response body.
 */
public class CustomizedURLConnectionClient implements HttpClient {

    private final OauthConfig oauthConfig;

    public CustomizedURLConnectionClient(OauthConfig oauthConfig) {
        this.oauthConfig = oauthConfig;
    }

    @Override
    public <T extends OAuthClientResponse> T execute(OAuthClientRequest request, Map<String, String> headers, String requestMethod, Class<T> responseClass) throws OAuthSystemException, OAuthProblemException {
        OauthClientCustomizer customizer = oauthConfig.getClientCustomizer();
        String url = request.getLocationUri();
        String body = request.getBody();
        Map<String, String> requestHeaders = new LinkedHashMap<>();
        // Later sources win for the same header name: request headers first, then the call's
        // headers, then configured extras.
        for (Map<String, String> part : new Map[]{request.getHeaders(), headers, oauthConfig.getAdditionalHeadersMap()}) {
            if (part != null) {
                requestHeaders.putAll(part);
            }
        }
        if (customizer != null) {
            // The URL is rewritten first, and the header, body and response hooks all receive the
            // rewritten URL.
            url = customizer.processRequestUrl(url);
            requestHeaders = customizer.processRequestHeaders(url, requestHeaders);
            body = customizer.processRequestBody(url, body);
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(requestMethod);
            // A customizer may return null, in which case no headers are set.
            if (requestHeaders != null) {
                requestHeaders.forEach(connection::setRequestProperty);
            }
            // A body is written only for POST; other methods send none, even if the request has
            // one.
            if ("POST".equals(requestMethod) && body != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // From status 400 up the error stream is read, so an error body such as invalid_grant
            // reaches Oltu instead of getInputStream throwing.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String responseBody = "";
            // getErrorStream may be null when the server sent no body; the body then stays empty.
            if (in != null) {
                try (in) {
                    responseBody = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
            if (customizer != null) {
                responseBody = customizer.processResponseBody(url, responseBody);
            }
            return OAuthClientResponseFactory.createCustomResponse(responseBody, connection.getContentType(), status, responseClass);
        } catch (IOException e) {
            // Connection and I/O failures, such as a refused connection, become
            // OAuthSystemException.
            throw new OAuthSystemException(e);
        }
    }

    @Override
    public void shutdown() {
    }
}
