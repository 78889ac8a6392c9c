/*
 * Converts form mappings and encoded field values into the Element and value maps kept for
 * history. removeFieldsNotRequiredInHistory looks up each mapping's key in the schema and keeps
 * only elements marked for history or passwords. It replaces a password with its profile nickname
 * and indexes array fields before putting the clone into the caller's map. The two removeExtraJSON
 * methods then split each encoded value into its field value, form key and profile path.
 */
package com.quatalor.browsersdk.model;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.nordedex.ProfileStore_;
import net.nordedex.schema.Element;
import net.nordedex.schema.ProfileManager;
import net.nordedex.schema.Schema_;

/**
 * Utility class to assist the DAO call with element and value conversions
 */
public class DAOUtility {
    /**
     * Copies the elements which need to be stored in history from a form element group schema
     */
    public static void removeFieldsNotRequiredInHistory(Context context, Schema_ schema, HashMap<String, Element> formElementGroup, Set<Map.Entry<String, String>> mappings) {
        for (Map.Entry<String, String> mapping : mappings) {
            String namespaceKey = ProfileManager.getFormattedPathKey(mapping.getKey());

            // Mappings whose formatted key isn't in the schema are skipped without error.
            Element element = schema.getElement(namespaceKey);
            if (element != null) {
                element = element.clone();
                if (element.shouldStoreInHistory() || element.isPassword()) {
                    String elementValue = mapping.getValue();
                    // For password fields the typed value is never stored; it becomes the nickname
                    // found in the profile, or null when none is found.
                    if (element.isPassword()) {
                        // fetch nickname instead of password
                        elementValue = getNickname(context, schema, formElementGroup, mapping, element);
                    }

                    element.setElementValue(elementValue);

                    // Add index to element name if element is an array
                    addElementIndex(mapping, element);

                    // put replaces any entry already stored under this mapping key.
                    formElementGroup.put(mapping.getKey(), element);
                }
            }
        }
    }

    private static String getNickname(Context context, Schema_ schema,
                                      HashMap<String, Element> formElementGroup,
                                      Map.Entry<String, String> mapping, Element element) {

        Element clientElement = element.clone();
        String parentPathKey = clientElement.getParentPathKey();
        Element parentElement = schema.getElement(parentPathKey);

        if (parentElement != null) {
            parentElement = parentElement.clone();
            String nickNamePathKey = getNicknamePath(mapping, parentElement);
            String nickname = ProfileStore_.getInstance_(context).getData(nickNamePathKey);
            if (nickname != null) {
                return nickname;
            }
        }
        // Null when the schema has no parent element or the profile holds no nickname at that
        // path.
        return null;
    }

    private static String getNicknamePath(Map.Entry<String, String> mapping, Element parentElement) {
        String profilePath = Element.extractProfileNamespaceKey(mapping.getValue());
        int profileIndex = ProfileManager.extractIndex(profilePath);

        // A profile path with no index (-1) is treated as the first array entry, index 0, so the
        // nickname path points at that entry.
        if (profileIndex == -1)
            profileIndex = 0;

        if (profileIndex >= 0)
            parentElement.alterPathForArrays(profileIndex);

        // Looks up the nickname leaf within the indexed parent, so the returned path carries the
        // same array index.
        Element leafNickNameElement = Element.findLeafElement(parentElement, "Passwords.Password.NickName");
        return leafNickNameElement.getPathKey();
    }

    /**
     * Add index to element name if element is an array type
     */
    private static void addElementIndex(Map.Entry<String, String> mapping, Element element) {
        if (element.isFieldArray()) {
            // The index comes from the mapping's key, the form path, unlike getNicknamePath, which
            // takes it from the profile path in the value.
            int index = ProfileManager.extractIndex(mapping.getKey());

            if (index >= 0)
                element.alterPathForArrays(index);
        }
    }

    /**
     * Removal of the profile and form paths from the field value
     */
    public static HashMap<String, Element> removeExtraJSONInfo(HashMap<String, Element> formElementGroup) {
        HashMap<String, Element> copyOfFormElements = new HashMap<String, Element>();
        if (formElementGroup != null) {
            for (Map.Entry<String, Element> entry : formElementGroup.entrySet()) {
                Element currentElement = entry.getValue();

                // The original encoded string is kept in a local so all three extract calls parse
                // it, not the value already replaced on the next line.
                String currentElementValue = currentElement.getElementValue();
                currentElement.setElementValue(Element.extractFieldValue(currentElementValue));
                currentElement.setFormKey(Element.extractFormNamepsaceKey(currentElementValue));
                currentElement.setProfilePath(Element.extractProfileNamespaceKey(currentElementValue));
                // The same Element objects from the input map are modified and reused, so the
                // input map sees the stripped values too; only the map itself is new.
                copyOfFormElements.put(entry.getKey(), currentElement);
            }
        }

        return copyOfFormElements;
    }

    /**
     * Removal of the profile and form paths from the field value
     */
    public static HashMap<String, String> removeExtraJSONInfoFromValue(Map<String, String> formValueGroup) {
        HashMap<String, String> valueGroup = new HashMap<String, String>();
        if (formValueGroup != null) {
            for (Map.Entry<String, String> entry : formValueGroup.entrySet()) {
                // Only values are stripped; keys are copied unchanged, and a null input map yields
                // an empty map.
                String value = Element.extractFieldValue(entry.getValue());
                valueGroup.put(entry.getKey(), value);
            }
        }

        return valueGroup;
    }
}
