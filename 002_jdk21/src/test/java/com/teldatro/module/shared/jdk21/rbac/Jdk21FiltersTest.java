package com.teldatro.module.shared.jdk21.rbac;

import static org.assertj.core.api.Assertions.assertThat;

import com.sun.net.httpserver.HttpServer;
import com.teldatro.kernel.shared.JSONAccessor;
import com.teldatro.module.shared.Session;
import com.teldatro.module.shared.jdk21.JakartaServletRequest;
import com.teldatro.module.shared.spring.rbac.LANAccessHandler;
import com.teldatro.module.shared.spring.rbac.LANResourceImpl;
import com.teldatro.module.shared.spring.rbac.SessionClient;
import com.teldatro.module.shared.spring.rbac.SessionFilter;
import com.teldatro.privilege.api.UserApi;
import com.teldatro.sso.api.TokenApi;
import com.teldatro.stubs.SignInServer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The session and LAN filters in a Spring Boot 3 web app configured as an app configures them.
 */
@SpringBootTest(classes = Jdk21FiltersTest.App.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "shared.jdk8.module.lan.url-list=/lan/**")
class Jdk21FiltersTest {

    /**
     * The single controller answers /me and /lan/me with the current session's user id, or none,
     * so each response shows which session the filters left in place.
     */
    @SpringBootConfiguration
    @EnableAutoConfiguration
    @EnableFeignClients(clients = {TokenApi.class, UserApi.class})
    @EnableSessionClient(filter = true)
    @EnableLAN
    @RestController
    static class App {
        @GetMapping({"/me", "/lan/me"})
        String me() {
            Session session = Session.getOrCreate().get();
            return session == null ? "none" : String.valueOf(session.getUserId());
        }
    }

    /**
     * The same setup without filter = true; only the last test starts it.
     */
    @SpringBootConfiguration
    @EnableAutoConfiguration
    @EnableFeignClients(clients = {TokenApi.class, UserApi.class})
    @EnableSessionClient
    static class NoFilterApp {
    }

    static HttpServer server;

    /**
     * Runs before the context starts, so the sign-in server and its port exist by the time the API
     * url property is read.
     */
    @DynamicPropertySource
    static void signIn(DynamicPropertyRegistry registry) throws Exception {
        File data = File.createTempFile("signin", ".json");
        data.deleteOnExit();
        // Token t1 maps to user 1, and c2 and c3 carry the codes the server answers with.
        Files.writeString(data.toPath(), "{\"tokens\":{\"t1\":{\"userId\":1},\"c2\":{\"code\":\"9990002\"},\"c3\":{\"code\":\"9990003\"}}}");
        server = SignInServer.start(0, data);
        registry.add("teldatro.api.url", () -> "http://localhost:" + server.getAddress().getPort());
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @Autowired
    TestRestTemplate rest;
    @Autowired
    Jdk21SessionFilter sessionFilter;
    @Autowired
    LANAccessHandler lanAccessHandler;

    /**
     * headers must be an even number of alternating names and values.
     */
    private String get(String path, String... headers) {
        HttpHeaders httpHeaders = new HttpHeaders();
        for (int i = 0; i < headers.length; i += 2) {
            httpHeaders.add(headers[i], headers[i + 1]);
        }
        return rest.exchange(path, HttpMethod.GET, new HttpEntity<>(httpHeaders), String.class).getBody();
    }

    private static Object code(String body) {
        return JSONAccessor.impl().read(body).get("code");
    }

    @Test
    void gatewaySessionReachesTheControllerAndIsGoneAfterwards() throws Exception {
        // A gateway header holding user info sets user 7 directly, a token header is resolved
        // through the sign-in server to user 1, and no header leaves no session.
        assertThat(get("/me", "X-Ovo-Authorization", "{\"userInfo\":{\"userId\":7}}")).isEqualTo("7");
        assertThat(get("/me", "Ovo-Authorization", "t1 web")).isEqualTo("1");
        assertThat(get("/me")).isEqualTo("none");

        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/me");
        request.addHeader("X-Ovo-Authorization", "{\"userInfo\":{\"userId\":8}}");
        Integer[] seen = new Integer[1];
        // Called directly, the filter sets the session for the chain and clears it once the chain
        // returns, so the thread holds none afterwards.
        sessionFilter.doFilter(request, new MockHttpServletResponse(), (rq, rs) -> seen[0] = Session.getOrCreate().get().getUserId());
        assertThat(seen[0]).isEqualTo(8);
        assertThat(Session.getOrCreate().get()).isNull();
    }

    @Test
    void rejectedTokensAreAnsweredByTheTokenHandler() {
        // An unknown token yields code 9990001, while c2 and c3 return the codes held for them in
        // the sign-in file.
        assertThat(code(get("/me", "Ovo-Authorization", "unknown"))).isEqualTo("9990001");
        assertThat(code(get("/me", "Ovo-Authorization", "c2"))).isEqualTo("9990002");
        assertThat(code(get("/me", "Ovo-Authorization", "c3"))).isEqualTo("9990003");
    }

    @Test
    void gatewayRequestsToLanUrlsAreStopped() throws Exception {
        // A request marked as coming from the gateway to a LAN url is refused with an error body
        // that names the path.
        String refused = get("/lan/me", "X-Request-Gateway", "spring-cloud-gateway", "X-Ovo-Authorization", "{}");
        assertThat(JSONAccessor.impl().read(refused)).containsEntry("isError", true);
        assertThat((String) JSONAccessor.impl().read(refused).get("message")).contains("/lan/me");
        // Without the gateway marker, or on a path outside the LAN list, the request reaches the
        // controller.
        assertThat(get("/lan/me", "X-Ovo-Authorization", "{\"userInfo\":{\"userId\":7}}")).isEqualTo("7");
        assertThat(get("/me", "X-Request-Gateway", "spring-cloud-gateway", "X-Ovo-Authorization", "{\"userInfo\":{\"userId\":7}}")).isEqualTo("7");

        // With off status true, the same gateway request to a LAN path passes through to the
        // chain.
        LANResourceImpl off = new LANResourceImpl();
        off.setUrlList(List.of("/lan/**"));
        off.setOffStatus(true);
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/lan/me");
        request.setServletPath("/lan/me");
        request.addHeader("X-Request-Gateway", "spring-cloud-gateway");
        boolean[] passed = new boolean[1];
        new Jdk21ResourceFilter(off, lanAccessHandler, null, null).doFilter(request, new MockHttpServletResponse(), (rq, rs) -> passed[0] = true);
        assertThat(passed[0]).isTrue();
    }

    @Test
    void withoutFilterNoSessionFilterIsRegisteredButTheClientResolves() {
        // Without filter = true no SessionFilter bean exists, yet SessionClient still builds a
        // session from the gateway header.
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(NoFilterApp.class)
                .web(WebApplicationType.NONE).properties(Map.of("spring.main.banner-mode", "off")).run()) {
            assertThat(context.getBeansOfType(SessionFilter.class)).isEmpty();
            MockHttpServletRequest request = new MockHttpServletRequest();
            request.addHeader("X-Ovo-Authorization", "{\"userInfo\":{\"userId\":5}}");
            Session session = context.getBean(SessionClient.class).session(new JakartaServletRequest(request));
            assertThat(session.getUserId()).isEqualTo(5);
        }
    }
}
