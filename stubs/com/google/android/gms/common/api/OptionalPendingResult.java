// Stand-in for Google Play services' OptionalPendingResult, which is not served: a PendingResult that may be done already.
package com.google.android.gms.common.api;

public abstract class OptionalPendingResult<R extends Result> extends PendingResult<R> {
    public abstract boolean isDone();

    public abstract R get();

    public abstract void setResultCallback(ResultCallback<? super R> callback);
}
