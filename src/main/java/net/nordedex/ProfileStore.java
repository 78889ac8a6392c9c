/*
 * Keeps a user profile as a flat key/value Properties map in memory and saves it to a private app
 * file encrypted under a four-character passcode. load() decrypts the file into the map and checks
 * the stored "_id_" entry against the passcode's SHA-1 to set isValidPasscode; callers then edit
 * the map with setData or deleteData and write it back with store(). runningVersion picks either
 * an AES/CFB8 cipher with a PBE-derived key, cached in static fields (V1), or JNCryptor streams
 * keyed by the application's PopEncryptorV2 (V2), and the same choice drives encrypt and decrypt
 * of single Serializable objects to and from Base64. The passcode must be set, directly or through
 * loadStoredPin, before load, store, encrypt or decrypt do anything. Schema-driven helpers count,
 * list and split the stored fields.
 */
package net.nordedex;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.quatalor.FillrApplication;
import com.quatalor.core.ErrorReportHandler;
import com.quatalor.core.migrations.FillrSchemaMigrationManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.AES256JNCryptorInputStream;
import org.cryptonode.jncryptor.AES256JNCryptorOutputStream;
import org.cryptonode.jncryptor.CryptorException;
import org.cryptonode.jncryptor.JNCryptor;
import net.nordedex.helper.CalendarConverter;
import net.nordedex.preferences.AuthenticationStore;
import net.nordedex.schema.Element;
import net.nordedex.schema.ProfileManager;
import net.nordedex.schema.Schema;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton scope means AndroidAnnotations injects one shared instance, so the in-memory map,
 * passcode and load state are shared by every user of this bean.
 */
@EBean(scope = EBean.Scope.Singleton)
public class ProfileStore implements ProfileStoreInterface {

    /**
     * Injected by AndroidAnnotations; used for private file access and, when it is an Activity,
     * finished by checkAskForPasscode.
     */
    @RootContext
    Context context;

    /**
     * Private file in the app's files directory that holds the whole encrypted Properties map;
     * clear() deletes it.
     */
    private static final String FILE_NAME = "profile.data";
    private static final String LOCKED = ".locked";
    private static String TAG = ProfileStore.class.getName();
    private static final String SHARED_PREF_TEMP_STORE_KEY = "com.quatalor.tempstore";
    private static final String SHARED_PREF_TEMP_STORE_PIN_KEY = "com.quatalor.tempstore.pin";
    /**
     * PBE iteration count and key length in bits used by deriveKey and createCipher for the V1
     * cipher.
     */
    private static int ITERATION_COUNT = 1000;
    private static int KEY_LENGTH = 256;
    /**
     * Record which passcode and installation id the cached ciphers were built for; createCipher
     * drops the cache when either differs.
     */
    private static String cipherInstallationId = null;
    private static String cipherPasscode = null;
    /**
     * Static, so cached ciphers are shared across instances and reused between calls until the
     * passcode or installation id changes.
     */
    private static Cipher encryptionCipher = null;
    private static Cipher decryptionCipher = null;

    public enum EncryptorVersion {
        EncryptorV1, EncryptorV2
    }

    /**
     * Used to prevent re-reading the profile.
     */
    private boolean hasLoaded = false;

    /**
     * passcode for encrypting/decrypting the profile.
     */
    public String passcode = null;
    /**
     * Selects the cipher path in encrypt, decrypt, store and load; data written under one version
     * can only be read back with the same version selected.
     */
    public EncryptorVersion runningVersion = EncryptorVersion.EncryptorV2;

    /**
     * Holds every profile key and value as Strings, plus the "_id_" entry written by store(); the
     * map returned by getAllProperties is this same object.
     */
    private Properties profileData = new Properties();

    @Bean
    Schema schema;

    @Bean
    AuthenticationStore authStore;

    /**
     * Two uppercase hex digits per byte, e.g. bytes 0x0A, 0xFF give "0AFF"; a 20-byte SHA-1 digest
     * gives 40 characters.
     */
    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes)
            sb.append(String.format("%02X", b));
        return sb.toString();
    }

    /**
     * Returns the uppercase hex SHA-1 of the text; used both to build the "_id_" entry and to
     * check it on load.
     */
    public static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md;
        md = MessageDigest.getInstance("SHA-1");
        byte[] sha1hash;
        // ISO-8859-1 encodes each character as one byte, so text.length() equals the byte count
        // passed as the length.
        md.update(text.getBytes("iso-8859-1"), 0, text.length());
        sha1hash = md.digest();
        return toHex(sha1hash);
    }

    /**
     * Deletes the encrypted file after resetting memory, so a later load finds nothing to read.
     */
    public void clear() {
        softClear();
        context.deleteFile(FILE_NAME);
    }

    /**
     * Resets passcode, data and load flags but keeps the file, so a later load with the passcode
     * can restore the profile.
     */
    public void softClear() {
        isValidPasscode = false;
        passcode = null;
        profileData.clear();
        hasLoaded = false;
    }

    /**
     * True only for a non-null passcode of exactly four characters, the same rule store() and
     * checkAskForPasscode apply.
     */
    public boolean hasPasscode() {
        return passcode == null || passcode.length() != 4 ? false : true;
    }

    /**
     * Serialises the object through the cipher for runningVersion and returns Base64 text; returns
     * null when no passcode is set or any listed exception is caught.
     */
    public String encrypt(Serializable object) {
        String encryptedObject = null;
        // Only finishes an Activity context; it does not stop this method, so the null check below
        // is what guards the work.
        checkAskForPasscode();

        if (passcode != null) {
            try {
                Cipher encrypterCipher = createCipher(Cipher.ENCRYPT_MODE, passcode);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                if(runningVersion == EncryptorVersion.EncryptorV1) {
                    CipherOutputStream cipherOutputStream = new CipherOutputStream(baos, encrypterCipher);
                    ObjectOutputStream oos = new ObjectOutputStream(cipherOutputStream);
                    oos.writeObject(object);
                    // Closing the ObjectOutputStream also closes the cipher stream and its buffer,
                    // which writes out the final cipher bytes before baos is read.
                    oos.close();

                    cipherOutputStream.close();
                } else {
                    // V2 keys come from the application's encryptor for this passcode rather than
                    // from createCipher.
                    PopEncryptorV2 popEncryptorV2 = FillrApplication.getPopApplication(context).getPopEncryptor(getPasscode().toCharArray());

                    AES256JNCryptorOutputStream cipherOutputStream = new AES256JNCryptorOutputStream(baos, popEncryptorV2.getEncryptionKey(), popEncryptorV2.getHmacKey());

                    ObjectOutputStream oos = new ObjectOutputStream(cipherOutputStream);
                    oos.writeObject(object);

                    cipherOutputStream.flush();
                    cipherOutputStream.close();
                }

                // DEFAULT flags insert line breaks in the output; decrypt decodes with the same
                // flags.
                encryptedObject = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);

            } catch (CryptorException e) {
                ErrorReportHandler.reportException(e);
                DLog.d(this, e.toString());
            } catch (InvalidKeyException e) {
                ErrorReportHandler.reportException(e);
                DLog.d(this, e.toString());
            } catch (NoSuchAlgorithmException e) {
                ErrorReportHandler.reportException(e);
                DLog.d(this, e.toString());
            } catch (NoSuchPaddingException e) {
                ErrorReportHandler.reportException(e);
                DLog.d(this, e.toString());
            } catch (InvalidAlgorithmParameterException e) {
                ErrorReportHandler.reportException(e);
                DLog.d(this, e.toString());
            } catch (IOException e) {
                ErrorReportHandler.reportException(e);
                DLog.d(this, e.toString());
            }
        }

        // Null here means either no passcode or a failure already reported above.
        return encryptedObject;
    }

    /**
     * Reverses encrypt: Base64-decodes, decrypts with the runningVersion path and reads one
     * serialised object; returns null on missing passcode or any caught exception.
     */
    public Serializable decrypt(String obj) {
        checkAskForPasscode();
        Serializable decryptedObject = null;

        if (passcode != null) {
            try {
                // The string must be Base64 in the form encrypt produced, and must have been
                // encrypted under the same passcode and version.
                ByteArrayInputStream bais = new ByteArrayInputStream(Base64.decode(obj, Base64.DEFAULT));

                if(runningVersion == EncryptorVersion.EncryptorV1) {
                    Cipher decrypterCipher = createCipher(Cipher.DECRYPT_MODE, passcode);
                    CipherInputStream cipherInputStream = new CipherInputStream(bais, decrypterCipher);

                    ObjectInputStream inputStream = new ObjectInputStream(cipherInputStream);
                    decryptedObject = (Serializable) inputStream.readObject();

                    inputStream.close();
                    cipherInputStream.close();
                } else {
                    PopEncryptorV2 popEncryptorV2 = FillrApplication.getPopApplication(context).getPopEncryptor(getPasscode().toCharArray());

                    AES256JNCryptorInputStream cipherInputStream = new AES256JNCryptorInputStream(bais, popEncryptorV2.getEncryptionKey(), popEncryptorV2.getHmacKey());
                    ObjectInputStream ois = new ObjectInputStream(cipherInputStream);
                    decryptedObject = (Serializable) ois.readObject();

                    ois.close();
                    cipherInputStream.close();
                }

                // Closing a ByteArrayInputStream has no effect but keeps every stream closed on
                // the success path.
                bais.close();
            } catch (InvalidKeyException e) {
                ErrorReportHandler.reportException(e);
                DLog.d(this, e.toString());
            } catch (NoSuchAlgorithmException e) {
                ErrorReportHandler.reportException(e);
                DLog.d(this, e.toString());
            } catch (NoSuchPaddingException e) {
                ErrorReportHandler.reportException(e);
                DLog.d(this, e.toString());
            } catch (InvalidAlgorithmParameterException e) {
                ErrorReportHandler.reportException(e);
                DLog.d(this, e.toString());
            } catch (StreamCorruptedException e) {
                ErrorReportHandler.reportException(e);
                DLog.d(this, e.toString());
            } catch (IOException e) {
                ErrorReportHandler.reportException(e);
                DLog.d(this, e.toString());
            } catch (ClassNotFoundException e) {
                ErrorReportHandler.reportException(e);
                DLog.d(this, e.toString());
            }
        }
        // A failure leaves this null, so callers cannot tell a failed decrypt from no passcode.
        return decryptedObject;
    }

    /**
     * Writes encrypted data to disk.
     */
    @Override
    public void store() {
        // The activity may be finished here, but saving is skipped only by the two checks that
        // follow.
        checkAskForPasscode();

        if (passcode == null) {
            return;
        }

        // A passcode of any length other than four is never written, e.g. "123" or "12345" leave
        // the file untouched.
        if (passcode.length() != 4) {
            return;
        }

        try {
            // Written on every store so load can verify the passcode: value is "<installation
            // id>|<SHA-1 of passcode>".
            this.profileData.setProperty("_id_", getSymmetricKey(passcode));

            if(runningVersion == EncryptorVersion.EncryptorV1) {
                Cipher encrypterCipher = createCipher(Cipher.ENCRYPT_MODE, passcode);

                CipherOutputStream cos = new CipherOutputStream(context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE), encrypterCipher);
                // Properties.store writes a comment header with the current time in milliseconds,
                // then every entry; the file is fully replaced in MODE_PRIVATE.
                this.profileData.store(cos, "Written " + System.currentTimeMillis());
                cos.close();
            } else {
                PopEncryptorV2 popEncryptorV2 = FillrApplication.getPopApplication(context).getPopEncryptor(getPasscode().toCharArray());
                AES256JNCryptorOutputStream cos = new AES256JNCryptorOutputStream(context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE), popEncryptorV2.getEncryptionKey(), popEncryptorV2.getHmacKey());

                this.profileData.store(cos, "Written " + System.currentTimeMillis());

                // Flush and close finish the JNCryptor stream so the file holds complete
                // ciphertext; any exception is reported and the write is abandoned.
                cos.flush();
                cos.close();
            }
        } catch (Exception e) {
            ErrorReportHandler.reportException(e);
            Log.w(TAG, "Error writting encrypted file", e);
        }
    }

    /**
     * True when every entry other than "_id_" is null, empty or only whitespace, e.g.
     * {"_id_":"x","Name":"  "} counts as empty.
     */
    public boolean isEmpty() {
        boolean empty = true;
        for (Map.Entry<Object, Object> entry : this.profileData.entrySet()) {
            if (!"_id_".equals(entry.getKey())) {
                String value = (String) entry.getValue();
                if (value != null && !value.trim().equals("")) {
                    empty = false;
                    break;
                }
            }
        }
        return empty;
    }

    /**
     * Returns the live map, so changes made through it are what the next store() writes.
     */
    @Override
    public Properties getAllProperties() {
        return this.profileData;
    }

    /**
     * Snapshot into a new HashMap; later edits to either map do not affect the other.
     */
    public HashMap<String, String> getCopyProperties() {
        HashMap<String, String> copy = new HashMap<>();
        for (Map.Entry<Object, Object> entry : this.profileData.entrySet()) {
            copy.put((String) entry.getKey(), (String) entry.getValue());
        }
        return copy;
    }

    /**
     * load() passes true, so the default load never finishes the Activity.
     */
    private void checkAskForPasscode(boolean skipPasscodeCheck) {
        if (!skipPasscodeCheck) {
            checkAskForPasscode();
        }
    }

    /**
     * Set by load: true only when the decrypted "_id_" hash matches the current passcode; cleared
     * by softClear.
     */
    public boolean isValidPasscode;

    /**
     * Finishes the hosting Activity when the passcode is missing or not four characters; with a
     * non-Activity context it does nothing.
     */
    private void checkAskForPasscode() {

        if (passcode == null || passcode.length() != 4) {
            if (context instanceof Activity) {
                ((Activity) context).finish();
            }
        }

    }

    public boolean hasLoadedProfile() {
        return hasLoaded;
    }

    /**
     * Loads without the passcode check, so a missing passcode just skips loading.
     */
    @Override
    public void load() {
        load(true);
    }

    /**
     * Decrypts the file into profileData with the runningVersion path, then validates the passcode
     * through "_id_" and may run schema migrations.
     */
    public void load(boolean skipPasscodeCheck) {
        checkAskForPasscode(skipPasscodeCheck);

        if (this.passcode != null) {
            FileInputStream fis = null;
            try {
                fis = context.openFileInput(FILE_NAME);

                if(runningVersion == EncryptorVersion.EncryptorV1) {
                    Cipher cipher = createCipher(Cipher.DECRYPT_MODE, passcode);
                    CipherInputStream cis = new CipherInputStream(fis, cipher);
                    // The map is cleared before reading, so entries loaded earlier are dropped
                    // even if this read fails partway.
                    this.profileData.clear();
                    this.profileData.load(cis);
                } else {
                    // Clears the application's encryptor-init flag before the encryptor is
                    // requested for this passcode.
                    FillrApplication.getPopApplication(context).setPopEncryptorInit(false);
                    PopEncryptorV2 popEncryptorV2 = FillrApplication.getPopApplication(context).getPopEncryptor(getPasscode().toCharArray());

                    AES256JNCryptorInputStream cis = new AES256JNCryptorInputStream(fis, popEncryptorV2.getEncryptionKey(), popEncryptorV2.getHmacKey());

                    this.profileData.clear();
                    this.profileData.load(cis);
                }

                // Reached only after a successful read; an exception earlier leaves
                // isValidPasscode and hasLoaded at their previous values.
                isValidPasscode = false;

                // Expects "<installation id>|<hash>"; a missing entry, a value without exactly one
                // "|", or a different hash leaves the passcode invalid.
                String id = this.profileData.getProperty("_id_");
                if (id != null) {
                    String[] split = id.split("\\|");
                    if (split.length == 2) {
                        if (split[1].equals(SHA1(this.passcode))) {
                            isValidPasscode = true;
                        }
                    }
                }

                // Set even when the passcode did not validate, since the file itself was read.
                hasLoaded = true;
            } catch (IOException e) {
                ErrorReportHandler.reportException(e);
                e.printStackTrace();
            } catch (Exception e) {
                ErrorReportHandler.reportException(e);
                Log.w(TAG, "Error reading encrypted file", e);
            } finally {
                try {
                    if (fis != null) {
                        fis.close();
                    }
                } catch (IOException e) {
                    ErrorReportHandler.reportException(e);
                    e.printStackTrace();
                }
            }
            // Migration runs only after a validated load, outside the try, so its exceptions reach
            // the caller.
            if (isValidPasscode) FillrSchemaMigrationManager.migrateDataIfNeeded(this, context, "Profile");
        }
    }

    /**
     * Null keys or values are ignored, since Properties rejects nulls.
     */
    @Override
    public void setData(String key, String value) {
        if (key != null && value != null) {
            Log.d("--->", "writing ->" + key);
            this.profileData.setProperty(key, value);
        }
    }

    /**
     * Only changes memory; store() must be called to persist the removal.
     */
    @Override
    public void deleteData(String key) {
        this.profileData.remove(key);
    }

    /**
     * @param data
     */
    public void setData(Map<String, String> data) {
        // Bulk variant: skips entries with a null key or value and writes the rest straight into
        // the map without saving.
        if (data != null) {
            for (String key : data.keySet()) {
                String value = data.get(key);
                Log.d("com.quatalor", key);
                if (key != null && value != null) {
                    this.profileData.put(key, value);
                }
            }
        }
    }

    /**
     * Returns null when the key is absent; a key is expected to be non-null.
     */
    @Override
    public String getData(String key) {

        // One trailing dot is dropped, e.g. "Name.First." looks up "Name.First".
        if (key.endsWith(".")) {
            key = key.substring(0, key.length() - 1);
        }


        return this.profileData.getProperty(key);
    }

    /**
     * Get's the number of fields that contain data at the dashboard level
     *
     * @param schema
     * @return
     */
    public synchronized int getProfileDataCount(Schema schema) {
        // Holds distinct formatted keys so indexed variants of one field count once.
        ArrayList<String> keys = new ArrayList<>();

        try {
            Iterator<Object> profileKeysIterator = this.profileData.keySet().iterator();
            while (profileKeysIterator.hasNext()) {
                String key = profileKeysIterator.next().toString();

                // The formatted key maps indexed paths onto their schema element key, letting
                // schema lookups succeed for every index.
                String formattedKey = ProfileManager.getFormattedPathKey(key);

                if (schema.hasElement(formattedKey)) {
                    Element field = schema.getElement(formattedKey);
                    Element element = schema.getElement(field.getFormattedParentPathKey());

                    // Counted only if the field and its parent are both dashboard stats and the
                    // stored value is not blank.
                    if (field.isDashboardStat() && !keys.contains(formattedKey) && (element != null) && element.isDashboardStat()) {
                        String data = this.profileData.getProperty(key);
                        if (data != null && !data.trim().equals("")) {
                            keys.add(formattedKey);
                        }
                    }
                }
            }
        } catch (ConcurrentModificationException e) {
            // If the map changes during iteration, the count so far is returned.
            ErrorReportHandler.reportException(e);
        }

        return keys.size();

    }

    /**
     * Returns null when no schema is given.
     */
    public Integer getProfileCompletePercentage(Schema schema) {
        Integer percentDone = null;
        if (schema != null) {
            Integer totalCount = schema.getTotalCountFields();
            Integer profileDataCount = getProfileDataCount(schema);
            // Integer division happens before Math.round, so the result is truncated: 7 filled of
            // 20 total gives 700 / 20 = 35; a total of 0 throws ArithmeticException.
            percentDone = Math.round((profileDataCount * 100) / totalCount);
        }
        return percentDone;
    }

    /**
     * Gets all the fields that have data associated with them
     *
     * @param schema
     * @return
     */
    public Map<String, Element> getAllProfileData(Schema schema) {
        // The TreeMap orders results with the schema's field sorter rather than key text.
        Map<String, Element> keys = new TreeMap<>(schema.createFieldSorter());

        Iterator<Object> profileKeysIterator = this.profileData.keySet().iterator();
        while (profileKeysIterator.hasNext()) {
            String key = profileKeysIterator.next().toString();

            // Unlike getProfileDataCount, the raw key is looked up, so only keys that match a
            // schema element exactly are returned.
            if (schema.hasElement(key)) {
                DLog.d(this, key);
                Element field = schema.getElement(key);
                // Sets the value on the schema's own Element instance; skipped blank values still
                // stay set on it.
                field.setElementValue(this.profileData.getProperty(key));
                if (field.getElementValue() == null || field.getElementValue().trim().equals("")) {
                    continue;
                }
                field.setPath(key);

                keys.put(key, field);
            }
        }
        return keys;
    }

    /**
     * Combines the installation id with the pin's SHA-1, tying the key material to this
     * installation.
     */
    private String getSymmetricKey(String pin) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        return authStore.getInstallationID() + "|" + SHA1(pin);
    }

    public String getPasscode() {
        return passcode;
    }

    /**
     * Returns a cached cipher for the mode when possible, initialising a new one only when none
     * exists or the cached one fails to reset.
     */
    private Cipher createCipher(int mode, String passcode)
            throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, InvalidAlgorithmParameterException {

        // Any change of passcode or installation id discards both cached ciphers so they are
        // rebuilt with the new key.
        if (!passcode.equals(cipherPasscode) || !this.authStore.getInstallationID().equals(cipherInstallationId)) {
            encryptionCipher = null;
            decryptionCipher = null;
            cipherPasscode = passcode;
            cipherInstallationId = this.authStore.getInstallationID();
        }

        // Encrypt and decrypt ciphers are cached separately because a Cipher is initialised for
        // one mode.
        Cipher cipher = (mode == Cipher.ENCRYPT_MODE) ? encryptionCipher : decryptionCipher;
        boolean needsInit = false;
        byte[] salt = null;

        if (cipher == null) {
            cipher = Cipher.getInstance("AES/CFB8/NoPadding");
            needsInit = true;
        } else {
            try {
                // doFinal with no input resets a cipher to its initial state so the next stream
                // starts fresh; if it throws, the cipher is re-initialised.
                cipher.doFinal();
            } catch (Exception e) {
                ErrorReportHandler.reportException(e);
                needsInit = true;
            }
        }

        // if key derivation is required
        if (needsInit) {
            // The installation id bytes serve as PBE salt here and again in deriveKey's key spec.
            salt = this.authStore.getInstallationID().getBytes();

            SecretKey key = deriveKey(salt, passcode);

            PBEParameterSpec paramSpec = new PBEParameterSpec(salt, ITERATION_COUNT);
            // Initialises AES/CFB8 with the PBE-derived key and a parameter spec built from the
            // same salt and iteration count.
            cipher.init(mode, key, paramSpec);
        }

        // store for future use
        if (mode == Cipher.ENCRYPT_MODE) {
            encryptionCipher = cipher;
        } else {
            decryptionCipher = cipher;
        }

        return cipher;
    }

    /**
     * Derives a 256-bit key from "<installation id>|<SHA-1 of passcode>" with the given salt;
     * returns null if derivation throws.
     */
    public SecretKey deriveKey(byte[] salt, String passcode) {
        // password-based key derivation
        long beg = System.currentTimeMillis();
        PBEKeySpec keySpec = null;
        SecretKey key = null;
        try {
            // The password is the symmetric key string, not the raw pin, so both pin and
            // installation id change the key.
            keySpec = new PBEKeySpec(getSymmetricKey(passcode).toCharArray(), salt, ITERATION_COUNT, KEY_LENGTH);
            key = SecretKeyFactory.getInstance("PBEWITHSHA256AND256BITAES-CBC-BC").generateSecret(keySpec);
            long end = System.currentTimeMillis();
            Log.d(TAG, String.format("key derivation took %d [ms].", (end - beg)));
        } catch (final Exception e) {
            ErrorReportHandler.reportException(e);
        }

        // A null key here makes cipher.init in createCipher throw, which callers catch and report.
        return key;
    }

    /**
     * Reads "<elementKey>.jpg" from the app's files directory and returns it as Base64, or "" if
     * the file cannot be read.
     */
    public String getImageData(String elementKey) {
        String filename = context.getFilesDir() + "/" + elementKey + ".jpg";
        String fileData = "";
        try {
            FileInputStream fis = context.openFileInput(elementKey + ".jpg");

            // The buffer is sized by available() and filled with a single read call.
            byte[] buffer = new byte[fis.available()];
            fis.read(buffer);
            fis.close();

            fileData = Base64.encodeToString(buffer, Base64.DEFAULT);
            DLog.d(this, "Loaded image data for " + elementKey);
        } catch (Exception e) {
            ErrorReportHandler.reportException(e);
            DLog.e(this, "Unable to load image " + filename, e);
        }
        return fileData;
    }

    /**
     * Parses the stored date string with CalendarConverter and returns the day of month as text.
     */
    public String getDayFromDate(String dateKey) {
        String data = this.getData(dateKey);

        Calendar c = CalendarConverter.from(data);

        return c.get(Calendar.DAY_OF_MONTH) + "";
    }

    public String getMonthFromDate(String key) {
        String data = this.getData(key);
        Calendar c = CalendarConverter.from(data);
        // Calendar.MONTH is zero-based, so January gives "0" and December "11".
        return c.get(Calendar.MONTH) + "";
    }

    public String getYearFromDate(String key) {
        String data = this.getData(key);
        Calendar c = CalendarConverter.from(data);
        return c.get(Calendar.YEAR) + "";
    }

    public String getMonthFromMonthYear(String key) {
        String data = this.getData(key);
        Calendar c = CalendarConverter.fromMonthYear(data);
        return c.get(Calendar.MONTH) + "";
    }

    public String getYearFromMonthYear(String key) {
        String data = this.getData(key);
        Calendar c = CalendarConverter.fromMonthYear(data);
        return c.get(Calendar.YEAR) + "";
    }

    /**
     * The key is not inspected; every image is reported as JPEG, matching the ".jpg" name used by
     * getImageData.
     */
    public String getImageType(String elementKey) {
        // All images are assumed to be jpegs.
        return "image/jpeg";
    }

    /**
     * Decodes sub data from the given value
     *
     * @param schema
     * @param field
     * @param value
     * @return
     */
    public Map<String, String> subFieldValuesForField(Schema schema, Element field, String value) {
        // Results are keyed by child path and sorted by key; Image fields and types other than
        // DateType and MonthYearType give an empty map.
        Map<String, String> map = new TreeMap<>();

        Element myElement;
        String name, path;
        // A non-negative index means the field path carries an index, so child paths are resolved
        // through the leaf under this field.
        int index = ProfileManager.extractIndex(field.getPathKey());
        if (!field.getElementTypeName().equals("Image")) {
            if (field.getElementTypeName().equals("DateType")) {
                // Parts map to names by position: "05-11-1990" gives Day "05", Month "11", Year
                // "1990" for children whose names contain those words.
                String[] values = value.split("-");
                String[] names = new String[]{"Day", "Month", "Year"};
                if (schema.getElement(field.getFormattedPathKey()) != null) {
                    for (Element d : field.getChildElements()) {
                        for (int i = 0; i < names.length; i++) {
                            name = names[i];
                            if (d.getElementName().contains(name)) {
                                // For an indexed field, prefers the matching leaf's path key and
                                // falls back to the child's own path key when no leaf is found.
                                if (index >= 0) {
                                    myElement = Element.findLeafElement(field, d.getFormattedPathKey());
                                    if (myElement != null) {
                                        map.put(myElement.getPathKey(), values[i]);
                                    } else {
                                        path = d.getPathKey();
                                        map.put(path, values[i]);
                                    }
                                } else {
                                    path = d.getPathKey();
                                    map.put(path, values[i]);
                                }
                            }
                        }
                    }
                }

            } else if (field.getElementTypeName().equals("MonthYearType")) {
                // Same mapping with two parts: "11-1990" gives Month "11" and Year "1990"; fewer
                // parts than a matching child needs throws ArrayIndexOutOfBoundsException.
                String[] values = value.split("-");
                String[] names = new String[]{"Month", "Year"};
                if (schema.getElement(field.getFormattedPathKey()) != null) {
                    for (Element d : field.getChildElements()) {
                        for (int i = 0; i < names.length; i++) {
                            name = names[i];
                            if (d.getElementName().contains(name)) {
                                if (index >= 0) {
                                    myElement = Element.findLeafElement(field, d.getFormattedPathKey());
                                    if (myElement != null) {
                                        map.put(myElement.getPathKey(), values[i]);
                                    } else {
                                        path = d.getPathKey();
                                        map.put(path, values[i]);
                                    }
                                } else {
                                    path = d.getPathKey();
                                    map.put(path, values[i]);
                                }
                            }
                        }
                    }
                }
            }
        }
        return map;
    }

    @Override
    public Schema getSchema() {
        return schema;
    }

    /**
     * Decrypts the pin kept by the authentication store and sets it as the passcode; returns true
     * when an encrypted pin exists and no exception occurs.
     */
    public boolean loadStoredPin() {
        try {
            String encryptedPin = authStore.getEncrptedPin();
            if (encryptedPin != null) {
                JNCryptor cryptor = new AES256JNCryptor();
                byte[] encryptionSAlt = Base64.decode(authStore.getEncryptionSalt(), Base64.NO_WRAP);
                byte[] encryptionHMac = Base64.decode(authStore.getEncryptionhmac(), Base64.NO_WRAP);
                // Encryption and HMAC keys are both derived from the installation id, each with
                // its own stored Base64 salt.
                SecretKey key = cryptor.keyForPassword(authStore.getInstallationID().toCharArray(), encryptionSAlt);
                SecretKey hmacKey = cryptor.keyForPassword(authStore.getInstallationID().toCharArray(), encryptionHMac);
                byte[] decryptData = cryptor.decryptData(Base64.decode(encryptedPin, Base64.NO_WRAP), key, hmacKey);
                if (decryptData != null) {
                    passcode = new String(decryptData);
                }
                // True is returned even if decryptData gave null and the passcode stayed
                // unchanged.
                return true;
            }
        } catch (Exception e) {
            ErrorReportHandler.reportException(e);
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Reads the address of the first email entry, key "ContactDetails.Emails.Email[0].Address".
     */
    public String getEmail() {
        String field = String.format("ContactDetails.Emails.Email[%1$d].Address", 0);
        return getData(field);
    }

    /**
     * Copies every top-level member unfiltered, then saves; a non-object element yields an empty
     * map but still triggers store().
     */
    public void writeDataToProfile(JsonElement json) {
        Map<String, String> jsonAsMap = new HashMap<>();

        if (json instanceof JsonObject) {
            JsonObject jsonObject = (JsonObject) json;

            for (Map.Entry<String, JsonElement> el : jsonObject.entrySet()) {
                jsonAsMap.put(el.getKey(), el.getValue().getAsString());
            }
        }

        setData(jsonAsMap);
        store();
    }

    /**
     * Keeps only keys passing isValidProfileElement, then merges and saves; a null object returns
     * without saving.
     */
    public void writeDataToProfile(JSONObject json) throws JSONException {
        if (json == null) {
            return;
        }

        Map<String, String> jsonAsMap = new HashMap<>();
        Iterator<String> iterKeys = json.keys();

        while (iterKeys.hasNext()) {
            String key = iterKeys.next();
            String value = json.getString(key);

            // Keys failing the check are dropped silently.
            if (isValidProfileElement(key)) {
                jsonAsMap.put(key, value);
            }
        }

        setData(jsonAsMap);
        store();
    }

    /**
     * Accepts keys whose formatted path is in the schema, plus any ending ".Count" or ".All" or
     * starting "AddressDetails.Address"; null is rejected.
     */
    public boolean isValidProfileElement(String key) {
        return key != null && (schema.hasElement(ProfileManager.getFormattedPathKey(key)) || key.endsWith(".Count")
                || key.endsWith(".All") || key.startsWith("AddressDetails.Address"));
    }

    /**
     * Adds the stored offset and pads to four digits: pin "1234" with offset 50 gives "1284";
     * getNewPin reverses it.
     */
    public String getPinWithOffset(String pin) {
        if (pin != null) {
            int pinInt = Integer.parseInt(pin);
            pinInt = pinInt + this.authStore.getPinOffSet();
            pin = String.format("%04d", pinInt);
        }
        return pin;
    }

    /**
     * Subtracts the offset: "1284" with offset 50 gives "1234"; "0003" with offset 10 gives -7,
     * formatted as "-007".
     */
    public String getNewPin(String pin) {
        if (pin != null) {
            int pinInt = Integer.parseInt(pin);
            pinInt = pinInt - this.authStore.getPinOffSet();
            pin = String.format("%04d", pinInt);
        }
        return pin;
    }
}
