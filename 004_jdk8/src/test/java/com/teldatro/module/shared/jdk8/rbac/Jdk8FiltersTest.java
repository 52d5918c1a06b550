package com.teldatro.module.shared.jdk8.rbac;

import static org.assertj.core.api.Assertions.assertThat;

import com.teldatro.kernel.shared.JSONAccessor;
import com.teldatro.module.shared.Session;
import com.teldatro.module.shared.spring.rbac.LANAccessHandler;
import com.teldatro.module.shared.spring.rbac.LANResourceImpl;
import com.teldatro.module.shared.spring.rbac.SessionImpl;
import com.teldatro.privilege.api.UserApi;
import com.teldatro.sso.api.TokenApi;

import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The jdk8 session and LAN filters in a Spring Boot 2.7 web app configured as an app configures
 * them.
 */
@SpringBootTest(classes = Jdk8FiltersTest.App.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "shared.jdk8.module.lan.url-list=/lan/**")
class Jdk8FiltersTest {

    /**
     * One class serves as the configuration and the controller. EnableSessionClient(filter = true)
     * makes Jdk8SessionRegister add the session filter registration.
     */
    @SpringBootConfiguration
    @EnableAutoConfiguration
    @EnableFeignClients(clients = {TokenApi.class, UserApi.class})
    @EnableSessionClient(filter = true)
    @EnableLAN
    @RestController
    static class App {
        // Both paths reach the same handler, so a different answer for them can only come from the
        // filters.
        @GetMapping({"/me", "/lan/me"})
        String me() {
            return "passed";
        }
    }

    @Autowired
    ApplicationContext context;
    @Autowired
    TestRestTemplate rest;
    @Autowired
    LANAccessHandler lanAccessHandler;

    /**
     * Headers come as name, value pairs. For example, get("/me", "A", "1") sends A: 1. An odd
     * count throws at headers[i + 1]. Only the body is returned, so the HTTP status is not
     * checked.
     */
    private String get(String path, String... headers) {
        HttpHeaders httpHeaders = new HttpHeaders();
        for (int i = 0; i < headers.length; i += 2) {
            httpHeaders.add(headers[i], headers[i + 1]);
        }
        return rest.exchange(path, HttpMethod.GET, new HttpEntity<>(httpHeaders), String.class).getBody();
    }

    @Test
    void sessionFilterClearsTheSessionAroundEachRequest() throws Exception {
        // Fetched by the bean name that Jdk8SessionRegister used.
        FilterRegistrationBean<?> registration = context.getBean(SessionFilter.class.getName(), FilterRegistrationBean.class);
        assertThat(registration.getUrlPatterns()).containsExactly("/*");
        // Puts a session on this thread first, so that a null afterwards shows the filter cleared
        // it.
        Session.getOrCreate().set(new SessionImpl());
        // Starts non-null, so if the chain lambda never ran the null assertion would fail.
        Session[] seen = {new SessionImpl()};
        registration.getFilter().doFilter(new MockHttpServletRequest(), new MockHttpServletResponse(),
                (rq, rs) -> seen[0] = Session.getOrCreate().get());
        assertThat(seen[0]).isNull();
        assertThat(Session.getOrCreate().get()).isNull();
    }

    @Test
    void gatewayRequestsToLanUrlsGetTheHandlersAnswer() throws Exception {
        // Gets a refused answer. The body is DefaultLANAccessHandler's JSON, whose message is "LAN
        // only: " followed by the servlet path.
        String refused = get("/lan/me", "X-Request-Gateway", "spring-cloud-gateway");
        assertThat((String) JSONAccessor.impl().read(refused).get("message")).isEqualTo("LAN only: /lan/me");
        // Without the gateway header the same LAN URL reaches the controller.
        assertThat(get("/lan/me")).isEqualTo("passed");
        assertThat(get("/me", "X-Request-Gateway", "spring-cloud-gateway")).isEqualTo("passed");

        // Built by hand with the off status set, bypassing the context's LAN resource, to check
        // that off skips the check.
        LANResourceImpl off = new LANResourceImpl();
        off.setUrlList(Collections.singletonList("/lan/**"));
        off.setOffStatus(true);
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/lan/me");
        // MockHttpServletRequest does not derive the servlet path from the URI. The filter matches
        // on getServletPath, so the path must be set here.
        request.setServletPath("/lan/me");
        request.addHeader("X-Request-Gateway", "spring-cloud-gateway");
        boolean[] passed = new boolean[1];
        // passed[0] turns true only if the chain is reached.
        new ResourceFilter(off, lanAccessHandler).doFilter(request, new MockHttpServletResponse(), (rq, rs) -> passed[0] = true);
        assertThat(passed[0]).isTrue();
    }
}
