/*
 * Lists the filled fields of one history entry as title/value rows. setFields must be called
 * first. It copies the non-null elements, reduces each element's stored value to its field value,
 * and orders the keys with the schema's sorter. getView then looks each key up in the field map
 * and labels the row with the element's display name, or, for password fields, with the parent
 * element's display name from the stored schema.
 */
package com.quatalor.history.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quatalor.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.nordedex.schema.Element;
import net.nordedex.schema.Schema;

/**
 * Custom Adapter for the list view of a history entry's filled fields
 */
public class HistoryDetailAdapter extends BaseAdapter {

    private Schema mSchema;
    private LayoutInflater mInflater = null;
    private Context mContext;
    /**
     * Holds field entries by key; the row order comes from fieldNames, not from this map.
     */
    private Map<String, Element> fields = new LinkedHashMap<String, Element>();
    /**
     * Sorted keys that define row order: position i shows fields.get(fieldNames.get(i)).
     */
    private ArrayList<String> fieldNames = new ArrayList<String>();

    public HistoryDetailAdapter(Context context) {
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return fieldNames.size();
    }

    @Override
    public Object getItem(int i) {
        return fieldNames.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Positions double as ids, since rows are identified only by their place in the sorted
        // name list.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        String key = (String) getItem(position);
        Element element = fields.get(key);
        // The value was already reduced by Element.extractFieldValue in setFields, so it is shown
        // as is.
        String data = element.getElementValue();

        View rowView;
        HisotryViewHolder childViewHolder;
        if (convertView == null) {
            rowView = mInflater.inflate(R.layout.f_row_history_detailed, parent, false);
            childViewHolder = new HisotryViewHolder();
            childViewHolder.title = (TextView) rowView.findViewById(R.id.f_txt_title);
            childViewHolder.value = (TextView) rowView.findViewById(R.id.f_txt_value);
            rowView.setTag(childViewHolder);
        } else {
            rowView = convertView;
            childViewHolder = (HisotryViewHolder) rowView.getTag();
        }
        String tag = element.getDisplayName();
        // Password fields take the display name of their parent element
        if (element.getPathKey().startsWith("Password") && mSchema != null) {
            Element actual = mSchema.getElement(element.getParentPathKey());
            if (actual != null) {
                tag = actual.getDisplayName();
            }
        }
        childViewHolder.title.setText(tag);
        childViewHolder.value.setText(data);

        return rowView;
    }

    static class HisotryViewHolder {
        TextView title;
        TextView value;
    }

    /**
     * Method to set the data to the adapter for rendering
     *
     * @param data
     * @param schema
     */
    public void setFields(Map<String, Element> data, Schema schema) {
        // Both collections are cleared first, so a repeat call replaces the previous entry's rows
        // instead of adding to them.
        fields.clear();
        fieldNames.clear();

        Map<String, Element> elems = new LinkedHashMap<String, Element>();

        if (data != null) {
            for (Map.Entry<String, Element> entry : data.entrySet()) {
                Element element = entry.getValue();
                if (element != null) {
                    // This changes the Element objects in the caller's map in place, so the caller
                    // sees the extracted values too.
                    String fieldData = Element.extractFieldValue(element.getElementValue());
                    element.setElementValue(fieldData);
                    elems.put(entry.getKey(), element);
                }
            }
        }

        // With null data both collections stay empty and the list shows no rows.
        if (data != null) {
            fields.putAll(elems);
            fieldNames.addAll(elems.keySet());
        }

        // The schema must be non-null here because its sorter orders the names; the stored copy is
        // used later only for password labels.
        Collections.sort(fieldNames, schema.createFieldSorter());

        mSchema = schema;
    }

}
