/*
 * Base for the SDK's fragments. It creates an AppPreferenceStore in onCreate for subclasses and
 * tracks the user-visible hint. It also gives helpers for the host activity, the fragment in the
 * shared container, subtitles, terms text and styled MaterialEditText fields. The terms helper
 * parses HTML into spans and passes each URL span through convert, which turns it into a
 * LinkClickableSpan that hides the keyboard and opens a download dialog for the link.
 */
package com.quatalor.browsersdk.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.quatalor.browsersdk.activities.FillrBaseFormApproveActivity;
import com.quatalor.core.R;
import com.quatalor.core.customviews.LinkClickableSpan;
import com.quatalor.core.utilities.AppPreferenceStore;
import com.quatalor.core.utilities.FontUtility;
import com.quatalor.core.utilities.GeneralUtilities;
import com.quatalor.core.utilities.RichTextUtils;
import com.rengwuxian.materialedittext.MaterialEditText;

public abstract class FillrBSDKBaseFragment
        extends Fragment
        implements RichTextUtils.SpanConverter<URLSpan, LinkClickableSpan> {

    /**
     * Null until onCreate runs, so subclasses can use it only after calling super.onCreate.
     */
    protected AppPreferenceStore mPreferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPreferences = new AppPreferenceStore(getContext());
    }


    /**
     * Holds the value from the most recent setUserVisibleHint call on this fragment.
     */
    private boolean m_iAmVisible;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        m_iAmVisible = isVisibleToUser;
    }

    /**
     * The cast holds only when the host is a FillrBaseFormApproveActivity; it returns null while
     * the fragment is detached.
     */
    public FillrBaseFormApproveActivity getSDKProfileActivity() {

        return (FillrBaseFormApproveActivity) getActivity();
    }

    public boolean isVisibleToUser() {
        return m_iAmVisible;
    }

    /**
     * Does nothing by default; subclasses override it to rebuild their views.
     */
    public void refreshView() { }

    /**
     * Returns the fragment in fragment_container, or null without an activity; the cast requires
     * that fragment to be a FillrBSDKBaseFragment.
     */
    public FillrBSDKBaseFragment getCurrentFragment() {

        FillrBSDKBaseFragment baseFragment = null;
        if (getActivity() != null) {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            if (fragmentManager != null) {
                Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_container);
                baseFragment = (FillrBSDKBaseFragment) fragment;
            }
        }
        return baseFragment;
    }

    /**
     * -1 keeps the view's current text size, because only positive sizes are applied.
     */
    protected void setSubTitle(View view, String subtitle) {
        setSubTitle(view, subtitle, -1);
    }

    /**
     * Hides the count and suffix views and writes the subtitle; any of the three views missing
     * from the layout is skipped.
     */
    protected void setSubTitle(View view, String subtitle, int textSize) {
        TextView titleTextView = (TextView) view.findViewById(R.id.keystroke_title);
        TextView countTextView = (TextView) view.findViewById(R.id.keystroke_count);
        TextView titleSuffixTextView = (TextView) view.findViewById(R.id.keystroke_title_suffix);
        if (countTextView != null) {
            countTextView.setVisibility(View.GONE);
        }
        if (titleSuffixTextView != null) {
            titleSuffixTextView.setVisibility(View.GONE);
        }
        if (titleTextView != null) {
            titleTextView.setText(subtitle);
            if (textSize > 0) {
                titleTextView.setTextSize(textSize);
            }
        }
    }

    protected void setTermsAndConditions(TextView termsTextView) {
        String terms = getString(R.string.terms_condition_policy);
        // Rewrites the fillrweb prefix to http so that Html.fromHtml yields ordinary URL spans,
        // which the last line swaps for clickable spans through convert.
        String termsHtml = terms.replace("fillrweb", "http");
        termsTextView.setText(Html.fromHtml(termsHtml));
        // LinkMovementMethod lets taps reach the spans set on the view.
        termsTextView.setMovementMethod(LinkMovementMethod.getInstance());
        termsTextView.setText(RichTextUtils.replaceAll((Spanned) termsTextView.getText(), URLSpan.class, this));
    }

    @Override
    public LinkClickableSpan convert(URLSpan source) {

        return new LinkClickableSpan(source.getURL(), new LinkClickableSpan.OnClickListener() {
            @Override
            public void onClick(final String linkUrl) {
                GeneralUtilities.hideKeyboard(getActivity());
                GeneralUtilities.showDownloadDialog(getActivity(), linkUrl);
            }
        });
    }

    /**
     * The floating label is forced visible only for a non-blank content description. Colors come
     * from resources, the size is fixed at 16, and the Roboto regular font is applied last.
     */
    protected void setMaterialTextProperties(String schemaDisplayName, String contentDescription, MaterialEditText materialEditText) {

        if (contentDescription != null && contentDescription.trim().length() > 0) {
            materialEditText.setFloatingLabelAlwaysShown(true);
        }
        materialEditText.setTextColor(getResources().getColor(R.color.com_quatalor_listview_profile_text));
        materialEditText.setMetTextColor(getResources().getColor(R.color.com_quatalor_listview_profile_text));
        materialEditText.setHint(getString(R.string.text_hint_sdk, schemaDisplayName));
        materialEditText.setFloatingLabelText(schemaDisplayName);
        materialEditText.setFloatingLabelTextColor(getResources().getColor(R.color.com_quatalor_txt_color_secondary));
        materialEditText.setBaseColor(getResources().getColor(R.color.com_quatalor_teal_text_color));
        materialEditText.setPrimaryColor(getResources().getColor(R.color.com_quatalor_listview_profile_underline_active));
        materialEditText.setMetHintTextColor(getResources().getColor(R.color.com_quatalor_listview_profile_hint));
        materialEditText.setUnderlineColor(getResources().getColor(R.color.com_quatalor_listview_profile_underline_inactive));
        materialEditText.setTextSize(16.0f);

        FontUtility.getInstance().setCustomFont(getActivity(), FontUtility.FONT_TYPE.ROBOTO_REGULAR, false, materialEditText);
    }

}
