/*
 * Callback contract for answering a request whose token failed: one method per failure kind, each
 * given the request and response to write to.
 */
package com.teldatro.module.shared.spring.rbac;

import com.teldatro.module.shared.spring.SharedRequest;
import com.teldatro.module.shared.spring.SharedResponse;

/**
 * Answers a request whose token failed.
 */
public interface TokenHandler {

    void handleInvalid(SharedRequest<?> request, SharedResponse<?> response);

    void handleRefresh(SharedRequest<?> request, SharedResponse<?> response);

    void handleRefreshExpired(SharedRequest<?> request, SharedResponse<?> response);
}
