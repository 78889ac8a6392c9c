/*
 * Runs Dropbox profile export and import from a sync screen, putting a PIN step in front of each.
 * Export asks for confirmation, then opens FESDKMainActivity for a result with REQUEST_CODE, and
 * on RESULT_OK onActivityResult starts ProfileSyncService with the EXPORT type. Import shows the
 * PIN dialog at once when the stored PIN is the default; otherwise it first goes through the same
 * activity with REQUEST_CODE_IMPORT and shows the dialog when that activity succeeds. The entered
 * PIN travels to the service as the sync key, and both flows do nothing while the fragment is
 * inactive or the Dropbox service is running.
 */
package com.quatalor.embedded.sync;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.quatalor.core.R;
import com.quatalor.embedded.browsersdk.activity.FESDKMainActivity;
import com.quatalor.sync.ProfileSyncService;
import com.quatalor.sync.controller.DropboxSyncAPI;
import com.quatalor.sync.helper.PinEntryDialogHelper;
import com.quatalor.sync.view.SyncFragment;

import net.nordedex.ProfileStore_;
import net.nordedex.helper.DialogUtil;

public class FESyncFragment extends SyncFragment {

    public static final String TAG = "fe_sync_fragment";

    /**
     * The two codes must stay different, since onActivityResult tells the export and import flows
     * apart by them alone.
     */
    public static final int REQUEST_CODE = 0;
    public static final int REQUEST_CODE_IMPORT = 1;

    public static FESyncFragment newInstance() {
        return new FESyncFragment();
    }

    @Override
    public void startExport() {
        if (!isActive()) return;
        if (!mSync.isDropboxServiceRunning()) {
            DialogUtil.showConfirmationDialog(getContext(),
                    getString(R.string.fillr_export_profile),
                    getString(R.string.fillr_upload_profile_dropbox),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startPinActivity(REQUEST_CODE);
                                    dialog.dismiss();
                                }
                            }
            );
        }
    }

    @Override
    public void startImport() {
        if (!isActive()) return;
        if (!mSync.isDropboxServiceRunning()) {
            if (mPreferenceStore.isDefaultPin()) {
                showImportProfileDialog();
            } else {
                startPinActivity(REQUEST_CODE_IMPORT);
            }
        }
    }

    private void showImportProfileDialog() {
        DialogUtil.showImportProfileAuthDialog(getActivity(), new PinEntryDialogHelper.PinEntryDialogListener() {
            @Override
            public void onPinEntered(String pinCode, DialogInterface dialogInterface) {
                mSyncAnalytics.sendEvent(0);
                ProfileStore_.getInstance_(getContext()).loadStoredPin();
                launchImportService(pinCode);
                dialogInterface.dismiss();
            }
        });
    }

    private void launchImportService(String pin) {
        Intent i = new Intent(getContext(), ProfileSyncService.class);
        // The sync type is sent as an enum ordinal, so the service has to map the int back through
        // the same SyncType order, and reordering the enum changes the value sent.
        i.putExtra("sync_type", DropboxSyncAPI.SyncType.IMPORT.ordinal());
        i.putExtra("sync_key", pin);
        getContext().startService(i);
    }

    private void startPinActivity(int requestCode) {
        Intent intent = new Intent(getActivity(), FESDKMainActivity.class);
        // Load-profile mode is used only when a PIN exists and is not the default; with no PIN
        // set, or only the default one, the activity opens in create-password mode.
        if (mPreferenceStore.hasPinSetup() && !mPreferenceStore.isDefaultPin()) {
            intent.putExtra("FESDKMainActivity_EXTRA_LOAD_PROFILE", true);
        } else {
            intent.putExtra("FESDKMainActivity_EXTRA_CREATE_PASSWORD", true);
        }
        // The fragment tag and request code tell the launched activity which screen and which flow
        // started it.
        intent.putExtra("FESDKMainActivity_EXTRA_ORIGINATING_VIEW", TAG);
        intent.putExtra("FESDKMainActivity_EXTRA_ORIGINATING_CODE", requestCode);
        intent.putExtra("FESDKMainActivity_EXTRA_TOGGLE_PASSWORD", 1);
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Unlike the import intent, the export intent carries no sync_key extra.
        if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            mSyncAnalytics.sendEvent(1);
            Intent i = new Intent(getContext(), ProfileSyncService.class);
            i.putExtra("sync_type", DropboxSyncAPI.SyncType.EXPORT.ordinal());
            getContext().startService(i);
        } else if (requestCode == REQUEST_CODE_IMPORT && resultCode == Activity.RESULT_OK) {
            showImportProfileDialog();
        }
    }
}
