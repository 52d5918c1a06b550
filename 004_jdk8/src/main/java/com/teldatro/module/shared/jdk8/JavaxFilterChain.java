/*
 * Adapts a javax.servlet FilterChain to the SharedFilterChain interface, so shared filter code can
 * pass control on to the next servlet filter. doFilter unwraps the shared request and response
 * into their servlet objects and hands them to the wrapped chain.
 */
package com.teldatro.module.shared.jdk8;

import com.teldatro.kernel.shared.Util;
import com.teldatro.module.shared.spring.SharedFilterChain;
import com.teldatro.module.shared.spring.SharedRequest;
import com.teldatro.module.shared.spring.SharedResponse;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class JavaxFilterChain implements SharedFilterChain<HttpServletRequest, HttpServletResponse> {

    final FilterChain filterChain;

    public JavaxFilterChain(FilterChain filterChain) {
        this.filterChain = filterChain;
    }

    @Override
    public void doFilter(SharedRequest<HttpServletRequest> request,
                         SharedResponse<HttpServletResponse> response) {
        try {
            filterChain.doFilter(request.request(), response.response());
        } catch (IOException | ServletException e) {
            // Checked I/O and servlet exceptions can't pass through the shared interface, so the
            // converted exception is thrown instead.
            throw Util.convert2RuntimeException(e);
        }
    }

}
