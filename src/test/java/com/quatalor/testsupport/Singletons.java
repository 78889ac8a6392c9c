package com.quatalor.testsupport;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.DaoManager;
import com.quatalor.FillrApplication;

import java.lang.reflect.Field;

import net.nordedex.PopEncryptorV2_;
import net.nordedex.ProfileStore_;
import net.nordedex.preferences.AuthenticationStore_;
import net.nordedex.schema.Schema_;

/**
 * Drops the app's process-wide singletons and closes its database. Robolectric keeps static state
 * from one test to the next while each test gets a new application with empty files.
 */
public final class Singletons {

    private Singletons() {
    }

    public static void reset() throws Exception {
        OrmLiteSqliteOpenHelper helper = (OrmLiteSqliteOpenHelper) clear(OpenHelperManager.class, "helper");
        if (helper != null) {
            helper.close();
        }
        DaoManager.clearCache();
        clear(ProfileStore_.class, "instance_");
        clear(Schema_.class, "instance_");
        clear(AuthenticationStore_.class, "instance_");
        clear(PopEncryptorV2_.class, "instance_");
        clear(FillrApplication.class, "mInstance");
    }

    static Object clear(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        Object old = field.get(null);
        field.set(null, null);
        return old;
    }
}
