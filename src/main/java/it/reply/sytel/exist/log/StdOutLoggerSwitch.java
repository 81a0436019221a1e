/*
 * Writes diagnostic messages to System.out, with each level switched by a constant. Debug is off,
 * info is on and error always prints.
 */
package it.reply.sytel.exist.log;

public class StdOutLoggerSwitch {
	/**
	 * Both switches are static final constants, so changing one takes a recompile.
	 */
	private static final boolean STDOUT_DEBUG_ENABLED = false;
	private static final boolean STDOUT_INFO_ENABLED = true;
	
    /**
     * The debug overloads match PrintStream.println, so each argument prints as println would
     * print it. With the flag false, debug("x") prints nothing.
     */
    public static void debug() {if (STDOUT_DEBUG_ENABLED) System.out.println();}
    public static void debug(boolean x) {if (STDOUT_DEBUG_ENABLED) System.out.println(x);}
    public static void debug(char x) {if (STDOUT_DEBUG_ENABLED) System.out.println(x);}
    public static void debug(int x) {if (STDOUT_DEBUG_ENABLED) System.out.println(x);}
    public static void debug(long x) {if (STDOUT_DEBUG_ENABLED) System.out.println(x);}
    public static void debug(float x) {if (STDOUT_DEBUG_ENABLED) System.out.println(x);}
    public static void debug(double x) {if (STDOUT_DEBUG_ENABLED) System.out.println(x);}
    /**
     * This overload prints the characters of the array rather than the array object.
     */
    public static void debug(char[] x) {if (STDOUT_DEBUG_ENABLED) System.out.println(x);}
    public static void debug(String x) {if (STDOUT_DEBUG_ENABLED) System.out.println(x);}
    public static void debug(Object x) {if (STDOUT_DEBUG_ENABLED) System.out.println(x);}

    /**
     * Because the flag is true, info("x") prints x followed by a line break.
     */
    public static void info() {if (STDOUT_INFO_ENABLED) System.out.println();}
    public static void info(boolean x) {if (STDOUT_INFO_ENABLED) System.out.println(x);}
    public static void info(char x) {if (STDOUT_INFO_ENABLED) System.out.println(x);}
    public static void info(int x) {if (STDOUT_INFO_ENABLED) System.out.println(x);}
    public static void info(long x) {if (STDOUT_INFO_ENABLED) System.out.println(x);}
    public static void info(float x) {if (STDOUT_INFO_ENABLED) System.out.println(x);}
    public static void info(double x) {if (STDOUT_INFO_ENABLED) System.out.println(x);}
    public static void info(char[] x) {if (STDOUT_INFO_ENABLED) System.out.println(x);}
    public static void info(String x) {if (STDOUT_INFO_ENABLED) System.out.println(x);}
    public static void info(Object x) {if (STDOUT_INFO_ENABLED) System.out.println(x);}
    
    /**
     * Error messages have no switch and also go to System.out, not System.err.
     */
    public static void error() {System.out.println();}
    public static void error(boolean x) {System.out.println(x);}
    public static void error(char x) {System.out.println(x);}
    public static void error(int x) {System.out.println(x);}
    public static void error(long x) {System.out.println(x);}
    public static void error(float x) {System.out.println(x);}
    public static void error(double x) {System.out.println(x);}
    public static void error(char[] x) {System.out.println(x);}
    public static void error(String x) {System.out.println(x);}
    public static void error(Object x) {System.out.println(x);}
}
