/*
 * Contributes a servlet filter that wraps every request with the LAN resource and access-handler
 * beans, plus default JSON accessor and access-handler beans that apply only when the application
 * declares none. The default handler is built from whichever JSONAccessor bean exists, so an
 * application's own accessor also replaces the Jackson-based one inside it.
 */
package com.teldatro.module.shared.jdk8.rbac;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.teldatro.kernel.shared.JSONAccessor;
import com.teldatro.module.shared.spring.JacksonProviderImpl;
import com.teldatro.module.shared.spring.rbac.DefaultLANAccessHandler;
import com.teldatro.module.shared.spring.rbac.LANAccessHandler;
import com.teldatro.module.shared.spring.rbac.LANResource;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;

public class Jdk8LANConfig {

    @Bean
    public FilterRegistrationBean<ResourceFilter> resourceFilterFilterRegistrationBean(LANResource lanResource, LANAccessHandler lanAccessHandler) {
        FilterRegistrationBean<ResourceFilter> registration = new FilterRegistrationBean<>();
        registration.setFilter(new ResourceFilter(lanResource,lanAccessHandler));
        registration.addUrlPatterns("/*"); // 配置过滤规则
        registration.setName("ResourceFilter");
        // Integer.MIN_VALUE is the lowest order value, placing this filter ahead of other ordered
        // filters.
        registration.setOrder(Integer.MIN_VALUE);
        return registration;
    }


    @Bean("default_jsonAccessor")
    @ConditionalOnMissingBean(JSONAccessor.class)
    @ConditionalOnClass(ObjectMapper.class)
    public JSONAccessor jsonAccessor(){
        return new JacksonProviderImpl().get();
    }

    @Bean("default_lanAccessHandler")
    @ConditionalOnMissingBean(LANAccessHandler.class)
    public LANAccessHandler lanAccessHandler(JSONAccessor jsonAccessor){
        return new DefaultLANAccessHandler(jsonAccessor);
    }

}
