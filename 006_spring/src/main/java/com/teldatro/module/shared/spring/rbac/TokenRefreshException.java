package com.teldatro.module.shared.spring.rbac;

/**
 * The token has expired and must be refreshed.
 */
public class TokenRefreshException extends RuntimeException {

    public TokenRefreshException() {
    }

    public TokenRefreshException(String message) {
        super(message);
    }
}
