package com.teldatro.organize.sdk.api;

import org.springframework.cloud.openfeign.FeignClient;

/**
 * Stand-in for the organisation service's user API: the program injects it and calls nothing on
 * it.
 */
@FeignClient(name = "user-organize", url = "${teldatro.api.url:http://localhost:8091}")
public interface UserOrganizeApi {
}
