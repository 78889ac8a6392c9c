/*
 * Builds the profile rows into a container and keeps their state: the open cards by path key,
 * every field row in order of creation, and the field that a picker is editing.
 * inflateGroupAndChildElements rebuilds the rows from a list of elements. expand and collapse add
 * or remove a card's child rows, and text is written to ProfileStore when a field loses focus or
 * when storeCurrentField is called. Picker and address dialogs report to the host fragment, which
 * calls moveToNextField. Summaries on the cards are refreshed after each write.
 */
package com.quatalor.profile.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quatalor.browsersdk.adapters.AdapterPlumbing;
import com.quatalor.browsersdk.adapters.FillrBaseAdapter;
import com.quatalor.browsersdk.dialog.AddressSelectionDialog;
import com.quatalor.browsersdk.dialog.InputFragmentDialog;
import com.quatalor.browsersdk.model.ExtensionDataObject;
import com.quatalor.core.BaseActionbarActivity;
import com.quatalor.core.BaseFragment;
import com.quatalor.core.R;
import com.quatalor.core.utilities.ConnectionUtil;
import com.quatalor.core.utilities.GeneralUtilities;
import com.quatalor.profile.AddressUtility;
import com.quatalor.profile.ProfileDetailedViewFragment;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import net.nordedex.helper.CalendarConverter;
import net.nordedex.helper.Utils;
import net.nordedex.schema.Element;
import net.nordedex.schema.ElementType;
import net.nordedex.schema.ProfileManager;
import net.nordedex.schema.Schema;
import net.nordedex.schema.Schema_;

/**
 * Builds the editable rows of the profile screens. A section with fields becomes a card that
 * opens to its fields; a field is edited in place, or through a picker for lists and dates; an
 * array opens its own screen. Entries of an array can be deleted, addresses looked up.
 */
public class FactoryViewCreator extends FillrBaseAdapter {

    /**
     * SEARCH names top-level rows by their user-visible path; DETAILED uses display names.
     */
    public enum ViewCreatorType { SEARCH, DETAILED }

    /**
     * The host fragment checks for this same value, 0, in onActivityResult.
     */
    private static final int REQUEST_CODE_PICKER = 0;
    /**
     * A section summary lists at most this many values.
     */
    private static final int SUMMARY_VALUES = 3;

    private final BaseFragment mHost;
    private final ProfileDetailedViewFragment.ArrayFunctions mArrayFunctions;
    private final LayoutInflater mInflater;
    private final Schema mSchema;
    private final ProfileStore mProfileStore;
    private final ProfileManager mProfileManager;
    private final AdapterPlumbing mPlumbing;
    private ViewCreatorType mType = ViewCreatorType.DETAILED;
    private AddressUtility mAddressUtil = null;

    /**
     * One entry per top-level row, in row order; groupPosition and each field's tag use it.
     */
    private List<ExtensionDataObject> mGroups = new ArrayList<>();
    /**
     * Card rows that are currently inflated, including nested ones; array rows are not in this
     * list.
     */
    private final List<View> mGroupViews = new ArrayList<>();
    /**
     * Every field row that is inflated, in the order it was created; focusNextField walks this
     * order.
     */
    private final List<EditText> mFields = new ArrayList<>();
    /**
     * Path keys of open cards; kept across rebuilds so that open cards can be reopened.
     */
    private final Set<String> mExpanded = new HashSet<>();
    /**
     * The field whose picker dialog is open, or null.
     */
    private EditText mPickerField = null;

    public FactoryViewCreator(Activity activity, BaseFragment host, ProfileDetailedViewFragment.ArrayFunctions arrayFunctions) {
        mActivity = activity;
        mHost = host;
        mArrayFunctions = arrayFunctions;
        mInflater = LayoutInflater.from(activity);
        mSchema = Schema_.getInstance_(activity);
        mProfileStore = ProfileStore_.getInstance_(activity);
        mProfileManager = new ProfileManager(mProfileStore);
        mPlumbing = new AdapterPlumbing(activity);
    }

    public void setViewCreatorType(ViewCreatorType type) {
        mType = type;
    }

    public void setAddressUtil(AddressUtility addressUtil) {
        mAddressUtil = addressUtil;
    }

    /**
     * Replaces the rows of container with one row per element. Cards that were open stay open.
     * The field being typed in is dropped unstored: callers store it before they change the
     * profile, and its text may be older than the profile now (a looked-up address).
     */
    public void inflateGroupAndChildElements(List<Element> elements, LinearLayout container) {
        // The field being edited is dropped without storing, as the doc comment says.
        currentEditingTextView = null;
        container.removeAllViews();
        mGroupViews.clear();
        mFields.clear();
        mPickerField = null;
        mGroups = new ArrayList<>();
        for (Element element : elements) {
            mGroups.add(new ExtensionDataObject(element.getPathKey(), null, element));
        }
        for (int i = 0; i < elements.size(); i++) {
            container.addView(createRow(elements.get(i), container, i, -1));
        }
        // The set is copied and cleared first, because expand does nothing for a path that is
        // already in mExpanded.
        Set<String> expanded = new HashSet<>(mExpanded);
        mExpanded.clear();
        // The loop walks a copy because expand adds nested card rows to mGroupViews while it runs.
        for (View group : new ArrayList<>(mGroupViews)) {
            if (expanded.contains(((Element) group.getTag()).getPathKey())) {
                expand(group);
            }
        }
    }

    private View createRow(Element element, ViewGroup parent, int groupPos, int childPos) {
        // Arrays are checked first because they open their own screen. Elements with children,
        // unless of a non-recursive type, become cards, and everything else is a field. A childPos
        // of -1 marks a top-level row.
        if (element.isArrayElement()) {
            return createArrayRow(element, parent);
        }
        if (element.hasChildElements() && !element.isNonRecursiveType()) {
            return createGroupRow(element, parent, childPos == -1);
        }
        return createFieldRow(element, parent, groupPos, childPos);
    }

    /**
     * Array rows are not tagged or listed in mGroupViews, so they never expand and updateSummaries
     * does not refresh them.
     */
    private View createArrayRow(final Element element, ViewGroup parent) {
        View row = mInflater.inflate(R.layout.f_row_profile_group, parent, false);
        ((TextView) row.findViewById(R.id.f_group_title)).setText(element.getDisplayName());
        setSummary(row, element);
        row.findViewById(R.id.f_group_header).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current field is stored before the new screen is pushed, since the rebuild
                // on return would drop it.
                storeCurrentField();
                if (mActivity instanceof BaseActionbarActivity) {
                    ((BaseActionbarActivity) mActivity).pushFragmentOntoStack(
                            ProfileDetailedViewFragment.newInstance(element.getPathKey(), true), ProfileDetailedViewFragment.TAG);
                }
            }
        });
        return row;
    }

    private View createGroupRow(final Element element, ViewGroup parent, boolean topLevel) {
        final View row = mInflater.inflate(R.layout.f_row_profile_group, parent, false);
        // expand, collapse and forgetViews read the element back from this tag.
        row.setTag(element);
        mGroupViews.add(row);
        ((TextView) row.findViewById(R.id.f_group_title)).setText(groupTitle(element, topLevel));
        setSummary(row, element);
        row.findViewById(R.id.f_group_header).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mExpanded.contains(element.getPathKey())) {
                    collapse(row);
                } else {
                    expand(row);
                }
            }
        });
        // The delete button appears only on entries of an array, and only when the host gave a
        // callback.
        if (isArrayEntry(element) && mArrayFunctions != null) {
            View delete = row.findViewById(R.id.f_group_delete);
            delete.setVisibility(View.VISIBLE);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    storeCurrentField();
                    mArrayFunctions.onArrayDeleted(element);
                }
            });
        }
        if (element.isAddress() && element.isFieldArray()) {
            View lookup = row.findViewById(R.id.f_group_lookup);
            lookup.setVisibility(View.VISIBLE);
            lookup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    storeCurrentField();
                    showAddressLookup(element);
                }
            });
        }
        return row;
    }

    private String groupTitle(Element element, boolean topLevel) {
        String title = label(element, topLevel);
        // Array entries are numbered from 1, so position 0 of a section titled "Address" shows
        // "Address 1".
        return isArrayEntry(element) && element.getPosition() >= 0 ? title + " " + (element.getPosition() + 1) : title;
    }

    /**
     * Search results come from all sections, so they are named by their path.
     */
    private String label(Element element, boolean topLevel) {
        return mType == ViewCreatorType.SEARCH && topLevel ? element.getUserVisiblePath() : element.getDisplayName();
    }

    private boolean isArrayEntry(Element element) {
        // An element without a parent path is never an entry.
        Element parent = element.getParentPathKey() != null ? mSchema.getElement(element.getParentPathKey()) : null;
        return element.isFieldArray() && parent != null && parent.isArrayElement();
    }

    private void expand(View row) {
        Element element = (Element) row.getTag();
        // Set.add returns false for a card that is already open, so a second expand does not add
        // the children twice.
        if (!mExpanded.add(element.getPathKey())) {
            return;
        }
        LinearLayout children = (LinearLayout) row.findViewById(R.id.f_group_children);
        int groupPos = groupPosition(element);
        int childPos = 0;
        for (Element child : element.getChildElements()) {
            // The ".Type" child of a credit card is not shown, but childPos still counts it, so
            // positions follow the schema. For Number, Type and Expiry, the rows get positions 0
            // and 2.
            if (!(child.isCreditcard() && child.getPathKey().endsWith(".Type"))) {
                // Rows are inserted before the last child view, which the layout keeps at the end;
                // collapse also leaves that one view in place.
                children.addView(createRow(child, children, groupPos, childPos), children.getChildCount() - 1);
            }
            childPos++;
        }
        children.setVisibility(View.VISIBLE);
    }

    private void collapse(View row) {
        Element element = (Element) row.getTag();
        storeCurrentField();
        mExpanded.remove(element.getPathKey());
        LinearLayout children = (LinearLayout) row.findViewById(R.id.f_group_children);
        while (children.getChildCount() > 1) {
            View child = children.getChildAt(0);
            // Fields and cards inside the removed row are forgotten as well, so closing a card
            // also marks its nested cards closed.
            forgetViews(child);
            children.removeViewAt(0);
        }
        children.setVisibility(View.GONE);
        GeneralUtilities.hideKeyboard(mActivity);
    }

    private void forgetViews(View view) {
        mFields.remove(view);
        if (mGroupViews.remove(view)) {
            mExpanded.remove(((Element) view.getTag()).getPathKey());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                forgetViews(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private int groupPosition(Element element) {
        for (int i = 0; i < mGroups.size(); i++) {
            String group = mGroups.get(i).getElement().getPathKey();
            // The "." suffix keeps group "Address" from matching a path such as "AddressBook".
            // With groups "Personal" and "Address", the path "Address.Home" returns 1, and a path
            // with no match returns -1.
            if (element.getPathKey().equals(group) || element.getPathKey().startsWith(group + ".")) {
                return i;
            }
        }
        return -1;
    }

    private View createFieldRow(Element element, ViewGroup parent, int groupPos, int childPos) {
        final MaterialEditText field = (MaterialEditText) mInflater.inflate(R.layout.f_row_profile_field, parent, false);
        field.setId(View.generateViewId());
        // The listeners read the element back from this tag.
        field.setTag(new HelperElement(childPos == -1, mGroups, element, groupPos, childPos));
        String label = label(element, childPos == -1);
        field.setFloatingLabelText(label);
        field.setHint(label);
        field.setContentDescription(label);
        // The field starts with the display value, formatted or masked, not the raw stored text.
        field.setText(displayValue(mActivity, mSchema, mProfileStore, element));
        if (element.isCreditcardNumber()) {
            mPlumbing.setCreditcardTypeImage(element, field, mProfileStore.getData(element.getPathKey()));
        }
        mFields.add(field);
        ElementType type = mSchema.getElementType(element);
        // Inline types get a keyboard and the focus, next and validation listeners; other types
        // are not focusable and open a picker on click.
        if (ElementType.isInlineEditingField(type)) {
            if (type != null && type.type == ElementType.Type.NUMBER) {
                field.setInputType(InputType.TYPE_CLASS_NUMBER);
            } else if (element.isEmail() || (type != null && type.type == ElementType.Type.EMAIL)) {
                field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            } else if (element.isPassword()) {
                field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            } else {
                field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            }
            field.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            field.setOnFocusChangeListener(onFieldFocus);
            field.setOnEditorActionListener(onEditorAction);
            field.addTextChangedListener(textValidation);
        } else {
            field.setFocusable(false);
            field.setOnClickListener(onPickerFieldClicked);
        }
        return field;
    }

    private final View.OnFocusChangeListener onFieldFocus = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            EditText field = (EditText) view;
            Element element = ((HelperElement) field.getTag()).getElement();
            if (hasFocus) {
                currentEditingTextView = field;
                // For elements whose masking value is not -99, focus swaps the masked text for the
                // raw stored value, so the real value is edited.
                if (element.getMaskingValue() != -99) {
                    String value = mProfileStore.getData(element.getPathKey());
                    field.setText(value != null ? value : "");
                }
            } else if (currentEditingTextView == field) {
                storeField(field);
                currentEditingTextView = null;
                field.setText(displayValue(mActivity, mSchema, mProfileStore, element));
            }
        }
    };

    private final TextView.OnEditorActionListener onEditorAction = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // When no focusable field follows, focus is cleared, which stores the field through
            // the focus listener, and the keyboard is hidden.
            if (actionId == EditorInfo.IME_ACTION_NEXT && !focusNextField((EditText) v)) {
                v.clearFocus();
                GeneralUtilities.hideKeyboard(mActivity);
                return true;
            }
            return false;
        }
    };

    private final View.OnClickListener onPickerFieldClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Typed text is saved before the picker takes over, since the picker's result leads to
            // a re-read from the store.
            storeCurrentField();
            Element element = ((HelperElement) view.getTag()).getElement();
            mPickerField = (EditText) view;
            InputFragmentDialog picker = new InputFragmentDialog();
            Bundle args = new Bundle();
            args.putSerializable("element", element);
            args.putSerializable("elementtype", mSchema.getElementType(element));
            args.putString("elementvalue", mProfileStore.getData(element.getPathKey()));
            picker.setArguments(args);
            // The dialog opens only while the host is attached; its result reaches the host's
            // onActivityResult with request code 0.
            if (mHost.isAdded()) {
                picker.setTargetFragment(mHost, REQUEST_CODE_PICKER);
                picker.show(mHost.getFragmentManager(), "inputdialog");
            }
        }
    };

    /**
     * Writes the field to the profile when its text differs from the stored value.
     */
    private void storeField(EditText field) {
        Element element = ((HelperElement) field.getTag()).getElement();
        String value = field.getText().toString();
        String stored = mProfileStore.getData(element.getPathKey());
        // A masked field whose text still equals the masked display was not edited; writing it
        // would replace the stored value with the mask.
        boolean unchangedMask = element.getMaskingValue() != -99 && value.equals(displayValue(mActivity, mSchema, mProfileStore, element));
        // A null stored value counts as "", so an empty field over an empty store writes nothing.
        if (!value.equals(stored != null ? stored : "") && !unchangedMask) {
            mProfileStore.setData(element.getPathKey(), value);
            mProfileStore.store();
            // Card summaries are refreshed after each write, so they show the new value.
            updateSummaries();
        }
    }

    /**
     * Saves the field being typed in, if any.
     */
    public void storeCurrentField() {
        if (currentEditingTextView != null && currentEditingTextView.getTag() instanceof HelperElement) {
            storeField(currentEditingTextView);
        }
    }

    private void updateSummaries() {
        for (View group : mGroupViews) {
            setSummary(group, (Element) group.getTag());
        }
    }

    private void setSummary(View row, Element element) {
        String summary = summarize(mActivity, mProfileStore, mProfileManager, element);
        ((TextView) row.findViewById(R.id.f_group_summary)).setText(summary != null ? summary : mActivity.getString(R.string.f_home_row_empty));
    }

    private boolean focusNextField(EditText field) {
        // indexOf gives -1 for a field that is not listed, which makes i 0 and skips the loop.
        // Picker fields are passed over: in [A, B(picker), C], next from A goes to C.
        for (int i = mFields.indexOf(field) + 1; i > 0 && i < mFields.size(); i++) {
            EditText next = mFields.get(i);
            if (next.isFocusable()) {
                GeneralUtilities.showKeybard(mActivity, next);
                return true;
            }
        }
        return false;
    }

    /**
     * Opens the card of the element with this path, and the keyboard on its first field.
     */
    public void expandUsingElementPath(String pathKey) {
        // The loop walks a copy because expand adds nested cards to mGroupViews.
        for (View group : new ArrayList<>(mGroupViews)) {
            if (((Element) group.getTag()).getPathKey().equals(pathKey)) {
                expand(group);
                LinearLayout children = (LinearLayout) group.findViewById(R.id.f_group_children);
                for (EditText field : mFields) {
                    // The first focusable field, in creation order, that lies inside this card's
                    // child container receives the keyboard.
                    if (field.isFocusable() && isDescendant(field, children)) {
                        GeneralUtilities.showKeybard(mActivity, field);
                        break;
                    }
                }
                return;
            }
        }
    }

    private static boolean isDescendant(View view, View ancestor) {
        for (Object parent = view.getParent(); parent instanceof View; parent = ((View) parent).getParent()) {
            if (parent == ancestor) {
                return true;
            }
        }
        return false;
    }

    /**
     * Closes every open card; false when none was open.
     */
    public boolean collapseExpandedGroups() {
        boolean collapsed = false;
        // The loop walks a copy because collapse removes nested cards through forgetViews. The
        // contains check skips a card that was already removed when its parent collapsed.
        for (View group : new ArrayList<>(mGroupViews)) {
            if (mGroupViews.contains(group) && mExpanded.contains(((Element) group.getTag()).getPathKey())) {
                collapse(group);
                collapsed = true;
            }
        }
        return collapsed;
    }

    /**
     * Shows value, which a picker has stored, in the field the picker was opened for, and moves
     * on to the next field.
     */
    public void moveToNextField(String value) {
        // A field that a rebuild has dropped is ignored.
        if (mPickerField == null || !mFields.contains(mPickerField)) {
            return;
        }
        Element element = ((HelperElement) mPickerField.getTag()).getElement();
        // The text is re-read from the store as a display value, so it is formatted or masked; a
        // null value clears the field.
        mPickerField.setText(value != null ? displayValue(mActivity, mSchema, mProfileStore, element) : "");
        updateSummaries();
        focusNextField(mPickerField);
        mPickerField = null;
    }

    private void showAddressLookup(final Element address) {
        // Online with Play Services available, a lookup dialog opens; otherwise AddressUtility
        // starts manual entry for this address.
        if (ConnectionUtil.isConnected(mActivity) && GeneralUtilities.isGooglePlayServiceEnabled(mActivity)) {
            final AddressSelectionDialog dialog = AddressSelectionDialog.newInstance(address);
            dialog.setAddressSelectionDialogListener(new AddressSelectionDialog.AddressSelectionDialogListener() {
                @Override
                public void onAddressSelectionFinished() {
                }

                @Override
                public void onAddressSelectionCanceled() {
                }

                @Override
                public void onAddressListInvalidated() {
                    // When the list is invalidated while offline, the lookup dialog is replaced by
                    // the bad-connectivity dialog.
                    if (!ConnectionUtil.isConnected(mActivity)) {
                        dialog.dismiss();
                        createBadConnectivityDuringAddressLookupDialog(mActivity, address, mHost).show();
                    }
                }
            });
            if (mHost.isAdded()) {
                dialog.setTargetFragment(mHost, REQUEST_CODE_PICKER);
                dialog.show(mHost.getFragmentManager(), "inputdialog");
            }
        } else if (mAddressUtil != null) {
            mAddressUtil.setAddressElement(address);
            mAddressUtil.setFillrBaseUIEventListener(mHost);
            mAddressUtil.onManualEntry();
        }
    }

    @Override
    public void updateCreditCardView(int position, int index, final String value) {
        // The update is posted to the UI thread, and each card-number field gets its card-type
        // image for value.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (EditText field : mFields) {
                    Element element = ((HelperElement) field.getTag()).getElement();
                    if (element.isCreditcardNumber()) {
                        mPlumbing.setCreditcardTypeImage(element, field, value);
                    }
                }
            }
        });
    }

    /**
     * What a section holds, for its row: the number of entries of an array, else its first few
     * values; null when it holds nothing.
     */
    public static String summarize(Context context, ProfileStore profileStore, ProfileManager profileManager, Element element) {
        // Arrays show a count of entries: 2 entries give f_home_row_count with 2, and 0 entries
        // give null.
        if (element.isArrayElement()) {
            int count = profileManager.readAllArrayElemetsForNameSpace(element.getFirstChildElement()).size();
            return count > 0 ? context.getString(R.string.f_home_row_count, count) : null;
        }
        List<String> values = new ArrayList<>();
        collectValues(context, Schema_.getInstance_(context), profileStore, profileManager, element, values);
        return values.isEmpty() ? null : TextUtils.join(", ", values);
    }

    private static void collectValues(Context context, Schema schema, ProfileStore profileStore, ProfileManager profileManager,
                                      Element element, List<String> values) {
        // The early return stops the recursion once three values have been collected.
        if (values.size() >= SUMMARY_VALUES) {
            return;
        }
        if (element.isArrayElement()) {
            // An array contributes only the values of its first entry.
            Element first = profileManager.readFirstArrayElement(element.getFirstChildElement());
            if (first != null) {
                collectValues(context, schema, profileStore, profileManager, first, values);
            }
        } else if (element.hasChildElements() && !element.isNonRecursiveType()) {
            for (Element child : element.getChildElements()) {
                collectValues(context, schema, profileStore, profileManager, child, values);
            }
        } else {
            String value = displayValue(context, schema, profileStore, element);
            // Blank values are skipped, so a section whose values are all empty summarizes to
            // null.
            if (value != null && !value.trim().isEmpty()) {
                values.add(value);
            }
        }
    }

    /**
     * The stored value as shown: dates in the locale's format, secrets masked.
     */
    private static String displayValue(Context context, Schema schema, ProfileStore profileStore, Element element) {
        String value = profileStore.getData(element.getPathKey());
        // A missing value is shown as "", never null.
        if (value == null) {
            return "";
        }
        // Values of non-recursive types are formatted through CalendarConverter for the locale
        // before any masking.
        if (element.isNonRecursiveType()) {
            value = CalendarConverter.getLocaleFormattedDate(value, schema.getElementType(element), context);
        }
        if (element.getMaskingValue() != -99) {
            value = Utils.maskValuesIfNecessary(value, element.getMaskingValue());
        }
        return value;
    }
}
