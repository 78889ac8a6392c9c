/*
 * Base for models that are an ordered list of models, filled by subclasses through mItems; it
 * always validates as true.
 */
package com.quatalor.core.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A model that holds a list of models.
 */
public abstract class ItemList extends ModelBase {

    protected final List<ModelBase> mItems = new ArrayList<>();

    public int size() {
        return mItems.size();
    }

    public ModelBase get(int index) {
        return mItems.get(index);
    }

    @Override
    protected boolean onValidate() {
        return true;
    }
}
