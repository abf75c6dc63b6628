package com.norlalor.mobilelibrary.core;

import static org.junit.Assert.assertEquals;

import com.calveria.data.Drawing;
import com.calveria.testing.AppTest;
import com.norlalor.mobilelibrary.interfaces.Fetchable;
import com.norlalor.mobilelibrary.interfaces.ItemFetcher;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/** Fetching one JSON item by its address: its caller hears of the item, or of why there is none. */
public class FetchItemTest extends AppTest {

    @Test
    public void anItemComesFromAnArrayAndAnEmptyArrayOrBadAddressFails() {
        String token = server.createAccount("item@example.com", "secret");
        // The callbacks append to this list, and each step waits for its size to grow by one, so
        // results.get(n) is always the outcome of the nth fetch.
        List<Object> results = new CopyOnWriteArrayList<>();
        ItemFetcher<Fetchable> caller = fetcherInto(results);

        new Drawing().fetch(caller, server.base() + "projects/1/drawings", token);
        waitUntil("the drawing", () -> results.size() == 1);
        assertEquals("A-101", ((Drawing) results.get(0)).name);

        new Drawing().fetch(caller, server.base() + "projects/2/drawings", token); // a project with no drawings
        waitUntil("the empty answer", () -> results.size() == 2);
        assertEquals("Result was null", results.get(1));

        new Drawing().fetch(caller, server.base().replace("http://", "") + "projects/1/drawings", token); // no scheme
        waitUntil("the bad address", () -> results.size() == 3);
        assertEquals("Could not find server", results.get(2));
    }
}
