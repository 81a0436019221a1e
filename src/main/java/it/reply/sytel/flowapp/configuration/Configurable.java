package it.reply.sytel.flowapp.configuration;

import it.reply.sytel.exist.config.InitializationException;

/**
 * The implementation of this interface is allowed to use the configuration subsystem.
 *
 * @see Configuration
 */
public interface Configurable {

  /***
   * Initializes the object
   * @param cfg Configuration instance
   */
  public void init(Configuration cfg) throws InitializationException;

}
