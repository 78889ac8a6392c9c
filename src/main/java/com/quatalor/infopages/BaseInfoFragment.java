package com.quatalor.infopages;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quatalor.R;
import com.quatalor.core.BaseActionbarActivity;
import com.quatalor.core.BaseFragment;

/**
 * A screen of the drawer menu that shows a titled page of text. Subclasses name the title and the
 * HTML body, or build their own view.
 */
public abstract class BaseInfoFragment extends BaseFragment {

    protected int getTitleResId() {
        return 0;
    }

    protected String getBodyHtml() {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_fragment_info, container, false);
        showBody(view);
        return view;
    }

    /**
     * Puts the HTML body, with working links, into the view's f_info_body.
     */
    protected void showBody(View view) {
        TextView body = (TextView) view.findViewById(R.id.f_info_body);
        String html = getBodyHtml();
        if (body != null && html != null) {
            body.setText(Html.fromHtml(html));
            body.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(getTitleResId());
    }

    @Override
    public void onBackStackChanged() {
        setTitle(getTitleResId());
    }

    protected void setTitle(int stringResId) {
        BaseActionbarActivity activity = getMainActivity();
        if (stringResId != 0 && activity != null) {
            activity.setTitle(getString(stringResId));
        }
    }

    /**
     * True while the screen is in its running activity, so views may be changed and dialogs shown.
     */
    public boolean isActive() {
        FragmentActivity activity = getActivity();
        if (!isAdded() || isRemoving() || activity == null || activity.isFinishing()) {
            return false;
        }
        BaseActionbarActivity mainActivity = getMainActivity();
        return mainActivity != null ? mainActivity.isActive() : isResumed();
    }
}
