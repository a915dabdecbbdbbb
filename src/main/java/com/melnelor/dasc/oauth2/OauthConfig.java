/*
 * Holds the OAuth2 client settings of a Spring bean and, only when enable is true, finishes them
 * in afterPropertiesSet. That step joins relative endpoint URLs onto serverUrlPrefix, parses three
 * comma/colon strings into maps, turns the token lifetimes from seconds into milliseconds and
 * looks up an optional OauthClientCustomizer bean. Until that step has run with enable set, the
 * derived getters (the maps, the millisecond values and the customizer) return null. Setters for
 * HTTP methods and parameter styles check their input and fall back to POST or HEADER with a
 * warning. OauthUtils reads these values to build and send every request.
 */
package com.melnelor.dasc.oauth2;

import com.melnelor.bdf.util.base.StringUtil;

import java.util.Map;

import org.apache.oltu.oauth2.common.message.types.ParameterStyle;
import org.apache.oltu.oauth2.common.message.types.ResponseType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class OauthConfig implements InitializingBean, ApplicationContextAware {

    protected static final Logger log = LoggerFactory.getLogger(OauthConfig.class);
    /**
     * When left false, afterPropertiesSet does nothing, so URLs stay exactly as set and every
     * derived field stays null.
     */
    private boolean enable = false;

    private String clientId;
    private String clientSecret;
    /**
     * Gets a trailing slash at init and is then prefixed to every endpoint URL that does not start
     * with "http".
     */
    private String serverUrlPrefix;

    private String accessTokenUrl;
    private String accessTokenRequestMethod = "POST";
    /**
     * Kept as a ParameterStyle constant name ("HEADER", "QUERY" or "BODY"), which are the strings
     * OauthUtils.createRequest switches on.
     */
    private String accessTokenRequestParameterType = ParameterStyle.HEADER.name();

    private String refreshTokenUrl;
    private String refreshTokenRequestMethod = "POST";
    private String refreshTokenRequestParameterType = ParameterStyle.HEADER.name();

    private String userInfoUrl;
    private String userInfoRequestMethod = "POST";
    private String userInfoRequestParameterType = ParameterStyle.HEADER.name();

    private String logoutUrl;
    private String logoutRequestMethod = "POST";
    private String logoutRequestParameterType = ParameterStyle.HEADER.name();

    private String clientErrorUrl;

    private String responseType = ResponseType.CODE.name();
    /**
     * 默认accessToken的过期时间，单位：秒
     */
    private Long accessTokenExpireSeconds = 1800L;
    /**
     * 默认accessToken的延期时间，单位：秒
     */
    private Long accessTokenRefreshSeconds = 1500L;

    //设置对方参数名和自己需要名称的对应关系
    private String requestParameterNamesMapping;

    /**
     * Like requestParameterNamesMapping, this is parsed at init by StringUtil.splitMapsString2map
     * with ',' and ':' as its separators.
     */
    private String responseParameterNamesMapping;

    /**
     * Parsed the same way into additionalHeadersMap.
     */
    private String additionalHeaders;

    /**
     * A blank or unknown name leaves clientCustomizer null.
     */
    private String clientCustomizerBeanName;

    /**
     * Derived from the seconds fields in afterPropertiesSet; for example, the default 1800 seconds
     * becomes 1,800,000 ms and the refresh default of 1500 becomes 1,500,000 ms.
     */
    private Long accessTokenExpireMillis;
    private Long accessTokenRefreshMillis;

    private ApplicationContext applicationContext;
    /**
     * These three maps are null unless afterPropertiesSet ran with enable set, so the convert
     * methods check for null before looking up a name.
     */
    private Map<String, String> requestParameterNamesMap;
    private Map<String, String> responseParameterNamesMap;
    private Map<String, String> additionalHeadersMap;

    //请求时的额外处理
    private OauthClientCustomizer clientCustomizer;

    /**
     * Needs applicationContext to be set already. It returns null both for a blank name and for
     * any failed lookup (wrong name or wrong type), logging a warning in the second case, so
     * callers must allow for null.
     */
    private <T> T getBean(Class<T> beanType, String beanName) {
        if (StringUtil.isNotBlank(beanName)) {
            try {
                return applicationContext.getBean(beanName, beanType);
            } catch (Exception e) {
                log.warn("bean " + beanName + " not found", e);
                return null;
            }
        }
        return null;
    }

    /**
     * Removes one leading slash, then keeps the URL if it starts with "http" in any letter case
     * (this covers https). Otherwise it prepends the prefix. For example, "/oauth/token" becomes
     * serverUrlPrefix + "oauth/token". A null URL throws, which fails bean initialisation.
     */
    private String normalizeUrl(String url, String uriName) {
        if (url == null) {
            throw new IllegalArgumentException(String.format("%s uri can not be null", uriName));
        }
        String newUrl = url.startsWith("/") ? url.substring(1) : url;
        return newUrl.toLowerCase().startsWith("http") ? newUrl : serverUrlPrefix + newUrl;
    }

    /**
     * Appends "/" only when it is missing, so "x" and "x/" both give "x/", and joining in
     * normalizeUrl never doubles or drops the slash.
     */
    private String normalizeServerUrlPrefix(String url) {
        if (url == null) {
            throw new IllegalArgumentException("serverUrlPrefix can not be null");
        }
        return url.endsWith("/") ? url : url + "/";
    }

    @Override
    public void afterPropertiesSet() {
        // The prefix must be normalized before the four URLs, because normalizeUrl concatenates it
        // directly. With enable on, all four URLs and the prefix are required, and a null one
        // throws IllegalArgumentException.
        if (enable) {
            this.serverUrlPrefix = normalizeServerUrlPrefix(serverUrlPrefix);
            this.accessTokenUrl = normalizeUrl(accessTokenUrl, "accessTokenUrl");
            this.userInfoUrl = normalizeUrl(userInfoUrl, "userInfoUrl");
            this.refreshTokenUrl = normalizeUrl(refreshTokenUrl, "refreshTokenUrl");
            this.logoutUrl = normalizeUrl(logoutUrl, "logoutUrl");

            // Blank mapping strings are passed on as null, not as the raw blank text.
            this.requestParameterNamesMap = StringUtil.splitMapsString2map(StringUtil.isBlank(requestParameterNamesMapping) ? null : requestParameterNamesMapping, ",", ":");
            this.responseParameterNamesMap = StringUtil.splitMapsString2map(StringUtil.isBlank(responseParameterNamesMapping) ? null : responseParameterNamesMapping, ",", ":");
            this.additionalHeadersMap = StringUtil.splitMapsString2map(StringUtil.isBlank(additionalHeaders) ? null : additionalHeaders, ",", ":");

            // These are computed once here, so changing the seconds through setters afterwards
            // does not change the millisecond values.
            this.accessTokenExpireMillis = accessTokenExpireSeconds * 1000;
            this.accessTokenRefreshMillis = accessTokenRefreshSeconds * 1000;

            // Runs last. Spring calls setApplicationContext on ApplicationContextAware beans
            // before afterPropertiesSet, so the context is available here.
            clientCustomizer = getBean(OauthClientCustomizer.class, clientCustomizerBeanName);
        }

    }

    /**
     * Returns the value stored under name in the request mapping. A name without an entry, or a
     * config with no map, comes back unchanged.
     */
    public String convertRequestParameterName(String name) {
        if (requestParameterNamesMap == null) {
            return name;
        }
        String customizedName = requestParameterNamesMap.get(name);
        return customizedName == null ? name : customizedName;
    }

    /**
     * Same lookup as convertRequestParameterName, but against the response mapping.
     */
    public String convertReceivedParameterName(String name) {
        if (responseParameterNamesMap == null) {
            return name;
        }
        String customizedName = responseParameterNamesMap.get(name);
        return customizedName == null ? name : customizedName;
    }

    /**
     * Returns null when no customizer bean was named, the lookup failed or the config is disabled.
     */
    public OauthClientCustomizer getClientCustomizer() {
        return clientCustomizer;
    }

    public void setClientCustomizerBeanName(String clientCustomizerBeanName) {
        this.clientCustomizerBeanName = clientCustomizerBeanName;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean isEnable() {
        return enable;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public String getServerUrlPrefix() {
        return serverUrlPrefix;
    }

    public void setServerUrlPrefix(String serverUrlPrefix) {
        this.serverUrlPrefix = serverUrlPrefix;
    }

    public String getAccessTokenUrl() {
        return accessTokenUrl;
    }

    /**
     * URL setters store the raw value. The prefix joining happens only in afterPropertiesSet, so a
     * URL set later stays unnormalized.
     */
    public void setAccessTokenUrl(String accessTokenUrl) {
        this.accessTokenUrl = accessTokenUrl;
    }

    public String getAccessTokenRequestMethod() {
        return accessTokenRequestMethod;
    }

    /**
     * Goes through ensureRequestMethod, so anything other than exactly "POST" or "GET" is stored
     * as "POST".
     */
    public void setAccessTokenRequestMethod(String accessTokenRequestMethod) {
        this.accessTokenRequestMethod = ensureRequestMethod(accessTokenRequestMethod, "accessTokenRequestMethod");
    }

    public String getAccessTokenRequestParameterType() {
        return accessTokenRequestParameterType;
    }

    /**
     * Goes through ensureRequestParameterType, which matches case-insensitively and stores the
     * upper-case constant name; for example, "body" is stored as "BODY".
     */
    public void setAccessTokenRequestParameterType(String accessTokenRequestParameterType) {
        this.accessTokenRequestParameterType = ensureRequestParameterType(accessTokenRequestParameterType, "accessTokenRequestParameterType");
    }

    public String getRefreshTokenUrl() {
        return refreshTokenUrl;
    }

    public void setRefreshTokenUrl(String refreshTokenUrl) {
        this.refreshTokenUrl = refreshTokenUrl;
    }

    public String getRefreshTokenRequestMethod() {
        return refreshTokenRequestMethod;
    }

    public void setRefreshTokenRequestMethod(String refreshTokenRequestMethod) {
        this.refreshTokenRequestMethod = ensureRequestMethod(refreshTokenRequestMethod, "refreshTokenRequestMethod");
    }

    public String getRefreshTokenRequestParameterType() {
        return refreshTokenRequestParameterType;
    }

    public void setRefreshTokenRequestParameterType(String refreshTokenRequestParameterType) {
        this.refreshTokenRequestParameterType = ensureRequestParameterType(refreshTokenRequestParameterType, "refreshTokenRequestParameterType");
    }

    public String getUserInfoUrl() {
        return userInfoUrl;
    }

    public void setUserInfoUrl(String userInfoUrl) {
        this.userInfoUrl = userInfoUrl;
    }

    public String getUserInfoRequestMethod() {
        return userInfoRequestMethod;
    }

    public void setUserInfoRequestMethod(String userInfoRequestMethod) {
        this.userInfoRequestMethod = ensureRequestMethod(userInfoRequestMethod, "userInfoRequestMethod");
    }

    public String getUserInfoRequestParameterType() {
        return userInfoRequestParameterType;
    }

    public void setUserInfoRequestParameterType(String userInfoRequestParameterType) {
        this.userInfoRequestParameterType = ensureRequestParameterType(userInfoRequestParameterType, "userInfoRequestParameterType");
    }

    public String getClientErrorUrl() {
        return clientErrorUrl;
    }

    public void setClientErrorUrl(String clientErrorUrl) {
        this.clientErrorUrl = clientErrorUrl;
    }

    public String getLogoutUrl() {
        return logoutUrl;
    }

    public void setLogoutUrl(String logoutUrl) {
        this.logoutUrl = logoutUrl;
    }

    public String getLogoutRequestMethod() {
        return logoutRequestMethod;
    }

    public void setLogoutRequestMethod(String logoutRequestMethod) {
        this.logoutRequestMethod = ensureRequestMethod(logoutRequestMethod, "logoutRequestMethod");
    }

    public String getLogoutRequestParameterType() {
        return logoutRequestParameterType;
    }

    public void setLogoutRequestParameterType(String logoutRequestParameterType) {
        this.logoutRequestParameterType = ensureRequestParameterType(logoutRequestParameterType, "logoutRequestType");
    }

    public Long getAccessTokenExpireSeconds() {
        return accessTokenExpireSeconds;
    }

    /**
     * Only the millisecond value computed at init is derived from this, so a change after init has
     * no effect on it.
     */
    public void setAccessTokenExpireSeconds(Long accessTokenExpireSeconds) {
        this.accessTokenExpireSeconds = accessTokenExpireSeconds;
    }

    /**
     * Null until afterPropertiesSet has run with enable set.
     */
    public Long getAccessTokenExpireMillis() {
        return accessTokenExpireMillis;
    }

    public void setAccessTokenRefreshSeconds(Long accessTokenRefreshSeconds) {
        this.accessTokenRefreshSeconds = accessTokenRefreshSeconds;
    }

    public Long getAccessTokenRefreshSeconds() {
        return accessTokenRefreshSeconds;
    }

    public Long getAccessTokenRefreshMillis() {
        return accessTokenRefreshMillis;
    }

    public void setRequestParameterNamesMapping(String requestParameterNamesMapping) {
        this.requestParameterNamesMapping = requestParameterNamesMapping;
    }

    public Map<String, String> getRequestParameterNamesMap() {
        return requestParameterNamesMap;
    }

    public String getResponseParameterNamesMapping() {
        return responseParameterNamesMapping;
    }

    public void setResponseParameterNamesMapping(String responseParameterNamesMapping) {
        this.responseParameterNamesMapping = responseParameterNamesMapping;
    }

    public Map<String, String> getResponseParameterNamesMap() {
        return responseParameterNamesMap;
    }

    public void setAdditionalHeaders(String additionalHeaders) {
        this.additionalHeaders = additionalHeaders;
    }

    public Map<String, String> getAdditionalHeadersMap() {
        return additionalHeadersMap;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    /**
     * Upper-cases the input and resolves it as a ParameterStyle constant, returning the constant's
     * name. An unknown value is replaced by HEADER and logged under typeName.
     */
    private String ensureRequestParameterType(String type, String typeName) {
        String newParameterType = null;
        try {
            newParameterType = ParameterStyle.valueOf(type.toUpperCase()).name();
        } catch (IllegalArgumentException e) {
            newParameterType = ParameterStyle.HEADER.name();
            log.warn("参数{}的值[{}]错误或暂不被支持，将使用默认值[{}]", typeName, type, ParameterStyle.HEADER.name());
        }
        return newParameterType;
    }

    /**
     * The match is case-sensitive, so "get", null or any other value logs a warning and yields
     * "POST".
     */
    private String ensureRequestMethod(String method, String methodName) {
        if (!"POST".equals(method) && !"GET".equals(method)) {
            log.warn("参数{}的值[{}]错误，将使用默认值", methodName, method);
            return "POST";
        }
        return method;
    }

    public String getResponseType() {
        return responseType;
    }

    /**
     * Matches case-insensitively against ResponseType. On an unknown value only a warning is
     * logged and the field keeps its previous value, which is the CODE default unless it was set
     * earlier.
     */
    public void setResponseType(String responseType) {
        try {
            this.responseType = ResponseType.valueOf(responseType.toUpperCase()).toString();
        } catch (IllegalArgumentException e) {
            log.warn("参数responseType的值[{}]错误或暂不被支持，将使用默认值[{}]", responseType, ResponseType.CODE);
        }
    }
}
