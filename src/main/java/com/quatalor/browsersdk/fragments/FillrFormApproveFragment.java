/*
 * Runs the form-approve screen: it asks the hosting activity for the page's mapped fields, groups
 * them into profile elements, lets the user review or edit them, and returns a fill payload to the
 * activity. startDownloadFields registers this fragment with getMappedFieds, and onFieldsReceived
 * then stores the mapping processor, schema and profile store on the UI thread. startProcess
 * groups the fields only once they exist; if it is called first, the readyToProcess flag makes
 * onFieldsReceived start it later. Array selections from FillrArraySelectionFragment or a result
 * intent are merged into processedElementMap through handleSelectedArrays, and sortedList keeps
 * the display order that DataAdapter inflates. On fill, initFillProcess rebuilds payload,
 * emptyFields and allMappedVals, and fillForm either passes the data to native autofill or sets
 * the result intent and finishes the activity.
 */
package com.quatalor.browsersdk.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quatalor.browsersdk.activities.FillrBaseFormApproveActivity;
import com.quatalor.browsersdk.adapters.DataAdapter;
import com.quatalor.browsersdk.model.ExtensionDataObject;
import com.quatalor.browsersdk.model.FillrMappingProcessor;
import com.quatalor.browsersdk.model.FillrMappings;
import com.quatalor.core.ErrorReportHandler;
import com.quatalor.core.FEDefaultFlow;
import com.quatalor.core.FEFlow;
import com.quatalor.core.R;
import com.quatalor.core.analytics.sdk.FillrFormApproveScreenAnalytics;
import com.quatalor.core.utilities.AppPreferenceStore;
import com.quatalor.core.utilities.GeneralUtilities;
import com.quatalor.embedded.FillrFormListListener;
import com.quatalor.embedded.browsersdk.FEAnimations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import net.nordedex.schema.Element;
import net.nordedex.schema.ProfileManager;
import net.nordedex.schema.Schema;
import net.nordedex.schema.Schema_;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements FieldsRequestedListener so the activity can call onFieldsReceived back after
 * startDownloadFields passes this fragment to getMappedFieds.
 */
public class FillrFormApproveFragment extends FillrBSDKBaseFragment implements
        FillrBaseFormApproveActivity.FieldsRequestedListener {

    public static final String TAG = "fillrApproveTag";

    protected View progressBar = null;

    /**
     * Set in startProcess to whether grouping produced any element; when false, an error dialog
     * built from the mapping errors is shown.
     */
    private boolean hasFields = false;
    /**
     * Only decremented, in movePrevious; starting at 0, the first call already makes it -1, which
     * closes the process.
     */
    private int currentPos = 0;
    private Intent mReplyIntent;
    /**
     * Comes from the "com.quatalor.startfillrprocess" argument, or is set by startProcess when the
     * fields have not arrived yet, so onFieldsReceived knows to start processing.
     */
    private boolean readyToProcess = false;
    /**
     * Set once initDataAndArraySelection has run, so the help-dialog dismiss listener only shows
     * the no-fields error after processing finished.
     */
    private boolean hasProcessedFields = false;
    /**
     * True while the tutorial dialog is pending or shown; it holds back the no-fields error dialog
     * until onDismissListener runs.
     */
    private boolean isHelpDialogShow = false;


    /**
     * Base request code: +0 returns array selections, +1 is handed to DataAdapter and returns a
     * value for one element, +2 only redraws the list; onActivityResult branches on these.
     */
    public static final int FILLR_REQUEST_CODE = 65000;
    /**
     * Starts true so the first showProcessedElements sort groups empty fields; it stays true
     * afterwards only while missing fields are highlighted.
     */
    private boolean sortWithEmptyFields = true;

    //Key stroke counting
    private TextView keystrokeCountTextView = null;
    /**
     * Container into which DataAdapter inflates the group and child element views.
     */
    private LinearLayout parentContainer = null;
    private AppPreferenceStore preferenceStore = null;
    private DataAdapter viewCreator = null;
    private FillrFormApproveScreenAnalytics mAnalytics = null;
    private JSONObject payload = null;
    private Schema schema = null;
    private ProfileManager arrayManager = null;
    private ProfileStore profileStore = null;
    /**
     * Stays null until onFieldsReceived; startProcess uses the null check to tell whether fields
     * have arrived.
     */
    private HashMap<String, String> fieldsWithData = null;
    private ArrayList<String> mappingErrors = null;
    /**
     * The List of Processed Elements
     */
    private LinkedHashMap<String, Element> processedElementMap = null;
    /**
     * Arrays expected to be selected by the user
     */
    private HashMap<String, Integer> arrayGroupRequired = null;
    /**
     * The List of Empty Mapped Fields
     */
    private HashMap<String, Element> emptyFields = null;
    /**
     * Full Mapped Array of the fillable Form
     */
    private Map<String, String> allMappedVals = null;
    private FillrMappingProcessor mappingProcessor = null;
    /**
     * Replaced wholesale by the array selection fragment's result or the result intent, and passed
     * back to that fragment when an array is edited.
     */
    private HashMap<String, ExtensionDataObject> selectedEntries = new HashMap<>();
    /**
     * Handed to loadPreviousSelections together with the processed elements when earlier
     * selections are restored for the domain.
     */
    private HashMap<String, ExtensionDataObject> preSelectedEmptyFields = new HashMap<>();
    private View mFillViewFooter;
    /**
     * Matches ArrayList that have been sorted in the Order they were found in the original Process
     */
    private ArrayList<ExtensionDataObject> sortedList = null;
    private FEFlow flow;
    /**
     * Built in initFillProcess; while it is null, fillForm skips array weighting and remembering
     * the last filled array.
     */
    private FillrMappings mMappings;

    /**
     * Inflates the layout, finds the container, progress indicator and keystroke counter, and
     * reads the start flag from the arguments.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.com_quatalor_form_approve_fragment2,
                container, false);
        LinearLayout outerFrame = (LinearLayout) rootView.findViewById(R.id.com_quatalor_outer_frame);

        this.parentContainer = (LinearLayout) rootView.findViewById(R.id.main_container);
        this.progressBar = rootView.findViewById(getProgressBarIndicator());
        keystrokeCountTextView = (TextView) rootView.findViewById(R.id.keystroke_count);
        // The flow must exist before addFooter, which reads the footer layout id from it.
        this.flow = new FEFlow(new FEDefaultFlow());

        addFooter(outerFrame, inflater);
        Bundle arguments = this.getArguments();
        if (arguments != null) {
            this.readyToProcess = arguments.getBoolean("com.quatalor.startfillrprocess");
        }
        // Keeps this instance, and with it the mapped fields and selections held in its fields,
        // across configuration changes.
        setRetainInstance(true);
        return rootView;
    }

    /**
     * A footer is added only when the flow returns a positive layout id; taps on it go to the flow
     * together with the activity.
     */
    private void addFooter(LinearLayout outerFrame, LayoutInflater inflater) {
        if (this.flow.getFormApproveFooter() > 0) {
            mFillViewFooter = inflater.inflate(this.flow.getFormApproveFooter(), null);
            mFillViewFooter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FillrFormApproveFragment.this.flow.onFormApproveFooterTapped(FillrFormApproveFragment.this.getActivity(), v);
                }
            });

            outerFrame.addView(mFillViewFooter);
        }
    }

    /**
     * Returns the view id looked up for the progress indicator in onCreateView.
     */
    public int getProgressBarIndicator() {
        return R.id.progress_bar;
    }

    /**
     * Analytics and the preference store are created here, before any fill can call
     * trackFirstFill, and then the field request is sent.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        FillrBaseFormApproveActivity activity = this.getSDKProfileActivity();
        mAnalytics = new FillrFormApproveScreenAnalytics(getActivity());
        mAnalytics.sendEvent(FillrFormApproveScreenAnalytics.initScreen);
        preferenceStore = new AppPreferenceStore(activity);

        startDownloadFields();
    }

    /**
     * Shows the tour dialog after a 500 ms delay and checks again when the delay ends that the
     * activity still exists and is active.
     */
    public void showHelpDialog() {

        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                FillrBaseFormApproveActivity activity = getSDKProfileActivity();
                if (activity != null && activity
                        .isActive()) {
                    activity.showTourDialog(onDismissListener);
                }
            }
        };

        new Handler().postDelayed(runnable, 500);

    }

    /**
     * Builds the user-facing error text from the mapping errors stored in onFieldsReceived.
     */
    private String getErrorMessageFromMapping() {
        return FillrMappings.getErrorMessage(mappingErrors, getActivity());
    }

    /**
     * Ignored when the activity is gone or inactive; otherwise all state is set on the UI thread,
     * where the views are changed afterwards.
     */
    @Override
    public void onFieldsReceived(final FillrMappingProcessor mappingProcessor) {
        FillrBaseFormApproveActivity activity = getSDKProfileActivity();
        if (activity != null && activity.isActive()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FillrFormApproveFragment.this.schema = Schema_.getInstance_(FillrFormApproveFragment.this.getActivity());
                    profileStore = ProfileStore_.getInstance_(FillrFormApproveFragment.this.getActivity());
                    // The array manager wraps the same profile store that the keystroke count,
                    // getFillPath and the fill payload read from.
                    arrayManager = new ProfileManager(profileStore);

                    FillrFormApproveFragment.this.mappingProcessor = mappingProcessor;
                    FillrFormApproveFragment.this.fieldsWithData = mappingProcessor.getFieldsWithData();
                    FillrFormApproveFragment.this.mappingErrors = mappingProcessor.getMappingErrors();
                    if (FillrFormApproveFragment.this.readyToProcess) {
                        startProcess();
                    }
                }
            });
        }
    }

    /**
     * Safe to call before the fields arrive: it only records readyToProcess, and onFieldsReceived
     * calls it again once fieldsWithData is set.
     */
    public void startProcess() {
        GeneralUtilities.hideKeyboard(getActivity());
        if (this.fieldsWithData == null) {
            this.readyToProcess = true;
        }

        if (this.fieldsWithData != null) {

            //Step 1: Group Elements
            processedElementMap = mappingProcessor.groupFieldsIntoElements(false);
            hasFields = !(processedElementMap.size() <= 0);

            //Step 2: Fill in Default Values or get Preferences
            initDataAndArraySelection();
        }
    }

    /**
     * Enables the navigation buttons, hides the progress indicator, creates the DataAdapter and
     * starts array selection; the activity may be gone, but hasProcessedFields is still set.
     */
    private void initDataAndArraySelection() {
        FillrBaseFormApproveActivity activity = getSDKProfileActivity();
        if (activity != null) {
            activity.getCancelButton().setEnabled(true);
            activity.getNextButton().setEnabled(true);
            activity.getFillButton().setEnabled(true);
            this.progressBar.setVisibility(View.GONE);

            // Reads processedElementMap, which startProcess assigned just before this call.
            recalcuateKeystrokeCount();
            // The adapter's request code is FILLR_REQUEST_CODE + 1, matching the onActivityResult
            // branch that moves the adapter to the next field.
            viewCreator = new DataAdapter(getActivity(), this, FILLR_REQUEST_CODE + 1);
            viewCreator.level = 1;
            viewCreator.setIsInApproveScreen(true);
            viewCreator.setFillrFormListListener(onListChangeListeners);
            showArraySelection();

        }
        hasProcessedFields = true;
        FillrBaseFormApproveActivity sdkProfileActivity = getSDKProfileActivity();
        if (sdkProfileActivity != null) {
            sdkProfileActivity
                    .showFillrFormApproveFragment();
        }
        // While the help dialog is up, the no-fields error waits for onDismissListener instead of
        // being shown here.
        if (!hasFields && activity != null && !isHelpDialogShow) {
            activity.errorDialog(getErrorMessageFromMapping());
        }
    }

    /**
     * Sends the field request to the activity and shows the progress indicator, which
     * initDataAndArraySelection hides again.
     */
    public void startDownloadFields() {

        this.getSDKProfileActivity().getMappedFieds(this);

        if (this.progressBar != null) {
            this.progressBar.setVisibility(View.VISIBLE);
            // The progress animation is started only when the indicator is a LinearLayout.
            if(progressBar instanceof LinearLayout ){
              new FEAnimations(progressBar).initProgressbars();
            }
        }

    }

    /**
     * When the mapping needs arrays chosen, previous selections for this domain are loaded and
     * applied after 100 ms through handleSelectedArrays, which then draws the list; otherwise the
     * elements are drawn directly. In both cases Next is hidden and Fill shown.
     */
    private void showArraySelection() {

        String domain = getSDKProfileActivity().getDomain();

        arrayGroupRequired = mappingProcessor.getArrayGroupRequired();
        if (arrayGroupRequired != null && arrayGroupRequired.size() > 0) {
            final HashMap<String, ExtensionDataObject> selectedArrays = mappingProcessor.loadPreviousSelections(preSelectedEmptyFields, processedElementMap, domain);
            FillrBaseFormApproveActivity sdkProfileActivity = getSDKProfileActivity();
            sdkProfileActivity.getNextButton().setVisibility(View.GONE);
            sdkProfileActivity.getFillButton().setVisibility(View.VISIBLE);
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    handleSelectedArrays(selectedArrays.entrySet(), true);
                }
            };
            new Handler().postDelayed(runnable, 100);
        } else {
            showProcessedElements();
            FillrBaseFormApproveActivity sdkProfileActivity = getSDKProfileActivity();
            sdkProfileActivity.getNextButton().setVisibility(View.GONE);
            sdkProfileActivity.getFillButton().setVisibility(View.VISIBLE);
        }

    }

    /**
     * Opens the array selection screen for one entry, passing the required groups, the current
     * sorted list and the selections, plus the empty fields when they are highlighted. The
     * "ArraySelection2FragmentTag" tag is what userSelectedArray and setArrayResult use to find it
     * again.
     */
    private void startEditElement(ExtensionDataObject arrayEntry) {
        FillrBaseFormApproveActivity formApproveActivity = getSDKProfileActivity();
        setButtonTextBack();
        formApproveActivity.hideFillButton();
        FillrArraySelectionFragment fragment = new FillrArraySelectionFragment();
        fragment.setFillrFormListListener(new FillrArraySelectionFragment.FillrArraySelectionListener() {
            @Override
            public void onArraySelected() {
                userSelectedArray();
            }
        });
        Bundle arguments = new Bundle();
        arguments.putSerializable("arrayGroupRequired", arrayGroupRequired);
        arguments.putSerializable("allElements", sortedList);
        arguments.putSerializable("editing.element", arrayEntry);
        arguments.putSerializable("selectedEntries", selectedEntries);
        if (viewCreator != null && viewCreator.isHighlightMissingFields()) {
            arguments.putSerializable("missing.fields", emptyFields);
        }
        fragment.setArguments(arguments);
        getSDKProfileActivity().animateFragments(fragment, true, "ArraySelection2FragmentTag");
    }

    /**
     * Reads the result while the selection fragment is still found by its tag, then pops it and
     * restores the back label and the Fill button.
     */
    public void userSelectedArray() {

        FillrBaseFormApproveActivity sdkProfileActivity = (FillrBaseFormApproveActivity) getActivity();

        FillrArraySelectionFragment fragment = (FillrArraySelectionFragment) getActivity().getSupportFragmentManager().findFragmentByTag("ArraySelection2FragmentTag");

        if (fragment != null) {
            getArrayResult();
        }

        sdkProfileActivity.getCancelButton().setText(getString(R.string.btn_back));

        sdkProfileActivity.popBackStack();
        sdkProfileActivity.getNextButton().setVisibility(View.GONE);
        sdkProfileActivity.getFillButton().setVisibility(View.VISIBLE);

        GeneralUtilities.hideKeyboard(getActivity());
    }

    /**
     * The cancel button reads "back" when arrays are required and "cancel" otherwise.
     */
    public void setDefaultApproveScreen() {
        FillrBaseFormApproveActivity sdkProfileActivity = getSDKProfileActivity();
        if (arrayGroupRequired != null && arrayGroupRequired.size() > 0) {
            getSDKProfileActivity().getCancelButton().setText(sdkProfileActivity.getString(R.string.btn_back));
        } else {
            getSDKProfileActivity().getCancelButton().setText(sdkProfileActivity.getString(R.string.btn_cancel));
        }

        GeneralUtilities.hideKeyboard(getActivity());
    }

    /**
     * While an array entry is being edited, the cancel button carries the "done" label.
     */
    private void setButtonTextBack() {
        getSDKProfileActivity().getCancelButton().setText(getString(R.string.btn_done));
    }

    /**
     * Adds up the lengths of the stored profile values of every leaf under the element, recursing
     * through children; for leaves holding "Jane" and "Doe" it returns 4 + 3 = 7. A null element
     * or a leaf with no stored value adds 0.
     */
    public int iterateThroughElements(Element element) {
        int keystrokeCount = 0;
        if (element != null) {
            if (element.getChildElements() != null && element.getChildElements().size() > 0) {
                for (int i = 0; i < element.getChildrenCount(); i++) {
                    Element childElement = element.getChildElementAt(i);
                    keystrokeCount += iterateThroughElements(childElement);
                }
            } else {
                profileStore = ProfileStore_.getInstance_(getActivity());
                String elementValue = profileStore.getData(element.getPathKey());
                if (elementValue != null) {
                    keystrokeCount += elementValue.length();
                }
            }
        }
        return keystrokeCount;
    }

    /**
     * Sums iterateThroughElements over every processed element and shows the total;
     * processedElementMap must already be set by startProcess.
     */
    public void recalcuateKeystrokeCount() {
        int keystrokeCount = 0;

        //Iterating through all the Fillable Elements and calculating the Total Keystroke Count
        Set<Map.Entry<String, Element>> entrySet = processedElementMap.entrySet();
        for (Map.Entry<String, Element> entry : entrySet) {
            keystrokeCount += iterateThroughElements(entry.getValue());
        }


        if (keystrokeCountTextView != null) {
            keystrokeCountTextView.setText(String.valueOf(keystrokeCount));
        }
    }

    /**
     * To be called when coming back from ArraySelection in Edit mode
     */
    public void getArrayResult() {
        // The selected arrays are applied and the list is redrawn.
        setArrayResult(true);
    }

    /**
     * @param showProcessfields To show processed fields or not
     */
    public void setArrayResult(boolean showProcessfields) {


        FillrArraySelectionFragment fragment = (FillrArraySelectionFragment) getActivity().getSupportFragmentManager().findFragmentByTag("ArraySelection2FragmentTag");

        if (fragment != null) {

            //Getting a HashMap of the Selected Arrays
            selectedEntries = fragment.getSelectedEntries();
            handleSelectedArrays(selectedEntries.entrySet(), showProcessfields);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);


        // Refreshes the missing-field highlight first, so the redraw in any branch below uses
        // empty fields recomputed from the latest data.
        onListChangeListeners.updateMissingFormFields();
        if ((requestCode == FILLR_REQUEST_CODE) && (resultCode == Activity.RESULT_OK)) {
            // An OK result for the base request code carries the whole selection map, which
            // replaces the current one.
            selectedEntries = (HashMap<String, ExtensionDataObject>) intent.getSerializableExtra("selectedEntries");

            handleSelectedArrays(selectedEntries.entrySet(), true);
        } else if (intent != null && viewCreator != null && requestCode == FILLR_REQUEST_CODE + 1) {

            // The value chosen for a single element and its path key let the adapter store the
            // value and advance to the next field.
            String selectedValue = intent.getStringExtra("element.value");
            String elementPathKey = intent.getStringExtra("element.key");
            viewCreator.moveToNextField(selectedValue, elementPathKey);

        } else if (requestCode == FILLR_REQUEST_CODE + 2) {
            showProcessedElements();
        }

        // Runs for every result, including unmatched ones, so the counter follows whatever the
        // result changed.
        recalcuateKeystrokeCount();
    }

    /**
     * Merges processed elements into sortedList, sorts by the schema's data-object comparator
     * while empty-field sorting is on, and inflates the list; nothing is drawn before the
     * DataAdapter exists.
     */
    public void showProcessedElements() {


        if (sortedList == null) {
            sortedList = new ArrayList<ExtensionDataObject>();
        }
        if (viewCreator != null) {
            sortListIfChanged();

            if (sortWithEmptyFields) {
                Collections.sort(sortedList, schema.createFieldSorterDataObject(profileStore, arrayManager, sortWithEmptyFields, emptyFields));
                // Keep sorting by empty fields only while missing fields are highlighted
                if(!viewCreator.isHighlightMissingFields()) {
                    sortWithEmptyFields = false;
                }
            }

            onListChangeListeners.updateMissingFormFields();
            viewCreator.inflateGroupAndChildElements(sortedList, null, parentContainer);
            recalcuateKeystrokeCount();
            // The tutorial flag is set before the delayed dialog so the no-fields error dialog
            // waits for it to be dismissed.
            if (this.flow.shouldShowTutorial(getActivity())) {
                isHelpDialogShow = true;
                showHelpDialog();
            }

        }

    }

    /**
     * Sorts the sortedList Array and checks if the processedElementMap order has changed
     * If the order has changed, then we have update the ProcessedElementMap
     * The Comparing is done with Namespace, as label can change when the Array has changed (for Example Addresses 1,2,3)
     */
    private void sortListIfChanged() {
        // Each processed entry replaces the first sorted item with the same namespace, in that
        // item's slot, or is appended when none matches. For example, with sortedList [A(ns x),
        // B(ns y)], a new element under ns y replaces B at index 1, so earlier positions are kept.
        Set<Map.Entry<String, Element>> entrySet = processedElementMap.entrySet();
        for (Map.Entry<String, Element> entry : entrySet) {
            boolean changed = false;
            int index = -1;
            ExtensionDataObject processedDataObject = new ExtensionDataObject(entry.getKey(), null, entry.getValue());
            for (int k = 0; k < sortedList.size(); k++) {
                ExtensionDataObject sortedDataObject = sortedList.get(k);
                String sortedNameSpace = sortedDataObject.getNamespace();
                Element sortedElement = sortedDataObject.getElement();

                if (sortedNameSpace != null && sortedElement != null) {
                    //Break if parents are not of the same array
                    String processedNameSpace = processedDataObject.getNamespace();
                    Element processedElement = processedDataObject.getElement();
                    if (processedNameSpace.equals(sortedNameSpace)) {
                        index = k;
                        changed = processedElement.getPathKey().equals(sortedElement.getPathKey());

                        break;
                    }
                }
            }

            if (!changed && index == -1) {
                sortedList.add(processedDataObject);
            } else if (index != -1) {
                sortedList.remove(index);
                sortedList.add(index, processedDataObject);
            }

        }


    }

    /**
     * Removes the Arrays from the ProcessedElementsMap
     * Sets values for each Array
     * Updates the UI
     */
    private void handleSelectedArrays(Set<Map.Entry<String, ExtensionDataObject>> entrySet, boolean showProcessfields) {

        Set<String> processedKeySet = processedElementMap.keySet();
        //Remove the processed entries that are replaced by the selected arrays
        for (Map.Entry<String, ExtensionDataObject> entry : entrySet) {
            String entryKey = entry.getKey();
            // The loop stops right after a removal; iterating the key set further after removing
            // through the map would throw ConcurrentModificationException.
            for (String processedKey : processedKeySet) {
                if (processedKey.contains(entryKey)) {
                    processedElementMap.remove(processedKey);
                    break;
                }
            }
        }


        // Entries with no element are only removed above, not re-added; re-added ones go to the
        // end of the LinkedHashMap, and sortListIfChanged keeps their display position.
        for (Map.Entry<String, ExtensionDataObject> entry : entrySet) {
            ExtensionDataObject value = entry.getValue();

            if (value != null && value.getElement() != null) {
                Element valueElement = value.getElement();
                iterateThroughChildElements(valueElement);
                //Seting the profile value for each node of the Array

                processedElementMap.put(entry.getKey(), valueElement);

            }
        }
        copyTempAddress(entrySet);

        if (showProcessfields) {
            showProcessedElements();
        }


    }


    /**
     * Determines if the address fields are empty and grabs one of the temporary addresses
     * to fill the empty address as it is an unfragmented address
     */
    private void copyTempAddress(Set<Map.Entry<String, ExtensionDataObject>> entrySet) {
        Set<String> pathKeyList = processedElementMap.keySet();
        for (String pathKey : pathKeyList) {
            if (pathKey.contains("AddressDetails.Address")) {
                for (Map.Entry<String, ExtensionDataObject> entry : entrySet) {
                    if (!pathKey.equals(entry.getKey())) {
                        Element targetElement = processedElementMap.get(pathKey);
                        Element addressEntry = schema.getElement(targetElement.getParentPathKey());
                        if (!mappingProcessor.isNotEmptyTempProfile(targetElement)) {
                            for (Element childElement : addressEntry.getChildElements()) {
                                if (mappingProcessor.isNotEmptyTempProfile(childElement)) {
                                    processedElementMap.put(pathKey, childElement);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Iterates through the Element child value nodes and stores its corresponding
     * values in the Provided Element Object
     */
    private void iterateThroughChildElements(Element element) {
        if (element != null) {
            if (element.hasChildElements()) {
                List<Element> childElements = element.getChildElements();
                Element childElement = null;
                for (int i = 0; i < childElements.size(); i++) {
                    childElement = childElements.get(i);
                    iterateThroughChildElements(childElement);
                }
            } else {
                String value = profileStore.getData(element.getPathKey());
                element.setElementValue(value);
            }
        }
    }


    /**
     * The adapter saves the field being edited before the store is persisted, so that edit is
     * included; profileStore must have been set by onFieldsReceived.
     */
    public void writeDataToProfileStore() {
        if (viewCreator != null) {
            viewCreator.storeCurrentElementData();
        }
        profileStore.store();
    }


    /**
     * Checks for Empty Fields
     * Otherwise it Calls the fillForm method
     */
    public void showFillPrompt() {
        // initFillProcess must run first because it recomputes emptyFields and allMappedVals; the
        // dialog appears only when empty fields exist and the user has not turned the notice off.
        // A JSONException is reported and nothing is filled.
        try {
            FillrBaseFormApproveActivity sdkProfileActivity = getSDKProfileActivity();

            initFillProcess();
            boolean isNotifyEnabled = mPreferences.isEmptyFieldsNotify();
            if(emptyFields == null || emptyFields.size() == 0 || !isNotifyEnabled){
                fillForm(allMappedVals);
            }    else {
                showEmptyFieldsDialog(emptyFields);
                FillrFormApproveScreenAnalytics.missingFieldsPrompt(sdkProfileActivity, emptyFields.size());
            }
        } catch (JSONException exception) {
            exception.printStackTrace();
            ErrorReportHandler.reportException(exception);
        }


    }

    /**
     * Creates the Necessary Objects for the fill process
     * @throws JSONException
     */
    private void initFillProcess() throws JSONException{
        // Persists the current data, then rebuilds the mappings from the activity's mapped fields;
        // emptyFields and allMappedVals start empty on every call and createPayLoad fills them
        // alongside the payload.
        FillrBaseFormApproveActivity sdkProfileActivity = getSDKProfileActivity();
        writeDataToProfileStore();
        Map<String, Integer> mappedFields = sdkProfileActivity.getMappedFields();
        mMappings = new FillrMappings(getActivity(), mappedFields);
        emptyFields = new HashMap<String, Element>();
        allMappedVals = new HashMap<String, String>();
        payload = mMappings.createPayLoad(processedElementMap, emptyFields, allMappedVals);
    }

    /**
     * Fills the form even though some mapped fields are empty.
     */
    private DialogInterface.OnClickListener onOkFill = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            fillForm(allMappedVals);
        }
    };

    /**
     * Switches on missing-field highlighting with the current empty fields and redraws with
     * empty-field sorting so the user can fill them in.
     */
    private DialogInterface.OnClickListener onCancelDialog = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            if(viewCreator != null){
                sortWithEmptyFields = true;
                viewCreator.setHighlightMissingFields(true, emptyFields);
                showProcessedElements();
            }
        }
    };

    /**
     * Shows the no-fields error once the help dialog closes, but only if processing has finished
     * and found nothing.
     */
    DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            isHelpDialogShow = false;
            if(!hasFields && hasProcessedFields){
                FillrBaseFormApproveActivity activity = getSDKProfileActivity();
                if(activity != null && activity.isActive()){
                    activity.errorDialog(getErrorMessageFromMapping());
                }
            }
        }
    };

    /**
     * This method is shown to notify the user before the fill happens if there were empty mapped fields.
     *
     * @param emptyElements HashMap of emptyElements: Used to get the Fill Path for displaying the fields.
     */
    private void showEmptyFieldsDialog(HashMap<String, Element> emptyElements) {
        // Lists the empty fields in schema order: the first bullet is preceded by a blank line,
        // and array, field-array and address elements go through getFillPath, which returns null
        // for a parent already listed. The count is checked after each listed key, so with 12
        // empty fields 11 bullets are listed followed by "...".
        StringBuilder fieldList = new StringBuilder();
        int count = 0;
        HashSet<String> visitedPaths = new HashSet<String>();
        List<String> keys = new ArrayList<String>(emptyElements.keySet());
        Collections.sort(keys, schema.createFieldSorter());
        for (String key : keys) {
            Element element = emptyElements.get(key);
            if (element != null) {
                String bullet = element.getFillPath();
                if (element.isArrayElement() || element.isFieldArray() || element.isAddress()) {
                    bullet = getFillPath(visitedPaths, element, element.isFieldArray() || element.isArrayElement());
                    if (bullet == null) {
                        continue;
                    }
                }

                if (fieldList.length() > 0) {
                    fieldList.append("\n").append(bullet);
                } else {
                    fieldList.append("\n\n").append(bullet);
                }
                count++;
            }
            if (count > 10) {
                fieldList.append("\n").append("...");
                break;
            }
        }

        // When the fragment is not added and visible, no dialog appears and no fill happens from
        // this prompt.
        if (this.isAdded() && this.isVisible()) {
            flow.showFillDialog(
                    getActivity(),
                    getString(R.string.fill_dialog_title),
                    getString(R.string.fill_dialog_body, fieldList.toString()),
                    getString(R.string.fill_dialog_pos),
                    getString(R.string.fill_dialog_negative),
                    onOkFill,
                    onCancelDialog,
                    new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // A checked box means "do not notify", so the stored preference is its
                            // negation.
                            boolean doNotNotify = isChecked;
                            boolean notify = !doNotNotify;
                            mPreferences.setEmptyFieldsNotify(notify);
                        }
                    });
        }
    }

    /**
     * Chooses the text shown for one empty array or address field. When the enclosing entry holds
     * no data, the entry is listed once, keyed by its unindexed path and using the display name
     * for emails and cell phones. When the entry has data, the field's own fill path is listed;
     * with no parent in the schema the result is null.
     */
    private String getFillPath(HashSet<String> visitedPaths, Element element, boolean isFieldArray) {

        String bullet = null;
        Element parentElement = schema.getElement(element.getFormattedParentPathKey());

        if (parentElement != null) {
            // A non-recursive parent type is skipped so that the check runs against the element
            // one level further up.
            if (parentElement.isNonRecursiveType()) {
                parentElement = schema.getElement(parentElement.getFormattedParentPathKey());
            }
            String parentPathKey = parentElement.getPathKey();
            boolean hasData = false;
            if (isFieldArray) {
                // For field arrays, a clone of the parent is moved to the index taken from the
                // element's path, so the data check covers that array entry and not the element
                // returned by the schema.
                int idx = ProfileManager.extractIndex(element.getPathKey());
                if (idx != -1) {
                    parentElement = parentElement.clone();
                    parentElement.alterPathForArrays(idx);
                }
                hasData = arrayManager.arrayHasData(profileStore, parentElement);
                if (!hasData) {
                    hasData = arrayManager.arrayHasData(profileStore, element);
                }
            } else {
                hasData = arrayManager.hasData(profileStore, parentElement);
            }

            if (!hasData) {
                if (!visitedPaths.contains(parentPathKey)) {
                    if (parentElement.getPathKey().startsWith("ContactDetails.Emails") || parentElement.getPathKey().startsWith("ContactDetails.CellPhones")) {
                        bullet = parentElement.getDisplayName();
                    } else {
                        bullet = parentElement.getFillPath();
                    }
                    visitedPaths.add(parentPathKey);
                }
            } else {
                bullet = element.getFillPath();
            }
        }

        return bullet;
    }

    // This function changes the string 'first " second' into the string 'first \" second' using a lookahead in the regex.
    private String sanitizeJSONValues(JSONObject payload) throws JSONException
    {
        // Copies every value as a string with a backslash inserted before each double quote
        // through a zero-width lookahead, so say "hi" becomes say \"hi\", and returns the new
        // object serialized.
        JSONObject escapedPayload = new JSONObject();
        Iterator<String> keys = payload.keys();
        while(keys.hasNext()) {
            String key = keys.next();
            String value = payload.getString(key);
            escapedPayload.put(key, value.replaceAll("(?=\")", "\\\\"));
        }

        return escapedPayload.toString();
    }

    public void fillForm(final Map<String, String> fillData) {
        // The focused field loses focus before the values are sent.
        View v = parentContainer.getFocusedChild();
        if (v != null) {
            v.clearFocus();
        }
        try {
            // Nothing happens until initFillProcess has built a payload.
            if (payload != null) {
                FillrBaseFormApproveActivity sdkProfileActivity = getSDKProfileActivity();
                Intent replyIntent = new Intent();
                // Escape characters in field values so that it is valid json
                replyIntent.putExtra("com.quatalor.payload", sanitizeJSONValues(payload));
                // Replace escaped tabs, newlines, carriage returns and single quotes in the mapping info with spaces
                replyIntent.putExtra("com.quatalor.mappings",
                        sdkProfileActivity.getMappingInfo().toString().replaceAll("(\\\\t|\\\\n|\\\\r|')", " "));

                // The domain is added to fillData before analytics and native autofill receive the
                // same map.
                storeHistoryObject(fillData);
                sendFillAnalytics(fillData);
                if (mMappings != null) {
                    mMappings.addArrayWeightingScores(mPreferences, processedElementMap);
                    String domain = getSDKProfileActivity().getDomain();
                    mMappings.rememberLastFilledArray(mPreferences, processedElementMap, domain);
                }
                flow.markTutorialAsComplete(this.getActivity());
                // Native autofill is used only on API 26 and later; otherwise the payload and
                // mappings go back in the result intent and the activity finishes.
                if (sdkProfileActivity.isNativeAutofill() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    sdkProfileActivity.onFillrNativeSuccess(fillData, mappingProcessor);
                } else {
                    sdkProfileActivity.setResult(Activity.RESULT_OK,
                            replyIntent);
                    sdkProfileActivity.finish();
                }
            }
        } catch (Exception exception) {
            // Any failure is reported and the activity stays open.
            exception.printStackTrace();
            ErrorReportHandler.reportException(exception);
        }
    }
    /**
     * Adds the domain to the fill data.
     *
     * @param map
     */
    protected void storeHistoryObject(Map<String, String> map) {
        String domain = getSDKProfileActivity().getDomain();
        if (domain != null) {
            map.put("domain", domain);
        }
    }

    /**
     * Sends the first-fill event, then the fill event, then the fill data to the activity.
     */
    private void sendFillAnalytics(Map<String,String> fillMap) {
        trackFirstFill();
        trackFill();
        sendFillPerformance(fillMap);
    }

    public void trackFill() {
        FillrBaseFormApproveActivity activity = getSDKProfileActivity();
        if (activity != null) {
            mAnalytics.sendEvent(FillrFormApproveScreenAnalytics.trackFill);
        }
    }

    /**
     * Relies on preferenceStore, which onViewCreated creates.
     */
    public void trackFirstFill() {
        FillrBaseFormApproveActivity activity = getSDKProfileActivity();
        if (activity != null) {
            // The count is read before it is incremented, so trackFirstTimeFill is sent only on the
            // very first fill.
            if (preferenceStore.getCountOfFormsFilled() == 0) {
                mAnalytics.sendEvent(FillrFormApproveScreenAnalytics.trackFirstTimeFill);
            }

            // increment forms filled
            preferenceStore.incrementFormsFilled();
        }
    }

    /**
     * Passes the fill data to the SDK activity.
     *
     * @param payload
     */
    public void sendFillPerformance(Map<String, String> payload) {
        // Hands the fill data to the activity when it still exists.
        FillrBaseFormApproveActivity activity = getSDKProfileActivity();
        if (activity != null) {
            activity.sendFillPerformance(payload);
        }
    }


    /**
     * Closes the process when no array groups are required, or when the position counter falls
     * below zero.
     */
    public void movePrevious() {
        currentPos--;

        FillrBaseFormApproveActivity formApproveActivity = getSDKProfileActivity();

        if ((arrayGroupRequired == null && formApproveActivity != null) ||
                (arrayGroupRequired != null && arrayGroupRequired.size() == 0) ||
                currentPos < 0) {
            formApproveActivity.cancelAndCloseProcess();
        }
    }

    @Override
    public void refreshView() {
        super.refreshView();
    }

    /**
     * The footer is hidden while a field is focused for editing and shown again otherwise.
     */
    public void toogleFooterView(boolean toFocus) {
        if (mFillViewFooter != null) {
            mFillViewFooter.setVisibility(toFocus ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Callbacks from DataAdapter on the approve screen; array taps open the selection screen and
     * focus changes refresh the keystroke count.
     */
    FillrFormListListener onListChangeListeners = new FillrFormListListener() {
        @Override
        public void userEditingField(boolean isEditing, boolean isEdit) {
            // The footer hides only when the field is both being edited and in edit mode.
            toogleFooterView(isEdit && isEditing);
        }

        @Override
        public void updateMissingFormFields() {

            // Only while missing fields are highlighted: it re-runs initFillProcess, which also
            // saves the profile and rebuilds the payload, and updates the highlight with the fresh
            // empty fields.
            if (FillrFormApproveFragment.this.viewCreator != null && FillrFormApproveFragment.this.viewCreator.isHighlightMissingFields()) {
                try {
                    sortWithEmptyFields = true;
                    initFillProcess();
                    viewCreator.setHighlightMissingFields(true, emptyFields);
                } catch(JSONException exception){
                    ErrorReportHandler.reportException(exception);
                    exception.printStackTrace();
                }
            }
        }

        @Override
        public void onFocusChanged() {
            FillrFormApproveFragment.this.recalcuateKeystrokeCount();
        }

        @Override
        public void onArrayClicked(ExtensionDataObject arrayEntry) {
            // Opens the array selection screen for the tapped entry.
            startEditElement(arrayEntry);
        }

        @Override
        public void onAddressSelectionFinished(ExtensionDataObject arrayAddressEntry) {
            //DoNothing
        }

        @Override
        public void onAddressSelectionCanceled(ExtensionDataObject arrayAddressEntry) {
            //DoNothing
        }

        @Override
        public void onArraySelected() {
            //DoNothing in the Approve Screen
        }

        @Override
        public void onTitleLongPress(ExtensionDataObject arrayAddressEntry) {
            //DoNothing
        }

        @Override
        public void onDoneClicked(ExtensionDataObject editingElement) {

            // Closes the keyboard when editing of an element finishes.
            GeneralUtilities.hideKeyboard(getActivity());
        }
    };
}
