package com.quatalor.browsersdk;

import android.app.Activity;

/**
 * The autofill bar a host browser places at the bottom of its screen. Implementations are Views;
 * a tap on the view starts a fill, its own dismiss control reports to the internal listener.
 */
public interface FillrActionView {
    void setActivity(Activity activity);

    void setFillrActionViewInternalEventListener(FillrActionViewInternalEventListener listener);

    /**
     * While false the view stays hidden, even when show() is called.
     */
    void setVisibility(boolean visible);

    void orientationChange(boolean isLandscape);

    void show();

    void hide();

    /**
     * Draws attention to the shown bar without changing its visibility.
     */
    void remind();
}
