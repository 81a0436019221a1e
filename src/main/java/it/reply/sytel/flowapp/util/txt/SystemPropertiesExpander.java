/*
 * Replaces ${name} placeholders with JVM system properties using StrSubstitutor's default markers.
 * Names without a property stay as written.
 */
package it.reply.sytel.flowapp.util.txt;

import org.apache.commons.lang.text.StrLookup;
import org.apache.commons.lang.text.StrSubstitutor;

public class SystemPropertiesExpander {
		 
	  public static String expand(String str) {
	    
		   return jvmPropsSubstitutor.replace(str);
		}
	  
	  private static StrSubstitutor jvmPropsSubstitutor = new StrSubstitutor(StrLookup.systemPropertiesLookup());  
}
