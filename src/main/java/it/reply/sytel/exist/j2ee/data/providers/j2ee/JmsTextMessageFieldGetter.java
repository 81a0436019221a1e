/*
 * Reads the body text of a JMS TextMessage and returns it as a field value. init runs the parent
 * init, upper-cases the configured @api attribute and, for GET_TEXT, uses reflection to bind
 * theApi to readText, which takes a JmsMessageInputDataProvider. readText later gets the message
 * from that provider and wraps its text in a StringBasedODPField.
 */
package it.reply.sytel.exist.j2ee.data.providers.j2ee;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.InitializationException;
import it.reply.sytel.exist.data.providers.ODPField;
import it.reply.sytel.exist.data.providers.ObjectDataProviderException;
import it.reply.sytel.exist.data.providers.StringBasedODPField;
import it.reply.sytel.exist.log.EAILogger;

import javax.jms.Message;
import javax.jms.TextMessage;

import org.apache.log4j.Logger;

public class JmsTextMessageFieldGetter extends JmsMessageFieldGetter {
	
	private static Logger logger = 
		EAILogger.getLogger(JmsTextMessageFieldGetter.class);
	
	public void init(Configuration configNode) 
		throws InitializationException {
	
		logger.debug("JmsTextMessageFieldGetter::init");
		
		try {
			
			super.init(configNode);
			
			String api = configNode.get("@api");
			// Upper-casing makes the match case-insensitive, so "get_text" selects readText just
			// as "GET_TEXT" does.
			api = api.toUpperCase();
			
			Class[] parameters = { 
					JmsMessageInputDataProvider.class
				};
			
			if (api.equals("GET_TEXT")) {
				theApi = getClass().getMethod("readText", parameters);
			}
			
			// Any other @api value binds no method here, so init fails; the catch turns this,
			// reflection errors and parent failures into one logged InitializationException.
			if (theApi == null) {

				throw 
					new ObjectDataProviderException(
							"Invalid value for @api: " + api					
					);
			}
			
		} catch (Exception exc) {
			logger.error(
				"Can't initialize JmsMessageFieldGetter",
				exc
			);				
			throw new InitializationException(
					"Can't initialize JmsMessageFieldGetter",
					exc
			);
		}
	}
	
	/*
	 * wraps the external API		
	 */
	public ODPField readText(JmsMessageInputDataProvider inputDataProvider) {
		// Any failure below, including a message that is not a TextMessage, is only logged as a
		// warning, so the caller still gets a field holding this empty string instead of an
		// exception.
		String value = "";
		try {
			Message tester = inputDataProvider.getMessage();
			if (!(tester instanceof TextMessage)) {
				throw new ObjectDataProviderException(
						"Invalid Message type. TextMessage required, received " +
						tester.getClass().getName()
				);			
			}
			TextMessage msg = (TextMessage)tester;
			value = msg.getText();
		} catch (Exception exc) {
			logger.warn(
				"Error reading bytes from jms message",
				exc
			);
		}
		return new StringBasedODPField(value);
	}
	
}
