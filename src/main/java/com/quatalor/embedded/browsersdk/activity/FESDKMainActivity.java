/*
 * Extends the form approve activity. When started with a change, create or load PIN extra, it
 * hides the form buttons and runs a chain of PIN dialogs instead. step records which question the
 * current dialog asks, and onPinEntered moves to the next step by calling askPin again, which
 * replaces the dialog. The flow ends in finishPinFlow, which sets RESULT_OK or RESULT_CANCELED and
 * finishes. A successful PIN unlocks profileStore, and authStore keeps the offset between the
 * profile key and the user's PIN, as well as the remembered key used by the toggle.
 */
package com.quatalor.embedded.browsersdk.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.quatalor.browsersdk.activities.FillrBaseFormApproveActivity;
import com.quatalor.browsersdk.fragments.FillrFormApproveFragment;
import com.quatalor.core.ErrorReportHandler;
import com.quatalor.core.FEDefaultFlow;
import com.quatalor.core.FEFlow;
import com.quatalor.core.R;
import com.quatalor.embedded.settings.FEPinSettingsFragment;
import com.quatalor.sync.helper.PinEntryDialogHelper;

import net.nordedex.preferences.AuthenticationStore;
import net.nordedex.preferences.AuthenticationStore_;

import org.cryptonode.jncryptor.CryptorException;

/**
 * The embedded SDK's approve screen. Started with one of the PIN extras it only runs that PIN step
 * (create, change, or load the profile, each optionally switching "request PIN every time") and
 * answers RESULT_OK once the step succeeded.
 */
public class FESDKMainActivity extends FillrBaseFormApproveActivity implements PinEntryDialogHelper.PinEntryDialogListener {

    public static final String EXTRA_CHANGE_PASSWORD = "FESDKMainActivity_EXTRA_CHANGE_PASSWORD";
    public static final String EXTRA_CREATE_PASSWORD = "FESDKMainActivity_EXTRA_CREATE_PASSWORD";
    public static final String EXTRA_LOAD_PROFILE = "FESDKMainActivity_EXTRA_LOAD_PROFILE";
    public static final String EXTRA_TOGGLE_PASSWORD = "FESDKMainActivity_EXTRA_TOGGLE_PASSWORD";
    /**
     * Compared with FEPinSettingsFragment.TAG. Only a load started from that screen applies the
     * toggle extra.
     */
    public static final String EXTRA_ORIGINATING_VIEW = "FESDKMainActivity_EXTRA_ORIGINATING_VIEW";

    private static final int STEP_CURRENT = 0;
    private static final int STEP_NEW = 1;
    private static final int STEP_CONFIRM = 2;

    private AuthenticationStore authStore;
    private AlertDialog pinDialog;
    /**
     * One of the STEP_ values; it selects how onPinEntered treats the next entry.
     */
    private int step;
    /**
     * The profile key confirmed in a change flow, kept so the new offset can be computed from it.
     */
    private String currentKey;
    /**
     * The new PIN from STEP_NEW, which the confirmation entry must match.
     */
    private String firstEntry;

    @Override
    public FillrFormApproveFragment getApproveFragment(boolean processFillrApplication) {
        approveFragment = new FillrFormApproveFragment();
        Bundle args = new Bundle();
        args.putBoolean("com.quatalor.startfillrprocess", processFillrApplication);
        approveFragment.setArguments(args);
        return approveFragment;
    }

    @Override
    public void showTourDialog(DialogInterface.OnDismissListener listener) {
        new FEFlow(new FEDefaultFlow()).showTour(this, googleProfileInfo, listener);
    }

    @Override
    public void setMenuProfileImage() {
    }

    private boolean isMode(String extra) {
        return getIntent().getBooleanExtra(extra, false);
    }

    private boolean isPinMode() {
        return isMode(EXTRA_CHANGE_PASSWORD) || isMode(EXTRA_CREATE_PASSWORD) || isMode(EXTRA_LOAD_PROFILE);
    }

    @Override
    public void initView() {
        // The toggle extra alone does not select PIN mode, so the normal approve screen is shown.
        if (!isPinMode()) {
            super.initView();
            return;
        }
        getCancelButton().setVisibility(View.GONE);
        getNextButton().setVisibility(View.GONE);
        getFillButton().setVisibility(View.GONE);
        authStore = AuthenticationStore_.getInstance_(this);
        // A create request that also carries the change extra is treated as a change and starts by
        // asking for the current PIN.
        boolean create = isMode(EXTRA_CREATE_PASSWORD) && !isMode(EXTRA_CHANGE_PASSWORD);
        askPin(create ? STEP_NEW : STEP_CURRENT);
    }

    private void askPin(int nextStep) {
        step = nextStep;
        // Only one PIN dialog is kept; pinDialog always refers to the latest one, which
        // finishPinFlow dismisses.
        if (pinDialog != null) {
            pinDialog.dismiss();
        }
        int title = step == STEP_CURRENT ? R.string.fe_pin_enter : step == STEP_NEW ? R.string.fe_pin_new : R.string.fe_pin_confirm;
        View view = LayoutInflater.from(this).inflate(R.layout.com_quatalor_dialog_pin_entry, null);
        pinDialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setView(view)
                .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishPinFlow(false);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finishPinFlow(false);
                    }
                })
                .create();
        // The helper reports the typed PIN to onPinEntered.
        new PinEntryDialogHelper(view, this, pinDialog);
        pinDialog.show();
    }

    @Override
    public void onPinEntered(String pin, DialogInterface dialog) {
        if (step == STEP_CURRENT) {
            // With a non-zero offset the typed PIN is turned into the profile key; with offset 0
            // the PIN is the key itself.
            String key = authStore.getPinOffSet() != 0 ? profileStore.getPinWithOffset(pin) : pin;
            profileStore.passcode = key;
            profileStore.load();
            // A wrong PIN asks again at the same step; nothing limits the number of retries.
            if (!profileStore.isValidPasscode) {
                Toast.makeText(this, R.string.fe_pin_wrong, Toast.LENGTH_SHORT).show();
                askPin(STEP_CURRENT);
            } else if (isMode(EXTRA_CHANGE_PASSWORD)) {
                currentKey = key;
                askPin(STEP_NEW);
            } else {
                if (FEPinSettingsFragment.TAG.equals(getIntent().getStringExtra(EXTRA_ORIGINATING_VIEW))) {
                    applyToggle(key);
                }
                finishPinFlow(true);
            }
        } else if (step == STEP_NEW) {
            firstEntry = pin;
            askPin(STEP_CONFIRM);
        } else if (!pin.equals(firstEntry)) {
            Toast.makeText(this, R.string.fe_pin_mismatch, Toast.LENGTH_SHORT).show();
            askPin(STEP_NEW);
        } else if (isMode(EXTRA_CHANGE_PASSWORD)) {
            // The profile keeps its key, and only the offset changes. For key 4821 and new PIN
            // 1234 the stored offset is 4821 − 1234 = 3587.
            authStore.setStorePinOffSet(Integer.parseInt(currentKey) - Integer.parseInt(pin));
            finishPinFlow(true);
        } else {
            createPin(pin);
            finishPinFlow(true);
        }
    }

    /**
     * A profile that already has a key (the one the SDK generated) keeps it, and the new PIN is
     * turned into that key through the offset, as a PIN change does.
     */
    private void createPin(String pin) {
        // loadStoredPin decides the branch: true keeps the existing key, false makes the new PIN
        // itself the key with offset 0.
        if (profileStore.loadStoredPin()) {
            String key = profileStore.passcode;
            profileStore.load();
            authStore.setStorePinOffSet(Integer.parseInt(key) - Integer.parseInt(pin));
        } else {
            authStore.setStorePinOffSet(0);
            profileStore.passcode = pin;
            profileStore.store();
            profileStore.load();
        }
        preferenceStore.storePasscodePrefs(true);
        preferenceStore.setSDKCreatedDefaultPIN(false);
        preferenceStore.setUseGeneratedPin(false);
        // The toggle stores the profile key, not the PIN, as the remembered value.
        applyToggle(profileStore.passcode);
    }

    /**
     * 1 asks for the PIN every time (no remembered PIN), 0 remembers the profile key.
     */
    private void applyToggle(String key) {
        int toggle = getIntent().getIntExtra(EXTRA_TOGGLE_PASSWORD, -1);
        // Without the extra the default of -1 applies, and the remembered PIN is left unchanged.
        if (toggle < 0) {
            return;
        }
        try {
            // Any value other than 1, not only 0, stores the key.
            authStore.storePin(toggle == 1 ? null : key);
        } catch (CryptorException e) {
            ErrorReportHandler.reportException(e);
        }
    }

    private void finishPinFlow(boolean success) {
        if (pinDialog != null) {
            // The cancel listener is cleared so that nothing on this dialog reports a cancel after
            // the result has been set.
            pinDialog.setOnCancelListener(null);
            pinDialog.dismiss();
        }
        setResult(success ? RESULT_OK : RESULT_CANCELED);
        finish();
    }

    @Override
    public void onBackPressed() {
        // In PIN mode back cancels the whole flow with RESULT_CANCELED instead of leaving the form
        // screen.
        if (isPinMode()) {
            finishPinFlow(false);
        } else {
            super.onBackPressed();
        }
    }
}
