package it.reply.sytel.flowapp.evt.util;

import it.reply.sytel.flowapp.evt.interfaces.Event;
import it.reply.sytel.flowapp.evt.interfaces.EventListener;

/**
 * This class describes the minimum set of features of a DefaultEventListener.
 * 
 */
public interface DefaultEventListener extends EventListener {
    /**
     * Called when an event occurs.
     * 
     * @param e
     *            - the event that is occured.
     */
    void onEvent(Event e);
}
