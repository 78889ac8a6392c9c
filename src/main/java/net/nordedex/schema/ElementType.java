package net.nordedex.schema;

import java.io.Serializable;

/**
 * The kind of value a schema element holds, which decides how it is shown and edited.
 */
public class ElementType implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum Type {
        TEXT, NUMBER, EMAIL, DATE, MONTHYEAR, IMAGE, LIST, COMPLEX
    }

    public Type type;
    private final String[] listItems;

    ElementType(Type type, String[] listItems) {
        this.type = type;
        this.listItems = listItems;
    }

    /**
     * The allowed values of a LIST element in schema order; empty for other types.
     */
    public String[] getListItems() {
        return listItems;
    }

    /**
     * True for fields typed in place with the keyboard, false for those edited through a picker.
     */
    public static boolean isInlineEditingField(ElementType elementType) {
        return elementType == null || elementType.type == Type.TEXT || elementType.type == Type.NUMBER
                || elementType.type == Type.EMAIL;
    }
}
