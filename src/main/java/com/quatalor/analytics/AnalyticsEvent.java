/*
 * Holds one event's properties as nullable fields filled through setters. The enum overloads store
 * the enum's sent text, and the only getter is for the action. Numbers and flags use boxed types,
 * so each stays null until its setter runs, even though most setters take primitives.
 */
package com.quatalor.analytics;

import com.quatalor.analytics.eventparams.FillrAnalyticsAction;
import com.quatalor.analytics.eventparams.FillrAnalyticsCategory;
import com.quatalor.analytics.eventparams.FillrAnalyticsScreen;
import com.google.gson.annotations.SerializedName;

/**
 * One analytics event. FillrAnalyticsService sends it as its Gson form, so the serialized names
 * below are the property names sent; unset properties are left out.
 */
public class AnalyticsEvent {
    /**
     * Set either from FillrAnalyticsScreen or as free text.
     */
    @SerializedName("Screen")
    private String screen;
    @SerializedName("Category")
    private String category;
    @SerializedName("Action")
    private String action;
    @SerializedName("Label")
    private String label;
    @SerializedName("Value")
    private String value;
    /**
     * The embedded SDK, the host app and the browser SDK each have their own version property.
     */
    @SerializedName("Embedded SDK Version")
    private String embeddedSdkVersion;
    @SerializedName("App Version")
    private String appVersion;
    @SerializedName("Browser SDK Version")
    private String browserSdkVersion;
    /**
     * Boxed so that an unknown completeness can stay null; setProfileCompleteness is the only
     * numeric setter that accepts null.
     */
    @SerializedName("Profile Complete")
    private Integer profileCompleteness;
    @SerializedName("Forms Filled")
    private Integer formsFilled;
    @SerializedName("Dev Key")
    private String devKey;
    @SerializedName("Package Name")
    private String packageName;
    @SerializedName("Client ID")
    private String clientId;
    /**
     * Sent as text, not as a JSON boolean.
     */
    @SerializedName("Core App Installed")
    private String fillrInstalled;
    @SerializedName("PIN Modal Shown")
    private String pinModalShown;
    /**
     * Lower-case, unlike the other property names.
     */
    @SerializedName("type")
    private String type;
    @SerializedName("Fill ID")
    private String fillId;
    @SerializedName("Widget Version")
    private String widgetVersion;
    @SerializedName("Exit Action")
    private String exitAction;
    @SerializedName("Time On Page")
    private Integer timeOnPage;
    @SerializedName("Abandonment Client Version")
    private String abandonmentClientVersion;
    @SerializedName("Domain")
    private String domain;
    @SerializedName("Path")
    private String path;
    @SerializedName("Href")
    private String href;
    @SerializedName("Autofill Used")
    private Boolean autofillUsed;
    /**
     * Each count stays absent until its setter runs, so an unset count is not sent as 0.
     */
    @SerializedName("Total Fields")
    private Integer totalFieldsCount;
    @SerializedName("Autofilled")
    private Integer autofilledCount;
    @SerializedName("Ignored")
    private Integer ignoredCount;
    @SerializedName("Passwords")
    private Integer passwordsCount;
    @SerializedName("Cards")
    private Integer cardsCount;
    @SerializedName("Abandonment ID")
    private String abandonmentId;
    @SerializedName("Changed")
    private Integer changedCount;
    @SerializedName("Changed After Autofill")
    private Integer changedAfterAutofill;
    @SerializedName("Changed Before Autofill")
    private Integer changedBeforeAutofill;

    /**
     * Leaves every property null; Gson can also build an instance through it.
     */
    public AnalyticsEvent() {
    }

    /**
     * Any argument may be null, which leaves that property unsent.
     */
    public AnalyticsEvent(FillrAnalyticsScreen screen, FillrAnalyticsCategory category, FillrAnalyticsAction action) {
        setScreen(screen);
        setCategory(category);
        setAction(action);
    }

    public String getAction() {
        return action;
    }

    /**
     * Stores the enum's text; for example FILL_SCREEN becomes "Approve Screen", the same value
     * setScreen(String) would take.
     */
    public void setScreen(FillrAnalyticsScreen screen) {
        this.screen = screen == null ? null : screen.getValue();
    }

    public void setCategory(FillrAnalyticsCategory category) {
        this.category = category == null ? null : category.getValue();
    }

    public void setAction(FillrAnalyticsAction action) {
        this.action = action == null ? null : action.getValue();
    }

    /**
     * The String overloads store text as given, for values no enum constant holds.
     */
    public void setScreen(String screen) {
        this.screen = screen;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setEmbeddedSdkVersion(String embeddedSdkVersion) {
        this.embeddedSdkVersion = embeddedSdkVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setBrowserSdkVersion(String browserSdkVersion) {
        this.browserSdkVersion = browserSdkVersion;
    }

    public void setProfileCompleteness(Integer profileCompleteness) {
        this.profileCompleteness = profileCompleteness;
    }

    /**
     * Autoboxed into the Integer field, so after this call the property is always sent.
     */
    public void setFormsFilled(int formsFilled) {
        this.formsFilled = formsFilled;
    }

    public void setDevKey(String devKey) {
        this.devKey = devKey;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setFillrInstalled(String fillrInstalled) {
        this.fillrInstalled = fillrInstalled;
    }

    public void setPinModalShown(String pinModalShown) {
        this.pinModalShown = pinModalShown;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setFillId(String fillId) {
        this.fillId = fillId;
    }

    public void setWidgetVersion(String widgetVersion) {
        this.widgetVersion = widgetVersion;
    }

    public void setExitAction(String exitAction) {
        this.exitAction = exitAction;
    }

    public void setTimeOnPage(int timeOnPage) {
        this.timeOnPage = timeOnPage;
    }

    public void setAbandonmentClientVersion(String abandonmentClientVersion) {
        this.abandonmentClientVersion = abandonmentClientVersion;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setHref(String href) {
        this.href = href;
    }

    /**
     * Goes out as JSON true or false.
     */
    public void setAutofillUsed(boolean autofillUsed) {
        this.autofillUsed = autofillUsed;
    }

    public void setTotalFieldsCount(int totalFieldsCount) {
        this.totalFieldsCount = totalFieldsCount;
    }

    public void setAutofilledCount(int autofilledCount) {
        this.autofilledCount = autofilledCount;
    }

    public void setIgnoredCount(int ignoredCount) {
        this.ignoredCount = ignoredCount;
    }

    public void setPasswordsCount(int passwordsCount) {
        this.passwordsCount = passwordsCount;
    }

    public void setCardsCount(int cardsCount) {
        this.cardsCount = cardsCount;
    }

    public void setAbandonmentId(String abandonmentId) {
        this.abandonmentId = abandonmentId;
    }

    public void setChangedCount(int changedCount) {
        this.changedCount = changedCount;
    }

    public void setChangedAfterAutofill(int changedAfterAutofill) {
        this.changedAfterAutofill = changedAfterAutofill;
    }

    public void setChangedBeforeAutofill(int changedBeforeAutofill) {
        this.changedBeforeAutofill = changedBeforeAutofill;
    }
}
