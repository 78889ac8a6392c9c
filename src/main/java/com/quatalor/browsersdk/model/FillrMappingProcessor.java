package com.quatalor.browsersdk.model;

import android.content.Context;
import android.text.TextUtils;

import com.quatalor.core.ErrorReportHandler;
import com.quatalor.core.utilities.AppPreferenceStore;
import com.quatalor.core.utilities.SchemaTranslation;
import com.quatalor.nativeautofill.AutofillFieldMetadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import net.nordedex.schema.Element;
import net.nordedex.schema.ProfileManager;
import net.nordedex.schema.Schema;
import net.nordedex.schema.Schema_;
import net.nordedex.schema.arrays.PopArrayProfileSelection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the API's mapping of a form into what the approve screen shows and fills: the rows of
 * profile elements (one per simple field, one per list entry such as an address or an e-mail),
 * the lists the user may choose an entry of, and the profile values. Profile values are read when
 * asked for, since the mapping may arrive before the profile is unlocked.
 */
public class FillrMappingProcessor {

    private final Context mContext;
    private final FillrMappedFields mMappedFields;
    private final Schema mSchema;
    private final ProfileStore mProfileStore;
    private final ProfileManager mProfileManager;
    private final AppPreferenceStore mPreferences;
    private Map<String, Integer> mNamespaces;

    public FillrMappingProcessor(Context context, FillrMappedFields mappedFields) {
        mContext = context;
        mMappedFields = mappedFields;
        mSchema = Schema_.getInstance_(context);
        mProfileStore = ProfileStore_.getInstance_(context);
        mProfileManager = new ProfileManager(mProfileStore);
        mPreferences = new AppPreferenceStore(context);
    }

    private JSONArray responseFields() {
        JSONArray fields = mMappedFields.getResponse().optJSONArray("fields");
        return fields != null ? fields : new JSONArray();
    }

    public String getFillId() {
        JSONObject response = mMappedFields.getResponse();
        return response.isNull("fill_id") ? null : response.optString("fill_id");
    }

    public ArrayList<String> getMappingErrors() {
        try {
            return FillrMappings.getErrors(mMappedFields.getResponse());
        } catch (JSONException e) {
            return new ArrayList<>();
        }
    }

    /**
     * Schema namespace of each mapped field (indexed for a repeated one, e.g. a second e-mail
     * field) to its pop_id, in the order of the form.
     */
    public Map<String, Integer> getFieldNamespaces() {
        if (mNamespaces == null) {
            Map<String, Integer> mappings;
            try {
                mappings = FillrMappings.getMappings(mContext, mMappedFields.getResponse(), true,
                        FillrMappedFields.MappingsFlow.FILL);
            } catch (JSONException e) {
                ErrorReportHandler.reportException(e);
                mappings = new HashMap<>();
            }
            List<Map.Entry<String, Integer>> entries = new ArrayList<>(mappings.entrySet());
            Collections.sort(entries, (a, b) -> Integer.compare(formOrder(a.getValue()), formOrder(b.getValue())));
            mNamespaces = new LinkedHashMap<>();
            for (Map.Entry<String, Integer> entry : entries) {
                mNamespaces.put(entry.getKey(), entry.getValue());
            }
        }
        return mNamespaces;
    }

    private int formOrder(int popId) {
        JSONArray fields = responseFields();
        for (int i = 0; i < fields.length(); i++) {
            if (fields.optJSONObject(i) != null && fields.optJSONObject(i).optInt("pop_id", -1) == popId) {
                return i;
            }
        }
        return fields.length();
    }

    public HashMap<String, String> getFieldsWithData() {
        HashMap<String, String> values = new HashMap<>();
        for (String namespace : getFieldNamespaces().keySet()) {
            String value = mProfileStore.getData(namespace);
            values.put(namespace, value == null ? "" : value);
        }
        return values;
    }

    /**
     * What the page's widget needs to place the values: the fields with their namespaces, and the
     * fill id.
     */
    public JSONObject getMappingInfo() {
        return mMappedFields.getResponse();
    }

    /**
     * The rows to show and fill, in form order. A field inside a list entry (an address, an
     * e-mail, a card) makes a row of the whole entry, keyed by the entry's namespace as the form
     * uses it, e.g. AddressDetails.Address[0]; the entry shown is the list's entry at that index,
     * the first one when the namespace has none. Other fields are rows of their own; parts of a
     * date are grouped under the date.
     */
    public LinkedHashMap<String, Element> groupFieldsIntoElements(boolean alterArrayPaths) {
        LinkedHashMap<String, Element> rows = new LinkedHashMap<>();
        for (String namespace : getFieldNamespaces().keySet()) {
            Element element = mSchema.getElement(namespace);
            if (element == null) {
                continue;
            }
            Element entry = entryOf(element);
            if (entry != null) {
                String rowKey = prefix(namespace, entry.getPathKey().split("\\.").length);
                if (!rows.containsKey(rowKey)) {
                    rows.put(rowKey, entryAt(entry, Math.max(ProfileManager.extractIndex(rowKey), 0)));
                }
            } else if (element.isNonRecursiveType()) {
                element.setChildElements(new ArrayList<Element>());
                rows.put(namespace, element);
            } else {
                rows.put(namespace, element);
            }
        }
        mProfileManager.transferFieldsToExpandable(mSchema, rows, alterArrayPaths);
        return rows;
    }

    /**
     * The repeating entry holding the element, or null outside lists.
     */
    private Element entryOf(Element element) {
        Element entry = null;
        for (Element e = element; e != null && e.isFieldArray(); e = mSchema.getElement(e.getParentPathKey())) {
            entry = e;
        }
        return entry;
    }

    private static String prefix(String namespace, int segments) {
        String[] parts = namespace.split("\\.");
        StringBuilder prefix = new StringBuilder(parts[0]);
        for (int i = 1; i < segments && i < parts.length; i++) {
            prefix.append('.').append(parts[i]);
        }
        return prefix.toString();
    }

    /**
     * The stored entry at that position of the list, or the entry element at that index when the
     * list is shorter.
     */
    private Element entryAt(Element entry, int position) {
        ArrayList<Element> stored = mProfileManager.readAllArrayElemetsForNameSpace(entry);
        if (position < stored.size()) {
            return stored.get(position);
        }
        Element element = entry.clone();
        element.alterPathForArrays(position);
        element.setPosition(position);
        return element;
    }

    /**
     * Row key of each list on the form for which the profile holds more entries than the form
     * takes, to the number of entries the form takes.
     */
    public HashMap<String, Integer> getArrayGroupRequired() {
        PopArrayProfileSelection selection = mProfileManager.getProfileSelection(mProfileStore, mSchema,
                new ArrayList<>(getFieldNamespaces().keySet()));
        Map<String, Integer> needed = selection.getProfileParents();
        Map<String, ArrayList<Element>> offered = selection.getProfileNameSpaces();
        HashMap<String, Integer> required = new HashMap<>();
        for (String rowKey : groupFieldsIntoElements(false).keySet()) {
            Element element = mSchema.getElement(rowKey);
            if (element != null && element.isFieldArray() && offered.containsKey(element.getParentPathKey())) {
                required.put(rowKey, needed.get(element.getParentPathKey()));
            }
        }
        return required;
    }

    /**
     * For each list the user may choose from, the entry chosen last time on this domain (the first
     * entry when there is none) as the row for that list. Lists whose chosen entry is empty are
     * also put in preSelectedEmptyFields.
     */
    public HashMap<String, ExtensionDataObject> loadPreviousSelections(HashMap<String, ExtensionDataObject> preSelectedEmptyFields,
                                                                       LinkedHashMap<String, Element> processedElementMap, String domain) {
        HashMap<String, ExtensionDataObject> selections = new HashMap<>();
        for (String rowKey : getArrayGroupRequired().keySet()) {
            int position = domain == null ? -1 : mPreferences.getArrayIndex(domain, rowKey);
            Element entry = mSchema.getElement(rowKey);
            Element chosen = entryAt(entry, Math.max(position, 0));
            ExtensionDataObject selection = new ExtensionDataObject(rowKey, null, chosen);
            selection.setGroupKey(rowKey);
            selections.put(rowKey, selection);
            if (!mProfileManager.hasData(mProfileStore, chosen)) {
                preSelectedEmptyFields.put(rowKey, selection);
            }
        }
        return selections;
    }

    public boolean isNotEmptyTempProfile(Element element) {
        return mProfileManager.hasData(mProfileStore, element);
    }

    public String getMiddlewareNamespaceForPopId(int popId) {
        JSONArray params = getParamsForPopId(popId);
        return params == null ? null : params.optString(0, null);
    }

    private JSONArray getParamsForPopId(int popId) {
        JSONArray fields = responseFields();
        for (int i = 0; i < fields.length(); i++) {
            JSONObject field = fields.optJSONObject(i);
            JSONArray params = field == null ? null : field.optJSONArray("params");
            if (params != null && params.length() > 0 && field.optInt("pop_id", -1) == popId) {
                return params;
            }
        }
        return null;
    }

    /**
     * The value to put into a native field, from the values the approve screen filled (history
     * records keyed by namespace). A field that takes several parts together (a full name, an
     * address line) gets their values joined with a space, as the page fill does.
     */
    public String getValueForId(AutofillFieldMetadata field, Map<String, String> values) {
        JSONArray params = getParamsForPopId(field.getPopId());
        if (params == null || values == null) {
            return null;
        }
        if (values.containsKey(String.valueOf(field.getPopId()))) {
            return Element.extractFieldValue(values.get(String.valueOf(field.getPopId())));
        }
        List<String> parts = new ArrayList<>();
        for (int i = 0; i < params.length(); i++) {
            String part = getValueForNamespace(params.optString(i), values);
            if (part != null && !part.isEmpty()) {
                parts.add(part);
            }
        }
        return parts.isEmpty() ? null : TextUtils.join(" ", parts);
    }

    private static String getValueForNamespace(String middleware, Map<String, String> values) {
        String schemaNamespace = SchemaTranslation.translateMiddlewareNamespaceToSchemaNamespace(middleware);
        String[] candidates = {schemaNamespace, middleware};
        for (String key : candidates) {
            if (values.containsKey(key)) {
                return Element.extractFieldValue(values.get(key));
            }
        }
        String formatted = ProfileManager.getFormattedPathKey(schemaNamespace);
        for (Map.Entry<String, String> value : values.entrySet()) {
            if (formatted.equals(ProfileManager.getFormattedPathKey(value.getKey()))) {
                return Element.extractFieldValue(value.getValue());
            }
        }
        return null;
    }
}
