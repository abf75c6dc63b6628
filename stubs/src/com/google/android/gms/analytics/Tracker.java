// Stand-in for Google Analytics' Tracker (com.google.android.gms.analytics, part of Google Play
// services), whose hits would go to an outside service: here they are kept in memory, in the
// order they were sent, each with the tracking id of the configuration that made the tracker.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    /** Every hit sent so far by any tracker. */
    public static final List<Map<String, String>> HITS =
            Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        hit.put("&tid", trackingId);
        HITS.add(hit);
    }
}
