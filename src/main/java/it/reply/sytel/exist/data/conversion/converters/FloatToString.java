/*
 * Formats a Float with Float.toString, so 1.5f becomes "1.5" and 1e10f becomes "1.0E10" in
 * scientific notation. Input that is not a Float fails with a ConverterException, and the charset
 * overload delegates.
 */
package it.reply.sytel.exist.data.conversion.converters;

import it.reply.sytel.exist.data.conversion.Converter;
import it.reply.sytel.exist.data.conversion.ConverterException;

	/**
	 * Converter from Float to String
	 */
public class FloatToString implements Converter{

	public Object convert(Object source) throws ConverterException{
		if (source instanceof Float) {
			try {
				return source.toString();
			}catch (Exception e) {
				throw new ConverterException("Error converting from Float to String", e);	
			}
		}else
			throw new ConverterException("Invalid data type: Float expected");	
	}

	public Object convert(Object source, String charset)
			throws ConverterException {
		return convert(source);
	}
}
