/*
 * Callback that receives the Prefetcher that has finished.
 */
package com.norlalor.mobilelibrary.listeners;

import com.norlalor.mobilelibrary.core.Prefetcher;

public interface PrefetcherStatusListener {
    void onFinished(Prefetcher fetcher);
}
