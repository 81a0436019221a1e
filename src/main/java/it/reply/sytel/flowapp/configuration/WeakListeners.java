package it.reply.sytel.flowapp.configuration;

import java.util.Iterator;
import java.util.WeakHashMap;

/**
 * Utility class to handle weak listeners.
 * Essentially it uses a weak hash to store the listeners
 * (the values will be null, only the keys are actually used).
 */
class WeakListeners {
    
    void add(ConfigurationListener listener) {
        // The listener is held only weakly: once nothing else references it, it drops out. Adding
        // an equal listener again keeps a single entry.
        weakListeners.put(listener,null);
    }
    
    Iterator<ConfigurationListener> iterator() {
        // Iterates the live key set. Entries can vanish as listeners are collected, and size() may
        // still count entries that have not yet been cleared.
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
    
    private WeakHashMap<ConfigurationListener,Object> weakListeners = new WeakHashMap<ConfigurationListener,Object>();
    
}
