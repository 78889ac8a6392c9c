/*
 * Hosts an overlay activity that runs a form-fill flow. It reads the request fields, keys and
 * options from its launching Intent or saved state, shows either a PIN/sign-up fragment or a
 * subclass-supplied approve fragment, and asks the consumer API for field mappings. Fragments
 * drive the flow by calling back into its public methods, such as replaceFragment,
 * animateFragments, getMappedFieds and the button helpers. The shared fragmentManager,
 * currentFragment and mappingProcessor carry state between those steps. Mapping results reach the
 * caller's FieldsRequestedListener through onConsumerAPIData, and failures open dialogs that end
 * in cancelAndCloseProcess. In native autofill mode it also turns mapped values into an Android
 * autofill Dataset and returns it through finish.
 */
package com.quatalor.browsersdk.activities;

import android.annotation.SuppressLint;
import android.app.assist.AssistStructure;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.service.autofill.Dataset;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.autofill.AutofillManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.quatalor.analytics.AnalyticsEvent;
import com.quatalor.analytics.FillrAnalyticsService;
import com.quatalor.analytics.eventparams.FillrAnalyticsScreen;
import com.quatalor.browsersdk.FillrSDKNavigationListener;
import com.quatalor.browsersdk.fragments.FillrBSDKBaseFragment;
import com.quatalor.browsersdk.fragments.FillrFormApproveFragment;
import com.quatalor.browsersdk.fragments.FillrPinFragment;
import com.quatalor.browsersdk.fragments.FillrSignUpFragment;
import com.quatalor.browsersdk.model.FillrGoogleProfileInfo;
import com.quatalor.browsersdk.model.FillrMappedFields;
import com.quatalor.browsersdk.model.FillrMappingProcessor;
import com.quatalor.browsersdk.model.FillrMappings;
import com.quatalor.core.BaseActionbarActivity;
import com.quatalor.core.BaseFragment;
import com.quatalor.core.BuildConfig;
import com.quatalor.core.ErrorReportHandler;
import com.quatalor.core.R;
import com.quatalor.core.analytics.FillrAnalyticsServiceBuilder;
import com.quatalor.core.apiclientv2.APIEndpoint;
import com.quatalor.core.apiclientv2.ConsumerClientException;
import com.quatalor.core.model.ModelBase;
import com.quatalor.core.utilities.AppPreferenceStore;
import com.quatalor.core.utilities.FontUtility;
import com.quatalor.core.utilities.PrivacyPolicyDialog;
import com.quatalor.core.utilities.SchemaTranslation;
import com.quatalor.nativeautofill.AutofillFieldMetadata;
import com.quatalor.nativeautofill.AutofillFieldMetadataCollection;
import com.quatalor.nativeautofill.AutofillHelper;
import com.quatalor.nativeautofill.StructureParser;
import com.quatalor.nativeautofill.model.FilledAutofillFieldCollection;
import com.quatalor.service.DownloadSchemaService;
import com.quatalor.service.PerformanceStatsService;

import java.io.Serializable;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.Map;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import net.nordedex.helper.DialogUtil;
import net.nordedex.helper.Utils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply the approve fragment and the tour dialog. The class listens to its own back
 * stack so the bottom buttons follow whichever fragment is showing.
 */
public abstract class FillrBaseFormApproveActivity extends BaseActionbarActivity implements FragmentManager.OnBackStackChangedListener {

    /**
     * Sentinel stored in mMappingRequestElapsedTime for cached mapping responses. Because it is
     * negative, it fails the greater-than-zero check in sendPerformance, so no elapsed time is
     * sent for such fills.
     */
    public static final int CACHED_MAPPING_REQUEST = -1;

    /**
     * Obtained in initActivity. sendRequestProcessFields and showFillrFormApproveFragment fetch it
     * again if it is still null, while the other methods assume onInitView has already run.
     */
    protected FragmentManager fragmentManager = null;
    protected ProfileStore profileStore;
    protected FillrGoogleProfileInfo googleProfileInfo;
    protected FillrFormApproveFragment approveFragment;
    protected boolean hasTourShown = false;

    /**
     * Check if we are running on a native autofill approve activity.
     */
    protected boolean nativeAutofill = false;

    protected Handler handler = null;

    /**
     * Set true when the sign-up flow starts. Fragments can read it through isFirstTimeUser or
     * change it through setFirstTimeUser.
     */
    protected boolean mbFirstTimeUser = false;

    // Intent extra keys
    private final static String EXTRA_KEY_FIELDS = "com.quatalor.jsonfields";
    /**
     * These keys also serve as Bundle keys in onSaveInstanceState, so the same string reads a
     * value from either the launching Intent or the saved state.
     */
    private final static String EXTRA_KEY_DEV_KEY = "com.quatalor.devkey";
    private final static String EXTRA_KEY_SECRET_KEY = "com.quatalor.secretkey";
    private final static String EXTRA_KEY_SDK_PACKAGE = "com.quatalor.sdkpackage";
    private final static String EXTRA_KEY_VERSION = "com.quatalor.sdkversion";
    private final static String EXTRA_KEY_ADDITONAL_INFO = "com.quatalor.additionalinfo";
    private final static String EXTRA_KEY_NATIVE_AUTOFILL = "com.quatalor.native.autofill";
    private String mFields;
    private String mDevKey;
    private String mSecretKey;
    private String mPackageName;
    private String mSDKVersion;
    private String mAdditionalInfo;
    /**
     * Milliseconds from sending the mapping request to receiving its response, or
     * CACHED_MAPPING_REQUEST. It stays 0 until the first response, and a 0 is also left out by
     * sendPerformance.
     */
    private double mMappingRequestElapsedTime;
    /**
     * System.nanoTime() stamp taken just before the mapping request is sent.
     */
    private long startTime;
    private RelativeLayout mNavBar;

    private RelativeLayout mSecondaryRootView;
    private ProgressBar      mProgressIndicator;

    private LinearLayout frontView;
    private LinearLayout backView;

    /**
     * True from onInitView or onResume until onPause. replaceFragment and animateFragments commit
     * nothing while it is false, which keeps commits out of the paused period.
     */
    private boolean mIsActive = false;
    /**
     * Built from the latest mapping response and null until one arrives, so getMappedFields and
     * getMappingInfo must only be called after that.
     */
    private FillrMappingProcessor mappingProcessor;
    /**
     * Listener for the mapping request in flight. Only the most recent caller of getMappedFieds is
     * notified.
     */
    private FieldsRequestedListener mFieldDownloadListner;
    /**
     * The last fragment passed to replaceFragment or animateFragments. The Next button forwards
     * its click to it.
     */
    private FillrBSDKBaseFragment currentFragment = null;
    /**
     * Becomes true once the first flip animation has finished.
     */
    private boolean initiated = false;

    private Button cancel_button;
    private Button next_button;
    private ImageButton fill_button;
    private FillrPinFragment pinFragment;

    // Fillr Android Native Autofill

    /**
     * Request code used when requesting the field mappings.
     */
    private final static int REQUEST_MAPPINGS_CODE = 1;
    /**
     * Reply for the native autofill caller, set only by onFillrNativeSuccess. finish returns
     * RESULT_OK with it when present, and RESULT_CANCELED otherwise.
     */
    private Intent mReplyIntent;

    private PrivacyPolicyDialog privacyPolicyDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here because showGDPRDialog, which runs on every onResume, hands it the privacy
        // prompt.
        privacyPolicyDialog = new PrivacyPolicyDialog();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Skipped while googleProfileInfo has not yet been built in onInitView.
        if (googleProfileInfo != null) {
            googleProfileInfo.onFillrActivityStart();
        }
        // EventBus throws when a subscriber registers twice, so registration only happens when
        // needed. Registering lets onMessage receive the schema-download notice while the activity
        // is started.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Paired with the registration in onStart, so onMessage only runs between onStart and
        // onStop.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onInitView(Bundle savedInstanceState) {
        setContentView(R.layout.com_quatalor_form_approve_activity);
        // Marks the activity active before any fragment transaction, because replaceFragment
        // refuses to commit while mIsActive is false.
        mIsActive = true;
        preferenceStore = new AppPreferenceStore(this);
        mNavBar = (RelativeLayout) findViewById(R.id.nav_bar);
        mSecondaryRootView = (RelativeLayout) findViewById(R.id.secondaryRootView);
        mProgressIndicator = (ProgressBar) findViewById(R.id.device_check_spinner);
        frontView = (LinearLayout) findViewById(R.id.frontView);
        backView = (LinearLayout) findViewById(R.id.backView);
        // Tapping the area above the panel dismisses the whole activity.
        findViewById(R.id.topContainer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The profile store must exist before extractSDKData runs, because that method soft-clears
        // it on a fresh start.
        profileStore = ProfileStore_.getInstance_(this);
        googleProfileInfo = new FillrGoogleProfileInfo(this, mGoogleApiClient, profileStore);

        // Analytics stays off until the privacy policy has been accepted. dialogClickListener
        // turns it on when the user agrees.
        FillrAnalyticsServiceBuilder.build().setTrackingDisabled(!PrivacyPolicyDialog.isPrivacyPolicyAsRead(this));

        // Extract the field, devKey and secretKey inputs from our starting Intent
        extractSDKData(savedInstanceState);

        // Set up the fragment manager and its back stack listener
        initActivity();

        // The buttons are looked up before initView because the sign-up path hides cancel_button
        // and the fill paths show it.
        cancel_button = findViewById(R.id.f_cancel_button);
        cancel_button.setOnClickListener(onCancel);
        // Clearing the transformation method shows the label as written, instead of letting the
        // theme transform it, for example into capitals.
        cancel_button.setTransformationMethod(null);

        next_button = findViewById(R.id.f_next_button);
        next_button.setOnClickListener(onNext);
        // Next starts hidden and disabled. showNextButton reveals it when a sign-up step is on top
        // of the back stack.
        next_button.setEnabled(false);
        next_button.setTransformationMethod(null);
        next_button.setVisibility(View.INVISIBLE);

        fill_button = findViewById(R.id.f_fill_button);
        fill_button.setOnClickListener(onFillClicked);
        fill_button.setEnabled(false);

        FontUtility.getInstance().setCustomFont(this,
                FontUtility.FONT_TYPE.ROBOTO_REGULAR, false,
                cancel_button,
                next_button
        );


        // Show initial view and provide support for the back button to navigate the Fillr steps
        initView();
        // Created after initView. flip posts to this handler, so flip must only be called once
        // onInitView has finished.
        handler = new Handler(getMainLooper());

        clearClipBoardData();
    }

    /**
     * Reads the saved state first and the launching Intent second. When an Intent exists, its
     * extras overwrite the restored values, and a missing extra becomes null. The native autofill
     * flag only changes when its key is actually present, so an Intent without it keeps the
     * restored flag.
     */
    private void extractSDKData(Bundle bundle) {
        Intent intent = this.getIntent();

        if (bundle != null) {
            // On re-creation, restore from the saved state
            mFields = bundle.getString(EXTRA_KEY_FIELDS);
            mDevKey = bundle.getString(EXTRA_KEY_DEV_KEY);
            mSecretKey = bundle.getString(EXTRA_KEY_SECRET_KEY);
            mPackageName = bundle.getString(EXTRA_KEY_SDK_PACKAGE);
            mSDKVersion = bundle.getString(EXTRA_KEY_VERSION);
            mAdditionalInfo = bundle.getString(EXTRA_KEY_ADDITONAL_INFO);

            if (bundle.containsKey(EXTRA_KEY_NATIVE_AUTOFILL)) {
                nativeAutofill = bundle.getBoolean(EXTRA_KEY_NATIVE_AUTOFILL, false);
            }

        } else {
            // No saved state, so start from a soft-cleared profile store
            profileStore.softClear();
        }

        if (intent != null) {
            // Extract data from the Intent
            mFields = intent.getStringExtra(EXTRA_KEY_FIELDS);
            mDevKey = intent.getStringExtra(EXTRA_KEY_DEV_KEY);
            mSecretKey = intent.getStringExtra(EXTRA_KEY_SECRET_KEY);
            mPackageName = intent.getStringExtra(EXTRA_KEY_SDK_PACKAGE);
            mSDKVersion = intent.getStringExtra(EXTRA_KEY_VERSION);
            mAdditionalInfo = intent.getStringExtra(EXTRA_KEY_ADDITONAL_INFO);

            if (intent.hasExtra(EXTRA_KEY_NATIVE_AUTOFILL)) {
                nativeAutofill = intent.getBooleanExtra(EXTRA_KEY_NATIVE_AUTOFILL, false);
            }
        }

        // Analytics is configured only when a dev key was supplied. Without one, no dev key,
        // package or client id is set.
        if (mDevKey != null) {
            // Always setup analytics with the dev key
            FillrAnalyticsService fillrAnalyticsService = FillrAnalyticsServiceBuilder.build();
            fillrAnalyticsService.setDevKey(mDevKey);
            fillrAnalyticsService.setPackageName(mPackageName);

            // The additional info data provides the client id. Without it, the client id is left
            // unset as for a missing key.
            try {
                // org.json getString throws JSONException for a missing key, so an empty object
                // leads to a reported exception rather than a client id. For example,
                // {"sdk_analytics_user_id":"u1"} sets the client id to u1, while an empty id
                // string is skipped.
                JSONObject jsonObject = mAdditionalInfo != null ? new JSONObject(mAdditionalInfo) : new JSONObject();
                String clientId = jsonObject.getString("sdk_analytics_user_id");

                if (!clientId.equals("")) {
                    fillrAnalyticsService.setClientID(clientId);
                }

            } catch (JSONException e) {
                ErrorReportHandler.reportException(e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Replace the Fillr load trigger on the clipboard with an empty clip
     */
    private void clearClipBoardData() {
        final String label = "com.quatalor.triggerautofill";
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

        String pasteData = null;
        // Only the first item of the primary clip is checked. String.valueOf turns a null text
        // into the string "null", which never matches the marker.
        if (clipboard != null && clipboard.hasPrimaryClip()) {
            ClipData clip = clipboard.getPrimaryClip();
            if (clip != null && clip.getItemCount() > 0) {
                pasteData = String.valueOf(clip.getItemAt(0).getText());
            }
        }

        // The clipboard is replaced only when it holds exactly this marker, so any other content
        // is left untouched.
        if ("com.quatalor.load.yes".equals(pasteData)) {
            setClipboardData(label, "");
        }
    }

    /**
     * Set data to the clipboard using the provided label and content string
     *
     * @param label   - Clipboard content label
     * @param content - Content to be placed on the clipboard
     */
    @SuppressLint("NewApi")
    private void setClipboardData(String label, String content) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(label, content);
        // Does nothing when the clipboard service is unavailable.
        if (clipboard != null) {
            clipboard.setPrimaryClip(clip);
        }
    }

    /**
     * Left empty, so a menu toggle has no effect here.
     */
    @Override
    public void onMenuToggled() {

    }

    @Override
    public boolean shouldShowSignUp() {
        return true;
    }

    /**
     * Left empty, so fragments do not recolour the action bar in this activity.
     */
    @Override
    protected void setActionbarColor(BaseFragment fragment) {

    }

    /**
     * Forwards Next to the current fragment only if it implements FillrSDKNavigationListener.
     * Otherwise the tap does nothing.
     */
    private View.OnClickListener onNext = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (currentFragment instanceof FillrSDKNavigationListener) {
                FillrSDKNavigationListener navListener = (FillrSDKNavigationListener) currentFragment;
                navListener.onNextPressed();
            }
        }
    };

    /**
     * Logs the fill tap to analytics before asking the approve fragment to show its prompt. While
     * approveFragment is null, nothing happens, not even the event.
     */
    private View.OnClickListener onFillClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (approveFragment != null) {

                AnalyticsEvent event = new AnalyticsEvent();
                event.setScreen("Approve Screen");
                event.setCategory("Populate");
                event.setAction("Submit");
                event.setLabel("Fill Button");
                event.setEmbeddedSdkVersion(BuildConfig.VERSION_NAME);
                FillrAnalyticsServiceBuilder.build().sendEvent(FillrBaseFormApproveActivity.this, event);

                approveFragment.showFillPrompt();
            }
        }
    };

    /**
     * Cancel does not close the activity at once: selectAndShowFillView first tries to step back
     * within the fill flow.
     */
    private View.OnClickListener onCancel = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            selectAndShowFillView();
        }
    };

    /**
     * Slides frontView down and sets it to GONE when the animation ends. It then switches the
     * window to resize mode, so the remaining panel is resized when the soft keyboard appears.
     */
    private Runnable rotate = new Runnable() {
        @Override
        public void run() {
            final Animation animationFlipStart = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bottom_down);
            frontView.startAnimation(animationFlipStart);
            animationFlipStart.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (!initiated) {
                        initiated = true;
                    }
                    frontView.setVisibility(View.GONE);
                    Window win = getWindow();
                    // Resize the window when the soft keyboard is shown
                    if (win != null) {
                        win.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
    };

    /**
     * Chooses the first screen. A user with both a PIN set up and sign-up completed goes to the
     * PIN/fill path. Anyone else triggers a sign-up analytics event and then the sign-up flow.
     */
    public void initView() {
        if (preferenceStore.hasPinSetup() && preferenceStore.isSignUpCompleted()) {
            showPinAndDoFill(); // Post sign up but set pin
        } else {

            AnalyticsEvent event = new AnalyticsEvent();
            event.setScreen("SDK SignUp Screen");
            event.setCategory("SIGN_UP");
            event.setAction("LOGIN");
            event.setLabel("SDK SignUp Screen");
            event.setEmbeddedSdkVersion(BuildConfig.VERSION_NAME);
            FillrAnalyticsServiceBuilder.build().sendEvent(this, event);

            startSignUpFlow();
        }
    }

    /**
     * Hides the spinner and the cancel button during sign-up, and marks the user as first-time
     * before showing PIN setup.
     */
    private void startSignUpFlow() {
        // Present sign up
        mProgressIndicator.setVisibility(View.GONE);
        cancel_button.setVisibility(View.GONE);

        mbFirstTimeUser = true;

        signUpAndFillFlow();
    }

    /**
     * frontView is hidden first, but replaceFragment makes it visible again because the target is
     * frontViewFrame.
     */
    private void signUpAndFillFlow() {
        frontView.setVisibility(View.GONE);

        // Show the PIN set up fragment
        replaceFragment(new FillrPinFragment(), "FillrPinFragment", R.id.frontViewFrame);
    }

    /**
     * Loads the profile, replaces the approve fragment using getApproveFragment(true) and starts
     * field processing. It runs right after a stored PIN loads and again when the schema download
     * finishes, so each run replaces the approve fragment with a new one.
     */
    public void loadFillView() {
        if (profileStore != null) {
            profileStore.load();
            cancel_button.setVisibility(View.VISIBLE);
            frontView.setVisibility(View.GONE);
            replaceFragment(getApproveFragment(true), "fillrApproveTag", R.id.fragment_container);
            sendRequestProcessFields();
        }
    }

    /**
     * Same as loadFillView except that frontView keeps its current visibility. Like loadFillView,
     * it replaces the fragment without adding a back stack entry.
     */
    public void loadFillViewOntoStack() {
        if (profileStore != null) {
            profileStore.load();
            cancel_button.setVisibility(View.VISIBLE);
            replaceFragment(getApproveFragment(true), "fillrApproveTag", R.id.fragment_container);
            sendRequestProcessFields();
        }
    }

    /**
     * With a stored PIN, the fill view loads at once and a schema download starts, and the
     * download's completion message reloads the view through onMessage. Otherwise the approve
     * fragment is placed without creating its store, and the PIN fragment goes on top in
     * frontViewFrame. In both cases the keyboard-aware layout listener is installed.
     */
    public void showPinAndDoFill() {
        // The PIN fragment is only shown when no stored PIN could be loaded
        if (profileStore != null && profileStore.loadStoredPin()) {
            loadFillView();
            startService(new Intent(this, DownloadSchemaService.class));
        } else {
            replaceFragment(getApproveFragment(), "fillrApproveTag", R.id.fragment_container);

            pinFragment = new FillrPinFragment();

            replaceFragment(pinFragment, "FillrPinFragment", R.id.frontViewFrame);
        }

        setGlobalListener();
    }

    /**
     * Delivered on the main thread because loadFillView touches views and commits fragment
     * transactions. Any other message string is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(String message) {
        if (message.equals("SchemaDownloaded")) {
            loadFillView();
        }
    }

    /**
     * On each layout pass, this compares the root view's height with the visible window frame. For
     * example, a 2000 px root with a 1200 px visible frame gives a difference of 800, which is
     * above 2000/4 = 500, so the keyboard is taken as open and the panel is centred. A difference
     * of 100 keeps the panel pinned to the bottom. Both cases use the same 512 by 780 size through
     * Utils.dp2px; only the placement rules differ.
     */
    protected void setGlobalListener() {

        final View activityRootView = findViewById(R.id.act_layout_container);

        if (activityRootView != null) {
            activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            Rect r = new Rect();
                            if (r != null) {
                                activityRootView.getWindowVisibleDisplayFrame(r);
                                if (activityRootView.getRootView() != null) {
                                    int heightDiff = activityRootView.getRootView().getHeight() - (r.bottom - r.top);
                                    if (heightDiff > activityRootView.getRootView().getHeight() / 4) { // if more than a quarter of the height, its probably a keyboard...
                                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) Utils.dp2px(getResources(), 512), (int) Utils.dp2px(getResources(), 780));
                                        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                                        setSecondaryRootLayout(layoutParams);

                                    } else {
                                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) Utils.dp2px(getResources(), 512), (int) Utils.dp2px(getResources(), 780));
                                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                                        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                                        layoutParams.setMargins(0, 0, 0, 0);
                                        setSecondaryRootLayout(layoutParams);
                                    }
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Sets the panel's layout only when it changes: each change runs another layout pass, which
     * would call the global layout listener again.
     */
    private void setSecondaryRootLayout(RelativeLayout.LayoutParams layoutParams) {
        ViewGroup.LayoutParams current = mSecondaryRootView == null ? null : mSecondaryRootView.getLayoutParams();
        // Rules are compared as whole arrays, so switching between centred and bottom-aligned
        // counts as a change, while margins are not compared. A null view is skipped, and params
        // of any other type are always replaced.
        if (mSecondaryRootView != null && !(current instanceof RelativeLayout.LayoutParams && current.width == layoutParams.width
                && current.height == layoutParams.height
                && Arrays.equals(((RelativeLayout.LayoutParams) current).getRules(), layoutParams.getRules()))) {
            mSecondaryRootView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Callback from child classes that should return their implementation of FillrFormApproveFragment
     *
     * @return FillrFormApproveFragment
     */
    public FillrFormApproveFragment getApproveFragment() {
        // Convenience overload that asks for the fragment without creating its store.
        return getApproveFragment(false);
    }

    /**
     * Callback from child classes that should return their implementation of FillrFormApproveFragment.
     *
     * @param createStore
     * @return FillrFormApproveFragment
     */
    public abstract FillrFormApproveFragment getApproveFragment(boolean createStore);

    /**
     * Treats a null fragment as not visible, so callers can pass the result of a tag lookup
     * straight in.
     */
    private boolean isFragmentVisible(Fragment fragment) {
        return fragment != null && fragment.isVisible();
    }

    /**
     * Back behaviour for the Cancel button. When the array selection screen is visible, the user's
     * array choice is applied to the tagged approve fragment, its elements are redrawn, it returns
     * to its default screen and the Fill button comes back. Otherwise the approveFragment field
     * steps back one stage; if that field is null, the whole process is cancelled and closed.
     */
    public void selectAndShowFillView() {
        Fragment arraySelectionFragment = fragmentManager.findFragmentByTag("ArraySelection2FragmentTag");
        Fragment taggedApproveFragment = fragmentManager.findFragmentByTag("fillrApproveTag");

        boolean arraySelectionVisible = checkFragmentVisibility(arraySelectionFragment);

        if (arraySelectionVisible) {
            if (taggedApproveFragment instanceof FillrFormApproveFragment) {
                ((FillrFormApproveFragment) taggedApproveFragment).userSelectedArray(); // fill the data
                ((FillrFormApproveFragment) taggedApproveFragment).showProcessedElements();
                ((FillrFormApproveFragment) taggedApproveFragment).setDefaultApproveScreen();
            }
            showFillButton();
        } else {
            if (approveFragment != null) {
                approveFragment.movePrevious();
            } else {
                cancelAndCloseProcess();
            }
        }

    }

    /**
     * Returns true as soon as any given fragment is visible. No arguments, or only nulls, give
     * false.
     */
    private boolean checkFragmentVisibility(Fragment... fragments) {
        boolean isVisible = false;
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                isVisible = isFragmentVisible(fragment);
                if (isVisible) {
                    break;
                }
            }
        }
        return isVisible;
    }

    public void popBackStack() {
        // The pop runs asynchronously, and onBackStackChanged updates the buttons once it has
        // happened.
        getSupportFragmentManager().popBackStack();
    }


    public Button getCancelButton() {
        return cancel_button;
    }

    public Button getNextButton() {
            return next_button;
    }

    public ImageButton getFillButton() {
        return fill_button;
    }

    /**
     * Obtain the mappings for the requested fields and return the fields with values in
     * the FillrMappingProcessor response received in the FieldsRequestedListener
     *
     * @param fieldsRequestedListener the listener called once the mapped fields are received
     */
    public void getMappedFieds(FieldsRequestedListener fieldsRequestedListener) {
        // Uses the field JSON taken from the launching Intent or saved state. If that JSON is
        // null, no request is sent and the listener is never called.
        String input = getFields();
        sendRequesToGetFields(input, fieldsRequestedListener);
    }

    /**
     * Sends performance data for autofill
     *
     * @param payload performance payload
     */
    public void sendFillPerformance(Map<String, String> payload) {
        sendPerformance(true, payload);
    }

    /**
     * Sends performance data for cancelling
     */
    public void sendCancelPerformance() {
        sendPerformance(false, null);
    }

    /**
     * Reports only once a mapping response with a fill id exists. The elapsed time is attached
     * only when positive: 250.0 ms is sent, while the cached sentinel -1 or an unset 0 is left
     * out. Cancels send a null payload.
     */
    private void sendPerformance(boolean isFill, Map<String, String> payload) {

        if (mappingProcessor != null && mappingProcessor.getFillId() != null) {
            Intent intent = new Intent(FillrBaseFormApproveActivity.this, PerformanceStatsService.class);

            if (mMappingRequestElapsedTime > 0.0) {
                intent.putExtra("PerformanceStatsServiceElapsedTime", mMappingRequestElapsedTime);
            }

            intent.putExtra("PerformanceStatsServiceFillID", mappingProcessor.getFillId());

            intent.putExtra("PerformanceStatsServiceFilled", isFill);
            intent.putExtra("PerformanceStatsServicePayload", (Serializable) payload);
            startService(intent);
        }
    }

    /**
     * Needs both a listener and field JSON, and otherwise returns without feedback. The listener
     * is stored before the request so onConsumerAPIData can find it. The start time is taken just
     * before sending, so the measured time covers only the API round trip. Any exception while
     * building or sending shows the non-cancellable failure dialog, which closes the activity.
     */
    private void sendRequesToGetFields(String jsonString, FieldsRequestedListener fieldsRequestedListener) {
        if (fieldsRequestedListener == null || jsonString == null) {
            return;
        }

        try {
            mFieldDownloadListner = fieldsRequestedListener;
            FillrMappings fillrFormMappings = new FillrMappings(this);
            JSONObject jsonRequest = fillrFormMappings.buildRequest(this, jsonString, Utils.getSchemaVersion(this), mSDKVersion, mDevKey, mSecretKey);
            // Marks the request as part of the fill flow.
            jsonRequest.put("flow", FillrMappedFields.MappingsFlow.FILL.getDesc());
            startTime = System.nanoTime();
            consumerAPIClient.getMappingFields("getting mapping data", REQUEST_MAPPINGS_CODE, jsonRequest, this);
        } catch (Exception e) {
            ErrorReportHandler.reportException(e);
            e.printStackTrace();
            showFailedRequestDialog();
        }
    }

    /**
     * Offers a single button, which cancels and closes the process.
     */
    private void showUnauthorisedError() {
        DialogUtil.showFillDialog(this,
                getString(R.string.unauth_dialog_title),
                getString(R.string.unauth_dialog_body),
                getString(R.string.unauth_dialog_pos), null,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelAndCloseProcess();
                    }
                },
                null, null);
    }

    /**
     * Non-cancellable, so the user can only leave through its button, which cancels and closes the
     * process.
     */
    private void showFailedRequestDialog(){
        DialogUtil.showGenericDialogNonCancellable(this,
                getString(R.string.failed_fill_dialog_title),
                getString(R.string.failed_fill_dialog_body),
                getString(R.string.failed_fill_dialog_pos),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelAndCloseProcess();
                    }
                });
    }

    @Override
    public void onConsumerAPIError(int requestType, APIEndpoint endpoint, ConsumerClientException ex) {
        super.onConsumerAPIError(requestType, endpoint, ex);

        // Routes mapping failures. A 450 response shows the translated error through errorDialog,
        // and a 401 shows the unauthorised dialog. Any other failure, including errors for other
        // request codes or a null exception, shows the generic failure dialog. All three dialogs
        // end in cancelAndCloseProcess once the user taps their button.
        if (requestType == REQUEST_MAPPINGS_CODE && ex != null && ex.getResponseCode() == 450) {
            // A 450 response carries an error code that is translated into a message
            String errorMessage = FillrMappings.getErrorMessage(Arrays.asList(new String[]{ex.getMessage()}), this);
            errorDialog(errorMessage);
        } else if (requestType == REQUEST_MAPPINGS_CODE && ex != null && ex.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            showUnauthorisedError();
        } else {
            showFailedRequestDialog();
        }
    }

    @Override
    public void onConsumerAPIData(int requestType, APIEndpoint endpoint, ModelBase model) {
        super.onConsumerAPIData(requestType, endpoint, model);
        // Only mapping responses are handled here; other request codes and models pass through
        // untouched after the super call.
        if (REQUEST_MAPPINGS_CODE == requestType && model instanceof FillrMappedFields) {
            FillrMappedFields fillrMappedFields = (FillrMappedFields) model;
            // Replaces any earlier processor, so getMappedFields, getMappingInfo and
            // sendPerformance all reflect the latest response.
            mappingProcessor = new FillrMappingProcessor(this, fillrMappedFields);

            long endTime = System.nanoTime();
            long jobElapsedTime = endTime - startTime;
            // Converts nanoseconds to milliseconds: 250,000,000 ns becomes 250.0.
            mMappingRequestElapsedTime = jobElapsedTime / 1000000.0;

            if (fillrMappedFields.isCachedResponse()) {
                // Cached responses are reported without an elapsed time
                mMappingRequestElapsedTime = CACHED_MAPPING_REQUEST;
            }

            // The listener is told only when the processor yields non-null fields with data;
            // otherwise it hears nothing.
            if (mFieldDownloadListner != null && mappingProcessor.getFieldsWithData() != null) {
                mFieldDownloadListner.onFieldsReceived(mappingProcessor);
            }
        }
    }

    /**
     * Registers this activity as the back stack listener so onBackStackChanged can adjust the
     * buttons after each push or pop.
     */
    protected void initActivity() {
        fragmentManager = getSupportFragmentManager();
        if (fragmentManager != null) {
            fragmentManager.addOnBackStackChangedListener(this);
        }
    }

    public boolean isNativeAutofill() {
        return nativeAutofill;
    }

    public void replaceFragment(FillrBSDKBaseFragment fragment, String tag, int id) {
        replaceFragment(fragment, tag, id, false);
    }

    /**
     * Commits only while the activity is active and a fragment, tag and manager are present;
     * otherwise it logs and leaves currentFragment unchanged. Targeting frontViewFrame makes
     * frontView visible, which is how the PIN fragment appears over the panel. The replace is not
     * added to the back stack, so Back cannot undo it.
     */
    public void replaceFragment(FillrBSDKBaseFragment fragment, String tag, int id, boolean animation) {
        if (isActive() && fragment != null && tag != null && fragmentManager != null) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(id, fragment, tag);
            currentFragment = fragment;

            if (id == R.id.frontViewFrame)
                frontView.setVisibility(View.VISIBLE);

            if (animation) {
                fragmentTransaction.setCustomAnimations(R.anim.com_quatalor_in_from_left_frag, R.anim.com_quatalor_out_to_right_frag);
            }
            fragmentTransaction.commit();
        } else {
            Log.e(FillrBaseFormApproveActivity.class.getName(), "Could not load fragment");
        }
    }

    /**
     * Adds the fragment on top of fragment_container with slide animations. When backStack is
     * true, the tag also becomes the back stack entry name, which onBackStackChanged uses to find
     * the fragment again. A null fragment or an inactive activity commits nothing.
     */
    public void animateFragments(FillrBSDKBaseFragment fragment, boolean backStack, String tag) {
        if (mIsActive && fragmentManager != null) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            if (fragment != null) {
                fragmentTransaction.setCustomAnimations(R.anim.com_quatalor_in_from_right_frag, R.anim.com_quatalor_out_to_right, R.anim.com_quatalor_in_from_right_frag,
                        R.anim.com_quatalor_out_to_right);
                fragmentTransaction.add(R.id.fragment_container, fragment, tag);
                if (backStack) {
                    fragmentTransaction.addToBackStack(tag);
                }
                currentFragment = fragment;
                fragmentTransaction.commit();
            }
        }
    }

    /**
     * Callback for getMappedFieds that receives the processor built from the mapping response.
     */
    public interface FieldsRequestedListener {
        void onFieldsReceived(FillrMappingProcessor mappingProcessor);
    }

    public Map<String, Integer> getMappedFields() {
        return mappingProcessor.getFieldNamespaces();
    }

    public String getFields() {
        return mFields;
    }

    /**
     * Reads location.domain from the field JSON. It returns null when either key is missing, and
     * reports malformed JSON before returning null. For example, a location object whose domain is
     * "d" yields "d".
     */
    public String getDomain() {
        String fields = getFields();
        String domainName = null;

        try {
            JSONObject stepJSON = new JSONObject(fields);
            if (stepJSON.has("location") && stepJSON.getJSONObject("location") != null) {
                domainName = stepJSON.getJSONObject("location").getString("domain");
            }
        } catch (JSONException e) {
            ErrorReportHandler.reportException(e);
            e.printStackTrace();
        }
        return domainName;
    }

    public String getDevKey() {
        return mDevKey;
    }

    public JSONObject getMappingInfo() {
        return mappingProcessor.getMappingInfo();
    }

    /**
     * After each back stack change, a visible approve fragment is redrawn, and when the stack is
     * empty the Fill button and default approve screen return. Otherwise the fragment named by the
     * top entry is looked up, and if it is a sign-up fragment the nav bar and Next button come
     * back.
     */
    @Override
    public void onBackStackChanged() {
        Fragment fragmentByTag = fragmentManager.findFragmentByTag("fillrApproveTag");
        int count = fragmentManager.getBackStackEntryCount();
        if (fragmentByTag != null && fragmentByTag.isVisible()) {
            if (fragmentByTag instanceof FillrFormApproveFragment) {
                ((FillrFormApproveFragment) fragmentByTag).showProcessedElements();


                if (fragmentManager.getBackStackEntryCount() == 0) {
                    showFillButton();
                    ((FillrFormApproveFragment) fragmentByTag).setDefaultApproveScreen();
                }

            }
        } else if (count > 0) {
            FragmentManager.BackStackEntry backEntry = fragmentManager.getBackStackEntryAt(count - 1);
            if (backEntry != null) {
                String key = backEntry.getName();
                Fragment fragment = fragmentManager.findFragmentByTag(key);
                if (fragment instanceof FillrBSDKBaseFragment) {
                    if (fragment instanceof FillrSignUpFragment) {

                        showNavBar();
                        showNextButton();

                    }
                }
            }
        }
    }


    public void showNavBar() {
        mNavBar.setVisibility(View.VISIBLE);
    }

    /**
     * INVISIBLE rather than GONE keeps the space the Fill button occupies.
     */
    public void hideFillButton() {
        fill_button.setVisibility(View.INVISIBLE);
    }

    /**
     * Fill and Next share the bottom slot, so showing one sets the other to GONE.
     */
    public void showFillButton() {
        fill_button.setVisibility(View.VISIBLE);
        next_button.setVisibility(View.GONE);

    }

    public void showNextButton() {
        fill_button.setVisibility(View.GONE);
        next_button.setVisibility(View.VISIBLE);
        next_button.setEnabled(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops fragment commits until the next onResume.
        mIsActive = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsActive = true;
        // Replaces the default window transition with the bottom slide animations.
        overridePendingTransition(R.anim.bottom_up, R.anim.bottom_down);
        showGDPRDialog();
    }

    private void showGDPRDialog() {
        // Runs on every resume until the policy has been accepted, and only when the gdpr_dialog
        // resource flag is true. The dialog appears 600 ms later.
        if (!PrivacyPolicyDialog.isPrivacyPolicyAsRead(this) && getResources().getBoolean(R.bool.gdpr_dialog)) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    privacyPolicyDialog.showDialogForPrivacyPolicy(FillrBaseFormApproveActivity.this, dialogClickListener);
                }
            }, 600);
        }
    }

    /**
     * Accepting turns analytics on and records the policy as read, so the dialog stops appearing.
     * Declining closes the activity, and other buttons are ignored.
     */
    final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    FillrAnalyticsServiceBuilder.build().setTrackingDisabled(false);
                    PrivacyPolicyDialog.markedPrivacyPolicyAsRead(FillrBaseFormApproveActivity.this);
                    dialog.dismiss();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    FillrBaseFormApproveActivity.this.finish();
                    break;
            }
        }
    };

    /**
     * Shows the back view and, 300 ms later, runs rotate to slide the front view away. Removing
     * pending callbacks first means repeated calls within that delay run the animation only once.
     */
    public void flip() {
        backView.setVisibility(View.VISIBLE);
        handler.removeCallbacks(rotate);
        handler.postDelayed(rotate, 300);
    }

    /**
     * Starts processing on whichever fragment currently holds the approve tag. Anything else under
     * that tag, or no fragment at all, is ignored.
     */
    public void sendRequestProcessFields() {
        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }

        Fragment approveFragment = fragmentManager.findFragmentByTag("fillrApproveTag");
        if (approveFragment instanceof FillrFormApproveFragment) {
            ((FillrFormApproveFragment) approveFragment).startProcess();
        }
    }

    /**
     * Asks the PIN fragment, if present, to switch to the fill view, then shows Cancel.
     */
    public void showFillrFormApproveFragment(){
        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }

        Fragment signupFragment = fragmentManager.findFragmentByTag("FillrPinFragment");
        if( signupFragment instanceof FillrPinFragment){
            ((FillrPinFragment)signupFragment).showFillView();
        }

        if (cancel_button != null) {
            cancel_button.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Store the data passed into the activity so that it can be restored on re-creation.
        outState.putString(EXTRA_KEY_FIELDS, mFields);
        // Saved under the same keys that extractSDKData reads back, so a re-created activity
        // restores these values before it reads the Intent.
        outState.putString(EXTRA_KEY_DEV_KEY, mDevKey);
        outState.putString(EXTRA_KEY_SDK_PACKAGE, mPackageName);
        outState.putString(EXTRA_KEY_VERSION, mSDKVersion);
        outState.putString(EXTRA_KEY_ADDITONAL_INFO, mAdditionalInfo);
        outState.putBoolean(EXTRA_KEY_NATIVE_AUTOFILL, nativeAutofill);
    }

    /**
     * Sends the cancel event, sets RESULT_CANCELED and reports the cancel performance before
     * finish. On Android O and later in native autofill mode, the autofill request is also
     * cancelled. In that mode finish then chooses the result again from mReplyIntent.
     */
    public void cancelAndCloseProcess() {
        AnalyticsEvent event = new AnalyticsEvent();
        event.setScreen(FillrAnalyticsScreen.FILL_SCREEN);
        event.setCategory("Populate");
        event.setAction("Fill Cancelled");
        event.setEmbeddedSdkVersion(BuildConfig.VERSION_NAME);
        FillrAnalyticsService service = FillrAnalyticsServiceBuilder.build();
        service.sendEvent(this, event);

        // Respond to the clients activity that the Fillr approve activity has been cancelled
        setResult(RESULT_CANCELED);
        sendCancelPerformance();

        // Clear the autofill request if the user has pressed cancel
        if (isNativeAutofill() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            onFailure();
        }

        finish();
    }

    public String getSDKPackageReferrerName() {
        return mPackageName;
    }

    @Override
    public boolean isActive() {
        return mIsActive;
    }

    public boolean isFirstTimeUser() {
        return mbFirstTimeUser;
    }

    public void setFirstTimeUser(boolean firstTimeUser) {
        this.mbFirstTimeUser = firstTimeUser;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Pass the result to the google profile info and refresh the approve view
        if (googleProfileInfo != null) {
            googleProfileInfo.onFillrActivityResultReturned(requestCode, resultCode, data);
            refreshViewOnActivityResult();
        }
    }

    /**
     * Same refresh as onBackStackChanged, but only for a visible approve fragment.
     */
    private void refreshViewOnActivityResult() {
        Fragment approveFragment = fragmentManager.findFragmentByTag("fillrApproveTag");
        if( approveFragment instanceof FillrFormApproveFragment && approveFragment.isVisible()) {
            ((FillrFormApproveFragment) approveFragment).showProcessedElements();

            if (fragmentManager.getBackStackEntryCount() == 0) {
                showFillButton();
                ((FillrFormApproveFragment) approveFragment).setDefaultApproveScreen();
            }
        }
    }

    @Override
    public void finish() {
        // If we are running through the native autofill service then we need to handle the finish and setup results
        // for a successful response.
        if (nativeAutofill) {
            if (mReplyIntent != null) {
                setResult(RESULT_OK, mReplyIntent);
            } else {
                setResult(RESULT_CANCELED);
            }
        }

        super.finish();
    }



    // Fillr Android Native Autofill

    /**
     * Called when this activity fails to generate Autofill data e.g. when the Fillr activity is cancelled or closed.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    protected void onFailure() {
        AutofillManager autofillManager = getSystemService(AutofillManager.class);

        if (autofillManager != null) {
            // Cancels the current autofill context held by the system AutofillManager, if that
            // service is available.
            autofillManager.cancel();
        }
    }

    /**
     * Convert the results from the FillrMappings API call into an Android Autofill Dataset that can be passed back to the requesting application
     * via an intent.
     *
     * @param popIdPopVals     map of pop IDs to values
     * @param mappingProcessor the mappings processor that aids in getting certain values from popIDs
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public void onFillrNativeSuccess(Map<String, String> popIdPopVals, FillrMappingProcessor mappingProcessor) {
        // Reads the assist structure the autofill framework placed in the launching Intent, parses
        // it once for fill targets and once for save data, then maps each detected field to a
        // value. Fields whose schema namespace translates to "ignore" are skipped. The reply
        // intent is created before setResponseIntent writes to it, and finish then returns it with
        // RESULT_OK.
        Intent intent = getIntent();
        AssistStructure structure = intent.getParcelableExtra(AutofillManager.EXTRA_ASSIST_STRUCTURE);
        StructureParser parser = new StructureParser(structure);

        // Parse the fields on the screen and get the form data
        parser.parseForFill(this);
        AutofillFieldMetadataCollection collection = parser.getAutofillFields();

        // Extra data for Autofill Save
        parser.parseForSave(this);
        FilledAutofillFieldCollection clientFormData = parser.getClientFormData();
        clientFormData.setDatasetName("fillr data");

        for (String hint : collection.getAllHints()) {
            for (AutofillFieldMetadata field : collection.getFieldsForHint(hint)) {
                // Get the value from the response from the mapping, using an ID of the field we're detecting
                String value = mappingProcessor.getValueForId(field, popIdPopVals);
                String mappedField = SchemaTranslation.translateMiddlewareNamespaceToSchemaNamespace(mappingProcessor.getMiddlewareNamespaceForPopId(field.getPopId()));

                if (mappedField != null && mappedField.equals("ignore")) {
                    continue;
                }

                //Add data for Autofill Save feature
                clientFormData.populateValues(hint, value, field, false, mappedField, this);
            }
        }

        mReplyIntent = new Intent();
        Dataset dataset = AutofillHelper.newDataset(this, collection, clientFormData);

        setResponseIntent(dataset);
        finish();
    }

    /**
     * Shows the given message with one button, which cancels and closes the process.
     */
    public void errorDialog(String errorMessage) {
        DialogUtil.showGenericDialog(this,
                getString(R.string.field_detection_error_title),
                errorMessage,
                getString(R.string.no_form_detected_btn_text),
                onNoFieldsDetectedClicked, false);
    }

    DialogInterface.OnClickListener onNoFieldsDetectedClicked = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            cancelAndCloseProcess();
        }
    };

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void setResponseIntent(Dataset dataset) {
        // Stores the dataset under the authentication-result extra, the key the autofill framework
        // reads from an authentication activity's result.
        mReplyIntent.putExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT, dataset);
    }

    /**
     * Each subclass shows its own tour dialog, receiving the dismiss listener from the caller.
     */
    public abstract void showTourDialog(DialogInterface.OnDismissListener dismissListener);

}
