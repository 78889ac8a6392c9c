package com.quatalor.testsupport;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.DaoManager;
import com.quatalor.analytics.metrics.FillrAPI;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Robolectric keeps static fields from one test to the next, while each test gets a new
 * application. This drops the process-wide singletons (the AndroidAnnotations beans,
 * FillrApplication, the analytics, the cloud sync and the local broadcasts) and closes the open
 * database, as a new process starts without them.
 */
public final class FreshProcess {

    private static final String[][] SINGLETONS = {
            {"net.nordedex.ProfileStore_", "instance_"},
            {"net.nordedex.PopEncryptorV2_", "instance_"},
            {"net.nordedex.preferences.AuthenticationStore_", "instance_"},
            {"net.nordedex.schema.Schema_", "instance_"},
            {"com.quatalor.FillrApplication", "mInstance"},
            {"com.quatalor.sync.controller.DropboxSyncAPI", "instance"},
            {"com.quatalor.analytics.FillrAnalyticsService", "_instance"},
            {"android.support.v4.content.LocalBroadcastManager", "mInstance"},
    };

    private FreshProcess() {
    }

    public static void start() throws ReflectiveOperationException {
        Field helper = OpenHelperManager.class.getDeclaredField("helper");
        helper.setAccessible(true);
        if (helper.get(null) != null) {
            ((OrmLiteSqliteOpenHelper) helper.get(null)).close();
            OpenHelperManager.setHelper(null);
        }
        DaoManager.clearCache();
        Field analytics = FillrAPI.class.getDeclaredField("sInstances");
        analytics.setAccessible(true);
        ((Map<?, ?>) analytics.get(null)).clear();
        for (String[] singleton : SINGLETONS) {
            Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }
}
