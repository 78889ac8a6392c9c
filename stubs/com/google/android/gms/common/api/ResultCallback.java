// Stand-in for Google Play services' ResultCallback, which is not served: told when a PendingResult is done.
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
