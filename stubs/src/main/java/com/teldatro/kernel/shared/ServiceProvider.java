package com.teldatro.kernel.shared;

/**
 * Stand-in for the kernel library's lookup handle.
 */
public interface ServiceProvider<T> {

    T get();
}
