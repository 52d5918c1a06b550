/*
 * Declares fallback beans for the shared filters. One is a JSONAccessor, made only when none
 * exists and Jackson's ObjectMapper is present. The other is a TokenHandler that answers each
 * token failure with a BaseResult error body. The handler receives whichever JSONAccessor bean the
 * context holds and uses it to format its body.
 */
package com.teldatro.module.shared.spring;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.teldatro.kernel.shared.JSONAccessor;
import com.teldatro.kernel.shared.Util;
import com.teldatro.module.shared.BaseResult;
import com.teldatro.module.shared.spring.rbac.Cons;
import com.teldatro.module.shared.spring.rbac.TokenHandler;

import java.io.IOException;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;

/**
 * The default beans of the session and LAN configurations; each backs off when the app declares
 * its own.
 */
public class SharedConfig {

    /**
     * Jdk8LANConfig declares a bean of the same name under the same conditions, so the accessor is
     * made at most once when no app bean exists.
     */
    @Bean("default_jsonAccessor")
    @ConditionalOnMissingBean(JSONAccessor.class)
    @ConditionalOnClass(ObjectMapper.class)
    public JSONAccessor jsonAccessor() {
        return new JacksonProviderImpl().get();
    }

    /**
     * Answers each token failure with a JSON body that carries its code from {@link Cons}.
     */
    @Bean("default_tokenHandler")
    @ConditionalOnMissingBean(TokenHandler.class)
    public TokenHandler tokenHandler(JSONAccessor jsonAccessor) {
        return new TokenHandler() {
            @Override
            public void handleInvalid(SharedRequest<?> request, SharedResponse<?> response) {
                // The Cons code replaces BaseResult's "-1", and the matching Cons key goes into
                // the message field.
                write(response, Cons.TOKEN_NOT_EXIT, Cons.TOKEN_NOT_EXIT_KEY);
            }

            @Override
            public void handleRefresh(SharedRequest<?> request, SharedResponse<?> response) {
                write(response, Cons.TOKEN_EXPIRATION, Cons.TOKEN_EXPIRATION_KEY);
            }

            @Override
            public void handleRefreshExpired(SharedRequest<?> request, SharedResponse<?> response) {
                write(response, Cons.TOKEN_REFRESH_EXPIRATION, Cons.TOKEN_REFRESH_EXPIRATION_KEY);
            }

            // Each body is a BaseResult with isError true, null data, the given code and the key
            // as message.
            private void write(SharedResponse<?> response, String code, String message) {
                BaseResult<Object> result = BaseResult.error(null, message);
                result.setCode(code);
                // Sets the content type before writing the body. The bytes are UTF-8, matching the
                // charset in this header.
                response.setContentType("application/json;charset=utf-8");
                try {
                    response.getOutputStream().write(Util.utf8(jsonAccessor.format(result)));
                } catch (IOException e) {
                    // Rethrown unchecked because the TokenHandler methods declare no checked
                    // exception.
                    throw Util.convert2RuntimeException(e);
                }
            }
        };
    }
}
