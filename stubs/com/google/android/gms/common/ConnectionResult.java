// Stand-in for Google Play services' ConnectionResult, which is not served: the outcome of a failed client connection.
package com.google.android.gms.common;

public class ConnectionResult {
}
