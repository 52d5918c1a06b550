/*
 * Mutable SessionClientResource bean whose fields SessionConfig binds from configuration.
 * excludeUrl is null until bound, which SessionFilter treats as no exclusions, and offStatus
 * starts false.
 */
package com.teldatro.module.shared.spring.rbac;

import java.util.List;

import lombok.Data;

@Data
public class SessionClientResourceImpl implements SessionClientResource {

    private List<String> excludeUrl;

    private boolean offStatus = false;

    @Override
    public List<String> excludeUrl() {
        return excludeUrl;
    }

    @Override
    public boolean off() {
        return offStatus;
    }
}
