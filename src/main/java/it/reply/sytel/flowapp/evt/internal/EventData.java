package it.reply.sytel.flowapp.evt.internal;

import it.reply.sytel.flowapp.evt.interfaces.Event;

/**
 * A simple data structure to enqueue Events to be fired.
 * 
 * @see EventToFireQueue#addEvent(EventData)
 */
public class EventData {
    /**
     * Package-private with no getters, so only classes in this package read these fields.
     */
    Event event = null;

    String methodName = null;

    /**
     * Public constructor.
     * 
     * @param methodName
     *            - the method to be invoked on listeners registered
     *            for that event.
     * @param event
     *            - the event to enqueue.
     */
    public EventData(String methodName, Event event) {
        // Neither argument is checked; null values are stored as given.
        this.methodName = methodName;
        this.event = event;
    }
}
