/*
 * Singleton bean keeping per-installation values in its own private preferences file. The
 * installation ID and the two salts are generated on first read and then stored. storePin derives
 * an encryption key and an HMAC key from the ID with those salts, encrypts the PIN bytes with
 * AES256JNCryptor and stores the result in Base64. The getter hands back only that stored text.
 */
package net.nordedex.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.SecureRandom;
import java.util.UUID;

import javax.crypto.SecretKey;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.CryptorException;

/**
 * Per-installation secrets kept apart from the default preferences, so that clearing those keeps
 * the installation ID and the salts: the remembered PIN (encrypted under the installation ID),
 * the PIN offset of a PIN change and the ETag of the downloaded schema.
 */
@EBean(scope = EBean.Scope.Singleton)
public class AuthenticationStore {
    private static final String PREFS_NAME = "authentication_store";
    private static final String KEY_INSTALLATION_ID = "installation_id";
    private static final String KEY_ENCRYPTED_PIN = "encrypted_pin";
    private static final String KEY_ENCRYPTION_SALT = "encryption_salt";
    private static final String KEY_ENCRYPTION_HMAC = "encryption_hmac";
    private static final String KEY_PIN_OFFSET = "pin_offset";
    private static final String KEY_XSD_ETAG = "xsd_etag";
    /**
     * Eight random bytes, which Base64 with NO_WRAP turns into a 12-character string ending in
     * "=".
     */
    private static final int SALT_LENGTH = 8;

    @RootContext
    Context context;

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so that concurrent first calls on this singleton cannot each generate and store
     * a different ID; commit writes it before the ID is returned.
     */
    public synchronized String getInstallationID() {
        String id = prefs().getString(KEY_INSTALLATION_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs().edit().putString(KEY_INSTALLATION_ID, id).commit();
        }
        return id;
    }

    public String getEncryptionSalt() {
        return salt(KEY_ENCRYPTION_SALT);
    }

    public String getEncryptionhmac() {
        return salt(KEY_ENCRYPTION_HMAC);
    }

    /**
     * Shared by both salts and synchronized for the same reason as the ID. Once stored, a salt is
     * reused on every call, so keys derived from it stay the same.
     */
    private synchronized String salt(String key) {
        String salt = prefs().getString(key, null);
        if (salt == null) {
            byte[] bytes = new byte[SALT_LENGTH];
            new SecureRandom().nextBytes(bytes);
            salt = Base64.encodeToString(bytes, Base64.NO_WRAP);
            prefs().edit().putString(key, salt).commit();
        }
        return salt;
    }

    public String getEncrptedPin() {
        return prefs().getString(KEY_ENCRYPTED_PIN, null);
    }

    public void storePin(String pin) throws CryptorException {
        // Null removes the stored PIN instead of encrypting.
        if (pin == null) {
            prefs().edit().remove(KEY_ENCRYPTED_PIN).commit();
            return;
        }
        AES256JNCryptor cryptor = new AES256JNCryptor();
        char[] password = getInstallationID().toCharArray();
        // Both keys come from the same password, the installation ID, and differ only by salt.
        SecretKey key = cryptor.keyForPassword(password, Base64.decode(getEncryptionSalt(), Base64.NO_WRAP));
        SecretKey hmacKey = cryptor.keyForPassword(password, Base64.decode(getEncryptionhmac(), Base64.NO_WRAP));
        byte[] encrypted = cryptor.encryptData(pin.getBytes(), key, hmacKey);
        prefs().edit().putString(KEY_ENCRYPTED_PIN, Base64.encodeToString(encrypted, Base64.NO_WRAP)).commit();
    }

    /**
     * 0 when no offset has been stored.
     */
    public int getPinOffSet() {
        return prefs().getInt(KEY_PIN_OFFSET, 0);
    }

    public void setStorePinOffSet(int offset) {
        prefs().edit().putInt(KEY_PIN_OFFSET, offset).commit();
    }

    public String xsdETag() {
        return prefs().getString(KEY_XSD_ETAG, null);
    }

    public void setXsdETag(String etag) {
        if (etag == null) {
            // Null removes the key, so xsdETag returns null again; apply writes in the background.
            prefs().edit().remove(KEY_XSD_ETAG).apply();
        } else {
            prefs().edit().putString(KEY_XSD_ETAG, etag).apply();
        }
    }
}
