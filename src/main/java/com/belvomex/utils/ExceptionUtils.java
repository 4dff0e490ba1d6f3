package com.belvomex.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Helpers for reporting exceptions in logs.
 */
public final class ExceptionUtils {

    private ExceptionUtils() {
    }

    /**
     * @return the stack trace of the throwable, as printStackTrace would print it.
     */
    public static String getStackTraceString(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
