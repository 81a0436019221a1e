/*
 * Turns an Integer into its decimal text, so -42 becomes "-42". Anything else, including null, is
 * rejected with a ConverterException. The charset overload forwards to the one-argument form
 * because the charset plays no part.
 */
package it.reply.sytel.exist.data.conversion.converters;

import it.reply.sytel.exist.data.conversion.Converter;
import it.reply.sytel.exist.data.conversion.ConverterException;

	/**
	 * Converter from Integer to String
	 */
public class IntegerToString implements Converter {
	
	public Object convert(Object source) throws ConverterException
	{
		if (source instanceof Integer){
			try {
				String result = source.toString();
				return result;
			}catch (Exception e) {
				throw new ConverterException("Error converting from Integer to String", e);	
			}
		}else
			throw new ConverterException("Invalid data type: Integer expected");
	}

	public Object convert(Object source, String charset)
			throws ConverterException {
		return convert(source);
	}
}
