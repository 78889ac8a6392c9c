package net.nordedex.db.model;

import android.content.Context;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import net.nordedex.ProfileStore_;
import net.nordedex.db.FillrFormData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One value a publisher form was given: its form key (formatted and raw), the profile key it came
 * from, and the value, kept encrypted with the profile's key.
 */
@DatabaseTable
public class FormField implements FillrFormData {

    @DatabaseField(generatedId = true)
    public int id;
    @DatabaseField(index = true)
    public int publisherId;
    @DatabaseField(index = true)
    public String fieldNameSpace;
    @DatabaseField(index = true)
    public String pathNameSpace;
    @DatabaseField(index = true)
    public String profileNameSpace;
    @DatabaseField
    public boolean outOfDate;
    @DatabaseField
    public boolean trackNew;
    @DatabaseField(dataType = DataType.LONG_STRING)
    String fieldValue;

    public FormField() {
    }

    /**
     * The clear value, or null when none is stored or the profile cannot decrypt it.
     */
    public String getFieldValue(Context context) {
        if (fieldValue == null) {
            return null;
        }
        Serializable value = ProfileStore_.getInstance_(context).decrypt(fieldValue);
        return value instanceof String ? (String) value : null;
    }

    /**
     * Sets the column only; the caller writes the row.
     */
    public void setFieldValue(Context context, String value) {
        fieldValue = value != null ? ProfileStore_.getInstance_(context).encrypt(value) : null;
    }

    @Override
    public JSONObject toJSONObject(Context context) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("fieldNameSpace", fieldNameSpace);
        json.put("pathNameSpace", pathNameSpace);
        json.put("profileNameSpace", profileNameSpace);
        json.put("fieldValue", getFieldValue(context));
        json.put("outOfDate", outOfDate);
        json.put("trackNew", trackNew);
        return json;
    }
}
