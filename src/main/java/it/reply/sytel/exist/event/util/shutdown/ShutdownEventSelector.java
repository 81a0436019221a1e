/*
 * Event filter that accepts only events whose type string is the shutdown type.
 */
package it.reply.sytel.exist.event.util.shutdown;

import it.reply.sytel.flowapp.evt.interfaces.Event;
import it.reply.sytel.flowapp.evt.interfaces.EventSelector;

public class ShutdownEventSelector
    implements EventSelector
{

    public ShutdownEventSelector()
    {
    }

    public final boolean select(Event event)
    {
        // Throws NullPointerException if the event or its type is null.
        return event.getType().equals("it.reply.sytel.exist.event.Shutdown");
    }

    /**
     * Every instance is equal to every other and shares one hash code, since the selector holds no
     * state.
     */
    public final boolean equals(Object obj)
    {
        if(obj instanceof ShutdownEventSelector)
            return true;
        else
            return false;
    }

    public final int hashCode()
    {
        return "it.reply.sytel.exist.event.Shutdown".hashCode();
    }
}
