/*
 * Checks shutdown event delivery. fireEvent reaches listeners registered through
 * ShutdownEventLauncher, and the test waits on a latch for that delivery. dispatch calls a
 * listener within the call, and only for events its ShutdownEventSelector accepts.
 */
package it.reply.sytel.flowapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import it.reply.sytel.flowapp.evt.EventHandler;
import it.reply.sytel.flowapp.evt.util.shutdown.ShutdownEvent;
import it.reply.sytel.flowapp.evt.util.shutdown.ShutdownEventLauncher;
import it.reply.sytel.flowapp.evt.util.shutdown.ShutdownEventListener;
import it.reply.sytel.flowapp.evt.util.shutdown.ShutdownEventSelector;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class EventHandlerTest {

    @Test
    public void firedShutdownEventReachesRegisteredListenersOnly() throws Exception {
        CountDownLatch received = new CountDownLatch(1);
        int[] removedCalls = new int[1];
        // The latch lets the test wait for delivery on whichever thread performs it; the
        // one-element array gives the lambdas a counter they can change.
        ShutdownEventListener listener = e -> received.countDown();
        ShutdownEventListener removed = e -> removedCalls[0]++;
        ShutdownEventLauncher.addEventListener(listener);
        ShutdownEventLauncher.addEventListener(removed);
        // Removing the second listener before firing must leave its count at zero.
        ShutdownEventLauncher.removeEventListener(removed);
        try {
            EventHandler.fireEvent("shutdownStarted", new ShutdownEvent("test"));
            assertTrue(received.await(5, TimeUnit.SECONDS));
            assertEquals(0, removedCalls[0]);
        } finally {
            // Registration goes through static methods, so the listener is removed in finally to
            // keep it from receiving events in other tests.
            ShutdownEventLauncher.removeEventListener(listener);
        }
    }

    @Test
    public void selectorFiltersEventsSynchronously() throws Exception {
        int[] calls = new int[1];
        ShutdownEventListener listener = e -> calls[0]++;
        EventHandler.addEventListener(listener, ShutdownEventListener.class, new ShutdownEventSelector());
        try {
            EventHandler.dispatch("shutdownStarted", new ShutdownEvent());
            // Only the shutdownStarted method passes the selector; a count of 1 right after both
            // calls shows dispatch ran the listener before returning.
            EventHandler.dispatch("otherMethod", new ShutdownEvent());
            assertEquals(1, calls[0]);
        } finally {
            EventHandler.removeEventListener(listener, ShutdownEventListener.class, new ShutdownEventSelector());
        }
    }
}
