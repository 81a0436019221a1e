/*
 * Decodes a byte array into a String, either with the platform default charset or with a named
 * one. A null or empty charset name falls back to the default-charset path. Input that is not a
 * byte[], null included, fails with a ConverterException.
 */
package it.reply.sytel.exist.data.conversion.converters;

import it.reply.sytel.exist.data.conversion.Converter;
import it.reply.sytel.exist.data.conversion.ConverterException;

import java.io.UnsupportedEncodingException;

/**
 * Converter from byte[] to String
 */
public class ArraybinToString implements Converter {

	private final  String exceptionClass = "Invalid data type: byte[] expected";
	private final  String exceptionEncoding = "Error converting from byte[] to String";
	
	public Object convert(Object source) throws ConverterException {
		if (!(source instanceof byte[])){
		    throw new ConverterException(exceptionClass);
		}
		String result = null;
		byte[] newSource   = (byte[])(byte[])source;
		
		// No charset is given here, so decoding uses the platform default charset, and non-ASCII
		// bytes can decode differently between machines.
		result = new String(newSource);
		return result;
	}
	
	public Object convert(Object source, String charset) throws ConverterException {

		// This check runs before the type test, so a wrong source with no charset gets its error
		// from the one-argument form.
		if (charset == null || charset.equals(""))
			return convert(source);
		
		if (!(source instanceof byte[])){
		    throw new ConverterException(exceptionClass);
		}
		String result = null;
		try {
			byte[] newSource   = (byte[])(byte[])source;
			result = new String(newSource, charset);
			return result;
		} catch (UnsupportedEncodingException exc) {
			// An unknown charset name raises UnsupportedEncodingException, which is wrapped here
			// with its cause kept.
			throw new ConverterException(exceptionEncoding, exc);
		}
	}

}
