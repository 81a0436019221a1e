/*
 * Serializes a DOM Node to a String through XMLUtils.serializeDOM with two fixed boolean flags. It
 * uses UTF-8 when the charset is absent and the given name otherwise. Each call takes a parser
 * instance and returns it in a finally block, so release happens after success and after an
 * XMLUtilsException. Input that is not a Node, null included, raises a ConverterException.
 */
package it.reply.sytel.exist.data.conversion.converters;

import it.reply.sytel.exist.data.conversion.Converter;
import it.reply.sytel.exist.data.conversion.ConverterException;
import it.reply.sytel.exist.util.xml.XMLUtils;
import it.reply.sytel.exist.util.xml.XMLUtilsException;

import org.w3c.dom.Node;

	/**
	 * Converter from Node into String
	 */
public class NodeToString implements Converter {
	
	public Object convert(Object source) throws ConverterException {
		XMLUtils utils = null;
		String result = null;
		
		if (source instanceof Node) {
			try {
				utils = XMLUtils.getParserInstance();
				// The charset overload passes the same flags, so the two forms differ only in
				// encoding.
				result = utils.serializeDOM((Node)source, "UTF-8", true, false);
			} catch (XMLUtilsException exc) {
				throw new ConverterException("Error converting from Node to String", exc);	
			} finally {
				XMLUtils.releaseParserInstance(utils);	
			}
		
			return result;
		}
		else
			throw new ConverterException("Invalid data type: Node expected");
		
	}
	
	public Object convert(Object source, String charset) throws ConverterException {
		
		// A null or empty charset name is sent to the UTF-8 form above instead of reaching the
		// serializer.
		if (charset == null || charset.equals(""))
			return convert(source);
			
		XMLUtils utils = null;
		String result = null;
		
		if (source instanceof Node) {
			try {
				utils = XMLUtils.getParserInstance();
				result = utils.serializeDOM((Node)source, charset, true, false);
			} catch (XMLUtilsException exc) {
				throw new ConverterException("Error converting from Node to String", exc);	
			} finally {
				XMLUtils.releaseParserInstance(utils);	
			}
		
			return result;
		}
		else
			throw new ConverterException("Invalid data type: Node expected");
	}
}
