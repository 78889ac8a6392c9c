package com.quatalor.core.utilities;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;

/**
 * Swaps the spans of one kind in a text for spans made from them.
 */
public final class RichTextUtils {

    private RichTextUtils() {
    }

    public interface SpanConverter<A, B> {
        B convert(A span);
    }

    /**
     * A copy of original in which each span of sourceType is replaced by its conversion, over
     * the same range with the same flags. original is left as it is.
     */
    public static <A, B> Spannable replaceAll(Spanned original, Class<A> sourceType, SpanConverter<A, B> converter) {
        SpannableString result = new SpannableString(original);
        for (A span : result.getSpans(0, result.length(), sourceType)) {
            B converted = converter.convert(span);
            if (converted != null) {
                int start = result.getSpanStart(span);
                int end = result.getSpanEnd(span);
                int flags = result.getSpanFlags(span);
                result.removeSpan(span);
                result.setSpan(converted, start, end, flags);
            }
        }
        return result;
    }
}
