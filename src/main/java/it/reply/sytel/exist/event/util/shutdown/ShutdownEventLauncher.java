/*
 * Registers and unregisters shutdown listeners with the shared EventHandler, keyed by the
 * ShutdownEventListener interface and passing null as the third argument.
 */
package it.reply.sytel.exist.event.util.shutdown;

import it.reply.sytel.flowapp.evt.EventHandler;

public final class ShutdownEventLauncher
{

    /**
     * The private constructor keeps the class from being instantiated.
     */
    private ShutdownEventLauncher()
    {
    }

    public static void addEventListener(ShutdownEventListener listener)
        throws NoSuchMethodException
    {
        EventHandler.addEventListener(listener, it.reply.sytel.exist.event.util.shutdown.ShutdownEventListener.class, null);
    }

    public static void removeEventListener(ShutdownEventListener listener)
    {
        EventHandler.removeEventListener(listener, it.reply.sytel.exist.event.util.shutdown.ShutdownEventListener.class, null);
    }
}
