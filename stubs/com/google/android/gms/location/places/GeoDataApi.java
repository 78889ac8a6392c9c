// Stand-in for Google Play services' GeoDataApi, which is not served: asks the maps web service's place autocomplete for predictions.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class GeoDataApi {
    private static final String AUTOCOMPLETE_URL =
            "https://maps.googleapis.com/maps/api/place/autocomplete/json?input=";

    GeoDataApi() {
    }

    /**
     * The bounds (a LatLngBounds in Play services) are not sent; the code passes null.
     */
    public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(
            GoogleApiClient client, final String query, Object bounds, AutocompleteFilter filter) {
        // The client and filter are ignored, and each await makes its own request to the web
        // service in the calling thread; Play services restricts predictions by the filter.
        return new PendingResult<AutocompletePredictionBuffer>() {
            @Override
            public AutocompletePredictionBuffer await(long time, TimeUnit unit) {
                return fetch(query, (int) unit.toMillis(time));
            }
        };
    }

    private static AutocompletePredictionBuffer fetch(String query, int timeoutMillis) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(AUTOCOMPLETE_URL
                    + URLEncoder.encode(query, "UTF-8")).openConnection();
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return failed(Status.NETWORK_ERROR);
            }
            JSONObject response = new JSONObject(read(connection.getInputStream()));
            if (!"OK".equals(response.getString("status"))) {
                return failed(Status.ERROR);
            }
            JSONArray items = response.getJSONArray("predictions");
            List<AutocompletePrediction> predictions = new ArrayList<>();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                String description = item.getString("description");
                JSONObject formatting = item.optJSONObject("structured_formatting");
                predictions.add(new AutocompletePrediction(query, item.optString("place_id"), description,
                        formatting != null ? formatting.optString("main_text", description) : description,
                        formatting != null ? formatting.optString("secondary_text") : ""));
            }
            return new AutocompletePredictionBuffer(predictions, new Status(Status.SUCCESS));
        } catch (IOException e) {
            return failed(Status.NETWORK_ERROR);
        } catch (JSONException e) {
            return failed(Status.ERROR);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static AutocompletePredictionBuffer failed(int statusCode) {
        return new AutocompletePredictionBuffer(Collections.<AutocompletePrediction>emptyList(),
                new Status(statusCode));
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) != -1) {
                out.write(chunk, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
