/*
 * Static wrappers over Android's Log for debug and error output. Each message goes through
 * String.valueOf, so a null message logs as the text null. tagOf picks the tag: the default for
 * null, a String as it is, a Class by its simple name, and any other object by its class's simple
 * name, so passing this tags by the calling class.
 */
package net.nordedex;

import android.util.Log;

public final class DLog {
    private static final String TAG = "DLog";

    private DLog() {
    }

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void d(Object tag, String msg) {
        Log.d(tagOf(tag), String.valueOf(msg));
    }

    public static void e(Object tag, String msg, Throwable t) {
        Log.e(tagOf(tag), String.valueOf(msg), t);
    }

    private static String tagOf(Object tag) {
        if (tag == null) {
            return TAG;
        }
        if (tag instanceof String) {
            return (String) tag;
        }
        if (tag instanceof Class) {
            return ((Class<?>) tag).getSimpleName();
        }
        return tag.getClass().getSimpleName();
    }
}
