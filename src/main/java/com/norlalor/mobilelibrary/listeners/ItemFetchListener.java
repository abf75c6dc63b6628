package com.norlalor.mobilelibrary.listeners;

import android.os.Bundle;
import android.util.Log;

import com.norlalor.mobilelibrary.core.data.interfaces.Bundleable;
import com.norlalor.mobilelibrary.interfaces.Fetchable;
import com.norlalor.mobilelibrary.interfaces.ItemFetcher;

/**
 * When an item is fetched, this class will handle progress, success, and failure.
 * If the item is bundleable, it will use the fromBundle method to populate its data.
 * Otherwise, if the result is itself Fetchable, it is returned as the fetched item.
 */
public class ItemFetchListener extends GenericItemFetchListener {
    @SuppressWarnings("unused")
    public ItemFetchListener(Fetchable item, ItemFetcher prefetcher) {
        // The item doubles as the tag, so the fetcher learns which item finished.
        super(item, item, prefetcher);
    }

    @Override
    protected Fetchable parseResult(Object result) {
        // A Bundle result is loaded into the held instance. The same instance is returned, as it
        // is for any unrecognised result.
        if(fetchable instanceof Bundleable && result instanceof Bundle) {
            ((Bundleable)fetchable).fromBundle((Bundle)result);
        }else if(result instanceof Fetchable){
            return (Fetchable)result;
        }else
            Log.w("ItemFetchListener", "Received an item that we don't know how to parse. Note that we might need to get it's data into the correct item instance!");
        return fetchable;
    }
}
