/*
 * A filter step over shared request and response, handed the chain to continue.
 */
package com.teldatro.module.shared.spring;

public interface SharedFilter<RQ, RS> {

    void doFilter(SharedRequest<RQ> request, SharedResponse<RS> response,
                  SharedFilterChain<RQ, RS> chain);
}
