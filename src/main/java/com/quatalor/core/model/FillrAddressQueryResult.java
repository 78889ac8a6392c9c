/*
 * Gson-mapped query result holding only the JSON "place_id" value, which stays null when that key
 * is absent.
 */
package com.quatalor.core.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class FillrAddressQueryResult implements Serializable {

   @SerializedName("place_id")
   private String placeId = null;

   public String getPlaceId() {
      return placeId;
   }

}
