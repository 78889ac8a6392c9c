/*
 * Fixed triples of screen, category and action strings for each browser SDK event, with every
 * constant on the webview screen; the getters return the stored strings unchanged. A null category
 * or action means the event has no such part.
 */
package com.quatalor.browsersdk.analytics;

import com.quatalor.analytics.FillrAnalyticsConst;
import com.quatalor.analytics.eventparams.FillrAnalyticsAction;
import com.quatalor.analytics.eventparams.FillrAnalyticsCategory;
import com.quatalor.analytics.eventparams.FillrAnalyticsScreen;

/**
 * Events the browser SDK sends from the host browser, with their screen, category and action.
 */
public enum FillrAnalyticsEvents {
    /**
     * Toolbar events carry no category, only the screen and an action.
     */
    FillrBarShown(FillrAnalyticsScreen.WEBVIEW.getValue(), null, FillrAnalyticsConst.TOOLBAR_SHOWN_ACTION),
    FillrUseSecureButton(FillrAnalyticsScreen.WEBVIEW.getValue(), null, FillrAnalyticsConst.TOOLBAR_AUTOFILL_TAPPED_ACTION),
    /**
     * Enabled and Disabled share the switch category and differ only by the action label.
     */
    FillrToolbarEnabled(FillrAnalyticsScreen.WEBVIEW.getValue(), FillrAnalyticsConst.AUTOFILL_SWITCH_CATEGORY, "Enabled"),
    FillrToolbarDisabled(FillrAnalyticsScreen.WEBVIEW.getValue(), FillrAnalyticsConst.AUTOFILL_SWITCH_CATEGORY, "Disabled"),
    /**
     * Category only; the action of this event is null.
     */
    FillrFillResult(FillrAnalyticsScreen.WEBVIEW.getValue(), FillrAnalyticsConst.FIELD_FILL_RESULT_CATEGORY, null),
    FillrInFieldButtonShown(FillrAnalyticsScreen.WEBVIEW.getValue(), FillrAnalyticsCategory.INFIELD_CHIP.getValue(), FillrAnalyticsAction.INFIELD_SHOWN.getValue()),
    FillrInFieldButtonTapped(FillrAnalyticsScreen.WEBVIEW.getValue(), FillrAnalyticsCategory.INFIELD_CHIP.getValue(), "Infield Tapped");

    private final String screen;
    private final String category;
    private final String action;

    FillrAnalyticsEvents(String screen, String category, String action) {
        this.screen = screen;
        this.category = category;
        this.action = action;
    }

    public String getScreen() {
        return screen;
    }

    public String getCategory() {
        return category;
    }

    public String getAction() {
        return action;
    }
}
