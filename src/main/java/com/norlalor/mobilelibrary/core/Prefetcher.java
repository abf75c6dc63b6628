/*
 * A deque of Fetchable items that are fetched one at a time. start sets running and fetchItem
 * takes the last element and calls its fetch with the stored Bundle and this prefetcher as the
 * ItemFetcher. The item reports back through itemSucceeded or itemFailed; both cancel the item's
 * tasks, clear currentItem and call fetchItem again, and a success also appends the item's
 * children to the deque. When fetchItem runs with an empty deque while running, onFinished
 * notifies the weakly held status listener and the progress listeners, and drops the success
 * listeners.
 */
package com.norlalor.mobilelibrary.core;

import android.os.Bundle;
import android.util.Log;

import com.norlalor.mobilelibrary.interfaces.Fetchable;
import com.norlalor.mobilelibrary.interfaces.ItemFetcher;
import com.norlalor.mobilelibrary.listeners.FetcherProgressListener;
import com.norlalor.mobilelibrary.listeners.PrefetcherStatusListener;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Assist in pre-initializing the cache.  This is per-project.
 * <p/>
 * # Usage
 * <p/><pre>
 * Prefetcher p = new Prefetcher(extras, getFilesDir().toString() + "/cache", this);
 * p.start();
 * </pre>
 */
public class Prefetcher extends LinkedBlockingDeque<Fetchable> implements ItemFetcher<Fetchable> {

    public static final String ASSIGNEES = "Assignees";
    public static final String DRAWINGS = "Drawings";
    public static final String CURRENT_DRAWINGS = "CurrentDrawings";

    /**
     * Largest estimateSize any fetched item has reported; used as the denominator of the progress
     * ratio.
     */
    private int bestestimate;
    private int completedcount;
    /**
     * Set only in onFinished and never reset, including by clear.
     */
    private boolean finished;
    private LinkedHashSet<SuccessListener> successListeners = new LinkedHashSet<SuccessListener>();
    private LinkedHashSet<FetcherProgressListener> progressListeners = new LinkedHashSet<FetcherProgressListener>();
    /**
     * At most one item is in flight; null means the next fetchItem call may start a new one.
     */
    private Fetchable currentItem = null;
    private boolean running = false;
    private String cache;
    private Bundle state;

    /**
     * Constructs a prefetcher for a particular set of preferences and a cache path.
     *
     * @param preferences
     * @param cache
     */
    public Prefetcher(Bundle preferences, String cache) {
        this.cache = cache;
        this.state = preferences;
    }

    /**
     * A convenience method for adding listeners
     */
    public Prefetcher(Bundle preferences, String cache, PrefetcherStatusListener listener) {
        this.cache = cache;
        this.state = preferences;
        // Held weakly, so the prefetcher does not keep the listener reachable on its own.
        listenerRef = new WeakReference<PrefetcherStatusListener>(listener);
    }

    /**
     * For example "Drawings" gives "DrawingsLastUpdated".
     */
    public static String lastUpdatedKey(String base) {
        return base + "LastUpdated";
    }

    /**
     * A bundle with projectId "42" gives "42prefetcherPrefs"; a null bundle or one without
     * projectId gives "prefetcherPrefs".
     */
    public static String prefetcherPreferencesKey(Bundle b) {
        if (b != null) {
            String pidKey = b.getString("projectId");
            if (pidKey != null) {
                return pidKey + "prefetcherPrefs";
            }
        }
        return "prefetcherPrefs";
    }

    @Override
    public String getFetchCache() {
        return cache;
    }

    @Override
    public boolean getOnline() {
        return true;
    }

    public void start() {
        running = true;
        // Has no effect while an item is already in flight, because fetchItem only starts work
        // when currentItem is null.
        fetchItem();
    }

    public void pause() {
        // The in-flight item still completes; its callback clears currentItem, but fetchItem
        // starts nothing until start is called again.
        running = false;
    }

    @Override
    public void clear() {
        // Empties the queue, cancels the in-flight item and stops fetching; the counters and
        // finished flag are kept.
        super.clear();
        if (currentItem != null) {
            currentItem.cancelTasks();
        }
        currentItem = null;
        running = false;
    }

    public boolean isFinished() {
        return finished;
    }

    private void fetchItem() {


        if (running && currentItem == null) {
            if (this.size() > 0) {
                // Children are added at the tail and taken from the tail, so the most recently
                // added item is always fetched next.
                currentItem = this.pollLast();
                Log.v("Prefetcher", "Fetching item  " + currentItem.getClass().toString());
                currentItem.fetch(state, this);
            } else {
                // Runs again each time fetchItem finds the deque empty while running, for example
                // after start is called on a finished prefetcher.
                onFinished();
            }
        }
    }

    @Override
    public void itemFailed(Object tag, String message) {
        Log.v("Prefetcher", "itemFailed");
        if (currentItem != null) {
            currentItem.cancelTasks();
        }
        currentItem = null;
        fetchItem();

    }

    @Override
    public void itemSucceeded(Object tag, Fetchable data) {

        // Only a callback for the current item with non-null data updates counters, notifies
        // listeners and queues children; in every case the current item is then cancelled and
        // cleared.
        if (currentItem == tag && data != null) {
            int guess = data.estimateSize();
            if (guess > bestestimate) {
                bestestimate = guess;
            }
            completedcount++;

            Log.v("Prefetcher", "Item Fetched: " + tag.getClass().toString());

            for (FetcherProgressListener progressListener : progressListeners) {
                // For example 3 completed items against a best estimate of 10 reports 0.3.
                progressListener.onProgress((double) completedcount / bestestimate);
            }

            for (SuccessListener successListener : successListeners) {
                successListener.itemSucceeded(tag, data);
            }
            Collection<Fetchable> children = data.fetchChildren();
            if (children != null) {
                // The appended children sit at the tail, so the last child is the next item
                // pollLast returns.
                this.addAll(children);
            }

            Log.v("Prefetcher", "Prefetcher size:" + String.valueOf(this.size()));
        }

        if (currentItem != null) {
            currentItem.cancelTasks();
        }
        currentItem = null;
        fetchItem();
    }

    private WeakReference<PrefetcherStatusListener> listenerRef;

    private void onFinished() {

        finished = true;
        if (listenerRef != null) {
            PrefetcherStatusListener prefetcherStatusListener = listenerRef.get();
            if (prefetcherStatusListener != null) {
                prefetcherStatusListener.onFinished(this);
            }
        }
        if (progressListeners != null) {
            for (FetcherProgressListener progressListener : progressListeners) {
                progressListener.onComplete();
            }
        }
        if (this.successListeners != null) {
            // Success listeners are released once fetching finishes, while progress listeners
            // remain registered.
            this.successListeners.clear();
        }
    }

    public void cancelTasks() {
        // Unlike clear, queued items and the running flag are kept, so a later start continues
        // with the next item.
        if (currentItem != null) {
            currentItem.cancelTasks();
        }
        currentItem = null;
    }

    public int getBestEstimate() {
        return bestestimate;
    }

    public int getCompletedcount() {
        return completedcount;
    }

    public void registerProgressListener(FetcherProgressListener fetcherProgressListener) {
        progressListeners.add(fetcherProgressListener);
    }

    public void unregisterProgressListener(FetcherProgressListener fetcherProgressListener) {
        progressListeners.remove(fetcherProgressListener);
    }

    public void registerSuccessListener(SuccessListener successListener) {
        this.successListeners.add(successListener);
    }

    public void registerStatusListener(PrefetcherStatusListener listener) {
        // Replaces any previously registered status listener; only one is held.
        this.listenerRef = new WeakReference<PrefetcherStatusListener>(listener);
    }

    /**
     * Receives every successfully fetched item before its children are queued.
     */
    public interface SuccessListener<T extends Fetchable> {
        /**
         * The item was fetched, and is available.
         *
         * @param tag
         * @param data
         */
        void itemSucceeded(Object tag, T data);
    }
}
