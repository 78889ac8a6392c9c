/*
 * An info page whose title is the about string and whose body is an HTML string filled with the
 * app's version name.
 */
package com.quatalor.infopages;

import com.quatalor.BuildConfig;
import com.quatalor.R;

public class AboutFragment extends BaseInfoFragment {

    public static AboutFragment newInstance() {
        return new AboutFragment();
    }

    @Override
    protected int getTitleResId() {
        return R.string.f_about;
    }

    @Override
    protected String getBodyHtml() {
        return getString(R.string.f_about_body, BuildConfig.VERSION_NAME);
    }
}
