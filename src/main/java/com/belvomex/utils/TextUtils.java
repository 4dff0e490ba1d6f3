package com.belvomex.utils;

/**
 * String checks that do not need Android.
 */
public final class TextUtils {

    private TextUtils() {
    }

    /**
     * @return true if the text is null or has no characters.
     */
    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }
}
