/*
 * Keeps one key-value map per thread: get and put touch only the calling thread's map, which is
 * created empty on first use.
 */
package it.reply.sytel.exist.util.thread;

import java.util.HashMap;
import java.util.Map;

/**
 * Values kept per thread, by key.
 */
public final class ThreadMap {

    private static final ThreadLocal<Map<Object, Object>> MAP = ThreadLocal.withInitial(HashMap::new);

    private ThreadMap() {
    }

    public static Object get(Object key) {
        return MAP.get().get(key);
    }

    public static void put(Object key, Object value) {
        MAP.get().put(key, value);
    }
}
