/*
 * Parses a base-10 String into a Long, so "3000000000" gives 3000000000L. Non-numeric text and
 * values beyond the long range are wrapped in a ConverterException, and input that is not a String
 * is also rejected.
 */
package it.reply.sytel.exist.data.conversion.converters;

import it.reply.sytel.exist.data.conversion.Converter;
import it.reply.sytel.exist.data.conversion.ConverterException;

	/**
	 * Converter from String to Long
	 */
public class StringToLong implements Converter {
	
	public Object convert(Object value) throws ConverterException	
	{
		if (value instanceof String ) {
			try {
				// Decimal points are not accepted, so "1.0" fails here.
				return new Long((String)value);
			}catch (Exception e) {
				throw new ConverterException("Error converting from String to Long", e);	
			}
		}else
			throw new ConverterException("Invalid data type: String expected");
		
	}

	public Object convert(Object source, String charset)
			throws ConverterException {
		return convert(source);
	}
}
