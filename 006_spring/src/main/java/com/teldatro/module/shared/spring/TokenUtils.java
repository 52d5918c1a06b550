package com.teldatro.module.shared.spring;

/**
 * Reads the old {@code authenticator} token, whose form is {@code <user id>.<anything>}: the user
 * id is the digits before the first dot.
 */
public final class TokenUtils {

    private TokenUtils() {
    }

    /**
     * @return the user id, or null when the token does not start with one
     */
    public static String getUserId(String authenticator) {
        if (authenticator == null) {
            return null;
        }
        String userId = authenticator.split("\\.", 2)[0];
        return userId.matches("\\d{1,9}") ? userId : null;
    }
}
