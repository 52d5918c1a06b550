/*
 * When Spring runs this registrar for an importing class, it decides from that class's annotation
 * metadata alone, before any bean exists, whether to add the session filter configuration.
 */
package com.teldatro.module.shared.jdk21.rbac;

import java.util.Map;

import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.annotation.ImportBeanDefinitionRegistrar;
import org.springframework.core.type.AnnotationMetadata;

/**
 * Registers the session filter (Jdk21SessionConfig) when the importing class's
 * {@code @EnableSessionClient} says {@code filter = true}.
 */
public class Jdk21SessionRegister implements ImportBeanDefinitionRegistrar {

    @Override
    public void registerBeanDefinitions(AnnotationMetadata importingClassMetadata, BeanDefinitionRegistry registry) {
        Map<String, Object> attributes = importingClassMetadata.getAnnotationAttributes(EnableSessionClient.class.getName());
        // attributes is null when the importing class lacks EnableSessionClient, and
        // Boolean.TRUE.equals treats a missing or non-Boolean filter value as false, so only an
        // explicit true registers anything.
        if (attributes != null && Boolean.TRUE.equals(attributes.get("filter"))) {
            // The bean is named by the config class's fully qualified name, so a second
            // registration under that name is subject to the registry's bean-overriding setting.
            registry.registerBeanDefinition(Jdk21SessionConfig.class.getName(), new RootBeanDefinition(Jdk21SessionConfig.class));
        }
    }
}
