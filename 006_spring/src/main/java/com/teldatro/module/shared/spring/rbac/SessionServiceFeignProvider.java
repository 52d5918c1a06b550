/*
 * Supplies the Feign-backed SessionService to code that asks a SessionServiceProvider.
 */
package com.teldatro.module.shared.spring.rbac;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;

public class SessionServiceFeignProvider implements SessionService.SessionServiceProvider {

    @Autowired
    @Lazy
    private SessionServiceFeignImpl sessionServiceFeign;

    @Override
    public SessionService get() {
        return sessionServiceFeign;
    }
}
