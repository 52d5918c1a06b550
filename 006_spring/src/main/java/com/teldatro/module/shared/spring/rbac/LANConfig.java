package com.teldatro.module.shared.spring.rbac;

import com.teldatro.kernel.shared.JSONAccessor;
import com.teldatro.module.shared.spring.SharedConfig;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;

/**
 * The beans that {@code @EnableLAN} needs; each backs off when the app declares its own.
 */
@Import(SharedConfig.class)
public class LANConfig {

    /**
     * Binds shared.jdk8.module.lan.* (url-list, off-status) and rebinds on refresh.
     */
    @RefreshScope
    @Bean(name = "default_lanResourceImpl")
    @ConfigurationProperties(value = "shared.jdk8.module.lan")
    @ConditionalOnMissingBean(value = LANResource.class)
    public LANResourceImpl lanResourceImpl() {
        return new LANResourceImpl();
    }

    @Bean("default_lanAccessHandler")
    @ConditionalOnMissingBean(LANAccessHandler.class)
    public LANAccessHandler lanAccessHandler(JSONAccessor jsonAccessor) {
        return new DefaultLANAccessHandler(jsonAccessor);
    }
}
