/*
 * Calls ResourceAccess.session with a JakartaServletRequest wrapping null, plus a
 * SessionDeserializer whose read hands the JSON and target class to JSONAccessor; the result is
 * discarded.
 */
package com.teldatro.module.shared.jdk21.test;

import com.teldatro.kernel.shared.JSONAccessor;
import com.teldatro.module.shared.Session;
import com.teldatro.module.shared.jdk21.JakartaServletRequest;
import com.teldatro.module.shared.spring.ResourceAccess;

public class C {

    public static void main(String[] args) {
        ResourceAccess.getOrCreate().session(new JakartaServletRequest(null), new ResourceAccess.SessionDeserializer() {
            @Override
            public <T extends Session> Session read(String json, Class<T> clazz) {
                return JSONAccessor.impl().read(json, clazz);
            }
        });
    }
}
