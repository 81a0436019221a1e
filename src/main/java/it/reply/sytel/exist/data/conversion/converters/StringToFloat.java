/*
 * Parses decimal or scientific text into a Float, so "2.5e3" gives 2500.0. Malformed text such as
 * "abc" throws NumberFormatException, which is wrapped in a ConverterException. Input that is not
 * a String also fails.
 */
package it.reply.sytel.exist.data.conversion.converters;

import it.reply.sytel.exist.data.conversion.Converter;
import it.reply.sytel.exist.data.conversion.ConverterException;

	/**
	 * Converter from String to Float
	 */
public class StringToFloat implements Converter{
	public Object convert(Object value) throws ConverterException	
	{
		if (value instanceof String) {
			try {
				// Leading and trailing whitespace is trimmed before parsing, so " 2.5 " is
				// accepted.
				return new Float((String)value);
			}catch (Exception e) {
				throw new ConverterException("Error converting from String to Float", e);	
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
