/*
 * Deferred import selector that adds Jdk21SessionRegister, so that class is processed only after
 * all other configuration classes have been handled.
 */
package com.teldatro.module.shared.jdk21.rbac;

import org.springframework.context.annotation.DeferredImportSelector;
import org.springframework.core.type.AnnotationMetadata;

public class Jdk21SessionDeferredRegister implements DeferredImportSelector {
    @Override
    public String[] selectImports(AnnotationMetadata annotationMetadata) {
        return new String[]{
                Jdk21SessionRegister.class.getName()
        };
    }
}
