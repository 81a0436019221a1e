/*
 * Parses a base-10 String into an Integer, so "-17" gives -17. Text that is not a number or lies
 * outside the int range, such as "3000000000", fails with a ConverterException wrapping the
 * NumberFormatException.
 */
package it.reply.sytel.exist.data.conversion.converters;

import it.reply.sytel.exist.data.conversion.Converter;
import it.reply.sytel.exist.data.conversion.ConverterException;

/**
 * Converter from String to Int
 */
public class StringToInt implements Converter{
	public Object convert(Object value) throws ConverterException	
	{
		if (value instanceof String) {
			try {
				// Surrounding spaces are not trimmed here, so " 5" is rejected.
				return new Integer((String)value);
			}catch (Exception e) {
				throw new ConverterException("Error converting from String to Int", e);	
			}
		}else
			throw new ConverterException("Invalid data type: String expected");
		
	}
	
	public Object convert(Object source, String charset)
			throws ConverterException {
		return convert(source);
	}
}
