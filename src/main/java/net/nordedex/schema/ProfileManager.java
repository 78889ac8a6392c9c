/*
 * Keeps array-shaped data in a key-value profile store whose keys are schema element paths with
 * bracketed indexes, such as "A.B[2].C". Each array is tracked by two keys on its parent path: one
 * ending in ".Count" holds how many elements were ever added, and one ending in ".All" holds the
 * comma-separated indexes still present. Adding raises the count and appends count-1 to the list;
 * removing deletes the element's values and rewrites the list without its index. Reading methods
 * turn the index list into cloned elements whose paths carry those indexes. Matching methods
 * compare proposed values with stored elements by primary key and record PopArrayValues saying
 * whether a value fills an existing element or needs a new one.
 */
package net.nordedex.schema;

import android.content.Context;
import android.util.Log;

import com.quatalor.core.ErrorReportHandler;
import com.quatalor.core.utilities.SchemaTranslation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.nordedex.ProfileStoreInterface;
import net.nordedex.helper.Utils;
import net.nordedex.schema.arrays.PopArrayGroupedElements;
import net.nordedex.schema.arrays.PopArrayProfileSelection;
import net.nordedex.schema.arrays.PopArrayValues;

public class ProfileManager {
    public static final String KEY_UNCATEGORIZED = "Details";
    /**
     * Suffix appended to an array's parent path to form the key whose value lists the live element
     * indexes, comma separated, for example "0,2,3".
     */
    public static final String ALL = ".All";
    /**
     * Suffix for the key holding how many elements were ever added; addNamespaceToProfile raises
     * it and uses count-1 as the new index, and removal never lowers it, so a removed index is not
     * handed out again.
     */
    public static final String COUNT = ".Count";
    /**
     * Every read, write, delete, load and store in this class goes through this store, except
     * where a method is handed another store as a parameter.
     */
    private ProfileStoreInterface profileStore;

    public ProfileManager(ProfileStoreInterface profileStore) {
        this.profileStore = profileStore;
    }

    /**
     * Returns the first index between square brackets in the path, or -1 if there is none
     */
    public static int extractIndex(String path) {
        // The lazy group captures the text between the first "[" and the next "]", so only the
        // first index counts: "A.B[3].C[7]" gives 3.
        Pattern pattern = Pattern.compile("\\[(.*?)\\]");
        Matcher matcher = pattern.matcher(path);
        if (matcher.find()) {
            // A bracket holding anything other than an integer, such as "[]" or "[x]", makes
            // parseInt throw NumberFormatException.
            return Integer.parseInt(matcher.group(1));
        } else
            return -1;
    }

    /**
     * Returns the path without array indexes and without a trailing dot
     */
    public static String getFormattedPathKey(String pathKey) {
        // Removes every "[digits]" and a final dot; the last, empty alternative removes nothing.
        // Example: "A.B[2].C[10]." becomes "A.B.C". A null key gives null.
        return pathKey != null ? pathKey.replaceAll("\\[\\d+\\]|\\.$|", "") : null;
    }

    /**
     * Method to remove data that is related to the supplied element and its children
     *
     * @return the number of array elements left
     */
    public int removeProfileData(Element namespaceElement, Element elementToRemove,
            boolean saveOnRemove, Context context) {
        // Number of indexes kept in the rewritten .All list, which is what the method returns.
        int count = 0;
        Element rootElement = namespaceElement.getFirstChildElement().clone();
        // Values and child .Count keys under the removed element are deleted before its index
        // leaves the .All list.
        deleteProfileData(namespaceElement, elementToRemove, context);

        // Index of the element being removed, taken from the first bracket in its path; -1 when
        // there is none, which matches no stored index, so every index is kept.
        int index = ProfileManager.extractIndex(elementToRemove.getPathKey());

        // Builds the .All list from .Count first when the profile has no list yet.
        int allArray[] = getAllArrayElements(elementToRemove);
        StringBuilder builder = new StringBuilder();
        for (int i : allArray) {
            // Every index except the removed one is copied back in order. Example: list "0,1,3"
            // while removing index 1 is rewritten as "0,3" and 2 is returned; .Count stays as it
            // was.
            if (i != index) {
                if (builder.length() > 0) {
                    builder.append(",");
                }
                builder.append(i);
                count++;
            }
        }
        String data = builder.toString();
        // Same key that getAllArrayElements(Element) reads, built from the removed element's
        // parent path.
        String allArraysKey = elementToRemove.getParentPathKey() + ALL;
        profileStore.setData(allArraysKey, data);
        // With saveOnRemove false the change is only in the store's memory and the caller must
        // store it.
        if (saveOnRemove) {
            profileStore.store();
        }

        return count;
    }

    /**
     * Method to add data that is related to the supplied element and its children
     *
     * @param namespaceElement - namespace for array to add to profile
     * @param loadProfile      - whether the profile is loaded before and stored after adding the array
     * @return the new element count, or -1 if the namespace has no child element
     */
    public int addNamespaceToProfile(Element namespaceElement, boolean loadProfile) {
        // Load the profile
        if (loadProfile) {
            // Loading first makes the count read below reflect what was persisted.
            profileStore.load();
        }

        Element firstChild = namespaceElement.getFirstChildElement();

        // Without a first child there is no array element to add, so nothing is written and -1 is
        // returned.
        if (firstChild == null) {
            Log.e(getClass().toString(), "Ciritical error, could not find element");
            return -1;
        }

        // Count key is the first child's parent path plus ".Count".
        String countPath = getArrayElementCountPath(firstChild);
        // A profile with a count but no .All list gets the list built from that count first.
        getAllArrayElements(namespaceElement.getPathKey());

        Log.d("->", "creating array for path " + countPath);

        // Stored count is raised by one; the new element's index is the old count. Example:
        // ".Count" "2" becomes "3" and the new index is 2.
        int count = getProfileElementCount(firstChild);
        count++;
        profileStore.setData(countPath, String.valueOf(count));

        String allArrayKey = namespaceElement.getPathKey() + ALL;
        String data = profileStore.getData(allArrayKey);
        // The list was built above if it was missing; an empty one gets only the new index.
        if (data == null) {
            data = "";
        }
        StringBuilder builder = new StringBuilder(data);
        if (builder.length() > 0) {
            builder.append(",");
        }
        // The new index count-1 is appended. Example: list "0,1" with count now 3 becomes "0,1,2";
        // after index 1 was removed, list "0,2" with count now 4 becomes "0,2,3".
        data = builder.append(count - 1).toString();

        profileStore.setData(allArrayKey, data);

        // Name pre-fill writes at index count-1, the index just appended.
        preFillFirstAndLastName(firstChild.getPathKey(), count);

        // Only stores what this call loaded, so a caller passing false keeps control of when the
        // profile is persisted.
        if (loadProfile) {
            profileStore.store();
        }

        return count;
    }

    /**
     * For a new credit card, license or passport entry, writes "first last" from the personal
     * details into that entry's name field at index count-1.
     */
    private void preFillFirstAndLastName(String namespace, int count) {
        if (namespace.contains("CreditCards.CreditCard") || namespace.contains(
                "IdentificationDetails.Licenses.License") || namespace.contains(
                "IdentificationDetails.Passports.Passport")) {

            String firstName = profileStore.getData("PersonalDetails.FirstName");
            String lastName = profileStore.getData("PersonalDetails.LastName");
            if (firstName == null) {
                firstName = "";
            }
            if (lastName == null) {
                lastName = "";
            }

            // Missing parts become empty strings, so name is never null and is at least a single
            // space; only the trim test below decides whether anything is written.
            String name = firstName + " " + lastName;

            // Skips writing when both names are missing or blank; with only one part present the
            // stored name keeps its leading or trailing space.
            if (name != null && name.trim().length() > 0) {
                if (namespace.contains("CreditCards.CreditCard")) {
                    // The written path is fixed and starts at "CreditCards", whatever text comes
                    // before the matched part of namespace.
                    String path = "CreditCards.CreditCard[{index}].NameOnCard".replace("{index}",
                            Integer.toString(count - 1));
                    profileStore.setData(path, name);
                }
                if (namespace.contains("IdentificationDetails.Licenses.License")) {
                    String path = "IdentificationDetails.Licenses.License[{index}].Name".replace(
                            "{index}", Integer.toString(count - 1));
                    profileStore.setData(path, name);
                    Log.d("pop_generic", path + "|" + name);
                }

                if (namespace.contains("IdentificationDetails.Passports.Passport")) {
                    String path = "IdentificationDetails.Passports.Passport[{index}].Name".replace(
                            "{index}", Integer.toString(count - 1));
                    profileStore.setData(path, name);
                }
            }

        }
    }

    /**
     * Increments the element count stored for the supplied namespace
     *
     * @return the new count
     */
    public int addNamespaceToProfileHack(String namespace, boolean loadProfile) {
        // Load the profile
        if (loadProfile) {
            profileStore.load();
        }

        // Unlike addNamespaceToProfile, this only raises .Count: no .All entry is appended and no
        // name is pre-filled.
        String countPath = namespace + COUNT;
        String countString = profileStore.getData(countPath);
        int count = 0;

        if (countString != null) {
            // A stored count that is not an integer makes parseInt throw; a missing one counts as
            // 0, so the first call returns 1.
            count = Integer.parseInt(countString);
        }

        count++;
        profileStore.setData(countPath, String.valueOf(count));
        if (loadProfile) {
            profileStore.store();
        }
        return count;
    }

    /**
     * Count key of the array a child belongs to; for a direct child of an array this is the
     * array's own path plus ".Count".
     */
    public String getArrayElementCountPath(Element firstChild) {
        return firstChild.getParentPathKey() + COUNT;
    }

    /**
     * Appends ".Count" straight to the given path, with no parent lookup.
     */
    private String getArrayElementCountPath(String pathKey) {
        return pathKey + COUNT;
    }

    public int[] getAllArrayElements(Element element) {
        // Looks up the list under the element's parent path, the array holding that element.
        return getAllArrayElements(element.getParentPathKey());
    }

    /**
     * Returns the indexes stored for the array, building the list from the count if it is missing
     */
    public int[] getAllArrayElements(String key) {
        // When .All is missing it is built from .Count and written back, without storing. Example:
        // count 3 gives "0,1,2"; count 0 gives "", which yields an empty array.
        String allArraysKey = key + ALL;
        String data = profileStore.getData(allArraysKey);
        if (data == null) {
            int count = getProfileElementCount(key);
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < count; i++) {
                if (builder.length() > 0) {
                    builder.append(",");
                }
                builder.append(i);
            }
            data = builder.toString();
            profileStore.setData(allArraysKey, data);
        }
        String arrays[] = data.split(",");
        ArrayList<String> array = new ArrayList<String>();
        // Empty pieces are dropped, so "" gives a zero-length array; order and any repeated index
        // are kept as stored.
        for (String string : arrays) {
            if (string.length() > 0) {
                array.add(string);
            }
        }
        int newArray[] = new int[array.size()];
        for (int i = 0; i < array.size(); ++i) {
            // A piece that is not an integer makes parseInt throw NumberFormatException.
            newArray[i] = Integer.parseInt(array.get(i));
        }
        return newArray;
    }

    /**
     * Linear scan of the .All list of the element's parent path; reading may create that list from
     * .Count as a side effect.
     */
    public boolean elementIndexExistInProfile(Element rootElement, int index) {
        boolean exists = false;
        String path = rootElement.getParentPathKey();
        int allArray[] = getAllArrayElements(path);
        for (int i : allArray) {
            if (i == index) {
                exists = true;
                break;
            }
        }
        return exists;
    }

    private void deleteProfileData(Element rootElement, Element elementToRemove,
            Context context) {
        deleteProfileData(elementToRemove, context);
    }

    /**
     * Method to remove data that is related to the supplied element and its children
     */
    private void deleteProfileData(Element element, Context context) {
        // Walks the subtree depth first, deleting descendants' values; the element passed in keeps
        // its own key.
        List<Element> children = element.getChildElements();
        for (int i = 0; i < children.size(); i++) {
            Element child = children.get(i);
            // A group child is emptied first, then its own key and the .Count key of its parent
            // path are deleted.
            if (child != null && child.hasChildElements()) {
                deleteProfileData(child, context);
                profileStore.deleteData(child.getPathKey());
                profileStore.deleteData(getArrayElementCountPath(child));
            } else if (child != null && child.getPathKey() != null) {
                profileStore.deleteData(child.getPathKey());
                profileStore.deleteData(getArrayElementCountPath(child));
                // Leaves whose path contains "ImageData" also have the image removed through
                // Utils.deleteImage, using the context and the leaf path.
                if (child.getPathKey().contains("ImageData")) {
                    Utils.deleteImage(context, child.getPathKey());
                }
            }
        }
    }

    /**
     * Deletes every profile key containing the element's path as a substring, then stores. The
     * test is a plain substring match, so with path "A.B" the keys "A.B.Count", "A.B[2].C" and
     * "X.A.BC" are all removed.
     */
    public void clearAllDataForArray(Element rootElementClone) {
        if (rootElementClone != null) {
            Properties allProperties = profileStore.getAllProperties();
            ArrayList<String> itemsToRemove = new ArrayList<String>();
            // Properties keys are typed as Object, so the raw cast lets the loop treat them as
            // strings.
            Set<String> keySet = (Set<String>) (Set) allProperties.keySet();
            for (String key : keySet) {
                if (key.contains(rootElementClone.getPathKey())) {
                    itemsToRemove.add(key);
                }
            }

            // Keys are collected first and deleted afterwards so the key set is not changed while
            // it is iterated.
            for (String key : itemsToRemove) {
                profileStore.deleteData(key);
            }
            profileStore.store();
        }

    }

    /**
     * Reads the element count stored for the array of the supplied element
     */
    private int getProfileElementCount(Element nameSpaceElement) {
        // Element overload reads the count of the element's parent path; a missing count is 0.
        String countPath = getArrayElementCountPath(nameSpaceElement);
        String countString = profileStore.getData(countPath);
        int count = 0;

        if (countString != null) {
            count = Integer.parseInt(countString);
        }

        return count;
    }

    /**
     * String overload reads the count stored directly under the given path; getAllArrayElements
     * uses it to seed a missing .All list.
     */
    public int getProfileElementCount(String pathKey) {
        String countPath = getArrayElementCountPath(pathKey);
        String countString = profileStore.getData(countPath);
        int count = 0;

        if (countString != null) {
            count = Integer.parseInt(countString);
        }

        return count;
    }

    /**
     * Returns an element for the first index in the .All list, which is not always the lowest:
     * list "3,1" gives index 3. With an empty list the result is null.
     */
    public Element readFirstArrayElement(Element nameSpaceElement) {
        Element element = null;
        int allArray[] = getAllArrayElements(nameSpaceElement);
        if (0 < allArray.length) {
            int index = allArray[0];
            // Cloning keeps the path change off the element that was passed in.
            element = nameSpaceElement.clone();
            element.alterPathForArrays(index);
        }
        return element;
    }

    /**
     * Method that appends the array index to all array elements in a given namespace
     */
    public ArrayList<Element> readAllArrayElemetsForNameSpace(Element nameSpaceElement) {

        ArrayList<Element> elements = new ArrayList<Element>();
        int allArray[] = getAllArrayElements(nameSpaceElement);
        // Position is the place in the list while the path gets the stored index. Example: list
        // "0,2" gives positions 0 and 1 with paths at indexes 0 and 2.
        for (int i = 0; i < allArray.length; ++i) {
            int index = allArray[i];
            Element element = nameSpaceElement.clone();
            element.setPosition(i);
            element.alterPathForArrays(index);
            elements.add(element);
        }
        return elements;
    }

    public int getArrayElementCount(Element namespaceElement) {
        // Reads the count the same way as getProfileElementCount(Element): parent path plus
        // ".Count", 0 when missing.
        String countPath = getArrayElementCountPath(namespaceElement);
        String countString = (this.profileStore.getData(countPath));
        int count = 0;
        if (countString != null) {
            count = Integer.parseInt(countString);
        }
        return count;
    }

    public Element getChildOfArray(Element parentElement, String primaryKeyValue,
            Element elementToMatch) {
        Element element = null;
        if (parentElement != null) {
            // Only array parents are handled; any other parent, or a null one, gives null.
            if (parentElement.isArrayElement()) {
                Element tempElement = parentElement.getFirstChildElement();
                // The index comes from the first bracket of primaryKeyValue; when it has none, -1
                // is passed on unchanged.
                int index = extractIndex(primaryKeyValue);
                tempElement.alterPathForArrays(index);
                // Searches the re-indexed first child for the leaf whose index-free path matches
                // elementToMatch.
                element = Element.findLeafElement(tempElement, elementToMatch.getFormattedPathKey());
            }
        }
        return element;
    }

    /**
     * Walks up the schema from the path and returns the first array element found
     *
     * @param schema the schema
     * @param path   the element path
     */
    public Element findEnclosingArrayElement(Schema schema, String path) {
        // Indexes are stripped so the path can be looked up in the schema: "A.B[2].C" becomes
        // "A.B.C".
        String internalNamespace = ProfileManager.getFormattedPathKey(path);
        Element element = null;
        if (internalNamespace != null) {
            String eachNamespace[] = internalNamespace.split("\\.");
            int pathLength = eachNamespace.length;
            // The loop runs pathLength-1 times, testing the element and then each parent. For
            // "A.B.C" it tests C and B; A is reached but not tested, and is returned whether or
            // not it is an array, so callers check isArrayElement themselves.
            element = schema.getElement(internalNamespace);
            if (element != null) {
                for (int i = 1; i < pathLength; ++i) {
                    if (element != null) {
                        if (element.isArrayElement()) {
                            return element;
                        }
                        element = schema.getElement(element.getFormattedParentPathKey());
                    }
                }
            }
        }
        return element;
    }

    public Element findChildElementRecursively(Element namespaceElement, String path) {
        // Leaves are compared with this index-free form of path.
        String pathWithoutIndexes = ProfileManager.getFormattedPathKey(path);
        Element elementToFind = null;

        // A node with children is searched child by child, depth first, and the first match found
        // is returned.
        if (namespaceElement != null && namespaceElement.hasChildElements()) {
            List<Element> subElements = namespaceElement.getChildElements();
            //loop threw each element and find element recursively
            for (Element element : subElements) {
                elementToFind = this.findChildElementRecursively(element, path);
                if (elementToFind != null) {
                    break;
                }
            }
        } else {
            //match to original path to get field
            if (namespaceElement.getFormattedPathKey().equals(pathWithoutIndexes)) {
                elementToFind = namespaceElement;
            }
        }
        return elementToFind;

    }

    /**
     * Method that returns all array elements the path lies in
     * @param schema this is the schema
     * @param path the element path.
     */
    public ArrayList<Element> findEnclosingArrayElements(Schema schema, String path) {
        // Indexes are stripped before the schema lookup.
        String internalNamespace = ProfileManager.getFormattedPathKey(path);
        ArrayList<Element> elements = new ArrayList<Element>();
        if (internalNamespace != null) {
            String eachNamespace[] = internalNamespace.split("\\.");
            int pathLength = eachNamespace.length;
            Element element = schema.getElement(internalNamespace);
            if (element != null) {
                // Takes one step up per path segment, so for "A.B.C" it tests C, B and A. Arrays
                // are collected innermost first, the order getObjectWithIndex and
                // multipleArraysInNamespace rely on.
                for (String name : eachNamespace) {
                    if (element != null) {
                        if (element.isArrayElement()) {
                            elements.add(element);//if inside an array
                            element = schema.getElement(element.getFormattedParentPathKey());
                        } else {
                            element = schema.getElement(element.getFormattedParentPathKey());
                        }

                    }
                }
            }
        }
        return elements;
    }

    public String mapElementsFromExtentionToProfile(ProfileStoreInterface infieldProfileStore,
            String elementNameSpace, Element bestCandidate) {
        String dataFromExtension = null;

        // No index in the namespace is taken to mean the first element of the array.
        int index = ProfileManager.extractIndex(elementNameSpace);
        if (index == -1 && bestCandidate != null) {// top most in the array
            if (bestCandidate.hasChildElements()) {
                // pick the first child element
                Element childElement = bestCandidate.getFirstChildElement();
                // Reads the value at the path where the candidate's first child part is swapped
                // for its index-0 form from Element.appendIndex; if that child path does not occur
                // in elementNameSpace, the path is read unchanged.
                String paresedNamespace = Element.appendIndex(childElement.getPathKey(), 0, false);
                dataFromExtension = infieldProfileStore.getData(
                        elementNameSpace.replace(childElement.getPathKey(), paresedNamespace)
                );
            }
        } else {
            // A namespace with an index, or no candidate, is read as given. A candidate without
            // children and no index gives null.
            dataFromExtension = infieldProfileStore.getData(elementNameSpace);
        }

        return dataFromExtension;

    }

    /**
     * The passed store only decides whether a proposed value has data; the lists of existing
     * elements are read from this manager's own store.
     */
    public PopArrayProfileSelection getProfileSelection(ProfileStoreInterface profileStore, Schema schema,
            ArrayList<String> proposingValues) {
        // Linked maps keep arrays in the order proposals first reach them.
        Map<String, ArrayList<Element>> profileNameSpaces = new LinkedHashMap<>();
        Map<String, Integer> profileParents = new LinkedHashMap<>();
        for (String proposedValue : proposingValues) {
            Element nsElement = findEnclosingArrayElement(schema, proposedValue);
            if (nsElement != null && nsElement.isArrayElement()) {
                String data = mapElementsFromExtentionToProfile(profileStore, proposedValue, nsElement);
                // Turns the proposal's index into how many elements it needs: no index gives 1,
                // "[2]" gives 3.
                int index = ProfileManager.extractIndex(proposedValue);
                if (index == -1) {
                    index = 1;
                } else {
                    index = index + 1;
                }
                if (!profileParents.containsKey(nsElement.getPathKey())) {
                    profileParents.put(nsElement.getPathKey(), index == -1 ? 1 : index);
                } else {
                    int existIndex = profileParents.get(nsElement.getPathKey());
                    // Keeps the largest requirement per array: proposals at [0] and [3] leave 4.
                    profileParents.put(nsElement.getPathKey(), index < existIndex ? existIndex : index);
                }
                // Existing elements are listed once per array, and only when the proposed value is
                // found in the store.
                if (data != null && !profileNameSpaces.containsKey(nsElement.getPathKey())) {
                    profileNameSpaces.put(nsElement.getPathKey(), readAllArrayElemetsForNameSpace(nsElement.getFirstChildElement()));
                }
            }
        }

        // Arrays whose stored element count is no larger than the proposal's need are dropped from
        // the selection. Example: need 2 with 2 stored elements drops the array; 3 stored keeps
        // it. profileParents keeps every array.
        for (String namespace : profileParents.keySet()) {
            int size = profileParents.get(namespace);
            ArrayList<Element> proposedValueElements = profileNameSpaces.get(namespace);
            if (proposedValueElements != null && proposedValueElements.size() <= size) {
                profileNameSpaces.remove(namespace);
            }
        }

        return new PopArrayProfileSelection(profileNameSpaces, profileParents);
    }

    public Element getChildElement(Element nameSpaceElement, int index, boolean checkPosition) {
        // Working on a clone leaves nameSpaceElement's child paths untouched.
        Element clone = nameSpaceElement.clone();//clone root element
        Element childElement = clone.getFirstChildElement();
        // The path is re-indexed for any index of 0 or more, or for a negative one when
        // checkPosition is true; otherwise the first child keeps its schema path.
        if (index >= 0 || checkPosition) {
            childElement.alterPathForArrays(index);
        }
        return childElement;
    }

    /**
     * Returns the end of the index "[n]" that starts at start in path, or start + 3 when none
     * starts there.
     */
    private static int parentIndexEnd(String path, int start) {
        // Starting right after the first child's path: a "[" there ends the index after its "]";
        // example "A.B[12].C" with start 3 gives 7. With no "[" there, or no "]" after it, the end
        // is start+3, the width of a one-digit "[n]".
        int close = path.startsWith("[", start) ? path.indexOf(']', start) : -1;
        return close != -1 ? close + 1 : start + 3;
    }

    public Element constructArrayPath(Element nameSpaceElement, Element primaryKeyDataElement,
            String path, int parentIndex, int leafIndex) {
        Schema schema = profileStore.getSchema();
        // Schema element of the selected path, whose index-free form is matched against leaves
        // below.
        Element selectedPathElement = schema.getElement(path);
        Element rootPathElement = schema.getElement(nameSpaceElement.getPathKey());
        Element rootFirstChild = rootPathElement.getFirstChildElement();
        Element primaryDataFirstChild = schema.getElement(primaryKeyDataElement.getPathKey());

        // The parent index "[n]" follows the first child's path. Example: first child "A.B" and
        // path "A.B[12].C[1].D" split into "A.B[12]" (parentIndex 12) and ".C[1].D" (leafIndex 1).
        // A path with no index there keeps a prefix three characters longer, and parentIndex 0.
        int parentEnd = parentIndexEnd(path, rootFirstChild.getPathKey().length());
        // Parent and leaf indexes are only taken from the path when something follows the parent
        // index; otherwise the given parentIndex and leafIndex are used.
        if (path.length() > parentEnd) {// check if there are more than two
            //indexes in the path
            String parentNamesPace = path.substring(0, parentEnd);
            String childNameSpace = path.substring(parentEnd,
                    path.length());
            // A prefix not ending in "]" means no parent index was written, so 0 is used.
            if (parentNamesPace != null && parentNamesPace.endsWith("]")) {
                parentIndex = extractIndex(parentNamesPace);
            } else {
                parentIndex = 0;
            }
            if (childNameSpace != null) {
                // Leaf index is the first bracket after the parent part, or 0 when there is none:
                // ".C[1].D" gives 1.
                leafIndex = extractIndex(childNameSpace) != -1 ? extractIndex(
                        childNameSpace) : 0;
            }
        }

        rootFirstChild.alterPathForArrays(parentIndex);//alter path for the parent index
        // Parent array path with the parent index applied, e.g. "A.B[12]", used below as the new
        // prefix.
        String parentArrayPath = rootFirstChild.getPathKey();

        //fetch the primary data element leaf.
        primaryDataFirstChild = primaryDataFirstChild.getFirstChildElement();
        // The inner array's first child is re-indexed to the leaf index before its leaves are
        // searched.
        primaryDataFirstChild.alterPathForArrays(
                leafIndex);//alter the path for the index which the value resides in .
        //return the element
        Element elementAtParentIndex = Element.findLeafElement(primaryDataFirstChild,
                selectedPathElement.getFormattedPathKey());

        // The leaf found under the inner array is moved under the chosen parent element: as many
        // leading characters as the index-free first child path has are replaced with the parent
        // array path. Example: "A.B" of length 3 and parent path "A.B[12]" turn leaf path
        // "A.B.C[1].D" into "A.B[12].C[1].D"; the parent path is rebuilt the same way.
        if (elementAtParentIndex != null) {
            String pathKey = elementAtParentIndex.getPathKey();
            String parentPathKey = elementAtParentIndex.getParentPathKey();
            int nameSpaceLength = rootFirstChild.getFormattedPathKey().length();
            String substring = pathKey.substring(nameSpaceLength, pathKey.length());
            String substringForParent = parentPathKey.substring(nameSpaceLength,
                    parentPathKey.length());
            path = parentArrayPath + substring;
            String newParentPath = parentArrayPath + substringForParent;
            elementAtParentIndex.setParentPathKey(newParentPath);
            elementAtParentIndex.setPath(path);
        }
        // Null when no leaf under the inner array matches the selected path.
        return elementAtParentIndex;
    }

    public Element getObjectWithIndex(ArrayList<Element> propertyArrayListObject, Element propertyChildElement, String proposedValue) {
        Element workingPropertyElement = null;
        if (propertyArrayListObject.size() > 0) {
            //namespace with names
            Element primaryDataElementRoot = propertyArrayListObject.get(0).clone();
            // Needs at least two elements: index 0 is taken as the array holding the value and
            // index 1 as the enclosing array, the order findEnclosingArrayElements returns.
            Element nameSpaceElement = propertyArrayListObject.get(1).clone();
            // Indexes start at 0 and are replaced inside constructArrayPath when the proposed path
            // has text after the parent index. An empty list gives null.
            workingPropertyElement = constructArrayPath(nameSpaceElement, primaryDataElementRoot, proposedValue, 0, 0);
        }

        return workingPropertyElement;
    }

    /**
     * Handles a value inside an array nested in another array; the list holds the inner array at 0
     * and the enclosing one at 1. It always returns null: its result is the PopArrayValues entry
     * put into proposedNamespaceValues under proposedValue.
     */
    private String multipleArraysInNamespace(ArrayList<Element> propertyArrayListObject, Element propertyChildElement, String proposedValue,
            Map<String, String> primaryKeys, LinkedHashMap<String, PopArrayValues> proposedNamespaceValues) {
        Element primaryDataElementRoot = propertyArrayListObject.get(0).clone();
        Element nameSpaceElement = propertyArrayListObject.get(1).clone();

        int parentIndex = 0;
        String rootFirstChildElementPath = nameSpaceElement.getFirstChildElement().getFormattedPathKey();

        // Same split as constructArrayPath; parentIndex stays 0 unless the prefix ends in "]".
        int parentEnd = parentIndexEnd(proposedValue, rootFirstChildElementPath.length());
        if (proposedValue.length() > parentEnd) {// check if there are more than two indexes
            // in the path
            String parentNamesPace = proposedValue.substring(0, parentEnd);//get
            // parent
            // namespace
            if (parentNamesPace != null && parentNamesPace.endsWith("]")) {
                parentIndex = extractIndex(parentNamesPace);
            }
        }
        //get the primary key of the parent array element
        Element primaryKeyElement = Element.findPrimaryKeyPath(getChildElement(nameSpaceElement, parentIndex, false));
        //set the namespace for the primary key element
        String primaryKeyNSpace = parentIndex == -1 ? primaryKeyElement.getFormattedPathKey() : replaceIndex(
                primaryKeyElement.getPathKey(), parentIndex);

        ArrayList<Element> allArrayElements = readAllArrayElemetsForNameSpace(nameSpaceElement.getFirstChildElement());//read
        // all
        // the
        // array
        // values
        // of
        // the
        // property
        // fields
        String primaryKeyValue = getPrimaryKeyValue(primaryKeys, primaryKeyNSpace);

        if (primaryKeyValue != null && allArrayElements != null) {//get the elements that match the primary key
            //value
            for (Element arrayIndexNameSpaceElement : allArrayElements) {

                // Each stored enclosing element has its primary key value read from the store and
                // compared, ignoring case, with the proposed one.
                Element primaryKeyArrayElement = Element.findPrimaryKeyPath(
                        arrayIndexNameSpaceElement.clone());// get the namespace element clone

                String parentIndexPath = primaryKeyArrayElement.getPathKey();
                String primaryKeyArrayValue = null;
                if (parentIndexPath != null) {
                    primaryKeyArrayValue = profileStore.getData(parentIndexPath);
                }

                if (primaryKeyArrayValue != null && primaryKeyArrayValue.equalsIgnoreCase(primaryKeyValue)) {//if name
                    // value
                    // equals
                    // the
                    // value
                    // that
                    // connects
                    // the
                    // array
                    // values

                    if (proposedNamespaceValues != null) {
                        Element rootFirstChild = primaryDataElementRoot.getFirstChildElement();
                        rootFirstChild.alterPathForArrays(0);//always alter the path to zero
                        //get the proposed value leaf that was selected
                        Element elementAtIndex = Element.findLeafElement(rootFirstChild,
                                propertyChildElement.getFormattedPathKey());
                        if (elementAtIndex != null) {
                            // A match means the value joins an existing enclosing element: the
                            // enclosing count is not raised, the child array is, and the parent
                            // index is the first bracket of the matched primary key path.
                            PopArrayValues arrayValues = new PopArrayValues(proposedValue,
                                    elementAtIndex.getPathKey(),
                                    null, primaryDataElementRoot, nameSpaceElement);

                            arrayValues.setIncrementArrayCount(false);
                            arrayValues.setIncrementChildArray(true);
                            arrayValues.containsMultipleArrays(true);
                            int parentKeyIndex = parentIndexPath != null ? ProfileManager.extractIndex(parentIndexPath) : 0;
                            arrayValues.setArrayInArrayParentIndex(parentKeyIndex);
                            arrayValues.setHasParentIndex(true);
                            // add the value to the proposed index
                            if (proposedNamespaceValues != null) {
                                // The first proposal per key wins; after adding it returns at
                                // once, while a key already present lets the search go on.
                                if (!proposedNamespaceValues.containsKey(proposedValue)) {
                                    proposedNamespaceValues.put(proposedValue, arrayValues);
                                    return null;
                                }
                            }
                        }
                    }
                }
            }
        }

        // Without a match the value is recorded as needing a new enclosing element as well as a
        // new child element.
        if (propertyChildElement != null) {
            // nothing has been found but increase count
            Element rootFirstChild = primaryDataElementRoot.getFirstChildElement();
            rootFirstChild.alterPathForArrays(0);//always alter the path to zero
            //get proposed value leaf that was selected
            Element elementAtIndex = Element.findLeafElement(rootFirstChild,
                    propertyChildElement.getFormattedPathKey());

            if (elementAtIndex != null) {
                PopArrayValues arrayValues = new PopArrayValues(proposedValue, elementAtIndex.getPathKey(),
                        null, primaryDataElementRoot, nameSpaceElement);
                arrayValues.setIncrementArrayCount(true);
                arrayValues.setIncrementChildArray(true);
                arrayValues.containsMultipleArrays(true);

                //set parent index
                String rootFirstChildElement = nameSpaceElement.getFirstChildElement().getFormattedPathKey();

                // Parent index comes from the prefix reaching three characters past the first
                // child's path; it is 0 when that prefix does not end in "]", and stays unset when
                // the value is not longer than that.
                if (proposedValue.length() > rootFirstChildElement.length() + 3) {
                    String parentNamesPace = proposedValue.substring(0,
                            rootFirstChildElement.length() + 3);
                    arrayValues.setArrayInArrayParentIndex((parentNamesPace != null
                            && parentNamesPace.endsWith("]")) ? extractIndex(
                            parentNamesPace) : 0);
                }
                if (proposedNamespaceValues != null) {
                    if (!proposedNamespaceValues.containsKey(proposedValue)) {
                        proposedNamespaceValues.put(proposedValue, arrayValues);
                    }
                }

            }
        }
        return null;
    }

    /**
     * Returns the stored leaf path and its value when a stored element's primary key equals the
     * proposed one; otherwise returns null and records in proposedNamespaceValues how the value
     * should be added. Null or blank profileData returns null and records nothing.
     */
    public String[] getDataFromProfile(Element nameSpaceElement, String proposedValue, String profileData,
            Element propertyChildElement, Map<String, String> primaryKeys,
            LinkedHashMap<String, PopArrayValues> proposedNamespaceValues) {
        Element elementLeaf = null;
        if (nameSpaceElement != null && nameSpaceElement.getFirstChildElement() != null) {
            // All stored elements of the array, one per index in its .All list.
            ArrayList<Element> elements = readAllArrayElemetsForNameSpace(nameSpaceElement.getFirstChildElement());//read
            // all
            // the
            // array
            // values
            // of
            // the
            // property
            // fields
            Element actualProposedElement;
            String primaryKeyValue;
            if (profileData != null && !profileData.trim().equals("")) {
                // the array
                int index = ProfileManager.extractIndex(proposedValue);// get the index of the proposed value

                String primaryKeyNodeSpace = null;

                // With checkPosition false the child path is re-indexed only when the proposal has
                // an index.
                actualProposedElement = getChildElement(nameSpaceElement, index, false);// get
                // childElement

                //check if it has primary key
                Element primaryKeyElement = Element.findPrimaryKeyPath(actualProposedElement);// get the primary
                // value of the
                // parent element
                // get the value of the primary key

                if (primaryKeyElement == null) {//if there is no primary key check if value has multiple nodes to
                    // match
                    ArrayList<Element> elementsWithArrayInArray = findEnclosingArrayElements(
                            profileStore.getSchema(), proposedValue);
                    // Without a primary key only nested arrays are handled, through
                    // multipleArraysInNamespace; either way null is returned here.
                    if (elementsWithArrayInArray.size() > 1) { //if there are multiple
                        multipleArraysInNamespace(elementsWithArrayInArray, propertyChildElement, proposedValue,
                                primaryKeys, proposedNamespaceValues);
                    }
                    return null;
                }
                if (primaryKeyElement != null) {
                    // Without an index the index-free key path is used; otherwise every bracket
                    // takes the proposal's index.
                    primaryKeyNodeSpace =
                            index == -1 ? primaryKeyElement.getFormattedPathKey() : replaceIndex(
                                    primaryKeyElement.getPathKey(), index);
                }

                if (primaryKeyNodeSpace != null) {
                    primaryKeyValue = getPrimaryKeyValue(primaryKeys, primaryKeyNodeSpace);
                } else {
                    primaryKeyValue = null;
                }

                if (primaryKeyValue != null && elements != null) {//get the elements that match the primary key value
                    // Each stored element gives the leaf for the proposed property; the primary
                    // key path is set to that leaf's first index and both values are read from the
                    // store.
                    for (Element arrayIndexNameSpaceElement : elements) {
                        Element primaryKeyArrayElement = Element.findPrimaryKeyPath(arrayIndexNameSpaceElement); // get
                        // the
                        // namespace
                        // element
                        Element leafProposedElement = Element.findLeafElement(arrayIndexNameSpaceElement,
                                propertyChildElement.getFormattedPathKey());// get the corresponding path of the data
                        // provided by poster
                        if (leafProposedElement != null) {
                            index = ProfileManager.extractIndex(leafProposedElement.getPathKey());
                            String primaryKeyArrayNamespace = replaceIndex(primaryKeyArrayElement.getPathKey(), index);
                            String valueOfProfilePath = profileStore.getData(leafProposedElement.getPathKey());// from profile store
                            String primaryKeyArrayValue = profileStore.getData(primaryKeyArrayNamespace);// get the primary data value list of all the array elements
                            //if value equals
                            if (primaryKeyArrayValue != null && primaryKeyValue != null && primaryKeyArrayValue.equalsIgnoreCase(
                                    primaryKeyValue)) {

                                PopArrayValues arrayValues = new PopArrayValues(proposedValue, leafProposedElement.getPathKey(),
                                        profileData, actualProposedElement, nameSpaceElement);

                                if (proposedNamespaceValues != null) {
                                    //proposed namespace has element index
                                    int leafIndex = ProfileManager.extractIndex(proposedValue);
                                    String nameSpaceToAdd = proposedValue;
                                    // A proposal without an index is keyed by the leaf path with
                                    // every index set to 0; a key already present is not
                                    // overwritten.
                                    if (leafIndex == -1) {
                                        nameSpaceToAdd = replaceIndex(leafProposedElement.getPathKey(), 0);
                                    }
                                    if (proposedNamespaceValues != null) {
                                        if (!proposedNamespaceValues.containsKey(nameSpaceToAdd)) {
                                            proposedNamespaceValues.put(nameSpaceToAdd, arrayValues);
                                        }
                                    }
                                }

                                // Returns the first matching element's leaf path and its stored
                                // value, which may be null.
                                return new String[]{leafProposedElement.getPathKey(), valueOfProfilePath};
                            }
                        }
                    }
                }
            } else {
                return null;
            }

            //if nothing has been returned from above, append new array value or increment
            //get proposed element usually zero child
            if (actualProposedElement != null) {
                //get first child of the proposed element since its a clone we will not effect any indexes
                Element proposedChildFirstChild = nameSpaceElement.clone().getFirstChildElement();
                proposedChildFirstChild.alterPathForArrays(0);
                elementLeaf = Element.findLeafElement(proposedChildFirstChild, propertyChildElement.getFormattedPathKey());
                if (elementLeaf != null) {
                    String propertyPath = replaceIndex(elementLeaf.getPathKey(), 0);
                    PopArrayValues arrayValues = new PopArrayValues(proposedValue, propertyPath, profileData, actualProposedElement,
                            nameSpaceElement);
                    arrayValues.setIncrementArrayCount(true);
                    if (proposedNamespaceValues != null) {
                        String nameSpaceToAdd = proposedValue;
                        // Keyed by proposedValue, or by the index-0 property path when the
                        // proposal has no index; the first entry per key is kept.
                        if (extractIndex(proposedValue) == -1) {
                            nameSpaceToAdd = propertyPath;
                        }
                        if (proposedNamespaceValues != null) {
                            if (!proposedNamespaceValues.containsKey(nameSpaceToAdd)) {
                                proposedNamespaceValues.put(nameSpaceToAdd, arrayValues);
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    public String getPrimaryKeyValue(Map<String, String> primaryKeys, String primaryKeyNodeSpace) {
        String primaryKeyValue = null;
        // Exact match of the path against the map keys; null when the path is null or absent.
        for (Map.Entry<String, String> entry : primaryKeys.entrySet()) {
            if (primaryKeyNodeSpace != null && primaryKeyNodeSpace.equals(entry.getKey())) {
                primaryKeyValue = entry.getValue();
                break;
            }
        }
        return primaryKeyValue;
    }

    /**
     * Method to get value of the primary key whose profile path matches the supplied path
     */
    public String getPrimaryKeyValueElement(Map<String, Element> primaryKeys, String profilePathKey) {
        String primaryKeyValue = null;

        // Compares the profile path of each element in the map and returns the first match's
        // element value; null when none matches.
        for (Map.Entry<String, Element> entry : primaryKeys.entrySet()) {
            Element element = entry.getValue();
            String keyProfilePathKey = element.getProfilePath();
            if (profilePathKey != null && profilePathKey.equals(keyProfilePathKey)) {
                primaryKeyValue = entry.getValue().getElementValue();
                break;
            }
        }
        return primaryKeyValue;

    }

    /**
     * Method to replace the index between square brackets []
     */
    public static String replaceIndex(String rootElementPath, int index) {
        // Every index between square brackets is replaced, e.g. "A[1].B[12]" with 5 gives
        // "A[5].B[5]". A negative value returns null.
        return index >= 0 ? rootElementPath.replaceAll("\\[\\d+\\]", "[" + index + "]") : null;
    }

    /**
     * Moves the fields whose parent is of a non recursive type under their parent element
     */
    public void transferFieldsToExpandable(Schema schema, Map<String, Element> fields, boolean alterArrayPaths) {
        // Fields whose parent is of a non-recursive type leave the map and come back grouped: one
        // parent element per parent path, holding those fields as children. Example: "A.B.X" and
        // "A.B.Y" under "A.B" are replaced by "A.B" with children X and Y.
        ArrayList<String> keysToRemove = new ArrayList<String>();
        Map<String, ArrayList<Element>> groupedFields = new LinkedHashMap<>();
        Map<String, Element> arrayParents = new HashMap<>();
        for (Map.Entry<String, Element> entry : fields.entrySet()) {
            Element element = entry.getValue();
            if (element.isParentNonRecursiveType(schema)) {
                keysToRemove.add(entry.getKey());
                String parentPathKey = element.getParentPathKey();
                // Only the first bracket of the field's key decides which array element it belongs
                // to.
                int index = extractIndex(entry.getKey());
                if (index >= 0 && alterArrayPaths) {
                    //use the array element at the index of the field
                    Element firstChild = findEnclosingArrayElement(schema, entry.getKey()).clone()
                            .getFirstChildElement();
                    // A copy of the enclosing array's first child is re-indexed, so the leaf and
                    // parent found in it carry the field's index; the indexed parent is kept in
                    // arrayParents and the field's value moves onto the leaf copy.
                    firstChild.alterPathForArrays(index);
                    Element leafElement = Element.findLeafElement(firstChild, element.getFormattedPathKey());
                    Element parentElement = Element.findLeafElement(firstChild,
                            getFormattedPathKey(element.getParentPathKey()));
                    parentPathKey = leafElement.getParentPathKey();
                    arrayParents.put(parentPathKey, parentElement);
                    leafElement.setElementValue(element.getElementValue());
                    element = leafElement.clone();
                }
                ArrayList<Element> children = groupedFields.get(parentPathKey);
                if (children == null) {
                    children = new ArrayList<Element>();
                    groupedFields.put(parentPathKey, children);
                }
                children.add(element);
            }
        }
        // Removal waits until iteration over fields has ended.
        for (String key : keysToRemove) {
            fields.remove(key);
        }
        for (Map.Entry<String, ArrayList<Element>> entry : groupedFields.entrySet()) {
            Element parentElement;
            // Indexed parents are cloned from arrayParents; others are taken from the schema by
            // path.
            if (arrayParents != null && arrayParents.get(entry.getKey()) != null) {
                parentElement = arrayParents.get(entry.getKey()).clone();
            } else {
                parentElement = schema.getElement(entry.getKey());
            }
            // The grouped fields replace the parent's children, and the parent goes back into the
            // map under its parent path.
            parentElement.setChildElements(entry.getValue());
            fields.put(entry.getKey(), parentElement);
        }
    }

    /**
     * Returns the primary key element of the namespace at the index of the supplied element, with its profile value
     */
    public Element findPrimaryKeyNamespace(Element element, Element namespaceElement) {
        if (namespaceElement != null) {
            String profilePath = element.getProfilePath();
            // The index comes from the profile path when set, else from the element path; only the
            // first bracket counts.
            int index = extractIndex(profilePath == null ? element.getPathKey() : profilePath);
            Element namespaceClone = namespaceElement.clone();
            if (namespaceClone != null && namespaceClone.getFirstChildElement() != null) {
                // Works on clones so the namespace element keeps its paths.
                Element firstChild = namespaceClone.getFirstChildElement().clone();
                firstChild.alterPathForArrays(index);
                Element primaryKeyElement = Element.findPrimaryKeyPath(firstChild);
                if (primaryKeyElement != null) {
                    // The primary key element found at that index gets its stored value; null is
                    // returned when no primary key exists there.
                    primaryKeyElement.setElementValue(profileStore.getData(primaryKeyElement.getPathKey()));
                }
                return primaryKeyElement;
            }
        }
        return null;
    }

    /**
     * Rebuilds one array element per group: the primary key's parent is re-indexed to the primary
     * key's index, and its leaves take values from the grouped elements with the same index-free
     * path. Results are keyed by the re-indexed parent path.
     */
    public LinkedHashMap<String, Element> contractElements(LinkedHashMap<String, PopArrayGroupedElements> groupedElementsByKey, Schema schema) {
        LinkedHashMap<String, Element> elements = new LinkedHashMap<String, Element>();

        for (Map.Entry<String, PopArrayGroupedElements> entry : groupedElementsByKey.entrySet()) {
            PopArrayGroupedElements groupedElementsObject = entry.getValue();
            String primaryKey = groupedElementsObject.getPrimaryKey();
            //fetch the primary key element
            Element primaryKeyElement = schema.getElement(primaryKey);
            //get it parent element
            Element nameSpaceparentElement = schema.getElement(primaryKeyElement.getParentPathKey());
            //get the index of the primary key
            int primaryIndex = extractIndex(primaryKey);
            //fetch the grouped elements
            ArrayList<Element> groupedElements = groupedElementsObject.getGroupedElements();

            // The primary key goes into the group with its value so it is applied like the other
            // grouped fields.
            primaryKeyElement.setElementValue(groupedElementsObject.getPrimaryKeyValue());
            groupedElements.add(primaryKeyElement);
            //again iterate threw the elements to ensure only the same elements are bound to the primary path
            nameSpaceparentElement.alterPathForArrays(primaryIndex);
            if (nameSpaceparentElement != null && nameSpaceparentElement.hasChildElements()) {
                List<Element> children = nameSpaceparentElement.getChildElements();
                for (Element element : children) {
                    assignElement(element, nameSpaceparentElement, groupedElements);
                }
            }
            //add the array element to the result
            elements.put(nameSpaceparentElement.getPathKey(), nameSpaceparentElement);

        }
        return elements;
    }

    /**
     * Proposed fields inside an array are merged into one clone of that array per proposing index,
     * with the primary key filled from the profile at the profile index. Fields outside any array
     * pass through under their own key.
     */
    public LinkedHashMap<String,Element> contractElementsWithProfileData(LinkedHashMap<String, Element> elementsMap, Schema schema){
        LinkedHashMap<String,Element> result = new LinkedHashMap<>();

        for (Map.Entry<String, Element> entry : elementsMap.entrySet()) {
            String key = entry.getKey();
            Element element = entry.getValue();
            String profilePath = element.getProfilePath();
            //find the first array element
            Element arrayElement = findEnclosingArrayElement(schema,element.getPathKey());
            if(arrayElement != null && arrayElement.isArrayElement()){
                //get a clone of the namespace
                Element rootClone = arrayElement.clone();
                //indexes
                // get the first index to drill to
                int proposingIndex = extractIndex(element.getPathKey());
                int profileIndex = extractIndex(profilePath);
                Element firstChild = rootClone.getFirstChildElement();
                //set the index of the proposing so that we drill through the correct level
                firstChild.alterPathForArrays(proposingIndex);

                //fetch the path from the map
                Element rootElement = result.get(firstChild.getPathKey());

                // The first field of an index creates its group, reading the primary key value at
                // the profile index and recording that path as its profile path.
                if(rootElement == null){
                    //if empty
                    //now set the index of the userProfile fields
                    rootElement = rootClone;

                    Element primaryKeyElement = Element.findPrimaryKeyPath(rootElement);
                    String primaryPath = replaceIndex(primaryKeyElement.getPathKey(),profileIndex);
                    String profileData = profileStore.getData(primaryPath);
                    primaryKeyElement.setElementValue(profileData);
                    primaryKeyElement.setProfilePath(primaryPath);
                    rootElement.setIsGroupedElement(true);

                    //set grouped element with the index of userProfile
                    result.put(firstChild.getPathKey(),rootElement);

                }

                // Searches the group's clone for the leaf with the field's index-free path.
                Element proposingLeaf = Element.findLeafElement(rootElement,element.getFormattedPathKey());

                //replace the profile data with the same value from the proposing
                if(proposingLeaf != null){
                    // The leaf takes the field's map key as its path, along with its value and
                    // profile path; a later field with the same leaf replaces an earlier one.
                    proposingLeaf.setPath(key);
                    proposingLeaf.setElementValue(element.getElementValue());
                    proposingLeaf.setProfilePath(element.getProfilePath());
                }
            }else {
                //put the value that does not have userProfile index
                result.put(key, element);
            }
        }
        return result;
    }

    /**
     * method that reassigns the elements that are contracting based on the original values that had been entered
     */
    private void assignElement(Element element, Element nameSpaceParentElement, ArrayList<Element> groupedElements) {
        // Walks down to the leaves; each leaf takes the value of every grouped element with the
        // same index-free path, so the last match in the list wins.
        if (element.hasChildElements()) {
            List<Element> children = element.getChildElements();
            for (Element child : children) {
                assignElement(child, element, groupedElements);
            }
        } else {
            //get the matching grouped element list
            for (Element groupedElement : groupedElements) {
                if (groupedElement.getFormattedPathKey().equals(element.getFormattedPathKey())) {
                    element.setElementValue(groupedElement.getElementValue());
                }
            }
        }
    }

    public boolean arrayHasData(ProfileStoreInterface alternativeProfileStore, Element property) {
        boolean hasData = false;
        if (property != null) {
            // The array test applies at every level, so a child that is neither an array nor a
            // field array counts as having no data.
            if (property.isArrayElement() || property.isFieldArray()) {
                if (property.hasChildElements()) {
                    List<Element> subElements = property.getChildElements();
                    for (Element element : subElements) {
                        hasData = arrayHasData(alternativeProfileStore, element);
                        if (hasData) {
                            break;
                        }
                    }
                } else {
                    // A leaf has data when the passed store holds a non-blank value at its path;
                    // the first such leaf stops the search.
                    String data = alternativeProfileStore.getData(property.getPathKey());
                    if (data != null && !data.trim().equals("")) {
                        hasData = true;
                    }
                }
            }
        }
        return hasData;
    }

    public boolean hasData(ProfileStoreInterface profileStore, Element property) {

        boolean hasData = false;
        if (property != null) {
            if (property.hasChildElements()) {
                List<Element> nonRecursiveTypeVectorChildren = property.getChildElements();
                // The initial true is replaced by each child's result, so the answer is whether
                // any leaf below has non-blank data.
                hasData = true;// Set to true as children exist and they are of type recursive
                for (int i = 0; i < nonRecursiveTypeVectorChildren.size(); i++) {
                    hasData = hasData(profileStore, nonRecursiveTypeVectorChildren.get(i));
                    if (hasData)
                        break;
                }
            } else {
                String data = profileStore.getData(property.getPathKey());
                if (data != null && !data.trim().equals("")) {
                    hasData = true;
                }
            }
        }
        return hasData;
    }

    /**
     * Counts leaves that have blank or missing data, are marked to show as incomplete, and whose
     * path matches a path among the map's elements; each leaf adds 0 or 1.
     */
    public int numberOfEmptyFields(ProfileStoreInterface profileStore, Element property, HashMap<String, Element> emptyFieldMap) {

        int numberOfEmptyFields = 0;
        if (property != null) {
            if (property.hasChildElements()) {
                List<Element> nonRecursiveTypeVectorChildren = property.getChildElements();
                for (int i = 0; i < nonRecursiveTypeVectorChildren.size(); i++) {
                    numberOfEmptyFields += numberOfEmptyFields(profileStore, nonRecursiveTypeVectorChildren.get(i), emptyFieldMap);
                }
            } else {
                String pathKey = property.getPathKey();
                // Address leaves are read under their path translated by SchemaTranslation; others
                // under their own path.
                String data = profileStore.getData(property.isAddress()
                        ? SchemaTranslation.translateMiddlewareNamespaceToSchemaNamespace(pathKey) : pathKey);

                if ((data == null || data.trim().equals("")) && property.shouldShowIncompleteField()) {
                    boolean emptyfieldsContainsField = false;

                    for (Map.Entry<String, Element> entry : emptyFieldMap.entrySet()) {
                        Element element = entry.getValue();
                        if (emptyFieldMap != null) {
                            if (element.getPathKey().equals(property.getPathKey())) {
                                emptyfieldsContainsField = true;
                                break;
                            }
                        }
                    }
                    if (emptyfieldsContainsField) {
                        numberOfEmptyFields = 1;
                    }
                }
            }
        }
        return numberOfEmptyFields;
    }

    public void getRelevantData(ProfileStoreInterface profileStore, Element property, HashSet<Element> relevantData, Map<String, Integer> relatedAddressFields, Schema schema,
            String addressNamespace) {

        if (property != null) {
            // A blank non-recursive leaf may be swapped for its schema element before it is
            // examined.
            property = property != null ? restoreChildElements(profileStore, property, schema) : null;
            if (property != null) {

                if (property.hasChildElements()) {
                    List<Element> nonRecursiveTypeVectorChildren = property.getChildElements();
                    for (int i = 0; i < nonRecursiveTypeVectorChildren.size(); i++) {
                        getRelevantData(profileStore, nonRecursiveTypeVectorChildren.get(i), relevantData, relatedAddressFields, schema, addressNamespace);
                    }
                } else {
                    // Only leaves are added; data counts as present when it is non-blank.
                    String data = profileStore.getData(property.getPathKey());
                    boolean isdataAvailable = data != null && !data.trim().equals("");

                    String namespace = property.getPathKey();

                    if (namespace != null) {
                        namespace = ProfileManager.getFormattedPathKey(namespace);

                        if (namespace != null) {

                            if (property.isAddress()) {
                                //get the difference
                                try {
                                    // An address leaf's namespace becomes addressNamespace plus
                                    // the part of its path after its parent path: parent "Addr[1]"
                                    // and path "Addr[1].City" give addressNamespace + ".City". If
                                    // the parent path is longer, the exception is reported and the
                                    // index-free path is kept.
                                    String addressRootNamespace = property.getParentPathKey();
                                    String followNamespace = property.getPathKey().substring(addressRootNamespace.length(), property.getPathKey().length());
                                    //create the new root namespace
                                    namespace = addressNamespace + followNamespace;
                                } catch (StringIndexOutOfBoundsException ex) {
                                    ErrorReportHandler.reportException(ex);
                                    Log.w(ProfileManager.class.getSimpleName(), ex.getMessage()+" Could not find this fields path");
                                }
                            }

                            boolean addressExists = relatedAddressFields.containsKey(namespace);

                            // Reduces to: the namespace is a related address field and the leaf is
                            // shown when incomplete.
                            if (addressExists && property.shouldShowIncompleteField()) {
                                addressExists = true;
                            } else {
                                addressExists = false;
                            }

                            // A leaf without data is added when it is such an address field or is
                            // of a non-recursive type.
                            if (!isdataAvailable && addressExists) {
                                relevantData.add(property);
                            } else if (!isdataAvailable && property.isNonRecursiveType()) {
                                relevantData.add(property);

                            }
                        }
                    }

                }
            }
        }

    }

    /**
     * Returns the schema element for a non recursive leaf whose profile value is blank, otherwise the supplied element
     */
    private Element restoreChildElements(ProfileStoreInterface profileStore, Element property, Schema schema) {
        // Only a non-recursive leaf whose stored value exists but is blank is replaced by its
        // schema element; a missing value keeps the supplied element.
        if (!property.hasChildElements() && property.isNonRecursiveType()) {
            if ((profileStore.getData(property.getPathKey()) != null && profileStore.getData(property.getPathKey()).trim().equals(
                    ""))) {
                property = schema.getElement(property.getPathKey());
            }
        }

        return property;
    }

    public void setFormDataWithProfileValues(Element namespace, Element nsNameElement) {
        // Copies profile values from the leaves of nsNameElement into matching leaves of
        // namespace.
        iterateThroughElements(namespace, nsNameElement);

    }

    /**
     * method that iterates threw the leaf elements and assigns the profile values to the matching form elements
     *
     * @param formNamespace the form namespace receiving the values
     * @param nsNameElement the element whose leaves are read from the profile
     */
    private void iterateThroughElements(Element formNamespace, Element nsNameElement) {
        List<Element> children = nsNameElement.getChildElements();
        // Null or empty children mark a leaf.
        if (children != null && children.size() > 0) {
            for (int i = 0; i < children.size(); i++) {
                Element element = children.get(i);
                iterateThroughElements(formNamespace, element);
            }
        } else {
            //find its mate in the corresponding array, set the value
            Element element = Element.findLeafElement(formNamespace, nsNameElement.getFormattedPathKey());
            if (element != null) {
                String data = profileStore.getData(nsNameElement.getPathKey());
                element.setProfilePath(nsNameElement.getPathKey());
                element.setElementValue(data);
            }

        }
    }

    /**
     * Method that returns the first child element of an array address element
     */
    public Element getArrayAddressElement(Element property) {
        // Returns the first non-null child of an address array; any other element, or one without
        // such a child, gives null.
        if (property != null) {
            if (property.isArrayElement()) {
                if (property.isAddress()) {
                    List<Element> addressChildElements = property.getChildElements();
                    for (Element element : addressChildElements) {
                        if (element != null) {
                            return element;
                        }
                    }
                }
            }
        }
        return null;
    }

    private void removeHiddenElements(Element addressElement) {
        if (addressElement != null) {
            List<Element> children = addressElement.getChildElements();
            for (int i = 0; i < children.size(); i++) {
                Element element = children.get(i);
                if (element.isHiddenInCategory()) {
                    children.remove(element);
                }
            }
        }

    }

    public List<Element> getAddressElements(Element arrayAddressElement) {
        List<Element> allElements = new ArrayList<Element>();
        // One element per stored index of the address array, built from its first child; empty
        // when the property is not an address array.
        Element addressRoot = getArrayAddressElement(arrayAddressElement);
        if (addressRoot != null) {
            allElements.addAll(readAllArrayElemetsForNameSpace(addressRoot));
        }
        return allElements;
    }

}
