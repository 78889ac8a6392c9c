/*
 * Turns a JSON array of exported fills into FormPop objects held in ItemList's mItems, and passes
 * them between components as a parcel. fromJSON maps each element key by key and routes the field
 * maps through the save methods. Those methods encrypt without writing to the database, so storing
 * the rows is left to whoever takes the list.
 */
package net.nordedex.db.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.quatalor.core.model.ItemList;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * History rows read back from an export (the format of FormPop.toJSONObject), not yet stored: ids
 * stay 0 and the field maps are encrypted with this profile's key.
 */
public class FormPopList extends ItemList {

    /**
     * Rebuilds through the Parcel constructor, which reads the list writeToParcel wrote.
     */
    public static final Parcelable.Creator<FormPopList> CREATOR = new Parcelable.Creator<FormPopList>() {
        @Override
        public FormPopList createFromParcel(Parcel in) {
            return new FormPopList(in);
        }

        @Override
        public FormPopList[] newArray(int size) {
            return new FormPopList[size];
        }
    };

    /**
     * offset and total are paging values of a list page; an export holds the whole history, so
     * they are not used.
     */
    public FormPopList(int offset, int total, JSONArray forms, Context context) throws JSONException {
        // Elements are added in array order. A non-object element makes getJSONObject throw
        // JSONException, so one bad entry fails the whole constructor.
        for (int i = 0; i < forms.length(); i++) {
            mItems.add(fromJSON(forms.getJSONObject(i), context));
        }
    }

    protected FormPopList(Parcel in) {
        // FormPop's class loader is needed so each parcelled FormPop can be rebuilt.
        in.readList(mItems, FormPop.class.getClassLoader());
    }

    private static FormPop fromJSON(JSONObject json, Context context) throws JSONException {
        FormPop pop = new FormPop();
        // The null fallback keeps absent keys as null instead of empty strings.
        pop.form_id = json.optString("form_id", null);
        pop.domain = json.optString("domain", null);
        pop.form_name = json.optString("form_name", null);
        pop.publisher_name = json.optString("publisher_name", null);
        pop.receipt_number = json.optString("receipt_number", null);
        pop.token = json.optString("token", null);
        // A present pop_type must be a current constant name. Otherwise valueOf throws
        // IllegalArgumentException, which nothing here catches.
        pop.pop_type = json.has("pop_type") ? FormPop.POP_TYPE.valueOf(json.getString("pop_type")) : null;
        // A missing count reads as 0.
        pop.fields_populated = json.optInt("fields_populated");
        // Epoch milliseconds back to a Date. A missing key gives null, matching how FormPop leaves
        // out a null timestamp.
        pop.timestamp = json.has("timestamp") ? new Date(json.getLong("timestamp")) : null;
        if (json.has("fields")) {
            // The values are encrypted here with this device's profile key. Because id is 0,
            // saveFields does not touch the database.
            pop.saveFields(context, toMap(json.getJSONObject("fields")));
        }
        if (json.has("allFields")) {
            pop.saveAllFields(context, toMap(json.getJSONObject("allFields")));
        }
        return pop;
    }

    /**
     * getString turns non-string values into text, so every map value comes back as a String. Key
     * order follows the JSON object's iteration.
     */
    private static LinkedHashMap<String, String> toMap(JSONObject json) throws JSONException {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, json.getString(key));
        }
        return map;
    }

    @Override
    public String getDisplayName() {
        // The list has no display name of its own.
        return "";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(mItems);
    }
}
