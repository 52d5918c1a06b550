/*
 * Spring Boot app with one endpoint, served at both /me and /internal/me, that resolves the
 * caller's session from the servlet request and answers the user id. The annotations enable the
 * TokenApi and UserApi Feign clients, the session client with its filter, and LAN handling.
 */
package com.teldatro.example.jdk8;

import com.teldatro.module.shared.BaseResult;
import com.teldatro.module.shared.Session;
import com.teldatro.module.shared.jdk8.JavaxServletRequest;
import com.teldatro.module.shared.jdk8.rbac.EnableLAN;
import com.teldatro.module.shared.jdk8.rbac.EnableSessionClient;
import com.teldatro.module.shared.spring.rbac.SessionClient;
import com.teldatro.privilege.api.UserApi;
import com.teldatro.sso.api.TokenApi;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Example: answers the caller's user id, resolved through the SessionClient bean; /internal/**
 * is LAN-only (see application.properties).
 */
@EnableFeignClients(clients = {TokenApi.class, UserApi.class})
@EnableSessionClient(filter = true)
@EnableLAN
@SpringBootApplication
@RestController
public class Jdk8Example {

    @Autowired
    private SessionClient sessionClient;

    public static void main(String[] args) {
        SpringApplication.run(Jdk8Example.class, args);
    }

    @GetMapping({"/me", "/internal/me"})
    public BaseResult<Integer> me(HttpServletRequest request) {
        // JavaxServletRequest adapts the servlet request to the shared request type. A missing
        // token gives a null session and a failed token gives a runtime exception, and the
        // endpoint answers both with invalidToken.
        try {
            Session session = sessionClient.session(new JavaxServletRequest(request));
            return session == null ? BaseResult.invalidToken() : BaseResult.success(session.getUserId());
        } catch (RuntimeException e) {
            return BaseResult.invalidToken();
        }
    }
}
