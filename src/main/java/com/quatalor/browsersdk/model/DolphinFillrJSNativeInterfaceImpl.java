/*
 * Implements every bridge method with an empty body, so each setFields, setValues, fieldFocused or
 * setImpl call through it has no effect.
 */
package com.quatalor.browsersdk.model;

public class DolphinFillrJSNativeInterfaceImpl implements DolphinFillrJSNativeInterface {
    @Override
    public void setFields(String fieldsJSONString) {

    }

    @Override
    public void setValues(String fieldsJSONString, String valuesJSONString) {

    }

    @Override
    public void fieldFocused(String fillrIDString) {

    }

    @Override
    public void setImpl(DolphinFillrJSNativeInterface impl) {

    }
}
