/*
 * Boots a minimal Spring context with SessionConfig's beans and the TokenApi and UserApi Feign
 * clients, and points it at a local SignInServer that reads a temporary JSON file of tokens and
 * users. Each test drives session resolution through TestRequest, which acts as request, response
 * and filter chain at once and carries only the headers the test sets. The tests cover the gateway
 * JSON, new-token, access-token and authenticator headers, and how token codes become exceptions.
 * They also cover the ResourceAccess request helpers, how SessionFilter passes, blocks and clears,
 * an asynchronous path over Mono, and the MapStruct mapper. The server lives for the whole class:
 * it starts before the context exists and stops after the last test.
 */
package com.teldatro.module.shared.spring;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.sun.net.httpserver.HttpServer;
import com.teldatro.kernel.shared.JSONAccessor;
import com.teldatro.module.shared.Session;
import com.teldatro.module.shared.spring.rbac.ClientInfo;
import com.teldatro.module.shared.spring.rbac.SessionClient;
import com.teldatro.module.shared.spring.rbac.SessionClientResource;
import com.teldatro.module.shared.spring.rbac.SessionFilter;
import com.teldatro.module.shared.spring.rbac.SessionImpl;
import com.teldatro.module.shared.spring.rbac.SessionService;
import com.teldatro.module.shared.spring.rbac.SessionServiceAsync;
import com.teldatro.module.shared.spring.rbac.SessionStruct;
import com.teldatro.module.shared.spring.rbac.SessionToken;
import com.teldatro.module.shared.spring.rbac.SessionUsersPojo;
import com.teldatro.module.shared.spring.rbac.TokenHandler;
import com.teldatro.module.shared.spring.rbac.TokenInvalidException;
import com.teldatro.module.shared.spring.rbac.TokenRefreshException;
import com.teldatro.module.shared.spring.rbac.TokenRefreshExpiredException;
import com.teldatro.privilege.api.UserApi;
import com.teldatro.sso.api.TokenApi;
import com.teldatro.sso.model.TokenValue;
import com.teldatro.stubs.SignInServer;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.context.annotation.Import;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import reactor.core.publisher.Mono;

/**
 * Session resolution as the program joins it: SessionConfig's beans, the Feign clients and the
 * sign-in stand-in server.
 */
@SpringBootTest(classes = SessionResolutionTest.App.class)
class SessionResolutionTest {

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @EnableFeignClients(clients = {TokenApi.class, UserApi.class})
    @Import(com.teldatro.module.shared.spring.rbac.SessionConfig.class)
    static class App {
    }

    static HttpServer server;

    /**
     * Runs before the application context is created, so the server is up and its port is known
     * when property values are resolved. Port 0 lets the system pick a free port, which is then
     * read back from the server's address for teldatro.api.url.
     */
    @DynamicPropertySource
    static void signIn(DynamicPropertyRegistry registry) throws Exception {
        // The sign-in data goes to a temporary file, removed when the JVM exits, which the server
        // is given to read.
        File data = File.createTempFile("signin", ".json");
        data.deleteOnExit();
        // Data the tests rely on: t1 is user 1, alice, with isAccountUser 1. c1, c2, c3, c8 and c9
        // each carry a code instead of a user. m1 is an access token for user 3. Users 2 (frozen),
        // 4 (deleted) and 5 (only a validateDate) are the authenticator users the tests expect to
        // be refused, while user 1 is usable.
        Files.write(data.toPath(), ("{\"tokens\":{\"t1\":{\"userId\":1,\"userName\":\"alice\",\"groupId\":10,\"isAccountUser\":1},"
                + "\"c1\":{\"code\":\"9990001\"},\"c2\":{\"code\":\"9990002\"},\"c3\":{\"code\":\"9990003\"},"
                + "\"c8\":{\"code\":\"9990008\"},\"c9\":{\"code\":\"1234\"}},"
                + "\"mcpTokens\":{\"m1\":{\"userId\":3,\"userName\":\"robot\"}},"
                + "\"users\":{\"1\":{\"id\":1,\"userName\":\"alice\",\"isDel\":0,\"isFrozen\":0},"
                + "\"2\":{\"id\":2,\"userName\":\"bob\",\"isFrozen\":1},\"4\":{\"id\":4,\"isDel\":1},"
                + "\"5\":{\"id\":5,\"validateDate\":\"2001-01-01T00:00:00\"}}}").getBytes(StandardCharsets.UTF_8));
        server = SignInServer.start(0, data);
        registry.add("teldatro.api.url", () -> "http://localhost:" + server.getAddress().getPort());
        registry.add("shared.jdk8.module.session.client.exclude-url", () -> "/public/**");
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @Autowired
    SessionClient sessionClient;
    @Autowired
    SessionService.SessionServiceProvider provider;
    @Autowired
    JSONAccessor jsonAccessor;
    @Autowired
    TokenHandler tokenHandler;
    @Autowired
    SessionClientResource sessionClientResource;

    /**
     * Each call builds a new TestRequest, so no header carries over from one resolution to the
     * next.
     */
    private Session resolve(String header, String value) {
        return sessionClient.session(new TestRequest().header(header, value));
    }

    @Test
    void gatewaySessionPlainAndUrlEncoded() throws Exception {
        // Gateway form: the whole session as JSON in one header. The -utf8 header carries the same
        // JSON URL-encoded, and the non-ASCII user name checks that it is decoded as UTF-8 back to
        // the original text.
        String json = "{\"backendToken\":\"b\",\"userInfo\":{\"userId\":7,\"userName\":\"名字\"},\"clientInfo\":{\"client\":\"web\"}}";
        assertThat(resolve("X-Ovo-Authorization", json).getUserId()).isEqualTo(7);
        Session utf8 = resolve("X-Ovo-Authorization-utf8", URLEncoder.encode(json, "UTF-8"));
        assertThat(utf8.getUserName()).isEqualTo("名字");
        assertThat(utf8.backendToken()).isEqualTo("b");
    }

    @Test
    void newTokenGivesUserAndClientParts() {
        // The new-token header is split on spaces into token, client, version, language, time
        // zone, device name and serial number, as the assertions below read them back. User-Agent
        // okhttp/4 is expected to give platform Android, and the first of the two forwarded
        // addresses becomes the remote IP.
        SessionImpl session = (SessionImpl) sessionClient.session(new TestRequest()
                .header("Ovo-Authorization", "t1 app 2.1 ja-JP Asia/Tokyo pixel SN1")
                .header("User-Agent", "okhttp/4").header("x-forwarded-for", "10.0.0.9, 10.0.0.1"));
        assertThat(session.getUserId()).isEqualTo(1);
        assertThat(session.getUserName()).isEqualTo("alice");
        // The value 1 comes from t1's isAccountUser in the sign-in data.
        assertThat(session.isAccountUser()).isEqualTo(1);
        assertThat(session.isMcp()).isFalse();
        ClientInfo client = session.getClientInfo();
        assertThat(client.getClient()).isEqualTo("app");
        assertThat(client.getVersion()).isEqualTo("2.1");
        assertThat(client.getLocale()).isEqualTo(Locale.JAPAN);
        assertThat(client.getLocaleString()).isEqualTo("ja_JP");
        assertThat(client.getTimeZone().getID()).isEqualTo("Asia/Tokyo");
        assertThat(client.getDeviceName()).isEqualTo("pixel");
        assertThat(client.getDeviceSerialNo()).isEqualTo("SN1");
        assertThat(client.getPlatform()).isEqualTo("Android");
        assertThat(client.getRemoteIp()).isEqualTo("10.0.0.9");
        // The backend token keeps the header's full text, not only its first part.
        assertThat(session.backendToken()).startsWith("t1 app");
    }

    @Test
    void languageNamesMapToLocales() {
        // Language part to locale string: both upper-case names and tags map. FRENCH gives only
        // the language fr, with no country, and an unknown name gives null while getLang still
        // returns the raw text.
        String[][] cases = {{"ENGLISH", "en_US"}, {"zh-TW", "zh_TW"}, {"INDONESIA", "id_ID"}, {"it-IT", "it_IT"},
                {"THAI", "th_TH"}, {"VIETNAMESE", "vi_VN"}, {"SPANISH", "es_ES"}, {"CATALAN", "ca_ES"},
                {"FRENCH", "fr"}, {"MALAYSIA", "ms_MY"}, {"klingon", null}};
        for (String[] c : cases) {
            // The version 1 fills the third place, so the language lands in the fourth; these
            // headers have no time zone or device parts.
            SessionImpl session = (SessionImpl) resolve("Ovo-Authorization", "t1 app 1 " + c[0]);
            assertThat(session.getClientInfo().getLocaleString()).as(c[0]).isEqualTo(c[1]);
            assertThat(session.getClientInfo().getLang()).isEqualTo(c[0]);
        }
    }

    @Test
    void mcpTokenMarksSessionMcp() {
        // Ovo-Access-Token looks up m1 among the mcpTokens, which marks the session as MCP and
        // gives user 3, robot.
        Session session = resolve("Ovo-Access-Token", "m1");
        assertThat(session.isMcp()).isTrue();
        assertThat(session.getUserName()).isEqualTo("robot");
    }

    @Test
    void oldTokenLooksUpTheUserAndRefusesUnusableOnes() {
        // Authenticator tokens have the form userId.rest: 1.abc looks up user 1, and isAccountUser
        // is 0 because that user entry has none. The whole string is kept as the backend token.
        Session session = resolve("authenticator", "1.abc");
        assertThat(session.getUserId()).isEqualTo(1);
        assertThat(session.isAccountUser()).isZero();
        assertThat(session.backendToken()).isEqualTo("1.abc");
        // User 2 is frozen, 4 is deleted and 5 carries only a validateDate, while nope holds no
        // user id; each must fail with TokenInvalidException rather than return null.
        for (String token : new String[]{"2.x", "4.x", "5.x", "nope"}) {
            assertThatThrownBy(() -> resolve("authenticator", token)).as(token).isInstanceOf(TokenInvalidException.class);
        }
        // The user id is the text before the dot, returned as a String.
        assertThat(AuthenticatorStrUtil.getUserId("42.token")).isEqualTo("42");
    }

    @Test
    void tokenErrorCodesBecomeTokenExceptions() {
        // The code behind each token picks the exception: c1, and a token the server does not
        // know, give TokenInvalidException; c2 gives TokenRefreshException; c3 and c8 both give
        // TokenRefreshExpiredException.
        assertThatThrownBy(() -> resolve("Ovo-Authorization", "c1")).isInstanceOf(TokenInvalidException.class);
        assertThatThrownBy(() -> resolve("Ovo-Authorization", "unknown")).isInstanceOf(TokenInvalidException.class);
        assertThatThrownBy(() -> resolve("Ovo-Authorization", "c2")).isInstanceOf(TokenRefreshException.class);
        assertThatThrownBy(() -> resolve("Ovo-Authorization", "c3")).isInstanceOf(TokenRefreshExpiredException.class);
        assertThatThrownBy(() -> resolve("Ovo-Authorization", "c8")).isInstanceOf(TokenRefreshExpiredException.class);
        // The code c9 carries is none of these, so the service returns null instead of throwing,
        // and resolving a session from that null ends in IllegalArgumentException.
        assertThat(provider.get().parseNewToken("c9")).isNull();
        assertThatThrownBy(() -> resolve("Ovo-Authorization", "c9")).isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void noTokenGivesNull() {
        // With none of the session headers, resolution returns null instead of throwing, so
        // callers must check for null.
        assertThat(sessionClient.session(new TestRequest())).isNull();
    }

    @Test
    void requestFacts() {
        // Only an X-Request-Gateway value of spring-cloud-gateway counts as WAN. An iPhone
        // User-Agent gives iOS, any other User-Agent gives web and no User-Agent gives unknown.
        // Without forwarding headers the remote IP is the request's getRemoteAddr value.
        ResourceAccess access = ResourceAccess.getOrCreate();
        assertThat(access.isFromWAN(new TestRequest().header("X-Request-Gateway", "spring-cloud-gateway"))).isTrue();
        assertThat(access.isFromWAN(new TestRequest())).isFalse();
        assertThat(ResourceAccess.platform(new TestRequest().header("User-Agent", "Mozilla (iPhone)"))).isEqualTo("iOS");
        assertThat(ResourceAccess.platform(new TestRequest().header("User-Agent", "Mozilla"))).isEqualTo("web");
        assertThat(ResourceAccess.platform(new TestRequest())).isEqualTo("unknown");
        assertThat(ResourceAccess.remoteIp(new TestRequest())).isEqualTo("127.0.0.1");
    }

    @Test
    void sessionFilterPassesSetsAndClearsTheSession() {
        // Built by hand from the context's beans, so exclusions and the off switch come from the
        // configured SessionClientResource.
        SessionFilter<Object, Object> filter = new SessionFilter<>(provider, jsonAccessor, tokenHandler, sessionClientResource);
        Session[] seen = new Session[1];
        // The chain call captures the session held at that moment. Once doFilter returns the
        // holder is empty again, which shows the filter sets the session before the chain and
        // clears it afterwards.
        TestRequest request = new TestRequest() {
            @Override
            public void doFilter(com.teldatro.module.shared.spring.SharedRequest<Object> rq, com.teldatro.module.shared.spring.SharedResponse<Object> rs) {
                seen[0] = Session.getOrCreate().get();
                super.doFilter(rq, rs);
            }
        }.header("Ovo-Authorization", "t1");
        filter.doFilter(request, request, request);
        assertThat(seen[0].getUserId()).isEqualTo(1);
        assertThat(request.passed).isEqualTo(1);
        assertThat(Session.getOrCreate().get()).isNull();

        // A gateway header with only a user part still reaches the chain once.
        TestRequest gateway = new TestRequest().header("X-Ovo-Authorization", "{\"userInfo\":{\"userId\":9}}");
        filter.doFilter(gateway, gateway, gateway);
        assertThat(gateway.passed).isEqualTo(1);

        TestRequest excluded = new TestRequest().path("/public/x").header("Ovo-Authorization", "c1");
        filter.doFilter(excluded, excluded, excluded);
        assertThat(excluded.passed).isEqualTo(1);
    }

    @Test
    void sessionFilterAnswersTokenFailures() {
        SessionFilter<Object, Object> filter = new SessionFilter<>(provider, jsonAccessor, tokenHandler, sessionClientResource);
        // Each pair is a failing token and the code expected in the JSON body written in place of
        // calling the chain. c9, which fails with IllegalArgumentException rather than a token
        // exception, is answered with c1's code.
        String[][] cases = {{"c1", "9990001"}, {"c2", "9990002"}, {"c3", "9990003"}, {"c9", "9990001"}};
        for (String[] c : cases) {
            TestRequest request = new TestRequest().header("Ovo-Authorization", c[0]);
            filter.doFilter(request, request, request);
            assertThat(request.passed).as(c[0]).isZero();
            assertThat(jsonAccessor.read(request.body()).get("code")).as(c[0]).isEqualTo(c[1]);
        }
        // A request without a token passes, because a null session is not a failure to the filter.
        TestRequest noToken = new TestRequest();
        filter.doFilter(noToken, noToken, noToken);
        assertThat(noToken.passed).isEqualTo(1);
    }

    @Test
    void sessionFilterOffPassesEverything() {
        // With off() true the filter passes even the failing c1 and writes no body. excludeUrl
        // returns null here, and the filter accepts that while it is off.
        SessionFilter<Object, Object> filter = new SessionFilter<>(provider, jsonAccessor, tokenHandler, new SessionClientResource() {
            @Override
            public boolean off() {
                return true;
            }

            @Override
            public java.util.List<String> excludeUrl() {
                return null;
            }
        });
        TestRequest request = new TestRequest().header("Ovo-Authorization", "c1");
        filter.doFilter(request, request, request);
        assertThat(request.passed).isEqualTo(1);
        assertThat(request.body()).isEmpty();
    }

    @Test
    void asyncSessionThroughAProvider() {
        // Each lookup is wrapped in Mono.fromCallable, so it runs only on subscription and any
        // exception surfaces at block().
        SessionService sync = provider.get();
        SessionServiceAsync async = new SessionServiceAsync() {
            @Override
            public Mono<SessionToken> parseNewToken(String token) {
                return Mono.fromCallable(() -> sync.parseNewToken(token));
            }

            @Override
            public Mono<SessionToken> parseAccessToken(String token) {
                return Mono.fromCallable(() -> sync.parseAccessToken(token));
            }

            @Override
            public Mono<SessionUsersPojo> getUsersById(Integer userId) {
                return Mono.fromCallable(() -> sync.getUsersById(userId));
            }
        };
        ResourceAccessAsync access = ResourceAccessAsync.getOrCreate();
        // No token gives an empty Mono, the asynchronous counterpart of the null session.
        assertThat(access.session(new TestRequest(), () -> async).blockOptional()).isEmpty();
        SessionImpl session = (SessionImpl) access.session(new TestRequest().header("Ovo-Authorization", "t1 app 1 FRENCH"), () -> async).block();
        assertThat(session.getUserId()).isEqualTo(1);
        assertThat(session.getClientInfo().getLocale()).isEqualTo(Locale.FRENCH);
        assertThat(access.session(new TestRequest().header("Ovo-Access-Token", "m1"), () -> async).block().isMcp()).isTrue();
        assertThat(access.session(new TestRequest().header("authenticator", "1.x"), () -> async).block().getUserId()).isEqualTo(1);
        // The frozen user is refused here too, with the exception thrown out of block().
        assertThatThrownBy(() -> access.session(new TestRequest().header("authenticator", "2.x"), () -> async).block())
                .isInstanceOf(TokenInvalidException.class);
    }

    @Test
    void mapperCopiesTokenAndUser() {
        // The mapper copies userId, token and isAccountUser from TokenValue to SessionToken, and
        // maps a null source to null.
        SessionStruct mapper = MapStructProxy.getMapper(SessionStruct.class);
        TokenValue value = new TokenValue();
        value.setUserId(5);
        value.setToken("tk");
        value.setIsAccountUser(1);
        SessionToken token = mapper.of(value);
        assertThat(token.getUserId()).isEqualTo(5);
        assertThat(token.getToken()).isEqualTo("tk");
        assertThat(token.getIsAccountUser()).isEqualTo(1);
        assertThat(mapper.of((TokenValue) null)).isNull();
        new NoOpFunctionRegister().register();
    }
}
