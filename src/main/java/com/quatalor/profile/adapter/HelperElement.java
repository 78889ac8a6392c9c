package com.quatalor.profile.adapter;

import com.quatalor.browsersdk.model.ExtensionDataObject;

import java.util.List;

import net.nordedex.schema.Element;

/**
 * The tag of a field row: its element and where the row sits among the groups. A field standing
 * at group level has no child position (-1).
 */
public class HelperElement {

    private final boolean groupField;
    private final List<ExtensionDataObject> groupElements;
    private final Element element;
    private final int groupPos;
    private final int childPos;

    public HelperElement(boolean isGroupField, List<ExtensionDataObject> groupElements, Element element,
                         int groupPos, int childPos) {
        this.groupField = isGroupField;
        this.groupElements = groupElements;
        this.element = element;
        this.groupPos = groupPos;
        this.childPos = childPos;
    }

    public Element getElement() {
        return element;
    }

    public Element getGroupElement() {
        if (groupElements == null || groupPos < 0 || groupPos >= groupElements.size()) {
            return null;
        }
        ExtensionDataObject group = groupElements.get(groupPos);
        return group != null ? group.getElement() : null;
    }

    public int getGroupPos() {
        return groupPos;
    }

    public int getChildPos() {
        return childPos;
    }

    public boolean isGroupField() {
        return groupField;
    }
}
