/*
 * Wraps the single "result" string returned by a performance stats request. The JSON constructor
 * requires that key and throws a JSONException without it. The Parcel constructor and
 * writeToParcel move that same one string, so the value survives parcelling.
 */
package com.quatalor.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.quatalor.core.apiclientv2.ConsumerAPIClientParams;

import org.json.JSONException;
import org.json.JSONObject;

public class FillrPerformanceStatsResponse extends ModelBase {

   private String result = "";

   public static final Parcelable.Creator<FillrPerformanceStatsResponse> CREATOR = new Parcelable.Creator<FillrPerformanceStatsResponse>() {
      @Override
      public FillrPerformanceStatsResponse createFromParcel(Parcel in) {
         return new FillrPerformanceStatsResponse(in);
      }

      @Override
      public FillrPerformanceStatsResponse[] newArray(int size) {
         return new FillrPerformanceStatsResponse[size];
      }
   };

   protected FillrPerformanceStatsResponse(Parcel in) {
      result = in.readString();
   }

   public FillrPerformanceStatsResponse(JSONObject json, ConsumerAPIClientParams apiClientParams) throws JSONException {
      result = json.getString("result");
   }

   public String getResult() {
      return result;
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
      dest.writeString(result);
   }
}
