/*
 * Runs OauthUtils end to end against the in-memory OauthServer stub, using OauthExample's config,
 * with a new server on a free port for each test, so codes and tokens never carry over between
 * tests. Server errors for user info and refresh come back as body text, while failed token
 * requests throw.
 */
package com.melnelor.dasc.oauth2;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.util.HashMap;
import java.util.Map;

import org.apache.oltu.oauth2.common.token.OAuthToken;
import org.apache.oltu.oauth2.common.utils.JSONUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import stubs.OauthServer;

class OauthUtilsTest {

    HttpServer server;
    OauthConfig config;

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the system pick a free port; the actual port is read back on the next line.
        server = OauthServer.start(0);
        config = OauthExample.createConfig("http://localhost:" + server.getAddress().getPort(), new OauthExample.PrintingCustomizer());
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    @Test
    void logsInRefreshesAndLogsOut() throws Exception {
        OAuthToken token = OauthUtils.retrieveTokenFromServer(OauthExample.authorize(config, "alice"), config);
        // 1800 is the expires_in value the stub always sends.
        assertEquals(1800L, token.getExpiresIn());
        assertTrue(OauthUtils.retrieveUserinfoFromServer(token.getAccessToken(), config).contains("\"username\":\"alice\""));

        // Refresh returns the raw JSON body, so the new access token is parsed out of it.
        String newToken = (String) JSONUtils.parseJSON(OauthUtils.refreshTokenFromServer(token.getRefreshToken(), config)).get("access_token");
        // The stub drops the old access token on refresh.
        assertTrue(OauthUtils.retrieveUserinfoFromServer(token.getAccessToken(), config).contains("invalid_token"));
        assertTrue(OauthUtils.retrieveUserinfoFromServer(newToken, config).contains("alice"));
        // A refresh token works only once.
        assertTrue(OauthUtils.refreshTokenFromServer(token.getRefreshToken(), config).contains("invalid_token"));

        OauthUtils.logoutFromServer(newToken, config);
        assertTrue(OauthUtils.retrieveUserinfoFromServer(newToken, config).contains("invalid_token"));
    }

    @Test
    void wrongOrReusedCodeIsRefused() throws Exception {
        assertThrows(OauthAuthenticationException.class, () -> OauthUtils.retrieveTokenFromServer("no-such-code", config));
        String code = OauthExample.authorize(config, "bob");
        // Changed after authorizing; the stub reads parameters from both the query and the body,
        // so either placement works.
        config.setAccessTokenRequestParameterType("QUERY");
        assertNotNull(OauthUtils.retrieveTokenFromServer(code, config).getAccessToken());
        // The same code is refused the second time.
        assertThrows(OauthAuthenticationException.class, () -> OauthUtils.retrieveTokenFromServer(code, config));
    }

    @Test
    void customizerSeesHeadersAndRewritesResponse() throws Exception {
        Map<String, String> seen = new HashMap<>();
        // A second config for the same server, in which only the two overridden hooks differ.
        OauthConfig customized = OauthExample.createConfig(config.getServerUrlPrefix(), new OauthExample.PrintingCustomizer() {
            public Map<String, String> processRequestHeaders(String url, Map<String, String> headers) {
                seen.putAll(headers);
                return headers;
            }
            public String processResponseBody(String url, String body) {
                return url.endsWith("userinfo") ? "customized " + body : body;
            }
        });
        OAuthToken token = OauthUtils.retrieveTokenFromServer(OauthExample.authorize(customized, "carol"), customized);
        // The configured extra header passes through the header hook.
        assertEquals("oauth-example", seen.get("X-Client-App"));
        assertTrue(OauthUtils.retrieveUserinfoFromServer(token.getAccessToken(), customized).startsWith("customized {"));
    }

    @Test
    void logoutWithServerDownDoesNotThrow() {
        // Stopping the server early makes the logout connection fail, and logoutFromServer must
        // swallow that failure.
        server.stop(0);
        assertDoesNotThrow(() -> OauthUtils.logoutFromServer("any-token", config));
    }
}
