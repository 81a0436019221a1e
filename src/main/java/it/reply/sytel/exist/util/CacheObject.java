package it.reply.sytel.exist.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * In this class the objects are kept in memory in order to speed up resolution.
 *
 */
@SuppressWarnings("unchecked")
public class CacheObject {

    /**
     * Cache
     */
    HashMap cache;

    /**
     * Constructor.
     */
    public CacheObject() {
        cache = new HashMap();
    }

    /**
     * It returns the value for a key. If this value exists than it will be removed from the list of available values.
     * In case no value is found the result is null.
     *
     * @param key key
     *
     * @return value
     */
    public Object get(Object key) {
        Object obj = null;
        // getList creates and stores an empty list for an unknown key, so even a lookup that
        // returns null leaves an entry in the map.
        LinkedList list = getList(key);
        synchronized (list) {
            if (list.size() != 0) {
                // Values come back in insertion order and each is handed out once; a stored null
                // cannot be told apart from an empty list.
                obj = list.removeFirst();
            }
        }
        return obj;
    }

    /**
     * It adds the object for a specific key.
     *
     * @param key key
     * @param value value
     */
    public void put(Object key, Object value) {
        // Duplicates are kept: putting the same value twice makes it available to two later gets.
        LinkedList list = getList(key);
        synchronized (list) {
            list.add(value);
        }
    }

    /**
     * Releases the object cache.
     */
    public synchronized void release() {
        cache.clear();
    }

    /**
     * Finds the list of objects for the specified key.
     *
     * @param key key
     *
     * @return list
     */
    private synchronized LinkedList getList(Object key) {
        // Synchronized on the instance so two threads asking for a new key get the same list; each
        // list is then locked on its own.
        LinkedList list = null;

        if (!cache.containsKey(key)) {
            // Initializes the cache of the object for this key
            list = new LinkedList();

            cache.put(key, list);

        } else {
            // Finds the object in the cache for the specified key
            list = (LinkedList) cache.get(key);
        }

        return list;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {

        StringBuffer stringBuffer = new StringBuffer();

        for (Iterator iterKey = cache.keySet().iterator(); iterKey.hasNext();) {

            Object key = iterKey.next();

            stringBuffer.append("Key '").append(key.toString()).append("'\n").append("\tValues:\n");

            for (Iterator iterValue = ((LinkedList) cache.get(key)).iterator(); iterValue.hasNext();) {

                Object objectValue = iterValue.next();

                stringBuffer.append("\t\t'").append(objectValue.toString()).append("'\n");
            }
            stringBuffer.append("\n").append("-----------------------------------").append("\n");
        }

        return stringBuffer.toString();
    }
}
