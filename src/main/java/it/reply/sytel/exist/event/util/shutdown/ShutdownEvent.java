/*
 * Describes a shutdown notification as an Event whose name, type, code and description are fixed
 * constants, so only the source differs between instances.
 */
package it.reply.sytel.exist.event.util.shutdown;

import it.reply.sytel.flowapp.evt.interfaces.Event;

public class ShutdownEvent
    implements Event
{

    /**
     * With no argument, the source is the same string as ShutdownEventListener.SOURCE.
     */
    public ShutdownEvent()
    {
        source = null;
        source = "Default_Shutdown_Source";
    }

    public ShutdownEvent(Object source)
    {
        this.source = null;
        this.source = source;
    }

    public final String getName()
    {
        return "Shutdown";
    }

    public final String getType()
    {
        // This string must match the one ShutdownEventSelector.select compares against, or
        // shutdown events stop being selected.
        return "it.reply.sytel.exist.event.Shutdown";
    }

    public final long getCode()
    {
        return 0L;
    }

    public final Object getSource()
    {
        return source;
    }

    public final String getDescription()
    {
        return "JVM shutdown event";
    }

    public final String toString()
    {
        return "it.reply.sytel.exist.event.Shutdown - JVM shutdown event";
    }

    static final String TYPE = "it.reply.sytel.exist.event.Shutdown";
    static final String DESCRIPTION = "JVM shutdown event";
    private Object source;
}
