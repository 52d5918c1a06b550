/*
 * Marker for a configuration class that imports SessionConfig and a deferred selector, which adds
 * Jdk21SessionRegister only after Spring has processed the other configuration classes.
 */
package com.teldatro.module.shared.jdk21.rbac;

import com.teldatro.module.shared.spring.rbac.SessionConfig;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Import({SessionConfig.class, Jdk21SessionDeferredRegister.class})
public @interface EnableSessionClient {
    boolean filter() default false;
}
