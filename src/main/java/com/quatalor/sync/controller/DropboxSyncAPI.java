/*
 * Syncs an encrypted user profile with one file at the root of a Dropbox account, using HTTP
 * requests to the Dropbox content API and an OAuth2 bearer token obtained through a web view
 * dialog. A single shared instance holds the current context, a UserDataBuilder that produces and
 * consumes profile data, and a private SharedPreferences file for the token and a revision value.
 * Upload encrypts the profile into a file in app storage, streams it to Dropbox and deletes the
 * local copy. Download fetches the file to the same path, decrypts it with a caller-supplied
 * password and imports it. Progress and results go out as SyncEvent posts on the default EventBus,
 * not as return values.
 */
package com.quatalor.sync.controller;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.quatalor.core.ErrorReportHandler;
import com.quatalor.core.R;
import com.quatalor.core.utilities.AppPreferenceStore;
import com.quatalor.sync.model.SyncEvent;
import com.quatalor.sync.model.UserDataBuilder;
import com.quatalor.sync.view.OAuth2WebViewDialogFragment;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.CryptorException;

import org.greenrobot.eventbus.EventBus;

public class DropboxSyncAPI {

    /**
     * Key names and file name of the private preferences file holding the OAuth token and the
     * revision value.
     */
    private static final String SHARED_PREF_FILE_REVISION_KEY = "fillr_dropbox_revision";
    private static final String SHARED_PREF_FILE_NAME = "fillr_dropbox";
    private static final String SHARED_PREF_OAUTH_KEY = "fillr_dropbox_oauth";
    public static String tag = "DropboxSyncAPI";

    /**
     * Created on the first getInstance call and then held in this static field.
     */
    private static DropboxSyncAPI instance;

    private Context mContext = null;
    private SharedPreferences mDropboxSharedPrefs = null;
    private UserDataBuilder mUserDataBuilder = null;
    public enum SyncType { IMPORT, EXPORT }
    /**
     * Used both for the local file in the app files dir and for the remote path "/profile.fillr",
     * so upload and download work on the same name.
     */
    private static final String DROPBOX_FILENAME = "profile.fillr";
    /**
     * All progress, completion and auth results are posted to this bus; subscribers decide what to
     * show.
     */
    private EventBus mEventBus = EventBus.getDefault();

    private DropboxSyncAPI(Context context) {
        mContext = context;
        try {
            // The base builder is set first, so if the reflective load below fails, the base
            // builder stays in use. The extended builder is used only when the package is
            // "com.quatalor".
            mUserDataBuilder = new UserDataBuilder(mContext);
            if ("com.quatalor".equals(mContext.getApplicationInfo().packageName)) {
                mUserDataBuilder = (UserDataBuilder) Class.forName("com.quatalor.sync.model.UserDataExtendedBuilder").getConstructor(Context.class).newInstance(mContext);
            }
        } catch (Exception e) {
            ErrorReportHandler.reportException(e);
            e.printStackTrace();
        }
        // getAccessToken and getFileRevision read mDropboxSharedPrefs directly, so they rely on
        // this running with a non-null context.
        initDropboxAuth();
    }

    private void setContext(Context context) {
        this.mContext = context;
    }

    /**
     * Returns the one instance and swaps in the latest context on each call. The builder and prefs
     * still come from the first call's context, while later work such as startOAuthProcess and
     * file paths uses the newest one.
     */
    public static DropboxSyncAPI getInstance(Context context) {
        if (instance == null)
            instance = new DropboxSyncAPI(context);
        else
            instance.setContext(context);
        return instance;
    }

    public void updateProgressUI(final SyncEvent.Type type, final SyncEvent.Status status, final long progress, final long maxProgress) {
        mEventBus.post(new SyncEvent(type, status, progress, maxProgress));
    }

    public void notifyListenersDownloadComplete(final SyncEvent.Status status) {
        mEventBus.post(new SyncEvent(SyncEvent.Type.DOWNLOAD, status));
    }

    public void notifyListenersUploadComplete(final SyncEvent.Status status) {
        mEventBus.post(new SyncEvent(SyncEvent.Type.UPLOAD, status));
    }

    public void notifyListenersAuthComplete(final SyncEvent.Status status) {
        mEventBus.post(new SyncEvent(SyncEvent.Type.AUTH, status));
    }

    private void initDropboxAuth() {
        if (mContext != null) {
            mDropboxSharedPrefs = mContext.getSharedPreferences(SHARED_PREF_FILE_NAME, Context.MODE_PRIVATE);
        }
    }

    public void startOAuthProcess() {
        // Does nothing unless the current context is a FragmentActivity, since the dialog is added
        // through its support fragment manager; no AUTH event is posted then.
        if (mContext instanceof FragmentActivity) {
            // Builds the authorize URL for the token response type with the app key from resources
            // and a localhost redirect; the dialog is given that return URL and "access_token" as
            // the parameter name to read.
            String authPath = String.format("https://www.dropbox.com/oauth2/authorize?response_type=token&client_id=%s&redirect_uri=%s", mContext != null ? mContext.getString(R.string.com_quatalor_dropbox_key) : "YOUR_DROPBOX_APP_KEY", "http://localhost");
            final OAuth2WebViewDialogFragment fragment = new OAuth2WebViewDialogFragment();
            fragment.authenticationUrl = authPath;
            fragment.returnUrl = "http://localhost";
            fragment.accessTokenName = "access_token";
            fragment.listener = new OAuth2WebViewDialogFragment.OnAuthenticationListener() {
                @Override
                public void onAuthentication(final boolean auth, final String value) {
                    // A non-null value is stored even when auth is false; listeners get SUCCESS or
                    // FAIL in an AUTH event.
                    if (value != null) storeAppAuthInSharedPref(value);
                    SyncEvent.Status status = auth ? SyncEvent.Status.SUCCESS : SyncEvent.Status.FAIL;
                    notifyListenersAuthComplete(status);
                }
            };
            try {
                FragmentTransaction ft = ((FragmentActivity) mContext).getSupportFragmentManager().beginTransaction();
                ft.add(fragment, "webviewDialog");
                // commitAllowingStateLoss lets the dialog be added after the activity saved its
                // state. An IllegalStateException is reported, and no AUTH event follows.
                ft.commitAllowingStateLoss();
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
                ErrorReportHandler.reportException(ex);
            }
        }
    }

    /**
     * Stores empty strings instead of removing the keys; hasAuthKey treats an empty token as no
     * token.
     */
    public void clearOAuthCredentials() {
        storeAppAuthInSharedPref("");
        storeFileRevisionInSharedPref("");
    }

    /**
     * Posts an AUTH event with a null status, so subscribers must allow for null.
     */
    public void onActivityResumeCalled() {
        notifyListenersAuthComplete(null);
    }

    private void storeAppAuthInSharedPref(String value) {
        // Null values, or prefs never opened, are silently ignored; commit writes synchronously.
        if (value != null && mDropboxSharedPrefs != null) {
            SharedPreferences.Editor editor = mDropboxSharedPrefs.edit();
            editor.putString(SHARED_PREF_OAUTH_KEY, value);
            editor.commit();
        }
    }

    private void storeFileRevisionInSharedPref(String value) {
        if (value != null && mDropboxSharedPrefs != null) {
            SharedPreferences.Editor editor = mDropboxSharedPrefs.edit();
            editor.putString(SHARED_PREF_FILE_REVISION_KEY, value);
            editor.commit();
        }
    }

    private String getFileRevision() {
        return mDropboxSharedPrefs.getString(SHARED_PREF_FILE_REVISION_KEY, "");
    }

    public String getAccessToken() {
        return mDropboxSharedPrefs.getString(SHARED_PREF_OAUTH_KEY, "");
    }

    /**
     * True for any stored non-empty string; the token is not checked with the server here.
     */
    public boolean hasAuthKey() {
        String authToken = getAccessToken();
        return !authToken.equals("");
    }

    public void uploadUserData() {
        startUpload();
    }

    public void downloadUserData(String decryptionKey) {
        startDownload(decryptionKey);
    }

    /**
     * Each call only builds a File object for the fixed path in the app-private files dir; nothing
     * is created on disk.
     */
    private File createLocalDropboxFile() {
        File filesPath = mContext.getFilesDir();
        return new File(filesPath, DROPBOX_FILENAME);
    }

    /**
     * Writes the builder's encrypted profile bytes to the local file, replacing earlier content,
     * and closes the stream in finally. Errors are reported and rethrown, so startUpload skips the
     * request entirely.
     */
    private File createTempFileToUpload() throws IOException, CryptorException {
        FileOutputStream fos = null;
        File localFile = null;
        try {
            byte[] encryptedData = mUserDataBuilder.getEncryptedProfile();
            localFile = createLocalDropboxFile();
            fos = new FileOutputStream(localFile);
            fos.write(encryptedData);
        } catch (Exception ex) {
            ErrorReportHandler.reportException(ex);
            ex.printStackTrace();
            // an empty or partial file must not overwrite the stored copy
            throw ex;
        } finally {
            if (fos != null)
                fos.close();
        }
        return localFile;
    }

    private void startUpload() {
        SyncEvent.Status status = SyncEvent.Status.FAIL;
        File file = null;
        FileInputStream fileInputStream = null;
        try {
            // A PROGRESS event of 0 of 0 marks the start before any file or network work.
            updateProgressUI(SyncEvent.Type.PROGRESS, SyncEvent.Status.SUCCESS, 0, 0);

            file = createTempFileToUpload();

            int bytesRead, bufferSize;
            int bytesWritten = 0;
            byte[] buffer;

            fileInputStream = new FileInputStream(file);
            URL url = new URL("https://content.dropboxapi.com/2/files/upload");

            // Open a HTTP  connection to  the URL
            HttpURLConnection conn;
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);

            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", "application/octet-stream");

            // On API levels above 13 the earlier Keep-Alive value is replaced with Connection:
            // close, since setRequestProperty overwrites a header of the same name.
            if (Build.VERSION.SDK != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
                conn.setRequestProperty("Connection", "close");
            }

            conn.setRequestProperty("Authorization", String.format("Bearer %s", getAccessToken()));
            // The JSON argument names "/profile.fillr" in overwrite mode without autorename, so
            // each upload replaces the same remote file.
            conn.setRequestProperty("Dropbox-API-Arg", String.format("{\"path\": \"%s%s\",\"mode\": \"overwrite\",\"autorename\": false,\"mute\": false}", "/", DROPBOX_FILENAME));

            DataOutputStream outputStream = new DataOutputStream(conn.getOutputStream());

            // For a local file stream available() gives the remaining bytes, used as the total in
            // progress events.
            int totalBytes = fileInputStream.available();
            // a failure while streaming the file is reported, the response is still read
            try {
                // Copies in chunks of at most 256 KiB. A 600 000 byte file goes as 262 144, 262
                // 144, then 75 712 bytes; then available() is 0, read of zero bytes returns 0 and
                // the loop ends. An empty file sends nothing.
                bufferSize = Math.min(fileInputStream.available(), 256 * 1024);
                buffer = new byte[bufferSize];
                bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                while (bytesRead > 0) {
                    outputStream.write(buffer, 0, bufferSize);
                    outputStream.flush();
                    bytesWritten += bufferSize;
                    bufferSize = Math.min(fileInputStream.available(), 256 * 1024);
                    bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                    updateProgressUI(SyncEvent.Type.PROGRESS, SyncEvent.Status.SUCCESS, bytesWritten, totalBytes);
                }
                fileInputStream.close();
            } catch (Exception ex) {
                ErrorReportHandler.reportException(ex);
                ex.printStackTrace();
            }
            outputStream.flush();
            outputStream.close();

            // getResponseCode completes the request and only 200 counts as success. Otherwise the
            // error body is read and logged with code and message, and status stays FAIL.
            int serverResponseCode = conn.getResponseCode();
            String serverResponseMessage = conn.getResponseMessage();

            if (serverResponseCode == HttpURLConnection.HTTP_OK) {
                status = SyncEvent.Status.SUCCESS;
            } else {
                status = SyncEvent.Status.FAIL;
                StringBuilder sb = new StringBuilder();
                // read the error body into a string
                InputStream is = new BufferedInputStream(conn.getErrorStream());
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                String inputLine = "";
                while ((inputLine = br.readLine()) != null) {
                    sb.append(inputLine);
                }
                br.close();
                conn.disconnect();
                String msg = sb.toString();
                Log.e(tag, String.format("Dropbox Upload Failed: %d %s %s", serverResponseCode, serverResponseMessage, msg));
            }
        } catch (Exception ex) {
            ErrorReportHandler.reportException(ex);
            ex.printStackTrace();
        } finally {
            // Once created, the local encrypted file is deleted here whether or not the upload
            // succeeded.
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            if (file != null) {
                try {
                    file.delete();
                } catch (Exception ex) {
                    ErrorReportHandler.reportException(ex);
                    ex.printStackTrace();
                }
            }
        }
        // One UPLOAD event is posted per call, after cleanup, with FAIL unless the server returned
        // 200.
        notifyListenersUploadComplete(status);
    }

    /**
     * The same decrypted string feeds both profile and history import, then the weighted array
     * selection is reset. A CryptorException, as when the key does not match, is not sent to the
     * error reporter but still yields FAIL.
     */
    private void startDownload(String decryptionKey) {
        SyncEvent.Status status = SyncEvent.Status.FAIL;
        try {
            updateProgressUI(SyncEvent.Type.PROGRESS, SyncEvent.Status.SUCCESS, 0, 0);
            String rawDecryptedString = getUserDataFromDropBox(decryptionKey);
            mUserDataBuilder.importProfile(rawDecryptedString);
            mUserDataBuilder.importHistoryData(rawDecryptedString);
            AppPreferenceStore prefStore = new AppPreferenceStore(mContext);
            prefStore.resetWeightedArraySelection();
            status = SyncEvent.Status.SUCCESS;
        }  catch (Exception ex) {
            ex.printStackTrace();
            if (!(ex instanceof CryptorException))
                ErrorReportHandler.reportException(ex);
        }
        notifyListenersDownloadComplete(status);
    }

    @NonNull
    private String getUserDataFromDropBox(String decryptionKey) throws IOException, CryptorException {
        AES256JNCryptor jncryptor = new AES256JNCryptor();
        File localFile = createLocalDropboxFile();
        FileOutputStream fos = new FileOutputStream(localFile);
        try {
            URL url = new URL("https://content.dropboxapi.com/2/files/download");

            // Open a HTTP  connection to  the URL
            HttpURLConnection conn;
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);

            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "");

            conn.setRequestProperty("Authorization", String.format("Bearer %s", getAccessToken()));
            // The request has no body; the remote path goes in the Dropbox-API-Arg header.
            conn.setRequestProperty("Dropbox-API-Arg", String.format("{\"path\": \"%s%s\"}", "/", DROPBOX_FILENAME));

            conn.connect();

            int serverResponseCode = conn.getResponseCode();
            String serverResponseMessage = conn.getResponseMessage();

            if (serverResponseCode == HttpURLConnection.HTTP_OK) {
                InputStream is = conn.getInputStream();
                int totalBytes = is.available();
                byte[] buffer = new byte[1024];
                int numRead = 0;
                int bytesRead = 0;
                // Copies the body in 1 KiB reads and posts progress after each; totalBytes is
                // taken from available() before reading starts.
                while ((numRead = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, numRead);
                    bytesRead += numRead;
                    updateProgressUI(SyncEvent.Type.PROGRESS, SyncEvent.Status.SUCCESS, bytesRead, totalBytes);
                }
                fos.close();
                is.close();
            } else {
                StringBuilder sb = new StringBuilder();
                // read the error body into a string
                InputStream is = new BufferedInputStream(conn.getErrorStream());
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                String inputLine = "";
                while ((inputLine = br.readLine()) != null) {
                    sb.append(inputLine);
                }
                br.close();
                conn.disconnect();
                String msg = sb.toString();
                Log.e(tag, String.format("Dropbox Upload Failed: %d %s %s", serverResponseCode, serverResponseMessage, msg));
            }
        } catch (IOException ex) {
            ErrorReportHandler.reportException(ex);
            ex.printStackTrace();
        } finally {
            // fos is closed on every path here; closing it again after the success branch has no
            // effect.
            fos.close();
        }

        // The array is sized from the file length cast to int, and the file is deleted before
        // decryption, so no decrypted or encrypted copy stays on disk.
        byte[] bFile = new byte[(int) localFile.length()];
        FileInputStream fileInputStream = new FileInputStream(localFile);
        fileInputStream.read(bFile);
        fileInputStream.close();
        localFile.delete();
        // Decrypt a ciphertext using a password-derived key
        byte[] plaintext = jncryptor.decryptData(bFile, decryptionKey.toCharArray());
        // Bytes become a String with the platform default charset, which on Android is UTF-8.
        return new String(plaintext);
    }

    /**
     * Scans running services for the sync service's fully qualified class name and returns false
     * when none matches.
     */
    public boolean isDropboxServiceRunning() {
        ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("com.quatalor.sync.ProfileSyncService".equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
