/*
 * Spring Boot entry point that enables Feign clients in the five listed packages, applies the
 * session client with filter set to true, EnableLAN and discovery, and scans all of com.teldatro
 * for components while leaving out Elasticsearch client auto-configuration.
 */
package com.teldatro.module.shared.jdk21.test;

import com.teldatro.module.shared.jdk21.rbac.EnableLAN;
import com.teldatro.module.shared.jdk21.rbac.EnableSessionClient;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.elasticsearch.ElasticsearchClientAutoConfiguration;
import org.springframework.cloud.client.discovery.EnableDiscoveryClient;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.context.annotation.ComponentScan;

/**
 * Feign client interfaces are looked up only in these packages, not across the whole component
 * scan.
 */
@EnableFeignClients(value = {
        "com.teldatro.organize.sdk.api",
        "com.teldatro.privilege.api",
        "com.teldatro.sso.api",
        "com.teldatro.weixin.api",
        "com.teldatro.messagehub.control.websocket"
}
)
@EnableSessionClient(filter = true)
@EnableLAN
@EnableDiscoveryClient
@SpringBootApplication(exclude = ElasticsearchClientAutoConfiguration.class)
@ComponentScan(basePackages = {"com.teldatro"})
public class TestApplication {

	public static void main(String[] args) throws Exception {
		SpringApplication.run(TestApplication.class, args);

	}



}
