/*
 * Declares the callbacks that a form-list view sends to its host: taps, selections and long
 * presses on list entries, field focus and editing changes, address-selection outcomes and
 * missing-field refresh requests.
 */
package com.quatalor.embedded;

import com.quatalor.browsersdk.model.ExtensionDataObject;

public interface FillrFormListListener {
    void onArrayClicked(ExtensionDataObject arrayListener);
	void onArraySelected();
	void userEditingField(boolean isFocused, boolean isFormFieldHasFilledText);
	void onDoneClicked(ExtensionDataObject list);
    void onTitleLongPress(ExtensionDataObject list);
    void onFocusChanged();
    void onAddressSelectionCanceled(ExtensionDataObject list);
    void onAddressSelectionFinished(ExtensionDataObject list);
    void updateMissingFormFields();
}
