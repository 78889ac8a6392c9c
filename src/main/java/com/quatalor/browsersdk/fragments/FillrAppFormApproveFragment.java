/*
 * Extends the form-approve fragment so that storing a history object also persists the mapped
 * values through DAOUtilityORMSupport, after the parent's own handling.
 */
package com.quatalor.browsersdk.fragments;

import com.quatalor.core.model.DAOUtilityORMSupport;

import java.util.Map;

public class FillrAppFormApproveFragment extends FillrFormApproveFragment {

    @Override
    protected void storeHistoryObject(Map<String, String> mappedVals) {
        super.storeHistoryObject(mappedVals);
        DAOUtilityORMSupport.storeHistoryObject(getActivity(), mappedVals);
    }

}
