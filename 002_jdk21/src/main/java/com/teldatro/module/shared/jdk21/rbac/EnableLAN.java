/*
 * Marker for a configuration class: using it imports LANConfig and Jdk21LANConfig, and
 * Jdk21LANConfig registers the Jakarta resource filter for every request path.
 */
package com.teldatro.module.shared.jdk21.rbac;

import com.teldatro.module.shared.spring.rbac.LANConfig;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Import({LANConfig.class, Jdk21LANConfig.class})
public @interface EnableLAN {
}
