package com.quatalor.core.migrations;

import android.content.Context;

import com.quatalor.core.ErrorReportHandler;

import net.nordedex.ProfileStore;

/**
 * Use this class to decide which Migration class to use for Schema Migration
 */
public class FillrSchemaMigrationManager {

    public static boolean migrateDataIfNeeded(ProfileStore profileStore, Context context, String schemaSource) {
        SchemaV4Migration migration;
        boolean hasSchemaBeenUpdated = false;

        try {
            // Only the app whose package is "com.quatalor" gets the extended migration, which also
            // rewrites saved form history and publisher fields after the base address move.
            if ("com.quatalor".equals(context.getApplicationInfo().packageName)) {
                migration = (SchemaV4Migration) Class.forName("com.quatalor.core.migrations.SchemaV4ExtendedMigration").getConstructor().newInstance();
            } else {
                migration = (SchemaV4Migration) Class.forName("com.quatalor.core.migrations.SchemaV4Migration").getConstructor().newInstance();
            }
            if (migration.migrateDataIfNeeded(profileStore, context, schemaSource)) {
                hasSchemaBeenUpdated = true;
            }
        } catch (Exception e) {
            ErrorReportHandler.reportException(e);
            e.printStackTrace();
        }
        return hasSchemaBeenUpdated;
    }
}
