/*
 * Holds the state and profile logic behind the array selection screen. It resolves the group
 * element from the edited object's namespace, lists the entries under that group's parent, and
 * adds, deletes or prunes entries through ProfileManager. setDataObjectAndSelectedEntries has to
 * run first, because most methods dereference groupElement or dataObject; readyToBeShown reports
 * whether a group was found. createFieldsList rebuilds allDataObjects, which selectedDataObject
 * and defaultElementHasData read, so it has to run before them.
 */
package com.quatalor.browsersdk.fragments;

import android.content.Context;

import com.quatalor.browsersdk.model.ExtensionDataObject;
import com.quatalor.core.utilities.AppPreferenceStore;
import com.quatalor.core.utilities.SchemaTranslation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import net.nordedex.ProfileStoreInterface;
import net.nordedex.schema.Element;
import net.nordedex.schema.ProfileManager;
import net.nordedex.schema.Schema;
import net.nordedex.schema.Schema_;

public class FillrArraySelectionPresenter {

    private Context mContext;

    private Schema mSchema = null;
    private ProfileStoreInterface mProfileStore = null;
    private ProfileManager mProfileManager = null;

    private AppPreferenceStore mPreferences = null;

    /**
     * Namespace of the edited object; it is also this group's key in selectedEntries and the group
     * key stamped on every listed entry.
     */
    private String groupPathKey = null;
    /**
     * Becomes 1 once a namespace is known and stays 0 otherwise; the fragment passes it to the
     * adapter.
     */
    private int requiredCount = 0;

    /**
     * Clone of the schema element for the namespace; while it is null, readyToBeShown returns
     * false.
     */
    private Element groupElement = null;
    private ExtensionDataObject dataObject = null;
    private HashMap<String, ExtensionDataObject> selectedEntries = new HashMap<>();

    /**
     * Cache filled by createFieldsList and read by selectedDataObject and defaultElementHasData.
     */
    ArrayList<ExtensionDataObject> allDataObjects = new ArrayList<>();

    public FillrArraySelectionPresenter(Context context, ProfileStoreInterface store) {
        mContext = context;
        mSchema = Schema_.getInstance_(mContext);
        mProfileStore = store;
        mProfileManager = new ProfileManager(mProfileStore);
        mPreferences = new AppPreferenceStore(context);
    }

    public boolean readyToBeShown() {
        return groupElement != null;
    }

    public ExtensionDataObject getDataObject() {
        return dataObject;
    }

    public HashMap<String, ExtensionDataObject> getSelectedEntries() {
        return selectedEntries;
    }

    public int getRequiredCount() {
        return requiredCount;
    }

    /**
     * The map is kept by reference, so later setSelection calls change the caller's map. A
     * dataObject without a namespace leaves the presenter not ready. Once the group resolves,
     * empty array entries are pruned at once.
     */
    public void setDataObjectAndSelectedEntries(ExtensionDataObject dataObject, HashMap<String, ExtensionDataObject> selectedEntries) {
        this.dataObject = dataObject;
        this.selectedEntries = selectedEntries;

        String namespace = dataObject.getNamespace();
        if (namespace != null) {
            groupPathKey = namespace;

            requiredCount = 1;

            Element groupElement = mSchema.getElement(groupPathKey);
            if (groupElement != null) {
                this.groupElement = groupElement.clone();
                cleanupEmptyElements();
            }
        }
    }

    /**
     * Adding is allowed only when the group's parent is an array element; the schema has to
     * contain that parent.
     */
    public boolean canAddNewElement() {
        boolean add = false;
        Element parent = mSchema.getElement(groupElement.getParentPathKey());
        if (parent.isArrayElement()) {
            add = true;
        }
        return add;
    }

    public boolean isAddress() {
        boolean address = false;
        Element parent = mSchema.getElement(groupElement.getParentPathKey());
        if (parent.isAddress()) {
            address = true;
        }
        return address;
    }

    /**
     * Starts from the namespace's schema display name. For English locales on address groups, a
     * translation replaces it when one exists. Every namespace except AddressDetails.Address[0] is
     * then rephrased, so Billing Address becomes address for Billing.
     */
    public String displayName() {

        String displayName = mSchema.getElement(dataObject.getNamespace()).getDisplayName();

        if (Locale.getDefault().getLanguage().contains("en") && isAddress()) {
            String translation = SchemaTranslation.translatedDisplayNameForSchemaNamespace(dataObject.getNamespace());
            displayName = (translation == null)?displayName:translation;

            if (dataObject.getNamespace() != null &&
                    !dataObject.getNamespace().equals("AddressDetails.Address[0]")) {
                displayName = "address for " + displayName.replace(" Address", "");
            }

        }

        return displayName;
    }

    public boolean currentSelectionHasData() {
        return mProfileManager.hasData(mProfileStore, dataObject.getElement());
    }

    /**
     * Checks only the first listed entry and returns false for an empty list; it reads the cache
     * filled by createFieldsList.
     */
    public boolean defaultElementHasData() {
        boolean hasData = false;
        if (allDataObjects.size() > 0) {
            Element element = allDataObjects.get(0).getElement();
            hasData = mProfileManager.hasData(mProfileStore, element);
        }
        return hasData;
    }

    /**
     * Adds a new namespace under the group's parent and returns true once the call is made,
     * whatever addNamespaceToProfile does.
     */
    public boolean processAddArrayClick() {
        boolean added = false;

        if (groupElement != null && mProfileStore != null && mSchema != null) {
            Element parent = mSchema.getElement(groupElement.getParentPathKey());
            mProfileManager.addNamespaceToProfile(parent, false);
            added = true;
        }

        return added;
    }

    /**
     * True only for a non-null object whose parent is an array element and whose own element is a
     * field array.
     */
    public boolean canDataObjectBeDeleted(ExtensionDataObject dataObject) {
        boolean deletable = false;
        if (dataObject !=null) {
            Element parent = mSchema.getElement(dataObject.getElement().getParentPathKey());
            if (parent != null && parent.isArrayElement() && dataObject.getElement().isFieldArray()) {
                deletable = true;
            }
        }
        return deletable;
    }

    /**
     * The delete rule is checked again here, so callers may pass any object.
     */
    public void processDeleteDataObject(ExtensionDataObject dataObject) {
        if (canDataObjectBeDeleted(dataObject)) {
            removeArray(dataObject.getElement());
        }
    }

    /**
     * The choice is stored under the edited namespace in every case. The index is saved per domain
     * and namespace only when the namespace is non-null and the index is non-negative, so -1 for
     * no selection is never saved.
     */
    public void setSelection(String domain, ExtensionDataObject selectedDataObject, int selectedIndex) {
        selectedEntries.put(dataObject.getNamespace(), selectedDataObject);
        if (dataObject.getNamespace() != null && selectedIndex >= 0) {
                mPreferences.setSelectedArrayIndex(domain, dataObject.getNamespace(), selectedIndex);
        }
    }

    /**
     * Entries come from one of three sources. An array parent yields every stored array entry,
     * read through a clone of its first child. An address parent yields ProfileManager's address
     * elements, and any other parent yields its schema children. Each entry becomes an
     * ExtensionDataObject keyed by its path, with the group key set, in a fresh cache list.
     */
    public ArrayList<ExtensionDataObject> createFieldsList() {

        Element groupReferenceElement = mSchema.getElement(groupElement.getParentPathKey());

        List<Element> allElements = null;
        if (groupReferenceElement.isArrayElement()) {
            Element tempArrayElement = mSchema.getElement(groupReferenceElement.getFirstChildElement().getPathKey()).clone();
            allElements = mProfileManager.readAllArrayElemetsForNameSpace(tempArrayElement);
        } else {
            if (groupReferenceElement.isAddress()) {
                allElements = mProfileManager.getAddressElements(groupReferenceElement);
            } else {
                allElements = groupReferenceElement.getChildElements();
            }
        }

        allDataObjects = new ArrayList<>();

        for(Element childElement : allElements) {
            ExtensionDataObject dataObjectInner = new ExtensionDataObject(childElement.getPathKey(), null, childElement);
            dataObjectInner.setGroupKey(groupPathKey);
            allDataObjects.add(dataObjectInner);
        }

        return allDataObjects;
    }

    /**
     * Prefers the caller's earlier choice for this group; otherwise returns the listed entry whose
     * path equals the group element's path, or null if none matches.
     */
    public ExtensionDataObject selectedDataObject() {
        ExtensionDataObject selectedDataObject = selectedEntries.get(groupPathKey);

        if (selectedDataObject == null) {
            for (ExtensionDataObject dataObjectInner : allDataObjects) {
                if (groupElement.getPathKey().equals(dataObjectInner.getElement().getPathKey())) {
                    selectedDataObject = dataObjectInner;
                    break;
                }
            }
        }

        return selectedDataObject;
    }

    private void removeArray(Element dataElement) {

        if (dataElement != null && groupElement != null && mSchema!=null && mSchema.getElement(groupElement.getParentPathKey()) != null) {
            minusArrayCount(dataElement);
        }
    }

    /**
     * Removes the entry's profile data under the group's parent, passing false as the third
     * argument, whereas the cleanup pass passes true.
     */
    private int minusArrayCount(Element dataElement){
        int newCount = 0;

        if (mProfileManager != null) {
            Element parent = mSchema.getElement(groupElement.getParentPathKey());
            newCount = mProfileManager.removeProfileData(parent, dataElement, false, mContext);
        }

        return newCount;
    }

    /**
     * Applies only when the group element is itself a field array; every stored entry is checked,
     * and those without data are removed.
     */
    public void cleanupEmptyElements() {
        if (groupElement != null && groupElement.isFieldArray()) {
            List<Element> arrayElements = mProfileManager.readAllArrayElemetsForNameSpace(groupElement);

            if (arrayElements != null && arrayElements.size() > 0)
                checkIfAnyElementEmpty(arrayElements);
        }
    }

    private void checkIfAnyElementEmpty(List<Element> allElements) {

        if (allElements != null && allElements.size() > 0 && mProfileManager != null && mProfileStore != null) {

            for (int i = 0; i < allElements.size(); i++) {
                Element dataElement = allElements.get(i);

                // Each empty entry is removed through its own parent element.
                if (!mProfileManager.arrayHasData(mProfileStore, dataElement) && dataElement!=null) {
                    Element parent = mSchema.getElement(dataElement.getParentPathKey());
                    mProfileManager.removeProfileData(parent, dataElement, true, mContext);
                }
            }
        }

    }

}
