// Stand-in for Google Analytics' ExceptionParser (com.google.android.gms.analytics, part of Google
// Play services): turns an uncaught exception into the description an exception hit carries.
package com.google.android.gms.analytics;

public interface ExceptionParser {
    String getDescription(String threadName, Throwable throwable);
}
