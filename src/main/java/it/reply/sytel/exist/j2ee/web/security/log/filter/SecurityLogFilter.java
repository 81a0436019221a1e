/*
 * Servlet filter that wraps the rest of the chain in an NMDC context describing the caller and
 * this server, but only for authenticated requests, so log lines written during the request, such
 * as SecurityLog's, can carry it. doFilter calls push before forwarding and pop in a finally
 * block. The request-based push gathers values from the request and the local host, then hands
 * them to the string-based push, which opens the NMDC level and fills the eight keys.
 */
package it.reply.sytel.exist.j2ee.web.security.log.filter;

import it.reply.sytel.exist.log.NMDC;
import it.reply.sytel.exist.util.txt.DateUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class SecurityLogFilter implements Filter {

	// NMDC
	private static String DATE_TIME_FORMAT = "dd-MM-yyyy_HH-mm-ss-SSS";
	// NMDC KEYS
	private static final String USER = "USER";
	private static final String TIME = "TIME"; // data e ora
	private static final String REMOTE_ADDR = "REMOTE_ADDR";
	private static final String REMOTE_HOST = "REMOTE_HOST";
	private static final String ID = "ID"; // id della sessione
	private static final String GENERATOR_HOST = "GENERATOR_HOST";
	private static final String APP_CLIENT = "APP_CLIENT";
	private static final String GENERATOR_ADDR ="GENERATOR_ADDR";
	
	/**
	 * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
	 */
	public void init(FilterConfig filterConfig){
	}

	/**
	 * @see javax.servlet.Filter#destroy()
	 */
	public void destroy(){
	}

	/**
	 * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain)
	 */
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException{
		
		// The cast assumes an HTTP request; anything else throws ClassCastException. Without a
		// principal no context is pushed, so no pop is issued either.
		if (((HttpServletRequest) request).getUserPrincipal() != null) {
			try {
				push((HttpServletRequest)request);
				chain.doFilter(request, response);
			} finally {
				// Running pop in finally keeps push and pop paired even when a later filter or
				// servlet throws.
				pop();
			}
		} else {
			// user not logged yet, just forward the request down the chain
			chain.doFilter(request, response);
		}

	}
	
	private static void push(HttpServletRequest request) {
		String user = request.getUserPrincipal().toString();
		String remoteAddr = request.getRemoteAddr();
		String remoteHost = request.getRemoteHost();
		// This is the id the client sent, which can be null or name a session that no longer
		// exists.
		String sessionId = request.getRequestedSessionId();
		String generatorHost = request.getServerName();
		// getSession() creates a session when none exists, so this step can start one.
		String applicationClient = request.getSession().getServletContext().getServletContextName();
	
		// Stays "UNKNOWN" when the local host cannot be resolved; the failure is only printed.
		String generatorAddr = "UNKNOWN";
		try {
			generatorAddr = InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		push(user, remoteAddr, remoteHost, generatorHost, sessionId, applicationClient, generatorAddr);
	}
	
	private static void push(String user, 
							 String remoteAddr, 
							 String remoteHost, 
							 String generatorHost, 
							 String id, 
							 String applicationClient,
							 String generatorAddr) {
		NMDC.push();

		NMDC.put(USER, user);
		NMDC.put(TIME, DateUtils.nowToString(DATE_TIME_FORMAT));
		NMDC.put(REMOTE_ADDR, remoteAddr);
		NMDC.put(REMOTE_HOST, remoteHost);
		NMDC.put(ID, id);
		NMDC.put(GENERATOR_HOST, generatorHost);
		NMDC.put(APP_CLIENT, applicationClient);
		NMDC.put(GENERATOR_ADDR, generatorAddr);
	}
	
	private static void pop() {
		NMDC.pop();
	}
}
