// Stand-in for the Appsee session-analytics SDK (com.appsee), an outside service that cannot be
// reached here: the events are kept in memory, in the order they were added.
package com.appsee;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Appsee {

    /** Every event added so far. */
    public static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<String>());

    private Appsee() {
    }

    public static void addEvent(String eventName) {
        EVENTS.add(eventName);
    }
}
