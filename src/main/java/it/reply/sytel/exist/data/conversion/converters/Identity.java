/*
 * Returns its input unchanged, null included, never throws, and ignores the charset argument.
 */
package it.reply.sytel.exist.data.conversion.converters;

import it.reply.sytel.exist.data.conversion.Converter;

public class Identity implements Converter{

	public Object convert(Object source) {
		return source;
	}
	
	public Object convert(Object source, String charset){
		return convert(source);
	}

}
