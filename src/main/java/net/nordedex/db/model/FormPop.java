/*
 * ORMLite row for one form fill, also Parcelable so it can move between Android components. Both
 * field maps are stored as encrypted strings. The save methods copy a map into a LinkedHashMap,
 * have the profile store encrypt it, and update the row at once when it already has an id. The get
 * methods decrypt the text and return a fresh copy. Parcels carry the encrypted text unchanged, so
 * the receiver still needs the profile store to read the maps. toJSONObject writes the export
 * format that FormPopList reads back.
 */
package net.nordedex.db.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.quatalor.core.ErrorReportHandler;
import com.quatalor.core.model.ModelBase;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import net.nordedex.ProfileStore_;
import net.nordedex.db.FillrFormData;
import net.nordedex.db.FormPopHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One fill of a form: where and when, and the filled fields as history records (key to record
 * JSON), kept encrypted with the profile's key.
 */
@DatabaseTable
public class FormPop extends ModelBase implements FillrFormData {

    /**
     * The parcel and the export carry each constant's name and read it back with valueOf, so
     * renaming a constant makes older parcels and exports throw IllegalArgumentException.
     */
    public enum POP_TYPE { POP }

    @DatabaseField(generatedId = true)
    public int id;
    @DatabaseField
    public Date timestamp;
    @DatabaseField
    public POP_TYPE pop_type;
    @DatabaseField(index = true)
    public String form_id;
    @DatabaseField
    public String domain;
    @DatabaseField
    public String form_name;
    @DatabaseField
    public String publisher_name;
    @DatabaseField(index = true)
    public String receipt_number;
    @DatabaseField
    public String token;
    @DatabaseField
    public int fields_populated;
    /**
     * Encrypted text from the profile store, not JSON. Read and write it only through getFields
     * and saveFields.
     */
    @DatabaseField(dataType = DataType.LONG_STRING)
    String fields;
    @DatabaseField(dataType = DataType.LONG_STRING)
    String all_fields;

    /**
     * Rebuilds through the Parcel constructor, which must read values in exactly the order
     * writeToParcel writes them.
     */
    public static final Parcelable.Creator<FormPop> CREATOR = new Parcelable.Creator<FormPop>() {
        @Override
        public FormPop createFromParcel(Parcel in) {
            return new FormPop(in);
        }

        @Override
        public FormPop[] newArray(int size) {
            return new FormPop[size];
        }
    };

    public FormPop() {
    }

    /**
     * Reads fields in the same order writeToParcel writes them. A new field has to go in at the
     * same position in both methods.
     */
    protected FormPop(Parcel in) {
        id = in.readInt();
        long time = in.readLong();
        timestamp = time != -1 ? new Date(time) : null;
        String type = in.readString();
        // A null string means no type. Any other string must be a current POP_TYPE name, or
        // valueOf throws.
        pop_type = type != null ? POP_TYPE.valueOf(type) : null;
        form_id = in.readString();
        domain = in.readString();
        form_name = in.readString();
        publisher_name = in.readString();
        receipt_number = in.readString();
        token = in.readString();
        fields_populated = in.readInt();
        fields = in.readString();
        all_fields = in.readString();
    }

    /**
     * A fresh map, or null when nothing is stored or the profile cannot decrypt it.
     */
    public LinkedHashMap<String, String> getFields(Context context) {
        return decryptMap(context, fields);
    }

    /**
     * Also writes the row when it is already stored (id set); a new row is left to its creator.
     */
    public void saveFields(Context context, Map<String, String> fields) {
        // The map is copied into a LinkedHashMap before encryption, so the stored value keeps the
        // caller's iteration order and does not depend on the caller's map class. Passing null
        // clears the column.
        this.fields = encryptMap(context, fields);
        updateIfStored(context);
    }

    public LinkedHashMap<String, String> getAllFields(Context context) {
        return decryptMap(context, all_fields);
    }

    /**
     * Same as saveFields but for the all_fields column. Each call runs its own update, so setting
     * both maps on a stored row writes the row twice.
     */
    public void saveAllFields(Context context, Map<String, String> fields) {
        all_fields = encryptMap(context, fields);
        updateIfStored(context);
    }

    @Override
    public JSONObject toJSONObject(Context context) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("form_id", form_id);
        json.put("domain", domain);
        json.put("form_name", form_name);
        json.put("publisher_name", publisher_name);
        json.put("receipt_number", receipt_number);
        json.put("token", token);
        // Written as the constant's name, which is the form FormPopList reads back with valueOf.
        json.put("pop_type", pop_type != null ? pop_type.name() : null);
        json.put("fields_populated", fields_populated);
        // Written as epoch milliseconds and left out when null, so a reader treats a missing key
        // as no date.
        if (timestamp != null) {
            json.put("timestamp", timestamp.getTime());
        }
        // Maps are decrypted with the current profile key, so the export holds clear values. A map
        // that is absent or cannot be decrypted is left out rather than written. The all_fields
        // column goes out under the key allFields.
        LinkedHashMap<String, String> values = getFields(context);
        if (values != null) {
            json.put("fields", new JSONObject(values));
        }
        values = getAllFields(context);
        if (values != null) {
            json.put("allFields", new JSONObject(values));
        }
        return json;
    }

    @SuppressWarnings("unchecked")
    private static LinkedHashMap<String, String> decryptMap(Context context, String column) {
        if (column == null) {
            return null;
        }
        Serializable value = ProfileStore_.getInstance_(context).decrypt(column);
        return value instanceof Map ? new LinkedHashMap<>((Map<String, String>) value) : null;
    }

    private static String encryptMap(Context context, Map<String, String> values) {
        return values != null ? ProfileStore_.getInstance_(context).encrypt(new LinkedHashMap<>(values)) : null;
    }

    private void updateIfStored(Context context) {
        // id stays 0 until ORMLite's create assigns the generated id, so only rows already
        // inserted are updated here.
        if (id != 0) {
            try {
                // The whole row is written, not only the changed column. An SQLException is
                // reported and swallowed, which leaves the object changed in memory but not on
                // disk.
                OpenHelperManager.getHelper(context, FormPopHelper.class).getDao(FormPop.class).update(this);
            } catch (SQLException e) {
                ErrorReportHandler.reportException(e);
            }
        }
    }

    @Override
    protected boolean onValidate() {
        // No checks are made, so any combination of fields counts as valid.
        return true;
    }

    @Override
    public String getDisplayName() {
        // The domain serves as the display name and may be null.
        return domain;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        // -1 stands for a null timestamp, matching the Parcel constructor.
        dest.writeLong(timestamp != null ? timestamp.getTime() : -1);
        dest.writeString(pop_type != null ? pop_type.name() : null);
        dest.writeString(form_id);
        dest.writeString(domain);
        dest.writeString(form_name);
        dest.writeString(publisher_name);
        dest.writeString(receipt_number);
        dest.writeString(token);
        dest.writeInt(fields_populated);
        // The encrypted column text is written as it is, not the clear maps.
        dest.writeString(fields);
        dest.writeString(all_fields);
    }
}
