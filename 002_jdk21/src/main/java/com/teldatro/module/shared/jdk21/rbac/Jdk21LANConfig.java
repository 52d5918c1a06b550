/*
 * Spring configuration that registers the Jakarta resource filter for all requests and wires it
 * with the LAN resource, access handler, session client and token handler beans.
 */
package com.teldatro.module.shared.jdk21.rbac;

import com.teldatro.module.shared.spring.BeanOrder;
import com.teldatro.module.shared.spring.rbac.LANAccessHandler;
import com.teldatro.module.shared.spring.rbac.LANResource;
import com.teldatro.module.shared.spring.rbac.ResourceFilter;
import com.teldatro.module.shared.spring.rbac.SessionClient;
import com.teldatro.module.shared.spring.rbac.TokenHandler;

import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;

public class Jdk21LANConfig {

    @Bean
    public FilterRegistrationBean<Jdk21ResourceFilter> resourceFilterFilterRegistrationBean(LANResource lanResource, LANAccessHandler lanAccessHandler, SessionClient sessionClient, TokenHandler tokenHandler) {
        FilterRegistrationBean<Jdk21ResourceFilter> registration = new FilterRegistrationBean<>();
        registration.setFilter(new Jdk21ResourceFilter(lanResource, lanAccessHandler, sessionClient, tokenHandler));
        registration.addUrlPatterns("/*");
        // The registration is named after the base ResourceFilter class, so the name stays the
        // same for any subclass.
        registration.setName(ResourceFilter.class.getName());
        // Lower order runs first: this is one after the session filter (BeanOrder.SESSION), so the
        // session is resolved before resource checks.
        registration.setOrder(BeanOrder.LAN);
        return registration;
    }

}
