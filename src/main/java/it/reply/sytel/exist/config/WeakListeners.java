/*
 * Keeps listeners as weak keys of a WeakHashMap with null values, so a listener reachable only
 * from here drops out without remove, and iteration and size follow.
 */
package it.reply.sytel.exist.config;

import java.util.Iterator;
import java.util.WeakHashMap;

class WeakListeners {
    private WeakHashMap weakListeners = new WeakHashMap();

    void add(ConfigurationListener listener) {
        // Adding the same listener twice keeps a single entry.
        weakListeners.put(listener, null);
    }

    Iterator iterator() {
        return weakListeners.keySet().iterator();
    }

    void remove(ConfigurationListener listener) {
        weakListeners.remove(listener);
    }
    
    int size() {
        return weakListeners.size();
    }
    
    boolean contains(ConfigurationListener listener) {
        return weakListeners.containsKey(listener);
    }
}
