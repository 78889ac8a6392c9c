/*
 * Static helpers that build autofill datasets with their suggestion-row presentation, and that
 * decide which hints a view node keeps. filterForSupportedHints, called from
 * AutofillFieldMetadata, merges the view's hints, its text hint and HTML name attributes. It drops
 * any value listed in the autofill_ignore_hints resource.
 */
package com.quatalor.nativeautofill;

import android.content.Context;
import android.os.Build;
import android.service.autofill.Dataset;
import android.support.annotation.DrawableRes;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.util.Pair;
import android.view.ViewStructure;
import android.widget.RemoteViews;

import com.quatalor.core.R;
import com.quatalor.nativeautofill.model.FilledAutofillFieldCollection;

import java.util.HashSet;

/**
 * Generic helper class for the Autofill APIs.
 */
@RequiresApi(api=Build.VERSION_CODES.O)
public final class AutofillHelper {

    /**
     * Returns null when the filled collection has no dataset name or when applyToFields returns
     * false. The name doubles as the text shown in the suggestion row.
     */
    public static Dataset newDataset(
            Context context, AutofillFieldMetadataCollection autofillFields, FilledAutofillFieldCollection filledAutofillFieldCollection) {
        String datasetName = filledAutofillFieldCollection.getDatasetName();
        if (datasetName != null) {
            RemoteViews remoteViews = AutofillHelper.newRemoteViews(context.getPackageName(), datasetName, R.drawable.native_autofill_icon);
            Dataset.Builder builder = new Dataset.Builder(remoteViews);
            if (filledAutofillFieldCollection.applyToFields(autofillFields, builder)) {
                return builder.build();
            }
        }
        return null;
    }

    static RemoteViews newRemoteViews(String packageName, String remoteViewsText,
                                      @DrawableRes int drawableId) {
        RemoteViews presentation =
                new RemoteViews(packageName, R.layout.native_autofill_service_list_item);
        presentation.setTextViewText(R.id.text, remoteViewsText);
        presentation.setImageViewResource(R.id.icon, drawableId);
        return presentation;
    }

    /**
     * The text hint is used only when the view's hint array is null, not when it is empty. HTML
     * name attribute values are added on top of whichever was used. A type attribute of checkbox
     * empties the set and stops the scan, so the result is empty even if names were found earlier.
     * The result is a new array in HashSet order, with duplicates merged.
     */
    public static String[] filterForSupportedHints(Context context, String[] hints, String textHint, ViewStructure.HtmlInfo htmlInfo) {
        HashSet<String> filteredHints = new HashSet<>();
        if (hints != null) {
            for (String autofillHint : hints) {

                if (autofillHint.trim().length() > 0 && validHint(context, autofillHint)) {
                    filteredHints.add(autofillHint);
                }
            }
        } else if (textHint != null && textHint.trim().length() > 0 && validHint(context, textHint)) {
            filteredHints.add(textHint);
        }

        if (htmlInfo != null && htmlInfo.getAttributes() != null) {
            for (int index = 0; index < htmlInfo.getAttributes().size(); index++) {
                Pair<String, String> pair = htmlInfo.getAttributes().get(index);
                String key = pair.first;
                String value = pair.second;

                if (key.equalsIgnoreCase("name")) {
                    if (validHint(context, value)) {
                        filteredHints.add(value);
                    }
                }

                // Checkbox fields are never autofilled
                if (key.equalsIgnoreCase("type")) {
                    if (value.equalsIgnoreCase("checkbox")) {
                        Log.d("Autofill", "removing object if it's a checkbox");
                        filteredHints.clear();
                        break;
                    }
                }
            }
        }
        return filteredHints.toArray(new String[filteredHints.size()]);
    }

    /**
     * Compares case-insensitively against the autofill_ignore_hints string array, reloading that
     * array from resources on every call.
     */
    private static boolean validHint(Context context, String hint) {
        boolean canBeAdded = true;
        final String[] ignoreHints = context.getResources().getStringArray(R.array.autofill_ignore_hints);
        for (String ignoreHint : ignoreHints) {
            if (hint.equalsIgnoreCase(ignoreHint)) {
                canBeAdded = false;
                break;
            }
        }
        return canBeAdded;
    }
}
