/*
 * Writes a Long as decimal digits with an optional minus sign, so 9000000000L becomes
 * "9000000000". Input that is not a Long, null included, raises a ConverterException.
 */
package it.reply.sytel.exist.data.conversion.converters;

import it.reply.sytel.exist.data.conversion.Converter;
import it.reply.sytel.exist.data.conversion.ConverterException;

	/**
	 * Converter from Long to String
	 */
public class LongToString implements Converter {

	public Object convert(Object value) throws ConverterException {
		if (value instanceof Long) {
			try {
				String result = value.toString();
				return result;

			}catch (Exception e) {
				throw new ConverterException("Error converting from Long to String", e);	
			}
		}else{
			throw new ConverterException("Invalid data type: Long expected");
		}
	}

	public Object convert(Object source, String charset)
			throws ConverterException {
		// A charset has no bearing on digit text, so it is dropped.
		return convert(source);
	}
}
