/*
 * Writes a field value into the body of a JMS TextMessage. init runs the parent init, upper-cases
 * the @api attribute and, for SET_TEXT, uses reflection to bind theApi to writeText, which takes a
 * JmsMessageOutputDataProvider and an ODPField. writeText then gets the provider's message and
 * sets its text to the field's string form.
 */
package it.reply.sytel.exist.j2ee.data.providers.j2ee;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.InitializationException;
import it.reply.sytel.exist.data.EBException;
import it.reply.sytel.exist.data.providers.ODPField;
import it.reply.sytel.exist.data.providers.ObjectDataProviderException;
import it.reply.sytel.exist.log.EAILogger;

import javax.jms.Message;
import javax.jms.TextMessage;

import org.apache.log4j.Logger;

public class JmsTextMessageFieldSetter extends JmsMessageFieldSetter {
	
	private static Logger logger = 
		EAILogger.getLogger(JmsTextMessageFieldSetter.class);
	
	public void init(Configuration configNode) 
		throws InitializationException {
	
		if (logger.isDebugEnabled()) {
			logger.debug("JmsTextMessageFieldSetter::init");
		}
		
		try {
			
			super.init(configNode);
			
			String api = configNode.get("@api");
			api = api.toUpperCase();
			
			Class[] parameters = { 
					JmsMessageOutputDataProvider.class, 
					ODPField.class 
				};
			
			if (api.equals("SET_TEXT")) {
				theApi = getClass().getMethod("writeText", parameters);
			}
			
			if (theApi == null) {

				throw 
					new ObjectDataProviderException(
							"Invalid value for @api: " + api					
					);
			}
			
		} catch (Exception exc) {
			// Unlike the getter, this path throws without logging first; an unknown @api value, a
			// failed reflective lookup and parent failures all surface as one
			// InitializationException.
			throw new InitializationException(
					"Can't initialize JmsTextMessageFieldSetter",
					exc
			);
		}		
	}
	
	/*
	 * wraps the external API		
	 */
	public void writeText(
		JmsMessageOutputDataProvider outputDataProvider, 
		ODPField fieldPtr
	) throws EBException {
		// Although writeText declares EBException, every failure in this block, such as a message
		// of the wrong type or a failing asString or setText, is only logged as a warning, so the
		// caller sees no error.
		try {
			Message tester = outputDataProvider.getMessage();
			if (!(tester instanceof TextMessage)) {
				throw new ObjectDataProviderException(
						"Invalid Message type. BytesMessage required, received " +
						tester.getClass().getName()
				);			
			}
			TextMessage msg = (TextMessage)tester;
			String value = fieldPtr.asString();
			msg.setText(value);
			// The guard avoids building a log string that holds the whole body text when debug
			// logging is off.
			if (logger.isDebugEnabled()) {
				logger.debug(
					"JmsTextMessageFieldSetter::writeBytes: " +
					"message body text set to '" + value + "'"
				);
			}
		} catch (Exception exc) {
			logger.warn(
				"Error setting jms message body text",
				exc
			);
		}
	}
}
