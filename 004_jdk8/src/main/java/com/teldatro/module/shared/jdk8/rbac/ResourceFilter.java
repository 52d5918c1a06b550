/*
 * Wraps each container request, response and chain in the javax adapters and runs the shared LAN
 * check on them. The shared doFilter then either returns after the LAN handler says stop or
 * continues through the wrapped container chain.
 */
package com.teldatro.module.shared.jdk8.rbac;

import com.teldatro.module.shared.jdk8.JavaxFilterChain;
import com.teldatro.module.shared.jdk8.JavaxServletRequest;
import com.teldatro.module.shared.jdk8.JavaxServletResponse;
import com.teldatro.module.shared.spring.rbac.LANAccessHandler;
import com.teldatro.module.shared.spring.rbac.LANResource;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Bridges the container's javax Filter call to the shared ResourceFilter, which holds the LAN
 * check.
 */
public class ResourceFilter extends com.teldatro.module.shared.spring.rbac.ResourceFilter<HttpServletRequest, HttpServletResponse> implements Filter {

    public ResourceFilter(LANResource lanResource, LANAccessHandler lanAccessHandler) {
        // The session client and token handler are passed as null because the shared doFilter
        // reads only the LAN resource and the LAN handler.
        super(lanResource, lanAccessHandler, null, null);
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        // A non-HTTP request or response fails in the adapters' casts before any check runs.
        super.doFilter(new JavaxServletRequest(servletRequest), new JavaxServletResponse(servletResponse), new JavaxFilterChain(filterChain));
    }
}
