package com.quatalor.core.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One part of a place's address as the maps service names it, e.g. "route" "Collins Street".
 */
public class FillrAddressComponent implements Serializable {

   @SerializedName("long_name")
   private String longName = null;

   @SerializedName("types")
   private List<String> types = null;

   public String getLongName() {
      return longName;
   }

   public List<String> getTypes() {
      return types == null ? new ArrayList<String>() : types;
   }
}
