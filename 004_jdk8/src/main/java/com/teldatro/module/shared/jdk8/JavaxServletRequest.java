/*
 * Adapts a javax HttpServletRequest to the SharedRequest interface, so the shared filters can read
 * the servlet path, headers and remote address without depending on javax. Each getter delegates
 * to the wrapped request, and request() hands back that same object.
 */
package com.teldatro.module.shared.jdk8;

import com.teldatro.module.shared.spring.SharedRequest;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

/**
 * The shared request over a javax request.
 */
public class JavaxServletRequest implements SharedRequest<HttpServletRequest> {

    /**
     * Set once in either constructor. Every getter below reads this one request.
     */
    private final HttpServletRequest request;

    public JavaxServletRequest(HttpServletRequest request) {
        this.request = request;
    }

    /**
     * Casts the plain request, so a non-HTTP ServletRequest fails here with ClassCastException.
     */
    public JavaxServletRequest(ServletRequest request) {
        this.request = (HttpServletRequest) request;
    }

    @Override
    public String getServletPath() {
        return request.getServletPath();
    }

    @Override
    public String getHeader(String name) {
        return request.getHeader(name);
    }

    @Override
    public HttpServletRequest request() {
        return request;
    }

    @Override
    public String getRemoteAddr() {
        return request.getRemoteAddr();
    }
}
