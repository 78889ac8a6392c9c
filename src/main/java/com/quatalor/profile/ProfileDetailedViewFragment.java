/*
 * Shows one profile section as an editable screen, built from a schema element that is looked up
 * by the path key in its arguments. Array sections list every stored entry and offer an add
 * button; other sections list the element's children. FactoryViewCreator builds the rows and
 * reports deletions back through ArrayFunctions. Results from the picker and from address lookups
 * return to this fragment, which passes them on to the view creator or to AddressUtility. The
 * unsaved field is stored before every rebuild, pause or add, because a rebuild drops it.
 */
package com.quatalor.profile;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.quatalor.analytics.AnalyticsEvent;
import com.quatalor.core.BaseActionbarActivity;
import com.quatalor.core.BaseFragment;
import com.quatalor.core.BuildConfig;
import com.quatalor.core.R;
import com.quatalor.core.analytics.FillrAnalyticsServiceBuilder;
import com.quatalor.core.apiclientv2.APIEndpoint;
import com.quatalor.core.model.FillrAddressComponentList;
import com.quatalor.core.model.FillrAddressParseComponentList;
import com.quatalor.core.model.ModelBase;
import com.quatalor.core.utilities.GeneralUtilities;
import com.quatalor.profile.adapter.FactoryViewCreator;

import java.util.ArrayList;
import java.util.List;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import net.nordedex.helper.DialogUtil;
import net.nordedex.schema.Element;
import net.nordedex.schema.ProfileManager;
import net.nordedex.schema.Schema;
import net.nordedex.schema.Schema_;

/**
 * One section of the profile, editable: the fields of a section, or the entries of an array
 * (addresses, cards, ...) with adding and deleting.
 */
public class ProfileDetailedViewFragment extends BaseFragment {

    public static final String TAG = "profile_detailed_view_2";

    private static final String ARG_PATH_KEY = "element_path_key";
    private static final String ARG_IS_ARRAY = "is_array";

    /**
     * Callback that the row builder uses to ask this screen to delete an array entry, so that the
     * confirmation dialog and the removal stay here.
     */
    public interface ArrayFunctions {
        void onArrayDeleted(Element arrayElement);
    }

    private Schema schema = null;
    private ProfileStore profileStore = null;
    private ProfileManager profileManager = null;
    private Element mElement = null;
    private boolean mIsArray = false;

    private LinearLayout mContainer = null;
    private FactoryViewCreator viewCreator = null;
    private AddressUtility mAddressUtil = null;

    public static ProfileDetailedViewFragment newInstance(String elementPathKey, boolean isArrayOrAddress) {
        ProfileDetailedViewFragment fragment = new ProfileDetailedViewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PATH_KEY, elementPathKey);
        args.putBoolean(ARG_IS_ARRAY, isArrayOrAddress);
        fragment.setArguments(args);
        return fragment;
    }

    private final ArrayFunctions onArrayFunctions = new ArrayFunctions() {
        @Override
        public void onArrayDeleted(final Element arrayElement) {
            final Element parentElement = schema.getElement(arrayElement.getParentPathKey());
            // The confirmation is shown only for a field-array entry whose parent is an array
            // element; any other element is ignored without a dialog.
            if (parentElement != null && parentElement.isArrayElement() && arrayElement.isFieldArray()) {
                DialogUtil.showConfirmationDialog(getActivity(), getString(R.string.remove_array, arrayElement.getDisplayName()),
                        getString(R.string.array_delete_confirmation), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (DialogInterface.BUTTON_POSITIVE == which) {
                                    // The entry is removed from the stored profile before
                                    // refreshView rebuilds the rows, so the deleted entry is gone
                                    // from the list.
                                    profileManager.removeProfileData(parentElement, arrayElement, true, getActivity());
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
        schema = Schema_.getInstance_(getActivity());
        profileStore = ProfileStore_.getInstance_(getActivity());
        profileManager = new ProfileManager(profileStore);
        Bundle args = getArguments();
        if (args != null) {
            mElement = schema.getElement(args.getString(ARG_PATH_KEY));
            // The array flag from the arguments is honoured only if the path resolved to an array
            // element, so a bad path key leaves mElement null and the screen empty.
            mIsArray = args.getBoolean(ARG_IS_ARRAY) && mElement != null && mElement.isArrayElement();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.f_fragment_profile_detailed2, container, false);
        ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.scroll_view_container);
        mContainer = (LinearLayout) rootView.findViewById(R.id.main_container);
        View addButton = scrollView.findViewById(R.id.btnAddArray);
        // Only array screens can add entries, so the button is hidden for plain sections.
        addButton.setVisibility(mIsArray ? View.VISIBLE : View.GONE);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addArrayEntry();
            }
        });
        mAddressUtil = new AddressUtility(getActivity(), profileStore);
        mAddressUtil.setFillrBaseUIEventListener(this);
        // The creator must exist before showElements runs, and mContainer must already be set, or
        // no rows are drawn.
        viewCreator = new FactoryViewCreator(getActivity(), this, onArrayFunctions);
        viewCreator.setViewCreatorType(FactoryViewCreator.ViewCreatorType.DETAILED);
        viewCreator.setAddressUtil(mAddressUtil);
        showElements();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle();
        if (mElement != null) {
            AnalyticsEvent event = new AnalyticsEvent();
            event.setScreen("Profile Details View");
            event.setCategory("SCREEN_VIEW");
            event.setLabel(mElement.getPathKey());
            event.setEmbeddedSdkVersion(BuildConfig.VERSION_NAME);
            FillrAnalyticsServiceBuilder.build().sendEvent(getActivity(), event);
        }
    }

    private void setTitle() {
        if (mElement != null) {
            setFillrActionBarTitleTitle(mElement.getDisplayName());
        }
    }

    /**
     * The rows shown, none when there is no element or view yet.
     */
    private List<Element> showElements() {
        if (mElement == null || mContainer == null) {
            return new ArrayList<>();
        }
        // For an array, every stored entry for the namespace of the first child is read; otherwise
        // the rows are the element's children, copied into a new list.
        List<Element> elements = mIsArray
                ? profileManager.readAllArrayElemetsForNameSpace(mElement.getFirstChildElement())
                : new ArrayList<>(mElement.getChildElements());
        viewCreator.inflateGroupAndChildElements(elements, mContainer);
        return elements;
    }

    private void addArrayEntry() {
        // The field being typed in is saved first, because the rebuild in showElements drops it
        // unstored.
        viewCreator.storeCurrentField();
        profileManager.addNamespaceToProfile(mElement, true);
        List<Element> entries = showElements();
        if (!entries.isEmpty()) {
            // The last row that was returned is opened, with the keyboard on its first field.
            viewCreator.expandUsingElementPath(entries.get(entries.size() - 1).getPathKey());
        }
    }

    /**
     * Closes an open entry or card, if this screen is on top; true when one was closed, so that
     * back leaves the screen only when nothing is open.
     */
    public boolean isChildElementCollapsed() {
        FragmentManager fm = getFragmentManager();
        int count = fm != null ? fm.getBackStackEntryCount() : 0;
        // Acts only when this screen's TAG names the top back-stack entry, which is the name
        // FactoryViewCreator pushes it with; with no fragment manager or an empty stack it returns
        // false.
        if (viewCreator == null || count == 0 || !TAG.equals(fm.getBackStackEntryAt(count - 1).getName())) {
            return false;
        }
        return viewCreator.collapseExpandedGroups();
    }

    @Override
    public void onBackStackChanged() {
        // A nested screen that was popped may have changed the profile, so the title and rows are
        // rebuilt.
        setTitle();
        refreshView();
    }

    @Override
    public void refreshView() {
        super.refreshView();
        showElements();
    }

    @Override
    public void onManualEntry(Element element) {
        if (element != null && viewCreator != null) {
            viewCreator.expandUsingElementPath(element.getPathKey());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is the one that FactoryViewCreator gives to its picker and address
        // dialogs.
        if (requestCode == 0) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The stored value at the returned path key is read after a 300 ms delay. It
                    // is passed to moveToNextField, which shows it in the field the picker was
                    // opened for.
                    if (data != null && data.hasExtra("element.key") && viewCreator != null) {
                        String pathKey = data.getStringExtra("element.key");
                        if (pathKey != null) {
                            viewCreator.moveToNextField(profileStore.getData(pathKey));
                        }
                    }
                }
            }, 300);
        }
    }

    @Override
    public boolean onBeforeAPICallback() {
        // API results are accepted only while the fragment is attached.
        return isAdded();
    }

    @Override
    public void onConsumerAPIData(int apiRequestCode, APIEndpoint endpoint, ModelBase model) {
        // Both kinds of address result go to AddressUtility; any other model is ignored.
        if (model instanceof FillrAddressComponentList) {
            mAddressUtil.assignAddressDetails((FillrAddressComponentList) model);
        } else if (model instanceof FillrAddressParseComponentList) {
            mAddressUtil.assignAddressDetails((FillrAddressParseComponentList) model);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (viewCreator != null) {
            // Saves the unfinished field before the screen leaves, so typed text is kept.
            viewCreator.storeCurrentField();
        }
        GeneralUtilities.hideKeyboard(getActivity());
        BaseActionbarActivity activity = getMainActivity();
        if (activity != null) {
            activity.setMenuSubTitle();
        }
    }
}
