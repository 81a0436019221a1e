package it.reply.sytel.flowapp.configuration;

import it.reply.sytel.exist.config.ConfigurationEvent;

/** 
 * 
 * Live event management comes after much hesitancy. In theory,
 * one wouldn't require live update of an Object once read from
 * configurations. If such was the case, a general listener
 * must be implemented that checks if de-registration is required
 * wrt. the registry and avoids firing update events to de-registered
 * listeners.
 * 
 */
public interface ConfigurationListener {

  /** Fired when the given file has been parsed into cache. The already 
   * parsed file may be modified through the configurationDiscarded()
   * event. */
  public void configurationLoaded(ConfigurationEvent evt);

  /** Fired when the given file has been discarded from cache */
  public void configurationDiscarded(ConfigurationEvent evt);
}
