/*
 * Adapts a Jakarta servlet FilterChain to the shared SharedFilterChain interface so filter logic
 * that does not depend on the container can pass a request down the real chain. doFilter takes the
 * HTTP request and response out of their shared wrappers and forwards them.
 */
package com.teldatro.module.shared.jdk21;

import com.teldatro.kernel.shared.Util;
import com.teldatro.module.shared.spring.SharedFilterChain;
import com.teldatro.module.shared.spring.SharedRequest;
import com.teldatro.module.shared.spring.SharedResponse;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

public class JakartaFilterChain implements SharedFilterChain<HttpServletRequest, HttpServletResponse> {

    final FilterChain filterChain;

    public JakartaFilterChain(FilterChain filterChain) {
        this.filterChain = filterChain;
    }

    @Override
    public void doFilter(SharedRequest<HttpServletRequest> request, SharedResponse<HttpServletResponse> response) {
        try {
            filterChain.doFilter(request.request(), response.response());
        } catch (IOException | ServletException e) {
            // doFilter declares no checked exceptions, so the IOException or ServletException the
            // container throws is turned into an unchecked throwable here.
            throw Util.convert2RuntimeException(e);
        }
    }
}
