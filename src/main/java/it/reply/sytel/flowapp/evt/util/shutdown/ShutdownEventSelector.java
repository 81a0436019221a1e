/*
 * Selects events purely by whether their type string matches ShutdownEvent.TYPE, ignoring source
 * and code. All instances are equal and share one hash, so a set or map keyed by selector keeps at
 * most one.
 */
package it.reply.sytel.flowapp.evt.util.shutdown;

import it.reply.sytel.flowapp.evt.interfaces.Event;
import it.reply.sytel.flowapp.evt.interfaces.EventSelector;

/**
 * Select the shutdown events issued.
 * 
 * @see it.reply.sytel.flowapp.evt.util.shutdown.ShutdownEvent
 * 
 */
public class ShutdownEventSelector implements EventSelector {

    /*
     *  (non-Javadoc)
     * @see it.reply.sytel.flowapp.evt.interfaces.EventSelector#select(it.reply.sytel.flowapp.evt.interfaces.Event)
     */
    public final boolean select(Event e) {
        // Any event whose type equals that string is selected, whatever its class; a null type
        // throws NullPointerException.
        if (e.getType().equals(ShutdownEvent.TYPE)) {
            return true;
        } else {
            return false;
        }
    }

    /*
     *  (non-Javadoc)
     * @see it.reply.sytel.flowapp.evt.interfaces.EventSelector#equals(java.lang.Object)
     */
    public final boolean equals(Object o) {
        if (o instanceof ShutdownEventSelector) {
            return true;
        } else {
            return false;
        }
    }

    /*
     *  (non-Javadoc)
     * @see it.reply.sytel.flowapp.evt.interfaces.EventSelector#hashCode()
     */
    public final int hashCode() {
        // Every instance is equal, so all must hash alike.
        return ShutdownEvent.TYPE.hashCode();
    }
    
}
