/*
 * Starts the whole program on a random port after a local sign-in server is running and a
 * file-backed queue directory has been written. It then checks how token headers, gateway headers
 * and authenticator headers are answered, and reads queue data back. The last test runs the C and
 * G entry points and captures what G prints.
 */
package com.teldatro.module.shared.jdk21.test;

import static org.assertj.core.api.Assertions.assertThat;

import com.sun.net.httpserver.HttpServer;
import com.teldatro.kernel.shared.JSONAccessor;
import com.teldatro.stubs.SignInServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The program, started on a free port with the sign-in stand-in running.
 */
@SpringBootTest(classes = TestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class TestApplicationTest {

    static HttpServer server;

    /**
     * Runs before the program starts, so the server port and the vmq.dir system property are
     * already set when it starts.
     */
    @DynamicPropertySource
    static void start(DynamicPropertyRegistry registry) throws Exception {
        File data = File.createTempFile("signin", ".json");
        data.deleteOnExit();
        // Tokens t1 and c2, plus users 1 and 2, where user 2 has isFrozen 1.
        Files.writeString(data.toPath(), "{\"tokens\":{\"t1\":{\"userId\":1},\"c2\":{\"code\":\"9990002\"}},"
                + "\"users\":{\"1\":{\"id\":1,\"isFrozen\":0},\"2\":{\"id\":2,\"isFrozen\":1}}}");
        server = SignInServer.start(0, data);
        registry.add("teldatro.api.url", () -> "http://localhost:" + server.getAddress().getPort());
        // Lays out queue orders with topic created and partition file 0.log holding three lines,
        // and points vmq.dir at the directory that contains orders.
        Path queue = Files.createDirectories(Files.createTempDirectory("vmq").resolve("orders").resolve("created"));
        Files.writeString(queue.resolve("0.log"), "r0\nr1\nr2\n");
        System.setProperty("vmq.dir", queue.getParent().getParent().toString());
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @Autowired
    TestRestTemplate rest;

    private ResponseEntity<String> get(String path, String... headers) {
        HttpHeaders httpHeaders = new HttpHeaders();
        for (int i = 0; i < headers.length; i += 2) {
            httpHeaders.add(headers[i], headers[i + 1]);
        }
        return rest.exchange(path, HttpMethod.GET, new HttpEntity<>(httpHeaders), String.class);
    }

    private Map<String, Object> body(String path, String... headers) {
        return JSONAccessor.impl().read(get(path, headers).getBody());
    }

    @Test
    void newTokensPassOrAreAnswered() {
        // A token resolved to user 1 passes, and listVMQ returns the one queue, orders.
        assertThat(body("/module-shared/vmq/listVMQ", "Ovo-Authorization", "t1 web 1.0 ENGLISH UTC pc SN"))
                .containsEntry("isError", false).containsEntry("data", List.of("orders"));
        // An unknown token is answered with TOKEN_NOT_EXIT, and c2 with its code from the sign-in
        // file.
        assertThat(body("/module-shared/vmq/listVMQ", "Ovo-Authorization", "unknown")).containsEntry("message", "TOKEN_NOT_EXIT");
        assertThat(body("/module-shared/vmq/listVMQ", "Ovo-Authorization", "c2")).containsEntry("code", "9990002");
    }

    @Test
    void gatewaySessionNoTokenAndBypassPaths() {
        assertThat(body("/module-shared/vmq/listVMQ", "X-Ovo-Authorization", "{\"userInfo\":{\"userId\":5}}"))
                .containsEntry("isError", false);
        // With no credential at all, the answer carries code 9990001.
        assertThat(body("/module-shared/vmq/listVMQ")).containsEntry("code", "9990001");
        // /k8s/health is not mapped, so the answer is 404.
        assertThat(get("/k8s/health").getStatusCode().value()).isEqualTo(404);
        // excluded from the session filter, so the interceptor answers an expired token as invalid
        assertThat(body("/public/x", "Ovo-Authorization", "c2")).containsEntry("code", "9990001");
    }

    @Test
    void oldTokensOfExistingAndFrozenUsers() {
        // The value before the dot matches the users table: user 1 has isFrozen 0 and passes, and
        // user 2 has isFrozen 1 and is refused.
        assertThat(body("/module-shared/vmq/listVMQ", "authenticator", "1.abc")).containsEntry("isError", false);
        assertThat(body("/module-shared/vmq/listVMQ", "authenticator", "2.abc")).containsEntry("code", "9990001");
    }

    @Test
    void gatewayRequestToLanUrlIsRefused() {
        // A request marked as coming from the gateway is refused even with a valid authenticator,
        // with a message starting LAN only.
        assertThat((String) body("/module-shared/vmq/listVMQ", "X-Request-Gateway", "spring-cloud-gateway", "authenticator", "1.abc")
                .get("message")).startsWith("LAN only");
    }

    @Test
    void vmqSeeksData() {
        // A reversed seek of size 2 over r0, r1 and r2 returns offsets 2 and 1, newest first.
        Map<String, Object> page = body("/module-shared/vmq/seekData?name=orders&topic=created&partition=0&size=2&reversed=true",
                "authenticator", "1.abc");
        assertThat(page.get("data")).isEqualTo(List.of(Map.of("offset", 2, "data", "r2"), Map.of("offset", 1, "data", "r1")));
    }

    @Test
    void mainsOfGAndC() throws Exception {
        // C.main runs on the test thread and returns before G starts.
        C.main(new String[0]);
        PrintStream out = System.out;
        // Standard output is swapped before G starts, so everything G prints is captured.
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        Thread g = new Thread(() -> {
            try {
                G.main(new String[0]);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        // Daemon and interrupted in the finally block, so a G.main that keeps running cannot hold
        // up the JVM.
        g.setDaemon(true);
        try {
            g.start();
            // Polls up to 50 times at 100 ms, five seconds in all, and stops as soon as anything
            // has been printed.
            for (int i = 0; i < 50 && printed.size() == 0; i++) {
                Thread.sleep(100);
            }
        } finally {
            // Standard output is restored before the assertion, so later output goes to the
            // console again.
            System.setOut(out);
            g.interrupt();
        }
        assertThat(printed.toString()).contains("value > b");
    }
}
