package com.quatalor.core.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.quatalor.core.ErrorReportHandler;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Thin wrapper over SharedPreferences. When mPreferences is null, methods that check it return
 * their default and skip writes. clearPreferences, the array-selection methods,
 * resetWeightedArraySelection and the import-event methods use it without a check.
 */
public class AppPreferenceStore {
    /**
     * Index, weight and consecutive-count keys all begin with this prefix, so matching on this
     * prefix alone would hit all three.
     */
    private static final String F_ARRAY_PRESELECTION_INDEX = "ArrayIndex_";
    private static final String F_ARRAY_PRESELECTION_WEIGHT_LAST_USED_COUNT = "ArrayIndex_Last_Used";
    private static final String F_CAPTURE_PASSWORD = "F_CAPTURE_PASSWORD";
    private static final String F_CAPTURE_CREDIT_CARD = "F_CAPTURE_CREDIT_CARD";
    private static final String F_ARRAY_PRESELECTION_WEIGHT = "ArrayIndex_Weight_";
    private static final String F_NUMBER_OF_FORMS_FILLED = "F_NUMBER_OF_FORMS_FILLED";
    private static final String F_USE_GENERATED_PIN = "F_USE_GENERATED_PIN";
    private static final String F_LAST_CREATED_ARRAYS = "F_LAST_CREATED_ARRAYS";
    private static final String F_SHOW_CREDIT_CARD_PROMPT = "F_SHOW_CREDIT_CARD_PROMPT";
    private static final String F_SHOW_PASSWORD_PROMPT = "F_SHOW_PASSWORD_PROMPT";

    private static final String F_IS_SIGN_UP_COMPLETED = "F_HAS_COMPLETED_SIGNUP";
    private static final String F_IS_SCHEMA_DOWNLOADED = "F_LANG_SPEC_SCHEMA_DOWNLOADED";
    private static final String F_HAS_PASSCODE = "F_HAS_PASSCODE";
    private static final String F_PROFILE_IMAGE_PATH = "F_PROF_IMAGE_PATH";
    private static final String F_PROFILE_CREDITCARD_PROMPT = "F_HAS_CREDIT_CARD_SECURITY_PROMPT";
    private static final String F_SHOW_FEEDBACK_FORM = "F_FEEDBACK_FORM";
    private static final String F_SHOWED_PIN_CREATE_DIALOG = "F_CREATED_DEFAULT_PIN";
    private static final String F_LAST_MAPPING_REQUEST_META = "F_LAST_MAPPING_REQUEST_META";
    private static final String F_AUTOFILL_SERVICE_ENABLED = "F_AUTOFILL_SERVICE_ENABLED";
    private static final String F_PROFILE_INITIAL_DATA = "F_INITIAL_DATA";
    private static final String F_USER_DATA_IMPORT_LOGGED_EVENTS = "F_USER_DATA_IMPORT_LOGGED_EVENTS";
    private static final String F_EMPTY_FIELDS_NOTIFY = "F_EMPTY_FIELDS_NOTIFY";

    /**
     * Null only when the SharedPreferences constructor is given null.
     */
    private SharedPreferences mPreferences = null;

    public AppPreferenceStore(Context context) {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public AppPreferenceStore(SharedPreferences preferences) {
        mPreferences = preferences;
    }

    /**
     * With the Context constructor this empties the app's default preferences file, including keys
     * written by other code.
     */
    public void clearPreferences() {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.clear();
        editor.commit();
    }
    public void markSignUpCompleted(boolean value) {
        SharedPreferences.Editor editor;
        if (mPreferences != null) {
            editor = mPreferences.edit();
            editor.putBoolean(F_IS_SIGN_UP_COMPLETED, value);
            editor.commit();
        }
    }

    public boolean isSignUpCompleted() {
        boolean isSignUpCompleted = false;
        if(mPreferences != null) {
            isSignUpCompleted = mPreferences.getBoolean(F_IS_SIGN_UP_COMPLETED, false);
        }

        return isSignUpCompleted;
    }

    /**
     * Store information about tha passcode on the phone.
     *
     * @param hasPasscode - value to store if the phone has set a passcode.
     */
    public void storePasscodePrefs(boolean hasPasscode) {
        SharedPreferences.Editor editor;
        if (mPreferences != null) {
            editor = mPreferences.edit();
            editor.putBoolean(F_HAS_PASSCODE, hasPasscode);
            editor.commit();
        }
    }

    public boolean hasPinSetup() {
        boolean hasSetupPin = false;
        if (mPreferences != null) {
            hasSetupPin = mPreferences.getBoolean(F_HAS_PASSCODE, false);
        }
        return hasSetupPin;
    }

    /**
     * Store the profile image path locally
     */
    public void storeProfileImagePath(String path) {
        SharedPreferences.Editor editor;
        if(mPreferences != null) {
            editor = mPreferences.edit();
            editor.putString(F_PROFILE_IMAGE_PATH, path);
            // apply writes to disk asynchronously, but the new value is readable from memory at
            // once. Setters using commit block until written.
            editor.apply();
        }
    }

    /**
     * Any initial signup data will appear here
     */

    public void storeSignUpData(String signedUpDetails) {
        SharedPreferences.Editor editor;
        if(mPreferences != null) {
            editor = mPreferences.edit();
            editor.putString(F_PROFILE_INITIAL_DATA, signedUpDetails);
            editor.commit();
        }
    }

    public String getSignedUpData() {
        String signedUpData = null;
        if(mPreferences != null) {
            signedUpData = mPreferences.getString(F_PROFILE_INITIAL_DATA, null);
            return signedUpData;
        }
        return signedUpData;
    }

    /**
     * Remove the profiles path.
     */
    public void removeProfileImagePath() {
        SharedPreferences.Editor editor;
        if(mPreferences != null) {
            editor = mPreferences.edit();
            editor.remove(F_PROFILE_IMAGE_PATH);
            editor.apply();
        }
    }

    /**
     * Retrieve the profile image path in local storage.
     */
    public String getProfileImagePath() {
        String imagePath = null;
        if(mPreferences != null) {
            imagePath = mPreferences.getString(F_PROFILE_IMAGE_PATH, null);
        }
        return imagePath;
    }

    /**
     * Store the schema language that has been downloaded.
     * @param language - This is the downloaded language string.
     */
    public void storeSchemaLanguage(String language) {
        SharedPreferences.Editor editor;
        if(mPreferences != null) {
            editor = mPreferences.edit();
            editor.putString(F_IS_SCHEMA_DOWNLOADED, language);
            editor.apply();
        }
    }

    /**
     * Get the schema language that has been downloaded.
     */
    public String getSchemaLanguage() {
        String language = null;
        if(mPreferences != null) {
            language = mPreferences.getString(F_IS_SCHEMA_DOWNLOADED, null);
        }
        return language;
    }

    /**
     * Should we display credit card text
     */
    public void creditcardSecurityPrompt(boolean displayText) {
        SharedPreferences.Editor editor;
        if(mPreferences != null) {
            editor = mPreferences.edit();
            editor.putBoolean(F_PROFILE_CREDITCARD_PROMPT, displayText);
            editor.apply();
        }
    }

    /**
     * Determines if we should display credit security text
     * @return true - display information about stored credit cards being stored safely.
     */
    public boolean isCreditCardPromptOn() {
        // Defaults to true both when the key is unset and when there are no preferences.
        boolean isCreditCardEnabled = true;
        if(mPreferences != null) {
            isCreditCardEnabled = mPreferences.getBoolean(F_PROFILE_CREDITCARD_PROMPT, true);
        }
        return isCreditCardEnabled;
    }

    public boolean isEmptyFieldsNotify() {
        boolean isEmptyFieldsNotifyEnabled = true;
        if(mPreferences != null) {
            isEmptyFieldsNotifyEnabled = mPreferences.getBoolean(F_EMPTY_FIELDS_NOTIFY, true);
        }
        return isEmptyFieldsNotifyEnabled;
    }

    public void setEmptyFieldsNotify(boolean isEnable) {
        if(mPreferences != null) {
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putBoolean(F_EMPTY_FIELDS_NOTIFY, isEnable);
            editor.apply();
        }
    }

    /**
     * Determines if we can display the feedback form as a notification
     */
    public void setFeedbackFormShow(boolean displayForm) {
        SharedPreferences.Editor editor;
        if(mPreferences != null) {
            editor = mPreferences.edit();
            editor.putBoolean(F_SHOW_FEEDBACK_FORM, displayForm);
            editor.commit();
        }
    }

    /**
     * True until setFeedbackFormShow(false) is stored.
     */
    public boolean sholdShowFeedbackForm() {
        boolean shouldDisplay = true;
        if(mPreferences != null) {
            shouldDisplay = mPreferences.getBoolean(F_SHOW_FEEDBACK_FORM, true);
        }
        return shouldDisplay;
    }

    /**
     * Set the selected array index against a specific namespace.
     *
     * @param formNamePath - Identifier for the form.
     * @param nameSpace    - The schema namespace of the main array which is being set.
     * @param index        - The selected index.
     */
    public void setSelectedArrayIndex(String formNamePath, String nameSpace, int index) {
        // A null formNamePath stores nothing. This overload never adds weighting.
        if (formNamePath != null) {
            setSelectedArrayIndex(formNamePath, nameSpace, index, false);
        }
    }

    /**
     * Adds weighting against the array index the user selected.
     * <p/>
     * eg. the user selects the 3rd item for the first time.
     * weighting -> {2:1}
     */
    public void addWeightToArraySelection(String nameSpace, int index, boolean translated) {
        // Weights are a JSON object mapping each index to its pick count, stored under
        // "ArrayIndex_Weight_" + "_" + namespace, so there are two underscores. Picks 2, 0, 2 give
        // {"2":2,"0":1}. A third consecutive pick of the same index discards the stored object and
        // starts again from {index:1}.
        StringBuilder key = new StringBuilder();
        // Callers that already hold the middleware namespace pass translated = true so it is not
        // translated twice. The key must match the one getWeightedArrayIndex reads.
        if (!translated) {
            nameSpace = SchemaTranslation.translateSchemaNamespaceToMiddlewareNamespace(nameSpace);
        }

        key.append(F_ARRAY_PRESELECTION_WEIGHT)
           .append("_")
           .append(nameSpace);


        // Must run before the stored weights are read. It also advances the consecutive-pick count
        // and decides whether those weights are dropped.
        boolean isIgnoreWeightScore = clearExistingArrayWeight(nameSpace, index);

        String weightValue = null;
        if(!isIgnoreWeightScore) {
            weightValue = mPreferences.getString(key.toString(), null);
        }

        if (weightValue != null) {
            // If the stored string fails to parse, weightValue keeps the old string and it is
            // written back unchanged.
            int currentWeightScore = 1;
            JSONObject weightingObj;
            try {
                weightingObj = new JSONObject(weightValue);
                if (weightingObj.has(Integer.toString(index))) {
                    currentWeightScore = weightingObj.getInt(Integer.toString(index));
                    currentWeightScore++;
                }

                weightingObj.put(Integer.toString(index), currentWeightScore);
                weightValue = weightingObj.toString();
            } catch (JSONException e) {
                ErrorReportHandler.reportException(e);
                e.printStackTrace();
            }

        } else {
            Map<String, Integer> map = new HashMap<>();
            map.put(Integer.toString(index), 1);
            JSONObject weightingObj = new JSONObject(map);
            weightValue = weightingObj.toString();
        }
        Log.d("array_score", key.toString() + " | weighting -> " + weightValue);

        SharedPreferences.Editor editor;
        editor = mPreferences.edit();
        editor.putString(key.toString(), weightValue);
        editor.commit();
    }

    /**
     * Track how often an index has been selected in a row.
     * When the same index is selected 3 times in a row the existing
     * weighting for the array is reset.
     *
     * @param nameSpace - The schema namespace of the array
     * @param index     - The array index being selected.
     * @return true if the existing weighting should be cleared.
     */
    private boolean clearExistingArrayWeight(String nameSpace, int index) {
        // Keeps only the last selected index for each namespace, with how many times in a row it
        // was picked. Picking the same index counts 1, then 2, then on the third pick resets to 1
        // and returns true. A different index replaces the object with {index:1}. A null namespace
        // stores nothing and returns false.
        boolean clearWeight = false;

        if (null != nameSpace) {
            StringBuilder key = new StringBuilder();
            key.append(F_ARRAY_PRESELECTION_WEIGHT_LAST_USED_COUNT)
               .append("_")
               .append(nameSpace);

            String previousIndex = mPreferences.getString(key.toString(), null);
            int selectionCount = 1;
            JSONObject weightingObj;

            if (previousIndex != null) {
                try {
                    weightingObj = new JSONObject(previousIndex);

                    if (weightingObj.has(Integer.toString(index))) {
                        selectionCount = weightingObj.getInt(Integer.toString(index));
                        selectionCount++;

                        if (selectionCount >= 3) {
                            // clear the weighting.
                            selectionCount = 1;
                            clearWeight = true;
                        }

                    } else {
                        // reset the array
                        weightingObj = new JSONObject();
                    }

                    weightingObj.put(Integer.toString(index), selectionCount);
                    previousIndex = weightingObj.toString();

                } catch (JSONException e) {
                    ErrorReportHandler.reportException(e);
                    e.printStackTrace();
                }
            } else {
                Map<String, Integer> map = new HashMap<>();
                map.put(Integer.toString(index), 1);
                weightingObj = new JSONObject(map);
                previousIndex = weightingObj.toString();
            }

            SharedPreferences.Editor editor;
            editor = mPreferences.edit();
            editor.putString(key.toString(), previousIndex);
            editor.commit();
        }
        return clearWeight;
    }

    /**
     * Get the most selected item in an array basied on namespace.
     * @param nameSpace - The namespace of the array.
     * @return The index value.
     */
    private int getWeightedArrayIndex(String nameSpace) {
        StringBuilder key = new StringBuilder();
        int index = -1;
        int indexWeight = 0;
        key.append(F_ARRAY_PRESELECTION_WEIGHT)
           .append("_")
           .append(nameSpace);

        JSONObject weightingObj;
        String weightScore = mPreferences.getString(key.toString(), null);
        if (weightScore != null) {
            try {
                weightingObj = new JSONObject(weightScore);

                Iterator<?> keys = weightingObj.keys();
                while (keys.hasNext()) {
                    String keyItem = (String) keys.next();
                    int value = weightingObj.getInt(keyItem);

                    // The strict greater-than means a tie keeps whichever key the JSON iteration
                    // reached first.
                    if (indexWeight == 0 || value > indexWeight) {
                        index = Integer.valueOf(keyItem);
                        indexWeight = value;
                    }
                }
            }catch(JSONException e){
                ErrorReportHandler.reportException(e);
                e.printStackTrace();
            }
        }
        return index;
    }


    /**
     * Set the selected array index against a specific namespace.
     *
     * @param formNamePath - Identifier for the form.
     * @param nameSpace    - The schema namespace of the main array which is being set.
     * @param index        - The selected index.
     * @param addWeight    - Also add weighting against the selected index.
     */
    public void setSelectedArrayIndex(String formNamePath, String nameSpace, int index, boolean addWeight) {
        if (formNamePath != null) {
            StringBuilder key = new StringBuilder();

            // Translated once here. The index key and the weight key both use this middleware
            // namespace, which getArrayIndex also derives.
            String middlewareNameSpace = SchemaTranslation.translateSchemaNamespaceToMiddlewareNamespace(nameSpace);

            // Key is "ArrayIndex_" + formNamePath + "_" + namespace, one per form and array.
            key.append(F_ARRAY_PRESELECTION_INDEX)
               .append(formNamePath)
               .append("_")
               .append(middlewareNameSpace);

            SharedPreferences.Editor editor;
            editor = mPreferences.edit();
            // A stored -1 reads back the same as no value, so getArrayIndex then falls back to the
            // weighting.
            editor.putInt(key.toString(), index);
            editor.commit();

            if (addWeight) {
                addWeightToArraySelection(middlewareNameSpace, index, true);
            }
        }
    }

    /**
     * Get the selected array index specific to a form.
     *
     * @param formNamePath - Identifier for the form
     * @param nameSpace    - The namespace identifier for this array in the schema
     * @return The stored index, otherwise the most weighted index, or -1 if neither exists.
     */
    public int getArrayIndex(String formNamePath, String nameSpace) {
        StringBuilder key = new StringBuilder();

        String middlewareNameSpace;

        // Change this to middleware namespace as this is what is saved in the setSelectedArrayIndex
        middlewareNameSpace = SchemaTranslation.translateSchemaNamespaceToMiddlewareNamespace(nameSpace);

        key.append(F_ARRAY_PRESELECTION_INDEX)
           .append(formNamePath)
           .append("_")
           .append(middlewareNameSpace);


        int index = mPreferences.getInt(key.toString(), -1);

        // If no index has been saved fall back to the most weighted one
        if(index == -1) {
            return getWeightedArrayIndex(middlewareNameSpace);
        }

        return index;
    }

    /**
     * Set a flag if the PIN activity has already been displayed to the user.
     *
     * @param hasDisplayed - If the create dialog has been created.
     */
    public void setSDKCreatedDefaultPIN(boolean hasDisplayed) {
        SharedPreferences.Editor editor;
        if (mPreferences != null) {
            editor = mPreferences.edit();
            editor.putBoolean(F_SHOWED_PIN_CREATE_DIALOG, hasDisplayed);
            editor.commit();
        }
    }

    /**
     * Has the sdk created a PIN.
     *
     * @return true - If the SDK has setup and created a dialog.
     */
    public boolean isDefaultPin() {
        // Returns true when there are no preferences, but false when the key is unset.
        boolean hasDisplayedDialog = true;
        if (mPreferences != null) {
            return mPreferences.getBoolean(F_SHOWED_PIN_CREATE_DIALOG, false);
        }
        return hasDisplayedDialog;
    }

    /**
     * Save any FieldIDs against this from a mapping request against this for the next
     * request received to update the map.
     *
     * @param fieldMapData - The custom map with request data resolvers.
     */
    public void setMappingRequestData(String fieldMapData) {
        SharedPreferences.Editor editor;
        if (mPreferences != null) {
            editor = mPreferences.edit();
            editor.putString(F_LAST_MAPPING_REQUEST_META, fieldMapData);
            editor.commit();
        }
    }


    /**
     * Get the request meta data for the last mapping request.
     *
     * @return A JSON string format
     */

    public String getMappingRequestMetaData() {
        String mapItems = null;
        if (mPreferences != null) {
            mapItems = mPreferences.getString(F_LAST_MAPPING_REQUEST_META, null);
        }
        return mapItems;
    }


    /**
     * Store whether the Autofill service has been setup and enabled.
     *
     * @param enabled - true if the Autofill service is enabled.
     */
    public void setAutofillServiceEnabled(boolean enabled) {
        SharedPreferences.Editor editor;
        if (mPreferences != null) {
            editor = mPreferences.edit();
            editor.putBoolean(F_AUTOFILL_SERVICE_ENABLED, enabled);
            editor.commit();
        }
    }

    /**
     * Boolean to see if Autofill service has been setup and enabled.
     *
     * @return true if the Autofill service is enabled.
     */
    public boolean isAutofillServiceEnabled() {
        boolean enabled = false;
        if (mPreferences != null) {
            enabled = mPreferences.getBoolean(F_AUTOFILL_SERVICE_ENABLED, false);
        }
        return enabled;
    }


    public void setListOfCreatedArrays(HashSet<String> set){
        SharedPreferences.Editor editor;
        if(mPreferences != null){
            editor = mPreferences.edit();
            editor.putStringSet(F_LAST_CREATED_ARRAYS,set);
            editor.commit();
        }
    }

    public void addNameCreatedArray(String nameSpace, String formNamePath) throws JSONException {
        if(mPreferences != null){
            // Entries are JSON strings such as {"ns":"form"}. Removal matches the exact string, so
            // both values must equal those used when adding.
            Set<String> arrayList = getListCreatedArrays();
            if(arrayList == null)
                arrayList = new HashSet<>();
            else
                arrayList = new HashSet<>(arrayList); // the stored set must not be modified in place
            JSONObject obj = new JSONObject();
            obj.put(nameSpace,formNamePath);
            arrayList.add(obj.toString());

            SharedPreferences.Editor editor;
            editor = mPreferences.edit();
            editor.putStringSet(F_LAST_CREATED_ARRAYS,arrayList);
            editor.commit();
        }

    }

    public void removeNameCreatedArray(String nameSpace, String formNamePath) throws JSONException {
        if(mPreferences != null){
            Set<String> arrayList = getListCreatedArrays();
            if(arrayList == null)
                arrayList = new HashSet<>();
            else
                arrayList = new HashSet<>(arrayList); // the stored set must not be modified in place
            JSONObject obj = new JSONObject();
            obj.put(nameSpace,formNamePath);

            if(arrayList.contains(obj.toString()))
                arrayList.remove(obj.toString());

            SharedPreferences.Editor editor;
            editor = mPreferences.edit();
            editor.putStringSet(F_LAST_CREATED_ARRAYS,arrayList);
            editor.commit();
        }

    }

    /**
     * May return null. The set belongs to SharedPreferences and must not be modified; copy it
     * before changing.
     */
    public Set<String> getListCreatedArrays(){
        if(mPreferences != null){
            return mPreferences.getStringSet(F_LAST_CREATED_ARRAYS, null);
        }
        return null;
    }

    public void setUseGeneratedPin(boolean useGenerated) {
        SharedPreferences.Editor editor;
        if (mPreferences != null) {
            editor = mPreferences.edit();
            editor.putBoolean(F_USE_GENERATED_PIN, useGenerated);
            editor.commit();
        }
    }

    public boolean isGeneratedPin() {
        // Same shape: true without preferences, false when the key is unset.
        boolean useGeneratedPin = true;
        if (mPreferences != null) {
            useGeneratedPin = mPreferences.getBoolean(F_USE_GENERATED_PIN, false);
        }
        return useGeneratedPin;
    }

    public int getCountOfFormsFilled() {
        int total = 0;
        if (mPreferences != null) {
             total = mPreferences.getInt(F_NUMBER_OF_FORMS_FILLED, 0);
        }
        return total;
    }

    public void incrementFormsFilled() {
        if (mPreferences != null) {
            // A missing count reads as 0, so the first call stores 1; a stored 4 becomes 5.
            int total = mPreferences.getInt(F_NUMBER_OF_FORMS_FILLED, 0);

            SharedPreferences.Editor editor;
            editor = mPreferences.edit();
            editor.putInt(F_NUMBER_OF_FORMS_FILLED, ++total);
            editor.commit();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Capture password and credit card values preference
    // ---------------------------------------------------------------------------------------------

    /*
    Password capture preferences
     */

    public void doNotCapturePasswordValue() {
        if (mPreferences != null) {
            SharedPreferences.Editor editor;
            editor = mPreferences.edit();
            editor.putBoolean(F_CAPTURE_PASSWORD, false);
            editor.commit();
        }
    }

    /**
     * Capture and prompt flags default to true when unset and false without preferences. Only the
     * doNot... methods store false, and resetCaptureValuesPreferences removes them.
     */
    public boolean shouldCapturePasswordValue() {
        if (mPreferences != null) {
            return mPreferences.getBoolean(F_CAPTURE_PASSWORD, true);
        }
        return false;
    }

    public void doNotShowPasswordPromptAgain() {
        if (mPreferences != null) {
            SharedPreferences.Editor editor;
            editor = mPreferences.edit();
            editor.putBoolean(F_SHOW_PASSWORD_PROMPT, false);
            editor.commit();
        }
    }

    public boolean shouldShowPasswordPrompt() {
        if (mPreferences != null) {
            return mPreferences.getBoolean(F_SHOW_PASSWORD_PROMPT, true);
        }
        return false;
    }

    /*
    Credit card capture preferences
     */

    public void doNotCaptureCreditCardValue() {
        if (mPreferences != null) {
            SharedPreferences.Editor editor;
            editor = mPreferences.edit();
            editor.putBoolean(F_CAPTURE_CREDIT_CARD, false);
            editor.commit();
        }
    }

    public boolean shouldCaptureCreditCardValue() {
        if (mPreferences != null) {
            return mPreferences.getBoolean(F_CAPTURE_CREDIT_CARD, true);
        }
        return false;
    }

    public void doNotShowCreditCardPromptAgain() {
        if (mPreferences != null) {
            SharedPreferences.Editor editor;
            editor = mPreferences.edit();
            editor.putBoolean(F_SHOW_CREDIT_CARD_PROMPT, false);
            editor.commit();
        }
    }

    public boolean shouldShowCreditCardPrompt() {
        if (mPreferences != null) {
            return mPreferences.getBoolean(F_SHOW_CREDIT_CARD_PROMPT, true);
        }
        return false;
    }

    public void resetCaptureValuesPreferences() {
        if (mPreferences != null) {
            SharedPreferences.Editor editor;
            editor = mPreferences.edit();
            editor.remove(F_CAPTURE_PASSWORD);
            editor.remove(F_SHOW_PASSWORD_PROMPT);
            editor.remove(F_CAPTURE_CREDIT_CARD);
            editor.remove(F_SHOW_CREDIT_CARD_PROMPT);

            // This commits its own editor first, so the weights are cleared before the capture
            // keys are written by the commit below.
            resetWeightedArraySelection();
            editor.commit();
        }
    }

    /**
     * Removes every weight and consecutive-count key. Per-form selected indexes
     * ("ArrayIndex_<form>_...") are kept, unless the form path itself starts with "Weight_" or
     * "Last_Used".
     */
    public void resetWeightedArraySelection() {
        SharedPreferences.Editor editor = mPreferences.edit();
        // Keys are removed through the editor rather than from the map returned by getAll, which
        // must not be modified.
        Map<String, ?> allPreferencesEntries = mPreferences.getAll();
        for (String key : allPreferencesEntries.keySet()) {
            if (key.startsWith(F_ARRAY_PRESELECTION_WEIGHT) || key.startsWith(F_ARRAY_PRESELECTION_WEIGHT_LAST_USED_COUNT)) {
                editor.remove(key);
            }
        }
        editor.commit();
    }

    /* User data import preference store events */
    public Set<String> getUserDataImportLoggedDataTypes() {
        // The returned set must not be modified. addUserDataImportLoggedDataTypes copies it before
        // adding.
        return mPreferences.getStringSet(F_USER_DATA_IMPORT_LOGGED_EVENTS, new HashSet<String>());
    }

    public void addUserDataImportLoggedDataTypes(String loggedDataType) {
        Set<String> defaultSet = new HashSet<String>();
        // copy, the stored set must not be modified in place
        Set<String> logData   = new HashSet<String>(mPreferences.getStringSet(F_USER_DATA_IMPORT_LOGGED_EVENTS, defaultSet));
        logData.add(loggedDataType);

        SharedPreferences.Editor editor;
        editor = mPreferences.edit();
        editor.putStringSet(F_USER_DATA_IMPORT_LOGGED_EVENTS, logData);
        editor.commit();
    }
}
