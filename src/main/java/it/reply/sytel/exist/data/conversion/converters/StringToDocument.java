package it.reply.sytel.exist.data.conversion.converters;

import it.reply.sytel.exist.data.conversion.Converter;
import it.reply.sytel.exist.data.conversion.ConverterException;
import it.reply.sytel.exist.util.xml.XMLUtils;
import it.reply.sytel.exist.util.xml.XMLUtilsException;

/**
 * Converter from String into Document
 */
public class StringToDocument implements Converter {

	 /**
	  * Converte una stringa con rappresentazione xml in un'istanza di tipo Document
	  * 
	  * @param source	Istanza di tipo String da "parsare"
	  * @return			Istanza di tipo Document costruita sulla rappresentazione xml
	  * 				contenuta nella stringa.
	  */
    public Object convert(Object source) throws ConverterException{

    	XMLUtils utils = null;
    	Object result = null;

    	// Null and non-String input are rejected without taking a parser instance.
    	if(source instanceof String){
    		try {
    			utils = XMLUtils.getParserInstance();
    			// A parse failure reported as XMLUtilsException becomes ConverterException. The
    			// instance is released in finally either way.
    			result = utils.parseDOM((String)source);
	    	} catch (XMLUtilsException e) {
	    		throw new ConverterException("Error converting from String to Document", e);
	    	} finally {
	    		XMLUtils.releaseParserInstance(utils);
	    	}
    		
    		return result;
    	}
    		
    	throw new ConverterException("Invalid data type: String expected");
    }
    
    /**
     * The charset is ignored because the input is already a decoded String.
     */
    public Object convert(Object source, String charset) throws ConverterException {
    	return convert(source);
    }
}
