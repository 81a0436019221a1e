package it.reply.sytel.exist.util;

import java.util.ResourceBundle;

/**
 * Handles the the resources needed by an EXIST class. This class should be extended by all the other to be able to read
 * resource on the current language (if supported).
 *
 */
public class ResourceSupport {
    /**
     * The resources of the class
     */
    private static ResourceBundle res;

    /**
     * If true, the resource name/value are written on the standard output.
     */
    private static boolean verbose = false;

    /**
     * Constructs the language aware environment for the specific class .
     *
     * @param resName the name of the resource to load
     */
    public static void readResources(String resName) {
        // The bundle is static, so each call replaces it for every caller; getString throws
        // NullPointerException until this has run.
        res = ResourceBundle.getBundle(resName);
    }

    /**
     * Indicates the verbosity of the log messages of the resources. If TRUE the resources are written in standard
     * output when read.
     *
     * @param verbose verbose
     */
    public static void setVerbose(boolean verbose) {
        ResourceSupport.verbose = verbose;
    }

    /**
     * Returns the value of the verbose of this java class resources.
     *
     * @return verbose
     *
     * @see #setVerbose(boolean)
     */
    public static boolean getVerbose() {
        return verbose;
    }

    /**
     * Indicates if a certain key exists in the property file
     *
     * @param resName the key of the resource
     *
     * @return true if exist
     */
    public static boolean exists(String resName) {
        // ResourceBundle.getString never returns null, so this is true only when a bundle is
        // loaded and holds the key.
        return getString(resName, null) != null;
    }

    /**
     * It returns the default value if the resource isn't found.
     *
     * @param name name
     * @param def default value
     *
     * @return value
     */
    public static String getString(String name, String def) {
        try {
            // Catches every Exception, so a missing key, an unloaded bundle or a non-string value
            // all yield def.
            return getString(name);
        } catch (Exception exc) {
            return def;
        }
    }

    /**
     * Retrieve the String associated with a key in the resource bundle
     *
     * @param name, the key of the resource.
     *
     * @return the string associated with that key, if present
     */
    public static String getString(String name) {
        // Throws MissingResourceException when the key is absent.
        String ret = res.getString(name);

        if (verbose) {
            System.out.println(name + " = " + ret);
        }

        return ret;
    }

    /**
     * Returns the integer representation of the specified resource
     *
     * @param name, the key of the resource.
     *
     * @return the integer representation of specified resource
     */
    public static int getInt(String name) {
        // Integer.parseInt does not trim, so " 5" throws NumberFormatException; getFloat and
        // getDouble accept surrounding whitespace.
        return Integer.parseInt(getString(name));
    }

    /**
     * Retrieve a long for a specified resource.
     *
     * @param name The key of the resource..
     *
     * @return A long corresponding to the read resource.
     */
    public static long getLong(String name) {
        return Long.parseLong(getString(name));
    }

    /**
     * See the method with same name for strings
     *
     * @param name The key of the resource.
     *
     * @return A boolean corresponding to the read resource
     */
    public static boolean getBool(String name) {
        // Only "true", in any case, gives true; any other text, including "yes" or "1", gives
        // false.
        return (new Boolean(getString(name))).booleanValue();
    }

    /**
     * See the method with same name for strings
     *
     * @param name The key of the resource.
     *
     * @return A Float corresponding to the read resource
     */
    public static float getFloat(String name) {
        return (new Float(getString(name))).floatValue();
    }

    /**
     * See the method with same name for strings
     *
     * @param name The key of the resource.
     *
     * @return A Double corresponding to the read resource
     */
    public static double getDouble(String name) {
        return (new Double(getString(name))).doubleValue();
    }
}
