/*
 * Defines the blocking session lookup: turning a token string into a SessionToken and fetching a
 * user by id, with a nested provider type for handing out an implementation.
 */
package com.teldatro.module.shared.spring.rbac;

import com.teldatro.kernel.shared.ServiceProvider;

/**
 * 用于将新token转换为老token
 */
public interface SessionService {

    SessionToken parseNewToken(String newToken) throws TokenRefreshException, TokenInvalidException, TokenRefreshExpiredException;

    /***
     * 获取TokenValue
     * @param accessToken
     * @return
     */
    default SessionToken parseAccessToken(String accessToken) throws TokenRefreshException, TokenInvalidException, TokenRefreshExpiredException {
        // Implementations that cannot parse access tokens inherit this failure.
        throw new UnsupportedOperationException();
    }

    /***
     * 查询用户
     * @param userId 用户id
     * @return 用户信息
     */
    SessionUsersPojo getUsersById(Integer userId);

    interface SessionServiceProvider extends ServiceProvider<SessionService> {

    }
}
