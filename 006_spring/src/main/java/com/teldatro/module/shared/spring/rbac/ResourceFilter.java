package com.teldatro.module.shared.spring.rbac;

import com.teldatro.module.shared.spring.ResourceAccess;
import com.teldatro.module.shared.spring.SharedFilter;
import com.teldatro.module.shared.spring.SharedFilterChain;
import com.teldatro.module.shared.spring.SharedRequest;
import com.teldatro.module.shared.spring.SharedResponse;

import java.util.List;

import org.springframework.util.AntPathMatcher;

/**
 * The LAN check: a request that came through the gateway to a URL of {@link LANResource#lanUrl()}
 * (Ant-style patterns matched against the servlet path) is handed to the LAN access handler, which
 * says stop or continue; other requests pass, and {@link LANResource#off()} turns the check off.
 * The session client and token handler are kept for subclasses.
 */
public class ResourceFilter<RQ, RS> implements SharedFilter<RQ, RS> {

    protected final LANResource lanResource;
    protected final LANAccessHandler lanAccessHandler;
    protected final SessionClient sessionClient;
    protected final TokenHandler tokenHandler;

    public ResourceFilter(LANResource lanResource, LANAccessHandler lanAccessHandler, SessionClient sessionClient, TokenHandler tokenHandler) {
        this.lanResource = lanResource;
        this.lanAccessHandler = lanAccessHandler;
        this.sessionClient = sessionClient;
        this.tokenHandler = tokenHandler;
    }

    @Override
    public void doFilter(SharedRequest<RQ> request, SharedResponse<RS> response, SharedFilterChain<RQ, RS> chain) {
        List<String> lanUrl = lanResource.lanUrl();
        if (!lanResource.off() && lanUrl != null && ResourceAccess.getOrCreate().isFromWAN(request)) {
            AntPathMatcher antPathMatcher = new AntPathMatcher();
            for (String url : lanUrl) {
                if (antPathMatcher.match(url, request.getServletPath())) {
                    if (lanAccessHandler.handle(request, response) == LANAccessHandler.Result.STOP) {
                        return;
                    }
                    break;
                }
            }
        }
        chain.doFilter(request, response);
    }
}
