package it.reply.sytel.exist.j2ee.http.security.log.filter;

import it.reply.sytel.exist.log.NMDC;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * Filter that gains the client user id from the security context, so further
 * logging will have a correct user id associated to the call. If no user id is
 * associated in the security context, defaults to "user not authenticated"
 */
public class SecurityHttpLogFilter implements Filter {

	private static String DATE_TIME_FORMAT = "dd-MM-yyyy_HH-mm-ss-SSS";

	/**
	 * Context keys for the values pushed by push(); they are removed again by pop().
	 */
	private static final String USER = "REM_USER";

	private static final String REMOTE_ADDR = "REMOTE_ADDRESS";

	private static final String REMOTE_HOST = "REM_HOST";

	public void init(FilterConfig filterConfig) {
		// nothing to initialize
	}

	public void destroy() {
		// nothing to destroy
	}

	/**
	 * Any request that is not an HttpServletRequest fails the cast in push() with a
	 * ClassCastException, and the filter chain is never called.
	 */
	public void doFilter(
			ServletRequest request, 
			ServletResponse response, 
			FilterChain chain) 
	throws IOException, ServletException {
		try {
			// push() runs inside the try, so pop() also runs if the push itself fails after
			// NMDC.push().
			push((HttpServletRequest) request);
			chain.doFilter(request, response);
		} finally {
			// The finally block makes sure every context pushed for this request is popped, even
			// when a later filter or servlet throws.
			pop();
		}
	}

	private static void push(HttpServletRequest request) {
		String user = request.getRemoteUser();
		if (user == null) {
			user = "user not authenticated";
		}
		String remoteAddr = request.getRemoteAddr();
		String remoteHost = request.getRemoteHost();
		push(user, remoteAddr, remoteHost);
	}

	private static void push(String user, String remoteAddr, String remoteHost) {

		NMDC.push();
		NMDC.put(USER, user);

		// The trailing "-" is always appended. A null address is logged as "null-".
		NMDC.put(REMOTE_ADDR, remoteAddr + "-");
		NMDC.put(REMOTE_HOST, remoteHost + "-");

	}

	private static void pop() {
		NMDC.pop();
	}
}
