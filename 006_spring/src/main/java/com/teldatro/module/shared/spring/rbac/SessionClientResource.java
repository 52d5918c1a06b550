/*
 * Settings for SessionFilter: an off switch, false by default, and URL patterns it lets through
 * unchecked.
 */
package com.teldatro.module.shared.spring.rbac;

import java.util.List;

public interface SessionClientResource {
    default boolean off() {
        return false;
    }

    List<String> excludeUrl();

}
