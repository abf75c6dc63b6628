/*
 * Base for fetch callbacks whose raw result must be converted. Complete passes a non-null result
 * to the subclass's parseResult and reports success under the stored tag only if parseResult
 * returns non-null; otherwise it reports failure with a fixed message. Errors are logged and
 * reported as failures, and begin does nothing.
 */
package com.norlalor.mobilelibrary.listeners;

import android.util.Log;

import com.norlalor.mobilelibrary.interfaces.Fetchable;
import com.norlalor.mobilelibrary.interfaces.ItemFetcher;

public abstract class GenericItemFetchListener implements BackgroundTaskListener<Object> {
    private final ItemFetcher prefetcher;
    protected Fetchable fetchable;
    private final Object tag;

    public GenericItemFetchListener(Object tag, Fetchable item, ItemFetcher prefetcher) {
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
        Log.v(this.getClass().getSimpleName(), fetchable.getClass().getSimpleName() + " : " + text);
    }

    @Override
    public void error(int id, Throwable error, String errorMessage) {
        StackTraceElement[] trace = null;
        // A null error throws NullPointerException here. It is caught, so the message is still
        // logged, without a stack frame, and the failure is still reported.
        try{
            trace = error.getStackTrace();
        }catch(NullPointerException exp){

        }
        if(trace != null && trace.length > 0) {

            Log.v(this.getClass().getSimpleName(), errorMessage + trace[0]);
        }else
            Log.v(this.getClass().getSimpleName(), errorMessage);
        prefetcher.itemFailed(tag, errorMessage);
    }

    @Override
    public void complete(Object result) {
        if(result != null) {
            // The value from parseResult replaces the item from the constructor, even when that
            // value is null.
            fetchable = parseResult(result);
            if(fetchable != null)
                prefetcher.itemSucceeded(tag, fetchable);
            else
                prefetcher.itemFailed(tag, "Could not parse result");
        }else
            prefetcher.itemFailed(tag, "result was null");
    }

    /**
     * Converts the fetched result into a Fetchable, or returns null if it cannot be parsed.
     */
    protected abstract Fetchable parseResult(Object result);
}
