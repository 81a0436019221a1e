/*
 * Configurable strategy that derives one ODPField from an input provider.
 */
package it.reply.sytel.exist.data.providers;

import it.reply.sytel.exist.config.Configurable;

public interface FieldGetter extends Configurable
{
	public ODPField evaluateField(InputDataProvider inputDataProvider);
}
