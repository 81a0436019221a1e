/*
 * A singleton that records, per application key, which user is logged in with which HttpSession
 * and from which IP address, and decides whether a new request clashes with an earlier live login.
 * The data is nested Hashtables: application key to user key to a table holding "session" and
 * "IPAddress". checkRegistry reads these from the request, while ckRegistry takes them as
 * arguments. Both register unknown users, hand a registration whose session has expired to the new
 * session, and, for a user still live in another session, invalidate the current session and
 * report the earlier IP.
 */
package it.reply.sytel.exist.j2ee.web.security;

import it.reply.sytel.exist.log.EAILogger;

import java.util.Hashtable;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class UserRegistry {

  /**
   * Created lazily by getUserRegistry and never replaced, so all callers share one registry.
   */
  private static UserRegistry istanza = null;

  /**
   * Maps application key to a Hashtable of user key to a Hashtable with "session" and "IPAddress".
   */
  private Hashtable registryApp;
  private static Logger logger= EAILogger.getLogger(UserRegistry.class);

  private UserRegistry() {
    registryApp= new Hashtable();
  }

  public static UserRegistry getUserRegistry() {
     // Locking on the class ensures concurrent first calls create only one instance.
     synchronized (UserRegistry.class) {
       if (istanza == null) {
         istanza = new UserRegistry();
       }
       return istanza;
     }
   }


  /**
   * Returns the key-set view of the application's user table, backed by it rather than copied, or
   * null if the application was never registered.
   */
  public synchronized Set getUsersListFromApp(String app)
  {
     Set users=null;
     Hashtable hashUsers =(Hashtable)registryApp.get(app);


     if (hashUsers!=null)
		{
		   users=hashUsers.keySet();
		}
     return users;
  }

  /**
   * Returns the internal table itself without synchronization, so callers read and change registry
   * state directly.
   */
  public Hashtable getUsersAllApp()
  {
     return registryApp;
  }

  public synchronized void removeUserFromApp(String userKey, String app)
  {
    Hashtable hashUsers =(Hashtable)registryApp.get(app);
    if (hashUsers!=null)
	{
	   hashUsers.remove(userKey);
	}

  }

  /**
   * Invalidates the registered session before dropping the entry, which also ends that earlier
   * login. The nested call to removeUserFromApp re-enters the same instance lock.
   */
  public synchronized void removeUserFromAppAndInvalid(String userKey, String app)
  {
    Hashtable hashUsers =(Hashtable)registryApp.get(app);
    if (hashUsers!=null)
	{
	   Hashtable hashUserValues=(Hashtable) hashUsers.get(userKey);
	   if (hashUserValues!=null)
		{
			HttpSession sess=(HttpSession)hashUserValues.get("session");
			if (sess!=null)
			{
			    sess.invalidate();
			}
		}
	}
    removeUserFromApp(userKey,app);

  }

  /**
   * Assumes the application table already exists; checkRegistry and ckRegistry call it only in the
   * branch where it does. Hashtable rejects null values, so sess and ip must be non-null.
   */
  public synchronized void addUserToApp(String userKey, String app,HttpSession sess, String ip)
  {
    Hashtable hashUsers =(Hashtable)registryApp.get(app);
    Hashtable hashUserValues = new Hashtable();
    hashUserValues.put("session",sess);
    hashUserValues.put("IPAddress",ip);
    hashUsers.put(userKey,hashUserValues);
  }

  /**
   * True only when both the application and the user under it are registered.
   */
  public synchronized boolean userInRegistryApp(String user,String app)
   {
	   if(registryApp.containsKey(app))
	   {
		  Hashtable h=(Hashtable)registryApp.get(app);
		  return h.containsKey(user);
	   }
	   else
	   {
		  return false;
	   }

   }

   /**
    * The result starts as consistent. Each normal path sets ip, with an empty string meaning
    * proceed, and only an exception reaching the outer catch marks it inconsistent.
    */
   public synchronized DataFromCheck checkRegistry(HttpServletRequest request,String application)
   {
	   DataFromCheck dataOutput=new DataFromCheck();

	   dataOutput.setStatoConsistente(true);
	   HttpSession currentSession=null;

	   try{



			   // This may be null; a request without a session passes like one without a user.
			   // Hashtable rejects null keys and values, so each put in the
			   // new-application branch is guarded on its own and a failure there is only logged.
			   currentSession=request.getSession(false);
			   String ip=request.getRemoteAddr();
			   String userKey=request.getRemoteUser();
			   logger.debug("userKeyuserKeyuserKeyuserKey--------------- userKey= "+userKey);
			   if (userKey==null || currentSession==null)
			       dataOutput.setIp("");
			   else
			   {
				   // Three cases follow: known application and known user, known application with
				   // a new user, and the first user of an application.
				   boolean appJustPresent=registryApp.containsKey(application);
				   boolean userAlreadyPresent=false;
				   if (appJustPresent)
				   {
					Hashtable hashUsers= (Hashtable)registryApp.get(application);
					try{
					     userAlreadyPresent=hashUsers.containsKey(userKey);
						 logger.debug("userAlreadyPresent: "+userAlreadyPresent);
					}catch (Exception e) {
						logger.warn("Exception: "+ e );

					}finally{
						if (userKey==null)
							logger.debug("userKey is null, userAlreadyPresent= "+userAlreadyPresent);
					}
					// Example: a user is registered with session A and the request carries session
					// B. If A is still live, B is invalidated and A's IP is returned. If A has
					// expired, B replaces A and the request proceeds.
					if (userAlreadyPresent)
					{
					  Hashtable hashUserValues=null;
					  HttpSession sessionRegistred=null;
					  try
					  {
					       hashUserValues=(Hashtable)hashUsers.get(userKey);
						   sessionRegistred=(HttpSession)hashUserValues.get("session");
					  }catch (Exception e) {
							logger.warn("Exception: "+ e );

					}
					  // A matching session id means the request comes from the registered login,
					  // so nothing changes.
					  if (!currentSession.getId().equals(sessionRegistred.getId()))
					  {
							boolean scaduta=false;
							// fails if the registered session has already been invalidated
							try
							{
							   sessionRegistred.getCreationTime();
							}catch (Exception e) {
									logger.warn("Exception "+e);
									scaduta=true;

							}

							if (scaduta)
							{
							   // replace the expired session with the current one
							   hashUserValues.remove("session");
							   hashUserValues.put("session",currentSession);
							   hashUserValues.put("IPAddress",ip);
							   logger.info("rimozione utente ");
							   dataOutput.setIp("");


							}else
							{
							   logger.info("restituzione ipaddress ");
							   // Invalidating the newcomer's session ends the second login, while
							   // the earlier one stays registered.
							   currentSession.invalidate();
							   String ipAddress=(String)hashUserValues.get("IPAddress");
							   dataOutput.setIp(ipAddress);
							}

					  }else
					  {
							dataOutput.setIp("");

					  }
					}else
					{
						addUserToApp(userKey,application,currentSession,ip);
						dataOutput.setIp("");

					}

				  }else
				  {
						// The first user of this application creates the application's table along
						// with the user's entry.
						try{
							   Hashtable hashUsers=new Hashtable();
							   Hashtable hashUserValues=new Hashtable();
							   try
							   {
								   hashUserValues.put("session",currentSession);
							   }catch (Exception e) {
									logger.warn("Exception sessionNull"+ e );
							   }
							   try
							   {
								   hashUserValues.put("IPAddress",ip);
							   }catch (Exception e) {
									logger.warn("Exception IPAddressNULL: "+ e );
							   }
							   try
							   {
								   hashUsers.put(userKey,hashUserValues);
							   }catch (Exception e) {
									logger.warn("Exception userKeyNULL: "+ e );
							   }
							   try
							   {
								   registryApp.put(application,hashUsers);
							   }catch (Exception e) {
									logger.warn("Exception applicationNULL: "+ e );
							   }
							   dataOutput.setIp("");
						}catch (Exception e) {
									logger.warn("Exception: "+ e );
						}
				  }
			  }
			return dataOutput;
   		}catch (Exception e) {
			logger.warn("Exception "+e);
			logger.warn("ciao ooo "+e);
			// statoConsistente false makes SecurityFilter send the user to /fail_login.jsp.
			dataOutput.setStatoConsistente(false);
			return dataOutput;
   		}
   }


   /**
    * Runs the same decision as checkRegistry on explicit arguments. It returns an empty string to
    * proceed, the earlier IP on a conflict, or null on any exception. Arguments are not screened
    * for null, so a null that reaches a Hashtable or getId lands in the catch.
    */
   public synchronized String ckRegistry(String userKey,HttpSession currentSession,String application,String ip)
   {


		// Starts as the caller's ip, but every path below overwrites it.
		String ipAddress=ip;

   		try{
			   boolean appJustPresent=registryApp.containsKey(application);
			   if (appJustPresent)
			   {
				  Hashtable hashUsers= (Hashtable)registryApp.get(application);
				  boolean userJustPresent=hashUsers.containsKey(userKey);
				  if (userJustPresent)
				  {
				       Hashtable hashUserValues=(Hashtable)hashUsers.get(userKey);
					   HttpSession sessionRegistred=(HttpSession)hashUserValues.get("session");
					   if (!currentSession.getId().equals(sessionRegistred.getId()))
					   {
							boolean scaduta=false;
							// fails if the registered session has already been invalidated
							try
							{
							   sessionRegistred.getCreationTime();
							}catch (Exception e) {
									logger.warn("Exception "+e);
									scaduta=true;

							}

							if (scaduta)
							{
							   // replace the expired session with the current one
							   hashUserValues.remove("session");
							   hashUserValues.put("session",currentSession);
							   hashUserValues.put("IPAddress",ip);
							   logger.info("rimozione utente ");
							   ipAddress="";


							}else
							{
							   logger.info("restituzione ipaddress ");
							   currentSession.invalidate();
							   ipAddress=(String)hashUserValues.get("IPAddress");
							}

				       }else
					   {
							ipAddress="";

				       }
				  }else
					{
						addUserToApp(userKey,application,currentSession,ip);
						ipAddress="";

					}
			   }
			   else
			   {
				   // These puts are not guarded one by one, so a null session, ip or userKey fails
				   // the whole call and returns null.
				   Hashtable hashUsers=new Hashtable();
				   Hashtable hashUserValues=new Hashtable();
				   hashUserValues.put("session",currentSession);
				   hashUserValues.put("IPAddress",ip);
				   hashUsers.put(userKey,hashUserValues);
				   registryApp.put(application,hashUsers);
				   ipAddress="";
			   }
			   return ipAddress;
   }catch (Exception e) {
			logger.warn("Exception "+e);
			logger.warn("ciao ooo "+e);
			ipAddress=null;
			return ipAddress;
	   }
   }

}
