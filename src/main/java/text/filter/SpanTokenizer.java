package text.filter;

import android.text.Spanned;

/**
 * Rules for finding word boundaries in spanned text.
 */
public interface SpanTokenizer {
    boolean isWordChar(char c);

    boolean isSeparatorChar(char c);

    int findWordStart(Spanned span, int position);

    int findWordEnd(Spanned span, int position);

    /**
     * Reports whether start to end in span forms an acceptable word range.
     */
    boolean isValidRange(Spanned span, int start, int end);
}
