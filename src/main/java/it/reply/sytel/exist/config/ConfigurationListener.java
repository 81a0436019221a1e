/*
 * Callbacks the cache queues and delivers after a file is loaded or discarded.
 */
package it.reply.sytel.exist.config;

public interface ConfigurationListener {

    void configurationLoaded(ConfigurationEvent evt);

    void configurationDiscarded(ConfigurationEvent evt);

}
