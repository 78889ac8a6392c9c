/*
 * Hosts the embedded settings screens in one activity. On first creation it places a root list
 * fragment under a fixed tag, and each row of that list pushes either the PIN settings or the sync
 * screen onto the back stack. The activity listens for back-stack changes and forwards them to the
 * fragment on top, so each screen can reset the action bar title. When the stack is empty, that
 * fragment is the root, found by its tag. The action bar button pops one screen, or closes the
 * activity when no entries remain.
 */
package com.quatalor.embedded.profile;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quatalor.core.BaseActionbarActivity;
import com.quatalor.core.BaseFragment;
import com.quatalor.core.R;
import com.quatalor.embedded.settings.FEPinSettingsFragment;
import com.quatalor.embedded.settings.adapter.PinSettingsAdapter;
import com.quatalor.embedded.sync.FESyncFragment;

import java.util.ArrayList;

/**
 * The embedded SDK's settings host: a root list leading to the PIN settings and to the profile
 * sync, each pushed onto the back stack.
 */
public class FEMainActivity extends BaseActionbarActivity implements FragmentManager.OnBackStackChangedListener {

    private static final String SETTINGS_TAG = "fe_settings_fragment";

    @Override
    public void onInitView(Bundle savedInstanceState) {
        setContentView(R.layout.fe_activity_main);
        setCustomActionBar(getLayoutInflater().inflate(R.layout.f_layout_actionbar, null));
        imbButton.setImageResource(R.drawable.f_back_button);
        imbButton.setContentDescription(getString(R.string.btn_back));
        setActionbarColor(null);
        fragmentManager.addOnBackStackChangedListener(this);
        // After a recreation the fragment manager restores the root itself, so adding one here
        // would place a second copy.
        if (savedInstanceState == null) {
            showSettingsFragment(false);
        }
    }

    public void clearBackstack() {
        // Popping after the state has been saved throws, so the call is skipped then and the stack
        // is left as it is.
        if (!fragmentManager.isStateSaved()) {
            // A null name with the inclusive flag pops every entry on the back stack, down to the
            // first.
            fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * reload puts a new root in place even when one is shown, so it reflects a reset profile.
     */
    public void showSettingsFragment(boolean reload) {
        if (reload || fragmentManager.findFragmentByTag(SETTINGS_TAG) == null) {
            replaceFragment(new SettingsFragment(), SETTINGS_TAG);
        }
    }

    @Override
    public void onBackStackChanged() {
        int count = fragmentManager.getBackStackEntryCount();
        // Entry names are expected to be the tags the fragments were pushed with. For example,
        // with two entries the top one's name is looked up, and with none the root's tag is used.
        String tag = count > 0 ? fragmentManager.getBackStackEntryAt(count - 1).getName() : SETTINGS_TAG;
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment instanceof BaseFragment) {
            ((BaseFragment) fragment).onBackStackChanged();
        }
    }

    @Override
    public void onMenuToggled() {
        // Back from a pushed screen returns to the previous one; back with an empty stack ends the
        // activity.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
        } else {
            finish();
        }
    }

    @Override
    public void setMenuProfileImage() {
    }

    @Override
    public boolean shouldShowSignUp() {
        return false;
    }

    @Override
    protected void setActionbarColor(BaseFragment fragment) {
        mActionbar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.f_status_bar_bg)));
    }

    public static class SettingsFragment extends BaseFragment {

        /**
         * These ids are compared in the click handler, where any id other than the PIN row opens
         * sync.
         */
        private static final int ROW_PIN_SETTINGS = 10;
        private static final int ROW_SYNC = 11;

        private PinSettingsAdapter adapter;

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fe_pin_settings_fragment, container, false);
            ArrayList<PinSettingsAdapter.SettingsListItem> rows = new ArrayList<>();
            rows.add(new PinSettingsAdapter.SettingsListItem(ROW_PIN_SETTINGS, getString(R.string.fillr_settings_menu_autofill_pin_settings), "", false));
            rows.add(new PinSettingsAdapter.SettingsListItem(ROW_SYNC, getString(R.string.fe_sync), "", false));
            adapter = new PinSettingsAdapter(getContext(), rows, new PinSettingsAdapter.SettingsListItemClicked() {
                @Override
                public void onMenuItemClicked(View row) {
                    // The row view's tag must hold an Integer adapter position, or the cast fails;
                    // that position gives the row's id.
                    if (adapter.getItem((int) row.getTag()).getId() == ROW_PIN_SETTINGS) {
                        getMainActivity().pushFragmentOntoStack(FEPinSettingsFragment.newInstance(), true, FEPinSettingsFragment.TAG);
                    } else {
                        getMainActivity().pushFragmentOntoStack(FESyncFragment.newInstance(), true, FESyncFragment.TAG);
                    }
                }
            });
            RecyclerView list = (RecyclerView) view.findViewById(R.id.id_menu_list);
            list.setLayoutManager(new LinearLayoutManager(getContext()));
            list.setAdapter(adapter);
            return view;
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Calling the back-stack hook here sets the title when the root first appears, not
            // only when the user returns to it.
            onBackStackChanged();
        }

        @Override
        public void onBackStackChanged() {
            setFillrActionBarTitleTitle(getString(R.string.fe_settings));
        }
    }
}
