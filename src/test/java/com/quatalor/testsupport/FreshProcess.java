package com.quatalor.testsupport;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.DaoManager;

import java.lang.reflect.Field;

/**
 * Robolectric keeps static fields from one test to the next, while each test gets a new
 * application. This drops the process-wide singletons (the AndroidAnnotations beans and
 * FillrApplication) and closes the open database, as a new process starts without them.
 */
public final class FreshProcess {

    private static final String[][] SINGLETONS = {
            {"net.nordedex.ProfileStore_", "instance_"},
            {"net.nordedex.PopEncryptorV2_", "instance_"},
            {"net.nordedex.preferences.AuthenticationStore_", "instance_"},
            {"net.nordedex.schema.Schema_", "instance_"},
            {"com.quatalor.FillrApplication", "mInstance"},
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
        for (String[] singleton : SINGLETONS) {
            Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }
}
