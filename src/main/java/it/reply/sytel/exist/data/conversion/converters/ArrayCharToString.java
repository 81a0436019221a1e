/*
 * Turns a char array into a String with the same characters, so {'a','b'} becomes "ab". Any other
 * input, null included, is rejected with a ConverterException. The charset overload ignores its
 * charset and delegates.
 */
package it.reply.sytel.exist.data.conversion.converters;

import it.reply.sytel.exist.data.conversion.Converter;
import it.reply.sytel.exist.data.conversion.ConverterException;

/**
 * Converter from char[] to String
 */
public class ArrayCharToString implements Converter{
	
	/**
	 * Message used when the input is not a char[], including when it is null.
	 */
	private final  String exceptionClass = "Invalid data type: char[] expected";

	public Object convert(Object source) throws ConverterException {
		if (!(source instanceof char[])){
			throw new ConverterException(exceptionClass);
		}
		char[] newSource   = (char[])(char[])source;
		String result = new String(newSource);
		return result;
	}//l'oggetto ritornato va castato

	public Object convert(Object source, String charset)
			throws ConverterException {
		return convert(source);
	}
}
