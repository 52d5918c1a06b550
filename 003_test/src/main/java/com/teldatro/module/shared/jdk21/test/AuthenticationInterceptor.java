/*
 * Spring MVC interceptor that lets a fixed set of open paths through and requires a session for
 * every other path. preHandle joins the servlet path and path info, tests the result against the
 * open paths with matchesPath, then asks SessionClient for a session from the wrapped request. A
 * found session is stored through Session.getOrCreate() and the request proceeds. A missing
 * session or any exception writes the invalid-token JSON and returns false, which stops the
 * handler chain. afterCompletion removes the stored value.
 */
package com.teldatro.module.shared.jdk21.test;

import com.teldatro.kernel.shared.JSONAccessor;
import com.teldatro.module.shared.BaseResult;
import com.teldatro.module.shared.Session;
import com.teldatro.module.shared.jdk21.JakartaServletRequest;
import com.teldatro.module.shared.spring.rbac.SessionClient;
import com.teldatro.organize.sdk.api.OrganizeApi;
import com.teldatro.organize.sdk.api.UserOrganizeApi;
import com.teldatro.sso.api.TokenApi;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;

@Component
public class AuthenticationInterceptor implements HandlerInterceptor {

    private static final Logger log = LoggerFactory.getLogger(AuthenticationInterceptor.class);

    @Autowired
    private UserOrganizeApi userOrganizeApi;
    @Autowired
    private OrganizeApi organizeApi;
    @Autowired
    private TokenApi tokenApi;
    @Autowired
    private SessionClient sessionClient;


    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        String path = request.getServletPath();
        // Path info is appended so matching sees the full path; servlet path /feign plus path info
        // /log gives /feign/log.
        if(request.getPathInfo() != null){
            path = path + request.getPathInfo();
        }
        if(matchesPath(path, "/feign/log")
                || matchesPath(path, "/feign/device-log/")
                || matchesPath(path, "/error")
                || matchesPath(path, "/test")
                || matchesPath(path, "/k8s/health")
                || matchesPath(path, "/test/messageType/import")){
            return true;
        }
        try {
            Session session = sessionClient.session(new JakartaServletRequest(request));
            if(session != null){
                Session.getOrCreate().set(session);
            }else {
                response.setContentType("application/json;charset=utf-8");
                response.getWriter().append(JSONAccessor.impl().format(BaseResult.invalidToken()));
                return false;
            }

            return true;
        }catch (Exception e){
            log.error("AuthenticationInterceptor error:",e);
            response.setContentType("application/json;charset=utf-8");
            response.getWriter().append(JSONAccessor.impl().format(BaseResult.invalidToken()));
            return false;
        }
    }


    /**
     * A prefix ending in / matches anything under it; any other prefix matches only the exact path
     * or a child of it, so /test matches /test and /test/x but not /testing.
     */
    private static boolean matchesPath(String path, String prefix) {
        if(path == null){
            return false;
        }
        if(prefix.endsWith("/")){
            return path.startsWith(prefix);
        }
        return path.equals(prefix) || path.startsWith(prefix + "/");
    }


    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler,
                                Exception ex) throws Exception {
        // Spring calls this only when preHandle returned true, so it clears whatever preHandle set
        // there.
        Session.getOrCreate().remove();
    }
}
