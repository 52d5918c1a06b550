/*
 * Asks ResourceAccess for the session with the JSON accessor first, and only when that gives null
 * asks again with the session service provider. Both collaborators are injected by field, so an
 * instance built outside Spring has them null. CacheStat counts hits and misses in AtomicLongs, so
 * concurrent requests lose no counts.
 */
package com.teldatro.module.shared.spring.rbac;

import com.teldatro.kernel.shared.JSONAccessor;
import com.teldatro.module.shared.Session;
import com.teldatro.module.shared.spring.ResourceAccess;
import com.teldatro.module.shared.spring.SharedRequest;

import java.util.concurrent.atomic.AtomicLong;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Resolves the session as SessionFilter does: the gateway's session first, else the token through
 * the session service.
 */
public class SessionClientImpl implements SessionClient {

    /**
     * Gateway session hits and misses of the session filter.
     */
    public static final CacheStat cacheStat = new CacheStat();

    @Autowired
    private SessionService.SessionServiceProvider serviceProvider;

    @Autowired
    private JSONAccessor jsonAccessor;

    @Override
    public Session session(SharedRequest<?> request) throws TokenInvalidException, TokenRefreshException, TokenRefreshExpiredException {
        Session session = ResourceAccess.getOrCreate().session(request, jsonAccessor);
        return session != null ? session : ResourceAccess.getOrCreate().session(request, serviceProvider);
    }

    public static class CacheStat {

        private final AtomicLong hit = new AtomicLong();
        private final AtomicLong miss = new AtomicLong();

        public long hit() {
            // Increments and returns the new total. For example, the first call returns 1.
            return hit.incrementAndGet();
        }

        public long miss() {
            return miss.incrementAndGet();
        }
    }
}
