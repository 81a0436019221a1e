/*
 * Encodes a String to bytes with either the platform default charset or a named one. A null or
 * empty charset name selects the default path. Input that is not a String, null included, fails
 * with a ConverterException.
 */
package it.reply.sytel.exist.data.conversion.converters;

import it.reply.sytel.exist.data.conversion.Converter;
import it.reply.sytel.exist.data.conversion.ConverterException;

import java.io.UnsupportedEncodingException;

/**
 * Converter from String to byte[]
 */
public class StringToByteArray implements Converter {
	private final  String exceptionClass = "Invalid data type: String expected";
	private final  String exceptionEncoding = "Error converting from String to byte[]";
	
	public Object convert(Object value) throws ConverterException {

		byte[] result = null;
		if (!(value instanceof String)){
		    throw new ConverterException(exceptionClass);
		}
		
		// This uses the platform default encoding, so "é" can give one or two bytes depending on
		// the machine.
		result = ((String)value).getBytes();
		return result;
	}
	
	public Object convert(Object value, String charset) throws ConverterException {
		byte[] result = null;
		
		if (charset == null || charset.equals(""))
			return convert(value);
		
		if (!(value instanceof String)){
			throw new ConverterException(exceptionClass);
		}
		
		try {
			result = ((String)value).getBytes(charset);
			return result;
		} catch (UnsupportedEncodingException e) {
			// An unknown charset name is wrapped here with its cause kept.
			throw new ConverterException(exceptionEncoding, e);
		}
		
	}

}
