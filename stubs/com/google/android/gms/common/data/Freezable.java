// Stand-in for Google Play services' Freezable, which is not served: an entry that can be kept after its buffer is released.
package com.google.android.gms.common.data;

public interface Freezable<T> {
    T freeze();
}
