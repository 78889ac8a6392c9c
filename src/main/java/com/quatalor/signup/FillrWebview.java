/*
 * Shows a web page screen, handing view setup, URL loading and closing to a
 * DisplayTermsAndConditions helper built from the main container and the launching intent.
 */
package com.quatalor.signup;

import android.content.Intent;
import android.view.View;
import android.view.Window;

import com.quatalor.R;
import com.quatalor.core.BaseActivity;
import com.quatalor.core.utilities.DisplayTermsAndConditions;

public class FillrWebview extends BaseActivity implements DisplayTermsAndConditions.DisplayTermsAndConditionsListener{
    DisplayTermsAndConditions termsAndConditions;

    @Override
    public void onInitView() {
        // Window features must be requested before setContentView, or Android throws.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.f_activity_layout_webview);

        View view = findViewById(R.id.main_container);
        termsAndConditions = new DisplayTermsAndConditions(this, view, this, getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later intents load their URL into the existing helper instead of building a new one.
        termsAndConditions.loadURL(intent);
    }

    @Override
    public void onClose() {
        finish();
    }
}
