/*
 * Wraps an HttpServletResponse as a SharedResponse. It exposes the raw response, and its header,
 * content-type and output-stream calls all go straight to that response.
 */
package com.teldatro.module.shared.jdk21;

import com.teldatro.module.shared.spring.SharedResponse;

import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.OutputStream;

public class JakartaServletResponse implements SharedResponse<HttpServletResponse> {

    private final HttpServletResponse response;

    public JakartaServletResponse(HttpServletResponse response) {
        this.response = response;
    }

    /**
     * Lets filters pass the generic ServletResponse they receive; a response that is not an HTTP
     * one fails here with ClassCastException.
     */
    public JakartaServletResponse(ServletResponse response) {
        this.response = (HttpServletResponse) response;
    }

    @Override
    public HttpServletResponse response() {
        return this.response;
    }

    public void setHeader(String name, String value) {
        this.response.setHeader(name, value);
    }

    public OutputStream getOutputStream() throws IOException {
        return this.response.getOutputStream();
    }

    public void setContentType(String contentType) {
        this.response.setContentType(contentType);
    }
}
