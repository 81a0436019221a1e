package it.reply.sytel.flowapp.evt.util.shutdown;

import it.reply.sytel.flowapp.evt.interfaces.EventListener;

/**
 * Listener interface, implemented in order to handle the "ShutdownEvent" notification.
 * 
 * @see ShutdownEvent
 */
public interface ShutdownEventListener extends EventListener {
    /**
     * Source given to a ShutdownEvent built with the no-argument constructor.
     */
    public static final String SOURCE = "Default_Shutdown_Source"; 

    /**
     * Called on ShutdownEvent.
     * 
     * @param e
     *            - shutdown event.
     */
    void shutdownStarted(ShutdownEvent e);
}
