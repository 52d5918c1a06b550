/*
 * One object plays request, response and filter chain, so a test hands the same instance to a
 * filter three times. Headers and path are set fluently, the response body is collected in memory
 * and read back as UTF-8, and each chain call is counted.
 */
package com.teldatro.module.shared.spring;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A request of headers and a path, and a response that keeps its body, for driving the shared
 * filters without a servlet container.
 */
public class TestRequest implements SharedRequest<Object>, SharedResponse<Object>, SharedFilterChain<Object, Object> {

    /**
     * A plain HashMap, so header lookup is case-sensitive and tests must use the exact names the
     * code reads.
     */
    final Map<String, String> headers = new HashMap<>();
    String path = "/api";
    final ByteArrayOutputStream body = new ByteArrayOutputStream();
    /**
     * Number of times the chain was reached; 0 means the filter answered the request itself.
     */
    int passed;

    public TestRequest header(String name, String value) {
        headers.put(name, value);
        return this;
    }

    public TestRequest path(String path) {
        this.path = path;
        return this;
    }

    public String body() {
        return new String(body.toByteArray(), StandardCharsets.UTF_8);
    }

    @Override
    public String getServletPath() {
        return path;
    }

    @Override
    public String getHeader(String name) {
        return headers.get(name);
    }

    @Override
    public Object request() {
        return this;
    }

    @Override
    public String getRemoteAddr() {
        return "127.0.0.1";
    }

    @Override
    public Object response() {
        return this;
    }

    /**
     * Response headers and content type are dropped; only the body is kept.
     */
    @Override
    public void setHeader(String key, String value) {
    }

    @Override
    public OutputStream getOutputStream() {
        return body;
    }

    @Override
    public void setContentType(String type) {
    }

    @Override
    public void doFilter(SharedRequest<Object> request, SharedResponse<Object> response) {
        passed++;
    }
}
