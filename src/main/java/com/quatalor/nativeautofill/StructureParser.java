/*
 * Keeps one AssistStructure and records its activity package and class at construction, then fills
 * one of two collections according to the parse mode, read back through getters.
 */
package com.quatalor.nativeautofill;

import android.app.assist.AssistStructure;
import android.app.assist.AssistStructure.ViewNode;
import android.app.assist.AssistStructure.WindowNode;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.quatalor.nativeautofill.model.FilledAutofillField;
import com.quatalor.nativeautofill.model.FilledAutofillFieldCollection;

/**
 * Walks an {@link AssistStructure} and collects either the autofill field metadata
 * (for fill requests) or the filled field values (for save requests).
 */
@RequiresApi(api = Build.VERSION_CODES.O)
public final class StructureParser {

    private String mClassName;
    private final AssistStructure mStructure;
    /**
     * Replaced by a new, empty collection on every parse call, so getClientFormData reflects only
     * the latest pass.
     */
    private FilledAutofillFieldCollection mFilledAutofillFieldCollection;
    /**
     * Final and never cleared, so each call to parseForFill appends the same fields again; callers
     * run it once per instance.
     */
    private final AutofillFieldMetadataCollection mAutofillFields = new AutofillFieldMetadataCollection();
    private String mPackage;

    public StructureParser(AssistStructure structure) {
        mStructure = structure;
        ComponentName componentName = mStructure.getActivityComponent();
        mPackage = componentName.getPackageName();
        mClassName = componentName.getClassName();
    }

    /**
     * Parses a {@link AssistStructure} representing an activity.
     */
    public void parseForFill(Context context) {
        parse(true, context);
    }
    /**
     * Parses a {@link AssistStructure} representing an activity to aggregate values for the save requests
     */
    public void parseForSave(Context context) {
        parse(false, context);
    }

    private void parse(boolean forFill, Context context) {
        Log.d("Autofill", "Parsing structure for " + mStructure.getActivityComponent());
        final int nodes = mStructure.getWindowNodeCount();
        mFilledAutofillFieldCollection = new FilledAutofillFieldCollection();
        // Every window is walked, not only the focused one, so fields from all windows of the
        // activity are collected.
        for (int i = 0; i < nodes; i++) {
            WindowNode windowNode = mStructure.getWindowNodeAt(i);
            ViewNode viewNode = windowNode.getRootViewNode();
            parseNode(forFill,viewNode, context);
        }
    }

    /**
     * Parses a {@link ViewNode} and its descendants.
     */
    private void parseNode(boolean forFill, ViewNode viewNode, Context context) {


        // A node qualifies if it has autofill hints, non-empty hint text, or HTML info with a tag.
        // Example: a web input with no hints still qualifies through its HTML tag.
        if ((viewNode.getAutofillHints() != null && viewNode.getAutofillHints().length > 0)
                ||
                (viewNode.getHint() != null && viewNode.getHint().length() > 0)
                ||
                (viewNode.getHtmlInfo() != null && viewNode.getHtmlInfo().getTag() != null)) {
            if(forFill) {
                mAutofillFields.add(new AutofillFieldMetadata(context, viewNode));
            }
            else {
                mFilledAutofillFieldCollection.add(new FilledAutofillField(context, viewNode));
            }
        }

        // Children are visited after their parent in depth-first order, so collected fields follow
        // the view tree order.
        int childrenSize = viewNode.getChildCount();
        if (childrenSize > 0) {
            for (int i = 0; i < childrenSize; i++) {
                parseNode(forFill, viewNode.getChildAt(i), context);
            }
        }
    }

    public AutofillFieldMetadataCollection getAutofillFields() {
        return mAutofillFields;
    }

    public FilledAutofillFieldCollection getClientFormData() {
        return mFilledAutofillFieldCollection;
    }

    public String getPackage() {
        return mPackage;
    }

    public String getClassName() {
        return mClassName;
    }
}
