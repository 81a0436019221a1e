/*
 * For each request with an authenticated remote user, asks UserRegistry whether that user's
 * session fits the one registered under appKey. Depending on the answer, it either diverts the
 * request to a login or failure page or lets it continue down the chain. Before continuing, it
 * copies the user name and appKey into any existing session as IB_REMOTE_USER and
 * IB_REMOTE_APPLICATION. Requests without a remote user pass straight through. init must run
 * first, because check passes appKey to the registry.
 */
package it.reply.sytel.exist.j2ee.web.security;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SecurityFilter implements Filter
{
	/**
	 * Read from the appKey init parameter. It selects the per-application table in UserRegistry,
	 * so filters with the same key share one set of registered users.
	 */
	public String appKey;


	public SecurityFilter() {
	}

	public void init(FilterConfig filterConfig)
	{
		appKey= filterConfig.getInitParameter("appKey"); 
	}

	public void destroy() {

	}

	public void doFilter(ServletRequest request, ServletResponse response,FilterChain chain)
	throws IOException, ServletException {
		
		// Only authenticated requests are checked; anonymous ones go straight to the chain below.
		if ( (((HttpServletRequest)request).getRemoteUser())!=null )
		{
			String forwardPage=check((HttpServletRequest)request,(HttpServletResponse)response);
			// An empty string from check means proceed; any other value is the page to forward to.
			if (!forwardPage.equals(""))
			{
				try
				{
					forwardToPage(request, response, forwardPage);
				}
				catch (Exception e)
				{
				}
			// Returning here keeps the chain from running once the response has been handed to the
			// forwarded page.
			return;
			}

			// getSession(false) avoids creating a session just to hold these attributes, so
			// without a session nothing is stored.
			if ( (((HttpServletRequest)request).getSession(false))!=null )
			{
				((HttpServletRequest)request).getSession(false).setAttribute("IB_REMOTE_USER",((HttpServletRequest)request).getRemoteUser());
				((HttpServletRequest)request).getSession(false).setAttribute("IB_REMOTE_APPLICATION",appKey);
			}

		} 
		try
		{
				chain.doFilter(request,response);
		}catch (ServletException exc) {
			
			exc.printStackTrace();
			// Rethrown after printing so the container still sees the failure.
			throw exc;
		}

	}


	/**
	 * Forwards through the ServletContext, so forwardPage is resolved from the context root (for
	 * example /login.jsp). getSession(true) creates a session if the request has none.
	 */
	public void forwardToPage(ServletRequest request,ServletResponse response,String forwardPage )
	{

		ServletContext context=null;
		RequestDispatcher disp = null;

//		 Retrieve your ServletContext.
		try
		{
			context = ((HttpServletRequest)request).getSession(true).getServletContext();
		}catch (Exception e) {
			
			e.printStackTrace();		
		}

//		 Determine the location of your virtual resource.
		try
		{
			disp = context.getRequestDispatcher( forwardPage );
		}catch (Exception e) {
			
			e.printStackTrace();		
		}

//		 Forward the servlet request for handling.
		try
		{
			disp.forward(request, response);
		} catch (ServletException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			if (request == null)
				System.err.println("-----------> request -> NULL");
			if (response == null)
				System.err.println("-----------> response -> NULL");	
		}
	}

	/**
	 * Maps the registry's verdict to a page. An inconsistent state, which comes from an exception
	 * inside checkRegistry, gives /fail_login.jsp. A non-empty ip means the user is still live in
	 * another registered session: this gives /login.jsp, with that ip exposed as the request
	 * attribute ipAddress. Anything else gives an empty string, so the request proceeds.
	 */
	private String check(HttpServletRequest request,HttpServletResponse response) 
	{

		String forwardPage="";
		DataFromCheck data=UserRegistry.getUserRegistry().checkRegistry(request,appKey);
		boolean statoConsistente=data.isStatoConsistente();
		if (statoConsistente)
		{
			String ip=data.getIp();
			if ((ip!=null)&&(!ip.equals("")))
			{
				forwardPage="/login.jsp";
				request.setAttribute("ipAddress",ip) ;
			}
		} else
		{
			forwardPage="/fail_login.jsp";
		}
		return forwardPage;
	}



}
