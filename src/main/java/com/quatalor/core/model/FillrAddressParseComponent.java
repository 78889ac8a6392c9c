/*
 * Holds one name and value pair, both null until set; the constructor assigns them through the
 * setters.
 */
package com.quatalor.core.model;

public class FillrAddressParseComponent {
   private String mParam=null;
   private String mValue=null;

   public FillrAddressParseComponent(String param, String value) {
      setParam(param);
      setValue(value);

   }

   public String getParam() {
      return mParam;
   }

   public String getValue() {
      return mValue;
   }



   public void setParam(String param) {
      this.mParam = param;

   }

   public void setValue(String value) {
      this.mValue = value;

   }
}
