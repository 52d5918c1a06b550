/*
 * Servlet filter that applies the shared session handling to Jakarta requests. It is built with a
 * session service provider, JSON accessor, token handler and client resource, and passes them to
 * the base SessionFilter. Each doFilter call wraps the request, response and chain in Jakarta
 * adapters and leaves the work to the base class.
 */
package com.teldatro.module.shared.jdk21.rbac;

import com.teldatro.kernel.shared.JSONAccessor;
import com.teldatro.module.shared.jdk21.JakartaFilterChain;
import com.teldatro.module.shared.jdk21.JakartaServletRequest;
import com.teldatro.module.shared.jdk21.JakartaServletResponse;
import com.teldatro.module.shared.spring.rbac.SessionClientResource;
import com.teldatro.module.shared.spring.rbac.SessionFilter;
import com.teldatro.module.shared.spring.rbac.SessionService;
import com.teldatro.module.shared.spring.rbac.TokenHandler;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Jdk21SessionFilter extends SessionFilter<HttpServletRequest, HttpServletResponse> implements Filter {

    private static final Logger log = LoggerFactory.getLogger(Jdk21SessionFilter.class);

    public Jdk21SessionFilter(SessionService.SessionServiceProvider serviceProvider, JSONAccessor jsonAccessor, TokenHandler tokenHandler, SessionClientResource sessionClientResource) {
        super(serviceProvider, jsonAccessor, tokenHandler, sessionClientResource);
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // The response constructor used on the next line casts to HttpServletResponse, so only
        // HTTP requests can pass this filter.
        JakartaServletRequest jakartaRequest = new JakartaServletRequest(request);
        JakartaServletResponse jakartaResponse = new JakartaServletResponse(response);
        // Exceptions from later filters surface through JakartaFilterChain as unchecked throwables
        // rather than as the checked types declared above.
        super.doFilter(jakartaRequest, jakartaResponse, new JakartaFilterChain(chain));
    }
}
