/*
 * Base for lists of GenericJSONItem that Jackson maps and that are fetched as one JSON document
 * into an object of the list's runtime class. fetch and refetch differ only in invalidation time,
 * and both go through runTask. runTask builds a FetchJSONAsObjectBackgroundTask with a
 * FetchableItemFetchListener and keeps it in fetchTask for cancelTasks and isTaskFinished. getURI
 * is not defined here, so each concrete subclass provides it.
 */
package com.norlalor.mobilelibrary.core.data;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.norlalor.mobilelibrary.core.FetchBackgroundTask;
import com.norlalor.mobilelibrary.core.FetchJSONAsObjectBackgroundTask;
import com.norlalor.mobilelibrary.core.data.interfaces.Jacksonable;
import com.norlalor.mobilelibrary.core.data.interfaces.Tokenable;
import com.norlalor.mobilelibrary.interfaces.Fetchable;
import com.norlalor.mobilelibrary.interfaces.ItemFetcher;
import com.norlalor.mobilelibrary.interfaces.URIable;
import com.norlalor.mobilelibrary.listeners.FetchableItemFetchListener;
import com.norlalor.mobilelibrary.util.BundleHelper;
import com.norlalor.mobilelibrary.util.interfaces.Selectable;

import java.io.IOException;
import java.util.Collection;
import java.util.Vector;

public abstract class GenericJSONItemList<ItemType extends GenericJSONItem>
    extends Vector<ItemType>
    implements Jacksonable,
               Tokenable,
               Fetchable,
               URIable,
               Selectable<ItemType>
{

	public GenericJSONItemList()
	{
	}

	/**
	 * Protected, so subclasses can read or replace the task that cancelTasks and isTaskFinished
	 * use.
	 */
	protected FetchBackgroundTask<?> fetchTask;

    @Override
    public void fetch(Bundle state, ItemFetcher fetcher)
    {
        runTask(state, fetcher, getInvalidationTime());
    }

    @Override
    public void refetch(Bundle state, ItemFetcher fetcher)
    {
        runTask(state, fetcher, 0);
    }

    public void runTask(Bundle state, ItemFetcher fetcher, long invalidationTime)
    {
        if(state != null)
        {
            String authToken = getToken(state);
            // The URI is not checked for null here, unlike in GenericJSONItem, so the task is
            // started with whatever getURI returns.
            String url = getURI(state);

            FetchableItemFetchListener<GenericJSONItemList> navi = new FetchableItemFetchListener<GenericJSONItemList>(this, this, fetcher);
            // The task gets the list's runtime subclass through an unchecked cast.
            fetchTask = new FetchJSONAsObjectBackgroundTask<GenericJSONItemList>(navi, fetcher.getOnline(), fetcher.getFetchCache(), (Class<GenericJSONItemList>)getClass());
            fetchTask.run(url, authToken, fetcher.getFetchCache(), invalidationTime);
        }
        else
        {
            // A null state is reported to the fetcher as a failure with the message "No state".
            fetcher.itemFailed(this, "No state");
        }
    }

    protected long getInvalidationTime()
    {
        // fetch passes this value on; refetch passes 0 instead.
        return BundleHelper.DEFAULT_INVALIDATION_TIME;
    }



	@Override
	public Collection<Fetchable> fetchChildren()
	{
		// Returns null rather than a collection; GenericItemList returns its elements here
		// instead.
		return null;
	}

    @Override
    public void cancelTasks()
    {
        if(fetchTask != null)
        {
            fetchTask.cancel(true);
        }
        // Clearing the field makes isTaskFinished report true.
        fetchTask = null;
    }

    @Override
    public boolean isTaskFinished()
    {
        return (fetchTask == null || fetchTask.isFinished());
    }

    @Override
    public int estimateSize()
    {
        // The items' estimates added up, as GenericItemList gives them.
        int count = 0;
        for(ItemType child: this)
        {
            count += child.estimateSize();
        }
        return count;
    }


    @Override
    public String getToken(Bundle bundle)
    {

        // A null bundle gives "", while a bundle without the key gives null from Bundle.getString.
        return bundle == null ? "" : bundle.getString("authToken");
    }

    @Override
    public ItemType selectById(ItemType selected)
    {
        // Returns the matching element; returns null when selected is null or no id matches. selected
        // needs a non-null id.
        for(ItemType item: this)
        {
            if(selected != null && item != null)
            {
                if(selected.getId().equals(item.getId()))
                {
                    return item;
                }
            }
        }
        return null;
    }

    public void invalidate(Bundle b, Context c)
    {
        if(c != null)
        {
            try
            {
                // If getCanonicalPath throws IOException, the error is logged and printed and
                // invalidate(Bundle, String) is skipped.
                String cachePath = c.getCacheDir().getCanonicalPath();
                invalidate(b, cachePath);
            }
            catch (IOException e)
            {
                Log.e("GenericItemList", "Generic Item List failed to find cache when invalidating" ,e);
                e.printStackTrace();
            }
        }
    }

    @Override
    public void invalidate(Bundle b, String path)
    {
        Log.w("GenericItemList", "invalidate called on a class (" + this.getClass().getSimpleName() + ") that does not support it, was this intentional?");
    }
}
