/*
 * Base for SessionService implementations: subclasses supply the three remote calls, and this
 * class turns their results into session objects through a MapStruct mapper. parseNewToken and
 * parseAccessToken differ only in which call they make. Both go through parseToken0, which maps
 * SSO error codes to typed exceptions.
 */
package com.teldatro.module.shared.spring.rbac;

import com.teldatro.kernel.shared.JSONAccessor;
import com.teldatro.module.shared.spring.MapStructProxy;
import com.teldatro.privilege.pojo.UsersPojo;
import com.teldatro.sso.model.BaseResult;
import com.teldatro.sso.model.TokenValue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractSessionServiceImpl implements SessionService {

    private static final Logger log = LoggerFactory.getLogger(AbstractSessionServiceImpl.class);

    /**
     * Mapper instance from MapStructProxy, used for both token and user conversions.
     */
    private final SessionStruct sessionStruct = MapStructProxy.getMapper(SessionStruct.class);

    /**
     * Optional; when no JSONAccessor bean exists, the failed response is logged with
     * String.valueOf instead.
     */
    @Autowired(required = false)
    private JSONAccessor jsonAccessor;


    @Override
    public SessionToken parseNewToken(String newToken) throws TokenRefreshException, TokenInvalidException, TokenRefreshExpiredException {
        BaseResult<TokenValue> responseEntity = parseNewTokenViaHttp(newToken);

        return parseToken0(newToken, responseEntity);
    }

    protected abstract BaseResult<TokenValue> parseNewTokenViaHttp(String newToken);

    /**
     * Success needs a non-null response, isError false and non-null data. Error code 9990001
     * throws TokenInvalidException, 9990002 throws TokenRefreshException, and 9990003 or 9990008
     * throws TokenRefreshExpiredException. Any other error code, a null response or missing data
     * is logged and yields null.
     */
    private SessionToken parseToken0(String newToken, BaseResult<TokenValue> responseEntity) {
        if(responseEntity != null && !responseEntity.getIsError() && responseEntity.getData() != null) {
            TokenValue tokenValue = responseEntity.getData();
            return sessionStruct.of(tokenValue);
        }else{
            log.warn("调用sso失败");
            if (responseEntity != null && responseEntity.getIsError() ) {
                if (Cons.TOKEN_NOT_EXIT.equals(responseEntity.getCode())) {
                    throw new TokenInvalidException();
                } else if (Cons.TOKEN_EXPIRATION.equals(responseEntity.getCode())) {
                    throw new TokenRefreshException();
                } else if(Cons.TOKEN_REFRESH_EXPIRATION.equals(responseEntity.getCode()) || Cons.TOKEN_REFRESH_EXPIRATION_OPTIONAL_2.equals(responseEntity.getCode())) {
                    throw new TokenRefreshExpiredException();
                }
                log.warn("调用sso失败 {}", jsonAccessor == null ? String.valueOf(responseEntity) : jsonAccessor.format(responseEntity));
            }
            return null;
        }
    }

    @Override
    public SessionToken parseAccessToken(String accessToken) throws TokenRefreshException, TokenInvalidException, TokenRefreshExpiredException {

        BaseResult<TokenValue> responseEntity = parseMcpTokenViaHttp(accessToken);

        return parseToken0(accessToken, responseEntity);
    }

    protected abstract BaseResult<TokenValue> parseMcpTokenViaHttp(String accessToken);

    protected abstract com.teldatro.privilege.response.BaseResult<UsersPojo> getUsersByIdViaHttp(Integer userId);

    @Override
    public SessionUsersPojo getUsersById(Integer userId) {
        com.teldatro.privilege.response.BaseResult<UsersPojo> baseResult = getUsersByIdViaHttp(userId);
        // baseResult is dereferenced without a check, so getUsersByIdViaHttp must not return null;
        // an error result gives null.
        if(!baseResult.getIsError()) {
            UsersPojo data = baseResult.getData();
            return sessionStruct.of(data);
        }
        return null;
    }
}
