/*
 * Resolves tokens and users by calling remote APIs through Feign clients and maps their replies
 * into session types. Each token method fetches a BaseResult over HTTP through an overridable
 * protected hook, then hands it to parseToken0, which turns known SSO error codes into exceptions
 * and otherwise returns null on failure. User lookup follows the same hook-then-map path, and all
 * mapping goes through the one static mapper.
 */
package com.teldatro.module.shared.spring.rbac;

import com.teldatro.kernel.shared.JSONAccessor;
import com.teldatro.module.shared.spring.MapStructProxy;
import com.teldatro.privilege.api.UserApi;
import com.teldatro.privilege.pojo.UsersPojo;
import com.teldatro.sso.api.TokenApi;
import com.teldatro.sso.model.BaseResult;
import com.teldatro.sso.model.TokenValue;

import feign.Request;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class SessionServiceFeignImpl extends AbstractSessionServiceImpl {

    private static final Logger log = LoggerFactory.getLogger(SessionServiceFeignImpl.class);

    @Autowired
    private TokenApi tokenApi;

    @Autowired
    private UserApi userApi;

    public static final SessionStruct sessionStruct = MapStructProxy.getMapper(SessionStruct.class);

    /**
     * Optional; when no such bean exists, failure details are logged with String.valueOf instead.
     */
    @Autowired(required = false)
    private JSONAccessor jsonAccessor;

    @Override
    public SessionToken parseNewToken(String newToken) throws TokenRefreshException, TokenInvalidException, TokenRefreshExpiredException {
        BaseResult<TokenValue> responseEntity = parseNewTokenViaHttp(newToken);
        return parseToken0(newToken, responseEntity);
    }

    @Override
    protected BaseResult<TokenValue> parseNewTokenViaHttp(String newToken) {
        // A fresh default Request.Options is passed on each call, so this client uses Feign's
        // default timeouts.
        return tokenApi.parseToken(newToken, new Request.Options());
    }

    /**
     * The newToken argument is not read; only the response decides the result. For example, an
     * error reply whose code equals Cons.TOKEN_EXPIRATION throws TokenRefreshException, while a
     * null reply or a success with null data returns null. These exceptions are thrown without a
     * throws clause, so they are unchecked.
     */
    private SessionToken parseToken0(String newToken, BaseResult<TokenValue> responseEntity) {
        if (responseEntity != null && !responseEntity.getIsError() && responseEntity.getData() != null) {
            TokenValue data = responseEntity.getData();
            return sessionStruct.of(data);
        } else {
            log.warn("调用sso失败");
            if (responseEntity != null && responseEntity.getIsError()) {
                if (Cons.TOKEN_NOT_EXIT.equals(responseEntity.getCode())) {
                    throw new TokenInvalidException();
                } else if (Cons.TOKEN_EXPIRATION.equals(responseEntity.getCode())) {
                    throw new TokenRefreshException();
                } else if (Cons.TOKEN_REFRESH_EXPIRATION.equals(responseEntity.getCode()) || Cons.TOKEN_REFRESH_EXPIRATION_OPTIONAL_2.equals(responseEntity.getCode())) {
                    throw new TokenRefreshExpiredException();
                } else {
                    // An error code outside the three known groups falls through to the shared
                    // null return.
                    log.warn("调用sso失败 {}", jsonAccessor == null ? String.valueOf(responseEntity) : jsonAccessor.format(responseEntity));
                }
            }
        }
        return null;
    }

    @Override
    public SessionToken parseAccessToken(String accessToken) throws TokenRefreshException, TokenInvalidException, TokenRefreshExpiredException {
        BaseResult<TokenValue> responseEntity = parseMcpTokenViaHttp(accessToken);
        return parseToken0(accessToken, responseEntity);
    }

    @Override
    protected BaseResult<TokenValue> parseMcpTokenViaHttp(String accessToken) {
        return tokenApi.parseMcpToken(accessToken, new Request.Options());
    }

    @Override
    protected com.teldatro.privilege.response.BaseResult<UsersPojo> getUsersByIdViaHttp(Integer userId) {
        return userApi.getUsersById(userId);
    }

    @Override
    public SessionUsersPojo getUsersById(Integer userId) {
        com.teldatro.privilege.response.BaseResult<UsersPojo> baseResult = getUsersByIdViaHttp(userId);
        // On error the reply's data is ignored; on success a null data is passed on to the mapper.
        if (!baseResult.getIsError()) {
            UsersPojo data = baseResult.getData();
            return sessionStruct.of(data);
        } else {
            return null;
        }
    }
}
