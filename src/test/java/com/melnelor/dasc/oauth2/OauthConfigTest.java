/*
 * Checks OauthConfig as Spring builds it: relative URLs are joined to the server prefix, mapping
 * strings become maps, the customizer is found by bean name, and missing settings fail context
 * refresh. Each test gets a fresh context from load, which applies the shared settings first and
 * the test's own last, so a test can override or null any of them.
 */
package com.melnelor.dasc.oauth2;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.context.support.GenericApplicationContext;

class OauthConfigTest {

    static OauthConfig load(Consumer<OauthConfig> settings) {
        GenericApplicationContext context = new GenericApplicationContext();
        context.registerBean("myCustomizer", OauthExample.PrintingCustomizer.class);
        context.registerBean("oauthConfig", OauthConfig.class, () -> {
            OauthConfig config = new OauthConfig();
            config.setEnable(true);
            config.setServerUrlPrefix("http://auth.local/oauth");
            // Given with and without a leading slash; both join to the prefix with a single slash.
            config.setAccessTokenUrl("/token");
            config.setUserInfoUrl("userinfo");
            // An absolute URL, even one with an upper-case scheme, is kept as given.
            config.setRefreshTokenUrl("HTTP://other.local/refresh");
            config.setLogoutUrl("logout");
            settings.accept(config);
            return config;
        });
        // Refresh creates the config bean, so a bad setting fails here as a BeanCreationException
        // wrapping an IllegalArgumentException.
        context.refresh();
        return context.getBean(OauthConfig.class);
    }

    @Test
    void configuresFromSpringContext() {
        OauthConfig config = load(c -> {
            c.setClientCustomizerBeanName("myCustomizer");
            c.setRequestParameterNamesMapping("code:auth_code,state:st");
            c.setResponseParameterNamesMapping("access_token:token");
            c.setAdditionalHeaders("X-App:demo");
        });
        assertEquals("http://auth.local/oauth/", config.getServerUrlPrefix());
        assertEquals("http://auth.local/oauth/token", config.getAccessTokenUrl());
        assertEquals("http://auth.local/oauth/userinfo", config.getUserInfoUrl());
        assertEquals("HTTP://other.local/refresh", config.getRefreshTokenUrl());
        assertEquals(Map.of("code", "auth_code", "state", "st"), config.getRequestParameterNamesMap());
        assertEquals(Map.of("access_token", "token"), config.getResponseParameterNamesMap());
        assertEquals(Map.of("X-App", "demo"), config.getAdditionalHeadersMap());
        // No expiry was set, so this is the default of 1800000 ms, which is thirty minutes.
        assertEquals(1800000L, config.getAccessTokenExpireMillis());
        assertNotNull(config.getClientCustomizer());
        assertEquals("auth_code", config.convertRequestParameterName("code"));
        // Names without a mapping pass through unchanged.
        assertEquals("other", config.convertRequestParameterName("other"));
        assertEquals("token", config.convertReceivedParameterName("access_token"));
    }

    static void assertFails(Consumer<OauthConfig> broken, String name) {
        BeanCreationException e = assertThrows(BeanCreationException.class, () -> load(broken));
        assertInstanceOf(IllegalArgumentException.class, e.getCause());
        // The message must start with the property name followed by a space.
        assertTrue(e.getCause().getMessage().startsWith(name + " "));
    }

    @Test
    void missingUrlOrPrefixFailsContext() {
        assertFails(c -> c.setLogoutUrl(null), "logoutUrl");
        assertFails(c -> c.setServerUrlPrefix(null), "serverUrlPrefix");
    }

    @Test
    void fallbacksAndPassThrough() {
        OauthConfig config = load(c -> c.setClientCustomizerBeanName("noSuchBean"));
        // An unknown customizer bean name gives null rather than failing refresh.
        assertNull(config.getClientCustomizer());
        assertEquals("code", config.convertRequestParameterName("code"));
        assertEquals("access_token", config.convertReceivedParameterName("access_token"));
        // Setters upper-case the value and fall back on values they do not accept: "get" gives
        // POST, "cookie" gives HEADER and "implicit" gives CODE, while "query" is kept as QUERY.
        config.setAccessTokenRequestMethod("get");
        assertEquals("POST", config.getAccessTokenRequestMethod());
        config.setUserInfoRequestParameterType("query");
        assertEquals("QUERY", config.getUserInfoRequestParameterType());
        config.setLogoutRequestParameterType("cookie");
        assertEquals("HEADER", config.getLogoutRequestParameterType());
        config.setResponseType("implicit");
        assertEquals("CODE", config.getResponseType());
    }
}
