/*
 * Shows stored form-fill history as list rows. Each row has the entry's domain as its title, its
 * timestamp as day-month-two-digit-year, and a favicon loaded through the shared ImageLoader. The
 * list given to the constructor or to setData backs every count, item and id lookup. getView
 * recycles rows through a view holder kept in each row's tag.
 */
package com.quatalor.history.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatalor.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import net.nordedex.db.model.FormPop;

public class HistoryAdapter extends BaseAdapter {

    private List<FormPop> mList = null;
    private Context mContext = null;
    private LayoutInflater mInflater = null;
    /**
     * Built once in the constructor and reused for every row's date.
     */
    SimpleDateFormat format = null;


    public HistoryAdapter(Context context, List<FormPop> list) {
        mList = list;
        mContext = context;

        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        format = new SimpleDateFormat("dd-MM-yy", Locale.US);
    }

    /**
     * Only swaps the backing list; the list view redraws only after the caller calls
     * notifyDataSetChanged.
     */
    public void setData(List<FormPop> list) {
        mList = list;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the entry's own id, so row ids follow the stored records rather than list
        // positions.
        return mList.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        FormPop entry = mList.get(position);
        View rowView;
        HistoryViewHolder childViewHolder;
        // A null convertView means no row can be reused, so a new one is inflated and its three
        // child views are looked up once and cached in the tag; a recycled row gets them back from
        // the tag.
        if (convertView == null) {
            rowView = mInflater.inflate(R.layout.f_row_history, parent, false);
            childViewHolder = new HistoryViewHolder();
            childViewHolder.title = (TextView) rowView.findViewById(R.id.f_history_title);
            childViewHolder.date = (TextView) rowView.findViewById(R.id.f_history_date);
            childViewHolder.img = (ImageView) rowView.findViewById(R.id.f_fav_icon);
            rowView.setTag(childViewHolder);
        } else {
            rowView = convertView;
            childViewHolder = (HistoryViewHolder) rowView.getTag();
        }

        childViewHolder.title.setText(entry.domain);
        childViewHolder.date.setText(format.format(entry.timestamp));

        // The favicon comes from Google's public favicon service, keyed by the domain; ImageLoader
        // fills the ImageView asynchronously.
        String url = "http://www.google.com/s2/favicons?domain=" + entry.domain;
        ImageLoader.getInstance().displayImage(url, childViewHolder.img);

        return rowView;
    }

    static class HistoryViewHolder {
        TextView title;
        TextView date;
        ImageView img;
    }
}
