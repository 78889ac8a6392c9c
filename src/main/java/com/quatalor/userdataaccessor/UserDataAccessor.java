/*
 * Writes user data supplied by a host app into the ProfileStore under schema paths such as
 * PersonalDetails.FirstName and AddressDetails.Address[i].Suburb. Single fields are set and stored
 * directly. List imports first clear the matching schema array, then add one array entry per item
 * and store after each one. Raw address strings are not parsed here; they are handed to
 * AddressArrayMappingService. After each import with data, an analytics event is sent, at most
 * once per data type, with the sent types remembered in AppPreferenceStore.
 */
package com.quatalor.userdataaccessor;

import android.content.Context;
import android.content.Intent;

import com.quatalor.analytics.AnalyticsEvent;
import com.quatalor.analytics.FillrAnalyticsService;
import com.quatalor.core.BuildConfig;
import com.quatalor.core.analytics.FillrAnalyticsServiceBuilder;
import com.quatalor.core.utilities.AppPreferenceStore;
import com.quatalor.service.AddressArrayMappingService;
import com.quatalor.userdataaccessor.userdatatypes.UserAddress;
import com.quatalor.userdataaccessor.userdatatypes.UserCellPhoneNumber;
import com.quatalor.userdataaccessor.userdatatypes.UserCreditCard;
import com.quatalor.userdataaccessor.userdatatypes.UserTelephoneNumber;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import net.nordedex.schema.Element;
import net.nordedex.schema.ProfileManager;
import net.nordedex.schema.Schema;

public final class UserDataAccessor {
    private static final String ILLEGAL_ARGUMENT_EXCEPTION_MESSAGE = "This method does not accept null as a parameter";
    /**
     * Kept for starting the address mapping service and for building AppPreferenceStore instances
     * on each analytics check.
     */
    private Context context;
    private ProfileStore profileStore;
    private Schema schema;
    private ProfileManager profileManager;

    private FillrAnalyticsService fillrAnalyticsService;
    /**
     * Recreated on every analytics check instead of being built once, so this field only ever
     * holds the most recent instance.
     */
    private AppPreferenceStore appPreferenceStore;

    /**
     * Uses the shared ProfileStore instance for this context. The stored PIN is loaded before the
     * ProfileManager is built over the same store.
     */
    public UserDataAccessor(Context context){
        if(context == null){
            throw new IllegalArgumentException(ILLEGAL_ARGUMENT_EXCEPTION_MESSAGE);
        }

        this.context = context;

        profileStore = ProfileStore_.getInstance_(context);
        schema = profileStore.getSchema();
        profileStore.loadStoredPin();
        profileManager = new ProfileManager(profileStore);

        fillrAnalyticsService = FillrAnalyticsServiceBuilder.build();
    }

    /**
     * Lets callers supply their own store and analytics service. Any null argument is rejected
     * before anything is read. The schema is taken from the parameter before the fields are
     * assigned.
     */
    public UserDataAccessor(Context context, ProfileStore profileStore, FillrAnalyticsService fillrAnalyticsService) {
        if(context == null || profileStore == null || fillrAnalyticsService == null) {
            throw new IllegalArgumentException(ILLEGAL_ARGUMENT_EXCEPTION_MESSAGE);
        }
        schema = profileStore.getSchema();

        this.context = context;
        this.profileStore = profileStore;
        profileStore.loadStoredPin();
        profileManager = new ProfileManager(profileStore);

        this.fillrAnalyticsService = fillrAnalyticsService;
    }

    /**
     * Overwrites the first name and persists it at once. The analytics event fires only on the
     * first import of this type.
     */
    public void importFirstName(String firstName) {
        if(firstName == null){
            throw new IllegalArgumentException(ILLEGAL_ARGUMENT_EXCEPTION_MESSAGE);
        }
        profileStore.setData("PersonalDetails.FirstName", firstName);
        profileStore.store();

        sendAnalyticEvent("First Name");
    }

    public void importLastName(String lastName) {
        if(lastName == null){
            throw new IllegalArgumentException(ILLEGAL_ARGUMENT_EXCEPTION_MESSAGE);
        }
        profileStore.setData("PersonalDetails.LastName", lastName);
        profileStore.store();

        sendAnalyticEvent("Last Name");
    }

    /**
     * When the schema has no ContactDetails.Emails element, the call does nothing, sends no event
     * and throws nothing. An empty list still clears all existing emails but sends no event.
     */
    public void importEmails(List<String> emails){
        if(emails == null){
            throw new IllegalArgumentException(ILLEGAL_ARGUMENT_EXCEPTION_MESSAGE);
        }

        Element element = schema.getElement("ContactDetails.Emails");
        if(element != null){
            profileManager.clearAllDataForArray(element);
            for(String email:emails){
                // The value returned by addNamespaceToProfile is treated as one past the new
                // entry's index. For example, a return of 1 after clearing gives the path
                // ContactDetails.Emails.Email[0].Address.
                int emailIndex = profileManager.addNamespaceToProfile(element, false) - 1;
                String address = String.format("ContactDetails.Emails.Email[%1$d].Address", emailIndex);
                profileStore.setData(address, email);
                // Storing inside the loop means a failure partway through leaves the array
                // cleared, with only the earlier items saved.
                profileStore.store();
            }
            if(emails.size() > 0) {
                sendAnalyticEvent("Emails");
            }
        }
    }

    public void importCellPhoneNumbers(List<UserCellPhoneNumber> cellPhoneNumbers) {
        if(cellPhoneNumbers == null){
            throw new IllegalArgumentException(ILLEGAL_ARGUMENT_EXCEPTION_MESSAGE);
        }

        Element element = schema.getElement("ContactDetails.CellPhones");
        if(element != null){
            profileManager.clearAllDataForArray(element);
            for(UserCellPhoneNumber number : cellPhoneNumbers){
                int namespaceIndex = profileManager.addNamespaceToProfile(element, false) - 1;
                // The map form of setData writes both the number path and the country-code path
                // for this entry index.
                profileStore.setData(convertUserPhoneNumberToSchemaMapping(number, namespaceIndex));
                profileStore.store();
            }
            if(cellPhoneNumbers.size() > 0) {
                sendAnalyticEvent("Cell Phone Numbers");
            }
        }
    }

    public void importTelephoneNumbers(List<UserTelephoneNumber> telephoneNumbers){
        if(telephoneNumbers == null){
            throw new IllegalArgumentException(ILLEGAL_ARGUMENT_EXCEPTION_MESSAGE);
        }

        Element element = schema.getElement("ContactDetails.LandlinePhones");
        if(element != null){
            profileManager.clearAllDataForArray(element);
            for(UserTelephoneNumber number : telephoneNumbers){
                int namespaceIndex = profileManager.addNamespaceToProfile(element, false) - 1;
                profileStore.setData(convertUserTelephoneNumberToSchemaMapping(number, namespaceIndex));
                profileStore.store();
            }
            if(telephoneNumbers.size() > 0) {
                sendAnalyticEvent("Telephone Numbers");
            }
        }
    }

    public void importCreditCards(List<UserCreditCard> creditCards){
        if(creditCards == null){
            throw new IllegalArgumentException(ILLEGAL_ARGUMENT_EXCEPTION_MESSAGE);
        }

        // Credit cards follow the same clear-then-append pattern as emails, under the CreditCards
        // array.
        Element element = schema.getElement("CreditCards");
        if(element != null){
            profileManager.clearAllDataForArray(element);
            for(UserCreditCard card : creditCards){
                int namespaceIndex = profileManager.addNamespaceToProfile(element, false) - 1;
                profileStore.setData(convertUserCreditCardToSchemaMapping(card, namespaceIndex));
                profileStore.store();
            }
            if(creditCards.size() > 0) {
                sendAnalyticEvent("CreditCard Numbers");
            }
        }
    }

    public void importAddresses(List<UserAddress> addresses){
        if(addresses == null){
            throw new IllegalArgumentException(ILLEGAL_ARGUMENT_EXCEPTION_MESSAGE);
        }

        Element element = schema.getElement("AddressDetails");
        if(element != null){
            profileManager.clearAllDataForArray(element);
            for(UserAddress address : addresses){
                int namespaceIndex = profileManager.addNamespaceToProfile(element, false) - 1;
                profileStore.setData(convertUserAddressToSchemaMapping(address, namespaceIndex));
                profileStore.store();
            }
            if(addresses.size() > 0) {
                sendAnalyticEvent("Addresses");
            }
        }
    }

    /**
     * Only the clearing happens synchronously here. The raw strings go to
     * AddressArrayMappingService as an Object array extra under ADDRESSES, so this method never
     * writes address fields itself. An empty list still clears the array and starts the service.
     */
    public void importRawAddresses(List<String> rawAddresses){
        if(rawAddresses == null){
            throw new IllegalArgumentException(ILLEGAL_ARGUMENT_EXCEPTION_MESSAGE);
        }

        Element element = schema.getElement("AddressDetails");
        if(element != null){
            profileManager.clearAllDataForArray(element);
            // The raw addresses are handed to AddressArrayMappingService for mapping
            Intent intent = new Intent(context, AddressArrayMappingService.class);
            intent.putExtra("ADDRESSES", rawAddresses.toArray());

            context.startService(intent);

            if(rawAddresses.size() > 0) {
                sendAnalyticEvent("Unparsed Addresses");
            }
        }
    }

    /**
     * Builds the two schema paths for one cell phone at the given entry index. Null getter values
     * are put into the map as they are.
     */
    private Map<String, String> convertUserPhoneNumberToSchemaMapping(UserCellPhoneNumber number, int namespaceIndex){
        Map<String,String> convertedMap = new HashMap<>();
        convertedMap.put(String.format("ContactDetails.CellPhones.CellPhone[%1$d].Number", namespaceIndex), number.getNumber());
        convertedMap.put(String.format("ContactDetails.CellPhones.CellPhone[%1$d].CountryCode", namespaceIndex), number.getCountryCode());
        return convertedMap;
    }

    private Map<String, String> convertUserTelephoneNumberToSchemaMapping(UserTelephoneNumber number, int namespaceIndex){
        Map<String,String> convertedMap = new HashMap<>();
        convertedMap.put(String.format("ContactDetails.LandlinePhones.LandlinePhone[%1$d].CountryCode", namespaceIndex), number.getCountryCode());
        convertedMap.put(String.format("ContactDetails.LandlinePhones.LandlinePhone[%1$d].AreaCode", namespaceIndex), number.getAreaCode());
        convertedMap.put(String.format("ContactDetails.LandlinePhones.LandlinePhone[%1$d].Number", namespaceIndex), number.getNumber());
        convertedMap.put(String.format("ContactDetails.LandlinePhones.LandlinePhone[%1$d].Extension", namespaceIndex), number.getExtension());
        return convertedMap;
    }

    /**
     * Each field of one card is mapped to a path under CreditCards.CreditCard[index]. getType()
     * and getExpiry() must be non-null, or this method throws a NullPointerException.
     */
    private Map<String, String> convertUserCreditCardToSchemaMapping(UserCreditCard card, int namespaceIndex){
        Map<String,String> convertedMap = new HashMap<>();
        convertedMap.put(String.format("CreditCards.CreditCard[%1$d].NickName", namespaceIndex), card.getNickname());
        convertedMap.put(String.format("CreditCards.CreditCard[%1$d].Number", namespaceIndex), card.getNumber());
        convertedMap.put(String.format("CreditCards.CreditCard[%1$d].Type", namespaceIndex), card.getType().toString());
        // Calendar months are zero-based, so the +1 makes them human-numbered. For example,
        // Calendar.MONTH 2 is stored as "3".
        convertedMap.put(String.format("CreditCards.CreditCard[%1$d].Expiry.Month", namespaceIndex), Integer.toString(card.getExpiry().get(Calendar.MONTH) + 1));
        convertedMap.put(String.format("CreditCards.CreditCard[%1$d].Expiry.Year", namespaceIndex), Integer.toString(card.getExpiry().get(Calendar.YEAR)));
        SimpleDateFormat monthYearFormatter = new SimpleDateFormat("MM-yyyy");
        // Stores the combined expiry as well. The MM pattern zero-pads the month, so the same
        // month 2 becomes "03-" followed by the four-digit year, while Expiry.Month keeps the
        // unpadded "3".
        convertedMap.put(String.format("CreditCards.CreditCard[%1$d].Expiry", namespaceIndex), monthYearFormatter.format(card.getExpiry().getTime()));
        convertedMap.put(String.format("CreditCards.CreditCard[%1$d].CCV", namespaceIndex), card.getCCV());
        convertedMap.put(String.format("CreditCards.CreditCard[%1$d].NameOnCard", namespaceIndex), card.getNameOnCard());
        return convertedMap;
    }

    /**
     * Copies all eleven address parts into Address[index] paths. Parts that are null are stored as
     * null map values.
     */
    private Map<String, String> convertUserAddressToSchemaMapping(UserAddress address, int namespaceIndex){
        Map<String,String> convertedMap = new HashMap<>();
        convertedMap.put(String.format("AddressDetails.Address[%1$d].AdministrativeArea", namespaceIndex), address.getAdministrativeArea());
        convertedMap.put(String.format("AddressDetails.Address[%1$d].BuildingName", namespaceIndex), address.getBuildingName());
        convertedMap.put(String.format("AddressDetails.Address[%1$d].LevelNumber", namespaceIndex), address.getLevelNumber());
        convertedMap.put(String.format("AddressDetails.Address[%1$d].POBox", namespaceIndex), address.getPoBox());
        convertedMap.put(String.format("AddressDetails.Address[%1$d].PostalCode", namespaceIndex), address.getPostalCode());
        convertedMap.put(String.format("AddressDetails.Address[%1$d].Quadrant", namespaceIndex), address.getQuadrant());
        convertedMap.put(String.format("AddressDetails.Address[%1$d].StreetName", namespaceIndex), address.getStreetName());
        convertedMap.put(String.format("AddressDetails.Address[%1$d].StreetNumber", namespaceIndex), address.getStreetNumber());
        convertedMap.put(String.format("AddressDetails.Address[%1$d].StreetType", namespaceIndex), address.getStreetType());
        convertedMap.put(String.format("AddressDetails.Address[%1$d].Suburb", namespaceIndex), address.getSuburb());
        convertedMap.put(String.format("AddressDetails.Address[%1$d].UnitNumber", namespaceIndex), address.getUnitNumber());
        return convertedMap;
    }
    
    /**
     * Sends at most one event per data type for as long as the preference set keeps it, because
     * the type is recorded right after sending. The check and the record are separate steps, so
     * concurrent calls could both send.
     */
    private void sendAnalyticEvent(String dataType) {
        if (!getUserDataImportEventLogged(dataType)) {
            AnalyticsEvent analyticsEvent = new AnalyticsEvent();
            analyticsEvent.setCategory("User Data Import");
            analyticsEvent.setAction(dataType);
            analyticsEvent.setLabel(dataType);
            analyticsEvent.setEmbeddedSdkVersion(BuildConfig.VERSION_NAME);
            fillrAnalyticsService.sendEvent(context, analyticsEvent);
            setUserDataImportEventLogged(dataType);
        }
    }

    /**
     * Reads the set of data types that have already been logged from fresh preferences, so a type
     * recorded by another instance is seen.
     */
    private boolean getUserDataImportEventLogged(String fieldType) {
        appPreferenceStore = new AppPreferenceStore(context);
        final Set<String> loggedDataTypes = appPreferenceStore.getUserDataImportLoggedDataTypes();
        return loggedDataTypes.contains(fieldType);
    }

    private void setUserDataImportEventLogged(String fieldType) {
        appPreferenceStore = new AppPreferenceStore(context);
        appPreferenceStore.addUserDataImportLoggedDataTypes(fieldType);
    }
}
