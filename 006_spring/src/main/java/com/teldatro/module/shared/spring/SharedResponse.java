/*
 * Response view with the wrapped native response, header and content-type setters, and a body
 * output stream.
 */
package com.teldatro.module.shared.spring;

import java.io.IOException;
import java.io.OutputStream;

public interface SharedResponse<T> {

    T response();

    void setHeader(String key, String value);

    OutputStream getOutputStream() throws IOException;

    void setContentType(String type);
}
