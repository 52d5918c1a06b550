/*
 * A FunctionRegister whose register() only logs an info line and registers nothing.
 */
package com.teldatro.module.shared.spring;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NoOpFunctionRegister implements FunctionRegister {

    private final static Logger log = LoggerFactory.getLogger(NoOpFunctionRegister.class);

    public void register() {
        log.info("nothing...");
    }
}
