// Stand-in for Google Play services' PendingResult, which is not served: the result of a call, waited for.
package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

public abstract class PendingResult<R extends Result> {
    public abstract R await(long time, TimeUnit unit);
}
