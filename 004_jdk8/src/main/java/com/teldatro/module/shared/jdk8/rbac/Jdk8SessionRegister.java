package com.teldatro.module.shared.jdk8.rbac;

import com.teldatro.module.shared.spring.BeanOrder;

import java.util.Map;

import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.ImportBeanDefinitionRegistrar;
import org.springframework.core.type.AnnotationMetadata;

/**
 * Registers the SessionFilter for every request when the importing class's
 * {@code @EnableSessionClient} says {@code filter = true}.
 */
public class Jdk8SessionRegister implements ImportBeanDefinitionRegistrar {

    @Override
    public void registerBeanDefinitions(AnnotationMetadata importingClassMetadata, BeanDefinitionRegistry registry) {
        // Null when the importing class does not carry EnableSessionClient at all.
        Map<String, Object> attributes = importingClassMetadata.getAnnotationAttributes(EnableSessionClient.class.getName());
        // Boolean.TRUE.equals treats a missing or null filter attribute as false, so no filter is
        // registered then.
        if (attributes != null && Boolean.TRUE.equals(attributes.get("filter"))) {
            // The bean name is SessionFilter's fully qualified class name, and the test looks the
            // registration up by that name.
            registry.registerBeanDefinition(SessionFilter.class.getName(), new RootBeanDefinition(FilterRegistrationBean.class, () -> {
                FilterRegistrationBean<SessionFilter> registration = new FilterRegistrationBean<>(new SessionFilter());
                registration.addUrlPatterns("/*");
                registration.setName(SessionFilter.class.getName());
                registration.setOrder(BeanOrder.SESSION);
                return registration;
            }));
        }
    }
}
