package it.reply.sytel.exist.security.callers;

import javax.servlet.http.HttpServletRequest;

/**
 * The caller of a servlet request.
 */
public class ServletCaller implements Caller {

    private final HttpServletRequest request;

    public ServletCaller(HttpServletRequest request) {
        this.request = request;
    }
}
