/*
 * Chooses the id of the formatter to use for a given input message.
 */
package it.reply.sytel.exist.mina.filter.selector;

import it.reply.sytel.exist.config.Configurable;
import it.reply.sytel.exist.mina.container.MinaException;

public interface FormatterSelector extends Configurable {

	public String getFormatterId(Object inputMessage) throws MinaException;

}
