/*
 * An info page titled with the security string, showing the security HTML string as its body.
 */
package com.quatalor.infopages;

import com.quatalor.R;

public class SecurityFragment extends BaseInfoFragment {

    public static SecurityFragment newInstance() {
        return new SecurityFragment();
    }

    @Override
    protected int getTitleResId() {
        return R.string.f_security;
    }

    @Override
    protected String getBodyHtml() {
        return getString(R.string.f_security_body);
    }
}
