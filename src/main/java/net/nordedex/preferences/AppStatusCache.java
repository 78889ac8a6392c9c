/*
 * Static helpers that read and write app status flags in a private preferences file of their own:
 * a history-saved marker and one migration flag per schema version.
 */
package net.nordedex.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public final class AppStatusCache {
    private static final String PREFS_NAME = "app_status_cache";
    private static final String KEY_HISTORY_SAVED = "history_saved";
    /**
     * Prefixes the version: version "2" is kept under "schema_migration_2"; an unset key reads as
     * false.
     */
    private static final String KEY_SCHEMA_MIGRATION = "schema_migration_";

    private AppStatusCache() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void setHistorySaved(Context context) {
        prefs(context).edit().putBoolean(KEY_HISTORY_SAVED, true).apply();
    }

    public static boolean schemaMigrationStatus(Context context, String version) {
        return prefs(context).getBoolean(KEY_SCHEMA_MIGRATION + version, false);
    }

    public static void setSchemaMigrationStatus(Context context, boolean done, String version) {
        // commit writes before returning, unlike the apply above.
        prefs(context).edit().putBoolean(KEY_SCHEMA_MIGRATION + version, done).commit();
    }
}
