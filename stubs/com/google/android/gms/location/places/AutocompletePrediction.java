// Stand-in for Google Play services' AutocompletePrediction, which is not served: one predicted place for a query.
package com.google.android.gms.location.places;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;

import com.google.android.gms.common.data.Freezable;

import java.util.Locale;

public final class AutocompletePrediction implements Freezable<AutocompletePrediction> {
    private final String mQuery;
    private final String mFullText;
    private final String mPrimaryText;
    private final String mSecondaryText;
    private final String mPlaceId;

    AutocompletePrediction(String query, String placeId, String fullText, String primaryText, String secondaryText) {
        mQuery = query;
        mPlaceId = placeId;
        mFullText = fullText;
        mPrimaryText = primaryText;
        mSecondaryText = secondaryText;
    }

    public String getPlaceId() {
        return mPlaceId;
    }

    public CharSequence getFullText(CharacterStyle matchStyle) {
        return styled(mFullText, matchStyle);
    }

    public CharSequence getPrimaryText(CharacterStyle matchStyle) {
        return styled(mPrimaryText, matchStyle);
    }

    public CharSequence getSecondaryText(CharacterStyle matchStyle) {
        return styled(mSecondaryText, matchStyle);
    }

    @Override
    public AutocompletePrediction freeze() {
        // Gives the same object, not a separate copy as Play services does.
        return this;
    }

    /**
     * Applies the style to the first part of the text that matches the query, ignoring case.
     */
    private CharSequence styled(String text, CharacterStyle matchStyle) {
        // Styles only the first case-insensitive match of the whole query; Play services styles
        // the substrings the service reports as matched.
        int start = text.toLowerCase(Locale.ROOT).indexOf(mQuery.toLowerCase(Locale.ROOT));
        if (matchStyle == null || mQuery.isEmpty() || start < 0) {
            return text;
        }
        SpannableString spannable = new SpannableString(text);
        spannable.setSpan(CharacterStyle.wrap(matchStyle), start, start + mQuery.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }
}
