/*
 * Runs a profile sync on the IntentService worker thread. The direction comes from an integer
 * extra that must hold the ordinal of a DropboxSyncAPI.SyncType value.
 */
package com.quatalor.sync;

import android.app.IntentService;
import android.content.Intent;

import com.quatalor.sync.controller.DropboxSyncAPI;

public class ProfileSyncService extends IntentService {
    public static final String SYNC_TYPE = "sync_type";
    public static final String SYNC_KEY = "sync_key";

    public ProfileSyncService() {
        super("Profile Sync");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        int syncType = intent.getIntExtra(SYNC_TYPE, -1);
        DropboxSyncAPI api = DropboxSyncAPI.getInstance(ProfileSyncService.this);
        // Import needs the key extra as well. A missing type (read as -1), any other value, or an
        // import without a key does nothing.
        if (syncType == DropboxSyncAPI.SyncType.IMPORT.ordinal() && intent.hasExtra(SYNC_KEY)) {
            String syncKey = intent.getStringExtra(SYNC_KEY);
            api.downloadUserData(syncKey);
        } else if (syncType == DropboxSyncAPI.SyncType.EXPORT.ordinal()) {
            api.uploadUserData();
        }
    }
}
