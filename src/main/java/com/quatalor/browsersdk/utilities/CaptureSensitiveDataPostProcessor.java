/*
 * Filters password and credit card values out of a mapping result and holds them until the user
 * answers a save prompt. checkAndFilterMappingResultForSensitiveData moves matching entries into
 * per-kind maps. It then either hands them to the listener at once or broadcasts one local prompt
 * request per kind. The answer returns as a local broadcast handled by SaveAnswerReceiver, which
 * passes on or drops the held values and can store "don't ask again" in preferences. The four
 * should* flags are static and shared by all instances; resetStatus reloads them from preferences
 * and empties both maps.
 */
package com.quatalor.browsersdk.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.quatalor.core.utilities.AppPreferenceStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CaptureSensitiveDataPostProcessor {

    /**
     * The prompt request goes out on ACTION_PROMPT and the answer comes back on ACTION_SAVE. These
     * strings and the extra keys must match the ones the dialog manager uses.
     */
    private static final String ACTION_PROMPT = "com.quatalor.service.CaptureFieldsMappingService.SensitiveData";
    private static final String ACTION_SAVE = "com.quatalor.service.CaptureFieldsMappingService.SensitiveDataSave";
    private static final String EXTRA_KEY_IS_PASSWORD = "is_password";
    private static final String EXTRA_KEY_SAVE_TO_PROFILE = "save_to_profile";
    private static final String EXTRA_KEY_DO_NOT_ASK_AGAIN = "do_not_ask_again";

    private Context mContext;
    /**
     * Static, so a value set by one instance's receiver is seen by every instance until
     * resetStatus reloads it.
     */
    private static boolean shouldShowPasswordPrompt = true;
    private static boolean shouldShowCreditCardPrompt = true;
    private static boolean shouldCapturePasswordValue = true;
    private static boolean shouldCaptureCreditCardValue = true;
    /**
     * Values held for the prompt, keyed by field selector. They are cleared after being passed to
     * the listener, on refusal, and on reset.
     */
    private Map<String, String> passwordData = new HashMap<>();
    private Map<String, String> creditCardData = new HashMap<>();
    private AppPreferenceStore preferenceStore;
    /**
     * Receives held values on agreement or saveNow. When it is null, the held values are cleared
     * without being passed anywhere.
     */
    public SaveSensitiveDataListener saveSensitiveDataListener;

    public CaptureSensitiveDataPostProcessor(Context context) {
        mContext = context;
        preferenceStore = new AppPreferenceStore(mContext);

        SaveAnswerReceiver saveAnswerReceiver = new SaveAnswerReceiver();
        IntentFilter saveAnswerFilter = new IntentFilter(ACTION_SAVE);
        // Each instance registers its own answer receiver, so every live instance reacts to each
        // answer broadcast.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(saveAnswerReceiver, saveAnswerFilter);
    }

    public static interface SaveSensitiveDataListener {
        void onUserAgreeToSaveSensitiveData(Map<String, String> values);
    }

    public void resetStatus() {
        shouldShowPasswordPrompt = preferenceStore.shouldShowPasswordPrompt();
        shouldShowCreditCardPrompt = preferenceStore.shouldShowCreditCardPrompt();
        shouldCapturePasswordValue = preferenceStore.shouldCapturePasswordValue();
        shouldCaptureCreditCardValue = preferenceStore.shouldCaptureCreditCardValue();

        if (passwordData != null) {
            passwordData.clear();
        }
        if (creditCardData != null) {
            creditCardData.clear();
        }
    }

    /**
     * Example with both prompts on: {"a.Passwords.Password":"p",
     * "b.CreditCards.CreditCard.Type":"Visa"} leaves only the Type entry in the map. The value "p"
     * moves to passwordData, and with saveNow false one broadcast goes out with is_password=true.
     */
    public void checkAndFilterMappingResultForSensitiveData(Map<String, String> map, boolean saveNow) {
        // Loops over a copy of the keys because entries are removed from map inside the loop, and
        // removing while walking the live key set would throw ConcurrentModificationException.
        for (String fieldSelector : new ArrayList<>(map.keySet())) {
            if (fieldSelector.contains("Passwords.Password")) {
                if (shouldShowPasswordPrompt) {
                    passwordData.put(fieldSelector, map.get(fieldSelector));
                }
                // With the prompt off and capture on, the value stays in the result. In every
                // other case it is removed, and it is held only while the prompt is on.
                if (!shouldShowPasswordPrompt && shouldCapturePasswordValue) {
                    continue;
                }
                map.remove(fieldSelector);
            } else if (fieldSelector.contains("CreditCards.CreditCard") && !fieldSelector.endsWith(".Type")) {
                if (shouldShowCreditCardPrompt) {
                    creditCardData.put(fieldSelector, map.get(fieldSelector));
                }
                if (!shouldShowCreditCardPrompt && shouldCaptureCreditCardValue) {
                    continue;
                }
                map.remove(fieldSelector);
            }
        }
        // saveNow passes both held maps to the listener without any prompt and then clears them.
        if (saveNow) {
            saveCreditcardData();
            savePasswordData();
        } else {
            // A password prompt and a card prompt can both be sent for the same result.
            if (passwordData.size() > 0 && shouldShowPasswordPrompt) {
                Intent localIntent = new Intent(ACTION_PROMPT);
                Bundle extras = new Bundle();
                extras.putBoolean(EXTRA_KEY_IS_PASSWORD, true);
                localIntent.putExtras(extras);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(localIntent);
            }

            if (creditCardData.size() > 0 && shouldShowCreditCardPrompt) {
                Intent localIntent = new Intent(ACTION_PROMPT);
                Bundle extras = new Bundle();
                extras.putBoolean(EXTRA_KEY_IS_PASSWORD, false);
                localIntent.putExtras(extras);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(localIntent);
            }
        }
    }

    private class SaveAnswerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // getExtras() is read without a null check, so the answer broadcast must carry extras.
            boolean shouldSaveToProfile = intent.getExtras().getBoolean(EXTRA_KEY_SAVE_TO_PROFILE);
            boolean isPassword = intent.getExtras().getBoolean(EXTRA_KEY_IS_PASSWORD);

            // Either answer turns that kind's prompt off until resetStatus reloads it from
            // preferences.
            if (isPassword) {
                shouldShowPasswordPrompt = false;
            } else {
                shouldShowCreditCardPrompt = false;
            }

            // Choosing save passes the held values on, and later values of that kind stay in the
            // mapping result. Refusing drops the held values, and later values are removed from it.
            if (shouldSaveToProfile) {
                if (isPassword) {
                    shouldCapturePasswordValue = true;
                    savePasswordData();
                } else {
                    shouldCaptureCreditCardValue = true;
                    saveCreditcardData();
                }
            } else {
                if (isPassword) {
                    shouldCapturePasswordValue = false;
                    passwordData.clear();
                } else {
                    shouldCaptureCreditCardValue = false;
                    creditCardData.clear();
                }
            }

            //don't show again.
            boolean should_not_ask_again = intent.getExtras().getBoolean(EXTRA_KEY_DO_NOT_ASK_AGAIN);
            // "Don't ask again" is stored in preferences. A refusal also stores that the kind is
            // not captured, so after a reset such values are removed from results with no prompt.
            if (should_not_ask_again) {
                if (isPassword) {
                    preferenceStore.doNotShowPasswordPromptAgain();
                } else {
                    preferenceStore.doNotShowCreditCardPromptAgain();
                }

                if (!shouldSaveToProfile) {
                    if (isPassword) {
                        preferenceStore.doNotCapturePasswordValue();
                    } else {
                        preferenceStore.doNotCaptureCreditCardValue();
                    }
                }
            }
        }
    }

    /**
     * The listener is given the map itself, which is cleared right after. A listener that keeps
     * the reference without copying it will see it empty.
     */
    private void saveCreditcardData() {
        if (saveSensitiveDataListener != null) {
            saveSensitiveDataListener.onUserAgreeToSaveSensitiveData(creditCardData);
        }
        if (creditCardData != null) {
            creditCardData.clear();
        }
    }

    private void savePasswordData() {
        if (saveSensitiveDataListener != null) {
            saveSensitiveDataListener.onUserAgreeToSaveSensitiveData(passwordData);
        }
        if (passwordData != null) {
            passwordData.clear();
        }
    }
}
