/*
 * Static helpers that carry out the OAuth2 calls for an OauthConfig using the Oltu client. Each
 * call builds a fresh OAuthClient over a CustomizedURLConnectionClient made from the config. It
 * builds the request in the configured parameter style through createRequest and sends it with the
 * configured HTTP method. The access token comes from an authorization-code grant. User info,
 * refresh and logout all go through retrieveResourceFromServer, sending a bearer token to their
 * own endpoint. Failures end differently: token and user-info calls throw
 * OauthAuthenticationException, refresh throws OAuthRuntimeException, and logout only logs at
 * debug level.
 */
package com.melnelor.dasc.oauth2;

import java.util.UUID;

import org.apache.oltu.oauth2.client.OAuthClient;
import org.apache.oltu.oauth2.client.request.OAuthBearerClientRequest;
import org.apache.oltu.oauth2.client.request.OAuthClientRequest;
import org.apache.oltu.oauth2.client.response.OAuthAccessTokenResponse;
import org.apache.oltu.oauth2.client.response.OAuthResourceResponse;
import org.apache.oltu.oauth2.common.exception.OAuthProblemException;
import org.apache.oltu.oauth2.common.exception.OAuthRuntimeException;
import org.apache.oltu.oauth2.common.exception.OAuthSystemException;
import org.apache.oltu.oauth2.common.message.types.GrantType;
import org.apache.oltu.oauth2.common.token.BasicOAuthToken;
import org.apache.oltu.oauth2.common.token.OAuthToken;
import org.apache.shiro.authc.AuthenticationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OauthUtils {

    private static final Logger log = LoggerFactory.getLogger(OauthUtils.class);

    /**
     * A random type-4 UUID in its 36-character text form.
     */
    public static String generateId() {
        return UUID.randomUUID().toString();
    }

    /**
     * A new client is created on every call and shares nothing but the config it is given.
     */
    public static OAuthClient createClient(OauthConfig oauthConfig) {
        return new OAuthClient(new CustomizedURLConnectionClient(oauthConfig));
    }

    /**
     * The type string should be a ParameterStyle name as stored by OauthConfig. "QUERY" puts the
     * parameters in the URL, "BODY" puts them in the request body, and "HEADER" or any unknown
     * value builds the header form.
     */
    public static OAuthClientRequest createRequest(OAuthClientRequest.OAuthRequestBuilder builder, String type) throws OAuthSystemException {
        OAuthClientRequest request = null;
        switch (type) {
            case "QUERY":
                request = builder.buildQueryMessage();
                break;
            case "BODY":
                request = builder.buildBodyMessage();
                break;
            case "HEADER":
            default:
                request = builder.buildHeaderMessage();
                break;

        }
        return request;
    }

    /**
     * Exchanges the authorization code for a token, sending the client id, secret and code, with
     * clientErrorUrl as the redirect URI. The access token, expires-in, refresh token and scope
     * from the response are copied into a BasicOAuthToken. Any exception, including one from
     * building the request, is wrapped in OauthAuthenticationException.
     */
    public static OAuthToken retrieveTokenFromServer(String authcode, OauthConfig oauthConfig) throws AuthenticationException {
        try {
            OAuthClientRequest.TokenRequestBuilder requestBuilder = OAuthClientRequest.tokenLocation(oauthConfig.getAccessTokenUrl())
                    .setGrantType(GrantType.AUTHORIZATION_CODE)
                    .setClientId(oauthConfig.getClientId())
                    .setClientSecret(oauthConfig.getClientSecret())
                    .setCode(authcode)
                    .setRedirectURI(oauthConfig.getClientErrorUrl())
                    ;
            OAuthClientRequest accessTokenRequest = createRequest(requestBuilder, oauthConfig.getAccessTokenRequestParameterType());
            OAuthAccessTokenResponse oAuthResponse = createClient(oauthConfig).accessToken(accessTokenRequest, oauthConfig.getAccessTokenRequestMethod());
            OAuthToken token = new BasicOAuthToken(
                    oAuthResponse.getAccessToken(),
                    oAuthResponse.getExpiresIn(),
                    oAuthResponse.getRefreshToken(),
                    oAuthResponse.getScope());
            return token;
        } catch (Exception e) {
            throw new OauthAuthenticationException("从认证服务器获取访问令牌出错", e);
        }

    }

    /**
     * Sends the token as a bearer credential in the given parameter style and method, then returns
     * the raw response body without parsing it. Exceptions propagate so that each caller can wrap
     * them its own way.
     */
    public static String retrieveResourceFromServer(String token, String url, String requestMethod, String parameterType, OauthConfig oauthConfig) throws OAuthSystemException, OAuthProblemException {
        OAuthBearerClientRequest requestBuilder = new OAuthBearerClientRequest(url).setAccessToken(token);
        OAuthClientRequest resourceRequest = createRequest(requestBuilder, parameterType);
        OAuthResourceResponse resourceResponse = createClient(oauthConfig).resource(resourceRequest, requestMethod, OAuthResourceResponse.class);
        return resourceResponse.getBody();
    }

    /**
     * Uses the userInfo URL, method and parameter style from the config. The wrapped exception's
     * message includes the cause's message.
     */
    public static String retrieveUserinfoFromServer(String accessToken, OauthConfig oauthConfig) throws AuthenticationException {
        try {
            return retrieveResourceFromServer(accessToken, oauthConfig.getUserInfoUrl(), oauthConfig.getUserInfoRequestMethod(), oauthConfig.getUserInfoRequestParameterType(), oauthConfig);
        } catch (Exception e) {
            throw new OauthAuthenticationException(String.format("从认证服务器获取用户信息出错：%s", e.getMessage()), e);
        }
    }

    /**
     * Sends the refresh token as a bearer credential to the refresh URL, not as a refresh grant,
     * and returns the raw body for the caller to parse.
     */
    public static String refreshTokenFromServer(String refreshToken, OauthConfig oauthConfig) {
        try {
            return retrieveResourceFromServer(refreshToken, oauthConfig.getRefreshTokenUrl(), oauthConfig.getRefreshTokenRequestMethod(), oauthConfig.getRefreshTokenRequestParameterType(), oauthConfig);
        } catch (Exception e) {
            throw new OAuthRuntimeException(String.format("从认证服务器延期令牌失败：%s", e.getMessage()), e);
        }
    }

    /**
     * Best effort: the response is discarded, and any failure is only logged at debug level, so
     * callers never see an error from this method.
     */
    public static void logoutFromServer(String accessToken, OauthConfig oauthConfig) {
        try {
            retrieveResourceFromServer(accessToken, oauthConfig.getLogoutUrl(), oauthConfig.getLogoutRequestMethod(), oauthConfig.getLogoutRequestParameterType(), oauthConfig);
        } catch (Exception e) {
            log.debug("从认证服务器登出失败：{}", e.getMessage());
        }
    }

}
