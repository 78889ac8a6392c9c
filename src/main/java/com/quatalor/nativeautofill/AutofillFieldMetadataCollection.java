/*
 * Accumulates the metadata of the autofillable views found in a structure and turns it into the
 * JSON request sent for field mapping. Each call to add updates several things together: the id
 * list, the all-hints and focused-hints lists, the combined save type and the hint-to-fields
 * index. The getters and the request builder reflect only fields added so far. The index keeps
 * hints in first-seen order, and a field with several hints is listed under each of them. The
 * request builder walks that index, emitting one JSON entry per hint and field pair.
 */
package com.quatalor.nativeautofill;

import android.os.Build;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.view.autofill.AutofillId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collection of information about the autofillable views found in a structure.
 */
@RequiresApi(api=Build.VERSION_CODES.O)
public final class AutofillFieldMetadataCollection {

    /**
     * Maps framework hint constants to the names the mapping request expects, and keys are matched
     * case-sensitively in replaceHint. mappingType does the same for the type attribute.
     */
    private static HashMap<String, String> alternateMappings = new HashMap<>();
    private static HashMap<String, String> mappingType = new HashMap<>();

    static {
        alternateMappings.put(View.AUTOFILL_HINT_USERNAME, "email");
        alternateMappings.put(View.AUTOFILL_HINT_PASSWORD, "password");
    }

    static {
        mappingType.put(View.AUTOFILL_HINT_PASSWORD, "password");
    }

    private final List<AutofillId> mAutofillIds;
    private final LinkedHashMap<String, List<AutofillFieldMetadata>> mAutofillHintsToFieldsMap;
    private final List<String> mAllAutofillHints;
    private final List<String> mFocusedAutofillHints;

    /**
     * mSize always equals mAutofillIds.size(), and mSaveType is the OR of every added field's save
     * type.
     */
    private int mSize, mSaveType;

    public AutofillFieldMetadataCollection() {
        mAutofillIds = new ArrayList<>();
        mAutofillHintsToFieldsMap = new LinkedHashMap<>();
        mAllAutofillHints = new ArrayList<>();
        mFocusedAutofillHints = new ArrayList<>();
        mSize = 0;
        mSaveType = 0;
    }

    public void add(AutofillFieldMetadata autofillFieldMetadata) {
        mSaveType |= autofillFieldMetadata.getSaveType();

        mSize++;
        mAutofillIds.add(autofillFieldMetadata.getId());

        // A field with an empty hint array still counts in the ids and the save type, but it
        // appears in no hint list or index entry.
        List<String> hints = Arrays.asList(autofillFieldMetadata.getHints());
        mAllAutofillHints.addAll(hints);

        if (autofillFieldMetadata.isFocused()) {
            mFocusedAutofillHints.addAll(hints);
        }

        // A field is appended once per hint. A field with hints {username, emailAddress} therefore
        // sits in two lists and is emitted twice in the request, with the same pop_id.
        for (String hint : autofillFieldMetadata.getHints()) {
            if (mAutofillHintsToFieldsMap.get(hint) == null) {
                mAutofillHintsToFieldsMap.put(hint, new ArrayList<AutofillFieldMetadata>());
            }
            mAutofillHintsToFieldsMap.get(hint).add(autofillFieldMetadata);
        }
    }

    public int getSaveType() {
        return mSaveType;
    }

    public AutofillId[] getAutofillIds() {
        return mAutofillIds.toArray(new AutofillId[mSize]);
    }

    public List<AutofillFieldMetadata> getFieldsForHint(String autofillHint) {
        return mAutofillHintsToFieldsMap.get(autofillHint);
    }

    /**
     * Both lists are returned live and may hold the same hint more than once when several fields
     * share it.
     */
    public List<String> getFocusedHints() {
        return mFocusedAutofillHints;
    }

    public List<String> getAllHints() {
        return mAllAutofillHints;
    }

    /**
     * Returns null when no field is emitted. hints[0] is reachable here because only fields with
     * at least one hint enter the index. The entry's name is the first hint passed through
     * replaceHint, and a second hint, if present, becomes the label. The type comes from HTML
     * metadata, or else from mappingType of the first hint. Domain and origin are both the
     * parser's package, path and referrer are empty, and each call gets a fresh random fill_id.
     */
    String constructFillrMappingRequestData(StructureParser structureParser) throws JSONException {
        JSONObject mainJson = new JSONObject();
        JSONArray errorsArr = new JSONArray();
        mainJson.put("errors", errorsArr);

        JSONArray fields = new JSONArray();
        List<AutofillFieldMetadata> fieldMetadataCollection;

        for (String hint : mAutofillHintsToFieldsMap.keySet()) {
            fieldMetadataCollection = mAutofillHintsToFieldsMap.get(hint);

            if (fieldMetadataCollection != null) {
                for (AutofillFieldMetadata autofillFieldMetadata : fieldMetadataCollection) {

                    if (autofillFieldMetadata != null) {
                        String[] hints = autofillFieldMetadata.getHints();

                        JSONObject fieldJson = new JSONObject();
                        fieldJson.put("pop_id", autofillFieldMetadata.getPopId());
                        fieldJson.put("name", replaceHint(hints[0]));

                        if (autofillFieldMetadata.getTextHint() != null && autofillFieldMetadata.getTextHint().length() > 0) {
                            fieldJson.put("placeholder", autofillFieldMetadata.getTextHint());
                        }

                        if (hints != null && hints.length > 1 && hints[1] != null) {
                            String label = hints[1];
                            fieldJson.put("label", label);
                        }

                        String type = autofillFieldMetadata.getType();
                        if (type != null) {
                            fieldJson.put("type", type);
                        } else {
                            fieldJson.put("type", mappingType(hints[0]));
                        }

                        fields.put(fieldJson);
                    }

                }
            }
        }

        if (fields.length() > 0) {
            mainJson.put("fields", fields);
            JSONObject locationJson = new JSONObject();
            locationJson.put("domain", structureParser.getPackage());
            locationJson.put("origin", structureParser.getPackage());
            locationJson.put("path", "");
            locationJson.put("referrer", "");
            mainJson.put("location", locationJson);

            mainJson.put("fill_id", UUID.randomUUID());

            return mainJson.toString();
        } else {
            return null;
        }
    }

    /**
     * For example, "username" becomes "email", "password" stays "password", and any other hint is
     * lower-cased, so "postalCode" becomes "postalcode". A null hint stays null.
     */
    private String replaceHint(String hint) {
        if (hint != null) {
            String mapping = hint.toLowerCase();
            if (alternateMappings.containsKey(hint)) {
                mapping = alternateMappings.get(hint);
            }
            return mapping;
        } else {
            return null;
        }
    }

    /**
     * Uses the same lower-casing rule as replaceHint, with only "password" mapped explicitly. A
     * null hint yields an empty string rather than null, so the type key is always written.
     */
    private String mappingType(String hint) {
        if (hint != null) {
            String mapping = hint.toLowerCase();
            if (mappingType.containsKey(hint)) {
                mapping = mappingType.get(hint);
            }
            return mapping;
        } else {
            return "";
        }
    }
}
