package net.nordedex.schema;

import android.text.TextUtils;

import com.quatalor.core.utilities.SchemaTranslation;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.nordedex.ProfileStoreInterface;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A node of the profile schema. Paths are dot-separated from the top-level category down; inside
 * arrays the repeating entry's segment may carry an index, e.g. "CreditCards.CreditCard[2].Number".
 * Besides the schema data an element carries the value, profile path and form key of one use.
 */
public class Element implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    String name;
    private String pathKey;
    private String parentPathKey;
    /**
     * Formatted path of the nearest repeating entry enclosing this element (itself included).
     */
    String entryPath;
    private ArrayList<Element> children = new ArrayList<>();

    String typeName = "";
    ElementType elementType;
    String displayName;
    String userVisiblePath;
    String fillPath;
    boolean arrayElement;
    boolean fieldArray;
    boolean nonRecursiveType;
    boolean address;
    boolean creditcard;
    boolean creditcardNumber;
    boolean creditcardName;
    boolean email;
    boolean password;
    boolean honorific;
    boolean gender;
    boolean administrativeArea;
    boolean primaryKey;
    boolean mutableKey;
    boolean dashboardStat;
    boolean showIncompleteField = true;
    boolean hiddenInCategory;
    boolean storeInHistory = true;
    int maskingValue = -99;
    int maxLength = -1;

    private String elementValue;
    private String profilePath;
    private String formKey;
    private int position = -1;
    private boolean groupedElement;

    Element(String name, String pathKey, String parentPathKey) {
        this.name = name;
        this.pathKey = pathKey;
        this.parentPathKey = parentPathKey;
    }

    public String getPathKey() {
        return pathKey;
    }

    /**
     * Replaces this element's own path only; children and parent path are left as they are.
     */
    public void setPath(String pathKey) {
        this.pathKey = pathKey;
    }

    public String getParentPathKey() {
        return parentPathKey;
    }

    public void setParentPathKey(String parentPathKey) {
        this.parentPathKey = parentPathKey;
    }

    public String getFormattedPathKey() {
        return ProfileManager.getFormattedPathKey(pathKey);
    }

    public String getFormattedParentPathKey() {
        return ProfileManager.getFormattedPathKey(parentPathKey);
    }

    public String getAppendablePathKey() {
        return pathKey + ".";
    }

    public String getElementName() {
        return name;
    }

    public String getElementTypeName() {
        return typeName;
    }

    public List<Element> getChildElements() {
        return children;
    }

    public void setChildElements(List<Element> children) {
        this.children = new ArrayList<>(children);
    }

    public boolean hasChildElements() {
        return !children.isEmpty();
    }

    public Element getFirstChildElement() {
        return children.isEmpty() ? null : children.get(0);
    }

    public int getChildrenCount() {
        return children.size();
    }

    public Element getChildElementAt(int i) {
        return children.get(i);
    }

    /**
     * Deep copy of the element and its subtree.
     */
    @Override
    public Element clone() {
        try {
            Element copy = (Element) super.clone();
            copy.children = new ArrayList<>(children.size());
            for (Element child : children) {
                copy.children.add(child.clone());
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * True for an array container, whose first child is the repeating entry.
     */
    public boolean isArrayElement() {
        return arrayElement;
    }

    /**
     * True for a repeating entry and everything below it.
     */
    public boolean isFieldArray() {
        return fieldArray;
    }

    /**
     * Sets the index of the enclosing repeating entry in the paths of this element and its
     * subtree; a negative index removes it. Example: "CreditCards.CreditCard.Number" with 2 gives
     * "CreditCards.CreditCard[2].Number". Elements outside any array are left unchanged.
     */
    public void alterPathForArrays(int index) {
        if (entryPath != null) {
            alterPath(entryPath.split("\\.").length - 1, index);
        }
    }

    private void alterPath(int segment, int index) {
        pathKey = setIndex(pathKey, segment, index);
        parentPathKey = setIndex(parentPathKey, segment, index);
        for (Element child : children) {
            child.alterPath(segment, index);
        }
    }

    private static String setIndex(String path, int segment, int index) {
        if (path == null) {
            return null;
        }
        String[] parts = path.split("\\.", -1);
        if (parts.length <= segment) {
            return path;
        }
        String plain = parts[segment].replaceAll("\\[\\d+\\]$", "");
        parts[segment] = index < 0 ? plain : plain + "[" + index + "]";
        return TextUtils.join(".", parts);
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public boolean isMutableKey() {
        return mutableKey;
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public boolean isParentNonRecursiveType(Schema schema) {
        Element parent = schema.getElement(parentPathKey);
        return parent != null && parent.isNonRecursiveType();
    }

    public void setIsGroupedElement(boolean groupedElement) {
        this.groupedElement = groupedElement;
    }

    public String getElementValue() {
        return elementValue;
    }

    public void setElementValue(String elementValue) {
        this.elementValue = elementValue;
    }

    public String getProfilePath() {
        return profilePath;
    }

    public void setProfilePath(String profilePath) {
        this.profilePath = profilePath;
    }

    public String getFormKey() {
        return formKey;
    }

    public void setFormKey(String formKey) {
        this.formKey = formKey;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Display names from the top-level category down, e.g. "Credit Cards > Credit Card > Expiry".
     */
    public String getUserVisiblePath() {
        return userVisiblePath;
    }

    /**
     * Like the user visible path, without the top-level category.
     */
    public String getFillPath() {
        return fillPath;
    }

    /**
     * True for composite types shown and edited as one value, i.e. dates and month-years.
     */
    public boolean isNonRecursiveType() {
        return nonRecursiveType;
    }

    public boolean isAddress() {
        return address;
    }

    public boolean isCreditcard() {
        return creditcard;
    }

    public boolean isCreditcardNumber() {
        return creditcardNumber;
    }

    public boolean isCreditcardName() {
        return creditcardName;
    }

    public boolean isEmail() {
        return email;
    }

    public boolean isPassword() {
        return password;
    }

    public boolean isHonorific() {
        return honorific;
    }

    public boolean isGender() {
        return gender;
    }

    public boolean isAdministrativeArea() {
        return administrativeArea;
    }

    public boolean isDashboardStat() {
        return dashboardStat;
    }

    public boolean shouldShowIncompleteField() {
        return showIncompleteField;
    }

    public boolean isHiddenInCategory() {
        return hiddenInCategory;
    }

    public boolean shouldStoreInHistory() {
        return storeInHistory;
    }

    /**
     * -99 means never mask; see Utils.maskValuesIfNecessary for the other values.
     */
    public int getMaskingValue() {
        return maskingValue;
    }

    /**
     * -1 means no limit.
     */
    public int getMaxLength() {
        return maxLength;
    }

    /**
     * Depth-first search of the subtree, root included, for the first element whose formatted
     * path equals the formatted path given. Returns the element itself, not a copy.
     */
    public static Element findLeafElement(Element root, String path) {
        if (root == null) {
            return null;
        }
        if (root.getFormattedPathKey().equals(ProfileManager.getFormattedPathKey(path))) {
            return root;
        }
        for (Element child : root.children) {
            Element found = findLeafElement(child, path);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Depth-first search for the first leaf whose path ends with the suffix.
     */
    public static Element findLeafElementWithSuffix(Element root, String suffix) {
        if (root == null) {
            return null;
        }
        if (root.children.isEmpty()) {
            return root.pathKey.endsWith(suffix) ? root : null;
        }
        for (Element child : root.children) {
            Element found = findLeafElementWithSuffix(child, suffix);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Returns the shallowest element of the subtree flagged as primary key, or null.
     */
    public static Element findPrimaryKeyPath(Element root) {
        ArrayDeque<Element> queue = new ArrayDeque<>();
        if (root != null) {
            queue.add(root);
        }
        while (!queue.isEmpty()) {
            Element element = queue.poll();
            if (element.primaryKey) {
                return element;
            }
            queue.addAll(element.children);
        }
        return null;
    }

    /**
     * Returns the field value of a history record (see FillrMappings.createHistoryRecord); any
     * other value is returned unchanged.
     */
    public static String extractFieldValue(String value) {
        JSONObject record = parseRecord(value);
        return record != null && record.has("fieldValue") ? record.optString("fieldValue") : value;
    }

    public static String extractFormNamepsaceKey(String value) {
        JSONObject record = parseRecord(value);
        return record != null ? record.optString("pathNameSpace", null) : null;
    }

    public static String extractProfileNamespaceKey(String value) {
        JSONObject record = parseRecord(value);
        return record != null ? record.optString("profileNameSpace", null) : null;
    }

    private static JSONObject parseRecord(String value) {
        if (value == null || !value.startsWith("{")) {
            return null;
        }
        try {
            return new JSONObject(value);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Removes every array index, or only the first one.
     */
    public static String removeIndex(String path, boolean all) {
        return all ? path.replaceAll("\\[\\d+\\]", "") : path.replaceFirst("\\[\\d+\\]", "");
    }

    /**
     * Appends "[index]" to the path; with replace, an index already ending the path is dropped
     * first.
     */
    public static String appendIndex(String path, int index, boolean replace) {
        if (replace) {
            path = path.replaceAll("\\[\\d+\\]$", "");
        }
        return path + "[" + index + "]";
    }

    /**
     * Maps each key to its element's value as it is (history records stay records).
     */
    public static LinkedHashMap<String, String> convertElementsToValues(Map<String, Element> elements) {
        LinkedHashMap<String, String> values = new LinkedHashMap<>();
        for (Map.Entry<String, Element> entry : elements.entrySet()) {
            if (entry.getValue() != null) {
                values.put(entry.getKey(), entry.getValue().getElementValue());
            }
        }
        return values;
    }

    /**
     * Builds an element per key from a copy of its schema element (looked up also through the
     * legacy address namespaces), or a bare element for keys outside the schema. Each carries the
     * key as path, the raw value, and the profile path and form key of a history record value.
     */
    public static LinkedHashMap<String, Element> convertValuesToElements(Schema schema, Map<String, String> values,
            ProfileStoreInterface profileStore, boolean flag) {
        LinkedHashMap<String, Element> elements = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            String key = entry.getKey();
            Element element = schema.getElement(key);
            if (element == null) {
                element = schema.getElement(SchemaTranslation.translateMiddlewareNamespaceToSchemaNamespace(key));
            }
            if (element == null) {
                int dot = key.lastIndexOf('.');
                element = new Element(ProfileManager.getFormattedPathKey(key.substring(dot + 1)), key,
                        dot > 0 ? key.substring(0, dot) : null);
            }
            element.setPath(key);
            element.setElementValue(entry.getValue());
            element.setProfilePath(extractProfileNamespaceKey(entry.getValue()));
            element.setFormKey(extractFormNamepsaceKey(entry.getValue()));
            elements.put(key, element);
        }
        return elements;
    }
}
