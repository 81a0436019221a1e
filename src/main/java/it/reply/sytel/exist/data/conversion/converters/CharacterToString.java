/*
 * Converts a Character into a one-character String, for example 'x' into "x". Other input types
 * and null fail with a ConverterException, and the second overload ignores its charset.
 */
package it.reply.sytel.exist.data.conversion.converters;

import it.reply.sytel.exist.data.conversion.Converter;
import it.reply.sytel.exist.data.conversion.ConverterException;

	/**
	 * Converter from Character to String
	 */
public class CharacterToString implements Converter{

	public Object convert(Object source) throws ConverterException {
		if (source instanceof Character) {
			try {
				return source.toString();
			} catch (Exception e) {
				throw new ConverterException("Error converting from Character to String", e);	
			}
		}
		// Reached only when the instanceof test fails, since the try block returns.
		throw new ConverterException("Invalid data type: Character expected");	
	}

	public Object convert(Object source, String charset)
			throws ConverterException {
		return convert(source);
	}
}
