/*
 * Provides a shared base for action-bar screens: onCreate builds the preference store, the Google
 * API client, the fragment manager, the consumer API client and the analytics service, then hands
 * over to the subclass through onInitView. A single active flag is raised in onCreate, onResume
 * and onActivityResult and cleared in onPause; both isActive and the API callback gate read it.
 * Fragments are placed into one container either by adding them, usually with a back stack entry,
 * or by replacing them, which also recolours the action bar. setCustomActionBar must run before
 * setTitle can change anything, since it fills the title and logo views.
 */
package com.quatalor.core;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatalor.analytics.FillrAnalyticsService;
import com.quatalor.core.analytics.FillrAnalyticsServiceBuilder;
import com.quatalor.core.apiclientv2.APIEndpoint;
import com.quatalor.core.apiclientv2.ConsumerAPIClient;
import com.quatalor.core.apiclientv2.ConsumerAPIClientListener;
import com.quatalor.core.apiclientv2.ConsumerAPIResponse;
import com.quatalor.core.apiclientv2.ConsumerClientException;
import com.quatalor.core.model.ModelBase;
import com.quatalor.core.utilities.AppPreferenceStore;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * All activities that have an action bar should inherit from this class
 * Provides the following services:
 * 1. Sets up the custom action bar;
 * 2. Forwards menu toggle taps to subclasses;
 * 3. initializes "preferenceStore" with and instance of AppPreferenceStore that can be accessed by subclasses;
 * 4. handles the creation of the Google Play Services API client.
 * Subclasses can obtain a reference to the GoogleApiClient by calling "getGoogleApiClient()";
 * 5. Provides a single place for adding/replacing fragments on the main activity
 **/
public abstract class BaseActionbarActivity extends AppCompatActivity implements ConsumerAPIClientListener, GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = "com.quatalor";

    protected AppPreferenceStore preferenceStore = null;
    protected GoogleApiClient mGoogleApiClient = null;
    /**
     * True from onCreate, onResume or onActivityResult until the next onPause.
     */
    protected boolean mbIsActive = false;
    protected FragmentManager fragmentManager = null;
    protected ActionBar mActionbar = null;
    protected TextView txtTitle = null;
    protected ImageView imgLogo = null;
    protected ImageButton imbButton = null;
    protected ConsumerAPIClient consumerAPIClient = null;
    protected FillrAnalyticsService mAnalytics = null;

    public abstract void onInitView(Bundle savedInstanceState);

    public abstract void onMenuToggled();

    public abstract void setMenuProfileImage();

    public abstract boolean shouldShowSignUp();

    protected abstract void setActionbarColor(BaseFragment fragment);

    protected View.OnClickListener onMenuToggleClicked = new View.OnClickListener() {
        public void onClick(View v) {
            onMenuToggled();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mbIsActive = true;
        // Every shared service is created before onInitView below, so subclasses can rely on all
        // of them inside onInitView.
        this.preferenceStore = new AppPreferenceStore(this);
        FillrGoogleAPIClient apiManager = new FillrGoogleAPIClient();
        // The activity is passed for both arguments; it implements OnConnectionFailedListener,
        // whose callback below is empty.
        mGoogleApiClient = apiManager.getClient(this, this);
        this.fragmentManager = getSupportFragmentManager();
        this.consumerAPIClient = new ConsumerAPIClient(this);
        mAnalytics = FillrAnalyticsServiceBuilder.build();
        onInitView(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        mbIsActive = true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        mbIsActive = false;

        // The field starts as null and is only set in onCreate, so the check covers a pause that
        // arrives before it is built.
        if(mAnalytics != null)
        {
            mAnalytics.flushEvents(this);
        }
    }

    public boolean isActive()
    {
        return mbIsActive;
    }

    /**
     * Returns the same flag as isActive, so it is false between onPause and the next resume or
     * activity result.
     */
    @Override
    public boolean onBeforeAPICallback()
    {
        return mbIsActive;
    }

    public AppPreferenceStore getAppPreferenceStore()
    {
        return preferenceStore;
    }

    /**
     * Always records a back stack entry under the tag, so Back pops this fragment again.
     */
    public void pushFragmentOntoStack(BaseFragment fragment, String tag) {
        pushFragmentOntoStack(fragment, true, tag);
    }

    public void pushFragmentOntoStack(Fragment fragment, boolean addToBackStack, String tag) {
        // A null fragment or tag is ignored silently, but a missing fragment manager, which is
        // only set in onCreate, closes the activity instead.
        if (fragment == null || tag == null || fragmentManager == null)
        {
            if(fragmentManager == null)
            {
                finish();
            }
            return;
        }

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Uses add rather than replace, so any fragment already in the container stays underneath
        // the new one.
        transaction.add(R.id.fragment_container, fragment, tag);
        if (addToBackStack) {
            transaction.addToBackStack(tag);
        }
        transaction.commit();
    }

    /**
     * Unlike the push methods, this records no back stack entry, so Back does not bring the
     * replaced fragment back.
     */
    public void replaceFragment(BaseFragment fragment, String tag) {
        if (fragment == null || tag == null || fragmentManager == null) {
            return;
        }

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.fragment_container, fragment, tag);
        // Runs before commit, and the transaction is only scheduled by commit, so the colour
        // changes before the new fragment is on screen.
        setActionbarColor(fragment);
        transaction.commit();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mbIsActive = true;
    }

    /**
     * The given view must contain the burger, title, logo and burger image ids, and the activity
     * layout must contain the toolbar id; a missing one gives a null view and a
     * NullPointerException here.
     */
    protected void setCustomActionBar(View view)
    {
       RelativeLayout toggle =  (RelativeLayout)view.findViewById(R.id.f_menu_burger);
       toggle.setOnClickListener(onMenuToggleClicked);

       txtTitle = (TextView)view.findViewById(R.id.f_txt_title);
       imgLogo = (ImageView)view.findViewById(R.id.f_logo);
       imbButton = (ImageButton)view.findViewById(R.id.f_menu_burger_image);
       // The logo, the burger image and the burger layout all share one listener, so tapping any
       // of them calls onMenuToggled.
       imgLogo.setOnClickListener(onMenuToggleClicked);
       imbButton.setOnClickListener(onMenuToggleClicked);

       Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);

       setSupportActionBar(toolbar);

       mActionbar = getSupportActionBar();
       mActionbar.setCustomView(view);
       mActionbar.setDisplayShowCustomEnabled(true);
       mActionbar.setDisplayShowHomeEnabled(true);
       // Clears the default title so only the custom view's own text shows.
       mActionbar.setTitle("");
    }

    /**
     * Overloads Activity.setTitle(CharSequence) rather than overriding it, so only calls with a
     * String argument reach this method.
     */
    public void setTitle(String aTitle)
    {
        // Blank input such as "  " trims to empty and is ignored; a null logo means
        // setCustomActionBar has not run yet.
        if(aTitle == null || aTitle.trim().isEmpty() || imgLogo == null)
        {
            return;
        }

        txtTitle.setVisibility(View.VISIBLE);
        txtTitle.setText(aTitle);
        // The title text and the logo take turns: showing the text hides the logo.
        imgLogo.setVisibility(View.GONE);
    }

    public void showLogo()
    {

    }
    public void setMenuSubTitle()
    {

    }

    public void setLaunchedInAppActivity()
    {

    }
    /*********************************/
    /* GoogleApiClient callbacks     */
    /*********************************/
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    public GoogleApiClient getGoogleApiClient() {
        return this.mGoogleApiClient;
    }
    /**************************************
     * ConsumerAPIClientListener Implementation
     * Subclasses may override these methods.
    ***************************************/

    @Override
    public void onConsumerAPILog(int consumerAPICall, String text)
    {
        // Writes the text at debug level under the shared tag; the call id is not logged.
        Log.d(TAG, text);
    }

    @Override
    public void onConsumerAPICallProgressStart(int apicall, String text)
    {
        Log.d(TAG, text);
    }

    @Override
    public void onConsumerAPICallProgressEnd(int apicall, ConsumerAPIResponse response)
    {

    }


    @Override
    public void onConsumerAPIError(int apicall, APIEndpoint endpoint, ConsumerClientException exception)
    {

    }

    @Override
    public void onConsumerAPIData(int apicall, APIEndpoint endpoint, ModelBase data)
    {

    }

}
