package net.nordedex.schema.arrays;

import java.util.ArrayList;

import net.nordedex.schema.Element;

/**
 * Elements of one array entry grouped under the entry's primary key (an indexed path) and its
 * value.
 */
public class PopArrayGroupedElements {
    private final String primaryKey;
    private final String primaryKeyValue;
    private final ArrayList<Element> groupedElements;

    public PopArrayGroupedElements(String primaryKey, String primaryKeyValue, ArrayList<Element> groupedElements) {
        this.primaryKey = primaryKey;
        this.primaryKeyValue = primaryKeyValue;
        this.groupedElements = groupedElements;
    }

    public String getPrimaryKey() {
        return primaryKey;
    }

    public String getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public ArrayList<Element> getGroupedElements() {
        return groupedElements;
    }
}
