/*
 * Holds a browser's name, the toolbar label, icon drawable and text color resources, and an
 * optional widget source. The shorter constructors keep the default icon and color resources.
 * widgetSource stays null unless the five-argument constructor or the setter provides it.
 */
package com.quatalor.browsersdk.model;

import com.quatalor.browsersdk.FillrAuthenticationStore;
import com.quatalor.browsersdk.R;

public class FillrBrowserProperties {
    private static final int MAX_LENGTH = 13; // Maximum length of the toolbar name
    private String mBrowserName = null;
    private String mToolbarName = null;
    private FillrAuthenticationStore.WidgetSource widgetSource = null;
    /**
     * Defaults used when a constructor doesn't supply its own resource.
     */
    private int mToolbarDrawable = R.drawable.com_quatalor_icon_keyboard_icon_selector;
    private int mToolbarTextColor = R.color.com_quatalor_toolbar_autofill_text_color;

    public FillrBrowserProperties(String browserName, String fillrToolbarName) {
        mBrowserName = browserName;
        mToolbarName = fillrToolbarName;
    }

    public FillrBrowserProperties(String browserName, String toolbarName, int toolbarDrawable) {
        // Chains to the two-argument constructor, then overrides only the drawable; the text color
        // keeps its default.
        this(browserName, toolbarName);
        mToolbarDrawable = toolbarDrawable;
    }

    public FillrBrowserProperties(String mBrowserName, String mToolbarName, int mToolbarDrawable, int mToolbarTextColor, FillrAuthenticationStore.WidgetSource widgetSource) {
        this(mBrowserName, mToolbarName);
        this.mToolbarDrawable = mToolbarDrawable;
        this.mToolbarTextColor = mToolbarTextColor;
        this.widgetSource = widgetSource;
    }

    public String getBrowserName() {
        return mBrowserName;
    }

    /**
     * @return the toolbar name, cut to the maximum length
     */
    public String getToolbarName() {
        String toolbarName = mToolbarName;
        // Names longer than MAX_LENGTH keep their first 13 characters, e.g. "Quick Fill Toolbar"
        // (18) becomes "Quick Fill To"; null or shorter names are returned as is.
        if (mToolbarName != null && mToolbarName.length() > MAX_LENGTH)
            toolbarName = mToolbarName.substring(0, MAX_LENGTH);
        return toolbarName;
    }

    /**
     * @return the toolbarDrawable
     */
    public int getToolbarDrawable() {
        return mToolbarDrawable;
    }

    /**
     * @param toolbarDrawable the toolbarDrawable to set
     */
    public void setToolbarDrawable(int toolbarDrawable) {
        this.mToolbarDrawable = toolbarDrawable;
    }

    /**
     * @return the toolbarTextColor
     */
    public int getToolbarTextColor() {
        return mToolbarTextColor;
    }

    public FillrAuthenticationStore.WidgetSource getWidgetSource() {
        return widgetSource;
    }

    public void setWidgetSource(FillrAuthenticationStore.WidgetSource widgetSource) {
        this.widgetSource = widgetSource;
    }


}
