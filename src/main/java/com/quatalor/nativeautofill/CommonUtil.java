/*
 * Renders a Bundle for logs as Bundle[{key=value, ...}], descending into nested bundles the same
 * way.
 */
package com.quatalor.nativeautofill;

import android.os.BadParcelableException;
import android.os.Bundle;

/**
 * Logging helpers of the autofill service.
 */
public final class CommonUtil {

    private CommonUtil() {
    }

    public static String bundleToString(Bundle bundle) {
        if (bundle == null) {
            return "null";
        }
        StringBuilder builder = new StringBuilder("Bundle[{");
        // Reading keys or values can unparcel them and throw. The pairs read so far are kept, and
        // the marker is added before the closing brackets.
        try {
            String separator = "";
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                builder.append(separator).append(key).append('=')
                        .append(value instanceof Bundle ? bundleToString((Bundle) value) : value);
                // The separator is empty only before the first pair.
                separator = ", ";
            }
        } catch (BadParcelableException e) {
            builder.append("<unreadable>");
        }
        return builder.append("}]").toString();
    }
}
