package com.quatalor.core;

/**
 * Fillr exception catching
 */

public class FillrException extends Exception {
    public static final String ERROR_DESC_001 = "Cannot find parent element when syncing temp store";

    public FillrException() {
        super();
    }

    public FillrException(String message) {
        super(message);
    }

    public FillrException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public FillrException(Throwable throwable) {
        super(throwable);
    }

    /**
     * Analyzes whether the exception should be uploaded.
     * It should only if the top frame of the cause's stack trace belongs to a class
     * containing 'com.quatalor' or 'net.nordedex'.
     * @param throwable the exception to analyze
     * @return true if the exception should be reported
     */
    public static boolean shouldReport(Throwable throwable) {
        boolean shouldReport = false;

        if (throwable != null) {
            // Only the cause is examined, never the throwable itself. A null throwable, a missing
            // cause or an empty stack trace all give false.
            Throwable cause = throwable.getCause();
            if (cause != null) {
                StackTraceElement[] elements = cause.getStackTrace();
                if (elements != null && elements.length > 0) {
                    // Substring match on the top frame's class, so any package name containing
                    // either string also counts.
                    String className = elements[0].getClassName();
                    if (className != null &&
                            (className.contains("com.quatalor") || className.contains("net.nordedex"))) {
                        shouldReport = true;
                    }
                }
            }
        }

        return shouldReport;
    }
}
