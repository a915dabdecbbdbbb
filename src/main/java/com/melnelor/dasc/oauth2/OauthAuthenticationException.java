/*
 * A Shiro AuthenticationException that carries a message and its cause for failed OAuth sign-ins.
 */
package com.melnelor.dasc.oauth2;

import org.apache.shiro.authc.AuthenticationException;

public class OauthAuthenticationException extends AuthenticationException {

    public OauthAuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }
}
