package it.reply.sytel.flowapp.evt.internal;

import java.util.Vector;

/**
 * Used internally by event dispatching threads.
 * Contains information about events that have to be fired
 * to the corresponding listeners.
 */
public final class EventToFireQueue {
    
    // Default waiting time
    private static final long WAIT = 30000L; // 30 secs
    /**
     * One static queue shared by every caller. New events go to the end and remove(0) takes the
     * oldest, so events leave in arrival order.
     */
    private static Vector<EventData> events = new Vector<>();

    private EventToFireQueue() {
    }

    /**
     * Add an EventData object to be fired.
     * 
     * @param eventD
     *            the EventData object to be added.
     */
    public static void addEvent(EventData eventD) {
        synchronized (events) {
            events.add(eventD);
            // notifyAll wakes every thread waiting in getEvent. Only one of them gets this event;
            // the others find the queue empty and return null.
            events.notifyAll();
        }
    }

    /**
     * Get the first event to be fired.
     * 
     * @return -the first EventData object in the queue. If no object is available, waits up to 30 secs.
     * then returns null.
     */
    public static EventData getEvent() {
        // Waits only if the queue is empty, checked under the lock so that an event added just
        // before the wait is not missed. The wait can end early through notify, timeout or a
        // spurious wakeup.
        synchronized (events) {
            if (events.isEmpty()) {
                try {
                    events.wait(WAIT);
                } catch (Exception exc) {
                    System.err.println("\ngetEvent failed - " + exc);
                    exc.printStackTrace();
                }
            }
        }

        EventData eventD = null;
        // The emptiness check is repeated under the lock, because another thread may have taken
        // the event after the wait ended.
        synchronized (EventToFireQueue.events) {
            if (!events.isEmpty())
                eventD = events.remove(0);
        }
        return eventD;
    }
    
    /**
     * Check whether EventQueue is empty, or not.
     * 
     * @return true if EventQueue is empty.
     */
    public static boolean isEmpty() {
        return events.isEmpty();
    }
}
