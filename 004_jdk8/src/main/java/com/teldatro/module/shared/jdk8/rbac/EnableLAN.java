/*
 * Annotation for configuration classes that imports LANConfig and Jdk8LANConfig into the Spring
 * context together.
 */
package com.teldatro.module.shared.jdk8.rbac;

import com.teldatro.module.shared.spring.rbac.LANConfig;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Import({LANConfig.class, Jdk8LANConfig.class})
public @interface EnableLAN {
}
