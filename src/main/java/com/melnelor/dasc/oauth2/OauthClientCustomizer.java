/*
 * Declares hooks for rewriting outgoing request URLs, headers and bodies, response bodies, user
 * info, data and logout handling; OauthConfig looks up one implementation by bean name, and the
 * three constants name kinds of token value.
 */
package com.melnelor.dasc.oauth2;

import java.util.Map;

public interface OauthClientCustomizer {

    public static String AUTHCODE = "authCode";
    public static String ACCESSTOKEN = "accessToken";
    public static String REFRESHTOKEN = "refreshToken";

    String processRequestUrl(String url);

    Map<String, String> processRequestHeaders(String url, Map<String, String> headers);

    String processRequestBody(String url, String body);

    String processResponseBody(String url, String body);

    String processUserinfo(Object token);

    String processData(Object object);

    String beforeProcessResponseBody(String url, Object accessToken);

    void processLogOut(Object authorizedAndSecured);


}
