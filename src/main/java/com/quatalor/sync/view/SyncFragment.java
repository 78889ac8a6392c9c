/*
 * Drives the Dropbox sync screen: the user links an account, then imports or exports the profile
 * through ProfileSyncService. mSyncType records the requested direction so that it survives an
 * OAuth round trip and is run once authentication succeeds. While the fragment is started, it
 * receives SyncEvent messages over the default EventBus. It uses them to show progress, result
 * dialogs and failure toasts.
 */
package com.quatalor.sync.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quatalor.analytics.AnalyticsEvent;
import com.quatalor.core.BaseActionbarActivity;
import com.quatalor.core.BuildConfig;
import com.quatalor.core.R;
import com.quatalor.core.analytics.FillrAnalyticsServiceBuilder;
import com.quatalor.core.analytics.app.FillrSyncScreenAnalytics;
import com.quatalor.core.utilities.ConnectionUtil;
import com.quatalor.core.utilities.GeneralUtilities;
import com.quatalor.infopages.BaseInfoFragment;
import com.quatalor.sync.ProfileSyncService;
import com.quatalor.sync.controller.DropboxSyncAPI;
import com.quatalor.sync.helper.PinEntryDialogHelper;
import com.quatalor.sync.model.SyncEvent;

import net.nordedex.helper.DialogUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SyncFragment extends BaseInfoFragment {
  public static final String TAG = "sync_fragment";

  protected EventBus mBus = EventBus.getDefault();

  protected FillrSyncScreenAnalytics mSyncAnalytics = null;

  public static SyncFragment newInstance() {
    return new SyncFragment();
  }

  /**
   * Wiring order matters here: mSync must be assigned before setUnlinkButton runs, because that
   * method reads the stored access token through mSync.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.f_fragment_sync, container, false);
    setTitle(R.string.fillr_sync_fillr);

    mBtnSync = (Button) v.findViewById(R.id.btn_sync);
    mBtnSync.setOnClickListener(onSyncBtnClicked);

    prog_sync = (LinearLayout) v.findViewById(R.id.prog_sync);

    mSync = DropboxSyncAPI.getInstance(getActivity());

    mSyncAnalytics = new FillrSyncScreenAnalytics(getActivity());

    setUnlinkButton();

    v.findViewById(R.id.btn_import).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The direction is stored before authenticating because the sync may start only later,
        // from onUserAuthenticated, after the OAuth flow completes.
        mSyncType = DropboxSyncAPI.SyncType.IMPORT;
        authenticateUser();
      }
    });
    Button export = (Button) v.findViewById(R.id.btn_export);
    export.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        mSyncType = DropboxSyncAPI.SyncType.EXPORT;
        authenticateUser();
      }
    });

    // In the flavour where GeneralUtilities.isDolphinFlavour() is true, only import and unlink
    // remain available.
    hideExportButton(export);

    AnalyticsEvent analyticsEvent = new AnalyticsEvent();
    analyticsEvent.setScreen("SYNC SCREEN");
    analyticsEvent.setCategory("SCREEN_VIEW");
    analyticsEvent.setEmbeddedSdkVersion(BuildConfig.VERSION_NAME);
    FillrAnalyticsServiceBuilder.build().sendEvent(getActivity(), analyticsEvent);

    return v;
  }

  private void hideExportButton(Button export) {
    if(GeneralUtilities.isDolphinFlavour()){
      export.setVisibility(View.GONE);
    }
  }

  private LinearLayout prog_sync;

  /**
   * Skips all view work when the fragment is not active. The progress panel is hidden whether the
   * upload succeeded or failed.
   */
  public void onUploadComplete(SyncEvent.Status status) {
    if (!isActive()) return;
    prog_sync.setVisibility(View.GONE);
    if (status == SyncEvent.Status.SUCCESS) {
      DialogUtil.showSyncDialog(getContext(), R.layout.com_quatalor_sync_upload_complete);
    } else {
      Toast.makeText(getActivity(), "Upload failed", Toast.LENGTH_SHORT).show();
    }
  }

  public void onDownloadComplete(SyncEvent.Status status) {
    if (!isActive()) return;
    prog_sync.setVisibility(View.GONE);
    if (status == SyncEvent.Status.SUCCESS) {
      DialogUtil.showSyncDialog(getContext(), R.layout.com_quatalor_sync_download_complete);
      // After a successful download, the hosting activity's menu subtitle is refreshed.
      // getMainActivity may return null when no such activity is attached, so the call is guarded.
      BaseActionbarActivity mainActivity = getMainActivity();
      if(mainActivity != null)
        mainActivity.setMenuSubTitle();
    } else {
      Toast.makeText(getActivity(), "Download failed", Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * A successful authentication runs any pending import or export, then re-evaluates the unlink
   * button now that a token may exist. Statuses other than SUCCESS and FAIL are ignored.
   */
  public void onUserAuthenticated(SyncEvent.Status status) {
    if (status == SyncEvent.Status.SUCCESS) {
      startSyncOnAuth();
      setUnlinkButton();
    } else if (status == SyncEvent.Status.FAIL) {
      Toast.makeText(getActivity(), "Authentication failed", Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * The btn_sync button acts as the unlink control, so it is shown only while a non-empty access
   * token is stored.
   */
  private void setUnlinkButton() {
    if (hasAccessToken()) {

      mBtnSync.setVisibility(View.VISIBLE);
    } else {
      mBtnSync.setVisibility(View.GONE);
    }
  }
  private Button mBtnSync;

  protected DropboxSyncAPI mSync;

  private DropboxSyncAPI.SyncType mSyncType;

  /**
   * mSyncType is cleared after use, so a later AUTH event does not start a second sync. When it is
   * already null, nothing starts.
   */
  private void startSyncOnAuth() {
    if (mSyncType == DropboxSyncAPI.SyncType.EXPORT) {
      startExport();
    } else if (mSyncType == DropboxSyncAPI.SyncType.IMPORT) {
      startImport();
    }
    mSyncType = null;
  }

  /**
   * An empty token string means no account is linked. getAccessToken must return a non-null
   * string, or equals throws.
   */
  private boolean hasAccessToken() {
    String token = mSync.getAccessToken();
    return !token.equals("");
  }

  /**
   * There are three outcomes. Offline, an error dialog is shown. With no token, the OAuth flow
   * starts and the sync waits for the AUTH event. Otherwise the pending sync starts at once.
   */
  private void authenticateUser() {
    if (!ConnectionUtil.isConnected(getActivity())) {
      createBadConnectivityDuringSyncDialog(getActivity());
    } else if (!hasAccessToken()) {
      BaseActionbarActivity mainActivity = getMainActivity();
      if(mainActivity != null){
        mainActivity.setLaunchedInAppActivity();
        DropboxSyncAPI.getInstance(mainActivity).startOAuthProcess();
      }
    } else {
      startSyncOnAuth();
    }
  }

  /**
   * Unlinking asks for confirmation first. It then clears the stored credentials and hides the
   * button, which matches what setUnlinkButton would compute from the now-missing token.
   */
  View.OnClickListener onSyncBtnClicked = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      DialogUtil.showConfirmationDialog(getContext(), "Unlink from Dropbox",
          "Unlink Profile from Dropbox", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              mSync.clearOAuthCredentials();
              dialog.dismiss();
              mBtnSync.setVisibility(View.GONE);
            }
          });
    }
  };

  /**
   * Returns silently while the fragment is inactive or a Dropbox sync is already running, so
   * repeated taps do not queue parallel services. The PIN from the dialog travels to the service
   * as the sync_key extra.
   */
  public void startImport() {
    if (!isActive() || mSync.isDropboxServiceRunning()) return;
    DialogUtil.showImportProfileAuthDialog(getActivity(),
        new PinEntryDialogHelper.PinEntryDialogListener() {
          @Override
          public void onPinEntered(String enteredPin, DialogInterface dialog) {
            // The import branch sends analytics code 0 and the export branch sends 1.
            mSyncAnalytics.sendEvent(0);

            Intent intent = new Intent(getContext(), ProfileSyncService.class);
            // The sync type is passed as an enum ordinal, so the receiving service must map it
            // back with the same DropboxSyncAPI.SyncType order.
            intent.putExtra("sync_type", DropboxSyncAPI.SyncType.IMPORT.ordinal());
            intent.putExtra("sync_key", enteredPin);
            getContext().startService(intent);
            dialog.dismiss();
          }
        });
  }

  /**
   * Export uses the same guards as import but asks only for a confirmation, with no PIN, so the
   * intent carries no sync_key extra.
   */
  public void startExport() {
    if (!isActive() || mSync.isDropboxServiceRunning()) return;
    DialogUtil.showConfirmationDialog(getContext(), "Export Profile",
        "Upload your profile to Dropbox?", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            mSyncAnalytics.sendEvent(1);

            Context c = getContext();
            Intent intent = new Intent(c, ProfileSyncService.class);
            intent.putExtra("sync_type", DropboxSyncAPI.SyncType.EXPORT.ordinal());
            c.startService(intent);
            dialog.dismiss();
          }
        });
  }

  @Override
  public void onBackStackChanged() { }

  @Override
  public void onStart() {
    super.onStart();
    // The registration check prevents a double register, which greenrobot EventBus rejects with an
    // exception.
    if (!EventBus.getDefault().isRegistered(this)) {
      EventBus.getDefault().register(this);
    }
  }

  /**
   * Events are delivered on the main thread, so the handlers below can touch views directly. Event
   * types outside the four cases are dropped.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMessage(SyncEvent event) {
    switch (event.getType()) {
      case DOWNLOAD:
        onDownloadComplete(event.getStatus());
        break;
      case UPLOAD:
        onUploadComplete(event.getStatus());
        break;
      case AUTH:
        onUserAuthenticated(event.getStatus());
        break;
      case PROGRESS:
        onProgressUpdate(event);
        break;
      default:
        break;
    }
  }

  /**
   * The text is set only when the panel first becomes visible. For example, if a first PROGRESS
   * event shows the panel with its text, a second event with different text leaves the first text
   * in place until a completion event hides the panel.
   */
  private void onProgressUpdate(SyncEvent event) {
    if (!isActive()) return;
    if (prog_sync.getVisibility() != View.VISIBLE) {
      prog_sync.setVisibility(View.VISIBLE);
      TextView progText = (TextView) prog_sync.findViewById(R.id.txt_progress_text);
      progText.setText(event.getProgressText());
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // mSync is assigned in onCreateView, so the null check covers a resume that happens before the
    // view was ever created.
    if (mSync != null)
      mSync.onActivityResumeCalled();
  }

  @Override
  public void onStop() {
    super.onStop();
    // Unregistering here pairs with the registration in onStart. Sync events posted while the
    // fragment is stopped are not delivered to it.
    EventBus.getDefault().unregister(this);
  }

  /**
   * Shows the network-unavailable dialog with a single OK button, which only dismisses it.
   */
  public void createBadConnectivityDuringSyncDialog(Context context) {
    DialogUtil.showGenericDialog(context, getString(R.string.fillr_network_unavailable),
            getString(R.string.fillr_lost_internet_during_sync),
            getString(R.string.ok), null, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
              }
            }, null);
  }
}
