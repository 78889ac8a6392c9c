/*
 * Base screen fragment that is both an API client listener and a UI event listener with empty
 * handlers, so subclasses override only the events they use. It creates a preference store when
 * attached and resolves its own tag and its hosting activity. It sets the action bar title through
 * whichever activity type hosts it.
 */
package com.quatalor.core;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.quatalor.core.apiclientv2.APIEndpoint;
import com.quatalor.core.apiclientv2.ConsumerAPIClientListener;
import com.quatalor.core.apiclientv2.ConsumerAPIResponse;
import com.quatalor.core.apiclientv2.ConsumerClientException;
import com.quatalor.core.model.ModelBase;
import com.quatalor.core.utilities.AppPreferenceStore;

import net.nordedex.schema.Element;

/**
 * Base of the app's screens that live in an activity's fragment container. API and UI events
 * are ignored unless a screen overrides them.
 */
public abstract class BaseFragment extends Fragment implements ConsumerAPIClientListener, FillrBaseUIEventListener {

    /**
     * Implemented by the activities hosting the screens, for actions a screen asks of them.
     */
    public interface OnFillRFragmentListener {
        void onFillrFragmentAction(Bundle args);
    }

    /**
     * Null until onAttach runs.
     */
    protected AppPreferenceStore mPreferenceStore;
    private String mFillrTag;

    /**
     * Called when this screen comes back to the top of the back stack.
     */
    public abstract void onBackStackChanged();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mPreferenceStore = new AppPreferenceStore(context);
    }

    public void setFillrTag(String tag) {
        mFillrTag = tag;
    }

    public String getFillrTag() {
        // A tag set by setFillrTag wins; otherwise the fragment manager's tag is used.
        return mFillrTag != null ? mFillrTag : getTag();
    }

    public BaseActionbarActivity getMainActivity() {
        FragmentActivity activity = getActivity();
        // Null when detached or when the host is not a BaseActionbarActivity.
        return activity instanceof BaseActionbarActivity ? (BaseActionbarActivity) activity : null;
    }

    public void setFillrActionBarTitleTitle(String title) {
        // A BaseActionbarActivity sets the title itself. Other AppCompat hosts get it on their
        // support action bar, if they have one, and any other host keeps its title unchanged.
        if (getMainActivity() != null) {
            getMainActivity().setTitle(title);
        } else if (getActivity() instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(title);
            }
        }
    }

    @Override
    public void refreshView() {
    }

    @Override
    public void onManualEntry(Element field) {
    }

    @Override
    public boolean onBeforeAPICallback() {
        // True only while the fragment is added and its activity exists and is not finishing.
        return isAdded() && getActivity() != null && !getActivity().isFinishing();
    }

    @Override
    public void onConsumerAPICallProgressStart(int tag, String url) {
    }

    @Override
    public void onConsumerAPIData(int tag, APIEndpoint endpoint, ModelBase data) {
    }

    @Override
    public void onConsumerAPIError(int tag, APIEndpoint endpoint, ConsumerClientException error) {
    }

    @Override
    public void onConsumerAPICallProgressEnd(int tag, ConsumerAPIResponse response) {
    }

    @Override
    public void onConsumerAPILog(int tag, String text) {
        // Logs at debug level, tagged with the concrete subclass's simple name.
        Log.d(getClass().getSimpleName(), text);
    }
}
