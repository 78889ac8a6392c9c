/*
 * Runs a four-digit PIN screen that sets up a new PIN with a confirm step, unlocks the stored
 * profile, or changes the PIN through current, new and confirm steps. Keypad taps fill a
 * four-character buffer, and the fourth digit sends keypadButtonClick down the setup, login or
 * handlePinChange path. The slide animations started by resetView and wrongPasscodeTryAgain swap
 * the prompt text and clear the buffer between stages. A changed PIN is recorded as a numeric
 * offset from the PIN that opens the profile, and typed PINs are shifted by that offset before the
 * profile is loaded. While a language schema download runs, requests to leave the screen are
 * parked in mLaunchType and replayed by the downloader when it finishes.
 */
package com.quatalor.signup;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.bugsnag.android.Bugsnag;
import com.quatalor.BuildConfig;
import com.quatalor.R;
import com.quatalor.analytics.AnalyticsEvent;
import com.quatalor.core.BaseActivity;
import com.quatalor.core.FillrSchemaConfig;
import com.quatalor.core.MainActivity;
import com.quatalor.core.analytics.FillrAnalyticsServiceBuilder;
import com.quatalor.core.utilities.GeneralUtilities;
import com.quatalor.service.DownloadSchemaService;
import com.quatalor.service.UserRegistrationService;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import org.cryptonode.jncryptor.CryptorException;
import net.nordedex.helper.SchemaDownloader;
import net.nordedex.helper.Utils;
import net.nordedex.preferences.AuthenticationStore;
import net.nordedex.preferences.AuthenticationStore_;
import net.nordedex.schema.ProfileManager;
import net.nordedex.schema.Schema;
import net.nordedex.schema.Schema_;

/**
 * This will launch upon determining the setup to show the appropriate
 * content/prompts.
 */
public class PinActivity extends BaseActivity {
    /**
     * Context keys passed to PinEnterAnimation. Each one picks the prompt shown once the slide-in
     * starts: RETRY shows the mismatch message, and CONFIRM and RECONFIRM both show the confirm
     * title.
     */
    public static final int CONTEXT_KEY_PIN_ENTRY_RETRY = 11;
    public static final int CONTEXT_KEY_PIN_ENTRY_CONFIRM = 12;
    public static final int CONTEXT_KEY_PIN_ENTRY_RECONFIRM = 13;
    /**
     * Boolean intent extra read in onInitView; true opens the screen in change-PIN mode.
     */
    public static final String COM_FILLR_CHANGE_PIN = "com.quatalor.change_pin";
    /**
     * Set to true by launchBrowserActivity just before it hands off to the browser; being static,
     * it outlives this activity.
     */
    public static boolean IS_FROM_BROWSER_FIRST_TIME = false;
    /**
     * Label of the clipboard entry written before the browser is launched.
     */
    private static final String COM_FILLR_TRIGGER_AUTO_FILL = "com.quatalor.triggerautofill";
    LinearLayout mPasscode_container_view;
    ProfileStore profileStore;
    public TextView passcodeKey1 = null;
    public TextView passcodeKey2 = null;
    public TextView passcodeKey3 = null;
    public TextView passcodeKey4 = null;

    private View keyboard;
    private char[] mPasscode = new char[4];
    /**
     * Slot for the next digit, 0 to 3. After the fourth digit it stays at 3 until resetView or the
     * delayed clear sets it back to 0.
     */
    private int mPasscodeIndex = 0;
    private TextView txtHeader = null; // Main Top (label)
    private TextView txtSubHeader = null; // Sub Top (label)
    /**
     * First of two entries that must match, used during setup and new-PIN entry; a length of 4
     * marks the next full entry as the confirmation.
     */
    private String mFirstPasscode = "";
    /**
     * Incremented on each failed unlock in the login and change-PIN paths.
     */
    private int incorrectAttempts = 0;
    private ProfileManager profileManager = null;
    /**
     * Keeps the login path from launching the next activity a second time.
     */
    private boolean startedPinView = false;
    private ProgressBar progressBar = null;
    private AuthenticationStore authStore = null;
    private Uri mUri;
    // tracks that the schema download has been started, to ensure we
    // don't move on too quickly while it's still downloading
    boolean hasStarted = false;
    // tracks a launch that is postponed due to the schema download
    private LAUNCH_TYPE mLaunchType = LAUNCH_TYPE.NONE;
    // variables related to pin change handling
    private boolean mChangePinMode = false;
    /**
     * Becomes true once the current PIN has been verified in change mode; from then on, entries
     * are the new PIN and its confirmation.
     */
    private boolean mChangePinModeConfirmed = false;
    /**
     * PIN that opened the profile in the change-PIN verify stage, after any offset adjustment; the
     * new offset is computed from it.
     */
    private String mOldPin = null;
    /**
     * A Switch or a CheckBox depending on API level. When it is checked, the PIN is not kept in
     * the authentication store.
     */
    private CompoundButton checkBox;
    private LinearLayout mRLPinCheckbox = null;

    /**
     * Builds the screen: finds the four dot views, reads change mode and data URI from the intent,
     * sets the prompt texts for setup, login or change, starts the schema download or refresh,
     * adds the remember toggle and wires the keypad.
     */
    @Override
    public void onInitView() {
        setContentView(R.layout.f_activity_passcode);
        getWindow().setBackgroundDrawable(null);

        View pinview1 = findViewById(R.id.pin_glyph1);
        View pinview2 = findViewById(R.id.pin_glyph2);
        View pinview3 = findViewById(R.id.pin_glyph3);
        View pinview4 = findViewById(R.id.pin_glyph4);
        mRLPinCheckbox = (LinearLayout) findViewById(R.id.rl_store_pin_checkbox);
        keyboard = findViewById(R.id.txt_keyboard);
        txtSubHeader = (TextView) findViewById(R.id.txtSubheader);
        passcodeKey1 = (TextView) pinview1.findViewById(R.id.txtPinEntry);
        passcodeKey2 = (TextView) pinview2.findViewById(R.id.txtPinEntry);
        passcodeKey3 = (TextView) pinview3.findViewById(R.id.txtPinEntry);
        passcodeKey4 = (TextView) pinview4.findViewById(R.id.txtPinEntry);

        txtHeader = (TextView) findViewById(R.id.txtHeader);
        mPasscode_container_view = (LinearLayout) findViewById(R.id.passcode_container_view);

        profileStore = ProfileStore_.getInstance_(this);
        profileStore.softClear();

        profileManager = new ProfileManager(profileStore);

        // change pin logic
        Intent intent = getIntent();
        if (intent != null) {
            mChangePinMode = intent.getBooleanExtra(COM_FILLR_CHANGE_PIN, false);
            mUri = intent.getData();
        }

        // With no PIN set up, the large header asks for a new PIN and the remember option is
        // hidden. Otherwise the sub header is hidden, which PinEnterAnimation later checks to
        // decide where the mismatch text goes.
        if (!preferenceStore.hasPinSetup()) {
            // Main Top (Textview)
            txtHeader.setTextSize(26);
            txtHeader.setText(getString(R.string.f_pin_title));

            // hide the remember pin option while no pin is set up
            mRLPinCheckbox.setVisibility(View.GONE);
        } else {
            // Sub Top (Textview)
            txtSubHeader.setVisibility(View.GONE);
        }

        // Change mode overrides both cases above: the header asks for the current PIN and the sub
        // header is shown for the later confirm prompts.
        if (mChangePinMode) {
            // Main Top (Textview)
            txtHeader.setTextSize(26);
            // check the current PIN first, then ask for the new one
            txtHeader.setText(getString(R.string.f_pin_current));
            mRLPinCheckbox.setVisibility(View.GONE);

            txtSubHeader.setVisibility(View.VISIBLE);
        }

        progressBar = (ProgressBar) findViewById(R.id.device_check_spinner);

        authStore = AuthenticationStore_.getInstance_(this);

        // check what the schema language is and download the schema if it's different
        String language = getResources().getString(R.string.schema_language);
        String schemaLanguage = preferenceStore.getSchemaLanguage();
        // Downloads when no language is stored or the stored one differs from the app's
        // schema_language resource. hasStarted is set right after execute, so startMainActivity
        // and launchBrowserActivity wait for the download to end.
        if ((schemaLanguage == null) || (schemaLanguage != null) && !schemaLanguage.equals(language)) {
            new LangSchemaDownloader().execute();
            hasStarted = true;
        } else {
            // When the language matches, the schema is refreshed through DownloadSchemaService
            // without holding up the launch.
            updateSchema();
        }

        // Encrypted PIN in the store, or null when none is kept. It sets the toggle's start state:
        // checked when null.
        String pin = authStore.getEncrptedPin();

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Margins of 5dp on the left and 2.5dp top and bottom, converted to pixels with
        // Utils.dp2px.
        layoutParams.setMargins((int) Utils.dp2px(getResources(), 5f), (int) Utils
                .dp2px(getResources(), 2.5f), 0, (int) Utils.dp2px(getResources(), 2.5f));

        // Switch from Lollipop on; older versions get a CheckBox with the app's own drawable. Both
        // are CompoundButtons, so the rest of the code handles them through one type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            checkBox = new Switch(this);
        } else {
            checkBox = new CheckBox(this);
            ((CheckBox) checkBox).setButtonDrawable(R.drawable.f_checkbox_native);
        }

        mRLPinCheckbox.addView(checkBox);
        checkBox.setLayoutParams(layoutParams);
        checkBox.setGravity(Gravity.CENTER_VERTICAL);

        // Set checkbox checked if pin entry is null

        checkBox.setChecked(pin == null);

        // Set onClick
        findViewById(R.id.keypadButton1).setOnClickListener(onKeypadButtonClick);
        findViewById(R.id.keypadButton2).setOnClickListener(onKeypadButtonClick);
        findViewById(R.id.keypadButton3).setOnClickListener(onKeypadButtonClick);
        findViewById(R.id.keypadButton4).setOnClickListener(onKeypadButtonClick);
        findViewById(R.id.keypadButton5).setOnClickListener(onKeypadButtonClick);
        findViewById(R.id.keypadButton6).setOnClickListener(onKeypadButtonClick);
        findViewById(R.id.keypadButton7).setOnClickListener(onKeypadButtonClick);
        findViewById(R.id.keypadButton8).setOnClickListener(onKeypadButtonClick);
        findViewById(R.id.keypadButton9).setOnClickListener(onKeypadButtonClick);
        findViewById(R.id.keypadButton0).setOnClickListener(onKeypadButtonClick);

        // The back key erases the last digit through keypadBackButtonClick.
        findViewById(R.id.keypadButtonBack).setOnClickListener(onKeypadBackButtonClick);

        // send analytics event
        AnalyticsEvent event = new AnalyticsEvent();
        // Screen event sent each time the screen is built, tagged with the app version.
        event.setScreen("Pin Screen");
        event.setCategory("PIN_ACTIVITY");
        event.setAction("LOGIN");
        event.setLabel("Pin Screen");
        event.setAppVersion(BuildConfig.VERSION_NAME);
        FillrAnalyticsServiceBuilder.build().sendEvent(this, event);
    }

    /**
     * Slides the keypad up over 600 ms each time the activity resumes, including the first start.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Animation slideUp = AnimationUtils.loadAnimation(PinActivity.this, R.anim.bottom_up);
        slideUp.setDuration(600);
        if (keyboard != null) {
            keyboard.startAnimation(slideUp);
        }
    }

    /**
     * Keypad listeners forward to the public handlers, which can also be called directly.
     */
    private View.OnClickListener onKeypadButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            keypadButtonClick(view);
        }
    };

    private View.OnClickListener onKeypadBackButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            keypadBackButtonClick(view);
        }
    };

    /**
     * Saves the Pin to the Authentication store if the Check box is not checked.
     * When the check box is ticked, the previously stored pin is removed.
     *
     * @param passcode entered pin
     */
    private void storePasscodeIfNecessary(String passcode) {
        try {
            // storePin can throw CryptorException. The exception is only printed, and the caller's
            // flow goes on either way.
            if (!checkBox.isChecked()) {
                authStore.storePin(passcode);
            } else {
                // remove pin from store if prefs were checked
                authStore.storePin(null);
            }
        } catch (CryptorException e) {
            e.printStackTrace();
        }

    }

    /**
     * Handles a digit key. Each tap writes the digit into the current slot. Only a tap in slot 3
     * triggers a check, and the branch taken depends on whether a PIN exists and whether change
     * mode is on.
     */
    public void keypadButtonClick(View view) {

        // After a successful unlock, isValidPasscode is true, so further taps are ignored. In
        // change mode, verifying the current PIN also sets it, hence the exception once
        // mChangePinModeConfirmed is true.
        if (profileStore.isValidPasscode && !mChangePinModeConfirmed)
            return;

        if (view instanceof LinearLayout) {
            // The key view is a LinearLayout whose first child TextView shows the digit; the first
            // character of its text is taken as the key.
            TextView button = (TextView) ((LinearLayout) view).getChildAt(0);
            if (button != null && mPasscodeIndex >= 0 && mPasscodeIndex < mPasscode.length) {
                char key = button.getText().toString().toCharArray()[0];
                mPasscode[mPasscodeIndex] = key;
                updatePasscodeView();

                // Fourth digit entered. mPasscodeIndex is not advanced here; resetView or the
                // delayed clear in wrongPasscodeTryAgain resets it.
                if (mPasscodeIndex >= 3) {
                    if (!preferenceStore.hasPinSetup()) {
                        // first time setup.
                        if (mFirstPasscode.length() == 4) {
                            String confirmedPasscode = new String(mPasscode);
                            if (mFirstPasscode.equals(confirmedPasscode)) {
                                // Setup success order: set the passcode, store any sign-up data,
                                // mark the PIN as set up, save or clear the stored PIN per the
                                // toggle, load the profile, send the login event, then leave.
                                profileStore.passcode = mFirstPasscode;

                                // check if we're triggering autofill when we're done
                                String browserPackageName = getBrowserName();
                                String developerKey = getDeveloperKey();

                                // if signup data was stored, link the user
                                storeSignUpDataIfExists(browserPackageName, developerKey);
                                preferenceStore.storePasscodePrefs(true);

                                storePasscodeIfNecessary(new String(mPasscode));

                                profileStore.load();

                                String pin = authStore.getEncrptedPin();
                                sendLoginEvent(pin);

                                // launch the browser if its package was found
                                if (browserPackageName != null) {
                                    launchBrowserActivity(browserPackageName);
                                } else {
                                    startMainActivity();
                                }
                            } else {
                                // A mismatch clears both entries after a second, so setup restarts
                                // from the first PIN.
                                wrongPasscodeTryAgain(true);
                            }
                        } else {
                            resetView();
                        }
                    } else {
                        if (mChangePinMode) {
                            handlePinChange();
                        } else {

                            // Load Profile with the Pin adjusted by the stored offset if necessary.

                            if (authStore != null && authStore.getPinOffSet() != 0) {
                                mPasscode = profileStore.getPinWithOffset(new String(mPasscode)).toCharArray();
                            }

                            profileStore.passcode = new String(mPasscode);
                            profileStore.load();

                            // load sets isValidPasscode according to whether the passcode opens
                            // the profile.
                            if (profileStore.isValidPasscode) {
                                // save pin unless the checkbox is checked
                                storePasscodeIfNecessary(new String(mPasscode));

                                if (!startedPinView) {
                                    startedPinView = true;
                                    // With sign-up completed, the main screen opens. Otherwise an
                                    // empty profile is marked completed and sent to
                                    // SignupActivity, and a filled one goes to the main screen.
                                    // The SignupActivity start does not call finish.
                                    if (preferenceStore.isSignUpCompleted()) {
                                        startMainActivity();
                                    } else {
                                        if (profileStore.isEmpty()) {
                                            preferenceStore.markSignUpCompleted(true);
                                            startActivity(new Intent(this, SignupActivity.class));
                                        } else {
                                            startMainActivity();
                                        }
                                    }
                                }

                                // Sent after storePasscodeIfNecessary, so the label reflects the
                                // toggle choice just applied.
                                String pin = authStore.getEncrptedPin();
                                sendLoginEvent(pin);

                            } else {
                                incorrectAttempts++;
                                wrongPasscodeTryAgain(true);
                            }
                        }
                    }
                } else {
                    mPasscodeIndex++;
                }
            }
        }
    }

    /**
     * Will send the user login event to the analytics service
     * @param pin stored pin, or null if none is stored
     */
    private void sendLoginEvent(String pin) {
        AnalyticsEvent event = new AnalyticsEvent();
        event.setScreen("Pin Screen");
        event.setCategory("FILLAPP_AUTH");
        event.setAction("LOGIN");
        event.setLabel(pin != null ? "PIN_ON" : "PIN_OFF");
        event.setAppVersion(BuildConfig.VERSION_NAME);
        FillrAnalyticsServiceBuilder.build().sendEvent(this, event);
    }

    /**
     * Resets the view to CONTEXT_KEY_PIN_ENTRY_CONFIRM
     */
    private void resetView() {
        resetView(CONTEXT_KEY_PIN_ENTRY_CONFIRM);
    }

    /**
     * Moves to the next entry stage. The digits just typed become mFirstPasscode, the buffer and
     * index reset, and the container slides out left. PinEnterAnimation then slides it in from the
     * right and sets the prompt for context.
     */
    private void resetView(int context) {
        mFirstPasscode = new String(mPasscode);
        mPasscode = new char[4];
        mPasscodeIndex = 0;
        Animation out_to_left = AnimationUtils.loadAnimation(this, R.anim.out_to_left);
        out_to_left.setAnimationListener(new PinEnterAnimation(R.anim.in_from_right, context));
        mPasscode_container_view.clearAnimation();
        mPasscode_container_view.setAnimation(null);
        mPasscode_container_view.startAnimation(out_to_left);
    }

    /**
     * Handles three change-PIN stages on successive fourth digits: verify the current PIN, take
     * the new PIN, then confirm it.
     */
    private void handlePinChange() {
        if (mChangePinModeConfirmed) {
            // user has entered previous pin code, and confirmed their choice. We're ready to reset.
            if (mFirstPasscode.length() == 4) {
                String confirmedPasscode = new String(mPasscode);
                if (mFirstPasscode.equals(confirmedPasscode)) {
                    // The profile is loaded with the old PIN; the new PIN is recorded only as an
                    // offset from it.
                    profileStore.passcode = mOldPin;

                    int old = Integer.parseInt(mOldPin);
                    int newP = Integer.parseInt(confirmedPasscode);

                    // Example: old 1234 and new 1000 give 234, so typing 1000 later adds 234 to
                    // reach 1234. Old 0100 and new 0500 give -400, and 500 - 400 = 100 formats
                    // back to "0100".
                    int diff = old - newP;
                    authStore.setStorePinOffSet(diff);

                    profileStore.load();
                    if (profileStore.isValidPasscode) {
                        startMainActivity();
                    }
                } else {
                    wrongPasscodeTryAgain(true);
                }
            } else {
                txtHeader.setText(getString(R.string.f_pin_new_pin));
                resetView(CONTEXT_KEY_PIN_ENTRY_RECONFIRM);
            }
        } else {
            // Verify stage. With an offset stored, the typed digits plus the offset, zero-padded
            // to four digits, are tried on the profile; typed 1000 with offset 234 tries "1234".
            if (authStore != null && authStore.getPinOffSet() != 0) {

                int enteredPin = Integer.parseInt(new String(mPasscode));

                int pin = enteredPin + authStore.getPinOffSet();
                String sPin = String.format("%04d", pin);

                if (sPin != null) {
                    mPasscode = sPin.toCharArray();
                }
            }

            // user has entered the correctness of their pin, but need to re-enter before updating
            profileStore.passcode = new String(mPasscode);
            profileStore.load();
            if (profileStore.isValidPasscode) {
                // mOldPin takes the adjusted PIN, the one that actually opened the profile.
                mOldPin = profileStore.passcode;
                txtHeader.setText(getString(R.string.f_pin_new_pin));
                // resetView copies the typed digits into mFirstPasscode, so the lines below clear
                // it again; that makes the next entry count as the first new PIN.
                resetView();
                mChangePinModeConfirmed = true;
                mFirstPasscode = "";
                mPasscode = new char[4];
                mPasscodeIndex = 0;
            } else {
                incorrectAttempts++;
                wrongPasscodeTryAgain(true);
            }
        }
    }

    /**
     * Opens the main screen and finishes. While the schema download runs, it instead shows the
     * spinner and leaves FILLR in mLaunchType for launchActivity to replay.
     */
    private void startMainActivity() {
        if (!hasStarted) {
            MainActivity.isInBackground = false;
            MainActivity.inBackgroundTime = -1;
            startActivity(new Intent(this, MainActivity.class));
            finish();
        } else {
            if (progressBar != null)
                progressBar.setVisibility(View.VISIBLE);
            mLaunchType = LAUNCH_TYPE.FILLR;
        }
    }

    /**
     * Defers like startMainActivity, with EXTERNAL. Otherwise it writes the autofill trigger to
     * the clipboard and starts the package's launch intent, falling back to MainActivity when the
     * package has none.
     */
    private void launchBrowserActivity(String browserPackageName) {
        if (!hasStarted) {
            Intent intent = getPackageManager().getLaunchIntentForPackage(browserPackageName);
            setClipboardData(COM_FILLR_TRIGGER_AUTO_FILL, "com.quatalor.load.yes");
            IS_FROM_BROWSER_FIRST_TIME = true;
            if (intent != null) {
                startActivity(intent);
            } else {
                MainActivity.isInBackground = false;
                startActivity(new Intent(PinActivity.this, MainActivity.class));
            }
            finish();
        } else {
            if (progressBar != null)
                progressBar.setVisibility(View.VISIBLE);
            mLaunchType = LAUNCH_TYPE.EXTERNAL;
        }
    }

    @Override
    protected void setClipboardData(String key, String data) {
        // From Honeycomb on, ClipData carries key as its label. The older text clipboard has no
        // label, so only data is set there.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            android.content.ClipData clip = android.content.ClipData.newPlainText(key, data);
            clipboard.setPrimaryClip(clip);
        } else {
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(data);
        }
    }

    /**
     * Stores the email and name from earlier signup data, if any, and starts
     * the user registration service
     */
    private void storeSignUpDataIfExists(String browserPackageName, String devKey) {
        String data = preferenceStore.getSignedUpData();
        if (data != null) {
            String[] allData = data.split("\\|");
            if (allData != null && allData.length == 3) {
                String email = allData[0];
                String firstName = allData[1];
                String lastName = allData[2];

                profileStore.setData("PersonalDetails.FirstName", firstName);
                profileStore.setData("PersonalDetails.LastName", lastName);

                // email address for signup
                GeneralUtilities.storeSignUpEmailAddress(this, email, profileManager, profileStore);

                // The profile is stored before the registration service starts; the browser and
                // developer-key extras are added only when non-null.
                profileStore.store();
                Intent service = new Intent(this, UserRegistrationService.class);
                if (browserPackageName != null) {
                    service.putExtra("com.quatalor.browser_ref", browserPackageName);
                }
                if (devKey != null) {
                    service.putExtra("com.quatalor.browser_dev_key", devKey);
                }
                startService(service);
            }
        }
    }

    /**
     * With setup true, the container slides out right and back in from the left with the retry
     * prompt; false only puts the mismatch text in the header. Either way, after 1000 ms the
     * buffer, index and mFirstPasscode are cleared and the dots refreshed. The calls shown all
     * pass true.
     */
    private void wrongPasscodeTryAgain(boolean setup) {
        Runnable postDelayedError = new Runnable() {
            @Override
            public void run() {
                mFirstPasscode = "";
                mPasscode = new char[4];
                mPasscodeIndex = 0;
                updatePasscodeView();
            }
        };

        if (setup) {
            Animation out_to_right = AnimationUtils.loadAnimation(this, R.anim.out_to_right);
            out_to_right.setAnimationListener(new PinEnterAnimation(R.anim.in_from_left,
                    CONTEXT_KEY_PIN_ENTRY_RETRY));
            mPasscode_container_view.clearAnimation();
            mPasscode_container_view.setAnimation(null);
            mPasscode_container_view.startAnimation(out_to_right);
        } else {
            txtHeader.setText(getString(R.string.login_info_pin_did_not_match));
        }
        // The Handler is created on the UI thread, so the delayed clear runs there as well.
        Handler handler = new Handler();
        handler.postDelayed(postDelayedError, 1000);
    }

    public void keypadBackButtonClick(View view) {
        keypadBackButtonClick();
    }

    /**
     * Moves back one slot and blanks it with ' '. At slot 0 it blanks slot 0 itself, so the index
     * never goes negative.
     */
    public void keypadBackButtonClick() {
        if (mPasscodeIndex >= 0 && mPasscodeIndex <= mPasscode.length) {
            if (mPasscodeIndex > 0) {
                mPasscodeIndex--;
            }
            mPasscode[mPasscodeIndex] = ' ';
        }
        updatePasscodeView();
    }

    public void updatePasscodeView() {
        String char1 = String.valueOf(mPasscode[0]);
        String char2 = String.valueOf(mPasscode[1]);
        String char3 = String.valueOf(mPasscode[2]);
        String char4 = String.valueOf(mPasscode[3]);

        passcodeKey1.setText(char1.trim().length() == 0 ? " " : "\u2022");
        passcodeKey2.setText(char2.trim().length() == 0 ? " " : "\u2022");
        passcodeKey3.setText(char3.trim().length() == 0 ? " " : "\u2022");
        passcodeKey4.setText(char4.trim().length() == 0 ? " " : "\u2022");

    }

    /**
     * Listener for the slide-out animations. When the slide-out ends, it refreshes the dots,
     * attaches the slide-in animation mAnimationID and sets the prompt for the context key.
     */
    class PinEnterAnimation implements Animation.AnimationListener {
        private int mAnimationID;
        private int mContextState;

        public PinEnterAnimation(int animationID, int contextState) {
            mAnimationID = animationID;
            mContextState = contextState;
        }

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // The listener is detached first, so it fires once per slide-out.
            animation.setAnimationListener(null);
            updatePasscodeView();
            Animation slideIn = AnimationUtils.loadAnimation(PinActivity.this, mAnimationID);
            mPasscode_container_view.clearAnimation();
            mPasscode_container_view.setAnimation(null);
            mPasscode_container_view.setAnimation(slideIn);

            if (mContextState == CONTEXT_KEY_PIN_ENTRY_CONFIRM) {
                txtSubHeader.setText(getString(R.string.f_pin_title_confirm));
            } else if (mContextState == CONTEXT_KEY_PIN_ENTRY_RECONFIRM) {
                txtSubHeader.setText(getString(R.string.f_pin_title_confirm));
            } else if (mContextState == CONTEXT_KEY_PIN_ENTRY_RETRY) {
                // With the sub header hidden, as on a normal unlock, the mismatch text replaces
                // the header at 16sp; otherwise it goes into the sub header.
                if (txtSubHeader.getVisibility() != View.VISIBLE) {
                    txtHeader.setText(getString(R.string.login_info_pin_did_not_match));
                    txtHeader.setTextSize(16);
                } else {
                    txtSubHeader.setText(getString(R.string.login_info_pin_did_not_match));
                }
            }
        }
    }

    /**
     * Starts DownloadSchemaService; onInitView calls this when the stored schema language already
     * matches.
     */
    private void updateSchema() {
        Intent intent = new Intent(this, DownloadSchemaService.class);
        startService(intent);
    }

    /**
     * Checks the Launch type found for the Pin Activity and launches the
     * appropriate Browser.
     */
    private void launchActivity() {
        // Replays a deferred launch. hasStarted is false by now, so the calls below go through.
        // EXTERNAL looks up the browser name again rather than keeping it.
        switch (mLaunchType) {
            case FILLR:
                startMainActivity();
                break;
            case EXTERNAL:
                final String browserPackageName = getBrowserName();
                if (browserPackageName != null) {
                    launchBrowserActivity(browserPackageName);
                } else {
                    startMainActivity();
                }
                break;
            case NONE:
                break;
        }
        // Cleared so that a deferred launch runs once.
        mLaunchType = LAUNCH_TYPE.NONE;
    }

    /**
     * Class that will download the lang schema
     */
    private class LangSchemaDownloader extends AsyncTask<Void, Void, Void> {

        /**
         * Result of performDownload; when true, onPostExecute shows a toast saying the local
         * schema is used.
         */
        boolean errorHappend = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // download lang schema, then save string value
            try {
                // Runs off the UI thread. On success the schema is reloaded and the language
                // stored, so the next onInitView skips the download.
                String language = SchemaDownloader.getLanguage(PinActivity.this);
                errorHappend = SchemaDownloader.performDownload(PinActivity.this, authStore, FillrSchemaConfig.schema.getEndPoint(language), FillrSchemaConfig.schema.getFileName(), 10000);
                if (!errorHappend) {
                    Schema schema = Schema_.getInstance_(PinActivity.this);
                    schema.forceLoadSchema(getBaseContext());
                    preferenceStore.storeSchemaLanguage(language);
                }

            } catch (Exception e) {
                // An exception is printed and reported to Bugsnag; the deferred launch still goes
                // ahead.
                e.printStackTrace();
                Bugsnag.notify(e);
            }

            // Cleared before onPostExecute runs, so the replay in launchActivity sees hasStarted
            // false and starts the activity.
            hasStarted = false;

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Hides the spinner that a deferred launch showed.
            if (progressBar != null)
                progressBar.setVisibility(View.GONE);
            if (errorHappend) {
                Toast.makeText(PinActivity.this, "Could not download schema; loading local schema", Toast.LENGTH_SHORT).show();
            }
            launchActivity();
        }
    }

    /**
     * Kinds of deferred launch: NONE means nothing pending, FILLR the main screen, EXTERNAL the
     * browser.
     */
    private enum LAUNCH_TYPE {
        NONE,
        FILLR,
        EXTERNAL
    }
}
