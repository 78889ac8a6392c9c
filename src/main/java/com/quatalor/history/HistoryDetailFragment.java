/*
 * Shows the stored fields of one FormPop record, chosen by the int id passed in the arguments
 * under FORM_ID. onCreate reads the id and fetches the profile store and schema; onCreateView
 * queries the record through a lazily fetched ORMLite helper, converts its values into schema
 * Elements for HistoryDetailAdapter and titles the screen with the record's domain. Any exception
 * while building the view is reported to Bugsnag, and the inflated layout is still returned. The
 * helper is released in onDestroy, and the two sort menu items are hidden while this fragment
 * shows.
 */
package com.quatalor.history;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bugsnag.android.Bugsnag;
import com.quatalor.R;
import com.quatalor.core.BaseActionbarActivity;
import com.quatalor.core.BaseFragment;
import com.quatalor.history.adapter.HistoryDetailAdapter;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import net.nordedex.db.FormPopHelper;
import net.nordedex.db.model.FormPop;
import net.nordedex.schema.Element;
import net.nordedex.schema.Schema;
import net.nordedex.schema.Schema_;

public class HistoryDetailFragment extends BaseFragment {
    public static final String TAG = "HistoryDetailFragment";
    /**
     * HistoryFragment stores the tapped record's int id under this key.
     */
    public static final String FORM_ID = "form_element_id";

    private FormPopHelper mFormPopHelper = null;
    private ListView mListView = null;
    private FormPop mFormPop = null;
    private String formId = null;

    private ProfileStore profileStore = null;
    private Schema schema = null;
    private SimpleDateFormat format = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            Bundle args = getArguments();
            if (args.containsKey(FORM_ID)) {
                int id = args.getInt(FORM_ID);
                // The id is kept as text and compared against the "id" column by the query; with
                // no FORM_ID argument formId stays null and onCreateView returns the bare layout.
                formId = Integer.toString(id);
            }
        }

        profileStore = ProfileStore_.getInstance_(getActivity());
        schema = Schema_.getInstance_(getActivity());
        format = new SimpleDateFormat("dd-MM-yy", Locale.US);
        BaseActionbarActivity act = getMainActivity();
        if (act != null) {
            act.setTitle(getString(R.string.f_history_details));
        }

        setHasOptionsMenu(true);

    }


    @Override
    public void onBackStackChanged() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.f_fragment_historydetail, container, false);

        try {
            if (formId != null) {

                mFormPopHelper = getHelper();
                HistoryDetailAdapter adapter = new HistoryDetailAdapter(getActivity().getApplicationContext());

                // get the FormPop record associated with this formId
                List<FormPop> results = getHelper().getDao(FormPop.class).queryBuilder().where().eq("id", formId).query();
                Map<String, Element> fields = null;

                if (results != null) {
                    if (results.size() > 0) {
                        // Only the first match is used, and an empty result leaves mFormPop null,
                        // so every later step that needs it is skipped.
                        mFormPop = results.get(0);
                    }
                    if (mFormPop != null) {
                        if (mFormPop.getFields(getActivity()) != null) {
                            fields = Element.convertValuesToElements(schema, mFormPop.getFields(getActivity()), profileStore, false);
                            adapter.setFields(fields, schema);
                        }
                    }
                    // When getAllFields is non-null, this block replaces the fields set just
                    // above, so getFields only reaches the adapter when getAllFields returns null.
                    if (mFormPop != null) {
                        if (mFormPop.getAllFields(getActivity()) != null) {
                            fields = Element.convertValuesToElements(schema, mFormPop.getAllFields(getActivity()), profileStore, false);
                            adapter.setFields(fields, schema);
                        }
                    }

                    // The list is only wired up when the query returned a list; a null result
                    // leaves the ListView without an adapter.
                    mListView = (ListView) rootView.findViewById(R.id.txt_historyview);
                    mListView.setAdapter(adapter);
                    mListView.setDivider(null);
                    mListView.setDividerHeight(0);

                    TextView txt = (TextView) rootView.findViewById(R.id.txtTitle);

                    if(mFormPop != null) {
                        // The title is set only when a record was found; otherwise txtTitle keeps
                        // whatever the layout gives it.
                        txt.setText (getString (R.string.history_data_filled_on, mFormPop.domain));
                    }
                }
            }

        } catch (Exception ex) {
            // Catching Exception covers both SQL errors and failures in the field conversion, so
            // any of them is reported and the screen opens without crashing.
            Bugsnag.notify(ex);
        }

        return rootView;
    }

    /**
     * The ORMLite helper is fetched lazily once and reused for later calls; onDestroy releases it.
     */
    private FormPopHelper getHelper() {
        if (mFormPopHelper == null) {
            mFormPopHelper = OpenHelperManager.getHelper(getActivity(), FormPopHelper.class);
        }
        return mFormPopHelper;
    }

    @Override
    public void onDestroy() {
        if (mFormPopHelper != null) {
            // This pairs with the single getHelper fetch; clearing the field means any later
            // getHelper call fetches a fresh helper.
            OpenHelperManager.releaseHelper();
            mFormPopHelper = null;
        }
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // These items belong to the history menu inflated by HistoryFragment; findItem returns
        // null when an item is absent, hence the checks.
        if (menu != null) {
            MenuItem sortbydate = menu.findItem(R.id.f_menu_sort_date);
            MenuItem sortaz = menu.findItem(R.id.f_menu_sort_az);
            if (sortbydate != null) {
                sortbydate.setVisible(false);
            }
            if (sortaz != null) {
                sortaz.setVisible(false);
            }
        }

        super.onCreateOptionsMenu(menu, inflater);
    }



}
