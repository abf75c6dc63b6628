/*
 * Reports the outcome of an image download to an ItemFetcher, using the item itself as both the
 * tag and the success value. The Bitmap is only checked for null and is neither stored nor passed
 * on.
 */
package com.norlalor.mobilelibrary.listeners;

import android.graphics.Bitmap;
import android.util.Log;

import com.norlalor.mobilelibrary.interfaces.Fetchable;
import com.norlalor.mobilelibrary.interfaces.ItemFetcher;

public class PrefetchImageListener implements BackgroundTaskListener<Bitmap> {
    private final Fetchable item;
    private final ItemFetcher fetcher;

    public PrefetchImageListener(Fetchable item, ItemFetcher fetcher) {
        this.item = item;
        this.fetcher = fetcher;
    }

    @Override
    public void begin() {

    }

    @Override
    public void progress(String text) {
        Log.v("PrefetchImageListener", text);
    }

    @Override
    public void error(int id, Throwable error, String errorMessage) {
        // Every error reports failure, and the Throwable is not logged.
        fetcher.itemFailed(item, errorMessage);
    }

    @Override
    public void complete(Bitmap result) {
        if(result != null)
            fetcher.itemSucceeded(item, item);
        else
            fetcher.itemFailed(item, "Result was null");
    }
}
