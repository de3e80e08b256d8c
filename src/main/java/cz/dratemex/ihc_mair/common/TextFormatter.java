package cz.dratemex.ihc_mair.common;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.CharacterStyle;

/**
 * Styles part of a text marked by tokens.
 */
public class TextFormatter {

    /**
     * Applies the span to the text between the first two tokens and drops both tokens. For example
     * "a\n##b##" gives "a\nb" with the span over "b". Text without a pair of tokens is returned as
     * it is.
     */
    public static CharSequence setSpanBetweenTokens(CharSequence text, String token, CharacterStyle span) {
        String string = text.toString();
        int start = string.indexOf(token);
        int end = start < 0 ? -1 : string.indexOf(token, start + token.length());
        if (end < 0) {
            return text;
        }
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        builder.setSpan(span, start + token.length(), end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.delete(end, end + token.length());
        builder.delete(start, start + token.length());
        return builder;
    }
}
