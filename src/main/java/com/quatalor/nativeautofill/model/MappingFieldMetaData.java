package com.quatalor.nativeautofill.model;

import android.annotation.TargetApi;
import android.util.Pair;
import android.view.ViewStructure;

/**
 * Level 26 is needed for ViewStructure.HtmlInfo.
 */
@TargetApi(26)
public class MappingFieldMetaData {
    private String[] name;
    private String placeholder;
    private ViewStructure.HtmlInfo type;

    public MappingFieldMetaData(String[] name, String placeholder, ViewStructure.HtmlInfo type) {
        this.name = name;
        this.placeholder = placeholder;
        this.type = type;
    }

    public String getName() {
        // Only the first name is used. The result is null when names are missing or empty.
        return name != null && name.length > 0 ? name[0] : null;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public String getType() {
        // A field without attributes has a null attribute list.
        if (type == null || type.getAttributes() == null) {
            return null;
        } else {
            // Returns the first attribute named "type" in any case. Returns null if there is none.
            for (Pair<String, String> pair : type.getAttributes()) {
                if (pair.first.equalsIgnoreCase("type")) {
                    return pair.second;
                }
            }
        }
        return null;
    }
}
