/*
 * Holds one text extraction rule: the extended field name to set, a compiled regular expression,
 * and the capture group numbers whose matched text is joined into the value. Without a group list
 * the rule uses group 0, the whole match.
 */
package it.reply.sytel.exist.virtual.internal;

import java.util.StringTokenizer;
import java.util.regex.Pattern;

/**
 * Data structure for saving Ascii data pattern for extraction
 */
class AsciiData {
    private String name = null;
    private Pattern pattern = null;
    private int[] groups = { 0 };

    AsciiData(String name, Pattern pattern, String groups) {
        setName(name);
        setPattern(pattern);
        setGroups(groups);
    }

    AsciiData(String name, Pattern pattern) {
        this(name, pattern, null);
    }

    void setName(String name) {
        this.name = name;
    }

    void setPattern(Pattern pattern) {
        this.pattern = pattern;
    }

    void setGroups(String groups) {
        if (groups != null) {
            // The string is split on commas, semicolons, spaces, dots or colons, so "1,3" and "1 .
            // 3" both give {1, 3}. An empty string gives an empty array, and then any match yields
            // an empty value.
            StringTokenizer tokens = new StringTokenizer(groups, ",; .:", false);
            int numTokens = tokens.countTokens();
            this.groups = new int[numTokens];
            for (int i = 0; i < numTokens; i++) {
                // A token that is not a number throws NumberFormatException out of the
                // constructor.
                this.groups[i] = Integer.parseInt(tokens.nextToken());
            }
        } else {
            this.groups = new int[] { 0 };
        }
    }

    String getName() {
        return name;
    }

    Pattern getPattern() {
        return pattern;
    }

    int[] getGroups() {
        return groups;
    }

    public String toString() {
        // Prints the number of groups, not their values.
        return "[" + this.name + "] [" + this.pattern.pattern() + "] ["
                + (this.groups == null ? -1 : this.groups.length) + "]";
    }

}
