/*
 * Framework-neutral request view: path, headers, remote address, wrapped native request.
 */
package com.teldatro.module.shared.spring;

/**
 * shared request
 */
public interface SharedRequest<T> {

    String getServletPath();

    String getHeader(String name);

    T request();

    String getRemoteAddr();
}
