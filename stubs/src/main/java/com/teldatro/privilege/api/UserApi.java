package com.teldatro.privilege.api;

import com.teldatro.privilege.pojo.UsersPojo;
import com.teldatro.privilege.response.BaseResult;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Stand-in for the privilege service's user API; the setting {@code teldatro.api.url} gives its
 * address (the sign-in stand-in server on this machine).
 */
@FeignClient(name = "privilege-user", url = "${teldatro.api.url:http://localhost:8091}")
public interface UserApi {

    @GetMapping("/privilege/users/getById")
    BaseResult<UsersPojo> getUsersById(@RequestParam("userId") Integer userId);
}
