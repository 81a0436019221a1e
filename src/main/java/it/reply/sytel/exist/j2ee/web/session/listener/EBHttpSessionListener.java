package it.reply.sytel.exist.j2ee.web.session.listener;

import it.reply.sytel.exist.j2ee.web.security.UserRegistry;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

public class EBHttpSessionListener implements HttpSessionListener {

	/**
	 * @see javax.servlet.http.HttpSessionListener#sessionCreated(javax.servlet.http.HttpSessionEvent)
	 */
	
	public void sessionCreated(HttpSessionEvent event){
		
	}

	/**
	 * Removes the user stored in IB_REMOTE_USER from the registry of the application in
	 * IB_REMOTE_APPLICATION. A missing attribute becomes an empty string, and the registry changes
	 * only when it already lists that pair.
	 */
	public void sessionDestroyed(HttpSessionEvent event){
		
		HttpSession session = event.getSession();
		
		//Se rilevo una sessione
		if(session != null){
			//Prendo l'username e l'applicazione di cui era loggato
			String user = "";
			String application = "";
			if(session.getAttribute("IB_REMOTE_USER") != null){
				user = (String)session.getAttribute("IB_REMOTE_USER");
			}
			
			if(session.getAttribute("IB_REMOTE_APPLICATION") != null){
				application =(String) session.getAttribute("IB_REMOTE_APPLICATION");
			}
			//Se l'utente risulta nel registro degli utenti dell'applicazione
			if(user != null && UserRegistry.getUserRegistry().userInRegistryApp(user, application)){
				//Tolgo l'utente dal registro di quell'applicazione
				UserRegistry.getUserRegistry().removeUserFromApp(user, application);
			}
		
		}
	}

}
