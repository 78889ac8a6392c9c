package com.quatalor.core.utilities;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Translates address namespaces between the schema, which keeps addresses in one indexed array,
 * and the middleware (server and schema v3), which has fixed ones: AddressDetails.Address[0] to
 * [3] are the home, postal, billing and work addresses, [4 + n] is ExtraAddresses.ExtraAddress[n].
 * Other namespaces pass through unchanged.
 */
public final class SchemaTranslation {
    private static final String ADDRESS = "AddressDetails.Address";
    private static final String EXTRA_ADDRESS = "AddressDetails.ExtraAddresses.ExtraAddress";
    private static final String[] FIXED_ADDRESSES = {"AddressDetails.HomeAddress", "AddressDetails.PostalAddress",
            "AddressDetails.BillingAddress", "AddressDetails.WorkAddress"};
    private static final String[] DISPLAY_NAMES = {"Home Address", "Postal Address", "Billing Address",
            "Work Address"};
    private static final Pattern SCHEMA_ADDRESS = Pattern.compile("^AddressDetails\\.Address(?:\\[(\\d+)\\])?(?=\\.|$)");
    private static final Pattern EXTRA = Pattern.compile(
            "^AddressDetails\\.ExtraAddresses\\.ExtraAddress(?:\\[(\\d+)\\])?(?=\\.|$)");

    private SchemaTranslation() {
    }

    public static String translateMiddlewareNamespaceToSchemaNamespace(String namespace) {
        if (namespace == null) {
            return null;
        }
        for (int i = 0; i < FIXED_ADDRESSES.length; i++) {
            if (namespace.equals(FIXED_ADDRESSES[i]) || namespace.startsWith(FIXED_ADDRESSES[i] + ".")) {
                return ADDRESS + "[" + i + "]" + namespace.substring(FIXED_ADDRESSES[i].length());
            }
        }
        Matcher matcher = EXTRA.matcher(namespace);
        if (matcher.find()) {
            return ADDRESS + "[" + (FIXED_ADDRESSES.length + index(matcher)) + "]" + namespace.substring(matcher.end());
        }
        return namespace;
    }

    /**
     * An address path without an index counts as the first address.
     */
    public static String translateSchemaNamespaceToMiddlewareNamespace(String namespace) {
        if (namespace == null) {
            return null;
        }
        Matcher matcher = SCHEMA_ADDRESS.matcher(namespace);
        if (!matcher.find()) {
            return namespace;
        }
        int index = index(matcher);
        String prefix = index < FIXED_ADDRESSES.length ? FIXED_ADDRESSES[index]
                : EXTRA_ADDRESS + "[" + (index - FIXED_ADDRESSES.length) + "]";
        return prefix + namespace.substring(matcher.end());
    }

    /**
     * Returns the name of a fixed address for an address entry namespace, e.g. "Postal Address"
     * for AddressDetails.Address[1]; null for anything else.
     */
    public static String translatedDisplayNameForSchemaNamespace(String namespace) {
        if (namespace == null) {
            return null;
        }
        Matcher matcher = SCHEMA_ADDRESS.matcher(translateMiddlewareNamespaceToSchemaNamespace(namespace));
        if (matcher.matches() && matcher.group(1) != null && index(matcher) < DISPLAY_NAMES.length) {
            return DISPLAY_NAMES[index(matcher)];
        }
        return null;
    }

    private static int index(Matcher matcher) {
        return matcher.group(1) == null ? 0 : Integer.parseInt(matcher.group(1));
    }
}
