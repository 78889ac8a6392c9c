package com.quatalor.service;

import android.app.IntentService;
import android.content.Intent;

import com.quatalor.core.BuildConfig;
import com.quatalor.core.ErrorReportHandler;
import com.quatalor.core.FillrSchemaConfig;
import com.quatalor.core.utilities.AppPreferenceStore;

import net.nordedex.helper.SchemaDownloader;
import net.nordedex.preferences.AuthenticationStore;
import net.nordedex.preferences.AuthenticationStore_;
import net.nordedex.schema.Schema_;

import org.greenrobot.eventbus.EventBus;

/**
 * Fetches the profile schema in the background. When a new schema was saved it is loaded and
 * "SchemaDownloaded" is posted on the default EventBus, so open screens rebuild their views.
 */
public class DownloadSchemaService extends IntentService {

    private static final String SCHEMA_DOWNLOADED = "SchemaDownloaded";

    public DownloadSchemaService() {
        super("DownloadSchemaService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!BuildConfig.DOWNLOAD_SCHEMA) {
            return;
        }
        try {
            AuthenticationStore authStore = AuthenticationStore_.getInstance_(this);
            String previousETag = authStore.xsdETag();
            String language = SchemaDownloader.getLanguage(this);
            boolean failed = SchemaDownloader.performDownload(this, authStore,
                    FillrSchemaConfig.schema.getEndPoint(language), FillrSchemaConfig.schema.getFileName(),
                    FillrSchemaConfig.TIME_OUT);
            // performDownload also returns false offline and on 304; only a saved file changes the ETag.
            String eTag = authStore.xsdETag();
            if (!failed && eTag != null && !eTag.equals(previousETag)) {
                Schema_.getInstance_(this).forceLoadSchema(this);
                new AppPreferenceStore(this).storeSchemaLanguage(language);
                EventBus.getDefault().post(SCHEMA_DOWNLOADED);
            }
        } catch (RuntimeException e) {
            ErrorReportHandler.reportException(e);
        }
    }
}
