/*
 * Binds a list of settings rows to a RecyclerView, each row showing a title, an optional
 * description and, only for the item whose id is 3, a switch. Row clicks go to the listener given
 * to the constructor with the row view, whose tag holds the position it was bound at, and getItem
 * turns that position back into its item. Switch toggles go to a separate listener set through
 * setOnCheckedChangedListener, which may still be null when a row is bound.
 */
package com.quatalor.embedded.settings.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.quatalor.core.R;

import java.util.ArrayList;

import net.nordedex.preferences.AuthenticationStore;
import net.nordedex.preferences.AuthenticationStore_;

public class PinSettingsAdapter extends RecyclerView.Adapter<PinSettingsAdapter.ViewHolder> {

    ArrayList<SettingsListItem> menuItems = new ArrayList<>();
    SettingsListItemClicked mMenuListClickedlistener;
    OnCheckChangedListener onCheckChangedListener;
    AuthenticationStore store;

    /**
     * The caller's list is assigned directly, replacing the empty one from the field initializer,
     * so later changes to it show up here after a notify call; the raw ArrayList type means any
     * element that is not a SettingsListItem fails with a ClassCastException in onBindViewHolder.
     */
    public PinSettingsAdapter(Context c, ArrayList menuItems, SettingsListItemClicked mMenuListClickedlistener) {
        this.menuItems = menuItems;
        this.mMenuListClickedlistener = mMenuListClickedlistener;
        store = AuthenticationStore_.getInstance_(c);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fe_menu_item_row, parent, false);
        return new ViewHolder(view, mMenuListClickedlistener);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        SettingsListItem item = menuItems.get(position);

        // A null or whitespace-only title hides the view, for example "  " trims to length 0 and
        // gives GONE; the VISIBLE branch matters because a recycled holder may have been hidden by
        // an earlier row.
        if (item.title != null && item.title.trim().length() > 0) {
            holder.mTextTitle.setText(item.title);
            holder.mTextTitle.setVisibility(View.VISIBLE);
        } else {
            holder.mTextTitle.setVisibility(View.GONE);
        }

        if (item.desc != null && item.desc.trim().length() > 0) {
            holder.mTextDesc.setText(item.desc);
            holder.mTextDesc.setVisibility(View.VISIBLE);
        } else {
            holder.mTextDesc.setVisibility(View.GONE);
        }

        // Only id 3 shows the switch, checked from the item's stored state; every other row must
        // reset it to GONE or a recycled holder would keep it. The listener is attached after the
        // bind sets the state, so only later toggles reach it.
        if (item.id == 3) {
            holder.switchCompat.setChecked(item.isChecked);
            holder.switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (onCheckChangedListener != null) {
                        onCheckChangedListener.onChecked(buttonView, isChecked);
                    }
                }
            });
            holder.switchCompat.setVisibility(View.VISIBLE);
        } else {
            holder.switchCompat.setVisibility(View.GONE);
        }

        // The tag is the adapter position at bind time and the clicked view is what the click
        // listener receives, so the tag is how a receiver finds the row; it goes stale if items
        // move without a rebind.
        holder.mView.setTag(position);
    }

    public void setOnCheckedChangedListener(OnCheckChangedListener onCheckChangedListener) {
        this.onCheckChangedListener = onCheckChangedListener;
    }

    @Override
    public int getItemCount() {
        return menuItems.size();
    }


    /**
     * No bounds check, so a position outside 0 to size minus 1 throws IndexOutOfBoundsException.
     */
    public SettingsListItem getItem(int position) {
        return menuItems.get(position);
    }

    public interface SettingsListItemClicked {
        void onMenuItemClicked(final View view);
    }

    public interface OnCheckChangedListener {
        void onChecked(CompoundButton buttonView, boolean ischecked);
    }


    /**
     * isChecked only seeds the switch when the row is bound; toggles are passed to the listener
     * and are not written back into the item here.
     */
    public static class SettingsListItem {
        String title, desc;
        int id;
        boolean isChecked = false;

        public SettingsListItem(int id, String title, String desc, boolean isChecked) {
            this.title = title;
            this.desc = desc;
            this.id = id;
            this.isChecked = isChecked;
        }

        public int getId() {
            return id;
        }

        public boolean isChecked() {
            return isChecked;
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView mTextTitle;
        public TextView mTextDesc;
        public SwitchCompat switchCompat;
        public View mView;

        /**
         * The listener is captured per holder; if the adapter was built with a null listener, a
         * row click throws a NullPointerException.
         */
        public ViewHolder(View view, final SettingsListItemClicked listener) {
            super(view);
            mTextTitle = (TextView) view.findViewById(R.id.fe_txt_title);
            mTextDesc = (TextView) view.findViewById(R.id.fe_txt_desc);
            switchCompat = (SwitchCompat) view.findViewById(R.id.switchPin);
            this.mView = view;
            mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    listener.onMenuItemClicked(v);
                }
            });
        }
    }
}
