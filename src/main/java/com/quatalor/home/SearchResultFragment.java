/*
 * Searches the profile for elements whose user-visible path or stored value contains a query
 * passed in the arguments under "data", then renders the matches through a FactoryViewCreator in
 * search mode. searchElements clears the previous results, reloads the schema and walks each root
 * element recursively with iterateThroughElements. Matches are stored as clones keyed by path key,
 * and processSearch inflates them into parentContainer. A refresh, including the one after an
 * array deletion is confirmed, reruns the same search. onCreate has to run before onCreateView,
 * because it creates the schema, the profile store and profileManager that the search uses.
 */
package com.quatalor.home;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.quatalor.core.BaseFragment;
import com.quatalor.core.R;
import com.quatalor.core.apiclientv2.APIEndpoint;
import com.quatalor.core.model.FillrAddressComponentList;
import com.quatalor.core.model.ModelBase;
import com.quatalor.profile.AddressUtility;
import com.quatalor.profile.ProfileDetailedViewFragment;
import com.quatalor.profile.adapter.FactoryViewCreator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import net.nordedex.helper.DialogUtil;
import net.nordedex.schema.Element;
import net.nordedex.schema.ProfileManager;
import net.nordedex.schema.Schema;
import net.nordedex.schema.Schema_;

public class SearchResultFragment extends BaseFragment {

    public static final String TAG = "search_result_tag";

    /**
     * Keyed by path key, so an element matched twice appears once. Because this is a
     * LinkedHashMap, results keep the order of their first match, and a later put replaces the
     * value but keeps its position.
     */
    private final LinkedHashMap<String, Element> searchResults = new LinkedHashMap<>();
    private ScrollView scrollViewContainer;

    private String mSearchtext = null;
    private ProfileManager profileManager = null;
    private ProfileStore profileStore = null;
    private Schema schema = null;
    private FactoryViewCreator resultAdapter = null;
    private LinearLayout parentContainer = null;

    private FactoryViewCreator viewCreator = null;
    private AddressUtility mAddressUtil;

    public static SearchResultFragment newInstance(Bundle bundle) {
        SearchResultFragment srf = new SearchResultFragment();
        srf.setArguments(bundle);
        return srf;
    }

    /**
     * Offers deletion only for field-array elements whose parent is an array element. The positive
     * button removes the data and re-runs the search; any other button dismisses the dialog.
     */
    private ProfileDetailedViewFragment.ArrayFunctions onArrayFunctions = new ProfileDetailedViewFragment.ArrayFunctions() {
        @Override
        public void onArrayDeleted(final Element arrayElement) {
            final Element parentElement = schema.getElement(
                    arrayElement.getParentPathKey());
            if (parentElement != null && parentElement.isArrayElement()
                    && arrayElement.isFieldArray()){
                DialogUtil.showConfirmationDialog(getActivity(), getString(
                        R.string.remove_array, arrayElement.getDisplayName()), getString(
                        R.string.array_delete_confirmation),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (DialogInterface.BUTTON_POSITIVE == which) {
                                    if (profileManager == null) {
                                        return;
                                    }
                                    profileManager.removeProfileData(parentElement, arrayElement,
                                            true, getActivity());
                                    refreshView();
                                } else {
                                    dialog.dismiss();
                                }
                            }
                        });
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (null != arguments) {
            // Stays null if the fragment was created without arguments.
            mSearchtext = arguments.getString("data");
        }
        profileStore = ProfileStore_.getInstance_(getActivity());
        schema = Schema_.getInstance_(getActivity());
        profileManager = new ProfileManager(profileStore);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.f_fragment_profile_detailed2, container, false);

        scrollViewContainer = (ScrollView) rootView.findViewById(R.id.scroll_view_container);
        parentContainer = (LinearLayout) rootView.findViewById(R.id.main_container);
        // The layout is shared with the detailed profile view; its add-array button is hidden
        // while showing search results.
        scrollViewContainer.findViewById(R.id.btnAddArray).setVisibility(View.GONE);
        mAddressUtil = new AddressUtility(getActivity(), profileStore);
        viewCreator = new FactoryViewCreator(getActivity(), this, onArrayFunctions);
        viewCreator.setViewCreatorType(FactoryViewCreator.ViewCreatorType.SEARCH);
        viewCreator.setAddressUtil(mAddressUtil);
        // The search runs here, so every newly created view is filled from a fresh search.
        searchElements(mSearchtext);
        return rootView;
    }

    @Override
    public void onBackStackChanged() {

    }

    private void processSearch() {
        if (searchResults != null) {
            // values() iterates in insertion order, so views are inflated in the order the
            // elements were matched.
            List<Element> dataList = new ArrayList<>(searchResults.values());
            viewCreator.inflateGroupAndChildElements(dataList, parentContainer);
        }
    }

    private Element getLastAddedElement(Element arrayElement) {
        Element element = arrayElement.getFirstChildElement();
        if (element != null) {
            ArrayList<Element> arrayList = profileManager
                    .readAllArrayElemetsForNameSpace(element);
            if (arrayList != null) {
                return arrayList.get(arrayList.size() - 1);
            }
        }
        return null;
    }

    private void addArrayCount(Element element) {
        if (profileManager != null) {
            profileManager.addNamespaceToProfile(element, true);
        }
        searchElements(mSearchtext);
    }

    /**
     * Matching ignores case because the query is lowercased once here and each path and value is
     * lowercased before the contains check. For example, the query "Street" becomes "street" and
     * matches a visible path such as "Address > Street".
     */
    public void searchElements(String query) {
        searchResults.clear();
        schema.loadSchema(getActivity());
        final List<Element> schemaElements = schema.getRootElements();
        for (int i = 0; i < schemaElements.size(); i++) {
            if (schemaElements.get(i) instanceof Element) {
                iterateThroughElements(null, schemaElements.get(i), query.toLowerCase());
            }
        }
        processSearch();
    }

    /**
     * Returns true as soon as a leaf child's visible path or stored value contains the query.
     * Children are checked in order, but the first child that has its own children is searched
     * recursively and its result is returned without looking at the children after it.
     */
    private boolean isArrayChildrenMatched(Element parentElement, String query) {
        boolean matched = false;
        final List<Element> childElements = parentElement.getChildElements();
        for (int i = 0; i < childElements.size(); i++) {
            final Element childElement = childElements.get(i);
            if (childElement != null && childElement.hasChildElements()) {
                matched = isArrayChildrenMatched(childElement, query);
                break;
            } else {
                if (childElement != null && childElement.getDisplayName() != null) {
                    final String data = profileStore
                            .getData(childElement.getPathKey());
                    final String visiblePath = childElement.getUserVisiblePath().toLowerCase();
                    if (visiblePath.contains(query)) {
                        matched = true;
                        return matched;
                    } else if (data != null && data.toLowerCase().contains(query)) {
                        matched = true;
                        return matched;
                    }
                }
            }
        }
        return matched;
    }

    /**
     * Handles three cases. An array element is tested as a whole, and if profileManager reports
     * stored instances, each instance is walked in turn. A field array is only tested as a whole.
     * Any other element is tested itself and then through its children.
     */
    private void iterateThroughElements(Element parentElement, Element element,String query) {
        if (element != null && element.isArrayElement()) {
            final int totalArrayCount = profileManager
                    .getArrayElementCount(element.getFirstChildElement());
            // With no stored instances there is nothing to walk, so only the whole-element test
            // applies.
            if (totalArrayCount == 0) {
                if (isArrayChildrenMatched(element, query)) {
                    addToSearchResults(element);
                }
            } else {
                if (isArrayChildrenMatched(element, query)) {
                    addToSearchResults(element);
                }
                final List<Element> arrayElements = profileManager.
                        readAllArrayElemetsForNameSpace(element.getFirstChildElement());
                for (Element clonedElement : arrayElements) {
                    iterateThroughElements(parentElement, clonedElement, query);
                }
            }
        } else if (element != null && element.isFieldArray()) {
            if (isArrayChildrenMatched(element, query)) {
                addToSearchResults(element);
            }
        } else if (element != null) {
            final List<Element> childElements = element.getChildElements();
            if (schema.getElementType(element) != null){
                // The condition amounts to this: the element is a non-recursive type, or it has no
                // children.
                if ((!element.isNonRecursiveType() && !element.hasChildElements())
                        || element.isNonRecursiveType()) {
                    if (element.getDisplayName() != null) {
                        final String data = profileStore
                                .getData(element.getPathKey());
                        final String visiblePath = element.getUserVisiblePath().toLowerCase();
                        if (visiblePath.contains(query)) {
                            addToSearchResults(element);
                            // A direct match adds the element and returns, so its children are not
                            // searched as well.
                            return;
                        } else if (data != null && data.toLowerCase().contains(query)) {
                            addToSearchResults(element);
                            return;
                        }
                    }
                }
            }
            // Children that have their own children are searched recursively, with this element as
            // their parent. Leaf children are matched directly, and several leaves of one element
            // can all be added.
            for (int i = 0; i < childElements.size(); i++) {
                final Element childElement = childElements.get(i);
                if (childElement != null && childElement.hasChildElements()) {
                    iterateThroughElements(element, childElement, query);
                } else {
                    if (childElement != null && childElement.getDisplayName() != null) {
                        final String data = profileStore
                                .getData(childElement.getPathKey());
                        final String visiblePath = childElement.getUserVisiblePath().toLowerCase();
                        if (visiblePath.contains(query)) {
                            addToSearchResults(childElement);
                         } else if (data != null && data.toLowerCase().contains(query)) {
                             addToSearchResults(childElement);
                        }
                    }
                }
            }

        }
    }

    @Override
    public void refreshView() {
        super.refreshView();
        searchElements(mSearchtext);
    }

    @Override
    public void onManualEntry(Element element) {
        if (element != null) {
            // Expands the search view at the manually entered element's path.
            viewCreator.expandUsingElementPath(element.getPathKey());
        }

    }

    private void addToSearchResults(Element element) {
        // The clone is stored, not the schema's own element, and a repeat match for the same path
        // key overwrites the earlier entry.
        searchResults.put(element.getPathKey(), element.clone());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 0 is handled. After a 300 ms delay, the stored value for the returned
        // "element.key" is read and passed on so the view can move to the next field.
        if (requestCode == 0) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (null != data && data.hasExtra("element.key")) {
                        final String returnedPathKey =
                                data.getStringExtra("element.key");
                        if (null != returnedPathKey) {
                            final String elementData =
                                    profileStore.getData(returnedPathKey);
                            viewCreator.moveToNextField(elementData);
                        }
                    }
                }
            }, 300);
        }
    }

    @Override
    public boolean onBeforeAPICallback() {
        return true;
    }

    @Override
    public void onConsumerAPIData(int apiRequestCode, APIEndpoint endpoint, ModelBase model) {
        // Only address-component results are used; they go to the address utility that the view
        // creator also holds. Other models are ignored.
        if (model instanceof FillrAddressComponentList) {
            FillrAddressComponentList addressList = (FillrAddressComponentList) model;
            mAddressUtil.assignAddressDetails(addressList);
        }
    }
}
