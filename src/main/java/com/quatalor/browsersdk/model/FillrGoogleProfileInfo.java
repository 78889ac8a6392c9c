/*
 * Shows a dialog asking whether to continue with Google Sign-In, starts the sign-in activity with
 * RC_SIGN_IN, and copies the returned given name, family name and email into the profile store.
 * Results come in through onFillrActivityResultReturned, which decodes the returned Intent, and
 * through onFillrActivityStart, which tries a silent sign-in. Both paths pass the result to
 * handleSignInResult, which stores the data and then clears the default Google account so a later
 * sign-in can choose another account. Every public method checks the isEnabled flag first and
 * returns early when it is false.
 */
package com.quatalor.browsersdk.model;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.quatalor.core.BaseActionbarActivity;
import com.quatalor.core.ErrorReportHandler;
import com.quatalor.core.R;
import com.quatalor.core.utilities.GeneralUtilities;
import com.quatalor.embedded.core.analytics.sdk.MainScreenAnalytics;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;

import net.nordedex.ProfileStore;
import net.nordedex.schema.ProfileManager;

public class FillrGoogleProfileInfo {

    public static final String TAG = "FillrGoogleProfileInfo";

    /**
     * Request code passed to startActivityForResult and compared in onFillrActivityResultReturned;
     * results with any other code are ignored, so the two uses must stay equal.
     */
    public static final int RC_SIGN_IN = 99;
    private GoogleApiClient mGoogleApiClient;
    private Activity mActivity;
    private ProfileStore mProfileStore;
    /**
     * Built over the same store as mProfileStore and passed with it to GeneralUtilities when the
     * email is saved.
     */
    private ProfileManager mProfileManager = null;
    /**
     * Holds the most recently created dialog, so cancelDialog and the back-key listener act on
     * that one only.
     */
    private Dialog dialog;
    private boolean isEnabled = true;


    public FillrGoogleProfileInfo(Activity mActivity, GoogleApiClient mGoogleApiClient, ProfileStore store) {
        this.mActivity = mActivity;
        this.mGoogleApiClient = mGoogleApiClient;
        this.mProfileStore = store;
        this.mProfileManager = new ProfileManager(mProfileStore);
        isEnabled = true;
    }


    /**
     * Shows the dialog asking the user whether to continue with Google Sign-In.
     */
    public void showGoogleSignUp(Context context) {
        if (!isEnabled) {
            Log.d(TAG, "Google Sign Up has been disabled");
            return;
        }

        // Dismissing the previous dialog first stops repeated calls from stacking dialogs on
        // screen.
        if (dialog != null) {
            dialog.dismiss();
        }

        dialog = new Dialog(context, R.style.cust_dialog);
        // removing title bar
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so touching outside does not close it; the back key is handled by the
        // key listener below instead.
        dialog.setCancelable(false);
        Window window = dialog.getWindow();
        if (window != null) {
            // setting background transparent
            window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }
        dialog.setContentView(R.layout.google_sign_dialog);

        // The google_sign_dialog layout must contain both btnNext and btnSkip, because the
        // listeners are set on these views without a null check.
        Button signInButtonClick = (Button) dialog.findViewById(R.id.btnNext);
        signInButtonClick.setOnClickListener(onNextClicked);

        Button skipButton = (Button) dialog.findViewById(R.id.btnSkip);
        skipButton.setOnClickListener(onSkipClicked);

        // The back key closes the dialog through cancelDialog, and returning false leaves the
        // event unconsumed. The listener can fire for both key down and key up, but the second
        // call does nothing because cancelDialog checks isShowing.
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode,
                                 KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                        && dialog != null) {
                    cancelDialog();
                }
                return false;
            }
        });

        dialog.show();
    }


    /**
     * This OnClickListener signifies the user has noted that they wish to
     * go forth and continue Google Sign-In.
     */
    private View.OnClickListener onNextClicked = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mActivity instanceof BaseActionbarActivity) {
                new MainScreenAnalytics(mActivity).sendEvent(MainScreenAnalytics.GOOGLE_INFO_NEXT);
            }
            cancelDialog();
            Intent signInIntent = Auth.GoogleSignInApi
                    .getSignInIntent(mGoogleApiClient);
            mActivity.startActivityForResult(signInIntent, RC_SIGN_IN);
        }
    };


    /**
     * This OnClickListener signifies the user has noted they do not wish to
     * go forth and continue Google Sign-In.
     */
    private View.OnClickListener onSkipClicked = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mActivity instanceof BaseActionbarActivity) {
                new MainScreenAnalytics(mActivity).sendEvent(MainScreenAnalytics.GOOGLE_INFO_SKIP);
            }
            cancelDialog();
        }
    };


    /**
     * Called to process the {@link GoogleSignInResult} object.
     */
    public void handleSignInResult(GoogleSignInResult result) {
        if (!isEnabled) {
            Log.d(TAG, "Google Sign Up has been disabled");
            return;
        }

        if (result.isSuccess()) {
            // Signed in successfully, store the account details.
            GoogleSignInAccount acct = result.getSignInAccount();
            String first = acct.getGivenName();
            String last = acct.getFamilyName();
            storeEmailReloadData(acct.getEmail(), first, last);
        } else {
            try {
                Log.d(TAG, "Google Sign Up: " + result.getStatus().toString());
            } catch (Exception ex) {
                ErrorReportHandler.reportException(ex);
            }
        }
    }


    /**
     * Runs when Fillr's onStart function is called internally.
     */
    public void onFillrActivityStart() {
        if (!isEnabled) {
            Log.d(TAG, "Google Sign Up has been disabled");
            return;
        }

        // Silent sign-in uses an account that was signed in earlier. When the pending result is
        // already done, for example because a cached sign-in exists, it is handled at once through
        // handleSignInResult.
        if (mGoogleApiClient != null) {
            OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(mGoogleApiClient);
            if (opr != null) {
                if (opr.isDone()) {
                    GoogleSignInResult result = opr.get();
                    handleSignInResult(result);
                } else {
                    opr.setResultCallback(new ResultCallback<GoogleSignInResult>() {
                        @Override
                        public void onResult(GoogleSignInResult googleSignInResult) {

                        }
                    });
                }
            }
        }
    }


    /**
     * Runs when Fillr's onActivityResult function is called internally.
     */
    public void onFillrActivityResultReturned(int requestCode, int resultCode, Intent data) {
        if (!isEnabled) {
            Log.d(TAG, "Google Sign Up has been disabled");
            return;
        }

        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }
    }


    /**
     * Method to store the email address obtained, reload data from profile store and to clear the
     * current Google account so they can either sign in to Google again or they can change to a
     * another Google account.
     */
    private void storeEmailReloadData(String email, String firstName, String lastName) {

        if (null != firstName) {
            mProfileStore.setData("PersonalDetails.FirstName", firstName);
        }
        if (null != lastName) {
            mProfileStore.setData("PersonalDetails.LastName", lastName);
        }
        mProfileStore.store();
        GeneralUtilities.storeSignUpEmailAddress(mActivity, email, mProfileManager, mProfileStore);
        mProfileStore.store();
        mProfileStore.load();
        clearGoogleAccount();
    }


    private void clearGoogleAccount() {
        try {
            // The account is cleared only while the client is connected; an IllegalStateException
            // is reported and not propagated.
            if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                mGoogleApiClient.clearDefaultAccountAndReconnect();
            }
        } catch (IllegalStateException ex) {
            ErrorReportHandler.reportException(ex);
        }
    }

    /**
     * Dismisses only a dialog that is showing and keeps the reference, so a later showGoogleSignUp
     * still dismisses it before creating a new one.
     */
    public void cancelDialog() {
        if (!isEnabled) {
            return;
        }

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
