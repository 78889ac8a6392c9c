/*
 * Builds and drives an expandable profile-editing list inside a LinearLayout. Each group element
 * with children becomes a title row that expands into editable child rows, and every other element
 * becomes a single row. Edits come in through focus changes and picker dialogs and are written to
 * the profile store. The store is then re-read to refresh title summaries, send analytics events
 * and notify the form-list listener. Clicks, focus and next-field navigation share the title and
 * child view maps, the expanded flags, the current selection and the current editing element.
 * inflateGroupAndChildElements must run before any expand, selection or navigation call, because
 * those calls index into the views and group list it sets up.
 */
package com.quatalor.browsersdk.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatalor.analytics.AnalyticsEvent;
import com.quatalor.browsersdk.dialog.AddressSelectionDialog;
import com.quatalor.browsersdk.dialog.InputFragmentDialog;
import com.quatalor.browsersdk.fragments.FillrBSDKBaseFragment;
import com.quatalor.browsersdk.model.ExtensionDataObject;
import com.quatalor.core.BuildConfig;
import com.quatalor.core.ErrorReportHandler;
import com.quatalor.core.FillrBaseUIEventListener;
import com.quatalor.core.R;
import com.quatalor.core.analytics.FillrAnalyticsServiceBuilder;
import com.quatalor.core.utilities.ConnectionUtil;
import com.quatalor.core.utilities.FontUtility;
import com.quatalor.core.utilities.GeneralUtilities;
import com.quatalor.core.utilities.SchemaTranslation;
import com.quatalor.embedded.FillrFormListListener;
import com.quatalor.profile.AddressUtility;
import com.quatalor.profile.adapter.HelperElement;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.nordedex.ProfileStore_;
import net.nordedex.helper.CalendarConverter;
import net.nordedex.helper.ImageResourceLoader;
import net.nordedex.helper.Utils;
import net.nordedex.schema.Element;
import net.nordedex.schema.ElementType;
import net.nordedex.schema.ProfileManager;
import net.nordedex.schema.Schema;
import net.nordedex.schema.Schema_;

public class DataAdapter extends FillrBaseAdapter implements View.OnClickListener {
	public static final int ADAPTER_ARRAY_REFRESH_CODE = 10;
	/**
	 * Static counter shared by every instance of this adapter. Each child row's EditText takes the
	 * next value as its view id, so ids keep growing across inflations and adapters. setSubTitle
	 * finds the previous row's field by the id one below the current value.
	 */
	private static int count = 1;
	/**
	 * Path keys of elements reported as missing, mapped to their elements. The map is only read
	 * while highlightMissingFields is true, and both are set together through
	 * setHighlightMissingFields.
	 */
	private HashMap<String, Element> missingFields;
	public int level = 0, requiredCount = 0;
	private Schema schema;
	private LayoutInflater mLayoutInflater = null;
	private ProfileManager profileManager = null;
	private FillrBSDKBaseFragment mHostingFragment = null;
	/**
	 * The one dialog fragment this adapter shows at a time, either the input picker or the address
	 * selection dialog. launchPicker builds a new one only when none is visible, and isHostVisible
	 * requires it to be non-null before showing.
	 */
	private DialogFragment frag = null;
	/**
	 * Group list from the last inflation. A position in this list is the integer tag on a title
	 * view and the key into allTitleViews, allChildViews and isExpanded.
	 */
	private List<ExtensionDataObject> groupElements = null;
	/**
	 * Row being edited through a picker or keyboard navigation. moveToNextField reads its group
	 * and child positions to pick the next field, and sets it back to null after the last one.
	 */
	private HelperElement currentElement = null;
	private LinearLayout parentContainer = null;
	/**
	 * Title rows keyed by group position. A leaf element's single row is also stored here, but
	 * only when no title already exists at that position.
	 */
	private SparseArray<View> allTitleViews = new SparseArray<>();
	/**
	 * For each group position, a map from child index to the inflated subtitle row. It is filled
	 * when a group expands and read by keyboard navigation and by the credit card icon update.
	 */
	private SparseArray<HashMap<Integer, View>> allChildViews = new SparseArray<>();
	/**
	 * A position with no entry counts as collapsed; processGroupClick stores true on the first
	 * click and flips the value after that.
	 */
	private HashMap<Integer, Boolean> isExpanded = new HashMap<>(); //true of false depending ion whether the user has expanded the title
	/**
	 * In selection mode each title shows a tick. Collapsed address titles open the address flow
	 * instead of expanding, and titles get "use your" or "add a" wording.
	 */
	private boolean isInSelectionMode = false;
	/**
	 * mIsInFinalScreen renders each title as a read-only summary field. shouldMoveNext is set when
	 * a picker is launched or an inline field gets focus, and moveToNextField advances only while
	 * it is true.
	 */
	private boolean mIsInFinalScreen = false, shouldMoveNext;
	/**
	 * Index into groupElements of the selected group. It drives the tick state in
	 * updateClickedView and the result of getCurrentSelection, which is the only place that checks
	 * it against the list size.
	 */
	private int mCurrentSelection = 0;
	private FillrFormListListener fillrFormListListener = null;
	/**
	 * Request code given to dialogs as their target request code. It is also compared with the
	 * edit refresh code so that a click on an already expanded group leaves it open.
	 */
	private int refreshCode = -1;
	private boolean highlightMissingFields = false;
	/**
	 * Sends a tap on a row to the picker only for fields that are not edited inline; inline fields
	 * are left to the keyboard.
	 */
	private View.OnClickListener onEditTextClicked = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (view.getTag() instanceof HelperElement) {
				HelperElement tag = (HelperElement) view.getTag();
				Element element = tag.getElement();
				if (element != null) {
					ElementType elementType = schema.getElementType(element);
					if (!ElementType.isInlineEditingField(elementType)) {
						DataAdapter.this.onClick(view);
					}
				}
			}
		}
	};
	private ProfileStore_ profileStore = null;
	/**
	 * On focus loss, commits the typed value to the element and the store, then refreshes the
	 * title, notifies the listener and records analytics. On focus gain, opens the picker for
	 * picker-based fields, or limits length and restores the stored value for masked fields. The
	 * listener is told about the focus change in both cases.
	 */
	private View.OnFocusChangeListener onFocusReceived = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View view, boolean isFocussed) {
			boolean isInlineEditing = false;
			currentEditingTextView = (EditText) view;
			if (view instanceof EditText) {
				if (view.getTag() instanceof HelperElement) {
					maskValue((EditText) view, null, null);
					EditText editText = (EditText) view;
					HelperElement h = (HelperElement) editText.getTag();
					String pathKey = h.getElement().getPathKey();
					String data = editText.getText().toString();
					if (editText instanceof MaterialEditText) {
						// When missing fields are highlighted, the floating label is left to
						// setInputFieldProperties, which styles the field together with its
						// missing state.
						if(!highlightMissingFields){
							setFloatingText((MaterialEditText) editText, data);
						}
					}
					// The element keeps the typed text, so navigation and the missing-field checks
					// see it before the store is updated.
					h.getElement().setElementValue(data);
					boolean hasData = data != null && data.length() > 0;
					String displayName = h.getElement().getDisplayName();
					if (view instanceof MaterialEditText) {
						((MaterialEditText) view).setFloatingLabelText(displayName);
					}
					if (!isFocussed) {  //editing complete
						// The stored value is read before the new one is written, so
						// trackProfileChange can compare the old value with the new one.
						String existingData = "";
						if (pathKey != null) {
							existingData = profileStore.getData(pathKey);
						}
						// Only a non-empty entry triggers the listener to recompute missing fields
						// and restyles the row. An emptied field keeps whatever highlight it
						// already had.
						if(highlightMissingFields && fillrFormListListener != null){
						    if(hasData) {
                                fillrFormListListener.updateMissingFormFields();
                                boolean showAsMissingField = getMissingFieldLabel(h.getElement(), data);
                                mPlumbing.setInputFieldProperties(h.getElement(), editText, data, showAsMissingField);
                            }
						}
						// Non-recursive elements are not written to the store here; only their
						// element value is updated above.
						if (!h.getElement().isNonRecursiveType()) {
							profileStore.setData(pathKey, data);
							// After storing, the title summary is rebuilt from the store, so a
							// collapsed group shows the new value. Group positions beyond the
							// number of titles are skipped.
							profileStore.store();
							ExtensionDataObject titleGroup = groupElements.get(h.getGroupPos());
							if (titleGroup.getElement().hasChildElements()) {
								int groupPosition = h.getGroupPos();
								if (groupPosition < allTitleViews.size()) {
									View titleView = allTitleViews.get(groupPosition);
									setTitle(titleView, titleGroup.getElement(), titleGroup.getNamespace(), h.getGroupPos());
									// After a card number edit, the field's left icon is refreshed
									// from the card type stored for the group.
									if (h.getElement().isCreditcardNumber()) {
										setCreditCardImage(currentEditingTextView, titleGroup.getElement());
									}
								}
							}
						}
						// Both calls happen on every focus loss. trackProfileChange decides
						// whether any analytics event is sent.
						notifyFieldCountChange();
						trackProfileChange(pathKey, data, hasData, existingData);
					} else {
						// Focus gained. Picker-based fields open their picker only when the
						// hosting fragment is visible and its current fragment has the same tag as
						// the host, so a fragment in the background does not open dialogs.
						isInlineEditing = ElementType.isInlineEditingField(schema.getElementType(h.getElement()));
						if (!isInlineEditing) {
							if (mHostingFragment instanceof FillrBSDKBaseFragment) {
								if (mHostingFragment.isVisible()) {
									if (mHostingFragment.getCurrentFragment().getTag().equals(mHostingFragment.getTag())) {
										onClick(view);
									}
								}
							}
						}
						// The stored value is cut to the element's maximum length, and a length
						// filter caps typing. For example, a maximum of 4 with "123456" stored
						// gives "1234". A maximum of -1 means no limit is applied.
						String existingData = profileStore.getData(h.getElement().getPathKey());
						if (h.getElement().getMaxLength() != -1) {
							InputFilter[] filterArray = new InputFilter[1];
							filterArray[0] = new InputFilter.LengthFilter(h.getElement().getMaxLength());
							((EditText) view).setFilters(filterArray);
							if (existingData != null && existingData.length() > h.getElement().getMaxLength()) {
								existingData = existingData.substring(0, h.getElement().getMaxLength());
							}
						}
						if (data != null) {
							// Only masked elements get their stored value written back on focus.
							// Path keys starting with "Password" switch to password input, and the
							// regular font is applied again after the input type change.
							if (h.getElement().getMaskingValue() != -99) {
								if (h.getElement().getPathKey().startsWith("Password")) {
									((EditText) view).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
									FontUtility.getInstance().setCustomFont(mActivity, FontUtility.FONT_TYPE.ROBOTO_REGULAR, false, ((EditText) view));
								}
								((EditText) view).setText(existingData);
							}
						}
					}
				}
			}
			// isInlineEditing stays false on focus loss, so the listener only sees true while an
			// inline field is gaining focus.
			if (fillrFormListListener != null) {
				fillrFormListListener.userEditingField(isFocussed, isInlineEditing);
			}
		}
	};
	private AdapterPlumbing mPlumbing = null;
	private boolean mShouldExpand = false; //this variable should be true when we call expandUsingElementPath method
	/**
	 * Title click. In selection mode the tapped group becomes the selection and its tick is
	 * updated. A group with data is reported as selected when a listener exists. Otherwise a
	 * collapsed address group opens the address dialog, and any other group toggles. Outside
	 * selection mode the click always toggles expansion.
	 */
	private View.OnClickListener onGroupClicked = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (isInSelectionMode && view.getTag() instanceof Integer) {
				int selectedIndex = (int) view.getTag();
				mCurrentSelection = selectedIndex;
				updateClickedView();
				ExtensionDataObject extensionDataObject = groupElements.get(selectedIndex);
				Element groupElement = extensionDataObject.getElement();
				boolean hasData = profileManager.hasData(profileStore, groupElement);
				//check if group is expanded.
				boolean isGroupExpanded = isGroupExpanded(selectedIndex);
				if (fillrFormListListener != null && hasData) {
					fillrFormListListener.onArraySelected();
				} else {
					//check if it is address and is expanded. If is it expanded directly start the edittexts. If not open the dialog.
					boolean isAddressInNotExpandedState = groupElement.isAddress() && !isGroupExpanded;
					if (isAddressInNotExpandedState) {
					    showAddressSelectionDialog(groupElement);
					}else {
						expandTitleAndAddViews(view);
					}
				}
			} else {
				expandTitleAndAddViews(view);
			}
		}
	};
	/**
	 * Selects the tagged group, refreshes the ticks and reports the selection; no expansion
	 * happens.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			mCurrentSelection = (int) view.getTag();
			updateClickedView();
			if (fillrFormListListener != null) {
				fillrFormListListener.onArraySelected();
			}
		}
	};
	/**
	 * Edit icon and tick taps go straight to the expand or collapse path and skip the selection
	 * handling in onGroupClicked.
	 */
	private View.OnClickListener onEditIconClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			expandTitleAndAddViews(v);
		}
	};

	/**
	 * The request code becomes refreshCode for every dialog this adapter opens. The schema and
	 * store are fetched through their getInstance_ accessors, and the store uses the hosting
	 * fragment's context, so the fragment must already be attached.
	 */
	public DataAdapter(Activity activity, FillrBSDKBaseFragment hostingFragment, int requestCode) {
		super();
		mActivity = activity;
		mLayoutInflater = mActivity.getLayoutInflater();
		schema = Schema_.getInstance_(activity);
		mHostingFragment = hostingFragment;
		refreshCode = requestCode;
		profileStore = ProfileStore_.getInstance_(mHostingFragment.getContext());
		profileManager = new ProfileManager(profileStore);
		mPlumbing = new AdapterPlumbing(activity);
	}

	/**
	 * Builds an address helper for one address element. The hosting fragment is passed as its UI
	 * listener only if it implements that interface; otherwise null is passed.
	 */
	private AddressUtility utilityForAddress(Element addressElement) {
		AddressUtility addressUtility = new AddressUtility(mHostingFragment.getActivity(), profileStore);
		FillrBaseUIEventListener listener = null;
		if (mHostingFragment instanceof FillrBaseUIEventListener) {
			listener = (FillrBaseUIEventListener) mHostingFragment;
		}
		addressUtility.setAddressElement(addressElement);
		addressUtility.setFillrBaseUIEventListener(listener);

		return addressUtility;
	}

	/**
	 * Records "SAVE NEW DATA" when a blank or absent old value gets data, and "EDIT" when an
	 * existing old value differs. For example, "" to "abc" saves, "abc" to "abd" edits, "abc" to
	 * "abc" records nothing, and null to "" records nothing.
	 */
	private void trackProfileChange(String pathKey, String data, boolean hasData, String existingData) {
		if (pathKey != null) {
			if ((existingData == null || existingData.trim().length() == 0) && hasData) {
				profileAnalyticsEvent(pathKey, "SAVE NEW DATA");
			} else {
				if (existingData != null && !existingData.equals(data)) {
					profileAnalyticsEvent(pathKey, "EDIT");
				}
			}
		}
	}

	/**
	 * Lets the listener react to a finished edit, for example by recounting filled fields.
	 */
	private void notifyFieldCountChange() {
		if (fillrFormListListener != null) {
			fillrFormListListener.onFocusChanged();
		}
	}

	/**
	 * Every event uses the fixed profile screen and category. The label is the element's path key
	 * and the action says whether data was saved or edited.
	 */
	private void profileAnalyticsEvent(String label, String action) {
		AnalyticsEvent event = new AnalyticsEvent();
		event.setScreen("Profile Details View");
		event.setCategory("FILLEXT_PROFILE");
		event.setAction(action);
		event.setLabel(label);
		event.setEmbeddedSdkVersion(BuildConfig.VERSION_NAME);
		FillrAnalyticsServiceBuilder.build().sendEvent(mHostingFragment.getActivity(), event);
	}

	public void setFillrFormListListener(FillrFormListListener fillrFormListListener) {
		this.fillrFormListListener = fillrFormListListener;
	}

	/**
	 * Collapses every title except the selected one. Each is marked not expanded, its summary is
	 * restored and rebuilt from the store, and its child rows are removed, so only one group stays
	 * open.
	 */
	private void removeOtherChildViewsOnExpand(int selectedIndex) {
		for (int i = 0; i < allTitleViews.size(); i++) {
			View titleView = allTitleViews.get(i);
			if (titleView != null && titleView.getTag() != null && titleView.getTag() instanceof Integer) {
				int groupPos = (int) titleView.getTag();
				if (groupPos != selectedIndex) {
					isExpanded.put(groupPos, false);
					showTitleView(titleView);
					ExtensionDataObject extensionDataObject = groupElements.get(groupPos);
					setTitle(titleView, extensionDataObject.getElement(), extensionDataObject.getNamespace(), groupPos);
					removeAllChildViews(titleView);
				}
			}
		}
	}

	/**
	 * Indexes outside the range of inflated titles are ignored.
	 */
	public void expandGroup(int index) {
		if (index >= 0 && index < allTitleViews.size()) {
			View titleView = allTitleViews.get(index);
			expandAndOpenKeyboard(index, titleView);
		}
	}

	/**
	 * With a network connection and Play Services available, the address selection dialog is
	 * created and shown against the hosting fragment, but only while the host is visible.
	 * Otherwise the element goes to the host's manual entry, if the host implements the UI
	 * listener.
	 */
	public void showAddressSelectionDialog(Element groupElement) {
		if (ConnectionUtil.isConnected(mActivity) && GeneralUtilities.isGooglePlayServiceEnabled(mActivity)) {
			frag = getAddressSelectionDialog(mActivity, groupElement);
			if (isHostVisible()) {
				frag.setTargetFragment(mHostingFragment, refreshCode);
				frag.show(mHostingFragment.getFragmentManager(), "inputdialog");
			}
		} else {
			if (mHostingFragment instanceof FillrBaseUIEventListener) {
				((FillrBaseUIEventListener) mHostingFragment).onManualEntry(groupElement);
			}
		}
	}

	private void expandTitleAndAddViews(View view) {
		// Only views tagged with an Integer group position take part; any other tag is ignored.
		if (view.getTag() instanceof Integer) {
			int groupPosition = (int) view.getTag(); //clicked title's position
			boolean isGroupExpanded = isGroupExpanded(groupPosition);
			// When refreshCode is ADAPTER_EDIT_REFRESH_CODE and the group is already expanded, the click is ignored
			// and the group stays open.
			boolean shouldPerformFirstExpand = (FillrAdapterRefreshCode.ADAPTER_EDIT_REFRESH_CODE == refreshCode) && isGroupExpanded;
			// This local count shadows the static id counter and holds the number of title rows.
			int count = allTitleViews.size(); // number of group titles
			if (!shouldPerformFirstExpand && groupPosition < count) {
				View titleView = allTitleViews.get(groupPosition); //clicked title's view
				mCurrentSelection = groupPosition;
				if (groupPosition < groupElements.size()) {
					ExtensionDataObject groupObject = groupElements.get(groupPosition);
					Element groupElement = groupObject.getElement();
					// On the final screen with a listener, array field elements under an array
					// parent, and all address groups, are handed to the listener instead of
					// expanding.
					if (groupElement != null && mIsInFinalScreen && fillrFormListListener != null) {
						//check if clicked element is an array.
						//if it is an array invoke onArrayClicked callback.
						//if it is not an array expand the view.
						Element parentElement = schema.getElement(groupElement.getParentPathKey());
						boolean shouldTriggerCallBack = (parentElement.isArrayElement() && groupElement.isFieldArray()) ||
								groupElement.isAddress();
						if (shouldTriggerCallBack) {
							fillrFormListListener.onArrayClicked(groupElements.get(groupPosition));
							return;
						}
					} else {
						// In selection mode, a collapsed address that was not opened through
						// expandUsingElementPath never expands here. The listener is notified
						// first. If the address array already has data and the host is a UI
						// listener, the manual address flow starts; otherwise the address
						// selection dialog opens.
						if (isInSelectionMode(isGroupExpanded, groupElement)) {
							if (fillrFormListListener != null) {
								//if some change is happening based on user click
								//notify UI about the change.
								fillrFormListListener.onArrayClicked(groupElements.get(groupPosition));
							}
							if (profileManager.arrayHasData(profileStore, groupElement)) {
								if (mHostingFragment instanceof FillrBaseUIEventListener) {
									//user chosed to update his address
									//start address flow
									AddressUtility utility = utilityForAddress(groupElement);
									utility.onManualEntry();
									return;
								}
							}
							showAddressSelectionDialog(groupElement);
							return;
						} else {
							// In every other case the listener hears about the click only when the
							// group is about to expand.
							if (!isGroupExpanded) {
								if (fillrFormListListener != null) {
									//if some change is happening based on user click
									//notify UI about the change.
									fillrFormListListener.onArrayClicked(groupElements.get(groupPosition));
								}
							}
						}
					}
					// Cleared before toggling, so the next tap goes through the selection checks
					// again.
					mShouldExpand = false;
					processGroupClick(titleView, groupPosition, groupElement);
				}
			}
		}
	}

	/**
	 * @param isGroupExpanded true if the address group is expanded
	 * @param groupElement    address element
	 * @return true if in selection mode and not in expanding mode
	 */
	private boolean isInSelectionMode(boolean isGroupExpanded, Element groupElement) {
		// mShouldExpand lets expandUsingElementPath open an address group directly instead of
		// going to the address dialog.
		return isInSelectionMode
				&& (groupElement != null)
				&& groupElement.isAddress() && !isGroupExpanded && !mShouldExpand;
	}

	/**
	 * Layouts without the edit icon are left unchanged.
	 */
	private void setEditButtonVisibility(View view, int visibility) {
		ImageView imageView = (ImageView) view.findViewById(R.id.com_quatalor_ic_edit);
		if (imageView != null) {
			imageView.setVisibility(visibility);
		}
	}

	private boolean isGroupExpanded(final int groupPosition) { //clicked title's position
		boolean isGroupExpanded = false;
		Boolean isExpandedInterim = isExpanded.get(groupPosition);
		if (isExpandedInterim != null) {
			isGroupExpanded = isExpandedInterim;
		}
		return isGroupExpanded;
	}

	/**
	 * First click on a position expands it (no entry becomes true), and later clicks flip the
	 * stored flag. Expanding inflates the child rows, then hides the summary, the card image and
	 * the keyboard. Collapsing restores the summary, removes the child rows, hides the paste
	 * button and shows the edit icon. Other groups are then collapsed and the ticks refreshed.
	 */
	private void processGroupClick(View titleView, int groupPosition, Element groupElement) { //clicked title's view
		Boolean isGroupExpanded = null;
		Boolean isExpandedInterim = isExpanded.get(groupPosition);
		if (isExpandedInterim != null) {
			isGroupExpanded = !isExpandedInterim;
			isExpanded.put(groupPosition, isGroupExpanded);
		} else {
			isGroupExpanded = true;
			isExpanded.put(groupPosition, isGroupExpanded);
		}
		if (isGroupExpanded) {

			handleOnTitleClicked(groupElement, titleView, groupPosition);
			hideTitleView(titleView, groupElement);
		} else {
			showTitleView(titleView);
			removeAllChildViews(titleView);
			final ImageView addressImageView = ((ImageView) titleView.findViewById(R.id.paste_from_btn));
			addressImageView.setVisibility(View.GONE);
			setEditButtonVisibility(titleView, View.VISIBLE);
		}
		removeOtherChildViewsOnExpand(groupPosition);

		updateClickedView();
	}

	public void inflateGroupAndChildElements(List<ExtensionDataObject> dataObjects, ExtensionDataObject elementToBeExpanded,
											 LinearLayout layout) {
		//drop the views of a previous inflation
		allTitleViews.clear();
		allChildViews.clear();
		parentContainer = layout;
		groupElements = dataObjects;
		// The group whose path key matches the element to expand becomes the selection. If several
		// match, the last one wins.
		if (elementToBeExpanded != null) {
			for (ExtensionDataObject extensionDataObject : groupElements) {
				if (extensionDataObject.getElement().getPathKey().equals(elementToBeExpanded.getElement().getPathKey())) {
					mCurrentSelection = groupElements.indexOf(extensionDataObject);
				}
			}
		}
		layout.removeAllViews();

		for (int i = 0; i < groupElements.size(); i++) {
			ExtensionDataObject dataObject = groupElements.get(i);
			if (dataObject != null) {
				Element groupElement = dataObject.getElement();
				// Groups with children that are not non-recursive get a title row tagged with the
				// group index on both the row and its field container. Every other element gets
				// one row with child index -1.
				if (groupElement != null && groupElement.hasChildElements() && !groupElement.isNonRecursiveType()) {
					LinearLayout title = (LinearLayout) mLayoutInflater.inflate(R.layout.com_quatalor_row_title, null);
					RelativeLayout containerView = (RelativeLayout) title.findViewById(R.id.rlEdittextContainer);
					title.setTag(i);
					containerView.setTag(i);

					layout.addView(title);

					setTitle(title, groupElement, dataObject.getNamespace(), i);
					allTitleViews.put(i, title);
					title.setOnClickListener(onGroupClicked);
					// A long press reports the group to the listener; returning false leaves the
					// long press unconsumed.
					title.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							if (v.getTag() instanceof Integer) {
								int selIndex = (int) v.getTag();
								if (selIndex < allTitleViews.size()) {
									if (selIndex < groupElements.size() && fillrFormListListener != null) {
										fillrFormListListener.onTitleLongPress(groupElements.get(selIndex));
									}
								}
							}
							return false;
						}
					});
					containerView.setOnClickListener(onGroupClicked);
					setCopyAddressFunction(groupElement, i, title);
				} else {
					addChildViewToParentContainer(layout, groupElement, i, -1);
				}
			}
		}
	}

	/**
	 * Only address groups get the paste button. It lists the other groups that have data. Picking
	 * one copies its values into this group, rebuilds the title and re-adds every child row.
	 */
	private void setCopyAddressFunction(final Element groupElement, final int titlesPos, final LinearLayout title) {
		if (groupElement != null && groupElement.isAddress()) {
			ImageView addressImageView = ((ImageView) title.findViewById(R.id.paste_from_btn));
			addressImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final ArrayList<Element> otherFields = elementsToCopy(titlesPos);
					AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
					builder.setTitle(mActivity.getString(R.string.f_copy, groupElement.getDisplayName()));
					String[] otherFieldsNames = new String[otherFields.size()];
					for (int i = 0; i < otherFieldsNames.length; i++) {
						Element element = otherFields.get(i);
						if (element.isFieldArray()) {
							// Array fields are listed with a 1-based number, so position 0 appears
							// as the display name followed by " 1".
							otherFieldsNames[i] = element.getDisplayName() + " " + (element.getPosition() + 1);
						} else {
							otherFieldsNames[i] = element.getDisplayName();
						}
					}
					builder.setItems(otherFieldsNames, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Element selectedSchemaNamespace = otherFields.get(which);
							// The copy writes straight to the store, and the title and child rows
							// are then rebuilt so they show the copied values.
							copyChildrenElementsValueRecursively(groupElement, selectedSchemaNamespace);
							setTitle(title, groupElement, null, titlesPos);
							removeAllChildViews(title);
							if (title != null && title.getTag() instanceof Integer) {
								int groupPos = (int) title.getTag();
								// Unlike handleOnTitleClicked, this loop skips no child, so a card
								// type child would get a row here.
								for (int i = 0; i < groupElement.getChildrenCount(); i++) {
									Element child = groupElement.getChildElementAt(i);
									LinearLayout groupView = (LinearLayout) title.findViewById(R.id.groupView);
									addChildViewToParentContainer(groupView, child, groupPos, i);
								}
							}
						}
					});
					builder.setNegativeButton(mActivity.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Do nothing
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				}
			});
		}
	}

	/**
	 * Candidates for copying are all groups other than the given position whose hierarchy
	 * traversal yields at least one entry.
	 */
	private ArrayList<Element> elementsToCopy(int groupPos) {
		ArrayList<Element> elements = new ArrayList<>();
		for (int i = 0; i < groupElements.size(); i++) {
			if (i == groupPos) {
				continue;
			}
			Element element = groupElements.get(i).getElement();
			List<String> groupKeyNames = new ArrayList<>();
			mPlumbing.travelThroughElementHierarchy(element, groupKeyNames, false);
			if (groupKeyNames.size() > 0) {
				elements.add(element);
			}
		}
		return elements;
	}

	/**
	 * Copies the value at this level, or deletes the target's value when the source has none, then
	 * recurses into children matched by element name. For example, with source children Street and
	 * City and target children Street, City and Zip, the Zip value is left as it was.
	 */
	private void copyChildrenElementsValueRecursively(Element toBeCopiedTo, Element toBeCopiedFrom) {
		String dataFrom = profileStore.getData(toBeCopiedFrom.getPathKey());
		if (dataFrom != null) {
			profileStore.setData(toBeCopiedTo.getPathKey(), dataFrom);
		} else {
			profileStore.deleteData(toBeCopiedTo.getPathKey());
		}
		if (toBeCopiedTo.hasChildElements() && toBeCopiedFrom.hasChildElements()) {
			for (Element element : toBeCopiedTo.getChildElements()) {
				String elementName = element.getElementName();
				for (Element elementFrom : toBeCopiedFrom.getChildElements()) {
					if (elementName.equals(elementFrom.getElementName())) {
						copyChildrenElementsValueRecursively(element, elementFrom);
					}
				}
			}
		}
	}

	/**
	 * The summary is collapsed to zero height as well as made invisible, so the expanded title
	 * takes no extra space.
	 */
	private void hideTitleView(View view, Element element) {
		TextView txtViewSubTitle = (TextView) view.findViewById(R.id.txtvalue);
		ImageView imagePreview = (ImageView) view.findViewById(R.id.img_logo);
		if (txtViewSubTitle != null) {
			int paddingTop = (int) Utils.dp2px(mActivity.getResources(), 0);
			txtViewSubTitle.setVisibility(View.INVISIBLE);
			txtViewSubTitle.setHeight(paddingTop);
		}
		if (imagePreview != null) {
		    imagePreview.setVisibility(View.INVISIBLE);
        }
		GeneralUtilities.hideKeyboard(mActivity);
	}

	/**
	 * Undoes hideTitleView, giving the summary a height of 25dp again.
	 */
	private void showTitleView(View view) {
		TextView txtViewSubTitle = (TextView) view.findViewById(R.id.txtvalue);
		ImageView imgView = (ImageView) view.findViewById(R.id.img_logo);
		if(imgView != null){
			imgView.setVisibility(View.VISIBLE);
		}
		if (txtViewSubTitle != null) {
			int paddingTop = (int) Utils.dp2px(mActivity.getResources(), 25);
			txtViewSubTitle.setHeight(paddingTop);
			txtViewSubTitle.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * This method finds the view where we can inflate new editTexts and textBoxes
	 * as well as inflating them into the view
	 *
	 * @param groupElement the element that is parent to the child UI elements that will be inflated
	 * @param titleView    the parent UI element to which the UI element will be added
	 * @param groupPos     the position of the group.
	 */
	private void handleOnTitleClicked(Element groupElement, View titleView, int groupPos) {
		// Array elements get no child rows here. For credit card children, the one whose path key
		// ends in ".Type" is skipped.
		if (groupElement != null && !groupElement.isArrayElement()) {
			int count = groupElement.getChildrenCount();
			// Inflating the child elements and adding them to the content view
			for (int i = 0; i < count; i++) {
				Element childElement = groupElement.getChildElementAt(i);
				boolean isCard = childElement.isCreditcard();
				if (!isCard || !childElement.getPathKey().endsWith(".Type")) {
					LinearLayout container = (LinearLayout) titleView.findViewById(R.id.groupView);
					addChildViewToParentContainer(container, childElement, groupPos, i);
				}
			}
		}
	}

	private void removeAllChildViews(View view) {
		if (view != null) {
			LinearLayout groupView = (LinearLayout) view.findViewById(R.id.groupView);
			if (groupView != null) {
				groupView.removeAllViews();
			}
		}
	}

	/**
	 * Each row is appended before setSubTitle runs, so the row just before it is the
	 * second-to-last child of the container, or null when it is the first.
	 */
	private void addChildViewToParentContainer(LinearLayout containerView, Element groupElement, int groupIndex, int childIndex) {
		View subTitle = mLayoutInflater.inflate(R.layout.com_quatalor_row_subtitle, null);
		containerView.addView(subTitle);
		// Child index -1 marks a row inflated for a leaf group. It becomes that position's title
		// only when no title exists there.
		if (childIndex == -1) {
			View titleView = allTitleViews.get(groupIndex);
			if (titleView == null) {
				allTitleViews.put(groupIndex, subTitle);
			}
		} else {
			HashMap<Integer, View> childView = allChildViews.get(groupIndex);

			if (childView == null) {
				childView = new HashMap<Integer, View>();
				childView.put(childIndex, subTitle);
				allChildViews.put(groupIndex, childView);
			} else {
				childView.put(childIndex, subTitle);
				allChildViews.put(groupIndex, childView);
			}
		}
		setSubTitle(subTitle, groupElement, containerView.getChildCount() > 1 ? containerView.getChildAt(containerView.getChildCount() - 2) : null, groupIndex, childIndex);
	}

	private void hideTitleHeader(View view) {

		TextView txtViewTitle = (TextView) view.findViewById(R.id.txtField);

		View subHeader = view.findViewById(R.id.title_subheader);
		View headerField = view.findViewById(R.id.headerField);

		subHeader.setVisibility(View.GONE);
		txtViewTitle.setVisibility(View.GONE);
		headerField.setVisibility(View.GONE);
	}

	/**
	 * Gets the credit card type stored in the profile and sets the matching image as the left
	 * compound drawable of the text view
	 *
	 * @param target  is the EditText used to display credit card details
	 * @param element is the credit card element or one of its children
	 */
	private void setCreditCardImage(EditText target, Element element) {
		// The icon is set only for a non-empty stored type that maps to a non-zero drawable id.
		String cardType = getCreditCardTypeFromElement(element);

		if (cardType != null && !cardType.isEmpty()) {
		    if(ImageResourceLoader.getTinyImageResourceIdForCreditCardType(cardType) != 0) {
		        Drawable drawable = mActivity.getResources().getDrawable(ImageResourceLoader.getTinyImageResourceIdForCreditCardType(cardType));
		        drawable.setBounds(0, 0, (int) Utils.convertPixelsToDp(20, mActivity), (int) Utils.convertPixelsToDp(10, mActivity));
		        target.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            }
		}
	}

	/**
	 * For a card path key, returns the stored value of the element itself when it is the ".Type"
	 * field, otherwise that of its first child ending in ".Type". Returns null for non-card
	 * elements.
	 */
	private String getCreditCardTypeFromElement(Element element) {
		if (element != null && element.getPathKey().contains("CreditCards.CreditCard")) {
			if (element.getPathKey().endsWith(".Type")) {
				return profileStore.getData(element.getPathKey());
			} else {
				for (Element e : element.getChildElements()) {
					if (e.getPathKey().endsWith(".Type")) {
						return profileStore.getData(e.getPathKey());
					}
				}
			}
		}

		return null;
	}

	/**
	 * Every control in the title is re-tagged with the group position on each call, so the click
	 * listeners can find the group again after the title is rebuilt.
	 */
	private void setTitle(View titleView, Element groupElement, String namespace, int groupPos) { //clicked title's view
		TextView txtViewTitle = (TextView) titleView.findViewById(R.id.txtField);
		TextView txtViewSubTitle = (TextView) titleView.findViewById(R.id.txtvalue);
		ImageView img = (ImageView) titleView.findViewById(R.id.img_logo);
		CheckBox tickImageView = (CheckBox) titleView.findViewById(R.id.com_quatalor_id_tick_img);
		ImageButton imageAnim = (ImageButton) titleView.findViewById(R.id.com_quatalor_ic_edit);
		RelativeLayout selectedTickRelativeLayout = (RelativeLayout) titleView.findViewById(R.id.com_quatalor_id_tick);
		MaterialEditText materialEditText = null;
		LinearLayout changeButtonLayout = null;
		// On the final screen the header is hidden, and a read-only field (input type TYPE_NULL)
		// serves as the clickable summary for the group.
		if (mIsInFinalScreen) {
			hideTitleHeader(titleView);
			RelativeLayout containerView = (RelativeLayout) titleView.findViewById(R.id.rlEdittextContainer);
			changeButtonLayout = (LinearLayout) titleView.findViewById(R.id.ll_change);
			materialEditText = (MaterialEditText) containerView.findViewById(R.id.final_txtField2);
			containerView.setVisibility(View.VISIBLE);
			materialEditText.setInputType(InputType.TYPE_NULL);
			materialEditText.setTag(groupPos);
			materialEditText.setOnClickListener(onGroupClicked);
			setCreditCardImage(materialEditText, groupElement);
			materialEditText.setSelection(0);
		}

		// The tick is only ever checked here for the current selection; unchecking the others is
		// left to updateClickedView.
		if (isInSelectionMode) {
			selectedTickRelativeLayout.setVisibility(View.VISIBLE);
			tickImageView.setVisibility(View.GONE);
			if (mCurrentSelection == groupPos) {
				tickImageView.setChecked(true);
			}
			imageAnim.setVisibility(View.VISIBLE);
		} else {
			selectedTickRelativeLayout.setVisibility(View.GONE);
			tickImageView.setVisibility(View.GONE);
		}

		selectedTickRelativeLayout.setOnClickListener(onEditIconClicked);
		tickImageView.setOnClickListener(onEditIconClicked);
		selectedTickRelativeLayout.setTag(groupPos);
		tickImageView.setTag(groupPos);
		imageAnim.setTag(groupPos);
		imageAnim.setOnClickListener(onEditIconClicked);

		String groupName = null;
		ArrayList<String> childPathKeys = new ArrayList<>();
		if (img != null) {
			// A collapsed credit card group shows the icon for its stored card type. If several
			// children end in ".Type", the last one wins.
			if (groupElement.getPathKey().contains("CreditCards.CreditCard") && !isGroupExpanded(groupPos)) {
				String type = null;

				for (Element element : groupElement.getChildElements()) {
					if (element.getPathKey().endsWith(".Type")) {
						type = profileStore.getData(element.getPathKey());
					}
				}
				ImageResourceLoader.setTinyImageResourceIdForCreditCardType(img, type, 0, 0, 2, 0);
				img.setVisibility(View.VISIBLE);
			} else {
				img.setVisibility(View.GONE);
			}
		}

		// A translated namespace name, when there is one, takes priority over the element's
		// display name.
		String groupNamespace = SchemaTranslation.translatedDisplayNameForSchemaNamespace(namespace);
		if (groupNamespace != null) {
			groupName = groupNamespace;
		} else {
			groupName = groupElement.getDisplayName();
		}
		String text = "";
		boolean hasData = profileManager.hasData(profileStore, groupElement);
		// For an address on the final screen, the summary comes from the element hierarchy. With
		// data, the title uses the "choose your" wording and the change button is shown. The
		// namespace name is preferred, falling back to the grandparent element's name.
		if (mIsInFinalScreen && groupElement.isAddress()) {
			ExtensionDataObject extensionDataObject = groupElements.get(groupPos);
			Element grandParentElement = schema.getElement(extensionDataObject.getNamespace());
			mPlumbing.travelThroughElementHierarchy(groupElement, childPathKeys, mIsInFinalScreen);
			text = mPlumbing.convertStringListToString(childPathKeys);
			boolean hasdata = (text != null && text.length() > 0);
			if (hasdata) {

				groupName = mActivity.getString(R.string.choose_your_array, (groupNamespace != null ? groupNamespace : grandParentElement.getDisplayName()));
			} else {
				groupName = (groupNamespace != null ? groupNamespace : grandParentElement.getDisplayName());
			}
			if (hasdata && changeButtonLayout != null && mIsInFinalScreen) {
				changeButtonLayout.setVisibility(View.VISIBLE);
			}
		} else if (mIsInFinalScreen && groupElement.isFieldArray() && !groupElement.isArrayElement()) {
			mPlumbing.travelThroughElementHierarchy(groupElement, childPathKeys, mIsInFinalScreen);
			text = mPlumbing.convertStringListToString(childPathKeys);
			groupName = groupElement.getDisplayName();
			if (text != null && text.length() > 0 && changeButtonLayout != null) {
				changeButtonLayout.setVisibility(View.VISIBLE);
			}
			if (text != null && text.length() > 0) {
				groupName = mActivity.getString(R.string.choose_your_array, groupElement.getDisplayName());
			}
		} else if (isInSelectionMode && groupElement.isAddress()) {
			// Numbered address entries show a 1-based index, so position 2 appears as the name
			// followed by " 3".
			if (groupElement.isFieldArray()) {
				groupName = groupElement.getDisplayName() + " " + (groupElement.getPosition() + 1);
			} else {
				groupName = groupElement.getDisplayName();
			}
			txtViewTitle.setText(String.format("%s%s", hasData ? mActivity.getString(R.string.use_your) : mActivity.getString(R.string.add_a), groupName));
			mPlumbing.travelThroughElementHierarchy(groupElement, childPathKeys, mIsInFinalScreen);
			text = mPlumbing.convertStringListToString(childPathKeys);
		} else {
			// Array entries whose path key carries an index get a 1-based number, and in selection
			// mode a "use your" or "add a" prefix depending on stored data.
			if (groupElement.isFieldArray() && !groupElement.isArrayElement()) {
				int elementIndex = ProfileManager.extractIndex(groupElement.getPathKey());
				boolean hasArrayIndex = elementIndex != -1;
				if (hasArrayIndex) {
					groupName = groupElement.getDisplayName() + " " + (groupElement.getPosition() + 1);
					if (isInSelectionMode) {
						groupName = (hasData ? mActivity.getString(R.string.use_your) : mActivity.getString(R.string.add_a)) + groupName;
					}
				} else {
					groupName = groupElement.getDisplayName();
				}
				mPlumbing.travelThroughElementHierarchy(groupElement, childPathKeys, mIsInFinalScreen);
				text = mPlumbing.convertStringListToString(childPathKeys);
			} else {
				// For an array element, the summary is built from its first array entry only.
				if (groupElement.isArrayElement()) {
					mPlumbing.travelThroughFirstArrayElement(groupElement, childPathKeys);
				} else {
					mPlumbing.travelThroughElementHierarchy(groupElement, childPathKeys, mIsInFinalScreen);
				}
				text = mPlumbing.convertStringListToString(childPathKeys);
			}
		}
		if (mIsInFinalScreen && materialEditText != null) {
			materialEditText.setText(text);

			// Label choice: without a missing highlight the group name is used. With one, an
			// address keeps the namespace name and any other element uses its display name.
			boolean showIncompleteField = getMissingFieldLabel(groupElement, text);
			String label = groupNamespace;
			if (groupName != null && !showIncompleteField) {
				label = groupName;
			} else if (groupName == null || !groupElement.isAddress()) {
				label = groupElement.getDisplayName();
			}
			mPlumbing.setMaterialTextProperties(label, text, materialEditText, showIncompleteField);
			materialEditText.setSelection(0);
		} else {
			// A blank summary always shows the "enter details" text. A null summary does so only
			// in selection mode.
			if ((isInSelectionMode) && text == null || text != null && text.trim().equals("")) {
				txtViewSubTitle.setText(mActivity.getString(R.string.enter_details));
			} else {
				txtViewSubTitle.setText(text);
			}
		}
		txtViewTitle.setText(groupName);
	}

	/**
	 * Both the row and its field are tagged with the element and its positions; child index -1
	 * marks a group-level field. Numeric and email elements get matching keyboards, and all others
	 * start with a capitalised text keyboard.
	 */
	private void setSubTitle(View subTitledView, Element childElement, View previousView, int groupIndex, int childIndex) { //clicked subtitle's view
		ElementType elementType = schema.getElementType(childElement);
		EditText subTitle = (EditText) subTitledView.findViewById(R.id.txtField2);
		subTitle.setTag(new HelperElement(childIndex == -1, groupElements, childElement, groupIndex, childIndex));
		subTitle.setOnFocusChangeListener(onFocusReceived);
		subTitle.addTextChangedListener(textValidation);
		subTitledView.setOnClickListener(onEditTextClicked);
		subTitledView.setTag(new HelperElement(childIndex == -1, groupElements, childElement, groupIndex, childIndex));
		if (elementType.type == ElementType.Type.NUMBER) {
			subTitle.setInputType(InputType.TYPE_CLASS_NUMBER);
		} else {
			if (elementType.type == ElementType.Type.EMAIL || childElement.isEmail()) {
				subTitle.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			} else {
				subTitle.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
			}
		}
		String text = profileStore.getData(childElement.getPathKey());
		// The new id is one above the previous row's field id, so the previous row's field can be
		// found by that id and set to move focus to this one with a Next action. If that lookup
		// fails, only a debug log is written.
		count++;
		subTitle.setId(count);
		if (previousView instanceof LinearLayout) {
			View editTextContainerView = ((LinearLayout) previousView).getChildAt(0);
			RelativeLayout containerView = (RelativeLayout) editTextContainerView;
			EditText txtView = (EditText) containerView.findViewById(count - 1);
			if (txtView != null) {
				txtView.setImeOptions(EditorInfo.IME_ACTION_NEXT);
				txtView.setNextFocusDownId(count);
				txtView.setNextFocusForwardId(count);
				txtView.setNextFocusRightId(count);
			} else {
				Log.d("com.view", "Error view");
			}
		}
		// The last child of a group gets the Done action. For example, with three children the row
		// at child index 2 matches 2 + 1 == 3.
		if (getChildrenCount(groupIndex) == (childIndex + 1)) {
			setInputProperties(subTitle);
		}

		// Picker-based fields never show a keyboard, and a tap on them goes to the picker.
		if (!ElementType.isInlineEditingField(elementType)) { //is an dialog based edittext view
			subTitle.setInputType(InputType.TYPE_NULL);
			subTitle.setOnClickListener(onEditTextClicked);
		}

		// forceCheckSelection is true here, so in selection mode array children are only marked
		// missing when they belong to the current selection.
		boolean showIncompleteField = getMissingFieldLabel(childElement, text, true);
		mPlumbing.setInputFieldProperties(childElement, subTitle, text, showIncompleteField);
		validateEditText(subTitle, subTitle.getEditableText());
	}

	/**
	 * Done notifies the listener, then expands the next group and focuses its first field, or
	 * hides the keyboard after the last group. The action counts as consumed only when a listener
	 * exists.
	 */
	private void setInputProperties(EditText subTitle) {
		subTitle.setImeOptions(EditorInfo.IME_ACTION_DONE);
		subTitle.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean isDoneClicked = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					if (fillrFormListListener != null) {
						isDoneClicked = true;
						fillrFormListListener.onDoneClicked(null);
						if (v.getTag() instanceof HelperElement) {
							HelperElement helperElement = (HelperElement) v.getTag();
							if (helperElement != null) {
								int groupPos = helperElement.getGroupPos();
								//expand the next group if there is one
								if (groupPos + 1 < groupElements.size()) {
									View nextTitleView = allTitleViews.get(groupPos + 1);
									expandAndOpenKeyboard(groupPos + 1, nextTitleView);
								} else {
									Utils.hideKeyboard(mActivity);
								}
							}
						} else {
							Utils.hideKeyboard(mActivity);
						}
					}
				}
				return isDoneClicked;
			}
		});
	}

	/**
	 * Masked elements become non-editable, and their text is replaced by the masked form of the
	 * value.
	 */
	private void maskValue(EditText editText, String data, HelperElement hEle) {
		if (data != null) {
			if (hEle.getElement().getMaskingValue() != -99) { // -99 indicates that value need not be masked
				editText.setInputType(InputType.TYPE_NULL);
				data = Utils.maskValuesIfNecessary(data, hEle.getElement().getMaskingValue());
				editText.setText(data);
			}
		}
	}

	/**
	 * The floating label stays pinned only while the field holds non-blank text.
	 */
	private void setFloatingText(MaterialEditText materialEditText, String data) {
		if (data != null && data.trim().length() > 0) {
			materialEditText.setFloatingLabelAlwaysShown(true);
		} else {
			materialEditText.setFloatingLabelAlwaysShown(false);
		}
	}

	/**
	 * Bundle keys here must match those the input dialog reads. The element list entry is added
	 * only when one is given.
	 */
	private InputFragmentDialog getInputDialog(Element element, Element objElement, ElementType type, String elementValue) {
		InputFragmentDialog newFrag = new InputFragmentDialog();
		Bundle b = new Bundle();
		b.putSerializable("element", element);
		if (objElement != null){
		    b.putSerializable("elementlist", objElement);
        }
		b.putSerializable("elementtype", type);
		b.putString("elementvalue", elementValue);
		newFrag.setArguments(b);
		return newFrag;
	}

	/**
	 * Linear search by path key. Returns null when no groups are inflated or none matches.
	 */
	private ExtensionDataObject getGroupObjectFromElement(final Element element) {
		if (groupElements != null) {
			for (int i = 0; i < groupElements.size(); i++) {
				ExtensionDataObject extensionDataObject = groupElements.get(i);
				if (extensionDataObject != null) {
					Element groupElement = extensionDataObject.getElement();

					if (groupElement != null && groupElement.getPathKey().equals(element.getPathKey())) {
						return extensionDataObject;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Finishing a selection makes the matching group current and reports it. Cancelling only
	 * reports it. An invalidated address list dismisses the dialog and shows a connectivity
	 * dialog, but only while the device is offline.
	 */
	private AddressSelectionDialog getAddressSelectionDialog(final Context context, final Element childElement) {
		final AddressSelectionDialog dialog = AddressSelectionDialog.newInstance(childElement);

		dialog.setAddressSelectionDialogListener(new AddressSelectionDialog.AddressSelectionDialogListener() {
			@Override
			public void onAddressSelectionFinished() {
				ExtensionDataObject extensionDataObject = getGroupObjectFromElement(childElement);
				if (extensionDataObject != null) {
					mCurrentSelection = groupElements.indexOf(extensionDataObject);

					if (fillrFormListListener != null) {
						fillrFormListListener.onAddressSelectionFinished(extensionDataObject);
					}
				}
			}

			@Override
			public void onAddressSelectionCanceled() {
				ExtensionDataObject extensionDataObject = getGroupObjectFromElement(childElement);

				if (extensionDataObject != null) {
					if (fillrFormListListener != null) {
						fillrFormListListener.onAddressSelectionCanceled(extensionDataObject);
					}
				}
			}

			@Override
			public void onAddressListInvalidated() {
				if (!ConnectionUtil.isConnected(context)) {
					dialog.dismiss();
					createBadConnectivityDuringAddressLookupDialog(context, childElement, (FillrBaseUIEventListener) mHostingFragment).show();
				}
			}
		});

		return dialog;
	}

	/**
	 * Remembers the tapped field and its element, so the value returned by the picker lands in the
	 * right field through moveToNextField.
	 */
	@Override
	public void onClick(View view) {
		if (view.getTag() instanceof HelperElement) {
			if (view instanceof EditText) {
				currentEditingTextView = (EditText) view;
			}
			currentElement = (HelperElement) view.getTag();
			launchPicker(currentElement.getElement());
		}
	}

	/**
	 * Inline fields do nothing here. Any other field opens the input dialog with its stored value,
	 * unless a dialog is already visible, and only while the host is visible. An
	 * IllegalStateException from the fragment manager is reported and logged instead of being
	 * thrown.
	 */
	private void launchPicker(final Element childElement) {
		try {
			String data = profileStore.getData(childElement.getPathKey());
			ElementType elementType = schema.getElementType(childElement);

			if (!ElementType.isInlineEditingField(elementType)) {
				shouldMoveNext = true;
				if (frag == null || !frag.isVisible()) {
					frag = getInputDialog(childElement, null, elementType, data);
					if (isHostVisible()) {
						frag.setTargetFragment(mHostingFragment, refreshCode); //send the request code
						frag.show(mHostingFragment.getFragmentManager(), "inputdialog");
					}
				}
			}

		} catch (IllegalStateException e) {
			ErrorReportHandler.reportException(e);

			Log.e("" + DataAdapter.class.getSimpleName(), "Could not show picker" + e.getMessage());
		}
	}

	private boolean isHostVisible() {
		return (frag != null && mHostingFragment != null && mHostingFragment.isVisible()
				&& mHostingFragment.isAdded());
	}

	public int getGroupCount() { // groups only are returned
		return groupElements.size();
	}

	/**
	 * Counts the direct children of the group's element, which are the rows the group shows when
	 * expanded.
	 */
	public int getChildrenCount(int groupPosition) { // subgroups and subtitles underneath a group
		return groupElements.get(groupPosition).getElement().getChildrenCount();
	}

	private void processNextFieldView(View view) {
		processNextFieldView(view, true, null);
	}

	/**
	 * Scans a row's children, descending into view groups to reach each EditText. The first inline
	 * field, when focus is requested, gets focus, the keyboard and becomes the current element.
	 * Every field passed before it is restyled with the given value, which is null through the
	 * one-argument overload.
	 */
	private void processNextFieldView(View view, boolean shouldRequestFocus, String value) {
		LinearLayout ll = null;
		if (view instanceof LinearLayout) {
			ll = (LinearLayout) view;

			for (int i = 0; i < ll.getChildCount(); i++) {
				View v = ll.getChildAt(i);
				EditText nextSubTitle = null;
				//v is an instance of edittext so we can typecast it
				if (v instanceof EditText) {
					nextSubTitle = (EditText) v;
				} else {
					//if not we need to go further down the hierarchy and get the editText
					nextSubTitle = findChildEditView(v);
				}

				if (nextSubTitle != null) {
					if (nextSubTitle.getTag() instanceof HelperElement) {
						HelperElement helperElement = (HelperElement) nextSubTitle.getTag();
						Element childElement = helperElement.getElement();
						ElementType elementType = schema.getElementType(childElement);
						if (ElementType.isInlineEditingField(elementType) && shouldRequestFocus) {
							nextSubTitle.requestFocus();
							GeneralUtilities.showKeybard(mActivity, nextSubTitle);
							currentElement = helperElement;
							currentEditingTextView = nextSubTitle;
							shouldMoveNext = true;
							break;
						} else {
							boolean showIncompleteField = getMissingFieldLabel(childElement, value);
							mPlumbing.setInputFieldProperties(childElement, nextSubTitle, value, showIncompleteField);
						}
					}
				}
			}
		}
	}

	/**
	 * Method will be used to determine if an incomplete field label should be shown
	 *
	 * @param element     -> this is the {@link Element} object to fetch the approriate child element.
	 * @param pathKeyData -> this is the pathkey data fetched from the profileStore
	 * @return -> true or false depending computation of the data in pathKeyData and the missingFields available
	 */
	private boolean getMissingFieldLabel(Element element, String pathKeyData) {
		// Same check without the selection filter that setSubTitle applies.
		return getMissingFieldLabel(element, pathKeyData, false);
	}

	/**
	 * Returns false unless highlighting is on and a missing map is set. Plain fields count as
	 * missing when blank, while array elements are checked against the missing map.
	 */
	private boolean getMissingFieldLabel(Element element, String pathKeyData, boolean forceCheckSelection) {
		boolean showIncompleteField = false;
		if (highlightMissingFields && missingFields != null) {
			if (!element.isArrayElement() && !element.isFieldArray()) {
				showIncompleteField = (pathKeyData == null || pathKeyData.trim().length() == 0);
			} else {
				showIncompleteField = getMissingFieldForArrayType(element, forceCheckSelection);
			}
		}

		return showIncompleteField;
	}

	/**
	 * In selection mode with the force flag, the element itself is checked. Otherwise its children
	 * are checked one by one, stopping at the first missing one.
	 */
	private boolean getMissingFieldForArrayType(Element element, boolean forceCheckSelection) {
		boolean missingField = false;
		if (element != null) {
			if (forceCheckSelection && isInSelectionMode) {
				missingField = crossCheckElementWithMissingFields(element, forceCheckSelection);
			} else {
				for (Element e : element.getChildElements()) {
					missingField = crossCheckElementWithMissingFields(e, forceCheckSelection);
					if (missingField) {
						break;
					}
				}
			}
		}

		return missingField;
	}

	/**
	 * Only elements flagged to show an incomplete state are checked. In selection mode with the
	 * force flag, an element outside the current selection is never missing, and a selected
	 * element with stored non-blank data is never missing either. Non-recursive elements are
	 * compared with each missing entry's parent key.
	 */
	private boolean crossCheckElementWithMissingFields(Element element, boolean forceCheckSelection) {
		boolean missingField = false;
		ArrayList<String> missingFieldElements = new ArrayList<String>();

		if (element.shouldShowIncompleteField()) {
			boolean isMatch = false;
			if (isInSelectionMode && forceCheckSelection) {
				isMatch = matchCurrentSelected(element);
				if (!isMatch) {
					return missingField;
				}
			}

			String pathKey = element.getPathKey();

			for (Map.Entry<String, Element> entry : missingFields.entrySet()) {
				Element missingElement = entry.getValue();
				boolean isNonRecursive = element.isNonRecursiveType();
				String missingPathKey;

				if (isMatch) {
					String search = profileStore.getData(element.getPathKey());
					if (search != null && search.trim().length() > 0) {
						return missingField;
					}
					if (isNonRecursive) {
						missingPathKey = missingElement.getFormattedParentPathKey();
					} else {
						missingPathKey = missingElement.getFormattedPathKey();
					}
					pathKey = element.getFormattedPathKey();
				} else if (isNonRecursive) {
					missingPathKey = missingElement.getParentPathKey();
				} else {
					missingPathKey = missingElement.getPathKey();
				}

				Log.d("-->", pathKey + " | " + missingPathKey);
				// The list holds the element's key as soon as the path keys match, so any match
				// marks the field as missing.
				if (pathKey.equals(missingPathKey)) {
					if (!missingFieldElements.contains(element.getPathKey())) {
						missingFieldElements.add(element.getPathKey());
					}

					if (element.isEmail() || element.isPassword() || missingFieldElements.size() > 0) {
						missingField = true;
						break;
					}
				}
			}
		}

		return missingField;
	}

	/**
	 * @Require is expecting a non null value of {@link Element}
	 * @param element The element to check
	 * @return true if the element passed is part of CurrentSelection element.
	 */
	private boolean matchCurrentSelected(Element element) {

		ExtensionDataObject currentSelected = getCurrentSelection();

		if (currentSelected != null) {
			for (Element e : currentSelected.getElement().getChildElements()) {
				if (e.getPathKey().equals(element.getPathKey())) {
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}

	/**
	 * Returns the first EditText directly inside a view group, otherwise searches nested view
	 * groups in order. Returns null for views that are not groups.
	 */
	private EditText findChildEditView(View v) {
		EditText editText = null;
		if (v instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) v;
			for (int i = 0; i < viewGroup.getChildCount(); i++) {
				View view = viewGroup.getChildAt(i);
				if (view instanceof EditText) {
					editText = (EditText) view;
					break;
				} else if (view instanceof ViewGroup) {
					editText = findChildEditView(view);
				}
			}
		}

		return editText;
	}

	/**
	 * Formats the value of a non-recursive (date) element as a date in the device's locale.
	 *
	 * @param data the value of the current editing field
	 * @return the locale formatted date, or the value unchanged for other elements.
	 */
	private String formatCurrentEditingField(String data) {
		// Without a current element the value is returned unchanged.
		if (currentElement != null && currentElement.getElement() != null) {
			if (currentElement.getElement().isNonRecursiveType()) {
				ElementType elementType = schema.getElementType(currentElement.getElement());
				data = CalendarConverter.getLocaleFormattedDate(data, elementType, mActivity);
			}
		}
		return data;
	}

	/**
	 * Takes the value chosen in a picker. It is stored unless the element is non-recursive, shown
	 * formatted in the editing field, and for card elements the card icon is refreshed using a
	 * clone with the concrete path key. When shouldMoveNext is set, a group field moves on to the
	 * next group's row and a child moves on to its next sibling. After the last field the current
	 * element is cleared.
	 */
	public void moveToNextField(String cleanData, String pathKey) {
		if (currentEditingTextView != null) {
			if (!currentElement.getElement().isNonRecursiveType()) {
				profileStore.setData(pathKey, cleanData);
			}
			cleanData = formatCurrentEditingField(cleanData);
			currentEditingTextView.setText(cleanData);

			Element element = schema.getElement(pathKey);
			if (element != null) {
				if (element.isCreditcard()) {
					Element clonedElement = element.clone();
					clonedElement.setPath(pathKey);
					setCreditCardImage(currentEditingTextView, clonedElement);
				}
			}
		}

		if (shouldMoveNext && currentElement != null) {
			currentElement.getElement().setElementValue(cleanData);
			if (currentElement.isGroupField() && currentElement.getGroupPos() + 1 < getGroupCount()) {
				processNextFieldView(allTitleViews.get(currentElement.getGroupPos() + 1));
			} else if (!currentElement.isGroupField() && currentElement.getChildPos() + 1 < getChildrenCount(currentElement.getGroupPos())) {
				int nextChildPos = currentElement.getChildPos() + 1;
				View nextChildView = allChildViews.get(currentElement.getGroupPos()).get(nextChildPos);
				//process the next sibling child or subtitle
				processNextFieldView(nextChildView);
			} else {
				currentElement = null; //we're done with all fields
			}
		}
	}

	public void setIsInSelectionMode(boolean isInSelectionMode) {
		this.isInSelectionMode = isInSelectionMode;
	}

	public void setRequiredCount(int requiredCount) {
		this.requiredCount = requiredCount;
	}

	/**
	 * Checks only the selected title's tick and unchecks all the others. Nothing changes when the
	 * selection has no title view.
	 */
	private void updateClickedView() {
		View titleView = allTitleViews.get(mCurrentSelection);
		if(titleView != null){
			CheckBox checkbox = (CheckBox) titleView.findViewById(R.id.com_quatalor_id_tick_img);
			if (checkbox != null) {
				checkbox.setChecked(true);
			}
			for (int i = 0; i < allTitleViews.size(); i++) {
				View groupView = allTitleViews.get(i);
				CheckBox checkBox = (CheckBox) groupView.findViewById(R.id.com_quatalor_id_tick_img);
				if (checkBox != null && i != mCurrentSelection) {
					checkBox.setChecked(false);
				}
			}
		}
	}

	/**
	 * Returns null when the selection index is past the end of the group list.
	 */
	public ExtensionDataObject getCurrentSelection() {
		return (mCurrentSelection < groupElements.size()) ? groupElements.get(mCurrentSelection) : null;
	}

	public ExtensionDataObject getLastChild() {
		return (groupElements != null && groupElements.size() > 0) ? groupElements.get(groupElements.size() - 1) : null;
	}

	public int getCurrentSelectedIndex() {
		return mCurrentSelection;
	}

	public void setSelectedIndex(int currentSelection) {
		mCurrentSelection = currentSelection;
		updateClickedView();
	}

	public void setIsInApproveScreen(boolean isInApproveScreen) {
		mIsInFinalScreen = isInApproveScreen;
	}

	public void expandLastArrayGroup() {
		if (allTitleViews.size() > 0) {
			int position = allTitleViews.size() - 1;
			expandAndOpenKeyboard(position, allTitleViews.get(position));
		}
	}

	/**
	 * Expansion goes through the toggle, so on a collapsed group this expands it. The first child
	 * row's field gets focus only when the row holds exactly one RelativeLayout with more than two
	 * children, and its second child is an EditText.
	 */
	private void expandAndOpenKeyboard(int groupPos, View currentTitle) {
		expandTitleAndAddViews(currentTitle);
		HashMap<Integer, View> views = allChildViews.get(groupPos);
		if (views != null && views.size() > 0) {
			View view = views.get(0);
			if (view != null) {
				//check if in expanded mode
				LinearLayout mainLayout = (LinearLayout) view;
				if (mainLayout.getChildCount() == 1 && mainLayout.getChildAt(0) instanceof RelativeLayout) {
					RelativeLayout containerLayout = (RelativeLayout) mainLayout.getChildAt(0);
					if (containerLayout != null && containerLayout.getChildCount() > 2 && containerLayout.getChildAt(1) instanceof EditText) {
						EditText etView = (EditText) containerLayout.getChildAt(1);
						if (etView != null) {
							etView.requestFocus();
							GeneralUtilities.showKeybard(mActivity, etView);
						}
					}
				}
			}
		}
	}

	public void expandUsingElementPath(String hiltPathKey) {
		expandUsingElementPath(hiltPathKey, false);
	}

	/**
	 * Sets mShouldExpand so a matching address group expands directly instead of opening the
	 * address dialog. Only the first group whose path key matches is selected and expanded.
	 */
	public void expandUsingElementPath(final String hiltPathKey, boolean issDataReloading) {
		mShouldExpand = true;
		for (int i = 0; i < groupElements.size(); i++) {
			ExtensionDataObject extensionDataObject = groupElements.get(i);
			if (hiltPathKey != null && (hiltPathKey.equals(extensionDataObject.getElement().getPathKey()))) {
				View view = allTitleViews.get(i);
				mCurrentSelection = i;
				updateClickedView();
				expandAndOpenKeyboard(i, view);
				break;
			}
		}
	}

	/**
	 * Copies the focused inline field's text into the element and the store without calling
	 * store(). Fields that are not MaterialEditText and non-recursive elements are left alone.
	 */
	public void storeCurrentElementData() {
		if (currentEditingTextView instanceof MaterialEditText) {
			if (currentEditingTextView.getTag() instanceof HelperElement) {
				HelperElement hElement = (HelperElement) currentEditingTextView.getTag();
				if (!hElement.getElement().isNonRecursiveType()) {
					String data = currentEditingTextView.getText().toString();
					currentEditingTextView.getParent();
					String pathKey = hElement.getElement().getPathKey();
					hElement.getElement().setElementValue(data);
					profileStore.setData(pathKey, data);
				}
			}
		}
	}

	@Override
	public void updateCreditCardView(int groupPosition, int childPosition, String creditCardNumber) {
		// Walks the group's child rows until one holds a card number field, then updates that
		// field's card icon. The walk stops after the first match.
		HashMap<Integer, View> childViews = allChildViews.get(groupPosition);
		if (childViews != null) {
			for (Map.Entry<Integer, View> entry : childViews.entrySet()) {
				View subTitledView = entry.getValue();
				if (subTitledView instanceof LinearLayout) {
					LinearLayout subTitleMainLayout = (LinearLayout) subTitledView;
					if (subTitleMainLayout.getChildCount() == 1 && subTitleMainLayout.getChildAt(0) instanceof RelativeLayout) {
						boolean creditCardFound = setCreditcardTypeInEditText(creditCardNumber, subTitleMainLayout);
						if (creditCardFound) {
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * Returns true as soon as a card number field is found. The image change itself is posted to
	 * the UI thread.
	 */
	private boolean setCreditcardTypeInEditText(final String creditCardNumber, final LinearLayout subTitleMainLayout) {
		boolean creditCardFound = false;
		final EditText txtValue = findChildEditView(subTitleMainLayout);
		if (txtValue != null) {
			Object tag = txtValue.getTag();
			if (tag instanceof HelperElement) {
				final Element element = ((HelperElement) tag).getElement();
				if (element.isCreditcardNumber()) {
					creditCardFound = true;
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mPlumbing.setCreditcardTypeImage(element, txtValue, creditCardNumber);
						}
					});
				}
			}
		}
		return creditCardFound;
	}

	/**
	 * The flag and the map are set together; the map is read only while the flag is true.
	 */
	public void setHighlightMissingFields(boolean highlightMissingFields, HashMap<String, Element> missingFields) {
		this.highlightMissingFields = highlightMissingFields;
		this.missingFields = missingFields;
	}

	public boolean isHighlightMissingFields() {
		return highlightMissingFields;
	}
}
