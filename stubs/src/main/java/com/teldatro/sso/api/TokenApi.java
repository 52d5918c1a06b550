package com.teldatro.sso.api;

import com.teldatro.sso.model.BaseResult;
import com.teldatro.sso.model.TokenValue;

import feign.Request;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Stand-in for the sign-in service's token API; the setting {@code teldatro.api.url} gives its
 * address (the sign-in stand-in server on this machine).
 */
@FeignClient(name = "sso-token", url = "${teldatro.api.url:http://localhost:8091}")
public interface TokenApi {

    @GetMapping("/sso/token/parse")
    BaseResult<TokenValue> parseToken(@RequestParam("token") String token, Request.Options options);

    @GetMapping("/sso/token/parseMcp")
    BaseResult<TokenValue> parseMcpToken(@RequestParam("token") String token, Request.Options options);
}
