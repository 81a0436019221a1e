/*
 * Renders a Boolean as "true" or "false" through toString. Any other input, null included, raises
 * a ConverterException, and the charset overload delegates.
 */
package it.reply.sytel.exist.data.conversion.converters;

import it.reply.sytel.exist.data.conversion.Converter;
import it.reply.sytel.exist.data.conversion.ConverterException;

	/**
	 * Converter from Boolean to String
	 */
public class BooleanToString implements Converter {
	
	public Object convert(Object value) throws ConverterException {
		if (value instanceof Boolean) {
			try {
				return value.toString();
			}catch (Exception e) {
				throw new ConverterException("Error converting from Boolean to String", e);	
			}
		}else
			throw new ConverterException("Invalid data type: Boolean expected");
	}

	public Object convert(Object source, String charset)
			throws ConverterException {
		// The charset has no effect on the text, so it is ignored.
		return convert(source);
	}
}
