/*
 * Sends analytics events through two services. sendEvent with a Context posts a Google Analytics
 * event, building a tracker from the analytics XML on each call. trackFragment and
 * sendEvent(String) record named Appsee events. hasTrackers reports false for builds whose version
 * name contains TEST.
 */
package com.norlalor.mobilelibrary.util;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.appsee.Appsee;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.norlalor.mobilelibrary.R;

/**
 * <b>An instance of the google analytics tracker.</b>
 */
public class TrackerHelper {

    public static void sendEvent(Context ctx, String category, String action, String label, long value){
        if (ctx != null) {
            GoogleAnalytics.getInstance(ctx)
                    .newTracker(R.xml.analytics)
                    .send(new HitBuilders.EventBuilder()
                            .setCategory(category)
                            .setAction(action)
                            .setLabel(label)
                            .setValue(value)
                            .build()
                    );
        }
    }

    public static boolean hasTrackers(Context ctx){
        return !DisplayHelper.getVersionName(ctx).contains("TEST");
    }

    public static void trackFragment(Fragment fragment){
        if (fragment != null){
            // The event name is the fragment's simple class name, for example "LoginFragment" for
            // a class of that name.
            Appsee.addEvent(fragment.getClass().getSimpleName());
        }
    }
    public static void sendEvent(String eventName){
        Appsee.addEvent(eventName);
    }
}
