package it.reply.sytel.exist.axis2.http;

import it.reply.sytel.exist.security.SecurityContext;
import it.reply.sytel.exist.security.callers.Caller;
import it.reply.sytel.exist.security.callers.ServletCaller;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.axis2.transport.http.AxisServlet;

/**
 * AxisServlet that makes the calling user available in the SecurityContext
 * while a POST request is processed.
 */
public class EBAxisServlet extends AxisServlet {
    private static final long serialVersionUID = 1L;

    /**
     * Pushes the servlet caller on the SecurityContext, calls the superclass doPost method
     * and pops the caller again afterwards.
     */
    protected void doPost(HttpServletRequest request,
                HttpServletResponse response)
                throws ServletException, IOException {
        // The pop in finally runs whether doPost returns or throws, so the caller pushed for this
        // request is never left on the SecurityContext afterwards.
        try {
			Caller caller = new ServletCaller(request);
			SecurityContext.instance().push(caller);
			super.doPost(request, response);
		} finally {
			SecurityContext.instance().pop();
		}
    }
}
