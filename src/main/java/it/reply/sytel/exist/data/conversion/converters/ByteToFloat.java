/*
 * Widens a Byte to a Float with the same numeric value, so -5 becomes -5.0. Input that is not a
 * Byte, null included, is rejected with a ConverterException, and the charset overload delegates
 * unchanged.
 */
package it.reply.sytel.exist.data.conversion.converters;

import it.reply.sytel.exist.data.conversion.Converter;
import it.reply.sytel.exist.data.conversion.ConverterException;

/**
 * Converter from Byte to Float
 */
public class ByteToFloat implements Converter{

	public Object convert(Object value) throws ConverterException
	{
		if (value instanceof Byte) {
			try {
				Byte source = (Byte)value ;
				// Every byte value from -128 to 127 fits exactly in a float, so no precision is
				// lost.
				Float result = new Float(source.floatValue());
				return result;
			}catch (Exception e) {
				throw new ConverterException("Error converting from Byte to Float", e);	
			}
		}else{
			throw new ConverterException("Invalid data type: Byte expected");
		}

	}

	public Object convert(Object source, String charset)
			throws ConverterException {
		return convert(source);
	}
}
