/*
 * A formatter selector that ignores the message and returns the formatter id read from
 * configuration, so each message goes to the same formatter. init must run first, or the id is
 * null.
 */
package it.reply.sytel.exist.mina.filter.selector;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.ConfigurationException;
import it.reply.sytel.exist.config.InitializationException;
import it.reply.sytel.exist.log.EAILogger;
import it.reply.sytel.exist.mina.container.MinaException;
import it.reply.sytel.exist.mina.filter.protocol.MessageMatcherApplicationProcol;

import org.apache.log4j.Logger;

public class FixedFormatterSelector implements FormatterSelector {

	private static Logger log = EAILogger
	.getLogger(MessageMatcherApplicationProcol.class);

	private String fixedFormatterId;

	public void init(Configuration config) throws InitializationException {
		try {
			log.debug("Initilizing FixedFormatterSelector");
			// Read once at init and returned unchanged by each later call.
			this.fixedFormatterId = config.get("@fixed-formatter-id");

		} catch (ConfigurationException ce) {
			throw new InitializationException(
					"Error in manage FixedFormatterSelector configuration", ce);
		}
	}

	public String getFormatterId(Object inputMessage) throws MinaException {

		log.debug("Gettting Formatter Id. Returning fixed Formatter id: '"+fixedFormatterId+"'");
		
		// Null or any other input gives the same result, since the message is never inspected.
		return this.fixedFormatterId;
	}

}
