/*
 * Logs each HTTP request and its response. doFilter reads the whole request body first and logs
 * it. It then hands the chain a request wrapper that replays those bytes and a response wrapper
 * that copies every byte written through the output stream into a buffer. Once the chain returns,
 * that buffer is logged together with the status.
 */
package com.calralia.office.tools.logging.impl;

import com.calralia.office.tools.logging.LogFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.commons.logging.Log;

/**
 * Logs each request and the response it got: method, URI, status and both bodies as text. The
 * request body is read once and handed on unchanged; the response body is copied as it is written.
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
        // Reads the full body into memory, which uses up the original stream; downstream code can
        // read the body only through the replaying wrapper below.
        final byte[] lRequestBody = aRequest.getInputStream().readAllBytes();
        LOG.info("request : " + sRequest + " " + new String(lRequestBody, StandardCharsets.UTF_8));
        final ByteArrayOutputStream aResponseBody = new ByteArrayOutputStream();
        aChain.doFilter(new HttpServletRequestWrapper(aHttpRequest) {
            @Override
            public ServletInputStream getInputStream() {
                // Each getInputStream call starts a fresh stream over the same bytes, so repeated
                // calls each read from the beginning.
                final ByteArrayInputStream aBody = new ByteArrayInputStream(lRequestBody);
                return new ServletInputStream() {
                    @Override
                    public int read() {
                        // Returns -1 at the end of the captured body, ending the read as the
                        // original stream would.
                        return aBody.read();
                    }
                };
            }
        }, new HttpServletResponseWrapper((HttpServletResponse) aResponse) {
            @Override
            public ServletOutputStream getOutputStream() throws IOException {
                // Looks up the real output stream on each call and writes every byte both to it
                // and to the capture buffer, so the client gets the response unchanged.
                final ServletOutputStream aOut = getResponse().getOutputStream();
                return new ServletOutputStream() {
                    @Override
                    public void write(final int nByte) throws IOException {
                        aOut.write(nByte);
                        aResponseBody.write(nByte);
                    }
                };
            }
        });
        // Runs after the chain returns, so status and buffer hold what downstream code set and
        // wrote; the bytes are decoded as UTF-8 whatever charset the response declares.
        LOG.info("response : " + sRequest + " -> " + ((HttpServletResponse) aResponse).getStatus() + " "
            + aResponseBody.toString(StandardCharsets.UTF_8));
    }

    @Override
    public void destroy() {
    }
}
