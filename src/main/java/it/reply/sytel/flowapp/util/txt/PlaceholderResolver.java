/*
 * Expands %{key} placeholders through PlaceholderStrLookup. A doubled percent sign, as in %%{key},
 * keeps the placeholder as literal text without the escape.
 */
package it.reply.sytel.flowapp.util.txt;

import org.apache.commons.lang.text.StrSubstitutor;

public class PlaceholderResolver {
	 
	public static final String PH_PREFIX = "%{";
	public static final String PH_SUFFIX = "}";
	public static final char PH_ESCAPE = '%';
	
	private static StrSubstitutor substitutor = new StrSubstitutor(new PlaceholderStrLookup(), PH_PREFIX, PH_SUFFIX, PH_ESCAPE);
	
	public static String expand(String input) {
		final String s = substitutor.replace(input);
		return s;
	}

}
