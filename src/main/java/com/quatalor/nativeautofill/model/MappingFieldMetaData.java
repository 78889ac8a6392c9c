/*
 * Holds the name list, placeholder and HTML info gathered for one view, and exposes them through
 * getters that pick out the first name and the HTML type attribute.
 */
package com.quatalor.nativeautofill.model;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Pair;
import android.view.ViewStructure;

@TargetApi(Build.VERSION_CODES.O)
public class MappingFieldMetaData {
    private String[] name;
    private String placeholder;
    private ViewStructure.HtmlInfo htmlInfo;

    public MappingFieldMetaData(String[] name, String placeholder, ViewStructure.HtmlInfo htmlInfo) {
        this.name = name;
        this.placeholder = placeholder;
        this.htmlInfo = htmlInfo;
    }

    public String getName() {
        // Only the first name is used; a null or empty array gives null.
        return name != null && name.length > 0 ? name[0] : null;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    /**
     * Returns the value of the first attribute named "type" in any letter case, or null when there
     * is none.
     */
    public String getType() {
        // A field without attributes has a null attribute list.
        if (htmlInfo == null || htmlInfo.getAttributes() == null) {
            return null;
        } else {
            for (Pair<String, String> pair : htmlInfo.getAttributes()) {
                if (pair.first.equalsIgnoreCase("type")) {
                    return pair.second;
                }
            }
        }
        return null;
    }
}
