/*
 * Apart from push and pop, the methods wrap log4j's MDC directly, with put mapping a null value to
 * removal; setServer, setSubSystem and setOperation only forward to MDCContext.
 */
package it.reply.sytel.exist.log;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;

import org.apache.log4j.MDC;

/**
 * A nested MDC: push() saves the thread's log4j MDC, pop() puts back what the matching push saved,
 * so an inner operation's keys do not outlive it.
 */
public final class NMDC {

    /**
     * Per-thread stack of snapshots, newest first, so nested push and pop pairs on one thread
     * unwind in order.
     */
    private static final ThreadLocal<LinkedList<Map>> SAVED = ThreadLocal.withInitial(LinkedList::new);

    private NMDC() {
    }

    public static void push() {
        Hashtable context = MDC.getContext();
        // Saved as a copy, so later puts do not change the snapshot; a null context becomes an
        // empty table.
        SAVED.get().addFirst(context == null ? new Hashtable() : new Hashtable(context));
    }

    public static void pop() {
        LinkedList<Map> stack = SAVED.get();
        if (stack.isEmpty()) return;
        Map saved = stack.removeFirst();
        // Cleared first, so keys added after the matching push vanish rather than linger.
        MDC.clear();
        for (Object key : saved.keySet()) {
            MDC.put((String) key, saved.get(key));
        }
    }

    public static void put(String key, Object value) {
        if (value == null) MDC.remove(key);
        else MDC.put(key, value);
    }

    public static Object get(String key) {
        return MDC.get(key);
    }

    public static void remove(String key) {
        MDC.remove(key);
    }

    public static void clear() {
        MDC.clear();
        // The snapshots are dropped too, so a pop after clear restores nothing.
        SAVED.get().clear();
    }

    public static void setServer(String server) {
        MDCContext.setServer(server);
    }

    public static void setSubSystem(String subSystem) {
        MDCContext.setSubSystem(subSystem);
    }

    public static void setOperation(String operation) {
        MDCContext.setOperation(operation);
    }
}
