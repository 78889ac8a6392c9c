/*
 * Shows a type-ahead box fed by a place autocomplete adapter; tapping a prediction asks the
 * consumer API for that place's details, and the reply is written into the profile's address
 * element, reported to the listener and the target fragment, and closes the dialog. The element to
 * fill travels in the fragment arguments, so each step reads it from there. A dismissal without a
 * completed lookup is reported as a cancel.
 */
package com.quatalor.browsersdk.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Toast;

import com.google.android.gms.location.places.AutocompletePrediction;
import com.quatalor.browsersdk.adapters.PlaceAutocompleteAdapter;
import com.quatalor.core.BaseActionbarActivity;
import com.quatalor.core.FillrBaseUIEventListener;
import com.quatalor.core.R;
import com.quatalor.core.apiclientv2.APIEndpoint;
import com.quatalor.core.apiclientv2.ConsumerAPIClient;
import com.quatalor.core.apiclientv2.ConsumerAPIClientListener;
import com.quatalor.core.apiclientv2.ConsumerAPIResponse;
import com.quatalor.core.apiclientv2.ConsumerClientException;
import com.quatalor.core.model.FillrAddressComponentList;
import com.quatalor.core.model.ModelBase;
import com.quatalor.profile.AddressUtility;

import net.nordedex.ProfileStore_;
import net.nordedex.schema.Element;

/**
 * Looks an address up as the user types it and writes the chosen place's parts into the address
 * entry of the profile.
 */
public class AddressSelectionDialog extends DialogFragment implements ConsumerAPIClientListener {

    /**
     * Argument key under which newInstance stores the element and both onCreateDialog and
     * onConsumerAPIData read it back.
     */
    private static final String ARG_ELEMENT = "element";
    /**
     * Request tag passed with the place-details call.
     */
    private static final int PLACE_DETAILS = 1;

    public interface AddressSelectionDialogListener {
        void onAddressSelectionFinished();

        void onAddressSelectionCanceled();

        void onAddressListInvalidated();
    }

    private AddressSelectionDialogListener mListener;
    /**
     * Set just before dismiss on a successful lookup, so onDismiss can tell a finish from a
     * cancel.
     */
    private boolean mFinished;

    public static AddressSelectionDialog newInstance(Element addressElement) {
        AddressSelectionDialog dialog = new AddressSelectionDialog();
        Bundle args = new Bundle();
        args.putSerializable(ARG_ELEMENT, addressElement);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Kept only in a field, not in the arguments, and handed to the adapter when the dialog is
     * created, so it must be set before then.
     */
    public void setAddressSelectionDialogListener(AddressSelectionDialogListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Element element = (Element) getArguments().getSerializable(ARG_ELEMENT);
        // The host activity must be a BaseActionbarActivity, since its Google API client drives
        // the predictions.
        final PlaceAutocompleteAdapter adapter = new PlaceAutocompleteAdapter(getActivity(),
                ((BaseActionbarActivity) getActivity()).getGoogleApiClient(), null, mListener);
        AutoCompleteTextView query = new AutoCompleteTextView(getActivity());
        query.setHint(element.getDisplayName());
        query.setAdapter(adapter);
        query.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AutocompletePrediction prediction = adapter.getItem(position);
                // A null prediction leaves the box as it is; otherwise the lookup runs with this
                // dialog as its callback and the element passed along.
                if (prediction != null) {
                    new ConsumerAPIClient(AddressSelectionDialog.this).getPlaceDetails("place details", PLACE_DETAILS,
                            prediction.getPlaceId(), element);
                }
            }
        });
        // Only a cancel button; a selection completes the dialog through the API reply instead.
        return new AlertDialog.Builder(getActivity())
                .setTitle(element.getDisplayName())
                .setView(query)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (!mFinished && mListener != null) {
            mListener.onAddressSelectionCanceled();
        }
    }

    @Override
    public void onConsumerAPIData(int tag, APIEndpoint endpoint, ModelBase data) {
        // Ignores other reply types and replies that arrive after the fragment has left its
        // activity.
        if (!(data instanceof FillrAddressComponentList) || getActivity() == null) {
            return;
        }
        Element element = (Element) getArguments().getSerializable(ARG_ELEMENT);
        Fragment target = getTargetFragment();
        AddressUtility addressUtility = new AddressUtility(getActivity(), ProfileStore_.getInstance_(getActivity()));
        addressUtility.setAddressElement(element);
        // The target fragment receives address UI events only when it implements the base UI
        // listener.
        addressUtility.setFillrBaseUIEventListener(target instanceof FillrBaseUIEventListener ? (FillrBaseUIEventListener) target : null);
        addressUtility.assignAddressDetails((FillrAddressComponentList) data);
        mFinished = true;
        if (mListener != null) {
            mListener.onAddressSelectionFinished();
        }
        if (target != null) {
            // RESULT_OK is sent with a null Intent, so the result carries no values.
            target.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
        }
        dismiss();
    }

    @Override
    public void onConsumerAPIError(int tag, APIEndpoint endpoint, ConsumerClientException error) {
        // On failure the dialog stays open, so the user can pick another prediction.
        if (getActivity() != null) {
            Toast.makeText(getActivity(), R.string.address_error, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onConsumerAPICallProgressStart(int tag, String url) {
    }

    @Override
    public void onConsumerAPICallProgressEnd(int tag, ConsumerAPIResponse response) {
    }

    @Override
    public void onConsumerAPILog(int tag, String logTag) {
    }

    @Override
    public boolean onBeforeAPICallback() {
        // Reports whether the fragment is still attached to an activity.
        return isAdded();
    }
}
