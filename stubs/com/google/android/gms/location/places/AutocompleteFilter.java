// Stand-in for Google Play services' AutocompleteFilter, which is not served: limits which places are predicted.
package com.google.android.gms.location.places;

public final class AutocompleteFilter {
}
