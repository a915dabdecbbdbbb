/*
 * Builds an OauthConfig through a small Spring context and drives the whole flow against a running
 * server. A simulated browser login yields a code, OauthUtils trades it for a token, and the
 * example then fetches user info, refreshes the token and logs out. The tests reuse createConfig,
 * authorize and PrintingCustomizer against the stub server.
 */
package com.melnelor.dasc.oauth2;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.apache.oltu.oauth2.common.token.OAuthToken;
import org.springframework.context.support.GenericApplicationContext;

/**
 * Logs a user in through the authorization server at the first argument (default
 * http://localhost:8090/) and prints the token, user info, refreshed token and logout.
 * Usage: OauthExample [SERVER_URL_PREFIX [USERNAME]]
 */
public class OauthExample {

    /** Passes everything through, printing each request's URL. */
    public static class PrintingCustomizer implements OauthClientCustomizer {
        public String processRequestUrl(String url) {
            System.out.println("request: " + url);
            return url;
        }
        public Map<String, String> processRequestHeaders(String url, Map<String, String> headers) { return headers; }
        public String processRequestBody(String url, String body) { return body; }
        public String processResponseBody(String url, String body) { return body; }
        /**
         * The remaining hooks return their input or its string form.
         */
        public String processUserinfo(Object token) { return String.valueOf(token); }
        public String processData(Object object) { return String.valueOf(object); }
        public String beforeProcessResponseBody(String url, Object accessToken) { return url; }
        public void processLogOut(Object authorizedAndSecured) { }
    }

    public static OauthConfig createConfig(String serverUrlPrefix, OauthClientCustomizer customizer) {
        GenericApplicationContext context = new GenericApplicationContext();
        // Registered under the name that the config looks up through setClientCustomizerBeanName
        // below.
        context.registerBean("exampleCustomizer", OauthClientCustomizer.class, () -> customizer);
        context.registerBean("oauthConfig", OauthConfig.class, () -> {
            OauthConfig config = new OauthConfig();
            config.setEnable(true);
            config.setClientId("demo-client");
            config.setClientSecret("demo-secret");
            config.setServerUrlPrefix(serverUrlPrefix);
            // Relative paths, which the config joins to the prefix.
            config.setAccessTokenUrl("token");
            config.setUserInfoUrl("userinfo");
            config.setRefreshTokenUrl("refresh");
            config.setLogoutUrl("logout");
            // OauthUtilsTest switches this to QUERY to check the other placement of token request
            // parameters.
            config.setAccessTokenRequestParameterType("BODY");
            // The format is name:value; the customizer test checks that this header is sent.
            config.setAdditionalHeaders("X-Client-App:oauth-example");
            config.setClientCustomizerBeanName("exampleCustomizer");
            return config;
        });
        context.refresh();
        return context.getBean(OauthConfig.class);
    }

    /** Stands in for the user's login in the browser: the server redirects back with a code. */
    public static String authorize(OauthConfig config, String username) throws Exception {
        // Relies on getServerUrlPrefix ending in "/", which the config ensures, so a prefix given
        // without one still gives ".../authorize".
        URL url = new URL(config.getServerUrlPrefix() + "authorize?client_id=" + config.getClientId()
                + "&redirect_uri=http://localhost/callback&username=" + username);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Redirects are not followed, so the 302 and its Location header can be read instead of
        // requesting the callback URL.
        connection.setInstanceFollowRedirects(false);
        // Reading a header makes the connection send the request.
        String location = connection.getHeaderField("Location");
        return location.substring(location.indexOf("code=") + 5);
    }

    public static void main(String[] args) throws Exception {
        // Arguments are positional, so giving a username requires giving the server prefix first.
        String prefix = args.length > 0 ? args[0] : "http://localhost:8090/";
        String username = args.length > 1 ? args[1] : "alice";
        OauthConfig config = createConfig(prefix, new PrintingCustomizer());

        // A fresh code is needed for each token request, because the stub server accepts each code
        // only once.
        OAuthToken token = OauthUtils.retrieveTokenFromServer(authorize(config, username), config);
        System.out.println("token: access " + token.getAccessToken() + ", refresh " + token.getRefreshToken() + ", expires in " + token.getExpiresIn() + " s");
        System.out.println("user info: " + OauthUtils.retrieveUserinfoFromServer(token.getAccessToken(), config));
        System.out.println("refreshed: " + OauthUtils.refreshTokenFromServer(token.getRefreshToken(), config));
        OauthUtils.logoutFromServer(token.getAccessToken(), config);
        System.out.println("logged out");
    }
}
