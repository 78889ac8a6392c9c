/*
 * Collects the non-empty values of a "params" array of param/value pairs, in order, along with the
 * profile element given in the request params. A parcel carries a count followed by param and
 * value strings per component, and the parcel constructor reads them back in that order. The
 * selected address is not parceled and is null after unparceling.
 */
package com.quatalor.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.quatalor.core.apiclientv2.ConsumerAPIClientParams;

import java.util.ArrayList;
import java.util.List;

import net.nordedex.schema.Element;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A free-text address split by the API into profile address fields: each component's param is
 * the name of an address leaf (StreetNumber, StreetName, Suburb, ...), from
 * {"params": [{"param": ..., "value": ...}, ...]}.
 */
public class FillrAddressParseComponentList extends ModelBase {

   private final List<FillrAddressParseComponent> mComponentList = new ArrayList<FillrAddressParseComponent>();
   private Element mSelectedAddress;

   public static final Parcelable.Creator<FillrAddressParseComponentList> CREATOR = new Parcelable.Creator<FillrAddressParseComponentList>() {
      @Override
      public FillrAddressParseComponentList createFromParcel(Parcel in) {
         return new FillrAddressParseComponentList(in);
      }

      @Override
      public FillrAddressParseComponentList[] newArray(int size) {
         return new FillrAddressParseComponentList[size];
      }
   };

   protected FillrAddressParseComponentList(Parcel in) {
      int count = in.readInt();
      for (int i = 0; i < count; i++) {
         // Java evaluates arguments left to right, so the first string read is the param, matching
         // the write order.
         mComponentList.add(new FillrAddressParseComponent(in.readString(), in.readString()));
      }
   }

   public FillrAddressParseComponentList(JSONObject json, ConsumerAPIClientParams apiClientParams) throws JSONException {
      JSONArray params = getFilteredJSONArray(json, "params");
      if (params != null) {
         for (int i = 0; i < params.length(); i++) {
            JSONObject param = params.getJSONObject(i);
            // optString gives "" for a missing value, so an entry like {"param": "Suburb"} is
            // dropped.
            String value = param.optString("value");
            if (!value.isEmpty()) {
               // A kept entry without "param" makes getString throw JSONException, which fails the
               // whole construction.
               mComponentList.add(new FillrAddressParseComponent(param.getString("param"), value));
            }
         }
      }
      mSelectedAddress = (Element) apiClientParams.getSpecialParamModelObj("profile_element");
   }

   public List<FillrAddressParseComponent> getComponentList() {
      return mComponentList;
   }

   public Element getSelectedAddress() {
      return mSelectedAddress;
   }

   @Override
   protected boolean onValidate() {
      return true;
   }

   @Override
   public String getDisplayName() {
      return "";
   }

   @Override
   public int describeContents() {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel dest, int flags) {
      dest.writeInt(mComponentList.size());
      for (FillrAddressParseComponent component : mComponentList) {
         dest.writeString(component.getParam());
         dest.writeString(component.getValue());
      }
   }
}
