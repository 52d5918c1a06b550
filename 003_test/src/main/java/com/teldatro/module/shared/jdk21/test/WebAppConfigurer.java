/*
 * Spring MVC configuration that adds the injected authenticationInterceptor to the interceptor
 * chain for every request path; Spring calls addInterceptors after field injection, so the field
 * is set by then.
 */
package com.teldatro.module.shared.jdk21.test;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
public class WebAppConfigurer implements WebMvcConfigurer {

    @Autowired
    private AuthenticationInterceptor authenticationInterceptor;

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // 注册权限拦截器  
        registry.addInterceptor(authenticationInterceptor)
                .addPathPatterns("/**");  // 配置拦截器的路径规则
    }
}
