/*
 * Annotation that imports SessionConfig and Jdk8SessionDeferredRegister, which adds
 * Jdk8SessionRegister only after the other configuration classes are processed.
 */
package com.teldatro.module.shared.jdk8.rbac;

import com.teldatro.module.shared.spring.rbac.SessionConfig;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Import({SessionConfig.class, Jdk8SessionDeferredRegister.class})
public @interface EnableSessionClient {

    // Defaults to false, so leaving it unset keeps this option off.
    boolean filter() default false;

}
