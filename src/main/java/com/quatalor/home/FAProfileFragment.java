/*
 * Runs the home profile screen. On view creation it starts a background dashboard calculation
 * whose results animate into the progress arc and the forms-filled and keystroke counters, and it
 * may add a feedback header to the inherited list adapter. Tapping the profile image opens an
 * action dialog. The chosen action runs at once when write, read and camera permissions are all
 * held; otherwise the choice is saved, permissions are requested, and onRequestPermissionsResult
 * resumes it. Camera and picker results come back through onActivityResult. Sharing offers a
 * Facebook link dialog or the system text chooser.
 */
package com.quatalor.home;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bugsnag.android.Bugsnag;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.quatalor.R;
import com.quatalor.core.BaseActionbarActivity;
import com.quatalor.core.MainActivity;
import com.quatalor.core.customviews.ArcProgress;
import com.quatalor.core.utilities.ProfileImageUtility;
import com.quatalor.home.adapter.FProfileHomeListViewAdapter;
import com.quatalor.home.adapters.FAProfileHomeListViewAdapter;
import com.quatalor.infopages.Feedback;

import java.util.List;

import net.nordedex.helper.DialogUtil;
import net.nordedex.schema.Element;

public class FAProfileFragment extends HomeFragment {

    /**
     * Request code that ties showRequestPermission to onRequestPermissionsResult.
     */
    private static final int FILLR_PERM_REQUEST_EXTERNAL_STORAGE = 10;
    private Feedback mFeedback;

    public static HomeFragment newInstance() {
        Bundle args = new Bundle();
        HomeFragment fragment = new FAProfileFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private ShareDialog shareDialog = null;
    private CallbackManager callbackManager = null;

    /**
     * True while a DashboardAsyncTask is running, so setDashboardData does not start a second one.
     */
    private boolean dashboardCalculationsStarted = false;
    private DashboardCalculation dashboard = null;

    private ArcProgress progressBar = null;
    private TextView mKeystrokeCount = null,
            mNumFormsFilled = null;

    private ImageView profileImage = null;
    private ImageView profileImagePlaceHolder = null;
    /**
     * Dialog choice waiting on the permission prompt; -1 means none is pending.
     */
    private int profileImageSelection = -1;

    /**
     * Minimum number of filled forms before the feedback header can show.
     */
    private final int formsFilledFeedbackThreshold = 3;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        progressBar = (ArcProgress) view.findViewById(R.id.arc_progress1);

        mKeystrokeCount = (TextView) view.findViewById(R.id.f_keystrokes);
        mNumFormsFilled = (TextView) view.findViewById(R.id.f_forms_filled);

        profileImage = (ImageView) view.findViewById(R.id.f_dashboard_image);
        profileImagePlaceHolder = (ImageView) view.findViewById(R.id.img_placeholders);
        profileImage.setOnClickListener(this);
        profileImagePlaceHolder.setOnClickListener(this);

        // ProfileImageUtility needs the activity's preference store, so it is created only when
        // getMainActivity returns an activity; every profile image action relies on it.
        if(getMainActivity() != null)
            profileImageUtility = new ProfileImageUtility(this, profileImage, profileImagePlaceHolder, getMainActivity().getAppPreferenceStore());

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mFeedback = new Feedback(getActivity(), profileStore);
        shareDialog = new ShareDialog(this);
        callbackManager = CallbackManager.Factory.create();
        shareDialog.registerCallback(callbackManager, facebookCallbackListener);

        // AsyncTask.execute runs onPreExecute on this thread before returning, which creates
        // dashboard, so it is set by the feedback check below.
        setDashboardData();

        // The header appears only when preferences allow the feedback form and at least three
        // forms were filled; with two stored forms it stays off. getNumFormsFilled queries the
        // database on this thread.
        if (mPreferenceStore != null && mPreferenceStore.sholdShowFeedbackForm() && dashboard != null
                && dashboard.getNumFormsFilled() >= formsFilledFeedbackThreshold) {
            adapter.setHasHeaderView(true);
        }

        adapter.setItemTouchListener(listView);
    }

    @Override
    protected FProfileHomeListViewAdapter createAdapter(List<Element> fillrObjects) {
        // Builds the list adapter as an FAProfileHomeListViewAdapter with the inherited
        // onItemClicked handler.
        return new FAProfileHomeListViewAdapter(getActivity(), fillrObjects, onItemClicked);
    }

    @Override
    protected void startShareActivity() {
       shareFillr();
    }

    @Override
    protected void startFeedbackActivity() {
        if(mFeedback != null) {
            mFeedback.startContactUsActivity();
        }
    }

    @Override
    public void onClick(View v) {
        // Both the photo and its placeholder open the same action dialog.
        if (v.getId() == profileImage.getId() || v.getId() == profileImagePlaceHolder.getId()) {
            DialogUtil.showListviewDialog(getActivity(), getResources().getString(R.string.dashboard_action),
                    getResources().getStringArray(R.array.dashboard_action_options),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            int writePerm = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            int readPerm = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);
                            int camPerm = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
                            // All three permissions must be held before any choice runs. If one is
                            // missing, even delete or dismiss waits for the prompt, and the choice
                            // index is kept for onRequestPermissionsResult.
                            if (writePerm == PackageManager.PERMISSION_GRANTED
                                    && readPerm == PackageManager.PERMISSION_GRANTED
                                    && camPerm == PackageManager.PERMISSION_GRANTED) {
                                profileImageSelection = -1;
                                dispatchPictureIntent(dialog, which);
                            } else {
                                requestReadWritePermissions();
                                if(getActivity() instanceof MainActivity) {
                                    ((MainActivity)getActivity()).setLaunchedInAppActivity();
                                }
                                profileImageSelection = which;
                            }
                        }
                    });
        }

    }

    private void dispatchPictureIntent(DialogInterface dialog, int which) {
        // Index 0 launches the camera, 1 the picture picker, 2 deletes the image and 3 closes the
        // dialog; any other value, such as -1, does nothing.
        switch (which) {
            case 0: {
                // MainActivity is told through setLaunchedInAppActivity before the camera or
                // picker screen opens, as it is before the permission prompt.
                if(getActivity() instanceof MainActivity) {
                    ((MainActivity)getActivity()).setLaunchedInAppActivity();
                }
                profileImageUtility.dispatchTakePictureIntent();
                break;
            }

            case 1: {
                if(getActivity() instanceof MainActivity) {
                    ((MainActivity)getActivity()).setLaunchedInAppActivity();
                }
                profileImageUtility.dispatchSelectPictureIntent();
                break;
            }

            case 2: {
                profileImageUtility.deleteImage();
                break;
            }

            case 3: {
                // When resumed after a permission prompt the dialog arrives as null, so no dismiss
                // happens then.
                if (dialog != null) {
                    dialog.dismiss();
                }
                break;
            }
        }
        // Clears any pending choice so a later permission result does not replay it.
        profileImageSelection = -1;
    }
    public void shareFillr() {
        DialogUtil.showListviewDialog(getActivity(), getResources().getString(R.string.share_with_title),
                getResources().getStringArray(R.array.share_options),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Index 0 shares to Facebook and 1 through the system chooser; other
                        // indices are ignored.
                        switch(which) {
                            case 0: {
                                shareToFacebook();
                                break;
                            }

                            case 1: {
                                shareOther();
                                break;
                            }
                        }
                    }
                });
    }

    /**
     * Method to share the content to facebook
     *
     */
    private void shareToFacebook() {
        Uri uri = Uri.parse("http://www.app.example/");
        ShareLinkContent content = new ShareLinkContent.Builder().setContentUrl(uri)
                .setContentTitle("Sample App")
                .setContentDescription(getResources().getString(R.string.share_with_description)).build();
        // Nothing is shown when the Facebook dialog cannot display link content.
        if( ShareDialog.canShow(ShareLinkContent.class) && shareDialog != null) {
            shareDialog.show(content);
        }
    }

    /**
     * Start share apps
     */
    private void shareOther() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_message));
        sendIntent.setType("text/plain");
        // Checks that some app handles plain-text sends before starting the chooser; otherwise a
        // toast is shown.
        if (sendIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share_dialog_title)));
        } else {
            Toast.makeText(getActivity(), "Sorry, could not perform request", Toast.LENGTH_SHORT).show();
        }
    }

    /*
     * Facebook callback listener
     */
    FacebookCallback facebookCallbackListener = new FacebookCallback<Sharer.Result>() {
        @Override
        public void onSuccess(Sharer.Result result) {
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onError(FacebookException error) {
        }
    };

    @Override
    public void onDestroy() {
        // dashboard exists only once a task has started; release hands back the database helper it
        // took.
        if (dashboard != null) {
            dashboard.release();
        }
        super.onDestroy();
    }

    @Override
    public void setDashboardData() {
        if (!dashboardCalculationsStarted) {
            new DashboardAsyncTask().execute();
        }
        // The adapter is refreshed at once, even while the calculation is still running.
        adapter.notifyDataSetChanged();
    }

    private void requestReadWritePermissions() {
        boolean writePermissionsGranted = false;
        int hasWritePermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasWritePermission == PackageManager.PERMISSION_GRANTED) {
            writePermissionsGranted = true;
        }
        boolean readPermissionsGranted = false;
        int hasReadPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);
        if (hasReadPermission == PackageManager.PERMISSION_GRANTED) {
            readPermissionsGranted = true;
        }
        boolean cameraPermissinsGranted = false;
        int hasCameraPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
        if (hasCameraPermission == PackageManager.PERMISSION_GRANTED) {
            cameraPermissinsGranted = true;
        }

        // Any one missing permission triggers a single request for all three.
        if (!writePermissionsGranted || !readPermissionsGranted || !cameraPermissinsGranted) {
            showRequestPermission();
        }
    }

    private void showRequestPermission() {
        requestPermissions(
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA}, FILLR_PERM_REQUEST_EXTERNAL_STORAGE);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == FILLR_PERM_REQUEST_EXTERNAL_STORAGE) {
            // An empty result array, as when the prompt is interrupted, counts as not granted, and
            // so does a single denial among the three.
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                granted = granted && result == PackageManager.PERMISSION_GRANTED;
            }
            // Resumes the image action chosen before the prompt. Without every permission the
            // camera or picker choice is dropped; delete and dismiss need none.
            dispatchPictureIntent(null, granted || profileImageSelection > 1 ? profileImageSelection : -1);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 1 hands the result to setProfileImage, and code 2 passes the returned intent to
        // setPickedImage. Other codes and cancelled results are ignored. The menu image refreshes
        // right away for code 1, and only after the download listener fires for code 2.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            profileImageUtility.setProfileImage();
            BaseActionbarActivity activity = getMainActivity();
            if(activity != null) {
                activity.setMenuProfileImage();
            }
        } else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            profileImageUtility.setPickedImage(data, new ProfileImageUtility.ProfileImageDownloadListener() {
                @Override
                public void onProfileImageDownloadComplete() {
                    BaseActionbarActivity activity = getMainActivity();
                    if(activity != null) {
                        activity.setMenuProfileImage();
                    }
                }
            });

        }
    }

    private class DashboardAsyncTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Set on the UI thread before the background work, so a repeated setDashboardData call
            // sees it.
            dashboardCalculationsStarted = true;

            // The calculation is built once per fragment; resetCount zeroes the shared figures so
            // the first run animates every nonzero value.
            if (dashboard == null) {
                dashboard = new DashboardCalculation(getActivity(), schema, profileStore);
                dashboard.resetCount();
                progressBar.setMax(100);
            }

        }

        @Override
        protected Void doInBackground(Void... voids) {

            try {
                // Runs off the UI thread; these calls only query the database and store the views.
                // Any exception, including the propagated SQLException, is reported to Bugsnag and
                // the task still finishes.
                dashboard.setFormsFilledKeyStrokes(mKeystrokeCount, mNumFormsFilled);
                dashboard.setProfileProgress(progressBar);
            } catch (Exception ex) {
                Bugsnag.notify(ex);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Back on the UI thread, the stored figures animate into the views and the analytics
            // event is sent; clearing the flag afterwards lets a new calculation start.
            dashboard.animateViews();
            dashboard.trackDashboardStats();

            dashboardCalculationsStarted = false;
        }
    }
}
