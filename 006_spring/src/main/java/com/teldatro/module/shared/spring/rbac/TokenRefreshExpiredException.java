package com.teldatro.module.shared.spring.rbac;

/**
 * The token's refresh has expired too: the user must sign in again.
 */
public class TokenRefreshExpiredException extends RuntimeException {

    public TokenRefreshExpiredException() {
    }

    public TokenRefreshExpiredException(String message) {
        super(message);
    }
}
