package com.quatalor.browsersdk.adapters;

/**
 * Request codes for activity results; each value must differ so a result can be matched to its
 * request.
 */
public interface FillrAdapterRefreshCode {

    /**
     * Request code for filling a form from the adapter.
     */
    int ADAPTER_FILLFORM_CODE = 65001;

    /**
     * Request code to add or edit an entry from the list view adapter.
     */
    int ADAPTER_EDIT_REFRESH_CODE = 65002;

    /**
     * Request code used when the incomplete activity is launched from the list view.
     */
    int ADAPTER_INCOMPLETE_REFRESH_CODE = 65004;
}
