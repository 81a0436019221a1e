package it.reply.sytel.exist.data.conversion.converters;

import it.reply.sytel.exist.data.conversion.Converter;
import it.reply.sytel.exist.data.conversion.ConverterException;
import it.reply.sytel.exist.util.xml.XMLUtils;
import it.reply.sytel.exist.util.xml.XMLUtilsException;

import org.w3c.dom.Document;

	/**
	 * Converter from Document into String
	 */
public class DocumentToString implements Converter {
	
	 /**
	  * 
	  * Converte istanze di tipo Document in String.
	  * 
	  * @param source	Istanza di tipo Document da convertire in forma serializzata.
	  * @return		Istanza di tipo String che contiene il xml serializzato
	  */
    public Object convert(Object source) throws ConverterException{

    	// Declared outside the try so the finally block can release the instance whether
    	// serialization succeeds or fails.
    	XMLUtils utils = null;
    	String result = null;

    	if(source instanceof Document){
    		try {
    			utils = XMLUtils.getParserInstance();
    			// Uses XMLUtils' own default encoding, unlike the charset variant below.
    			result = utils.serializeDOM((Document)source);
	    	} catch (XMLUtilsException e) {
	    		throw new ConverterException("Error converting from Document to String", e);
	    	} finally {
	    		XMLUtils.releaseParserInstance(utils);
	    	}
    		
    		return result;
    	}
    		
    	throw new ConverterException("Invalid data type: Document expected");
    }

	/**
 	* 
 	* Serializza un'istanza di Document in una Stringa in encoding specificato.
 	* 
 	* @param source		Istanza di tipo Document da serializzare.
 	* @param charset	Charset da utilizzare per la generazione della stringa risultante.
 	*/
	public Object convert(Object source, String charset)
		throws ConverterException {

		XMLUtils utils = null;
    	String result = null;

		// A null or empty charset falls back to the one-argument serialization.
		if (charset == null || charset.equals(""))
			return convert(source);
			
		if(source instanceof Document){
    		try {
    			utils = XMLUtils.getParserInstance();
    			result = utils.serializeDOM((Document)source, charset);
	    	} catch (XMLUtilsException e) {
	    		// This exception carries no cause, and its message text differs from the
	    		// one-argument variant.
	    		throw new ConverterException("Conversione da Document a String non possibile");
	    	} finally {
	    		XMLUtils.releaseParserInstance(utils);
	    	}
    		
    		return result;
    	}
    		
    	throw new ConverterException("Tipo dato errato: Si aspetta tipo Document");
    }
}
