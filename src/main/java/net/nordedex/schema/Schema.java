/*
 * Builds a map from formatted path to Element by walking the XML Schema tree recursively, and
 * rebuilds it only when the downloaded file changes. Lookups, type queries and sort orders are all
 * answered from that map. parse collects the top-level xs:element nodes and the named types, and
 * build descends through each one, resolving types, inheriting flags and registering every element
 * before its children. The new map replaces the old one in a single volatile write, and only after
 * a whole file has parsed.
 */
package net.nordedex.schema;

import android.content.Context;
import android.util.Log;

import com.quatalor.browsersdk.model.ExtensionDataObject;
import com.quatalor.core.FillrSchemaConfig;
import com.quatalor.core.utilities.SchemaTranslation;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import net.nordedex.ProfileStoreInterface;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * The profile schema, read from the XML Schema file downloaded into the app's files when there is
 * one, else from the copy shipped in the assets. Elements are looked up by path, array indexes
 * ignored, and handed out as copies.
 *
 * Besides the XSD constructs (named and inline types, enumerations, maxLength or totalDigits,
 * maxOccurs="unbounded" for repeating array entries) the file carries these attributes in the
 * META namespace on xs:element: displayName, role (address, creditcard, creditcardNumber,
 * creditcardName, email, password, honorific, gender, administrativeArea), primaryKey, mutableKey,
 * dashboardStat, showIncomplete, storeInHistory, hiddenInCategory and mask; and nonRecursive on
 * xs:complexType. The address and creditcard roles and mutableKey also hold for descendants.
 */
@EBean(scope = EBean.Scope.Singleton)
public class Schema {
    private static final String TAG = Schema.class.getSimpleName();
    private static final String XS = "http://www.w3.org/2001/XMLSchema";
    private static final String META = "urn:quatalor:schema-meta";
    /**
     * Captures the digits of each "[n]" index in a path.
     */
    private static final Pattern INDEX = Pattern.compile("\\[(\\d+)\\]");
    /**
     * Whole-string, case-insensitive match on a type name ending in a numeric name, e.g. "int",
     * "xs:decimal" or "unsignedShort".
     */
    private static final Pattern NUMERIC = Pattern.compile("(?i).*(int|integer|decimal|short|long|byte|float|double)");

    @RootContext
    Context context;

    /**
     * Every element by formatted path, in document order.
     */
    private volatile Map<String, Element> elements = Collections.emptyMap();
    /**
     * The root's version attribute; DOM gives "" when it is absent.
     */
    private volatile String version;
    /**
     * -1 forces the first load, since lastModified gives 0 for a missing file.
     */
    private long loadedFileTime = -1;

    /**
     * Loads the schema unless it is loaded and the downloaded file has not changed since.
     */
    @AfterInject
    public void loadSchema() {
        loadSchema(context);
    }

    public synchronized void loadSchema(Context context) {
        // Example: with no downloaded file the time stays 0, so once the shipped schema has
        // loaded, later calls do nothing until a download appears.
        if (schemaFile(context).lastModified() != loadedFileTime) {
            forceLoadSchema(context);
        }
    }

    /**
     * Reads the downloaded schema file, or the shipped one when there is none or it cannot be
     * read.
     */
    public synchronized void forceLoadSchema(Context context) {
        String fileName = FillrSchemaConfig.schema.getFileName();
        File file = schemaFile(context);
        // Recorded before parsing, so a downloaded file that fails to parse is not retried by
        // loadSchema until its modification time changes.
        loadedFileTime = file.lastModified();
        if (file.exists()) {
            // openFileInput reads the same file that getFileStreamPath names.
            try (InputStream in = context.openFileInput(fileName)) {
                parse(in);
                return;
            } catch (Exception e) {
                Log.w(TAG, "Could not read the downloaded schema, using the shipped one", e);
            }
        }
        // Fallback; if the shipped copy also fails, the exception propagates and any earlier map
        // stays in place, because parse assigns it only at the end.
        try (InputStream in = context.getAssets().open(fileName)) {
            parse(in);
        } catch (Exception e) {
            throw new IllegalStateException("Could not read the shipped schema " + fileName, e);
        }
    }

    private static File schemaFile(Context context) {
        return context.getFileStreamPath(FillrSchemaConfig.schema.getFileName());
    }

    private void parse(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Needed for getLocalName, getNamespaceURI and getAttributeNS, which the parsing relies
        // on; without it local names come back null.
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().parse(in);
        org.w3c.dom.Element root = document.getDocumentElement();
        Map<String, org.w3c.dom.Element> types = new HashMap<>();
        List<org.w3c.dom.Element> roots = new ArrayList<>();
        // Top-level xs:element nodes become categories; every other top-level XS node is indexed
        // by its name attribute for type lookup.
        for (org.w3c.dom.Element child : xsChildren(root)) {
            if (child.getLocalName().equals("element")) {
                roots.add(child);
            } else {
                types.put(child.getAttribute("name"), child);
            }
        }
        // Insertion order is document order, which getRootElements, addressRootElement and
        // createFieldSorter rely on.
        Map<String, Element> parsed = new LinkedHashMap<>();
        for (org.w3c.dom.Element node : roots) {
            build(node, null, types, parsed);
        }
        // Thrown before any field is assigned, so the previous schema survives; forceLoadSchema
        // then falls back to the shipped copy.
        if (parsed.isEmpty()) {
            throw new IOException("The schema declares no elements");
        }
        version = root.getAttribute("version");
        // Assigned last, after version, as one volatile write of a fully built map.
        elements = parsed;
    }

    /**
     * Creates the element for one xs:element node and registers it. It copies inherited state from
     * the parent, recurses into a complex type's children and returns the element so the caller
     * can attach it.
     */
    private Element build(org.w3c.dom.Element node, Element parent, Map<String, org.w3c.dom.Element> types,
            Map<String, Element> parsed) {
        String name = node.getAttribute("name");
        // Example: "Number" under "CreditCards.CreditCard" gets path
        // "CreditCards.CreditCard.Number" and that parent path; a top-level element's path is its
        // name.
        Element element = new Element(name, parent == null ? name : parent.getPathKey() + "." + name,
                parent == null ? null : parent.getPathKey());
        // Registered before its children, so the map lists parents first; a repeated path
        // overwrites the value but keeps its first position.
        parsed.put(element.getPathKey(), element);
        element.displayName = meta(node, "displayName");
        String role = meta(node, "role");
        if (parent != null) {
            // These flags hold for the whole subtree, so each child starts from its parent's
            // values.
            element.fieldArray = parent.fieldArray;
            element.entryPath = parent.entryPath;
            element.address = parent.address;
            element.creditcard = parent.creditcard;
            element.mutableKey = parent.mutableKey;
            element.userVisiblePath = join(parent.userVisiblePath, element.displayName);
            // Children of a category start the fill path afresh, dropping the category: "Credit
            // Cards > Credit Card > Expiry" becomes "Credit Card > Expiry".
            element.fillPath = parent.getParentPathKey() == null ? element.displayName
                    : join(parent.fillPath, element.displayName);
        } else {
            element.userVisiblePath = element.displayName;
            element.fillPath = element.displayName;
        }
        // Marks a repeating entry, and its parent as the array container; parent is dereferenced,
        // so this attribute must not appear on a top-level element.
        if ("unbounded".equals(node.getAttribute("maxOccurs"))) {
            element.fieldArray = true;
            // The entry's own unindexed path, whose segment count alterPathForArrays uses:
            // "CreditCards.CreditCard" has two segments, so the index goes on segment 1.
            element.entryPath = element.getPathKey();
            parent.arrayElement = true;
        }
        // OR keeps the inherited value; the remaining roles below apply to this element alone.
        element.address |= "address".equals(role);
        element.creditcard |= "creditcard".equals(role);
        element.creditcardNumber = "creditcardNumber".equals(role);
        element.creditcardName = "creditcardName".equals(role);
        element.email = "email".equals(role);
        element.password = "password".equals(role);
        element.honorific = "honorific".equals(role);
        element.gender = "gender".equals(role);
        element.administrativeArea = "administrativeArea".equals(role);
        element.mutableKey |= "true".equals(meta(node, "mutableKey"));
        element.primaryKey = "true".equals(meta(node, "primaryKey"));
        element.dashboardStat = "true".equals(meta(node, "dashboardStat"));
        element.hiddenInCategory = "true".equals(meta(node, "hiddenInCategory"));
        element.showIncompleteField = !"false".equals(meta(node, "showIncomplete"));
        element.storeInHistory = !"false".equals(meta(node, "storeInHistory"));
        if (meta(node, "mask") != null) {
            // A non-numeric mask throws, which fails the whole parse.
            element.maskingValue = Integer.parseInt(meta(node, "mask"));
        }

        org.w3c.dom.Element type = null;
        String typeName = node.getAttribute("type");
        List<org.w3c.dom.Element> inlineType = xsChildren(node);
        // The prefix is stripped, so "xs:string" becomes "string". Only unprefixed names are
        // looked up among the file's own types; prefixed ones are taken as built-ins.
        if (typeName.length() > 0) {
            element.typeName = typeName.substring(typeName.indexOf(':') + 1);
            type = typeName.indexOf(':') < 0 ? types.get(typeName) : null;
        } else if (!inlineType.isEmpty()) {
            // An inline type is the first XS child, with annotations skipped by xsChildren.
            type = inlineType.get(0);
        }
        List<String> listItems = new ArrayList<>();
        // Starts as the type name and is replaced by a simple type's restriction base, which
        // decides the NUMBER check below.
        String base = element.typeName;
        if (type != null && type.getLocalName().equals("complexType")) {
            element.nonRecursiveType = "true".equals(meta(type, "nonRecursive"));
            // Each XS child of a complex type, such as xs:sequence, is walked and its children are
            // built in order.
            for (org.w3c.dom.Element sequence : xsChildren(type)) {
                for (org.w3c.dom.Element child : xsChildren(sequence)) {
                    element.getChildElements().add(build(child, element, types, parsed));
                }
            }
        } else if (type != null) {
            for (org.w3c.dom.Element restriction : xsChildren(type)) {
                base = restriction.getAttribute("base");
                for (org.w3c.dom.Element facet : xsChildren(restriction)) {
                    String value = facet.getAttribute("value");
                    if (facet.getLocalName().equals("enumeration")) {
                        listItems.add(value);
                    } else if (facet.getLocalName().equals("maxLength") || facet.getLocalName().equals("totalDigits")) {
                        // The last maxLength or totalDigits facet read wins.
                        element.maxLength = Integer.parseInt(value);
                    }
                }
            }
        }

        // First match wins: a DateType with child elements is still DATE, and enumerations count
        // only for leaves. Example: type "xs:int" without facets gives typeName "int", which
        // NUMERIC matches.
        ElementType.Type kind;
        if (element.typeName.equals("DateType")) {
            kind = ElementType.Type.DATE;
        } else if (element.typeName.equals("MonthYearType")) {
            kind = ElementType.Type.MONTHYEAR;
        } else if (element.typeName.equals("Image")) {
            kind = ElementType.Type.IMAGE;
        } else if (element.hasChildElements()) {
            kind = ElementType.Type.COMPLEX;
        } else if (!listItems.isEmpty()) {
            kind = ElementType.Type.LIST;
        } else if (element.email) {
            kind = ElementType.Type.EMAIL;
        } else if (NUMERIC.matcher(base).matches()) {
            kind = ElementType.Type.NUMBER;
        } else {
            kind = ElementType.Type.TEXT;
        }
        element.elementType = new ElementType(kind, listItems.toArray(new String[0]));
        return element;
    }

    /**
     * Null rather than "" when absent, so the defaults above apply.
     */
    private static String meta(org.w3c.dom.Element node, String name) {
        return node.hasAttributeNS(META, name) ? node.getAttributeNS(META, name) : null;
    }

    /**
     * Skips a missing display name: join(null, "Credit Cards") is "Credit Cards" and join("Credit
     * Cards", "Credit Card") is "Credit Cards > Credit Card".
     */
    private static String join(String path, String displayName) {
        if (displayName == null) {
            return path;
        }
        return path == null ? displayName : path + " > " + displayName;
    }

    private static List<org.w3c.dom.Element> xsChildren(org.w3c.dom.Element node) {
        List<org.w3c.dom.Element> children = new ArrayList<>();
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            // Skips text, comments, elements of other namespaces and xs:annotation.
            if (child.getNodeType() == Node.ELEMENT_NODE && XS.equals(child.getNamespaceURI())
                    && !child.getLocalName().equals("annotation")) {
                children.add((org.w3c.dom.Element) child);
            }
        }
        return children;
    }

    /**
     * Returns a copy of the element at the path, array indexes ignored, or null.
     */
    public Element getElement(String path) {
        // The formatted path drops array indexes; the clone lets callers change paths and values
        // without touching the shared tree.
        Element element = path == null ? null : elements.get(ProfileManager.getFormattedPathKey(path));
        return element == null ? null : element.clone();
    }

    public boolean hasElement(String path) {
        return path != null && elements.containsKey(ProfileManager.getFormattedPathKey(path));
    }

    /**
     * Never null: elements from outside the schema count as text.
     */
    public ElementType getElementType(Element element) {
        // Elements built outside the schema, e.g. by convertValuesToElements for unknown keys,
        // have no type.
        return element != null && element.elementType != null ? element.elementType
                : new ElementType(ElementType.Type.TEXT, new String[0]);
    }

    public boolean isDate(String path) {
        return hasType(path, ElementType.Type.DATE);
    }

    public boolean isMonthYear(String path) {
        return hasType(path, ElementType.Type.MONTHYEAR);
    }

    private boolean hasType(String path, ElementType.Type type) {
        // Reads the shared element directly; a type check needs no copy.
        Element element = path == null ? null : elements.get(ProfileManager.getFormattedPathKey(path));
        return element != null && element.elementType.type == type;
    }

    /**
     * Copies of the top-level categories, in schema order.
     */
    public List<Element> getRootElements() {
        List<Element> roots = new ArrayList<>();
        for (Element element : elements.values()) {
            // Only top-level categories have no parent path.
            if (element.getParentPathKey() == null) {
                roots.add(element.clone());
            }
        }
        return roots;
    }

    /**
     * The array holding the addresses.
     */
    public Element addressRootElement() {
        // First match in document order.
        for (Element element : elements.values()) {
            if (element.isArrayElement() && element.isAddress()) {
                return element.clone();
            }
        }
        return null;
    }

    /**
     * Number of fields counting towards profile completeness, at least 1: those flagged
     * dashboardStat whose parent is flagged too, as ProfileStore.getProfileDataCount counts them.
     */
    public int getTotalCountFields() {
        // Read once so the whole count uses one map, even if a reload swaps it meanwhile.
        Map<String, Element> all = elements;
        int count = 0;
        for (Element element : all.values()) {
            Element parent = element.getParentPathKey() == null ? null : all.get(element.getParentPathKey());
            // Top-level categories never count themselves, having no parent; a flagged field under
            // a flagged category does.
            if (element.isDashboardStat() && parent != null && parent.isDashboardStat()) {
                count++;
            }
        }
        // At least 1, so a ratio against it never divides by zero.
        return Math.max(count, 1);
    }

    public String getVersion() {
        return version;
    }

    /**
     * Orders path keys by schema order (legacy address keys by their schema namespace, keys outside
     * the schema last), then by their array indexes, then as strings.
     */
    public Comparator<String> createFieldSorter() {
        // Ranks are taken from the map as it is now; a later reload does not change this
        // comparator.
        final Map<String, Integer> order = new HashMap<>();
        for (String path : elements.keySet()) {
            order.put(path, order.size());
        }
        return new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                // Example: "CreditCards.CreditCard[10].Number" and
                // "CreditCards.CreditCard[2].Number" share a rank. Comparing 10 with 2 puts [2]
                // first, where string order would put [10] first.
                int result = Integer.compare(rank(a), rank(b));
                if (result == 0) {
                    result = compareIndexes(a, b);
                }
                return result != 0 ? result : a.compareTo(b);
            }

            private int rank(String key) {
                Integer rank = order.get(ProfileManager.getFormattedPathKey(key));
                if (rank == null) {
                    rank = order.get(ProfileManager.getFormattedPathKey(
                            SchemaTranslation.translateMiddlewareNamespaceToSchemaNamespace(key)));
                }
                // Unknown keys share the last rank and are ordered among themselves by indexes and
                // then as strings.
                return rank == null ? Integer.MAX_VALUE : rank;
            }
        };
    }

    private static int compareIndexes(String a, String b) {
        Matcher indexesA = INDEX.matcher(a);
        Matcher indexesB = INDEX.matcher(b);
        while (true) {
            boolean foundA = indexesA.find();
            boolean foundB = indexesB.find();
            if (!foundA || !foundB) {
                // When one path runs out of indexes first it sorts first, so "A[1]" comes before
                // "A[1].B[0]"; equal index lists give 0.
                return Boolean.compare(foundA, foundB);
            }
            int result = Integer.compare(Integer.parseInt(indexesA.group(1)), Integer.parseInt(indexesB.group(1)));
            if (result != 0) {
                return result;
            }
        }
    }

    /**
     * With sortWithEmptyFields, puts the objects with empty fields (those listed in emptyFields)
     * first; otherwise keeps the order. Objects without an element go last.
     */
    public Comparator<ExtensionDataObject> createFieldSorterDataObject(final ProfileStoreInterface store,
            final ProfileManager manager, final boolean sortWithEmptyFields, final HashMap<String, Element> emptyFields) {
        return new Comparator<ExtensionDataObject>() {
            @Override
            public int compare(ExtensionDataObject a, ExtensionDataObject b) {
                return Integer.compare(rank(a), rank(b));
            }

            private int rank(ExtensionDataObject object) {
                if (object.getElement() == null) {
                    // Ranks are 0, 1 and 2; the comparator only groups objects, so order within a
                    // rank is whatever a stable sort keeps.
                    return 2;
                }
                return sortWithEmptyFields && emptyFields != null
                        && manager.numberOfEmptyFields(store, object.getElement(), emptyFields) > 0 ? 0 : 1;
            }
        };
    }
}
