/*
 * Parses a String into a Boolean. "true" in any letter case gives TRUE, and every other string,
 * such as "yes" or "1", gives FALSE, so parsing a String never fails. Input that is not a String
 * raises a ConverterException.
 */
package it.reply.sytel.exist.data.conversion.converters;

import it.reply.sytel.exist.data.conversion.Converter;
import it.reply.sytel.exist.data.conversion.ConverterException;

	/**
	 * Converter from String to Boolean
	 */
public class StringToBoolean implements Converter{
	public Object convert(Object value) throws ConverterException	
	{
		if (value instanceof String) {
			try {
				return new Boolean((String)value);
			}catch (Exception e) {
				throw new ConverterException("Error converting from String to Boolean", e);	
			}
		}else{
			throw new ConverterException("Invalid data type: String expected");
		}
	}

	
	public Object convert(Object source, String charset)
			throws ConverterException {
		return convert(source);
	}
}
