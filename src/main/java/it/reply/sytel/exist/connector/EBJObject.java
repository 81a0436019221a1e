package it.reply.sytel.exist.connector;

import it.reply.sytel.exist.config.Configuration;

/**
 * This interface defines the methods to be implemented by every
 * objects of the EBJconnector component
 */

public interface EBJObject
{

/**
 * init receives the owning manager and the object's own configuration.
 */
void init(EBJObjectManager objManager, Configuration config) throws EBJObjectException;

/**
 * Called when the owning manager clears its cache.
 */
void destroy();

}
