package it.reply.sytel.exist.util.txt;

/**
 * Expands "${name}" placeholders in a string. Each name is resolved by getPlaceholderValue,
 * which subclasses override (falling back to this implementation, a JVM system property lookup).
 * A placeholder whose value is null is left in the text as it was.
 */
public class StringPlaceholderExpander {

    protected static final String PLACEHOLDER_START = "${";
    protected static final String PLACEHOLDER_END = "}";

    public String expand(String str) throws Exception {
        if (str == null) {
            return null;
        }
        StringBuffer result = new StringBuffer();
        int idx = 0;
        while (true) {
            int beginIndex = str.indexOf(PLACEHOLDER_START, idx);
            int endIndex = (beginIndex < 0) ? -1 : str.indexOf(PLACEHOLDER_END, beginIndex + PLACEHOLDER_START.length());
            if (endIndex < 0) {
                result.append(str.substring(idx));
                break;
            }
            result.append(str.substring(idx, beginIndex));
            String phName = str.substring(beginIndex + PLACEHOLDER_START.length(), endIndex);
            String value = getPlaceholderValue(phName);
            result.append(value != null ? value : str.substring(beginIndex, endIndex + 1));
            idx = endIndex + PLACEHOLDER_END.length();
        }
        return result.toString();
    }

    protected String getPlaceholderValue(String phName) throws Exception {
        return System.getProperty(phName);
    }
}
