/*
 * Holds the place results of an address query together with the profile address element that the
 * query was made for. The JSON constructor reads the "results" array and converts each entry with
 * Gson into a FillrAddressQueryResult. It takes the selected address from the API client
 * parameters. Only the result list is written to and read from a Parcel, so a copy recreated from
 * a Parcel has a null selected address.
 */
package com.quatalor.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.quatalor.core.apiclientv2.ConsumerAPIClientParams;
import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.nordedex.schema.Element;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FillrAddressQueryResultList extends ModelBase implements Serializable {

   private List<FillrAddressQueryResult> mComponentList = new ArrayList<FillrAddressQueryResult>();
   /**
    * One Gson instance is shared by every instance for decoding results.
    */
   protected static Gson gson = new Gson();
   private Element mSelectedAddress;

   public static final Parcelable.Creator<FillrAddressQueryResultList> CREATOR = new Parcelable.Creator<FillrAddressQueryResultList>() {
      @Override
      public FillrAddressQueryResultList createFromParcel(Parcel in) {
         return new FillrAddressQueryResultList(in);
      }

      @Override
      public FillrAddressQueryResultList[] newArray(int size) {
         return new FillrAddressQueryResultList[size];
      }
   };

   protected FillrAddressQueryResultList(Parcel in) {
      mComponentList = new ArrayList<FillrAddressQueryResult>();
      // Reads back the list written by writeToParcel, using the result class's loader to rebuild
      // its items.
      in.readList(mComponentList, FillrAddressQueryResult.class.getClassLoader());
   }

   public FillrAddressQueryResultList(JSONObject json, ConsumerAPIClientParams apiClientParams) throws JSONException {
      JSONArray resultArray = getFilteredJSONArray(json, "results");
      extractAddressComponentList(resultArray);
      // The "profile_element" parameter is cast to Element, so it must hold an Element or null.
      mSelectedAddress = (Element) apiClientParams.getSpecialParamModelObj("profile_element");
   }

   private void extractAddressComponentList(JSONArray jsonArray) throws JSONException {
      // A null array leaves the list empty.
      if (jsonArray != null) {
         int len = jsonArray.length();
         for (int i = 0; i < len; i++) {
            JSONObject obj = jsonArray.getJSONObject(i);
            JsonParser jsonParser = new JsonParser();

            // Each org.json object is turned back into text and parsed into a Gson tree so that
            // Gson can map it; fields other than place_id are dropped.
            FillrAddressQueryResult item = gson.fromJson(jsonParser.parse(obj.toString()), FillrAddressQueryResult.class);
            mComponentList.add(item);
         }
      }
   }

   public List<FillrAddressQueryResult> getAddressQueryResultList() {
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
      dest.writeList(mComponentList);
   }
}
