package com.quatalor.core;

import android.support.v4.app.FragmentActivity;

import com.quatalor.core.utilities.GeneralUtilities;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.location.places.Places;

/**
 * Used to handle Google API Client.
 */
public class FillrGoogleAPIClient {

    /**
     * Get Fillr supported Google Api Client.
     * @param activity The current activity
     * @param listener The listener on play service error.
     * @return the built Google Api Client, or null if Google Play Services is not enabled.
     */
    public GoogleApiClient getClient(FragmentActivity activity, GoogleApiClient.OnConnectionFailedListener listener) {
        if(GeneralUtilities.isGooglePlayServiceEnabled(activity)) {
            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(activity);
            // Ties connect and disconnect to the activity lifecycle. Client id 1 may be
            // auto-managed only once per activity, so calling this twice on the same activity
            // fails.
            builder.enableAutoManage(activity, 1, listener);
            builder.addApi(Places.GEO_DATA_API);

            GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestScopes(new Scope("profile"))
                    .requestProfile()
                    .requestEmail()
                    .build();
            // Sign-in is added only if available on the device, so the client still builds without
            // it.
            builder.addApiIfAvailable(Auth.GOOGLE_SIGN_IN_API, options);
            return builder.build();
        }
        // Callers must handle null when Play Services is unavailable.
        return null;
    }

    public boolean isGoogleAuthActive() {
        return true;
    }
}
