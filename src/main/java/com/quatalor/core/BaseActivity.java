/*
 * Provides a base for screens without an action bar: it sets up the preference store, colours the
 * status bar on newer platforms and then calls onInitView. It also reads the clipboard and writes
 * to it. The browser name and the developer key are both taken from clipboard text, either as a
 * JSON field or, when parsing fails, from the raw text.
 */
package com.quatalor.core;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;

import com.quatalor.core.utilities.AppPreferenceStore;
import com.quatalor.core.utilities.GeneralUtilities;

import org.json.JSONObject;

/**
 *  All activities that have do not have an action bar should inherit from this class
 *
 * Provides the following services:
 * 1. initializes "preferenceStore" with and instance of AppPreferenceStore that can be accessed by subclasses;
 * 2. obtaining and setting clipboard data.
 **/
public abstract class BaseActivity extends AppCompatActivity {

    protected AppPreferenceStore preferenceStore = null;
    protected static final String COM_FILLR_TRIGGER_AUTO_FILL = "com.quatalor.triggerautofill";

    public abstract void onInitView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.preferenceStore = new AppPreferenceStore(this);

        // On Lollipop and later the status bar colour only takes effect when the window draws
        // system bar backgrounds and the translucent status flag is cleared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.f_status_bar_bg));
        }
        onInitView();
    }

    protected String getClipBoardText(){

        String text = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if ((clipboard != null) && (clipboard.getPrimaryClip() != null) && (clipboard.getPrimaryClip().getItemCount() > 0)) {
                // String.valueOf turns an item with no text into the four-character string "null",
                // not null.
                text = String.valueOf(clipboard.getPrimaryClip().getItemAt(0).getText());
            }
        } else {
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard.getText() != null) {
                text = clipboard.getText().toString();
            }
        }
        return text;
    }

    /**
     * Each call reads the clipboard again. For example, {"app_package":"a.b"} gives "a.b"; valid
     * JSON without that key gives null; plain text such as a.b fails to parse, is reported, and
     * comes back unchanged.
     */
    protected String getBrowserName(){

        String packageName = null;
        String text = getClipBoardText();
        try {
            JSONObject json = new JSONObject(text);
            if (json.has("app_package")) {
                packageName = json.getString("app_package");
            }
        } catch (Exception e){
            ErrorReportHandler.reportException(e);
            e.printStackTrace();
            packageName = text;
        }

        return packageName;
    }

    /**
     * Uses the same parsing as getBrowserName: the developer_key field if present, null for JSON
     * without it, and for text that is not JSON, a key looked up by treating the raw text as a
     * package name.
     */
    protected String getDeveloperKey(){
        String developerKey = null;
        String text = getClipBoardText();

        try {
            JSONObject json = new JSONObject(text);
            if (json.has("developer_key")) {
                developerKey = json.getString("developer_key");
            }
        } catch (Exception e){
            ErrorReportHandler.reportException(e);
            e.printStackTrace();
            developerKey = GeneralUtilities.getDevKeyBasedOnPackage(text);
        }

        return developerKey;
    }

    protected void setClipboardData(String label, String text){

        // The label only reaches the clip on the newer API; the older clipboard stores the text
        // alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            android.content.ClipData clip = android.content.ClipData.newPlainText(label, text);
            clipboard.setPrimaryClip(clip);
        } else {
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(text);
        }
    }
}
