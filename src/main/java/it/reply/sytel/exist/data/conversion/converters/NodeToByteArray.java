/*
 * Serializes any DOM Node, whole Documents included, to bytes through an XMLUtils parser instance
 * taken per call and released in a finally block. The one-argument form uses UTF-8.
 */
package it.reply.sytel.exist.data.conversion.converters;

import it.reply.sytel.exist.data.conversion.Converter;
import it.reply.sytel.exist.data.conversion.ConverterException;
import it.reply.sytel.exist.util.xml.XMLUtils;
import it.reply.sytel.exist.util.xml.XMLUtilsException;

import org.w3c.dom.Node;

/**
 * Converter from Node into byte[]
 * 
 */
public class NodeToByteArray implements Converter {

	public Object convert(Object source) throws ConverterException {
		return convert(source, "UTF-8");
	}
	
	public Object convert(Object source, String charset) throws ConverterException {
		XMLUtils utils = null;
		byte[] result = null;
		
		// Input that is not a Node, null included, is rejected before any parser instance is
		// acquired.
		if (source instanceof Node) {
			try {
				utils = XMLUtils.getParserInstance();
				result = utils.serializeDOMToByteArray((Node)source, charset);
			} catch (XMLUtilsException exc) {
				throw new ConverterException("Error converting from Node to byte[]", exc);
			} finally {
				// utils may be null here if acquiring the instance threw, and release is still
				// attempted.
				XMLUtils.releaseParserInstance(utils);	
			}
		}
		else
			throw new ConverterException("Invalid data type: Node expected");
		
		return result;
	}
}
