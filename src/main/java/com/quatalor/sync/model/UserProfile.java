/*
 * Declares the contract for a user profile that can be exported as bytes encrypted with JNCryptor
 * and rebuilt from JSON profile and history text. It also holds the JSON key names that
 * implementations and callers share when building or reading that text.
 */
package com.quatalor.sync.model;

import org.cryptonode.jncryptor.CryptorException;

import org.json.JSONException;

public interface UserProfile {
    public String JSON_PROFILE_KEY = "profile";
    public String JSON_FIELDS_KEY = "fields";
    public String JSON_FORMS_KEY = "forms";
    public String JSON_SCHEMA_VERSION = "schemaVersion";
    public String JSON_SCHEMA_MAJOR_VERSION_CODE = "schemaMajorVersionCode";
    public String JSON_PUBLISHER_FIELDS_KEY = "publisherFields";
    public String JSON_DEFAULT_KEY = "default";

    byte[] getEncryptedProfile() throws CryptorException;
    void importProfile(String json) throws JSONException;
    void importHistoryData(String json) throws Exception;
}
