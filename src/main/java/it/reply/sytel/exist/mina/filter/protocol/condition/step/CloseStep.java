/*
 * A step that closes the session of the matched message, either at once or gracefully depending on
 * configuration. The filter and message it receives are not used.
 */
package it.reply.sytel.exist.mina.filter.protocol.condition.step;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.ConfigurationException;
import it.reply.sytel.exist.config.InitializationException;
import it.reply.sytel.exist.log.EAILogger;
import it.reply.sytel.exist.mina.container.MinaException;
import it.reply.sytel.exist.mina.filter.protocol.condition.StringMatchCondition;

import org.apache.log4j.Logger;
import org.apache.mina.core.filterchain.IoFilter;
import org.apache.mina.core.session.IoSession;

public class CloseStep implements ConditionStep{

	private static Logger log = EAILogger
			.getLogger(StringMatchCondition.class);

	private String name;
	private boolean immediately;

	public void init(Configuration config) throws InitializationException {
		try {
			this.name = config.get("@name");
			// Defaults to false, so MINA closes the session only after pending writes are flushed;
			// true closes it without waiting for them.
			this.immediately = config.getBoolean("@immediately",false);
			log.debug("Initializing CloseStep: '" + this.name + "' - Immediataly: " + this.immediately);
		} catch (ConfigurationException ce) {
			throw new InitializationException(
					"Error in managing StringMatchCondition configuration", ce);
		}

	}

	public void execute(IoFilter.NextFilter nextFilter, IoSession session, Object message)
			throws MinaException {
		log.debug("Executing ClosStep: '" + this.name + "'");

		try {
			session.close(immediately);
		}catch( Exception e) {
			throw new MinaException("Error in execting Step: '" + this.name + "'",e);
			}
	}

}
