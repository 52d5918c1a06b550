/*
 * Deferred import selector that always returns the Jdk8SessionRegister class name, so Spring
 * registers it after all other configuration classes.
 */
package com.teldatro.module.shared.jdk8.rbac;

import org.springframework.context.annotation.DeferredImportSelector;
import org.springframework.core.type.AnnotationMetadata;

public class Jdk8SessionDeferredRegister implements DeferredImportSelector {

    @Override
    public String[] selectImports(AnnotationMetadata importingClassMetadata) {
        return new String[]{Jdk8SessionRegister.class.getName()};
    }

}
