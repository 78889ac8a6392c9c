package com.quatalor.home.adapters;

import android.content.Context;

import com.quatalor.home.adapter.BaseProfileHomeListViewAdapter;
import com.quatalor.home.adapter.FProfileHomeListViewAdapter;

import java.util.List;

import net.nordedex.schema.Element;

/**
 * The app's dashboard list; it shows the sections as the base list does.
 */
public class FAProfileHomeListViewAdapter extends FProfileHomeListViewAdapter {

    public FAProfileHomeListViewAdapter(Context context, List<Element> fillrObjects,
                                        BaseProfileHomeListViewAdapter.ProfileHomeListItemListener listener) {
        super(context, fillrObjects, listener);
    }
}
