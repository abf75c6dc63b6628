/*
 * Base for items that Jackson maps and that are fetched as JSON into an object of the item's own
 * runtime class. Each fetch entry point ends in runTask(String, String, ItemFetcher, long), which
 * starts a FetchJSONAsObjectBackgroundTask reporting to a FetchableItemFetchListener. The task is
 * kept in fetchTask for cancelTasks and isTaskFinished. The Bundle-based calls take the URI and
 * token from the state, the others take them as arguments, and subclasses supply
 * getInvalidationTime and, for the Bundle path, getURI.
 */
package com.norlalor.mobilelibrary.core.data;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.norlalor.mobilelibrary.core.FetchJSONAsObjectBackgroundTask;
import com.norlalor.mobilelibrary.core.data.interfaces.Idable;
import com.norlalor.mobilelibrary.core.data.interfaces.Jacksonable;
import com.norlalor.mobilelibrary.core.data.interfaces.Searchable;
import com.norlalor.mobilelibrary.core.data.interfaces.Tokenable;
import com.norlalor.mobilelibrary.interfaces.Fetchable;
import com.norlalor.mobilelibrary.interfaces.ItemFetcher;
import com.norlalor.mobilelibrary.interfaces.URIable;
import com.norlalor.mobilelibrary.listeners.FetchableItemFetchListener;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedList;

/**
 * With field, getter and is-getter auto-detection turned off, Jackson maps only members that carry
 * their own annotations.
 */
@JsonAutoDetect(   fieldVisibility = JsonAutoDetect.Visibility.NONE,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE
)
public abstract class GenericJSONItem
    implements Idable,
               Jacksonable,
               Searchable,
               Tokenable,
               Fetchable,
               URIable,
               Comparable<GenericJSONItem>
{

    /**
     * Replaced each time runTask gets a non-null URL.
     */
    private FetchJSONAsObjectBackgroundTask<GenericJSONItem> fetchTask;

    @Override
    public boolean isTaskFinished()
    {
        // True before any task has started.
        return (fetchTask == null || fetchTask.isFinished());
    }

    @Override
    public void fetch(Bundle state, ItemFetcher fetcher)
    {
        runTask(state, fetcher, getInvalidationTime());
    }

    @Override
    public void refetch(Bundle state, ItemFetcher fetcher)
    {
        // refetch differs from fetch only by passing 0.
        runTask(state, fetcher, 0);
    }

    protected abstract long getInvalidationTime();

    public void fetch(ItemFetcher fetcher, String url)
    {
        // Starts the request with a null token.
        runTask(url, null, fetcher, getInvalidationTime());
    }

    public void fetch(ItemFetcher fetcher, String url, String token)
    {
        runTask(url, token, fetcher, getInvalidationTime());
    }

    public void fetchCached(ItemFetcher fetcher, String url, String token)
    {
        // Passes 0, like refetch, instead of getInvalidationTime.
        runTask(url, token, fetcher, 0);
    }

    public void runTask(Bundle state, ItemFetcher fetcher, long invalidationTime)
    {
        // A null state fails at once; a null URI does nothing, and the fetcher is never told.
        if(state != null)
        {
            String url = getURI(state);
            // The token may be null or absent and is passed on unchanged.
            String authToken = getToken(state);

            if(url != null)
            {
                runTask(url, authToken, fetcher, invalidationTime);
            }
        }
        else
        {
            fetcher.itemFailed(this, "No state");
        }
    }

    public void runTask(String url, String token, ItemFetcher fetcher, long invalidationTime)
    {
        // A null URL starts nothing, leaves fetchTask holding any earlier task, and does not
        // notify the fetcher.
        if(url != null)
        {
            FetchableItemFetchListener<GenericJSONItem> navi = new FetchableItemFetchListener<GenericJSONItem>(this, this, fetcher);
            // The task is given the runtime subclass, through an unchecked cast, rather than
            // GenericJSONItem itself.
            fetchTask = new FetchJSONAsObjectBackgroundTask<GenericJSONItem>(navi, fetcher.getOnline(), fetcher.getFetchCache(), (Class<GenericJSONItem>)getClass());
            fetchTask.run(url, token, fetcher.getFetchCache(), invalidationTime);
        }
    }

    public void invalidate(Bundle b, Context c)
    {
        if(c != null)
        {
            try
            {
                // If getCanonicalPath throws IOException, the error is only logged and
                // invalidate(Bundle, String) is skipped.
                String cachePath = c.getCacheDir().getCanonicalPath();
                invalidate(b, cachePath);
            }
            catch (IOException e)
            {
                Log.e("GenericJsonItem", "Generic Item List failed to find cache when invalidating" ,e);
            }
        }
    }

    @Override
    public void invalidate(Bundle b, String path)
    {
        Log.w("GenericJsonItem", "invalidate called on a class (" + toString() + ") that does not support it, was this intentional?");
    }

    @Override
    public String getURI(Bundle state)
    {
        // Returning null here makes runTask(Bundle, ...) start nothing unless a subclass overrides
        // this method.
        Log.w(getClass().getSimpleName(), "getURI called for a class which doesn't implement it, is that intentional?");
        return null;
    }

    @Override
    public Collection<Fetchable> fetchChildren()
    {
        return new LinkedList<Fetchable>();
    }

    @Override
    public void cancelTasks()
    {
        if(fetchTask != null)
        {
            fetchTask.cancel(true);
        }
        fetchTask = null;
    }

    @Override
    public int estimateSize()
    {
        return 1;
    }

    public String getUID()
    {
        return getClass().getName() + "." + getId();
    }

    @Override
    public String[] getSearchableAttributes()
    {
        // An empty array, so the default getSearchString returns "".
        return new String[0];
    }

    @Override
    public String getSearchString()
    {
        StringBuilder bob = new StringBuilder();
        for(String s : getSearchableAttributes())
        {
            bob.append(s);
            bob.append(" ");
        }
        return bob.toString().toLowerCase();
    }

    @Override
    public int compareTo(GenericJSONItem genericJSONItem)
    {
        // Uses string order of ids, so "10" sorts before "9"; both ids must be non-null.
        return getId().compareTo(genericJSONItem.getId());
    }

    @Override
    public String getToken(Bundle state)
    {
        // state must be non-null; runTask(Bundle, ...) checks this before calling.
        return state.getString("authToken");
    }
}
