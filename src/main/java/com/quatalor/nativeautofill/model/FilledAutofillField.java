/*
 * Captures one autofill view node as data that can be serialized: its autofill id, the supported
 * hints that AutofillHelper keeps from the node's hint sources, and its current value. Text,
 * toggle, date or the chosen list option goes into the matching nullable field. The element and
 * namespace are attached afterwards through setters, and only the @Expose fields carry the node's
 * content into serialized form.
 */
package com.quatalor.nativeautofill.model;

import android.app.assist.AssistStructure;
import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.view.autofill.AutofillId;
import android.view.autofill.AutofillValue;

import com.quatalor.nativeautofill.AutofillHelper;
import com.google.gson.annotations.Expose;

import net.nordedex.schema.Element;

/**
 * The value of one view node, under the same hints as its AutofillFieldMetadata, so that a
 * collection built from both parses has an entry for every metadata hint.
 */
@RequiresApi(api = Build.VERSION_CODES.O)
public final class FilledAutofillField {

    @Expose
    private final String[] mAutofillHints;
    @Expose
    private String mTextValue;
    @Expose
    private Long mDateValue;
    @Expose
    private Boolean mToggleValue;
    @Expose
    private String mNamespace;

    /**
     * These fields are transient, so Gson leaves the view id and the schema element out of the
     * serialized form.
     */
    private final transient AutofillId mAutofillId;
    private transient Element mElement;

    public FilledAutofillField(Context context, AssistStructure.ViewNode viewNode) {
        mAutofillId = viewNode.getAutofillId();
        mAutofillHints = AutofillHelper.filterForSupportedHints(context, viewNode.getAutofillHints(),
                viewNode.getHint(), viewNode.getHtmlInfo());
        AutofillValue value = viewNode.getAutofillValue();
        // A node without a value keeps all three value fields null, so only the id and hints are
        // known.
        if (value == null) {
            return;
        }
        if (value.isText()) {
            mTextValue = value.getTextValue().toString();
        } else if (value.isToggle()) {
            mToggleValue = value.getToggleValue();
        } else if (value.isDate()) {
            mDateValue = value.getDateValue();
        } else if (value.isList()) {
            // A list value is only an index into the node's options, so the text of that option is
            // stored. For options {"A","B"} and index 1, the text is "B"; an index out of range or
            // a null option leaves the text null.
            CharSequence[] options = viewNode.getAutofillOptions();
            int index = value.getListValue();
            if (options != null && index >= 0 && index < options.length && options[index] != null) {
                mTextValue = options[index].toString();
            }
        }
    }

    public String[] getAutofillHints() {
        return mAutofillHints;
    }

    public AutofillId getAutofillId() {
        return mAutofillId;
    }

    public String getTextValue() {
        return mTextValue;
    }

    public void setTextValue(String textValue) {
        mTextValue = textValue;
    }

    public Long getDateValue() {
        return mDateValue;
    }

    public void setDateValue(Long dateValue) {
        mDateValue = dateValue;
    }

    public Boolean getToggleValue() {
        return mToggleValue;
    }

    public Element getElement() {
        return mElement;
    }

    public void setElement(Element element) {
        mElement = element;
    }

    public void setNamespace(String namespace) {
        mNamespace = namespace;
    }
}
