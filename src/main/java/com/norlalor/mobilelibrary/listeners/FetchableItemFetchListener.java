/*
 * Adapts a background task's callbacks to an ItemFetcher. Completion with a non-null result
 * reports success under the stored tag, while errors and null results report failure with a
 * message. Begin does nothing, and progress is only logged.
 */
package com.norlalor.mobilelibrary.listeners;

import android.util.Log;

import com.norlalor.mobilelibrary.interfaces.Fetchable;
import com.norlalor.mobilelibrary.interfaces.ItemFetcher;

public class FetchableItemFetchListener<ItemType extends Fetchable> implements BackgroundTaskListener<ItemType> {
    protected Fetchable fetchable;
    protected final ItemFetcher prefetcher;
    protected final Object tag;

    public FetchableItemFetchListener(Object tag, Fetchable item, ItemFetcher prefetcher) {
        super();

        this.prefetcher = prefetcher;
        this.fetchable = item;
        this.tag = tag;
    }

    @Override
    public void begin() {
    }

    @Override
    public void progress(String text) {
        Log.v("" + this.getClass().getSimpleName(), fetchable.getClass() + " : " + text);
    }

    @Override
    public void error(int id, Throwable error, String errorMessage) {
        // A null Throwable skips logging but still reports failure, and only the first stack frame
        // is appended to the log message.
        if(error != null) {
            if(error.getStackTrace().length > 0)
                Log.v("" + this.getClass().getSimpleName(), errorMessage + error.getStackTrace()[0]);
        }
        prefetcher.itemFailed(tag, errorMessage);
    }

    @Override
    public void complete(ItemType result) {
        if(result != null) {
            // The result replaces the item given to the constructor, so after a success the field
            // holds the fetched instance.
            fetchable = result;
            prefetcher.itemSucceeded(tag, fetchable);
        }else
            prefetcher.itemFailed(tag, "Result was null");
    }
}
