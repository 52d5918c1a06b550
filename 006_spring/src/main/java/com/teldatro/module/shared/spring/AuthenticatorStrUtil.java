/*
 * Gives a static shortcut that returns TokenUtils.getUserId for an authenticator string.
 */
package com.teldatro.module.shared.spring;

public final class AuthenticatorStrUtil {

    public static String getUserId(String authenticator) {
        return TokenUtils.getUserId(authenticator);
    }

}
