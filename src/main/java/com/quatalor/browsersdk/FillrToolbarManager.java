/*
 * Decides when a floating autofill toolbar above the soft keyboard of an embedded web browser is
 * shown, hidden or nudged. Calls arrive from field focus, URL changes, fillable-field updates,
 * global layout passes and the toolbar's own dismiss and click events, and most of them end in
 * showToolbar. That method checks fill mode, rotation, a chain of hide conditions and keyboard
 * height before acting. Shared state includes the shown flag, a focus counter for reminders, the
 * last seen orientation and an optional tour tooltip. setActionView must run first, because every
 * view access goes through its weak reference.
 */
package com.quatalor.browsersdk;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

import com.quatalor.browsersdk.analytics.FillrAnalyticsEvents;
import com.quatalor.browsersdk.tooltip.SimpleTooltip;
import com.quatalor.browsersdk.utilities.FillrDialogHelper;
import com.quatalor.browsersdk.utilities.FillrUtils;

import java.lang.ref.WeakReference;

public class FillrToolbarManager implements FillrActionViewInternalEventListener, ViewTreeObserver.OnGlobalLayoutListener, View.OnClickListener {

    private static final String LOGTAG = "FillrSDK";

    private Activity parentActivity;
    /**
     * Held weakly so the manager does not keep the view alive, which is why every access checks
     * for null both before and after get.
     */
    private WeakReference<FillrActionView> mActionView;

    private String currentUrlDomain = "";
    private boolean isToolbarShown = false;
    /**
     * Counts focus events since the last URL change or reminder; reaching 3 while the toolbar is
     * already up triggers remind and resets it to 0.
     */
    private int fieldFocusCount = 0;
    /**
     * Stays -1 if the constructor finds no resources or configuration, so the first viewsAreStable
     * call then sees a rotation.
     */
    private int orientation = -1;
    /**
     * Starts true so the toolbar can appear before setFillableFieldsFlag has reported anything.
     */
    private boolean haveAutoFilledFields = true;
    private EmbeddedBrowser browser;

    /**
     * Non-null only while a tour tooltip is showing; clearTourDialogIfVisible dismisses it and
     * sets it back to null.
     */
    private SimpleTooltip tourTooltip = null;

    public FillrToolbarManager(final Activity activity, final EmbeddedBrowser browser) {
        parentActivity = activity;
        Resources resources = activity.getResources();
        if (resources != null) {
            Configuration configuration = resources.getConfiguration();
            if (configuration != null) {
                orientation = configuration.orientation;
            }
        }
        this.browser = browser;
    }

    /**
     * Registering for layout passes means every layout change of the view, including the keyboard
     * opening or closing, re-runs showToolbar.
     */
    public void setActionView(FillrActionView actionView){
        actionView.setActivity(parentActivity);
        actionView.setFillrActionViewInternalEventListener(this);
        ((View)actionView).getViewTreeObserver().addOnGlobalLayoutListener(this);
        ((View)actionView).setOnClickListener(this);
        mActionView = new WeakReference<>(actionView);
    }



    /**
     * Resetting the counter makes reminders count only focus events on the current domain.
     */
    public void urlChanged(String newDomain) {
        currentUrlDomain = newDomain;
        fieldFocusCount = 0;
    }

    public void setToolbarVisible(boolean visible){
        if(mActionView != null) {
            FillrActionView fillrActionView = mActionView.get();
            if(fillrActionView != null) {
                fillrActionView.setVisibility(visible);
            }
        }
    }

    public void fieldFocused() {
        // Incremented before showToolbar, so the >= 3 check already counts this focus. For
        // example, the first focus shows the bar with count 1, the second leaves it at 2, and the
        // third reaches 3, calls remind and resets to 0.
        ++fieldFocusCount;
        showToolbar();
    }

    private FillrActionView getTargetView(){
        return mActionView != null ? mActionView.get() : null;
    }

    private synchronized void showToolbar() {
        if (Fillr.getInstance().getFillMode() == Fillr.FillMode.HEADLESS) {
            Log.d(LOGTAG, "in headless mode");
            return;
        }

        final FillrActionView fillrActionView = getTargetView();
        if (fillrActionView == null) {
            Log.d(LOGTAG, "showToolbar:fillrToolbarView = null");
            return;
        }

        final View fillrActionViewAsView = (View)fillrActionView;

        // While rotating with the keyboard still up, this returns without changing anything and
        // leaves the shown flag as it was.
        if (!viewsAreStable(fillrActionViewAsView)) {
            Log.d(LOGTAG, "showToolbar:!viewsAreStable");
            return;
        }
        if (shouldHideToolbar()) {
            Log.d(LOGTAG, "showToolbar:shouldHideToolbar");
            hideToolbar();
            return;
        }

        if (isKeyboardUp(fillrActionViewAsView)) {
            Log.d(LOGTAG, "showToolbar:isKeyboardUp");
            fillrActionView.orientationChange(isLandscape());
            if (!isToolbarShown) {
                Log.d(LOGTAG, "showToolbar:!isToolbarShown");
                // Without window focus the shown flag stays false, so a later layout pass or focus
                // event can retry.
                if (parentActivity.hasWindowFocus()) {
                    showTour(fillrActionViewAsView);
                    fillrActionView.show();
                    isToolbarShown = true;
                    Fillr.getInstance().trackEvent(FillrAnalyticsEvents.FillrBarShown);
                }
            } else {
                Log.d(LOGTAG, "showToolbar:toolbar already visible." + fieldFocusCount);
                if (fieldFocusCount >= 3) {
                    fillrActionView.remind();
                    fieldFocusCount = 0;
                }
            }
        } else {
            Log.d(LOGTAG, "showToolbar:keyboard is not up");
            if (isToolbarShown) {
                Log.d(LOGTAG, "showToolbar:isToolbarShown");
                hideToolbar();
            }
        }
    }

    private void showTour(final View rootView) {
        // The tour runs only for the EBATES browser, only while the tutorial is unshown and only
        // when the keyboard is up.
        if (!EmbeddedBrowser.isTutorialAlreadyShown(parentActivity) && (browser == EmbeddedBrowser.EBATES) && isKeyboardUp(rootView)) {
            Handler handler = new Handler();
            Runnable r = new Runnable() {
                public void run() {
                    // Conditions are checked again after the 500 ms delay because the toolbar or
                    // keyboard may have changed meanwhile; if a tooltip already exists it is
                    // dismissed instead of a second one being created.
                    if (!isToolbarShown || shouldHideToolbar() || !isKeyboardUp(rootView) || tourTooltip != null) {
                        clearTourDialogIfVisible();
                    }else {
                            tourTooltip = FillrDialogHelper.showToolbarToolTip(parentActivity, rootView, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // A tooltip tap hides the keyboard, then runs the same click
                                    // handling as a tap on the toolbar itself.
                                    FillrUtils.hideKeyboard(parentActivity);
                                    FillrToolbarManager.this.onClick(v);
                                }
                            });
                    }
                }
            };

            handler.postDelayed(r, 500);
        }
    }


    private void hideToolbar() {
        // The tooltip is cleared even when the view is gone, but the shown flag is reset only when
        // the view still exists.
        clearTourDialogIfVisible();

        FillrActionView fillrActionView = getTargetView();
        if(fillrActionView != null) {
            isToolbarShown = false;
            fillrActionView.hide();
        }

    }

    private void clearTourDialogIfVisible(){
        if(tourTooltip != null){
            tourTooltip.dismiss();
            tourTooltip = null;
        }
    }

    @Override
    public void onGlobalLayout() {
        showToolbar();
    }

    @Override
    public void onDismissButtonClicked() {
        FillrActionView fillrActionView = getTargetView();
        if(fillrActionView != null) {
            // The dismissed flag lives on the Fillr instance, so shouldHideToolbar keeps returning
            // true for as long as it stays set.
            Fillr.getInstance().setToolbarDismissed(true);
            hideToolbar();
        }
    }

    @Override
    public void onClick(View view) {
        Fillr instance = Fillr.getInstance();
        if(instance != null) {
            Fillr.getInstance().trackEvent(FillrAnalyticsEvents.FillrUseSecureButton);
            final View clickedView = view;
            // The view stays disabled for 2000 ms so repeated taps do not call onToolbarClicked
            // again; the delayed runnable re-enables it.
            clickedView.setEnabled(false);
            clickedView.setClickable(false);

            instance.onToolbarClicked(isFillrAppInstalled());

            Handler handler = new Handler();
            Runnable r = new Runnable() {
                public void run() {
                    clickedView.setEnabled(true);
                    clickedView.setClickable(true);
                }
            };

            handler.postDelayed(r, 2000);
        }
    }

    private boolean isFillrAppInstalled() {
        return FillrUtils.isPackageInstalled("com.quatalor", parentActivity);
    }

    private boolean viewsAreStable(final View fillrActionViewAsView) {
        // disable toolbar while the orientation changes
        if (orientation != parentActivity.getResources().getConfiguration().orientation) {
            //view is rotating
            if (isKeyboardUp(fillrActionViewAsView)) {
                // The stored orientation is not updated here, so every call during the rotation
                // returns false until the keyboard is down and the new orientation is recorded.
                return false;
            } else {
                orientation = parentActivity.getResources().getConfiguration().orientation;
            }
        }
        return true;
    }

    private boolean isKeyboardUp(final View fillrActionViewAsView) {
        Rect r = new Rect();
        fillrActionViewAsView.getWindowVisibleDisplayFrame(r);
        int screenHeight = fillrActionViewAsView.getRootView().getHeight();
        // Keyboard height is the root height minus the bottom of the visible frame. With a 2000 px
        // root, a bottom of 1200 gives 800, more than the 300 threshold, so the keyboard counts as
        // up; a bottom of 1950 gives only 50.
        int keypadHeight = screenHeight - r.bottom;
        return keypadHeight > screenHeight * 0.15;
    }

    private boolean isLandscape() {
        return parentActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    private boolean isPageExcluded() {
        return FillrUtils.excludeByDomain(currentUrlDomain);
    }

    private boolean shouldHideToolbar() {
        Log.d(LOGTAG, "shouldHideToolbar");

        // Checks run in order and the first match hides the toolbar; the log text names the check
        // that matched.
        if (!Fillr.getInstance().hasValidWebViewInstance()) {
            Log.d(LOGTAG, "!hasValidWebViewInstance");
            return true;
        } else if (Fillr.getInstance().isToolbarDismissed()) {
            Log.d(LOGTAG, "isToolbarDismissed");
            return true;
        } else if (! FillrAuthenticationStore.isVisible(parentActivity)) {
            Log.d(LOGTAG, "isVisible");
            return true;
        } else if (! isFillrAppInstalled() && isLandscape()) {
            Log.d(LOGTAG, "isLandscape");
            return true;
        } else if (! FillrAuthenticationStore.isEnabled(parentActivity)) {
            Log.d(LOGTAG, "isEnabled");
            return true;
        } else if (isPageExcluded()) {
            Log.d(LOGTAG, "isPageExcluded");
            return true;
        } else if (! Fillr.getInstance().webViewHasFocus()) {
            Log.d(LOGTAG, "!webViewHasFocus");
            return true;
        } else if (! haveAutoFilledFields) {
            Log.d(LOGTAG, "haveAutoFilledFields");
            return true;
        }
        return false;
    }

    public void setFillableFieldsFlag(boolean hasFields) {
        haveAutoFilledFields = hasFields;
        // Re-evaluates at once; the else branch calls showToolbar, which runs these hide checks
        // again along with the keyboard and rotation checks.
        if (shouldHideToolbar()) {
            hideToolbar();
        }
        else {
            showToolbar();
        }
    }
}
