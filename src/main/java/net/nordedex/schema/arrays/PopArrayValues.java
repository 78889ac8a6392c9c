package net.nordedex.schema.arrays;

import java.io.Serializable;

import net.nordedex.schema.Element;

/**
 * A proposed value for a field inside a profile array, and how it is to be written: profileKey is
 * the profile path the value maps to, proposedValue the proposing (form) path.
 */
public class PopArrayValues implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String proposedValue;
    private final String profileKey;
    private final String profileData;
    private final Element proposedElement;
    private final Element namespaceElement;
    private boolean incrementArrayCount;
    private boolean incrementChildArray;
    private boolean multipleArrays;
    private int arrayInArrayParentIndex;
    private boolean hasParentIndex;

    public PopArrayValues(String proposedValue, String profileKey, String profileData, Element proposedElement,
            Element namespaceElement) {
        this.proposedValue = proposedValue;
        this.profileKey = profileKey;
        this.profileData = profileData;
        this.proposedElement = proposedElement;
        this.namespaceElement = namespaceElement;
    }

    /**
     * True when no profile entry matched, so a new entry is to be added.
     */
    public void setIncrementArrayCount(boolean incrementArrayCount) {
        this.incrementArrayCount = incrementArrayCount;
    }

    public void setIncrementChildArray(boolean incrementChildArray) {
        this.incrementChildArray = incrementChildArray;
    }

    /**
     * Marks a value lying in an array nested in another array.
     */
    public void containsMultipleArrays(boolean multipleArrays) {
        this.multipleArrays = multipleArrays;
    }

    public void setArrayInArrayParentIndex(int arrayInArrayParentIndex) {
        this.arrayInArrayParentIndex = arrayInArrayParentIndex;
    }

    public void setHasParentIndex(boolean hasParentIndex) {
        this.hasParentIndex = hasParentIndex;
    }

    public String getProfileKey() {
        return profileKey;
    }
}
