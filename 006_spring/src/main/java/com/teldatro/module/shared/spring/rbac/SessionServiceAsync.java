package com.teldatro.module.shared.spring.rbac;

import com.teldatro.kernel.shared.ServiceProvider;

import reactor.core.publisher.Mono;

/**
 * Reactive counterpart of SessionService; each result arrives through a Mono.
 */
public interface SessionServiceAsync {

    /***
     * 转换token为老token
     * @param newToken
     * @return 转换完成后的老token
     * @throws TokenRefreshException 刷新令牌正在刷新
     * @throws TokenInvalidException token验证失败
     * @throws TokenRefreshExpiredException 刷新令牌已经过期
     */
    Mono<SessionToken> parseNewToken(String newToken) throws TokenRefreshException, TokenInvalidException, TokenRefreshExpiredException;

    /***
     * 获取TokenValue
     * @param accessToken
     * @return
     */
    default Mono<SessionToken> parseAccessToken(String accessToken) throws TokenRefreshException, TokenInvalidException, TokenRefreshExpiredException {
        // This throws at call time, before any Mono exists, so subscribers never receive it as an
        // error signal.
        throw new UnsupportedOperationException();
    }

    /***
     * 查询用户
     * @param userId 用户id
     * @return 用户信息
     */
    Mono<SessionUsersPojo> getUsersById(Integer userId);

    /**
     * Lookup handle for the reactive SessionServiceAsync.
     */
    interface SessionServiceAsyncProvider extends ServiceProvider<SessionServiceAsync> {

    }
}
