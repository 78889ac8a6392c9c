/*
 * Serialises the stored profile into a JSON document, encrypts it with a key taken from the user's
 * passcode, and reads such documents back. buildUserDataFile gathers every valid profile property
 * plus address entries copied under older address namespaces, wraps them with schema version data
 * under a "default" object, and getEncryptedProfile encrypts those bytes. importProfile writes the
 * "profile" object back to the store, while importHistoryData only checks the schema version to
 * decide whether a migration runs. addressesBackwardCompatiblePropreties is public and is
 * overridden in subclasses.
 */
package com.quatalor.sync.model;

import android.content.Context;
import android.support.annotation.NonNull;

import com.quatalor.core.ErrorReportHandler;
import com.quatalor.core.migrations.FillrSchemaMigrationManager;
import com.quatalor.core.utilities.VersionStringUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.CryptorException;
import net.nordedex.preferences.AuthenticationStore;
import net.nordedex.preferences.AuthenticationStore_;
import net.nordedex.schema.Element;
import net.nordedex.schema.ProfileManager;
import net.nordedex.schema.Schema;
import net.nordedex.schema.Schema_;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserDataBuilder implements UserProfile {

    protected ProfileStore mProfileStore = null;
    protected ProfileManager mProfileManager = null;
    protected Context mContext = null;

    public UserDataBuilder(Context context) {
        mProfileStore = ProfileStore_.getInstance_(context);
        mProfileManager = new ProfileManager(mProfileStore);
        mContext = context;
    }

    @Override
    public byte[] getEncryptedProfile() throws CryptorException {

        AES256JNCryptor cryptor = new AES256JNCryptor();

        ProfileStore profileStore = ProfileStore_.getInstance_(mContext);

        AuthenticationStore authenticationStore = AuthenticationStore_.getInstance_(mContext);

        // The stored passcode is the base key; when the authentication store reports a non-zero
        // PIN offset, it is replaced by the result of getNewPin before encryption.
        String key = profileStore.passcode;

            if (authenticationStore != null && authenticationStore.getPinOffSet() != 0) {
                key = profileStore.getNewPin(key);
            }

        // The key is passed as a password char array, from which JNCryptor derives the AES key.
        return cryptor.encryptData(buildUserDataFile(), key.toCharArray());
    }

    @NonNull
    protected byte[] buildUserDataFile() {

        // Read once, then used both for the direct profile values and as input to the address
        // remapping.
        Properties properties = mProfileStore.getAllProperties();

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
            // Backward-compatible keys are written after the direct values, so a key present in
            // both ends up with the remapped value.
            if (backwardProperties != null) {
                for (Object obj : backwardProperties.keySet()) {
                    String tempKey = (String) obj;
                    String value = backwardProperties.getProperty(tempKey);
                    if (value != null) {
                        profileJSON.put(tempKey, value);
                    }
                }
            }

            // Forms and publisher fields are written empty here
            JSONArray formJSONArray = new JSONArray();
            JSONArray publisherJSONArray = new JSONArray();

            // Resulting shape: {"default": {"schemaVersion", "schemaMajorVersionCode": "v4",
            // "profile": {...}, "forms": [], "publisherFields": []}}.
            root.put("schemaVersion", Schema_.getInstance_(mContext).getVersion());

            root.put("schemaMajorVersionCode", "v4");

            root.put("profile", profileJSON);

            root.put("forms", formJSONArray);

            root.put("publisherFields", publisherJSONArray);

            main.put("default", root);

        } catch (JSONException e) {
            e.printStackTrace();
            ErrorReportHandler.reportException(e);
        }

        // getBytes() encodes with the platform default charset.
        return main.toString().getBytes();
    }

    @Override
    public void importProfile(String profileString) throws JSONException {
        JSONObject main = new JSONObject(profileString);
        // A document without a "default" object throws JSONException here; a missing "profile"
        // inside it is skipped without error.
        JSONObject root = main.getJSONObject("default");

        if (root.has("profile")) {
            JSONObject profileJSON = root.getJSONObject("profile");

            mProfileStore.writeDataToProfile(profileJSON);
        }
    }

    @Override
    public void importHistoryData(String historyDataString)
            throws Exception {

        JSONObject main = new JSONObject(historyDataString);

        String schemaVersion = null;
        // schemaVersion is read from the top level of the document, not from inside "default".
        if (main.has("schemaVersion")) {
            schemaVersion = main.getString("schemaVersion");
        }

        // A missing version or one below 4.0.0 triggers the migration; 4.0.0 and later skip it.
        if (schemaVersion == null || VersionStringUtil.compareVersionString(schemaVersion, "4.0.0") < 0)
            FillrSchemaMigrationManager.migrateDataIfNeeded(mProfileStore, mContext, null);
    }

    /**
     * Copies every address property under an older fixed namespace, chosen by the entry's position
     * in the address array, and returns the copies, or null when the schema has no address array
     * element.
     */
    public Properties addressesBackwardCompatiblePropreties(Properties properties) {

        Schema schema = Schema_.getInstance_(mContext);
        Element addressRootElement = schema.addressRootElement();

        Element addressElement = mProfileManager.getArrayAddressElement(addressRootElement);
        HashMap<String, String> addressBackwardMappings = new HashMap<>();

        Properties backwardCompitableValues = new Properties();

        if (addressElement != null) {
            int[] indexs = mProfileManager.getAllArrayElements(addressElement);

            for (int i = 0; i < indexs.length; i++) {

                int arrayInternalIndex = indexs[i];

                Element element = addressElement.clone();
                element.alterPathForArrays(arrayInternalIndex);
                String currentAddressNamespace = element.getPathKey();
                String oldAddressNamespace = null;
                // Position in indexs, not the stored array index, picks the old name: first entry
                // Home, second Postal, third Billing, fourth Work, and any later entry
                // ExtraAddress[i - 4].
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

                    // All and Count are rewritten for each extra entry, so the last one wins; with
                    // six entries, i = 4 writes "0" and "1", then i = 5 writes "0,1" and "2".
                    StringBuilder stringBuilder = new StringBuilder();
                    for (int j = 0; j <= extraAddressInternalIndex; j++) {
                        if (stringBuilder.length() > 0) {
                            stringBuilder.append(",");
                        }

                        stringBuilder.append(j);
                    }

                    backwardCompitableValues.setProperty("AddressDetails.ExtraAddresses.All", stringBuilder.toString());
                    backwardCompitableValues.setProperty("AddressDetails.ExtraAddresses.Count", String.valueOf(extraAddressInternalIndex + 1));
                }

                addressBackwardMappings.put(currentAddressNamespace, oldAddressNamespace);
            }

            Iterator<?> i = properties.keySet().iterator();

            while (i.hasNext()) {
                String namespace = (String) i.next();

                Iterator<String> backMappings = addressBackwardMappings.keySet().iterator();

                while (backMappings.hasNext()) {
                    String currentKey = backMappings.next();

                    // A key takes the first mapping whose namespace it contains, in HashMap
                    // iteration order, and only that substring is replaced; the second entry's
                    // namespace followed by Street becomes AddressDetails.PostalAddress.Street.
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
}
