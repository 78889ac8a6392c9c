// Stand-in for Google Play services' GoogleApiClient, which is not served: the connection to the Play services host program.
package com.google.android.gms.common.api;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.common.ConnectionResult;

import java.util.concurrent.TimeUnit;

public final class GoogleApiClient {
    private final boolean mConnected;

    private GoogleApiClient(boolean connected) {
        mConnected = connected;
    }

    public boolean isConnected() {
        return mConnected;
    }

    /**
     * Forgets the signed-in account, so the next sign-in asks for one again.
     */
    public PendingResult<Status> clearDefaultAccountAndReconnect() {
        GoogleSignInApi.setSignedInAccount(null);
        return new PendingResult<Status>() {
            @Override
            public Status await(long time, TimeUnit unit) {
                return new Status(Status.SUCCESS);
            }
        };
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private boolean mAutoManage;

        public Builder(Context context) {
        }

        /**
         * The host program is always there, so an auto-managed client is connected and the
         * listener is never called.
         */
        public Builder enableAutoManage(FragmentActivity activity, int clientId,
                                        OnConnectionFailedListener listener) {
            mAutoManage = true;
            return this;
        }

        public Builder addApi(Api<? extends Api.ApiOptions.NotRequiredOptions> api) {
            return this;
        }

        public <O extends Api.ApiOptions.HasOptions> Builder addApiIfAvailable(Api<O> api, O options,
                                                                               Scope... scopes) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(mAutoManage);
        }
    }
}
