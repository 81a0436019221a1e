/*
 * Configurable strategy that writes one ODPField into an output provider.
 */
package it.reply.sytel.exist.data.providers;

import it.reply.sytel.exist.config.Configurable;

public interface FieldSetter extends Configurable
{
	public void setField(OutputDataProvider outputDataProvider, ODPField fieldPtr);
}
