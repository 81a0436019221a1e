/*
 * Contract for producing a raw byte body for the current EBData, configured through Configurable.
 */
package it.reply.sytel.exist.internal.data;

import it.reply.sytel.exist.config.Configurable;
import it.reply.sytel.exist.data.EBData;

public interface EBDataBodyBuilder extends Configurable 
{
	public byte[] getData( EBData currData );
	public void cleanUp();
}
