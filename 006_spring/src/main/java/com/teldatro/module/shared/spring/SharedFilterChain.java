/*
 * Next step of a filter chain, invoked with shared request and response.
 */
package com.teldatro.module.shared.spring;

public interface SharedFilterChain<RQ, RS> {

    void doFilter(SharedRequest<RQ> request, SharedResponse<RS> response);
}
