package com.quatalor.browsersdk.model;

import java.io.Serializable;

import net.nordedex.schema.Element;

/**
 * A generic data holder for a namespace, its value and an optional element. This class
 * resembles the element, but this does not limit itself to that.
 *
 */
public class ExtensionDataObject implements Serializable {

    private String mNamespace = null;
    private String mValue = null;
    private String groupKey = null;
    /**
     * Defaults to true. Only the four-argument constructor can set it false at construction.
     */
    private boolean storeInProfile = true;
    /**
     * Set only by the four-argument constructor or its setter.
     */
    private boolean mCreateArrayObject = false;

    /**
     * Set only by the three-argument constructor and has no setter, so objects built with the
     * other constructor keep it null.
     */
    private Element element = null;

    public ExtensionDataObject(String namespace, String value, Element element) {
        this.mNamespace = namespace;
        this.mValue = value;
        this.element = element;
    }

    public ExtensionDataObject(String namespace, String value, boolean storeInProfile, boolean mCreateArrayObject) {
        this.mNamespace = namespace;
        this.mValue = value;
        this.storeInProfile = storeInProfile;
        this.mCreateArrayObject = mCreateArrayObject;
    }

    /**
     * @return the namespace
     */
    public String getNamespace() {
        return mNamespace;
    }

    /**
     * @param namespace the namespace to set
     */
    public void setNamespace(String namespace) {
        this.mNamespace = namespace;
    }

    /**
     * @return the value
     */
    public String getValue() {
        return mValue;
    }

    /**
     * @param value the value to set
     */
    public void setValue(String value) {
        this.mValue = value;
    }

    /**
     * @return the storeInProfile
     */
    public boolean isStoreInProfile() {
        return storeInProfile;
    }

    /**
     * @param storeInProfile the storeInProfile to set
     */
    public void setStoreInProfile(boolean storeInProfile) {
        this.storeInProfile = storeInProfile;
    }

    /**
     * @return the createArrayObject
     */
    public boolean isCreateArrayObject() {
        return mCreateArrayObject;
    }

    /**
     * @param mCreateArrayObject the createArrayObject to set
     */
    public void setCreateArrayObject(boolean mCreateArrayObject) {
        this.mCreateArrayObject = mCreateArrayObject;
    }

    /**
     * @return the element
     */
    public Element getElement() {
        return element;
    }

    /**
     * @return the groupKey
     */
    public String getGroupKey() {
        return groupKey;
    }

    /**
     * @param groupKey the groupKey to set
     */
    public void setGroupKey(String groupKey) {
        this.groupKey = groupKey;
    }

}
