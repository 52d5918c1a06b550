/*
 * Spring configuration for the Jakarta session filter. The first method builds the filter from the
 * session service provider, JSON accessor, token handler and client resource. The second registers
 * that same bean with the servlet container for every request path, ordered just ahead of the
 * resource filter.
 */
package com.teldatro.module.shared.jdk21.rbac;

import com.teldatro.kernel.shared.JSONAccessor;
import com.teldatro.module.shared.spring.BeanOrder;
import com.teldatro.module.shared.spring.rbac.SessionClientResource;
import com.teldatro.module.shared.spring.rbac.SessionFilter;
import com.teldatro.module.shared.spring.rbac.SessionService;
import com.teldatro.module.shared.spring.rbac.TokenHandler;

import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;

public class Jdk21SessionConfig {

    @Bean
    public Jdk21SessionFilter jdk21SessionFilter(SessionService.SessionServiceProvider serviceProvider,
                                                 JSONAccessor jsonAccessor,
                                                 TokenHandler tokenHandler,
                                                 SessionClientResource sessionClientResource) {
        return new Jdk21SessionFilter(serviceProvider, jsonAccessor, tokenHandler, sessionClientResource);
    }

    @Bean
    public FilterRegistrationBean<Jdk21SessionFilter> sessionFilterFilterRegistrationBean(Jdk21SessionFilter jdk21SessionFilter) {
        FilterRegistrationBean<Jdk21SessionFilter> registration = new FilterRegistrationBean<>();
        registration.setFilter(jdk21SessionFilter);
        registration.addUrlPatterns("/*");
        // Named after the base SessionFilter class, in the same way the resource filter
        // registration is named.
        registration.setName(SessionFilter.class.getName());
        // Runs just before the resource filter (BeanOrder.LAN), so session data exists when
        // access is checked.
        registration.setOrder(BeanOrder.SESSION);
        return registration;
    }

}
