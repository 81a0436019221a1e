/*
 * Resolves keys of the form class:subkey. java reads a system property, env reads the process
 * environment, and datetime formats the current time using subkey as a DateUtils pattern. The bare
 * keys timestamp and datetime give epoch milliseconds and Date.toString(). An unresolved key
 * yields an empty string, so its placeholder is replaced rather than kept.
 */
package it.reply.sytel.flowapp.util.txt;

import java.io.IOException;
import java.util.Date;

import org.apache.commons.exec.environment.EnvironmentUtils;
import org.apache.commons.lang.text.StrLookup;

public class PlaceholderStrLookup extends StrLookup {
	
  private static final char   COMP_KEY_SEP = ':';
  
	private static final String KEYCLASS_ENV   = "env";
  private static final String KEYCLASS_JAVA  = "java";
  private static final String KEYCLASS_TSTAMP = "timestamp";
  private static final String KEYCLASS_DT = "datetime";
  
	private static StrLookup envPropsLookup;
	
	static {
		
		try {
			
			// The environment is read once, at class loading. If reading fails, a lookup over no
			// map answers null for every key.
			envPropsLookup = StrLookup.mapLookup(EnvironmentUtils.getProcEnvironment());
		}
		catch (IOException exc) {
			
			exc.printStackTrace();
			envPropsLookup = StrLookup.mapLookup(null);
		}
	}
	
	@Override
	public String lookup(String key) {
		
		String result = null;
		
		int idx = key.indexOf(PlaceholderStrLookup.COMP_KEY_SEP);
		if (idx != -1) {
			
  		String keyclass = key.substring(0, idx);
  		
  		// Only the first colon splits, so datetime:xs:dateTime formats with the xs:dateTime
  		// pattern. A key ending in the colon has no subkey and resolves to empty.
  		String subkey = ((++idx < key.length()) ? key.substring(idx) : null);
  		
      if (subkey != null) {
      	
        if (keyclass.equals(KEYCLASS_JAVA)) {
          result = System.getProperty(subkey);
        } 
        else if (keyclass.equals(KEYCLASS_ENV)) {
        	result = PlaceholderStrLookup.envPropsLookup.lookup(subkey);
        }
        else if( keyclass.equals(KEYCLASS_DT)) {
          result = formatCurrentDate(subkey);
        }
      }
		}
		else {
			if (key.equals(KEYCLASS_TSTAMP)) {
				result = Long.toString(System.currentTimeMillis());
      }
      else if (key.equals(KEYCLASS_DT)) {
				result = new Date().toString();
      }
		}
		
		return result != null ? result : "";
	}
	
  private synchronized String formatCurrentDate(String format) {
    String result = null;

    try {
        result = DateUtils.nowToString(format);
    } 
    catch (Exception exc) {
        exc.printStackTrace();
    }

    return result;
  }
}
