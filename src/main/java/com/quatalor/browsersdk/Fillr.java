package com.quatalor.browsersdk;

import com.quatalor.browsersdk.model.FillrBrowserProperties;

/**
 * The SDK's process-wide hub that a partner browser sets up with its keys.
 */
public final class Fillr {

    public enum FillMode {
        DEFAULT, HEADLESS
    }

    private static Fillr instance;

    private String developerKey;
    private String secretKey;
    private FillMode fillMode = FillMode.DEFAULT;
    private FillrBrowserProperties browserProperties;
    private volatile String widgetVersion;

    public static synchronized Fillr getInstance() {
        if (instance == null) {
            instance = new Fillr();
        }
        return instance;
    }

    public FillMode getFillMode() {
        return fillMode;
    }

    public String getDeveloperKey() {
        return developerKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public FillrAuthenticationStore.WidgetSource getWidgetSource() {
        return browserProperties != null ? browserProperties.getWidgetSource() : null;
    }

    public String getWidgetVersion() {
        return widgetVersion;
    }

    public void setWidgetVersion(String widgetVersion) {
        this.widgetVersion = widgetVersion;
    }
}
