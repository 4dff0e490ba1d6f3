package com.belvomex.utils;

import java.util.Locale;

/**
 * String formatting that does not depend on the device's default locale.
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static String format(String format, Object... args) {
        return String.format(Locale.ENGLISH, format, args);
    }
}
