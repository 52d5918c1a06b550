package com.teldatro.organize.sdk.api;

import org.springframework.cloud.openfeign.FeignClient;

/**
 * Stand-in for the organisation service's API: the program injects it and calls nothing on it.
 */
@FeignClient(name = "organize", url = "${teldatro.api.url:http://localhost:8091}")
public interface OrganizeApi {
}
