/*
 * Establishes the Session for each request before the rest of the filter chain runs. Requests pass
 * straight through when the filter is switched off or the servlet path matches an excluded Ant
 * pattern. Otherwise the session is first read from the request with jsonAccessor, and if that
 * yields nothing it is fetched from the service provider. Hits and misses are counted in
 * SessionClientImpl.cacheStat. The session is set for the duration of the chain and removed
 * afterwards in a finally block.
 */
package com.teldatro.module.shared.spring.rbac;

import com.teldatro.kernel.shared.JSONAccessor;
import com.teldatro.kernel.shared.Util;
import com.teldatro.module.shared.BaseResult;
import com.teldatro.module.shared.Session;
import com.teldatro.module.shared.spring.InfoCollector;
import com.teldatro.module.shared.spring.ResourceAccess;
import com.teldatro.module.shared.spring.SharedFilter;
import com.teldatro.module.shared.spring.SharedFilterChain;
import com.teldatro.module.shared.spring.SharedRequest;
import com.teldatro.module.shared.spring.SharedResponse;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.AntPathMatcher;

public class SessionFilter<RQ, RS> implements SharedFilter<RQ, RS> {

    private static final Logger log = LoggerFactory.getLogger(SessionFilter.class);

    final SessionService.SessionServiceProvider serviceProvider;
    final JSONAccessor jsonAccessor;
    final TokenHandler tokenHandler;
    final SessionClientResource sessionClientResource;


    public SessionFilter(SessionService.SessionServiceProvider serviceProvider, JSONAccessor jsonAccessor, TokenHandler tokenHandler, SessionClientResource sessionClientResource) {
        this.serviceProvider = serviceProvider;
        this.jsonAccessor = jsonAccessor;
        this.tokenHandler = tokenHandler;
        this.sessionClientResource = sessionClientResource;
    }

    @Override
    public void doFilter(SharedRequest<RQ> request, SharedResponse<RS> response, SharedFilterChain<RQ, RS> filterChain) {

        if (sessionClientResource.off()) {
            filterChain.doFilter(request,response);
            return;
        }

        if (sessionClientResource.excludeUrl() != null) {
            AntPathMatcher antPathMatcher = new AntPathMatcher();
            for (String url : sessionClientResource.excludeUrl()) {
                String servletPath = request.getServletPath();

                if (antPathMatcher.match(url, servletPath)) {
                    filterChain.doFilter(request, response);
                    return;
                }
            }
        }

        try {

            Session session;
            try {
                session = ResourceAccess.getOrCreate().session(request, jsonAccessor);

                if (session != null) {
                    long l = SessionClientImpl.cacheStat.hit();
                    // Publishes the count only when it is a multiple of 100, for example at 100
                    // and 200, so InfoCollector is updated once per hundred.
                    if (l % 100 == 0) {
                        InfoCollector.getOrCreate().put("SESSION_CLIENT_GATEWAY_TOKEN_HIT_COUNT", String.valueOf(l));
                    }
                }

                if (session == null) {
                    long l = SessionClientImpl.cacheStat.miss();
                    if (l % 100 == 0) {
                        InfoCollector.getOrCreate().put("SESSION_CLIENT_GATEWAY_TOKEN_MISS_COUNT", String.valueOf(l));
                    }
                    try {
                        // A null result here is not rejected: the chain still runs with a null
                        // session set.
                        session = ResourceAccess.getOrCreate().session(request, serviceProvider);
                    } catch (Exception e) {
                        // Each token exception is answered by its tokenHandler callback, and the
                        // chain is skipped.
                        if (e instanceof TokenInvalidException) {
                            tokenHandler.handleInvalid(request, response);
                            return;
                        } else if (e instanceof TokenRefreshException) {
                            tokenHandler.handleRefresh(request, response);
                            return;
                        } else if (e instanceof TokenRefreshExpiredException) {
                            tokenHandler.handleRefreshExpired(request, response);
                            return;
                        }
                        // Any other exception goes to the outer catch.
                        throw e;
                    }
                }
            } catch (Exception e) {
                // Reached by every other failure, including a token exception thrown by the first
                // lookup, which bypasses tokenHandler. The response body is the JSON of
                // BaseResult.invalidToken(), and the chain is not called.
                response.setContentType("application/json;charset=utf-8");
                try {
                    response.getOutputStream().write(Util.utf8(jsonAccessor.format(BaseResult.invalidToken())));
                    return;
                } catch (IOException ex) {
                    throw new RuntimeException(ex);
                }
            }

            Session.getOrCreate().set(session);

            filterChain.doFilter(request, response);
        } finally {
            // Runs on every exit, including early returns where nothing was set.
            Session.getOrCreate().remove();
        }
    }
}
