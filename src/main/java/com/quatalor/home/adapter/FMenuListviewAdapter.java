/*
 * Lists the menu labels in order, each in a text row, with the position serving as the item id.
 */
package com.quatalor.home.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quatalor.core.R;

/**
 * The rows of the drawer menu, one per label. The host handles the clicks.
 */
public class FMenuListviewAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;
    private final String[] mMenuItems;

    public FMenuListviewAdapter(Context context, String[] menuItems) {
        mInflater = LayoutInflater.from(context);
        // A null array becomes an empty one, so the count and getters need no null checks.
        mMenuItems = menuItems != null ? menuItems : new String[0];
    }

    @Override
    public int getCount() {
        return mMenuItems.length;
    }

    @Override
    public Object getItem(int position) {
        return mMenuItems[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is. The row layout's root must be a TextView, or the cast
        // fails.
        TextView row = (TextView) (convertView != null ? convertView
                : mInflater.inflate(R.layout.f_row_menu, parent, false));
        row.setText(mMenuItems[position]);
        return row;
    }
}
