/*
 * Resolves the Session for a request, signalling token problems through the three token
 * exceptions.
 */
package com.teldatro.module.shared.spring.rbac;

import com.teldatro.module.shared.Session;
import com.teldatro.module.shared.spring.SharedRequest;

public interface SessionClient {

    Session session(SharedRequest<?> request) throws TokenInvalidException, TokenRefreshException, TokenRefreshExpiredException;

}
