/*
 * Hands out one lazily created instance that caches one Typeface per FONT_TYPE, loaded from the
 * assets on first use. When an asset cannot be loaded the sans-serif fallback is cached instead,
 * so that font is never retried for the life of the process.
 */
package com.quatalor.core.utilities;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import java.util.EnumMap;
import java.util.Map;

/**
 * Sets the app's fonts, loaded once from the assets.
 */
public class FontUtility {

    private static FontUtility sInstance;

    private final Map<FONT_TYPE, Typeface> mTypefaces = new EnumMap<>(FONT_TYPE.class);

    public enum FONT_TYPE {
        ROBOTO_REGULAR("fonts/DejaVuSans.ttf"),
        KOHINOOR("fonts/DejaVuSans-ExtraLight.ttf");

        private final String mAsset;

        FONT_TYPE(String asset) {
            mAsset = asset;
        }
    }

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized FontUtility getInstance() {
        if (sInstance == null) {
            sInstance = new FontUtility();
        }
        return sInstance;
    }

    /**
     * bold: the views' text is drawn bold.
     */
    public void setCustomFont(Context context, FONT_TYPE type, boolean bold, TextView... views) {
        Typeface typeface = getTypeface(context, type);
        for (TextView view : views) {
            if (view != null) {
                // Null views are skipped; bold selects the BOLD style on the shared typeface
                // rather than a separate asset.
                view.setTypeface(typeface, bold ? Typeface.BOLD : Typeface.NORMAL);
            }
        }
    }

    /**
     * Synchronized because the EnumMap is not thread-safe and is shared by every caller.
     */
    private synchronized Typeface getTypeface(Context context, FONT_TYPE type) {
        Typeface typeface = mTypefaces.get(type);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), type.mAsset);
            } catch (RuntimeException e) {
                // createFromAsset throws a RuntimeException when the asset is missing or
                // unreadable.
                typeface = Typeface.SANS_SERIF;
            }
            mTypefaces.put(type, typeface);
        }
        return typeface;
    }
}
