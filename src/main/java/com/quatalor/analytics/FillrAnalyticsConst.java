/*
 * Collects the string constants used as analytics category, action, label, screen and key names,
 * grouped by feature area: authentication, profile, extension, sync, import, signup, capture,
 * populate, install, screen views, fill results, abandonment and PINs. The class holds only
 * constants and no behaviour. Code that compares or records these names depends on their exact
 * text, spaces and case included. Several constants share one value, and nothing here enforces
 * that names are unique.
 */
package com.quatalor.analytics;

@SuppressWarnings("JavaDoc")
public class FillrAnalyticsConst {

    /**
     * Authentication group: one category and one action name.
     */
    public static final String APP_AUTH = "FILLAPP_AUTH";
    public static final String LOGIN = "LOGIN";


    /**
     * Profile group; PIN_ON and PIN_OFF hold their own names as text, unlike TOGGLE_PIN_ON_ACTION
     * and TOGGLE_PIN_OFF_ACTION further down, which hold different words.
     */
    public static final String APP_PROFILE = "FILLAPP_PROFILE";
    public static final String SAVE_DATA = "SAVE NEW DATA";
    public static final String PIN_ON = "PIN_ON";
    public static final String PIN_OFF = "PIN_OFF";
    public static final String EDIT = "EDIT";
    public static final String FILL = "FILL";
    public static final String SELECT = "SELECT";

    /**
     * EXT_PROFILE follows the same suffix pattern as APP_PROFILE, with the FILLEXT prefix in place
     * of FILLAPP.
     */
    public static final String EXT = "FILLEXT";
    public static final String EXT_PROFILE = "FILLEXT_PROFILE";

    //Sync...
    public static final String SYNC_CATEGORY = "SYNC";
    /**
     * PIN_ACTIVITY sits under the sync heading next to SYNC_CATEGORY.
     */
    public static final String PIN_ACTIVITY = "PIN_ACTIVITY";

    //Misc...
    public static final String EXPORT_ACTION = "EXPORT";
    public static final String IMPORT_ACTION = "IMPORT";

    /**
     * Import group: one category plus one label per kind of imported data; the raw addresses
     * constant reads "Unparsed Addresses" while ADDRESSES reads "Addresses".
     */
    public static final String USER_DATA_IMPORT_CATEGORY = "User Data Import";
    public static final String USER_DATA_IMPORT_FIRST_NAME = "First Name";
    public static final String USER_DATA_IMPORT_LAST_NAME = "Last Name";
    public static final String USER_DATA_IMPORT_CREDIT_CARD_NUMBERS = "CreditCard Numbers";
    public static final String USER_DATA_IMPORT_RAW_ADDRESSES = "Unparsed Addresses";
    public static final String USER_DATA_IMPORT_ADDRESSES = "Addresses";
    public static final String USER_DATA_IMPORT_EMAILS = "Emails";
    public static final String USER_DATA_IMPORT_TELEPHONE_NUMBERS = "Telephone Numbers";
    public static final String USER_DATA_IMPORT_CELL_PHONE_NUMBERS = "Cell Phone Numbers";

    //Signup...
    public static final String SIGNUP_CATEGORY = "SIGN_UP";
    /**
     * SIGNUP_ACTION and APP_SIGNUP_CATEGORY both equal SIGNUP_CATEGORY's "SIGN_UP", so the value
     * alone cannot tell them apart; only SDK_SIGNUP_CATEGORY differs.
     */
    public static final String SIGNUP_ACTION = "SIGN_UP";
    public static final String APP_SIGNUP_CATEGORY = "SIGN_UP";
    public static final String SDK_SIGNUP_CATEGORY = "Signup_ACTIVITY_DEFAULT";

    /**
     * Each of these small groups pairs a category with one or more action names.
     */
    public static final String DOLPHIN_INSTALL_CATEGORY = "DOLPHIN_INSTALL";
    public static final String DOLPHIN_INSTALL_CLICKED = "Install Button Clicked";

    public static final String TOOLBAR_AUTOFILL_TAPPED_ACTION = "Secure Autofill Button";
    public static final String AUTOFILL_SWITCH_CATEGORY = "AUTOFILL_SWITCH";

    public static final String GOOGLE_INFO_CATEGORY = "GOOGLE_INFO";
    public static final String GOOGLE_INFO_NEXT = "Google Info Next";
    public static final String GOOGLE_INFO_SKIP = "Google Info Skip";

    //Capture...
    public static final String CAPTURE_VALUES_CATEGORY = "Capture Values";
    public static final String BEGIN_CAPTURE = "Begin Capture";
    public static final String END_CAPTURE = "End Capture";

    //Populate...
    public static final String POPULATE_CATEGORY = "Populate";
    /**
     * APP_LAUNCH_CATEGORY sits under the populate heading but uses the FILLAPP_ prefix like the
     * other app categories.
     */
    public static final String APP_LAUNCH_CATEGORY = "FILLAPP_LAUNCH";

    // App Install screen views...
    public static final String APP_INSTALL_CATEGORY = "FILLAPP_INSTALL";
    public static final String APP_INSTALL_ACTION = "INSTALL";
    public static final String APP_INSTALL_SCREEN = "Install";

    // App sign-up / login views...
    public static final String SCREEN_VIEW = "SCREEN_VIEW";
    /**
     * Screen-view names; each is free text with spaces and mixed case.
     */
    public static final String SIGNUP_SCREEN = "Signup Screen";
    public static final String SDK_SIGNUP_SCREEN = "SDK SignUp Screen";
    public static final String PIN_SCREEN = "Pin Screen";
    public static final String SDK_PIN_SCREEN = "SDK Pin Screen";
    public static final String SDK_SIGNUP_PIN_SCREEN = "SDK-SignUp Pin Screen";
    public static final String PIN_SETTINGS_SCREEN = "Pin Settings Screen";
    /**
     * APP_INTRO_SCREEN and APP_INTRO_SCREEN_LABEL hold the same text.
     */
    public static final String APP_INTRO_SCREEN = "Intro Screen";
    public static final String APP_INTRO_SCREEN_LABEL = "Intro Screen";
    public static final String SETTINGS_SCREEN = "Settings Screen";
    /**
     * SYNC_SCREEN is the only all-upper-case screen name.
     */
    public static final String SYNC_SCREEN = "SYNC SCREEN";
    public static final String PROFILE_SCREEN = "Profile View";
    public static final String PROFILE_DETAILS_SCREEN = "Profile Details View";
    public static final String APPROVE_SCREEN = "Approve Screen";
    public static final String ABOUT_SCREEN = "About Screen";
    public static final String HOME_SCREEN = "Home Screen";

    // App sign-up events...
    public static final String SIGNUP_FILL_ACTION = "Sign Up Fill";
    /**
     * Steps and submit names within the sign-up flow.
     */
    public static final String SIGNUP_STEP1_LABEL = "Step 1";
    public static final String PIN_ENTRY_EVENT_1 = "Pin Entry Event 1";
    public static final String PIN_ENTRY_EVENT_2 = "Pin Entry Event 2";
    public static final String SUBMIT = "Submit";

    /**
     * Action names for one-off and toggle events; the values are sentences, not identifiers.
     */
    public static final String FIRST_WEB_FORM_FILLED_ACTION = "Web Form Filled First Time";
    public static final String PROFILE_CLEARED_ACTION = "Profile Cleared";
    public static final String TOGGLE_PIN_ON_ACTION = "Pin Request On";
    public static final String TOGGLE_PIN_OFF_ACTION = "Pin Request Off";
    public static final String DASHBOARD_VIEW_ACTION = "Dashboard View";
    public static final String TOUR_COMPLETED = "Tour Completed";
    public static final String TOOLBAR_SHOWN_ACTION = "Fillr Bar Shown";
    public static final String FILL_BUTTON = "Fill Button";
    public static final String CANCEL_FILL_ACTION = "Fill Cancelled";
    public static final String FILL_INITIATED_LABEL = "Fill Initiated";
    public static final String HAS_FIELDS = "Has Fields";
    public static final String MISSING_FIELDS_PROMPT_FIRED = "Missing Fields Prompt";

    // App UX events
    public static final String FILL_TOUR = "Fill Tour";

    // Labels for keys / values...
    public static final String FIELD_FILL_RESULT_CATEGORY = "Field Fill Result";
    /**
     * Three outcome values for FIELD_FILL_RESULT_CATEGORY: success, mapped with no value, and
     * error.
     */
    public static final String FIELD_FILL_RESULT_SUCCESSFULL = "Successful";
    public static final String FIELD_FILL_RESULT_NO_VALUE = "Mapped But No Value";
    public static final String FIELD_FILL_RESULT_ERROR = "Error";
    public static final String KEY_FORMS_FILLED = "Forms Filled";

    // Abandonment
    public static final String KEY_OUTDATED_PUBLISHERS = "Outdated Publishers";
    /**
     * ABANDONMENT_TYPE is the only all-lower-case value in the class.
     */
    public static final String ABANDONMENT_TYPE = "abandonment";

    // PINs
    public static final String PIN_REQUEST_TOGGLE = "Pin Request Toggle";
    /**
     * PIN group: toggle, forgotten PIN, create and skip in the modal, and the entry view.
     */
    public static final String FORGOT_PIN = "Forgot PIN";
    public static final String PIN_MODAL_CREATE = "Pin Modal Create";
    public static final String PIN_MODAL_SKIP = "Pin Modal Skip";
    public static final String PIN_ENTRY_VIEW = "Pin Entry View";

    /**
     * Key name with a space in its value, like the other KEY_ constants.
     */
    public static final String KEY_PROFILE_COMPLETE = "Profile Complete";


}
