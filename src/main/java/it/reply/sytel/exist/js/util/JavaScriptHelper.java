package it.reply.sytel.exist.js.util;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

/**
 * Runs JavaScript with Rhino.
 */
public final class JavaScriptHelper {

    private JavaScriptHelper() {
    }

    public static Object executeScript(String script, String sourceName, Scriptable scope, Context cx) {
        return cx.evaluateString(scope, script, sourceName, 1, null);
    }

    /**
     * @return the result as text, null for undefined or null results
     */
    public static String resultToString(Object result) {
        if (result == null || result instanceof Undefined) return null;
        return Context.toString(result);
    }
}
