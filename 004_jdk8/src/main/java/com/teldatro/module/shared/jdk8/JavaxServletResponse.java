/*
 * Wraps an HttpServletResponse as a SharedResponse and exposes the raw response. The header,
 * content type and output stream methods pass straight through to it, and both constructors fill
 * the same single field.
 */
package com.teldatro.module.shared.jdk8;

import com.teldatro.module.shared.spring.SharedResponse;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

public class JavaxServletResponse implements SharedResponse<HttpServletResponse> {

    private final HttpServletResponse response;

    public JavaxServletResponse(HttpServletResponse response) {
        this.response = response;
    }

    /**
     * Casts a plain ServletResponse, so passing one that is not an HTTP response throws
     * ClassCastException here rather than later.
     */
    public JavaxServletResponse(ServletResponse response) {
        this.response = (HttpServletResponse) response;
    }

    @Override
    public HttpServletResponse response() {
        return this.response;
    }

    public void setHeader(String name, String value) {
        response.setHeader(name, value);
    }

    public OutputStream getOutputStream() throws IOException {
        return response.getOutputStream();
    }

    public void setContentType(String contentType) {
        response.setContentType(contentType);
    }

}
