package com.quatalor.browsersdk.model;

/**
 * Interface to expose native JS to Fillr Dolphin
 */

public interface DolphinFillrJSNativeInterface {
    public void setFields(String fieldsJSONString);

    public void setValues(String fieldsJSONString, String valuesJSONString);

    public void fieldFocused(String fillrIDString);

    /**
     * Both implementations leave setImpl empty, so nothing is delegated.
     */
    public void setImpl(DolphinFillrJSNativeInterface impl);
}
