// Stand-in for Google Analytics' GoogleAnalytics (com.google.android.gms.analytics, part of Google
// Play services). newTracker reads the tracker configuration (res/xml: a string ga_trackingId and
// a bool ga_reportUncaughtExceptions); when the latter is true it installs an ExceptionReporter as
// the default uncaught-exception handler, as the original does.
package com.google.android.gms.analytics;

import android.content.Context;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private final Context context;

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics(context.getApplicationContext());
        }
        return instance;
    }

    public Tracker newTracker(int configResId) {
        String trackingId = null;
        boolean reportUncaught = false;
        XmlResourceParser xml = context.getResources().getXml(configResId);
        try {
            String name = null;
            for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
                if (event == XmlPullParser.START_TAG) {
                    name = xml.getAttributeValue(null, "name");
                } else if (event == XmlPullParser.TEXT && name != null) {
                    if (name.equals("ga_trackingId")) trackingId = xml.getText().trim();
                    if (name.equals("ga_reportUncaughtExceptions")) reportUncaught = Boolean.parseBoolean(xml.getText().trim());
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Unreadable tracker configuration " + configResId, e);
        } finally {
            xml.close();
        }
        Tracker tracker = new Tracker(trackingId);
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (reportUncaught && !(current instanceof ExceptionReporter)) {
            Thread.setDefaultUncaughtExceptionHandler(new ExceptionReporter(tracker, current));
        }
        return tracker;
    }
}
