package com.adventnet.servicedesk.action;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.IOException;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * Makes the logged-in user the acting user from the start of each request, since actions check a site
 * administrator's sites before CommonAction runs; the thread forgets them when the request ends.
 */
public class UserContextFilter implements Filter {

    public void init(FilterConfig filterConfig) {
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        try {
            CommonAction.setActingUser((HttpServletRequest) request);
            chain.doFilter(request, response);
        } finally {
            ServiceDeskUtil.getInstance().setUserContext(null, Set.of());
        }
    }

    public void destroy() {
    }
}
