/*
 * Holds FormPop records in the field data, loaded newest-first from the ORMLite DAO and shown
 * through a HistoryAdapter. Each sort method sets sortOrder itself, sorts data in place and pushes
 * it to the adapter, so the receiver and refreshData can reapply the current order after they
 * reload. The helper set in onViewCreated is shared by the receiver, refresh and delete paths and
 * released in onDestroy, while the receiver lives from onCreateView to onDestroyView. Tapping a
 * row opens HistoryDetailFragment for that record's id.
 */
package com.quatalor.history;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bugsnag.android.Bugsnag;
import com.quatalor.R;
import com.quatalor.core.BaseActionbarActivity;
import com.quatalor.core.BaseFragment;
import com.quatalor.history.adapter.HistoryAdapter;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.nordedex.db.FormPopHelper;
import net.nordedex.db.model.FormPop;
import net.nordedex.helper.DialogUtil;

/**
 * Lists FormPop history, sortable by date or domain, with long-press delete and a reload on the
 * local "pop-history-changed" broadcast.
 */
public class HistoryFragment extends BaseFragment {

    public static final String TAG = "history_fragment";
    enum SortOrderEnum {
        AZ, DATE
    }
    private FormPopHelper mFormPopHelper = null;
    private ListView mListView = null;
    private LinearLayout mBtnSort = null;
    /**
     * Starts at DATE to match the timestamp-descending first load, so the first tap on the sort
     * button switches to AZ.
     */
    private SortOrderEnum sortOrder = SortOrderEnum.DATE;
    List<FormPop> data = null;
    private TextView historyLabel = null;
    private HistoryAdapter adapter = null;

    /**
     * This reads mFormPopHelper directly rather than through getHelper, so it relies on
     * onViewCreated having set the field; in DATE mode it re-sorts a list that the query already
     * returned newest-first.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                data = mFormPopHelper.getDao(FormPop.class).queryBuilder().orderBy("timestamp", false).query();
                if (sortOrder == SortOrderEnum.AZ) {
                    sortAlphabetically();
                } else {
                    sortByDate();
                }
            } catch (SQLException ex) {
                Bugsnag.notify(ex);
            }
        }
    };

    public static HistoryFragment newInstance() {
        return new HistoryFragment();
    }

    AdapterView.OnItemClickListener onItemClicked = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

            FormPop mForm = (FormPop) adapterView.getItemAtPosition(position);
            HistoryDetailFragment detailFrag = new HistoryDetailFragment();
            Bundle args = new Bundle();
            // The id travels as an int, and HistoryDetailFragment turns it into text for its own
            // query.
            args.putInt(HistoryDetailFragment.FORM_ID, mForm.id);
            detailFrag.setArguments(args);
            BaseActionbarActivity act = getMainActivity();
            if (act != null) {
                act.pushFragmentOntoStack(detailFrag, HistoryDetailFragment.TAG);
            }
        }
    };

    AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, final long id) {
            final FormPop form = (FormPop) adapterView.getItemAtPosition(position);
            DialogUtil.showConfirmationDialog(getActivity(),
                getString(R.string.history_confirmation_remove, form.domain),
                getActivity().getString(R.string.history_confirmation),
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    // Only the positive button deletes and then reloads; any other button just
                    // dismisses. A failed delete is printed and the list is left unchanged.
                    if (DialogInterface.BUTTON_POSITIVE == which) {

                      try {
                        getHelper().getDao(FormPop.class).delete(form);
                        refreshData();
                      } catch (SQLException e) {
                        e.printStackTrace();
                      }
                    } else {
                      dialog.dismiss();
                    }
                  }
            });

            // Returning true consumes the long press, so the normal item click does not also fire
            // and open the detail screen.
            return true;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.f_fragment_history, container, false);
        mListView = (ListView) rootView.findViewById(R.id.txt_historyview);
        mBtnSort = (LinearLayout) rootView.findViewById(R.id.btnSort);
        historyLabel = (TextView) rootView.findViewById(R.id.txt_sort_text);

        mListView.setOnItemClickListener(onItemClicked);
        mListView.setOnItemLongClickListener(onItemLongClickListener);
        mListView.setDivider(null);
        mListView.setDividerHeight(0);

        mBtnSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortData();
            }
        });

        // Each time the view is created the receiver is registered once, and onDestroyView undoes
        // it, so a recreated view does not collect duplicate registrations.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
            new IntentFilter("pop-history-changed"));

        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            mFormPopHelper = getHelper();
            BaseActionbarActivity act = getMainActivity();
            if (act != null) {
                act.setTitle(getString(R.string.f_history));
            }

            data = mFormPopHelper.getDao(FormPop.class).queryBuilder().orderBy("timestamp", false).query();
            // The adapter exists only from here on; before that, the sort methods and refreshData
            // skip their adapter updates.
            adapter = new HistoryAdapter(getActivity(), data);
            mListView.setAdapter(adapter);
        } catch (SQLException ex) {
            Bugsnag.notify(ex);
        }
    }

    /**
     * This flips between the two orders and updates the label, for example DATE becomes AZ, the
     * list is sorted by domain and the label shows f_sort_az.
     */
    private void sortData() {
        if (sortOrder == SortOrderEnum.DATE) {
            sortOrder = SortOrderEnum.AZ;
            sortAlphabetically();
            historyLabel.setText(getResources().getString(R.string.f_sort_az));
        } else {
            sortOrder = SortOrderEnum.DATE;
            sortByDate();
            historyLabel.setText(getResources().getString(R.string.f_sort_most_recent));
        }
    }

    /**
     * Does nothing until onViewCreated has built the adapter; the reload is timestamp-descending,
     * then sorted by domain again while sortOrder is AZ.
     */
    public void refreshData() throws SQLException {
        if (adapter != null) {
            data = mFormPopHelper.getDao(FormPop.class).queryBuilder().orderBy("timestamp", false).query();
            if (sortOrder == SortOrderEnum.AZ) {
                sortAlphabetically();
            } else {
                adapter.setData(data);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Unregister the receiver registered in onCreateView.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (mFormPopHelper != null) {
            OpenHelperManager.releaseHelper();
            mFormPopHelper = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackStackChanged() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item != null) {
            final int id = item.getItemId();

            // The menu entries sort directly and, unlike the sort button, leave historyLabel
            // unchanged.
            if (id == R.id.f_menu_sort_date) {
                sortByDate();
                return true;
            } else if (id == R.id.f_menu_sort_az) {
                sortAlphabetically();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Sorts data in place, descending by timestamp, so the newest entry comes first as on the
     * first load; every row needs a non-null timestamp or compareTo throws.
     */
    private void sortByDate() {
        sortOrder = SortOrderEnum.DATE;
        Collections.sort(data, new Comparator<FormPop>() {
            @Override
            public int compare(FormPop o1, FormPop o2) {
                return o2.timestamp.compareTo(o1.timestamp);
            }
        });
        if (adapter != null) {
            adapter.setData(data);
            adapter.notifyDataSetChanged();
        }
    }

    private void sortAlphabetically() {
        sortOrder = SortOrderEnum.AZ;
        Collections.sort(data, new Comparator<FormPop>() {
            @Override
            public int compare(FormPop o1, FormPop o2) {
                // Sorts ascending with the case-sensitive String.compareTo, so "Zeta" sorts before
                // "alpha"; a null domain throws.
                return o1.domain.compareTo(o2.domain);
            }
        });
        if (adapter != null) {
            adapter.setData(data);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // HistoryDetailFragment hides these sort items again while it is on top.
        inflater.inflate(R.menu.history_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * The ORMLite helper is fetched lazily once and shared by the receiver, refresh and delete
     * paths; onDestroy releases it.
     */
    private FormPopHelper getHelper() {
        if (mFormPopHelper == null) {
            mFormPopHelper = OpenHelperManager.getHelper(getActivity(), FormPopHelper.class);
        }
        return mFormPopHelper;
    }
}
