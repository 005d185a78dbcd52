/*
 * Static text helper whose only check does no trimming.
 */
package ru.pelraro.mrgservice.util;

public class TextUtils {

    /**
     * True for null as well as zero length. Whitespace-only text counts as non-empty.
     */
    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

}
