package com.teldatro.module.shared.spring.rbac;

/**
 * The token does not exist or its user may not sign in.
 */
public class TokenInvalidException extends RuntimeException {

    public TokenInvalidException() {
    }

    public TokenInvalidException(String message) {
        super(message);
    }
}
