/*
 * Extends the profile export with form history: the built document also carries every stored form
 * and publisher form, and import writes forms from a document back into the form database. Before
 * forms are serialised, their address fields are rewritten under older namespaces using the
 * mapping that addressesBackwardCompatiblePropreties keeps in addressBackwardMappings, so
 * buildUserDataFile calls that method before getFormHistory. Import stores only forms whose
 * receipt number is not yet present, rebuilds publisher forms from all stored forms in timestamp
 * order, then lets the parent decide on schema migration. Database access goes through the ORMLite
 * FormPopHelper obtained from OpenHelperManager.
 */
package com.quatalor.sync.model;

import android.content.Context;

import com.bugsnag.android.Bugsnag;
import com.quatalor.browsersdk.model.DAOUtility;
import com.quatalor.browsersdk.model.FillrMappings;
import com.quatalor.core.model.DAOUtilityORMSupport;
import com.quatalor.core.model.ItemList;
import com.quatalor.core.model.ModelBase;
import com.quatalor.core.utilities.SchemaTranslation;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import net.nordedex.db.FillrFormData;
import net.nordedex.db.FormPopHelper;
import net.nordedex.db.model.FormField;
import net.nordedex.db.model.FormPop;
import net.nordedex.db.model.FormPopList;
import net.nordedex.db.model.PublisherForm;
import net.nordedex.schema.Element;
import net.nordedex.schema.Schema;
import net.nordedex.schema.Schema_;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserDataExtendedBuilder extends UserDataBuilder {

    private FormPopHelper mFormPopHelper = null;
    /**
     * Filled by addressesBackwardCompatiblePropreties and read by makeHistoryBackwardCompitable;
     * it is null until the first call, and an empty map when the schema has no address array
     * element.
     */
    protected HashMap<String, String> addressBackwardMappings;

    public UserDataExtendedBuilder(Context context) {
        super(context);
        mFormPopHelper = OpenHelperManager.getHelper(context, FormPopHelper.class);
    }

    /**
     * With All data included
     */
    @Override
    public byte[] buildUserDataFile() {

        Properties properties = mProfileStore.getAllProperties();

        // Must run before getFormHistory below, because it refreshes addressBackwardMappings,
        // which makeHistoryBackwardCompitable reads for each FormPop.
        Properties backwardProperties = addressesBackwardCompatiblePropreties(properties);

        JSONObject main = new JSONObject();

        JSONObject root = new JSONObject();

        JSONObject profileJSON = new JSONObject();

        try {
            for (Object obj : properties.keySet()) {
                String tempKey = (String) obj;

                if (mProfileStore.isValidProfileElement(tempKey)) {
                    String value = mProfileStore.getData(tempKey);
                    if (value != null) {
                        profileJSON.put(tempKey, value);
                    }
                }
            }
            if (backwardProperties != null) {
                for (Object obj : backwardProperties.keySet()) {
                    String tempKey = (String) obj;
                    String value = backwardProperties.getProperty(tempKey);
                    if (value != null) {
                        profileJSON.put(tempKey, value);
                    }
                }
            }

            // Both queries read every row of their table with no filter or ordering.
            List<FormPop> formList = mFormPopHelper.getDao(FormPop.class).queryBuilder().query();
            List<PublisherForm> publisherList = mFormPopHelper.getDao(PublisherForm.class).queryBuilder().query();

            JSONArray formJSONArray = getFormHistory(formList);
            JSONArray publisherJSONArray = getFormHistory(publisherList);

            // Unlike the parent, no schemaVersion or schemaMajorVersionCode is put into root.
            root.put("profile", profileJSON);
            root.put("forms", formJSONArray);
            root.put("publisherFields", publisherJSONArray);

            main.put("default", root);

        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
            Bugsnag.notify(e);
        } catch (SQLException e) {
            e.printStackTrace();
            Bugsnag.notify(e);
        }

        return main.toString().getBytes();
    }

    /**
     * Serialises each item that is FillrFormData through its toJSONObject and skips all others.
     * FormPop items are first rewritten and saved with old address namespaces, so exporting
     * changes stored history. A PublisherForm recurses through publisherFormFields to nest its
     * field rows.
     */
    private JSONArray getFormHistory(List<?> formList) throws JSONException, UnsupportedEncodingException, SQLException {
        JSONArray formJSONArray = new JSONArray();

        for (Object form : formList) {
            if (form instanceof FormPop) {
                makeHistoryBackwardCompitable((FormPop) form);
            }

            if (form instanceof FillrFormData) {
                JSONObject json = ((FillrFormData) form).toJSONObject(mContext);
                publisherFormFields(form, json);
                formJSONArray.put(json);
            }
        }

        return formJSONArray;
    }

    private void publisherFormFields(Object form, JSONObject json) throws SQLException, JSONException, UnsupportedEncodingException {
        if (form instanceof PublisherForm) {
            PublisherForm publisherForm = (PublisherForm) form;
            // Field rows are matched by publisherId equal to the publisher form's id and
            // serialised with getFormHistory, so a field appears only if it is FillrFormData.
            List<FormField> listFormField = mFormPopHelper.getDao(FormField.class).queryBuilder().where().eq("publisherId", publisherForm.id).query();
            JSONArray formFields = getFormHistory(listFormField);
            json.put("fields", formFields);
        }
    }

    /**
     * Import history forms
     */
    @Override
    public void importHistoryData(String historyDataString) throws Exception {

        JSONObject main = new JSONObject(historyDataString);
        // A missing "default" throws before anything is written; a missing "forms" goes straight
        // to the parent's version check.
        JSONObject root = main.getJSONObject("default");

        Schema_ schema = Schema_.getInstance_(mContext);

        if (root.has("forms")) {
            JSONArray formsJSON = root.getJSONArray("forms");

            try {
                // OpenHelperManager counts getHelper and releaseHelper calls, so the finally block
                // pairs this acquisition even when storing fails.
                FormPopHelper helper = OpenHelperManager.getHelper(mContext, FormPopHelper.class);

                FormPopList formList = new FormPopList(0, 0, formsJSON, mContext);
                storeHistoryItems(formList);

                // Runs after storeHistoryItems, so publisher forms are rebuilt from the merged
                // history, including forms just imported.
                constructFormPublisher(schema, helper);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                OpenHelperManager.releaseHelper();
            }
        }

        super.importHistoryData(historyDataString);
    }

    private void constructFormPublisher(Schema_ schema, FormPopHelper helper) throws Exception {
        // Ascending timestamp order processes older forms first.
        List<FormPop> historyFormList = helper.getDao(FormPop.class).queryBuilder().orderBy("timestamp", true).query();

        for (FormPop formPop : historyFormList) {
            LinkedHashMap<String, String> fields = formPop.getFields(mContext);
            HashMap<String, Element> namespaces = new HashMap<>();
            Set<Map.Entry<String, String>> entries = fields.entrySet();

            // namespaces starts empty for every form and is passed with the form's field entries
            // to removeFieldsNotRequiredInHistory, then with the form to storePublisherForm.
            DAOUtility.removeFieldsNotRequiredInHistory(mContext, schema, namespaces, entries);

            DAOUtilityORMSupport.storePublisherForm(mContext, namespaces, formPop);
        }
    }

    /**
     * Items that are not FormPop are ignored, and a form is stored only when formExists finds no
     * stored form with the same receipt number.
     */
    public void storeHistoryItems(ItemList historyItems) throws Exception {
        for (int i = 0; i < historyItems.size(); i++) {
            ModelBase item = historyItems.get(i);

            if (item instanceof FormPop) {
                FormPop form = (FormPop) item;
                if (!this.formExists(form)) {
                    DAOUtilityORMSupport.storeHistoryForm(mContext, form);
                }
            }
        }
    }


    /**
     * True only when a stored FormPop has the same non-null receipt_number; a null form or receipt
     * number gives false, so such forms are always stored.
     */
    private boolean formExists(FormPop form) throws SQLException {
        boolean retVal = false;

        if (form != null) {
            FormPopHelper formPopHelper = OpenHelperManager.getHelper(mContext, FormPopHelper.class);
            String receipt_number = form.receipt_number;

            if (receipt_number != null) {
                long count = formPopHelper.getDao(FormPop.class).queryBuilder()
                        .where()
                        .eq("receipt_number", receipt_number)
                        .countOf();

                if (count > 0) {
                    retVal = true;
                }
            }
            OpenHelperManager.releaseHelper();
        }

        return retVal;
    }

    @Override
    public Properties addressesBackwardCompatiblePropreties(Properties properties) {
        Schema schema = Schema_.getInstance_(mContext);
        Element addressRootElement = schema.addressRootElement();

        Element addressElement = mProfileManager.getArrayAddressElement(addressRootElement);

        // A fresh map on every call, created before the null check, so a schema without an address
        // array leaves an empty mapping rather than stale entries.
        addressBackwardMappings = new HashMap<String, String>();
        Properties backwardCompitableValues = new Properties();

        if (addressElement != null) {

            int[] indexs = mProfileManager.getAllArrayElements(addressElement);

            for (int i = 0; i < indexs.length; i++) {

                int arrayInternalIndex = indexs[i];

                Element element = addressElement.clone();
                element.alterPathForArrays(arrayInternalIndex);
                String currentAddressNamespace = element.getPathKey();
                String oldAddressNamespace = null;
                if (i == 0) {
                    oldAddressNamespace = "AddressDetails.HomeAddress.";
                } else if (i == 1) {
                    oldAddressNamespace = "AddressDetails.PostalAddress.";
                } else if (i == 2) {
                    oldAddressNamespace = "AddressDetails.BillingAddress.";
                } else if (i == 3) {
                    oldAddressNamespace = "AddressDetails.WorkAddress.";
                } else if (i > 3) {
                    int extraAddressInternalIndex = i - 4;
                    oldAddressNamespace = "AddressDetails.ExtraAddresses.ExtraAddress["
                            + extraAddressInternalIndex + "].";

                    StringBuilder stringBuilder = new StringBuilder();
                    for (int j = 0; j <= extraAddressInternalIndex; j++) {
                        if (stringBuilder.length() > 0) {
                            stringBuilder.append(",");
                        }

                        stringBuilder.append(j);
                    }

                    backwardCompitableValues.setProperty(addressElement.getParentPathKey() + ".All", stringBuilder.toString());
                    backwardCompitableValues.setProperty(addressElement.getParentPathKey() + ".Count", String.valueOf(extraAddressInternalIndex + 1));
                }

                addressBackwardMappings.put(currentAddressNamespace, oldAddressNamespace);
            }

            Iterator<?> i = properties.keySet().iterator();

            while (i.hasNext()) {
                String namespace = (String) i.next();

                Iterator<String> backMappings = addressBackwardMappings.keySet().iterator();

                while (backMappings.hasNext()) {
                    String currentKey = backMappings.next();

                    if (namespace.contains(currentKey)) {
                        String value = properties.getProperty(namespace);

                        String newKey = namespace.replace(currentKey, addressBackwardMappings.get(currentKey));

                        backwardCompitableValues.put(newKey, value);
                        break;
                    }
                }
            }
        } else {
            backwardCompitableValues = null;
        }
        return backwardCompitableValues;
    }

    /**
     * For each address field, adds a copy keyed by the older middleware namespace whose record
     * points at the old profile namespace, then saves; the original entries are kept. This runs
     * once over the form's fields and once over all its stored fields.
     */
    @SuppressWarnings("CallToSuspiciousStringMethod")
    private void makeHistoryBackwardCompitable(FormPop form) {
        Map<String, String> compitableHistoryElements = new LinkedHashMap<>();

        LinkedHashMap<String, String> historyFields = form.getFields(mContext);

        // Form fields only.
        if (historyFields != null) {
            for (Map.Entry<String, String> field : historyFields.entrySet()) {
                // Only keys containing AddressDetails.Address are rewritten; other fields pass
                // through unchanged.
                if (field.getKey().contains("AddressDetails.Address")) {
                    String oldNamespace = SchemaTranslation.translateSchemaNamespaceToMiddlewareNamespace(field.getKey());

                    String elementValue = field.getValue();

                    // The stored value bundles the filled value and the profile key it came from;
                    // both are split out so the profile key can be renamed and the record rebuilt.
                    String realValue = Element.extractFieldValue(elementValue);
                    String profileKey = Element.extractProfileNamespaceKey(elementValue);

                    if (addressBackwardMappings != null) {
                        // Unlike the property mapping, there is no break here, so every matching
                        // namespace is replaced and one key can be rewritten more than once.
                        for (String currentAddressNamespace : addressBackwardMappings.keySet()) {
                            if (profileKey.contains(currentAddressNamespace)) {

                                profileKey = profileKey.replace(currentAddressNamespace,
                                        addressBackwardMappings.get(currentAddressNamespace));
                            }
                        }
                    }

                    try {
                        String newelementValue = FillrMappings.createHistoryRecord(oldNamespace,
                                profileKey, realValue).toString();

                        // New entries are collected in a separate map and merged after the loop,
                        // since adding to historyFields while iterating it would throw
                        // ConcurrentModificationException.
                        compitableHistoryElements.put(oldNamespace, newelementValue);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }

            // putAll keeps the original keys, so the form holds both the current and the
            // old-namespace entries unless the translated key equals the original.
            historyFields.putAll(compitableHistoryElements);
            form.saveFields(mContext, historyFields);
        }

        // A new map keeps entries from the first pass out of the all-fields record.
        compitableHistoryElements = new LinkedHashMap<>();

        // All stored fields of the form.
        LinkedHashMap<String, String> allHistoryFields = form.getAllFields(mContext);
        if (allHistoryFields != null) {
            for (Map.Entry<String, String> field : allHistoryFields.entrySet()) {
                if (field.getKey().contains("AddressDetails.Address")) {
                    String oldNamespace = SchemaTranslation.translateSchemaNamespaceToMiddlewareNamespace(field.getKey());

                    String elementValue = field.getValue();

                    String realValue = Element.extractFieldValue(elementValue);
                    String profileKey = Element.extractProfileNamespaceKey(elementValue);

                    if (addressBackwardMappings != null) {
                        for (String currentAddressNamespace : addressBackwardMappings.keySet()) {
                            // Same renaming as for the form's fields, applied to the full stored
                            // field set.
                            if (profileKey.contains(currentAddressNamespace)) {

                                profileKey = profileKey.replace(currentAddressNamespace,
                                        addressBackwardMappings.get(currentAddressNamespace));
                            }
                        }
                    }

                    try {
                        String newelementValue = FillrMappings.createHistoryRecord(oldNamespace,
                                profileKey, realValue).toString();

                        compitableHistoryElements.put(oldNamespace, newelementValue);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            allHistoryFields.putAll(compitableHistoryElements);
            form.saveAllFields(mContext, allHistoryFields);
        }
    }
}
