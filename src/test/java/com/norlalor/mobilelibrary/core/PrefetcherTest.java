/*
 * Runs a Prefetcher over a project's drawing list, whose children are one thumbnail Image per
 * drawing, and records every listener call in shared lists. A first run checks events, results and
 * the server's request count; a second run must give the same results with no new requests; a run
 * with null state must still report finishing. The prefetch helper registers the listeners, adds
 * the items, starts, and blocks until the status listener has fired.
 */
package com.norlalor.mobilelibrary.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.calveria.data.Drawing;
import com.calveria.data.DrawingSet;
import com.calveria.testing.AppTest;
import com.norlalor.mobilelibrary.core.data.Image;
import com.norlalor.mobilelibrary.core.data.XmlItemListTest;
import com.norlalor.mobilelibrary.interfaces.Fetchable;
import com.norlalor.mobilelibrary.listeners.FetcherProgressListener;
import com.norlalor.mobilelibrary.listeners.PrefetcherStatusListener;
import com.norlalor.mobilelibrary.util.CacheMachine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/** Prefetching a project's drawing list and its thumbnails into the cache, then reading them back with no network. */
public class PrefetcherTest extends AppTest {

    /** The caller's list: a project's drawings, whose children are their thumbnails. */
    public static class DrawingThumbs extends DrawingSet {
        /**
         * Built from the drawings already in this set, so a list of four drawings yields four
         * thumbnail children.
         */
        @Override
        public Collection<Fetchable> fetchChildren() {
            List<Fetchable> thumbs = new ArrayList<>();
            for (Drawing d : this) thumbs.add(new Image(d.getThumbUrl()));
            return thumbs;
        }
    }

    /**
     * Event names in arrival order; "finished" comes from the status listener and is what the
     * helper waits on.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private final List<Object> fetched = new CopyOnWriteArrayList<>();
    private final List<Double> progresses = new CopyOnWriteArrayList<>();
    private final PrefetcherStatusListener status = fetcher -> heard.add("finished");

    private void prefetch(Bundle state, Fetchable... items) {
        // progresses is not cleared, so it keeps values across runs, and progresses.get(0) is
        // always the first run's first report.
        heard.clear();
        fetched.clear();
        Prefetcher prefetcher = new Prefetcher(state, app.getCacheDir().getPath(), status);
        prefetcher.registerProgressListener(new FetcherProgressListener() {
            public void onProgress(double progress) { heard.add("progress"); progresses.add(progress); }
            public void onComplete() { heard.add("complete"); }
        });
        prefetcher.registerSuccessListener((tag, data) -> fetched.add(data));
        for (Fetchable item : items) prefetcher.add(item);
        prefetcher.start();
        waitUntil("the prefetch to finish", () -> heard.contains("finished"));
    }

    @Test
    public void listsAndTheirImagesArePrefetchedForOfflineUse() {
        Bundle state = new Bundle();
        state.putString("projectId", "1");
        state.putString("authToken", server.createAccount("prefetch@example.com", "secret"));

        prefetch(state, new DrawingThumbs());
        // Five progress reports match the five results (the list plus four thumbnails), and the
        // status listener is heard before onComplete.
        assertEquals(List.of("progress", "progress", "progress", "progress", "progress", "finished", "complete"), heard);
        assertEquals(4, ((DrawingSet) fetched.get(0)).size());
        assertEquals(0.25, progresses.get(0), 0); // the list of four drawings: one of four done
        assertEquals(5, fetched.size());
        int requests = server.requests().size();
        assertEquals(5, requests);
        // The last of the five requests is for a file under /files/, that is, a thumbnail rather
        // than the list.
        assertTrue(server.requests().get(4).get("path").toString().startsWith("/files/"));

        // The second run yields the same five results, and the request count below stays
        // unchanged, so everything is read from the cache directory.
        prefetch(state, new DrawingThumbs());
        assertEquals(5, fetched.size());
        assertEquals("A-101", ((Drawing) ((DrawingSet) fetched.get(0)).get(0)).name);
        assertEquals(requests, server.requests().size());

        DrawingSet drawings = (DrawingSet) fetched.get(0);
        Drawing probe = new Drawing();
        probe.setId(drawings.get(1).getId());
        // selectById matches on id alone: a fresh Drawing carrying only the second drawing's id
        // finds that same object.
        assertSame(drawings.get(1), drawings.selectById(probe));
        String cache = app.getCacheDir().getPath();
        // The cache is keyed by the full list address and holds the four-item JSON array.
        assertEquals(4, new CacheMachine(cache, server.base() + "projects/1/drawings").getJSONArray().length());
        assertNull(new CacheMachine(cache, server.base() + "projects/2/drawings").getJSONArray()); // never fetched
    }

    @Test
    public void aPrefetcherWithoutStateStillFinishes() {
        // With no state none of the four items, JSON or XML kind, sends a request, yet the run
        // still ends with finished and complete.
        prefetch(null, new DrawingThumbs(), new Drawing(), new XmlItemListTest.Sheets(), new XmlItemListTest.Sheet());
        assertEquals(List.of("progress", "progress", "finished", "complete"), heard);
        assertEquals(0, server.requests().size());
    }
}
