/*
 * Captures, for one autofillable view node, what the service needs to match and fill it: id, type,
 * list options, focus, text hint, web domain and HTML info. The constructor reads the node once
 * and filters its hints through AutofillHelper.filterForSupportedHints. setHints then recomputes
 * the SaveInfo data type from those hints. The filtered hints and HTML info feed a
 * MappingFieldMetaData, which getType consults only when HTML info exists. For list-style views,
 * the two getAutofillOptionIndex overloads choose which option to select for a value, either by
 * edit distance on normalized text or through a POPMatchingManager for certain field kinds.
 */
package com.quatalor.nativeautofill;

import android.app.assist.AssistStructure;
import android.content.Context;
import android.os.Build;
import android.service.autofill.SaveInfo;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.view.ViewStructure;
import android.view.autofill.AutofillId;

import com.quatalor.nativeautofill.model.MappingFieldMetaData;

import net.nordedex.helper.matching.POPMatchingManager;
import net.nordedex.helper.matching.POPMatchingProviderFields;
import net.nordedex.schema.Element;

import org.apache.commons.text.similarity.LevenshteinDistance;

@RequiresApi(api=Build.VERSION_CODES.O)
public class AutofillFieldMetadata {

    private static final String TAG = "AutofillFieldMetadata";

    private int mSaveType;
    private AutofillId mAutofillId;
    private String[] mAutofillHints;
    private int mAutofillType;
    private CharSequence[] mAutofillOptions;
    private boolean mFocused;
    private String mTextHint;
    private final String mWebDomain;
    private final ViewStructure.HtmlInfo mHtmlInfo;
    private MappingFieldMetaData mappingFieldMetaData;
    private int popId;
    private POPMatchingManager matchingManager;

    public AutofillFieldMetadata(Context context, AssistStructure.ViewNode viewNode) {
        mSaveType = SaveInfo.SAVE_DATA_TYPE_GENERIC;
        mAutofillId = viewNode.getAutofillId();
        // The id's hash code serves as the pop_id this field is reported under in the JSON mapping
        // request built by AutofillFieldMetadataCollection.
        popId = mAutofillId.hashCode();
        mAutofillType = viewNode.getAutofillType();
        mAutofillOptions = viewNode.getAutofillOptions();
        mFocused = viewNode.isFocused();
        mTextHint = viewNode.getHint();
        mWebDomain = viewNode.getWebDomain();
        mHtmlInfo = viewNode.getHtmlInfo();
        // Hints must be set before MappingFieldMetaData is built below, since it is given
        // mAutofillHints; setHints also recomputes mSaveType. The filtered array comes from a
        // HashSet, so its order is not the view's order.
        setHints(AutofillHelper.filterForSupportedHints(context, viewNode.getAutofillHints(), mTextHint, mHtmlInfo));
        mappingFieldMetaData = new MappingFieldMetaData(mAutofillHints, mTextHint, mHtmlInfo);
        // Each field gets its own matching manager and provider built from the context; only the
        // popField overload of getAutofillOptionIndex uses it.
        matchingManager = new POPMatchingManager();
        POPMatchingProviderFields provider = new POPMatchingProviderFields(context);
        matchingManager.setProvider(provider);
    }

    public String[] getHints() {
        return mAutofillHints;
    }

    public void setHints(String[] hints) {
        mAutofillHints = hints;
        updateSaveTypeFromHints();
    }

    public int getSaveType() {
        return mSaveType;
    }

    public AutofillId getId() {
        return mAutofillId;
    }

    public int getAutofillType() {
        return mAutofillType;
    }

    public String getWebDomain() {
        return mWebDomain;
    }

    public String getTextHint() {
        return mTextHint;
    }

    /**
     * Returns the index of the option whose normalized text is closest to value by edit distance.
     * The earliest index wins ties because only a strictly smaller score replaces the best.
     * Returns -1 when there are no options, value is null, or every option is null.
     */
    public int getAutofillOptionIndex(String value) {
        int bestKey = -1;
        Integer currentBestScore = null;
        if (mAutofillOptions != null) {
            for (int i = 0; i < mAutofillOptions.length; i++) {
                Integer score = getTextDistance(value, mAutofillOptions[i]);
                if (score != null) {
                    if (currentBestScore == null || score < currentBestScore) {
                        currentBestScore = score;
                        bestKey = i;
                    }
                }
            }
        }
        return bestKey;
    }

    public String getFirstOption() {
        if (mAutofillOptions != null && mAutofillOptions.length > 0) {
            // Null when the view offers no options. Options may be styled text, not only Strings.
            return mAutofillOptions[0] != null ? mAutofillOptions[0].toString() : null;
        } else {
            return null;
        }
    }

    /**
     * For honorific, gender or administrative-area fields, each non-empty option is mapped through
     * the matching manager, and the first one whose mapped value equals value ignoring case is
     * returned at once; these options never enter the distance ranking. Every other field, and
     * empty or null options, use the same nearest-text ranking as the one-argument overload.
     * Returns -1 when nothing matched.
     */
    public int getAutofillOptionIndex(String value, Element popField) {
        int bestKey = -1;
        Integer currentBestScore = null;

        if (mAutofillOptions != null) {
            for (int i = 0; i < mAutofillOptions.length; i++) {
                CharSequence chSeq = mAutofillOptions[i];


                if (popField != null && (popField.isHonorific() || popField.isGender() || popField.isAdministrativeArea()) && chSeq != null && chSeq.length() > 0) {
                    String field = popField.getFormattedPathKey();
                    String equivalentValue = matchingManager.getMatchedFormValue(field, chSeq.toString(), popField);
                    if (equivalentValue != null && equivalentValue.equalsIgnoreCase(value)) {
                        return i;
                    }
                } else {
                    Integer distance = getTextDistance(value, mAutofillOptions[i]);
                    if (distance != null) {
                        if (currentBestScore == null || distance < currentBestScore) {
                            currentBestScore = distance;
                            bestKey = i;
                        }
                    }
                }
            }
        }
        return bestKey;
    }

    /**
     * Lower-cases both values and strips everything outside a-z and 0-9 before measuring, so "Mr."
     * and "mr" score 0, and accented letters are dropped too ("São" becomes "so"). Returns null if
     * either side is null. The distance is computed with a threshold of 200.
     */
    public Integer getTextDistance(CharSequence val1, CharSequence val2) {
        LevenshteinDistance distance = new LevenshteinDistance(200);

        if (val1 != null && val2 != null) {
            String val1simple = val1.toString().toLowerCase().replaceAll("[^a-zA-Z0-9]", "");
            String val2simple = val2.toString().toLowerCase().replaceAll("[^a-zA-Z0-9]", "");

            return distance.apply(val1simple, val2simple);
        } else {
            return null;
        }
    }

    boolean isFocused() {
        return mFocused;
    }

    /**
     * Starts from GENERIC and ORs in one bit per recognized hint. A password hint clears only the
     * email and username bits set by earlier hints, so order matters: {username, password} yields
     * PASSWORD alone, while {password, username} yields PASSWORD and USERNAME.
     */
    private void updateSaveTypeFromHints() {
        mSaveType = SaveInfo.SAVE_DATA_TYPE_GENERIC;
        if (mAutofillHints != null) {
            for (String hint : mAutofillHints) {
                switch (hint) {
                    case View.AUTOFILL_HINT_CREDIT_CARD_NUMBER:
                    case View.AUTOFILL_HINT_CREDIT_CARD_EXPIRATION_DAY:
                    case View.AUTOFILL_HINT_CREDIT_CARD_EXPIRATION_MONTH:
                    case View.AUTOFILL_HINT_CREDIT_CARD_EXPIRATION_YEAR:
                    case View.AUTOFILL_HINT_CREDIT_CARD_EXPIRATION_DATE:
                    case View.AUTOFILL_HINT_CREDIT_CARD_SECURITY_CODE:
                        mSaveType |= SaveInfo.SAVE_DATA_TYPE_CREDIT_CARD;
                        break;
                    case View.AUTOFILL_HINT_EMAIL_ADDRESS:
                        mSaveType |= SaveInfo.SAVE_DATA_TYPE_EMAIL_ADDRESS;
                        break;
                    case View.AUTOFILL_HINT_USERNAME:
                        mSaveType |= SaveInfo.SAVE_DATA_TYPE_USERNAME;
                        break;
                    case View.AUTOFILL_HINT_PASSWORD:
                        mSaveType |= SaveInfo.SAVE_DATA_TYPE_PASSWORD;
                        mSaveType &= ~SaveInfo.SAVE_DATA_TYPE_EMAIL_ADDRESS;
                        mSaveType &= ~SaveInfo.SAVE_DATA_TYPE_USERNAME;
                        break;
                    case View.AUTOFILL_HINT_NAME:
                    case View.AUTOFILL_HINT_PHONE:
                        mSaveType |= SaveInfo.SAVE_DATA_TYPE_GENERIC;
                        break;
                    case View.AUTOFILL_HINT_POSTAL_CODE:
                    case View.AUTOFILL_HINT_POSTAL_ADDRESS:
                        mSaveType |= SaveInfo.SAVE_DATA_TYPE_ADDRESS;
                        break;
                    default:
                        mSaveType |= SaveInfo.SAVE_DATA_TYPE_GENERIC;
                        break;
                }
            }
        }
    }

    public int getPopId() {
        return popId;
    }

    /**
     * Delegates to MappingFieldMetaData only for fields with HTML info and returns null otherwise.
     * On null, the collection falls back to a type derived from the first hint.
     */
    public String getType() {
        if (hasHtmlInfo()) {
            return mappingFieldMetaData.getType();
        }
        return null;
    }

    private boolean hasHtmlInfo() {
        return mHtmlInfo != null;
    }
}
