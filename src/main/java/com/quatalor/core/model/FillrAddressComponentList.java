/*
 * Builds a list of address components from a place-details JSON answer: each object in
 * result.address_components is mapped by Gson onto FillrAddressComponent. It also keeps the
 * profile element passed in the request params. A parcel carries only the component list, and the
 * element is transient, so after unparceling or deserializing it is null.
 */
package com.quatalor.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.quatalor.core.apiclientv2.ConsumerAPIClientParams;
import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.nordedex.schema.Element;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The address parts of a place-details answer, for the profile address they were looked up for.
 */
public class FillrAddressComponentList extends ModelBase implements Serializable {

   /**
    * One Gson instance is shared by all lists; Gson is thread-safe.
    */
   private static final Gson gson = new Gson();

   private List<FillrAddressComponent> mComponentList = new ArrayList<FillrAddressComponent>();
   private transient Element mSelectedAddress;

   public static final Parcelable.Creator<FillrAddressComponentList> CREATOR = new Parcelable.Creator<FillrAddressComponentList>() {
      @Override
      public FillrAddressComponentList createFromParcel(Parcel in) {
         return new FillrAddressComponentList(in);
      }

      @Override
      public FillrAddressComponentList[] newArray(int size) {
         return new FillrAddressComponentList[size];
      }
   };

   protected FillrAddressComponentList(Parcel in) {
      // Must mirror writeToParcel, which writes only the list.
      in.readList(mComponentList, FillrAddressComponent.class.getClassLoader());
   }

   public FillrAddressComponentList(JSONObject json, ConsumerAPIClientParams apiClientParams) throws JSONException {
      // With no "result" object getFilteredJSONArray returns null and the list stays empty;
      // entries that are not objects are skipped.
      JSONArray components = getFilteredJSONArray(json.optJSONObject("result"), "address_components");
      if (components != null) {
         for (int i = 0; i < components.length(); i++) {
            mComponentList.add(gson.fromJson(components.getJSONObject(i).toString(), FillrAddressComponent.class));
         }
      }
      // The cast throws ClassCastException if the param holds another type; a missing param leaves
      // null.
      mSelectedAddress = (Element) apiClientParams.getSpecialParamModelObj("profile_element");
   }

   public List<FillrAddressComponent> getComponentList() {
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
