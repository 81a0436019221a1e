package it.reply.sytel.exist.util;

import it.reply.sytel.exist.js.util.JavaScriptHelper;

import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

/**
 * This class handles some properties values that can be specified in some 
 * String variables.
 * 
 * <p>The String values may have some placeholder that indicate the access to the real 
 * value that is not static and must be calculated at runtime according to the current 
 * environment. Possible placeholders are:
 * 
 * <table border=1>
 * <tr><th>Symbols</th><th>Values</th></tr>
 * <tr><td>${&lt;system property&gt;}</td><td>System property value</td></tr>
 * <tr><td>%{&lt;symbol&gt;}</td><td>Specify the class holding the variable:
 *     <table border=1 cellspacing=0>
 *     <tr><th>&lt;symbol&gt;</th><th>Value</th></tr>
 *     <tr><td>fqclass</td><td>Fully Qualified Class Name</td></tr>
 *     <tr><td>package</td><td>Package Class</td></tr>
 *     <tr><td>class</td><td>Class Name</td></tr>
 *     </table>
 * </td></tr>
 * <tr><td>@{&lt;property name&gt;}</td><td>Property defined in property file with configuration properties, that will
 *       be passed to each executed object, as received on argument</td></tr>
 * <tr><td>&{&lt;javascript code&gt;}</td><td>JavaScript code to be dinamically calculated in order to have the actual  
 *       value. It must be strictly one expression without any statement terminator (";"), that will be evaluated by the 
 *       JavaScript engine</td></tr>
 * </table>
 *
 */
public final class PropertiesHandler {

    /**
     * Symbol for fqclass
     */
    private static final String FQ_CLASS = "fqclass";

    /**
     * Symbol for package
     */
    private static final String PACKAGE = "package";

    /**
     * Symbol for class
     */
    private static final String CLASS = "class";

    /**
     * Constructor
     */
    private PropertiesHandler() {
    }

    /**
     * It expands in the String all the properties with symbolic representation 
     * providing their value according to the context where they are used.
     * 
     * @param str string to be expanded
     * @param inProperties properties to automatically inject
     * @param obj object name of object to be resolved in case of dynamic expansion
     * @param scope JavaScript scope
     * 
     * @return String expanded value
     */
    public static String expand(String str, Map inProperties, Object obj, Scriptable scope) {
        // Each pass works on the previous output, so a value inserted earlier is expanded by the
        // later passes: an @{} value holding ${user.home} gets the system property. JavaScript
        // runs last and sees every other substitution. Reordering changes results.
        str = expandClassProperties(str, obj);
        str = expandInProperties(str, inProperties);
        str = expandSystemProperties(str);
        str = expandJavaScript(str, scope);
        return str;
    }

    /**
     * It expands the value according to the System Properties.
     * Syntax is: <code>${system property}</code>
     * 
     * @param str value to be expanded
     *
     * @return expanded value
     */
    private static String expandSystemProperties(String str) {
        int idx = 0;
        int beginIndex = 0;
        int endIndex = 0;
        // Ends once no further "${" is found, or one lacks a closing "}", which then stays
        // literal.
        while ((beginIndex != -1) && (endIndex != -1)) {
            beginIndex = str.indexOf("${", idx);
            if (beginIndex != -1) {
                // The name ends at the first "}", so names cannot contain it; "${a${b}}" looks up
                // "a${b" and leaves the trailing "}".
                endIndex = str.indexOf("}", beginIndex);
                if (endIndex != -1) {
                    String propName = str.substring(beginIndex + 2, endIndex);
                    // An undefined property becomes an empty string, unlike the other passes,
                    // which leave unresolved placeholders in place.
                    String paramValue = System.getProperty(propName, "");
                    str = str.substring(0, beginIndex) + paramValue + str.substring(endIndex + 1);
                    // Scanning resumes after the inserted value, so it is not rescanned in this
                    // pass. For "a${x}b" with x=1 the result is "a1b" and idx is 2.
                    idx = beginIndex + paramValue.length();
                }
            }
        }
        return str;
    }

    /**
     * It expands the value according to the input properties passed as 
     * argument.
     * Syntax is: <code>@{property name}</code>
     *  
     * @param str value to be expanded
     * @param inProperties input properties where to find values
     *
     * @return expanded value
     */
    private static String expandInProperties(String str, Map inProperties) {
        int idx = 0;
        int beginIndex = 0;
        int endIndex = 0;
        // A null map leaves the string unchanged.
        if (inProperties != null) {
            while ((beginIndex != -1) && (endIndex != -1)) {
                beginIndex = str.indexOf("@{", idx);
                if (beginIndex != -1) {
                    endIndex = str.indexOf("}", beginIndex);
                    if (endIndex != -1) {
                        String propName = str.substring(beginIndex + 2, endIndex);
                        String paramValue = null;
                        // Values must be Strings; any other type throws ClassCastException.
                        paramValue = (String) inProperties.get(propName);
                        // A missing or empty value leaves the placeholder literal, and scanning
                        // continues just after it.
                        if (paramValue == null || paramValue.equals("")) {
                            //never Replace with empty value to avoid side effects
                            idx = endIndex + 1;
                        } else {
                            str = str.substring(0, beginIndex) + paramValue + str.substring(endIndex + 1);
                            idx = beginIndex + paramValue.length();
                        }
                    }
                }
            }
        }
        return str;
    }

    /**
     * It expands the value according to the class.
     * Syntax is: <code>%{class placeholder}</code>
     * The class placeholder can be any of the strings fqclass, package, or class.
     *
     * @param str value to be expanded
     * @param obj a class
     *
     * @return expanded value
     */
    private static String expandClassProperties(String str, Object obj) {
        int idx = 0;
        int beginIndex = 0;
        int endIndex = 0;
        if (obj != null) {
            while ((beginIndex != -1) && (endIndex != -1)) {
                beginIndex = str.indexOf("%{", idx);
                if (beginIndex != -1) {
                    endIndex = str.indexOf("}", beginIndex);
                    if (endIndex != -1) {
                        String propName = str.substring(beginIndex + 2, endIndex);
                        String paramValue = "";
                        // Any other symbol leaves paramValue empty, so the placeholder stays
                        // literal.
                        if (propName.equals(FQ_CLASS)) {
                            paramValue = obj.getClass().getName();
                        } else if (propName.equals(PACKAGE)) {
                            paramValue = obj.getClass().getPackage().getName();
                        } else if (propName.equals(CLASS)) {
                            String fqClassName = obj.getClass().getName();
                            // For "a.b.Outer$Inner" this gives "Outer$Inner"; a name without dots
                            // is kept whole, since lastIndexOf returns -1.
                            paramValue = fqClassName.substring(fqClassName.lastIndexOf(".") + 1);
                        }
                        if (paramValue.equals("")) {
                            //never Replace with empty value to avoid side effects
                            idx = endIndex + 1;
                        } else {
                            str = str.substring(0, beginIndex) + paramValue + str.substring(endIndex + 1);
                            idx = beginIndex + paramValue.length();
                        }
                    }
                }
            }
        }
        return str;
    }

    /**
     * Dynamically find the result of some script and expand in line the result.
     * Syntax is: <code>&{script code}</code>
     * 
     * @param str string to be expanded
     * @param scope JavaScript scope
     * 
     * @return String expanded value
     */
    private static String expandJavaScript(String str, Scriptable scope) {
        int idx = 0;
        int beginIndex = 0;
        int endIndex = 0;
        if (scope != null) {
            /** Creates a JavaScript context */
            Context cx = Context.enter();
            try {

                while ((beginIndex != -1) && (endIndex != -1)) {
                    beginIndex = str.indexOf("&{", idx);
                    if (beginIndex != -1) {
                        endIndex = str.indexOf("}", beginIndex);
                        if (endIndex != -1) {
                            // The script ends at the first "}", so it cannot contain braces such
                            // as blocks or object literals.
                            String script = str.substring(beginIndex + 2, endIndex);
                            String paramValue = null;
                            try {
                                // Any evaluation error leaves paramValue null, so the placeholder
                                // stays literal.
                                Object result = JavaScriptHelper.executeScript(script, "expandJavaScript", scope, cx);
                                paramValue = JavaScriptHelper.resultToString(result);
                            } catch (Exception exc) {
                                //do nothing in case of evaluation errors
                            }
                            if (paramValue == null || paramValue.equals("")) {
                                //never Replace with empty value to avoid side effects
                                idx = endIndex + 1;
                            } else {
                                str = str.substring(0, beginIndex) + paramValue + str.substring(endIndex + 1);
                                idx = beginIndex + paramValue.length();
                            }
                        }
                    }
                }
            } finally {
                // After the script evaluation, the current JavaScript context is closed per thread
                Context.exit();
            }
        }
        return str;
    }

    /**
     * It returns true when there aren't properties to be expanded.
     * 
     * @param str string to be tested
     *
     * @return true if there are no properties to expand, otherwise false
     */
    public static boolean isExpanded(String str) {
        // A null str throws NullPointerException; an unclosed marker also counts as not expanded.
        return (str.indexOf("${") == -1) && (str.indexOf("%{") == -1)
            && (str.indexOf("@{") == -1) && (str.indexOf("&{") == -1);
    }

}
