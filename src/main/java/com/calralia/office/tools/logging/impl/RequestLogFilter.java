package com.calralia.office.tools.logging.impl;

import com.calralia.office.tools.logging.LogFactory;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;

/**
 * Logs each request and the response it got: method, URI and status.
 */
public class RequestLogFilter implements Filter {

    private static final Log LOG = LogFactory.getJclLog(RequestLogFilter.class);

    @Override
    public void init(final FilterConfig aConfig) throws ServletException {
    }

    @Override
    public void doFilter(final ServletRequest aRequest, final ServletResponse aResponse, final FilterChain aChain)
        throws IOException, ServletException {
        final HttpServletRequest aHttpRequest = (HttpServletRequest) aRequest;
        final String sRequest = aHttpRequest.getMethod() + " " + aHttpRequest.getRequestURI();
        LOG.info("request : " + sRequest);
        aChain.doFilter(aRequest, aResponse);
        LOG.info("response : " + sRequest + " -> " + ((HttpServletResponse) aResponse).getStatus());
    }

    @Override
    public void destroy() {
    }
}
