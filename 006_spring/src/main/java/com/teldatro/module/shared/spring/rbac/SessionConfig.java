/*
 * Declares the default beans for session handling and imports SharedConfig.
 */
package com.teldatro.module.shared.spring.rbac;

import com.teldatro.module.shared.spring.SharedConfig;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;

@Import(SharedConfig.class)
public class SessionConfig {

    /**
     * Both service defaults are registered only when no SessionService.SessionServiceProvider bean
     * is present, so an application that defines its own provider replaces them.
     */
    @Bean(name = "default_sessionServiceFeignImpl")
    @ConditionalOnMissingBean(value = SessionService.SessionServiceProvider.class)
    public SessionServiceFeignImpl sessionServiceFeignImpl() {
        return new SessionServiceFeignImpl();
    }

    @Bean(name = "default_sessionServiceFeignProvider")
    @ConditionalOnMissingBean(value = SessionService.SessionServiceProvider.class)
    public SessionServiceFeignProvider sessionServiceFeignProvider() {
        return new SessionServiceFeignProvider();
    }

    /**
     * Registered unconditionally, with no missing-bean check.
     */
    @Bean(name = "default_sessionClient")
    public SessionClientImpl sessionClient() {
        return new SessionClientImpl();
    }

    /**
     * Bound from properties under shared.jdk8.module.session.client. Being refresh-scoped, it is
     * rebuilt on a context refresh, so new excludeUrl and offStatus values take effect. It is
     * skipped when another SessionClientResource exists.
     */
    @RefreshScope
    @Bean(name = "default_sessionClientResourceImpl")
    @ConfigurationProperties(value = "shared.jdk8.module.session.client")
    @ConditionalOnMissingBean(value = SessionClientResource.class)
    public SessionClientResourceImpl sessionClientResourceImpl() {
        return new SessionClientResourceImpl();
    }
}
