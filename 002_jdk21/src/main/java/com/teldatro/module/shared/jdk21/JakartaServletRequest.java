package com.teldatro.module.shared.jdk21;

import com.teldatro.module.shared.spring.SharedRequest;

import jakarta.servlet.ServletRequest;
import jakarta.servlet.http.HttpServletRequest;

/**
 * The shared request over a Jakarta request. Built around null it is an empty request: no path,
 * no headers, no address.
 */
public class JakartaServletRequest implements SharedRequest<HttpServletRequest> {

    private final HttpServletRequest request;

    public JakartaServletRequest(HttpServletRequest request) {
        this.request = request;
    }

    /**
     * Casts the plain request, so a non-HTTP ServletRequest fails here with ClassCastException.
     */
    public JakartaServletRequest(ServletRequest request) {
        this.request = (HttpServletRequest) request;
    }

    @Override
    public String getServletPath() {
        return request == null ? null : request.getServletPath();
    }

    @Override
    public String getHeader(String name) {
        return request == null ? null : request.getHeader(name);
    }

    @Override
    public HttpServletRequest request() {
        return request;
    }

    @Override
    public String getRemoteAddr() {
        return request == null ? null : request.getRemoteAddr();
    }
}
