/*
 * A configurable test on an incoming message, paired with the protocol actions to run for it; both
 * methods receive the next filter, the session and the message.
 */
package it.reply.sytel.exist.mina.filter.protocol.condition;

import it.reply.sytel.exist.config.Configurable;
import it.reply.sytel.exist.mina.container.MinaException;

import org.apache.mina.core.filterchain.IoFilter;
import org.apache.mina.core.session.IoSession;

public interface ProtocolCondition extends Configurable {

	public boolean isVerified(IoFilter.NextFilter nextFilter, IoSession session,
			Object message) throws MinaException;
	
	public void executeProtocol(IoFilter.NextFilter nextFilter, IoSession session,
			Object message) throws MinaException;

}
