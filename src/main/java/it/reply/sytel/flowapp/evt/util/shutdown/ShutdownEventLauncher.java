package it.reply.sytel.flowapp.evt.util.shutdown;

import it.reply.sytel.flowapp.evt.EventHandler;

/**
 * Proxy class that launch a ShutdownEvent.
 * 
 * @see it.reply.sytel.flowapp.evt.util.shutdown.ShutdownEvent
 */
public final class ShutdownEventLauncher {

    /**
     * Only static methods; no instances are created.
     */
    private ShutdownEventLauncher() {
    }

    /**
     * Add a listener for the ShutdownEvent.
     * If the given listener is already registered for this ShutdownEvent, does not perform any operation.
     * 
     * @param listener
     *            the listener to be added.
     * @throws NoSuchMethodException
     *            if no such method exists in the given listener.
     */
    public static void addEventListener(ShutdownEventListener listener) throws NoSuchMethodException {
        // Registers under ShutdownEventListener.class with a null third argument.
        // removeEventListener must pass the same pair.
        EventHandler.addEventListener(listener, ShutdownEventListener.class, null);
    }

    /**
     * Remove a listener for the ShutdownEvent.
     * If the given listener is not registered for this ShutdownEvent, does not perform any operation.
     * 
     * @param listener
     *            the listener to be removed.
     */
    public static void removeEventListener(ShutdownEventListener listener) {
        // Uses the same class and third argument as addEventListener.
        EventHandler.removeEventListener(listener, ShutdownEventListener.class, null);
    }
}
