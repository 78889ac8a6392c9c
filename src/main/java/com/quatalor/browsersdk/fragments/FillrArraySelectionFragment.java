/*
 * Shows the stored entries of one profile group, either an array of entries or a set of addresses,
 * so the user can pick one, add a new one, or delete one by long-pressing its title. onCreate
 * reads the edited element, earlier selections and optional missing fields from the arguments and
 * passes them to FillrArraySelectionPresenter, which does the schema and profile work.
 * initSelectionView rebuilds the whole list from scratch whenever the data changes. The
 * shouldExpandView flag is shared by the add handler, initSelectionView and delayed Handler
 * runnables, and decides whether a group is expanded automatically after a rebuild.
 * getSelectedEntries pushes the adapter's current choice into the presenter before returning the
 * map, and onDestroy has the presenter drop empty array entries.
 */
package com.quatalor.browsersdk.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quatalor.browsersdk.FillrSDKNavigationListener;
import com.quatalor.browsersdk.adapters.DataAdapter;
import com.quatalor.browsersdk.adapters.FillrBaseAdapter;
import com.quatalor.browsersdk.model.ExtensionDataObject;
import com.quatalor.core.FillrBaseUIEventListener;
import com.quatalor.core.R;
import com.quatalor.core.utilities.GeneralUtilities;
import com.quatalor.embedded.FillrFormListListener;

import java.util.ArrayList;
import java.util.HashMap;

import net.nordedex.ProfileStore_;
import net.nordedex.helper.DialogUtil;
import net.nordedex.schema.Element;

public class FillrArraySelectionFragment extends FillrBSDKBaseFragment implements FillrSDKNavigationListener, FillrBaseUIEventListener {

    public static final String TAG = "ArraySelection2FragmentTag";

    private TextView titleTextView = null;
    private DataAdapter viewCreator = null;
    private LinearLayout parentContainer = null;
    private FloatingActionButton addArray = null;

    private FillrArraySelectionPresenter arraySelectionPresenter;
    private FillrArraySelectionListener fillrArraySelectionListener = null;

    /**
     * Set true by onViewCreated and by add clicks on non-address groups; the delayed expansion
     * runnables clear it once used, so a later rebuild does not expand a group again.
     */
    private boolean shouldExpandView = false;
    /**
     * Optional map from the arguments; when present, the adapter highlights these fields, and a
     * list with several entries expands its selected group.
     */
    private HashMap<String, Element> missingFields;

    /**
     * Notified when the user confirms a choice, either through the adapter's onArraySelected
     * callback or through onNextPressed.
     */
    public interface FillrArraySelectionListener {
        void onArraySelected();
    }

    /**
     * Asks the presenter to add a new profile entry under the group's parent, and rebuilds the
     * view only if that call reports success. Non-address groups then expand the last group after
     * 650 ms, once the rebuilt views exist. Address groups instead open the address selection
     * dialog for the newest child.
     */
    private View.OnClickListener onAddArrayClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (arraySelectionPresenter.processAddArrayClick()) {
                // Address groups skip the automatic expansion because they get the address dialog
                // below.
                shouldExpandView = !arraySelectionPresenter.isAddress();
                initSelectionView();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (shouldExpandView) {
                            viewCreator.expandLastArrayGroup();
                            shouldExpandView = false;
                        }
                    }
                }, 650);

                if (arraySelectionPresenter.isAddress()) {
                    ExtensionDataObject dataObject = viewCreator.getLastChild();
                    if (dataObject != null) {
                        viewCreator.showAddressSelectionDialog(dataObject.getElement());
                    }
                }

            }
        }
    };

    /**
     * Registers the FillrArraySelectionListener used by onArraySelected and onNextPressed; passing
     * null turns the callback off.
     */
    public void setFillrFormListListener(FillrArraySelectionListener listener) {
        this.fillrArraySelectionListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments must be present, and editing.element must hold an object, because the
        // presenter reads its namespace at once; selectedEntries holds earlier choices keyed by
        // group namespace.
        Bundle extra = getArguments();
        ExtensionDataObject dataObject = (ExtensionDataObject) extra.getSerializable("editing.element");
        HashMap<String, ExtensionDataObject> selectedEntries = (HashMap<String, ExtensionDataObject>) extra.getSerializable("selectedEntries");

        if (extra.containsKey("missing.fields")) {
            missingFields = (HashMap<String, Element>) extra.getSerializable("missing.fields");
        }

        // The presenter is created before any view exists, so onCreateView and initSelectionView
        // can rely on it.
        arraySelectionPresenter = new FillrArraySelectionPresenter(getContext(), ProfileStore_.getInstance_(getContext()));
        arraySelectionPresenter.setDataObjectAndSelectedEntries(dataObject, selectedEntries);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.com_quatalor_array_selection2_fragment, container, false);

        parentContainer = (LinearLayout) view.findViewById(R.id.main_container);
        titleTextView = (TextView) view.findViewById(R.id.titleTextView);
        addArray = (FloatingActionButton) view.findViewById(R.id.btnAddArray);
        addArray.setOnClickListener(onAddArrayClicked);

        return view;

    }

    @Override
    public void onViewCreated (View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        GeneralUtilities.hideKeyboard(getActivity());

        // Requests an expansion for the first build; initSelectionView decides which group, if
        // any, is expanded.
        shouldExpandView = true;

        initSelectionView();

    }

    /**
     * Callbacks from the DataAdapter. Only the editing state, done, array selection and title
     * long-press are handled; the others do nothing.
     */
    FillrFormListListener viewActionListener = new FillrFormListListener() {
        @Override
        public void onFocusChanged() {

        }

        @Override
        public void userEditingField(boolean userEditingField, boolean sensitiveField) {
            if (isVisible() && addArray != null) {
                // Hides the add button while a field is being edited and shows it again
                // afterwards.
                addArray.setVisibility(userEditingField? View.GONE : View.VISIBLE);
            }
        }

        @Override
        public void updateMissingFormFields() {

        }

        @Override
        public void onAddressSelectionFinished(ExtensionDataObject dataObject) {

        }

        @Override
        public void onAddressSelectionCanceled(ExtensionDataObject dataObject) {

        }

        @Override
        public void onDoneClicked(ExtensionDataObject dataObject) {
            // Done returns the host to its fill view through getSDKProfileActivity, which requires
            // the host to be a FillrBaseFormApproveActivity.
            getSDKProfileActivity().selectAndShowFillView();
        }

        @Override
        public void onArraySelected() {
            if (fillrArraySelectionListener != null) {
                fillrArraySelectionListener.onArraySelected();
            }
        }

        @Override
        public void onArrayClicked(ExtensionDataObject dataObject) {
        }

        @Override
        public void onTitleLongPress(final ExtensionDataObject dataObject) {

            // Only entries whose parent is an array element and which are field arrays themselves
            // can be removed. Confirming deletes the entry through the presenter and rebuilds the
            // list; any other button just dismisses the dialog.
            if (arraySelectionPresenter.canDataObjectBeDeleted(dataObject)) {
                DialogUtil.showConfirmationDialog(getActivity(),
                        getString(R.string.remove_array, dataObject.getElement().getDisplayName()),
                        getString(R.string.array_delete_confirmation),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (DialogInterface.BUTTON_POSITIVE == which) {
                                    arraySelectionPresenter.processDeleteDataObject(dataObject);
                                    initSelectionView();
                                } else {
                                    dialog.dismiss();
                                }
                            }
                        });

            }
        }
    };

    /**
     * Requires the list to have been built, since it reads the adapter's current selection. The
     * presenter stores that choice under the group namespace and saves the index per domain before
     * returning the caller's shared map.
     */
    public HashMap<String, ExtensionDataObject> getSelectedEntries() {
        String domain = getSDKProfileActivity().getDomain();
        ExtensionDataObject selectedDataObject = viewCreator.getCurrentSelection();
        int selectedIndex = viewCreator.getCurrentSelectedIndex();
        arraySelectionPresenter.setSelection(domain, selectedDataObject, selectedIndex);
        return arraySelectionPresenter.getSelectedEntries();
    }

    /**
     * Rebuilds the list with a new DataAdapter and does nothing until the presenter has resolved a
     * group element. The previous adapter's selected index is carried over, so a rebuild after an
     * add or delete keeps the user's choice. The final branches choose one automatic action: an
     * empty list triggers the add handler, an address group without data expands its element, a
     * single empty entry expands after 600 ms, and several entries with missing fields expand the
     * selected group.
     */
    private void initSelectionView() {

        if (arraySelectionPresenter.readyToBeShown()) {

            if (arraySelectionPresenter.canAddNewElement()) {
                addArray.setVisibility(View.VISIBLE);
            } else {
                addArray.setVisibility(View.GONE);
            }

            ArrayList<ExtensionDataObject> allDataObjects = arraySelectionPresenter.createFieldsList();
            ExtensionDataObject selectedDataObject = arraySelectionPresenter.selectedDataObject();

            int requiredCount = arraySelectionPresenter.getRequiredCount();

            // -1 means there was no earlier adapter, so the new adapter keeps its own initial
            // selection.
            int savedSelection = -1;
            if (viewCreator != null) {
                savedSelection = viewCreator.getCurrentSelectedIndex();
            }

            // The same request code is checked in onActivityResult to route results back to this
            // adapter.
            viewCreator = new DataAdapter(getActivity(), this, DataAdapter.ADAPTER_ARRAY_REFRESH_CODE);
            viewCreator.level = 2;
            viewCreator.setIsInSelectionMode(true);

            // Fills parentContainer; selectedDataObject is either the earlier choice or the entry
            // whose path matches the group element.
            viewCreator.inflateGroupAndChildElements(allDataObjects, selectedDataObject, parentContainer);

            if (savedSelection >= 0) {
                viewCreator.setSelectedIndex(savedSelection);
            }

            viewCreator.setRequiredCount(requiredCount);

            titleTextView.setText(getString(R.string.choose_your_array, arraySelectionPresenter.displayName()));
            viewCreator.setFillrFormListListener(viewActionListener);
            viewCreator.setTextChangeListener(new FillrBaseAdapter.OnTextChangeListener() {
                @Override
                public void onUserEditingStarted() {
                    if (addArray != null) {
                        addArray.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onUserEditingFinished() {
                    if (addArray != null) {
                        addArray.setVisibility(View.VISIBLE);
                    }
                }
            });

            if (missingFields != null) {
                viewCreator.setHighlightMissingFields(true, missingFields);
            }

            // With no entries, the add handler is called directly so the user starts with one new
            // entry; that handler rebuilds the list by calling this method again.
            if (allDataObjects.size() == 0) {
                onAddArrayClicked.onClick(addArray);
            } else if (arraySelectionPresenter.isAddress()) {
                // Only an address selection without stored data is expanded; the flag is cleared
                // so no pending runnable also expands the last group.
                if (!arraySelectionPresenter.currentSelectionHasData()) {
                    shouldExpandView = false;
                    expandAddress(arraySelectionPresenter.getDataObject().getElement());
                }
            } else if (allDataObjects.size() == 1) {
                // A single entry is expanded only when it has no data; the flag is checked inside
                // the runnable, so a refreshView within the 600 ms cancels the expansion.
                if (!arraySelectionPresenter.defaultElementHasData()) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (shouldExpandView) {
                                shouldExpandView = false;
                                viewCreator.expandLastArrayGroup();
                            }
                        }
                    }, 600);
                }
            } else if (missingFields != null && missingFields.size() > 0) {
                // In this branch the flag is cleared before posting, so the expansion runs
                // regardless of later flag changes and opens the group selected at that time.
                if (shouldExpandView) {
                    shouldExpandView = false;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            viewCreator.expandGroup(viewCreator.getCurrentSelectedIndex());
                        }
                    }, 600);
                }
            }
        }
    }

    /**
     * After 350 ms, expands the field at the element's path unless the element is itself an
     * address; the flag is cleared immediately rather than when the runnable runs.
     */
    private void expandAddress(final Element element) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!element.isAddress()) {
                    viewCreator.expandUsingElementPath(element.getPathKey());
                }
            }
        }, 350);
        shouldExpandView = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results for ADAPTER_ARRAY_REFRESH_CODE carry the chosen value and the element path key.
        // They are ignored when the adapter has not been built.
        if (requestCode == DataAdapter.ADAPTER_ARRAY_REFRESH_CODE && data != null) {
            String selectedValue = data.getStringExtra("element.value");
            String elementPathKey = data.getStringExtra("element.key");

            if (viewCreator != null) {
                viewCreator.moveToNextField(selectedValue, elementPathKey);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The presenter removes array entries left without data, such as one that was added and
        // never filled.
        arraySelectionPresenter.cleanupEmptyElements();
    }

    @Override
    public void onNextPressed() {
        if (fillrArraySelectionListener != null) {
            fillrArraySelectionListener.onArraySelected();
        }
    }

    @Override
    public void refreshView() {
        // Rebuilds without any automatic expansion, because the flag is cleared first.
        GeneralUtilities.hideKeyboard(getActivity());
        shouldExpandView = false;
        initSelectionView();
    }

    @Override
    public void onManualEntry(Element element) {
        // Opens the field at the element's path using the two-argument expandUsingElementPath with
        // true; ignored before the list is built or for a null element.
        if (viewCreator != null && element != null) {
            viewCreator.expandUsingElementPath(element.getPathKey(), true);
        }
    }

}
