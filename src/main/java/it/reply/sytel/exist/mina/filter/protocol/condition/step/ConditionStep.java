/*
 * One configurable action run for a matched condition, given the next filter, the session and the
 * message.
 */
package it.reply.sytel.exist.mina.filter.protocol.condition.step;

import it.reply.sytel.exist.config.Configurable;
import it.reply.sytel.exist.mina.container.MinaException;

import org.apache.mina.core.filterchain.IoFilter;
import org.apache.mina.core.session.IoSession;

public interface ConditionStep extends Configurable {
	public void execute(IoFilter.NextFilter nextFilter, IoSession session,
			Object message) throws MinaException;
}
