/*
 * Collects an email address, first name and last name on a sign-up screen, prefills the email from
 * the device and sends a screen analytics event when the view is built. Tapping the next button
 * validates all three fields. Only if every check passes are they stored as one pipe-joined
 * string, sign-up marked complete and the PIN screen started. The three string fields cache the
 * typed text across onPause and onResume, and clearText empties that cache before the activity
 * finishes.
 */
package com.quatalor.signup;

import android.content.Intent;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.SignUpEvent;
import com.quatalor.BuildConfig;
import com.quatalor.R;
import com.quatalor.analytics.AnalyticsEvent;
import com.quatalor.core.BaseActivity;
import com.quatalor.core.analytics.FillrAnalyticsServiceBuilder;
import com.quatalor.core.utilities.FontUtility;
import com.quatalor.core.utilities.GeneralUtilities;
import com.quatalor.core.validator.ValidationRule;
import com.rengwuxian.materialedittext.MaterialEditText;

public class SignupActivity extends BaseActivity implements View.OnClickListener
{
    private Button btnNext = null;

    private MaterialEditText txtEmailAddress = null;
    private MaterialEditText txtFirstname = null;
    private MaterialEditText txtLastname = null;

    /**
     * Cache written in onPause and restored in onResume; emailAddress is first set to the
     * device-derived address in onInitView.
     */
    private String emailAddress = null;
    private String firstName = null;
    private String lastName = null;

    @Override
    public void onInitView()
    {
        setContentView(R.layout.f_activity_signup);

        txtEmailAddress = (MaterialEditText) findViewById(R.id.f_txt_email);
        txtFirstname = (MaterialEditText) findViewById(R.id.f_txt_firstname);
        txtLastname = (MaterialEditText) findViewById(R.id.f_txt_lastname);

        TextView txtTC = (TextView) findViewById(R.id.f_signup_tc);
        String formattedTC = getString(R.string.terms_condition_policy);
        // Appends the package name right after each occurrence of the literal in the resource
        // text, so the text differs per installing app. The result is then parsed as HTML and its
        // links made clickable by LinkMovementMethod.
        formattedTC = formattedTC.replace("fillrweb", "fillrweb" + getPackageName());
        Spanned data = Html.fromHtml(formattedTC);
        txtTC.setText(data);
        txtTC.setMovementMethod(LinkMovementMethod.getInstance());

        btnNext = (Button) findViewById(R.id.f_signup_btn_next);
        btnNext.setOnClickListener(this);

        FontUtility.getInstance().setCustomFont(this, FontUtility.FONT_TYPE.ROBOTO_REGULAR, false, txtEmailAddress, txtFirstname, txtLastname, txtTC);
        GeneralUtilities.setMaterialTextProperties(this,txtEmailAddress);
        GeneralUtilities.setMaterialTextProperties(this,txtFirstname);
        GeneralUtilities.setMaterialTextProperties(this,txtLastname);
        // The device-derived address goes into both the field and the cache, so a later onResume
        // keeps showing it.
        emailAddress = GeneralUtilities.getEmailAddress(SignupActivity.this);
        txtEmailAddress.setText(emailAddress);

        // Sent on every view setup, labelled as step 1 of the sign-up action, with the version
        // name from BuildConfig.
        AnalyticsEvent ae = new AnalyticsEvent();
        ae.setScreen("Signup Screen");
        ae.setCategory("FILLAPP_LAUNCH");
        ae.setAction("SIGN_UP");
        ae.setLabel("Step 1");
        ae.setAppVersion(BuildConfig.VERSION_NAME);
        FillrAnalyticsServiceBuilder.build().sendEvent(this, ae);
    }

    /**
     * Only the next button is handled; clicks from any other view are ignored.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.f_signup_btn_next: {
                sendRego();
                break;
            }
        }
    }

    private void sendRego() {
        // Nothing is logged to Answers or stored unless all three fields pass, and inputValid has
        // already shown errors on the failing ones.
        if (inputValid()) {
            Answers.getInstance().logSignUp(new SignUpEvent()
                    .putMethod("Digits")
                    .putSuccess(true));
            String emailAddy = txtEmailAddress.getText().toString();
            String firstName = txtFirstname.getText().toString();
            String lastName = txtLastname.getText().toString();
            String signUpData = emailAddy + "|" + firstName + "|" + lastName;

            // save sign up data to sharedpreferences
            preferenceStore.storeSignUpData(signUpData);

            // save completion of signup
            preferenceStore.markSignUpCompleted(true);

            // clearText only resets the cache. finish runs before startActivity, which still
            // launches the PIN screen, so this screen is not kept on the back stack.
            clearText();
            finish();

            startActivity(new Intent(this, PinActivity.class));
        }
    }

    /**
     * Checks every field without stopping at the first failure, so all invalid fields show an
     * error at once. Names fail when empty or whitespace only.
     */
    private boolean inputValid() {
        boolean retVal = true;

        String emailAddy = txtEmailAddress.getText().toString();
        if (!ValidationRule.isEmailValid(emailAddy)) {
            retVal = false;
            txtEmailAddress.setError(getString(R.string.invalid_email_address));
        }

        String firstName = txtFirstname.getText().toString();
        if (firstName == null || firstName.trim().length() == 0) {
            retVal = false;
            txtFirstname.setError(getString(R.string.input_invalid_error1));
        }

        String lastName = txtLastname.getText().toString();
        if (lastName == null || lastName.trim().length() == 0) {
            retVal = false;
            txtLastname.setError(getString(R.string.input_invalid_error1));
        }

        return retVal;
    }


    /**
     * On the first resume the names are still null, which setText shows as an empty field.
     */
    @Override
    protected void onResume() {
        super.onResume();
        //populate cached edittext data
        txtEmailAddress.setText(emailAddress);
        txtFirstname.setText(firstName);
        txtLastname.setText(lastName);
    }

    @Override
    protected void onPause() {
        super.onPause();
        //cache the input while pausing
        emailAddress = txtEmailAddress.getText().toString();
        firstName = txtFirstname.getText().toString();
        lastName = txtLastname.getText().toString();
    }

    private void clearText() {
        emailAddress = null;
        firstName = null;
        lastName = null;
    }


}
