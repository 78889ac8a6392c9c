// Stand-in for Google Play services' AutocompletePredictionBuffer, which is not served: the predictions of one query and its status.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataBuffer;

import java.util.ArrayList;
import java.util.List;

public final class AutocompletePredictionBuffer implements DataBuffer<AutocompletePrediction>, Result {
    private final List<AutocompletePrediction> mPredictions;
    private final Status mStatus;

    AutocompletePredictionBuffer(List<AutocompletePrediction> predictions, Status status) {
        mPredictions = new ArrayList<>(predictions);
        mStatus = status;
    }

    @Override
    public Status getStatus() {
        return mStatus;
    }

    @Override
    public int getCount() {
        return mPredictions.size();
    }

    @Override
    public AutocompletePrediction get(int position) {
        return mPredictions.get(position);
    }

    @Override
    public void release() {
        // Release only empties the stub's list, whereas the Play services buffer closes the data
        // holder that backs it.
        mPredictions.clear();
    }
}
