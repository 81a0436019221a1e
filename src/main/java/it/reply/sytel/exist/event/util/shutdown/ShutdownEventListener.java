/*
 * Callback interface for objects told when shutdown starts; SOURCE equals ShutdownEvent's default
 * source.
 */
package it.reply.sytel.exist.event.util.shutdown;

import it.reply.sytel.flowapp.evt.interfaces.EventListener;

public interface ShutdownEventListener extends EventListener
{

    public abstract void shutdownStarted(ShutdownEvent event);

    static final String SOURCE = "Default_Shutdown_Source";
}
