/*
 * Supplies JSONAccessor.impl() as a ServiceProvider, so configurations can build their default
 * JSONAccessor bean from it.
 */
package com.teldatro.module.shared.spring;

import com.teldatro.kernel.shared.JSONAccessor;
import com.teldatro.kernel.shared.ServiceProvider;

/**
 * Provides the Jackson-based JSONAccessor.
 */
public class JacksonProviderImpl implements ServiceProvider<JSONAccessor> {

    @Override
    public JSONAccessor get() {
        return JSONAccessor.impl();
    }
}
