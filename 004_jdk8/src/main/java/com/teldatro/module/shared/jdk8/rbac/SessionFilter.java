/*
 * Clears the Session value before each request goes down the filter chain and removes it once the
 * chain returns, so code handling the request starts with no leftover value.
 */
package com.teldatro.module.shared.jdk8.rbac;

import com.teldatro.module.shared.Session;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description: 移除Session
 */
public class SessionFilter implements Filter{

    private static final Logger log= LoggerFactory.getLogger(SessionFilter.class);

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        try{
            Session.getOrCreate().set(null);
            filterChain.doFilter(servletRequest,servletResponse);
        }finally {
            // Runs in finally so removal happens even when the chain throws.
            Session.getOrCreate().remove();
        }
    }
    
}
