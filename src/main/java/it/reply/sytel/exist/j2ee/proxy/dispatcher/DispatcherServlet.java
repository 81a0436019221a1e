/*
 * Forwards GET and POST requests to other paths inside the container, picking the target by
 * looking up the full request URI in a table built from the servlet's init parameters. Each init
 * parameter name is a request URI and its value is the path to forward to. init must run before
 * any request, because both handlers read addressMapping. When the container returns no dispatcher
 * for the looked-up path, the client gets a 404.
 */
package it.reply.sytel.exist.j2ee.proxy.dispatcher;

import it.reply.sytel.exist.log.EAILogger;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class DispatcherServlet extends HttpServlet {
	
	private static final long serialVersionUID = 1L;
	
	private static Logger log = EAILogger.getLogger(DispatcherServlet.class);
	
	/**
	 * Keys are exact values of getRequestURI, so they include the context path. For example, a
	 * parameter named /app/old with value /new forwards requests for /app/old to /new.
	 */
	private HashMap<String,String> addressMapping;

	
	public void init() throws ServletException {
		log.debug("Initializing DispatcherServlet");
		// Rebuilt on each init call. Every init parameter becomes a mapping, so the servlet must
		// not be given parameters meant for anything else.
		addressMapping = new HashMap<String,String>();
		Enumeration<String> parameters = getServletConfig().getInitParameterNames();
		while (parameters.hasMoreElements()) {
			String name = parameters.nextElement();
			String value = getServletConfig().getInitParameter(name);
			log.debug("Reading parameters: '" + name + "' --> '" + value + "'");
			addressMapping.put(name, value);
		}
	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		log.debug("Received GET request for : '" + request.getRequestURI() + "'");
		log.debug("Forwarding request to: '" + addressMapping.get(request.getRequestURI()) + "'");
		RequestDispatcher dispatcher = request.getRequestDispatcher(addressMapping.get(request.getRequestURI()));
		if (dispatcher == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		// forward passes the same request and response on to the target, so nothing may be
		// committed to the response before this point.
		dispatcher.forward(request, response);

	}

	/**
	 * Same lookup as doGet, so a mapped URI behaves the same for either verb.
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		log.debug("Received POST request for : '" + request.getRequestURI() + "'");
		log.debug("Forwarding request to: '" + addressMapping.get(request.getRequestURI()) + "'");
		RequestDispatcher dispatcher = request.getRequestDispatcher(addressMapping.get(request.getRequestURI()));
		if (dispatcher == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		dispatcher.forward(request, response);

	}

}
