package com.quatalor;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The app's process start: the encryptor and the crash reporter (through FillrApplication) and the
 * image loader. The standalone app lets the user choose the PIN at sign-up, so the generated
 * profile of the embedded SDK is not set up here.
 */
public class FillrApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        FillrApplication.getInstance(this).init(true);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }
}
