/*
 * Writes one info-level audit line per security action, formatted as "action - outcome" plus
 * optional parameters. The logAction overloads log under whatever NMDC context the caller already
 * has, such as the one SecurityLogFilter sets for each request. logTestAction builds that context
 * itself from its arguments, pushing it before the log call and popping it after. All three share
 * getBeginStrBuffer for the message text.
 */
package it.reply.sytel.exist.j2ee.web.security.log;

import it.reply.sytel.exist.data.conversion.ObjectConverter;
import it.reply.sytel.exist.log.EAILogger;
import it.reply.sytel.exist.log.NMDC;
import it.reply.sytel.exist.util.txt.DateUtils;

import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class SecurityLog {

	/** logger */
	private static Logger logger = EAILogger.getLogger(SecurityLog.class);
	
	public static final String RESULT_OK = "END_OK";
	public static final String RESULT_NOT_OK = "END_NOT_OK ";
	public static final String SEPARATOR_PARAM = ",";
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
	
	public static void logAction(String action, String outcome){
		logger.info(getBeginStrBuffer(action,outcome,null));
	}
	
	public static void logAction(String action, String outcome, HashMap params){
		logger.info(getBeginStrBuffer(action, outcome, params));
	}
	
	public static void logTestAction(String user, 
             						 String remoteAddr, 
             						 String remoteHost, 
             						 String generatorHost, 
             						 String id, 
             						 String applicationClient, 
             						 String generatorAddr ,
             						 String action, 
             						 HashMap params, 
             						 String outcome){
		// The eight keys match those SecurityLogFilter puts, so these entries carry the same
		// context fields as request-driven ones; TIME is taken at call time rather than passed in.
		NMDC.push();
		
		NMDC.put(USER, user);
		NMDC.put(TIME, DateUtils.nowToString(DATE_TIME_FORMAT));
		NMDC.put(REMOTE_ADDR, remoteAddr);
		NMDC.put(REMOTE_HOST, remoteHost);
		NMDC.put(ID, id);
		NMDC.put(GENERATOR_HOST, generatorHost);
		NMDC.put(APP_CLIENT, applicationClient);
		NMDC.put(GENERATOR_ADDR, generatorAddr);
		
		logger.info(getBeginStrBuffer(action, outcome, params));
		
		NMDC.pop();
	}
	
	private static StringBuffer getBeginStrBuffer(String action,
			  									  String outcome, 
			  									  HashMap params){
		StringBuffer buffer = new StringBuffer();
		
		buffer.append(action).append(" - ").append(outcome);
		
		// A null or empty map adds nothing, so ("LOGIN", RESULT_OK, null) yields "LOGIN - END_OK".
		if(params != null && !params.isEmpty()){
			buffer.append(" - Parameters:");
			
			Iterator iterKey = params.keySet().iterator();
			while(iterKey.hasNext()){
				// Keys must be Strings or this cast throws ClassCastException. Entries follow
				// HashMap iteration order with no separator between them, e.g. {role=admin}
				// appends "{key 'role'-value 'admin'}".
				String key = (String)iterKey.next();
				Object obj = params.get(key);
				buffer.append("{key '")
					.append(key)
					.append("'-value '")
					.append(getObj2String(obj))
					.append("'}");
			}
			
		}
		
		return buffer;
	}
	
	private static String getObj2String(Object obj){
		try{
			// If conversion throws, this falls back to string concatenation, which renders null as
			// "null" instead of failing.
			return (String)ObjectConverter.convert(obj, "java.lang.String");
		}catch(Exception exc){
			return obj + "";
		}
	}
}
