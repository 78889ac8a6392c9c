/*
 * Abstract home screen that lists the schema's root profile elements in a vertical RecyclerView
 * through an FProfileHomeListViewAdapter. Subclasses supply the dashboard data, view clicks, and
 * the feedback and share screens, and may replace the adapter through createAdapter. onCreateView
 * loads the schema and profile store and fills the list. One shared item listener handles taps:
 * feedback-header buttons end by hiding the header, and any other tap opens a detailed profile
 * fragment and sends an analytics event. The hosting activity must implement
 * OnFillRFragmentListener, which is checked when the fragment attaches.
 */
package com.quatalor.home;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.quatalor.analytics.AnalyticsEvent;
import com.quatalor.core.BaseActionbarActivity;
import com.quatalor.core.BaseFragment;
import com.quatalor.core.BuildConfig;
import com.quatalor.core.ErrorReportHandler;
import com.quatalor.core.R;
import com.quatalor.core.analytics.FillrAnalyticsServiceBuilder;
import com.quatalor.core.utilities.ProfileImageUtility;
import com.quatalor.home.adapter.BaseProfileHomeListViewAdapter;
import com.quatalor.home.adapter.FProfileHomeListViewAdapter;
import com.quatalor.profile.ProfileDetailedViewFragment;

import java.util.ArrayList;
import java.util.List;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import net.nordedex.schema.Element;
import net.nordedex.schema.Schema;
import net.nordedex.schema.Schema_;

public abstract class HomeFragment extends BaseFragment implements View.OnClickListener {
    public static final String TAG = "home_fragment";

    private static final int FILLR_PERM_REQUEST_EXTERNAL_STORAGE = 10;

    /**
     * Set in onAttach and cleared in onDetach, so the fragment keeps no reference to an activity
     * it has left.
     */
    private OnFillRFragmentListener mListener = null;

    protected RecyclerView listView = null;
    /**
     * Kept across view recreation: populateProfileElements builds it only while it is null and
     * reuses it afterwards.
     */
    protected FProfileHomeListViewAdapter adapter = null;
    /**
     * Nothing in this class assigns it, so setProfileImage does nothing unless a subclass sets it.
     */
    protected ProfileImageUtility profileImageUtility = null;

    protected ProfileStore profileStore = null;
    protected Schema schema = null;
    private RecyclerView.LayoutManager mLayoutManager;

    public abstract void setDashboardData();

    @Override
    public void onBackStackChanged() {
    }

    @Override
    public abstract void onClick(View v);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.f_fragment_home, container, false);
        listView = (RecyclerView) rootView.findViewById(R.id.f_home_listview);
        this.schema = Schema_.getInstance_(getActivity());
        mLayoutManager = new LinearLayoutManager(getActivity());
        listView.setLayoutManager(mLayoutManager);
        // The root elements are copied into a new ArrayList, and that list is what the adapter
        // receives.
        List<Element> dataList = new ArrayList<>(schema.getRootElements());
        this.profileStore = ProfileStore_.getInstance_(getActivity());
        // After this call the adapter is non-null, which the touch-listener setup below depends
        // on.
        populateProfileElements(dataList);

        BaseActionbarActivity activity = getMainActivity();
        if (activity != null) {
            activity.showLogo();
        }
        adapter.setItemTouchListener(listView);
        return rootView;
    }

    protected abstract void startFeedbackActivity();

    protected abstract void startShareActivity();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs once the view exists, so any previously selected profile image can be applied to
        // it.
        setProfileImage();
    }

    public void setProfileImage() {
        if (profileImageUtility != null) {
            profileImageUtility.setIfPreviouslySelected();
        }
    }

    /**
     * Stores in preferences that the feedback form should not show, removes the header row, and
     * refreshes the whole list.
     */
    private void hideFeedbackView() {
        mPreferenceStore.setFeedbackFormShow(false);
        adapter.setHasHeaderView(false);
        adapter.notifyDataSetChanged();
    }

    /**
     * The first call creates the adapter. Later calls reuse it and swap its data. Either way it is
     * attached to the list, which is new when the view is created again.
     */
    private void populateProfileElements(List<Element> dataList) {

        if (adapter == null) {
            adapter = createAdapter(dataList);
            listView.setAdapter(adapter);
        } else {
            adapter.setElementData(dataList);
            listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * Receives the shared onItemClicked listener so row and header taps come back to this fragment
     * whatever adapter a subclass returns.
     */
    protected FProfileHomeListViewAdapter createAdapter(List<Element> dataList) {
        return new FProfileHomeListViewAdapter(getActivity(), dataList, onItemClicked);
    }

    /**
     * The event label is the element's path key. Profile completeness is computed by the profile
     * store against the schema, and the forms-filled count comes from preferences.
     */
    private void sendAnalyticsEvent(Element element) {
        AnalyticsEvent clickEvent = new AnalyticsEvent();
        clickEvent.setScreen("Profile View");
        clickEvent.setCategory("FILLAPP_PROFILE");
        clickEvent.setAction("SELECT");
        clickEvent.setLabel(element.getPathKey());
        clickEvent.setEmbeddedSdkVersion(BuildConfig.VERSION_NAME);
        clickEvent.setProfileCompleteness(
                profileStore.getProfileCompletePercentage(schema));
        clickEvent.setFormsFilled(mPreferenceStore.getCountOfFormsFilled());
        FillrAnalyticsServiceBuilder.build().sendEvent(getActivity(), clickEvent);
    }

    /**
     * btnOne and skip only hide the header. btnTwo, rate-us and share first open their target and
     * then hide it. Any other view id is treated as a list row: the element at that position opens
     * the detailed view and is then reported to analytics.
     */
    BaseProfileHomeListViewAdapter.ProfileHomeListItemListener onItemClicked = new BaseProfileHomeListViewAdapter.ProfileHomeListItemListener() {
        @Override
        public void onItemClicked(View view, int position) {
            if (view.getId() == R.id.btnOne) {
                hideFeedbackView();
            } else if (view.getId() == R.id.btnTwo) {
                startFeedbackActivity();
                hideFeedbackView();
            } else if (view.getId() == R.id.btn_feedback_skip) {
                hideFeedbackView();
            } else if (view.getId() == R.id.btn_feedback_rateus) {
                openPlayStore();
                hideFeedbackView();
            } else if (view.getId() == R.id.btn_feedback_share) {
                startShareActivity();
                hideFeedbackView();
            } else {
                final Element clonedElement = adapter.getElement(position);
                startDetailedFragment(clonedElement);
                sendAnalyticsEvent(clonedElement);
            }
        }
    };

    /**
     * Pushes nothing unless the host is a BaseActionbarActivity. The second argument is true for
     * array elements and for address elements.
     */
    private void startDetailedFragment(Element element) {
        FragmentActivity activity = getActivity();
        if (activity instanceof BaseActionbarActivity) {
            final BaseActionbarActivity mainActivity = (BaseActionbarActivity) activity;
            if (mainActivity != null) {
                mainActivity.pushFragmentOntoStack(ProfileDetailedViewFragment.newInstance(element.getPathKey(),
                        element.isArrayElement() || element.isAddress()), "profile_detailed_view_2");
            }
        }
    }

    private void openPlayStore(){
        final String appPackageName = getActivity().getPackageName(); // getPackageName() from Context or Activity object
        // The market URI asks a store app to show this app's own package. If no activity can
        // handle it, the exception is reported and a short toast is shown instead.
        Uri uri = Uri.parse("market://details?id=" + appPackageName);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            adapter.setHasHeaderView(false);
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            ErrorReportHandler.reportException(e);
            e.printStackTrace();
            Toast.makeText(getActivity(), "Sorry, could not launch market",
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the listener fails here with a ClassCastException
            // that names the activity.
            mListener = (OnFillRFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
}
