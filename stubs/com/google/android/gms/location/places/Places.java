// Stand-in for Google Play services' Places, which is not served: entry points of the places service.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Api;

public final class Places {
    public static final Api<Api.ApiOptions.NotRequiredOptions> GEO_DATA_API = new Api<>();
    public static final GeoDataApi GeoDataApi = new GeoDataApi();

    private Places() {
    }
}
