/*
 * Writes address parts from a lookup result into the profile store under a chosen address entry,
 * and removes repeated address entries. The two assignAddressDetails overloads share one flow: a
 * store method maps each component onto a leaf of the address, then profileStore.store() persists
 * it, the optional listener refreshes its view and a toast appears when nothing was stored. Both
 * store methods empty the address's children just before writing the first value and split a
 * trailing street type off the street name. mSelectedAddress, set through setAddressElement, is
 * read only by isSelectedAddressEmpty and onManualEntry.
 */
package com.quatalor.profile;

import android.content.Context;
import android.widget.Toast;

import com.quatalor.analytics.AnalyticsEvent;
import com.quatalor.core.BuildConfig;
import com.quatalor.core.ErrorReportHandler;
import com.quatalor.core.FillrBaseUIEventListener;
import com.quatalor.core.R;
import com.quatalor.core.analytics.FillrAnalyticsServiceBuilder;
import com.quatalor.core.model.FillrAddressComponent;
import com.quatalor.core.model.FillrAddressComponentList;
import com.quatalor.core.model.FillrAddressParseComponent;
import com.quatalor.core.model.FillrAddressParseComponentList;
import com.quatalor.core.utilities.AppPreferenceStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.nordedex.ProfileStore;
import net.nordedex.schema.Element;
import net.nordedex.schema.ProfileManager;
import net.nordedex.schema.Schema;
import net.nordedex.schema.Schema_;

import org.json.JSONException;

public class AddressUtility {
    private Context mContext;
    private ProfileStore profileStore;
    private ProfileManager profileManager;
    /**
     * Schema singleton fetched once in the constructor; deleteAnyDuplicateArrays and
     * getTypeFromStreetName fetch it again rather than using this field.
     */
    private Schema mSchema = null;
    private AppPreferenceStore mPreferences;
    /**
     * Stays null until setAddressElement is called, so isSelectedAddressEmpty and onManualEntry
     * depend on that call coming first.
     */
    private Element mSelectedAddress;

    /**
     * Optional; every use checks for null, so without a listener the view is simply not refreshed.
     */
    private FillrBaseUIEventListener mHostingFrag;

    public AddressUtility(Context context, ProfileStore profileStore){
        this.profileStore = profileStore;
        this.mContext = context;
        profileManager = new ProfileManager(profileStore);
        mPreferences = new AppPreferenceStore(context);
        this.mSchema = Schema_.getInstance_(this.mContext);
    }

    public void assignAddressDetails(FillrAddressComponentList fillrAddressComponentList) {
        boolean error;
        // The address comes from the list argument, not from the field set by setAddressElement.
        Element selectedAddress = fillrAddressComponentList.getSelectedAddress();
        // False when selectedAddress is null or when no component type maps to an existing leaf,
        // which turns into the error toast below.
        error = !storeAddressMapping(fillrAddressComponentList.getComponentList().iterator(), selectedAddress);
        // Storing runs even on error; the address is only cleared once a new value is found, so a
        // result that maps to no field leaves it as it was.
        profileStore.store();
        if (mHostingFrag != null) {
            mHostingFrag.refreshView();
        }
        if (error) {
            Toast.makeText(mContext, mContext.getString(R.string.address_error), Toast.LENGTH_SHORT).show();
        }
    }

    public void assignAddressDetails(FillrAddressParseComponentList fillrAddressComponentList) {
        boolean error;
        Element selectedAddress = fillrAddressComponentList.getSelectedAddress();
        error = !storeAddressParseMapping(fillrAddressComponentList.getComponentList().iterator(), selectedAddress);
        profileStore.store();
        if (mHostingFrag != null) {
            mHostingFrag.refreshView();
        }
        if (error) {
            Toast.makeText(mContext, mContext.getString(R.string.address_parse_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads mSelectedAddress, so setAddressElement must have been called before this.
     */
    public boolean isSelectedAddressEmpty(){
        return profileManager.arrayHasData(profileStore, mSelectedAddress);
    }

    private boolean storeAddressMapping(Iterator<FillrAddressComponent> componentIterator, Element selectedAddress) {
        boolean anyStored = false;
        if (selectedAddress != null) {
            // The schema element is looked up by the formatted key, then given the selected
            // entry's own path key, so getAppendablePathKey below builds keys under that
            // particular entry.
            Element destAddressElement = mSchema.getElement(selectedAddress.getFormattedPathKey());
            destAddressElement.setPath(selectedAddress.getPathKey());

            // Rebuilt on each call; component types missing from the table are ignored.
            HashMap<String, String> addressMappingElements = buildAddressTypeMappings();
            anyStored = false;
            while (componentIterator.hasNext()) {
                FillrAddressComponent addressComponent = componentIterator.next();
                String value = addressComponent.getLongName();
                // A component can carry several types; the break at the end stops at the first
                // type that maps to an existing leaf, so each component stores at most one value,
                // e.g. types "locality" and "political" give only Suburb.
                for (String type : addressComponent.getTypes()) {
                    if (addressMappingElements.containsKey(type)) {
                        Element destElement = Element.findLeafElementWithSuffix(destAddressElement, addressMappingElements.get(type) );
                        if (destElement != null) {
                            // empty just this address, before its first new value
                            if (!anyStored) {
                                // Children of selectedAddress are cleared both in memory and in
                                // the store, so old values that the lookup does not supply are not
                                // left behind.
                                for (Element childElement : selectedAddress.getChildElements()) {
                                    childElement.setElementValue("");
                                    profileStore.setData(childElement.getPathKey(), "");
                                }
                            }
                            // special case for StreetType
                            if (type.equals("route")) {
                                Element streetTypeElement = Element.findLeafElementWithSuffix(destAddressElement, "StreetType" );
                                if (streetTypeElement != null){
                                    // For "Main Street" with "Street" among the listed types this
                                    // gives "Street", and the name becomes "Main".
                                    String streetType = getTypeFromStreetName(value, streetTypeElement);
                                    profileStore.setData(destAddressElement.getAppendablePathKey() + "StreetType", streetType);
                                    // The last word is dropped only when a listed type matched, so
                                    // "Broadway" or "Avenue of the Americas" stays whole with
                                    // StreetType "".
                                    if (streetType.length() > 0) {
                                        value = getStreetName(value); // remove suffix
                                    }
                                }
                            }
                            // When two components map to the same leaf, the later one overwrites
                            // the earlier.
                            profileStore.setData(destAddressElement.getAppendablePathKey() + destElement.getElementName(), value);

                            // The analytics label is the profile key, not the stored value.
                            profileAnalyticsEvent(destAddressElement.getAppendablePathKey() + destElement.getElementName(), "SAVE NEW DATA");

                            anyStored = true;
                            break;
                        }
                    }
                }
            }
        }
        return anyStored;
    }

    private void profileAnalyticsEvent(String value, String action){
        AnalyticsEvent event = new AnalyticsEvent();
        event.setScreen("Profile Details View");
        event.setCategory("FILLEXT_PROFILE");
        event.setAction(action);
        event.setLabel(value);
        event.setEmbeddedSdkVersion(BuildConfig.VERSION_NAME);

        FillrAnalyticsServiceBuilder.build().sendEvent(mContext, event);
    }

    private boolean storeAddressParseMapping(Iterator<FillrAddressParseComponent> componentIterator, Element selectedAddress) {
        boolean anyStored = false;
        if (selectedAddress != null) {
            while (componentIterator.hasNext()) {
                FillrAddressParseComponent addressComponent = componentIterator.next();
                String type = addressComponent.getParam();
                String value = addressComponent.getValue();
                // The param is used directly as the leaf suffix, e.g. "PostalCode"; unlike the
                // other mapping there is no type table and no break, and keys come straight from
                // getPathKey.
                Element destElement = Element.findLeafElementWithSuffix(selectedAddress, type );
                if (destElement != null) {
                    // empty just this address, before its first new value
                    if (!anyStored) {
                        for (Element childElement : selectedAddress.getChildElements()) {
                            childElement.setElementValue("");
                            profileStore.setData(childElement.getPathKey(), "");
                        }
                    }
                    if (type.equals("StreetName")){
                        Element streetTypeElement = Element.findLeafElementWithSuffix(selectedAddress, "StreetType" );
                        if (streetTypeElement != null){
                            String streetType = getTypeFromStreetName(value , streetTypeElement);
                            // The street type is stored even when empty, clearing any earlier
                            // type.
                            profileStore.setData(streetTypeElement.getPathKey(), streetType);
                            // Removes every " " + streetType occurrence, e.g. "Main Street" with
                            // "Street" gives "Main"; with no type found the name stays whole.
                            value = getStreetName(value, streetType); // remove suffix
                        }
                    }
                    profileStore.setData(destElement.getPathKey(), value);
                    anyStored = true;
                }
            }
        }
        return anyStored;
    }

    /**
     * Maps a lookup component type to the suffix of the profile leaf that receives its value.
     */
    private static final HashMap<String, String> buildAddressTypeMappings(){
        HashMap<String, String> mappings = new HashMap<String, String>();
        mappings.put("subpremise", "UnitNumber");
        mappings.put("street_number", "StreetNumber");
        mappings.put("route", "StreetName");
        mappings.put("locality", "Suburb");
        mappings.put("administrative_area_level_1", "AdministrativeArea");
        mappings.put("country", "Country");
        mappings.put("postal_code", "PostalCode");
        return mappings;
    }

    /*
     * Remove Street Type from the StreetName
     */
    private String getStreetName(String streetValue) {
        // A null value, or a single word such as "Broadway", is returned unchanged.
        if(streetValue != null) {
            String[] splitStreetValue = streetValue.split(" ");
            if (splitStreetValue.length > 1) {

                // StreetName always contains StreetName + StreetType
                // So remove StreetType (the last word) from StreetName
                StringBuilder stringBuilder = new StringBuilder();
                // Joins every word but the last with single spaces, e.g. "King George Street"
                // gives "King George".
                for (int i = 0; i < splitStreetValue.length - 1; i++) {
                    if (i == 0) {
                        stringBuilder.append(splitStreetValue[i]);
                    } else {
                        stringBuilder.append(" ").append(splitStreetValue[i]);
                    }
                }
                streetValue = stringBuilder.toString();
            }
        }
        return streetValue;
    }

    private String getStreetName(String streetValue, String streetType) {
        // An empty or null type leaves the value untouched, so no stray space is removed.
        if (streetValue != null && streetType != null && streetType.length() > 0){
            streetValue = streetValue.replace(" " + streetType, "");
        }
        return streetValue;
    }

    private String getTypeFromStreetName(String streetValue, Element streetTypeElement) {
        String type = "";
        // Candidates are the list items of the StreetType element's type; the first item in list
        // order that ends the value wins, the match is case-sensitive and not bound to a whole
        // word, and "" is returned when none match or the value is null.
        String[] acceptableValues = Schema_.getInstance_(mContext).getElementType(streetTypeElement).getListItems();
        for (String value : acceptableValues){
            if (streetValue != null && streetValue.endsWith(value)){
                type = value;
                break;
            }
        }
        return type;
    }

    public void setAddressElement(Element element){
        mSelectedAddress = element;
    }

    public void setFillrBaseUIEventListener(FillrBaseUIEventListener fillrUIEventListener) {
        mHostingFrag = fillrUIEventListener;
    }

    public void onManualEntry(){
        if (mHostingFrag != null){
            mHostingFrag.onManualEntry(mSelectedAddress);
        }
    }

    public interface AddressMappingUtilityListener{
        /**
         * Takes the query text, the target address element and an API key for the lookup.
         */
        void convertQueryToAddress(String addressQuery, Element mAddressElement, String googleApiKey);
    }

    /**
     * Sometimes array is duplicated, thus
     * we need to cleaup and remove the duplicated
     * values.
     */
    public void deleteAnyDuplicateArrays(Element element, String pId) {

        if (element!= null){
            Schema_ schema = Schema_.getInstance_(mContext);
            // The schema copy of the element is used so that every array entry in its namespace
            // can be read.
            Element localElement = schema.getElement(element.getPathKey());
            ArrayList<Element> elements = profileManager.readAllArrayElemetsForNameSpace(localElement);

            HashMap<String, String> parentPathCheck = new HashMap<>();
            HashMap<String, Element> duplicatesPathCheck = new HashMap<>();
            // Every ordered pair is compared, but an entry already recorded as a key or as a
            // partner is skipped, so of each matching pair one entry is kept. With three equal
            // entries A, B and C: A matches B and is recorded, B is skipped as A's partner, and C
            // matches A and is recorded, so A and C are removed and B stays.
            for (Element e1: elements) {
                for (Element e2 : elements) {
                    if (!(parentPathCheck.containsKey(e1.getPathKey()) || parentPathCheck.containsValue(e1.getPathKey())) && !e1.getPathKey().equals(e2.getPathKey())) {
                        if (checkChildrenElements(e1, e2)) {
                            parentPathCheck.put(e1.getPathKey(), e2.getPathKey());
                            duplicatesPathCheck.put(e1.getPathKey(), e1);
                        }
                    }
                }
            }

            // Each recorded duplicate is removed from its parent's data and then from the
            // preference record of created arrays; a JSONException is reported and the loop goes
            // on with the next duplicate.
            for (Map.Entry<String, Element> entry : duplicatesPathCheck.entrySet()) {
                Element duplicate = entry.getValue();
                Element parentElement = schema.getElement(duplicate.getParentPathKey());
                profileManager.removeProfileData(parentElement, duplicate, true, mContext);
                try {
                    mPreferences.removeNameCreatedArray(pId, duplicate.getPathKey());
                } catch (JSONException e) {
                    ErrorReportHandler.reportException(e);
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Returns true unless two children with the same formatted key hold different values; null and
     * "" count as equal, e.g. "" against null matches while "2000" against null does not. Children
     * with no counterpart are ignored, so two entries that share no child keys count as
     * duplicates.
     */
    private boolean checkChildrenElements(Element e1, Element e2) {

        for (Element child1 : e1.getChildElements()){
            for (Element child2 : e2.getChildElements()){
                if (ProfileManager.getFormattedPathKey(child1.getPathKey()).equals(ProfileManager.getFormattedPathKey(child2.getPathKey()))){
                    String valueChild1 = profileStore.getData(child1.getPathKey());
                    String valueChild2 = profileStore.getData(child2.getPathKey());
                    if (valueChild1 != null && valueChild2 != null && !valueChild1.equals(valueChild2)){
                        return false;
                    } else if (valueChild1 == null && valueChild2 != null && valueChild2.length()>0){
                        return false;
                    } else if (valueChild2 == null && valueChild1 != null && valueChild1.length()>0){
                        return false;
                    }
                }
            }
        }
        return true;
    }
}
