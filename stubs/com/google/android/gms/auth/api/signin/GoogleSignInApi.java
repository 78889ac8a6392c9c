// Stand-in for Google Play services' GoogleSignInApi, which is not served: the sign-in service, with no account unless a test sets one.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.util.concurrent.TimeUnit;

public final class GoogleSignInApi {
    private static GoogleSignInAccount sAccount;

    /**
     * Sets the account the sign-in service answers with; null means nobody is signed in.
     */
    public static synchronized void setSignedInAccount(GoogleSignInAccount account) {
        sAccount = account;
    }

    private static synchronized GoogleSignInResult currentResult() {
        return sAccount != null
                ? new GoogleSignInResult(sAccount, new Status(Status.SUCCESS))
                : new GoogleSignInResult(null, new Status(Status.SIGN_IN_REQUIRED));
    }

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN").setPackage("com.google.android.gms");
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        // Ignores what the intent holds and answers with the set account; Play services reads the
        // result from the intent's extras.
        return data != null ? currentResult() : new GoogleSignInResult(null, new Status(Status.ERROR));
    }

    public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
        final GoogleSignInResult result = currentResult();
        return new OptionalPendingResult<GoogleSignInResult>() {
            @Override
            public boolean isDone() {
                // Always done at once, unlike Play services, where a silent sign-in may finish
                // later.
                return true;
            }

            @Override
            public GoogleSignInResult get() {
                return result;
            }

            @Override
            public void setResultCallback(ResultCallback<? super GoogleSignInResult> callback) {
                callback.onResult(result);
            }

            @Override
            public GoogleSignInResult await(long time, TimeUnit unit) {
                return result;
            }
        };
    }
}
