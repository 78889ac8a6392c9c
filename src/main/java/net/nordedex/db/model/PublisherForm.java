package net.nordedex.db.model;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

import net.nordedex.db.FillrFormData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A site or form the user has filled, with how many of its stored values the profile no longer
 * matches and whether the app may alert about them.
 */
@DatabaseTable
public class PublisherForm implements FillrFormData {

    @DatabaseField(generatedId = true)
    public int id;
    @DatabaseField(index = true)
    public String formId;
    @DatabaseField
    public String domain;
    @DatabaseField
    public String publisherName;
    @DatabaseField
    public String formName;
    @DatabaseField
    public String token;
    @DatabaseField
    public int noOfFieldsObsolete;
    @DatabaseField
    public boolean alertDisabled;
    @DatabaseField
    public boolean hidden;
    @DatabaseField
    public Date hideUntilDate;
    @DatabaseField
    public Date lastUpdatedDate;

    public PublisherForm() {
    }

    /**
     * Leaves "fields" to the caller, which puts the form's FormField rows there.
     */
    @Override
    public JSONObject toJSONObject(Context context) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("formId", formId);
        json.put("domain", domain);
        json.put("publisherName", publisherName);
        json.put("formName", formName);
        json.put("token", token);
        json.put("noOfFieldsObsolete", noOfFieldsObsolete);
        json.put("alertDisabled", alertDisabled);
        json.put("hidden", hidden);
        if (hideUntilDate != null) {
            json.put("hideUntilDate", hideUntilDate.getTime());
        }
        if (lastUpdatedDate != null) {
            json.put("lastUpdatedDate", lastUpdatedDate.getTime());
        }
        return json;
    }
}
