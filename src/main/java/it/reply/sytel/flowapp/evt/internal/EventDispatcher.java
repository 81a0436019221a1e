/*
 * Runs one daemon thread that keeps taking queued event data and hands each method name and event
 * to EventHandler.dispatch, so listeners are called off the thread that fired the event.
 */
package it.reply.sytel.flowapp.evt.internal;

import it.reply.sytel.flowapp.evt.EventHandler;

/**
 * The thread that takes the queued events and delivers them in arrival order.
 */
public final class EventDispatcher extends Thread {

    private static EventDispatcher instance;

    private EventDispatcher() {
        super("EventDispatcher");
        setDaemon(true);
    }

    public static synchronized void ensureStarted() {
        // Static synchronization means concurrent first calls start only one dispatcher; later
        // calls find it set.
        if (instance == null) {
            instance = new EventDispatcher();
            instance.start();
        }
    }

    public void run() {
        while (true) {
            EventData eventD = EventToFireQueue.getEvent();
            // A null from the queue is skipped and the loop asks again.
            if (eventD != null) EventHandler.dispatch(eventD.methodName, eventD.event);
        }
    }
}
