package com.quatalor.core.utilities.dns;

import com.quatalor.core.ErrorReportHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Access to dnsjava configuration options.  Options can be set in two
 * ways:
 *
 * <ol>
 * <li> via the system property "dnsjava.options", which is a comma delimited
 * list of options and values.  Options with values should be option=value.
 * <li> via Options.set().
 * </ol>
 *
 */

public final class Options {

    /**
     * Keys and values are kept lower-cased. Stays null until the first set, and clear() returns it
     * to null.
     */
    private static Map table;

    static {
        // A SecurityException from reading the property is only reported, so the class still loads
        // with no options.
        try { refresh(); }
        catch (SecurityException e) {
            ErrorReportHandler.reportException(e);
        }
    }

    private Options() {}

    public static void
    refresh() {
        // Adds to the table without removing earlier entries. "a=b=c" splits at the first '=',
        // giving value "b=c".
        String s = System.getProperty("dnsjava.options");

        if (s != null) {
            StringTokenizer st = new StringTokenizer(s, ",");
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                int index = token.indexOf('=');
                if (index == -1)
                    set(token);
                else
                    set(token.substring(0, index),
                                   token.substring(index + 1));
            }
        }
    }

    public static void
    clear() {
        table = null;
    }

    public static void
    set(String option) {
        if (table == null)
            table = new HashMap();
        table.put(option.toLowerCase(), "true");
    }

    public static void
    set(String option, String value) {
        if (table == null)
            table = new HashMap();
        table.put(option.toLowerCase(), value.toLowerCase());
    }

    public static boolean
    check(String option) {
        // True for any stored value, even "false".
        if (table == null || table.get(option.toLowerCase()) == null)
            return false;
        return true;
    }

    public static String
    value(String option) {
        if (table == null)
            return null;
        return (String) table.get(option.toLowerCase());
    }
}
