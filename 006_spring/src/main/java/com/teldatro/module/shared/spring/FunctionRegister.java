/*
 * Callback contract: implementations do their registration work inside register().
 */
package com.teldatro.module.shared.spring;

public interface FunctionRegister {

    void register();
}
