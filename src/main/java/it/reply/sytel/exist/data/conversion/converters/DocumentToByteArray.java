/*
 * Serializes a DOM Document to bytes through a parser instance taken from XMLUtils and released
 * after each call. The one-argument form fixes the encoding to UTF-8. Input that is not a
 * Document, null included, fails with a ConverterException.
 */
package it.reply.sytel.exist.data.conversion.converters;

import it.reply.sytel.exist.data.conversion.Converter;
import it.reply.sytel.exist.data.conversion.ConverterException;
import it.reply.sytel.exist.util.xml.XMLUtils;
import it.reply.sytel.exist.util.xml.XMLUtilsException;

import org.w3c.dom.Document;

/**
 * Converter from Document into byte[]
 * 
 */
public class DocumentToByteArray implements Converter {
	
	public Object convert(Object source) throws ConverterException{
	    // UTF-8 is used here rather than the platform default charset.
	    return convert(source, "UTF-8");
	}
	
	public Object convert(Object source, String charset) throws ConverterException{
	    XMLUtils utils = null;
	    byte[] result = null;
	    
	    if(source instanceof Document){
		try {
		    utils = XMLUtils.getParserInstance();
		    result = utils.serializeDOMToByteArray((Document)source, charset);
		} catch (XMLUtilsException e) {
		    throw new ConverterException("Error converting from Document to byte[]", e);
		} finally {
		    // Runs on both success and failure, so the instance is handed back either way. utils
		    // can still be null here if getParserInstance itself threw.
		    XMLUtils.releaseParserInstance(utils);
		}

		return result;
	    }
	    throw new ConverterException("Invalid data type: Document expected");
	}
}
