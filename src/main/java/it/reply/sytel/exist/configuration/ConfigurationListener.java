/*
 * Callback contract for listeners that are notified with the event describing a configuration
 * change.
 */
package it.reply.sytel.exist.configuration;

import it.reply.sytel.flowapp.evt.interfaces.EventListener;

/**
 * <p>Title: Exist</p>
 * <p>Description: Configurazione listener</p>
 */

public interface ConfigurationListener extends EventListener{

  public void configurationChanged(ConfigurationEvent evt);

}
