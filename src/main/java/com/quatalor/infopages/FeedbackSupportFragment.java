/*
 * An info page with an HTML body and two buttons. One hands off to Feedback to compose a support
 * mail using the stored profile. The other opens the app's store listing through a market link
 * built from the package name, and shows a toast if nothing can open it.
 */
package com.quatalor.infopages;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.quatalor.R;
import com.quatalor.core.BaseActionbarActivity;

import net.nordedex.ProfileStore_;

/**
 * Contact support by mail, or rate the app in the store.
 */
public class FeedbackSupportFragment extends BaseInfoFragment implements View.OnClickListener {

    public static FeedbackSupportFragment newInstance() {
        return new FeedbackSupportFragment();
    }

    @Override
    protected int getTitleResId() {
        return R.string.f_feedback_support;
    }

    @Override
    protected String getBodyHtml() {
        return getString(R.string.f_feedback_support_body);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_fragment_feedback_support, container, false);
        // The inherited showBody fills the body text, which must sit in f_info_body of this
        // layout, or nothing is shown.
        showBody(view);
        view.findViewById(R.id.btn_contact_support).setOnClickListener(this);
        view.findViewById(R.id.btn_rate_app).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_contact_support) {
            new Feedback(getActivity(), ProfileStore_.getInstance_(getActivity())).startContactUsActivity();
        } else if (v.getId() == R.id.btn_rate_app) {
            BaseActionbarActivity activity = getMainActivity();
            if (activity != null) {
                // The activity is marked before handing off to another app, as the mail path also
                // does.
                activity.setLaunchedInAppActivity();
            }
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getActivity().getPackageName())));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getActivity(), "Sorry, could not launch market", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
