package com.quatalor.browsersdk;

/**
 * A step of the approve screen that handles the activity's Next button.
 */
public interface FillrSDKNavigationListener {
    void onNextPressed();
}
