package it.reply.sytel.flowapp.data;

/**
 * Shared defaults for charset encoding and date layout.
 */
public interface DataConstants {

	/**
	 * Default access charset encoding
	 */
	public static final String DEFAULT_CHARSET = "UTF-8";
	

	/**
	 * Default layout for date serialize/parse operations (and compatible Flow data definitions)
	 */
	public static final String DEFAULT_DATE_LAYOUT = "xs:dateTime";

}
