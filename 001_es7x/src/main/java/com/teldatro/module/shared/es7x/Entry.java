package com.teldatro.module.shared.es7x;

/**
 * What a refresh listener keeps with an alias, under its key.
 */
public interface Entry {

    String getKey();
}
