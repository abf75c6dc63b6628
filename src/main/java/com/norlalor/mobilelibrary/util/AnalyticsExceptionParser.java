package com.norlalor.mobilelibrary.util;

import android.util.Log;

import com.google.android.gms.analytics.ExceptionParser;

/**
 * Exception parser for Google analytics.
 */
public class AnalyticsExceptionParser implements ExceptionParser {

    private final String uid;

    /**
     * Constructor for analytics exception parser.
     *
     * @param userIdentifier The user ID.
     */
    public AnalyticsExceptionParser(String userIdentifier) {
        super();
        // A null id becomes "Unknown", so the description never reads "User: null".
        if (userIdentifier != null) this.uid = userIdentifier;
        else this.uid = "Unknown";
    }

    /**
     * Implements the getDescription method for GoogleAnalytics.
     * @param threadName The name of the thread.
     * @param throwable The thrown exception.
     * @return String describing error, user and thread name.
     */
    @Override
    public String getDescription(String threadName, Throwable throwable) {
        // The whole stack trace is included, not just the exception message.
        return "Thread: " + threadName + ", User: " + uid + ", Exception: " + Log.getStackTraceString(throwable);
    }
}
