/*
 * Shared constants: gateway header names and values, and the SSO response codes that parseToken0
 * in AbstractSessionServiceImpl compares against to pick which token exception to throw.
 */
package com.teldatro.module.shared.spring.rbac;

public interface Cons {

    String REQUEST_HEAD_GATEWAY_SOURCE_KEY = "X-Request-Gateway";

    String REQUEST_HEAD_GATEWAY_SOURCE_VALUE = "spring-cloud-gateway";

    /**
     * 网关转发的token请求头
     */
    String REQUEST_HEAD_GATEWAY_OVO_AUTHORIZATION_KEY = "X-Ovo-Authorization";
    String REQUEST_HEAD_GATEWAY_OVO_AUTHORIZATION_KEY_UTF8 = "X-Ovo-Authorization-utf8";

    /**
     * token不存在
     */
    String TOKEN_NOT_EXIT = "9990001";
    String TOKEN_NOT_EXIT_KEY = "TOKEN_NOT_EXIT";
    /**
     * token已过期，需要刷新
     */
    String TOKEN_EXPIRATION = "9990002";
    String TOKEN_EXPIRATION_KEY = "TOKEN_EXPIRATION";
    /**
     * token失效
     */
    String TOKEN_REFRESH_EXPIRATION = "9990003";
    String TOKEN_REFRESH_EXPIRATION_KEY = "TOKEN_REFRESH_EXPIRATION";
    /**
     * A second code handled exactly like TOKEN_REFRESH_EXPIRATION.
     */
    String TOKEN_REFRESH_EXPIRATION_OPTIONAL_2 = "9990008";
}
