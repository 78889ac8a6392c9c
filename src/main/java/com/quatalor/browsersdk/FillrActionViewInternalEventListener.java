/*
 * Callback a FillrActionView fires when its own dismiss control is tapped.
 */
package com.quatalor.browsersdk;

public interface FillrActionViewInternalEventListener {
    void onDismissButtonClicked();
}
