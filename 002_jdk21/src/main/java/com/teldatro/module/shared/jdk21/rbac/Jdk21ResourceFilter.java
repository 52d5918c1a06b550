/*
 * Servlet filter that runs the shared resource access checks on Jakarta requests. The container
 * calls doFilter, which wraps the request, response and chain in Jakarta adapters. It hands them
 * to the base ResourceFilter, which holds the LAN resource, access handler, session client and
 * token handler given at construction.
 */
package com.teldatro.module.shared.jdk21.rbac;

import com.teldatro.module.shared.jdk21.JakartaFilterChain;
import com.teldatro.module.shared.jdk21.JakartaServletRequest;
import com.teldatro.module.shared.jdk21.JakartaServletResponse;
import com.teldatro.module.shared.spring.rbac.LANAccessHandler;
import com.teldatro.module.shared.spring.rbac.LANResource;
import com.teldatro.module.shared.spring.rbac.ResourceFilter;
import com.teldatro.module.shared.spring.rbac.SessionClient;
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

public class Jdk21ResourceFilter extends ResourceFilter<HttpServletRequest, HttpServletResponse> implements Filter {

    private static final Logger log = LoggerFactory.getLogger(Jdk21ResourceFilter.class);

    public Jdk21ResourceFilter(LANResource lanResource, LANAccessHandler lanAccessHandler, SessionClient sessionClient, TokenHandler tokenHandler) {
        super(lanResource, lanAccessHandler, sessionClient, tokenHandler);
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        // New wrappers are built on each call, so no wrapper outlives the request it was made for.
        JakartaServletRequest jakartaRequest = new JakartaServletRequest(servletRequest);
        JakartaServletResponse jakartaResponse = new JakartaServletResponse(servletResponse);
        // Errors from later filters come back through JakartaFilterChain as unchecked throwables,
        // not as the IOException or ServletException this method declares.
        super.doFilter(jakartaRequest, jakartaResponse, new JakartaFilterChain(filterChain));
    }
}
