package it.reply.sytel.exist.util.xml;

import it.reply.sytel.exist.log.EAILogger;

import org.apache.log4j.Logger;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * SAX error handler for parsing and validation: warnings are only logged, while errors (such as
 * validation errors) and fatal errors are thrown, so the parse fails on the first of them.
 */
public class ErrHandler implements ErrorHandler {
	private static final Logger logger = EAILogger.getLogger(ErrHandler.class);

	public void warning(SAXParseException exc) {
		logger.warn("XML warning " + location(exc) + ": " + exc.getMessage());
	}

	public void error(SAXParseException exc) throws SAXException {
		throw exc;
	}

	public void fatalError(SAXParseException exc) throws SAXException {
		throw exc;
	}

	private static String location(SAXParseException exc) {
		return "(system id " + exc.getSystemId() + ", line " + exc.getLineNumber()
				+ ", column " + exc.getColumnNumber() + ")";
	}
}
