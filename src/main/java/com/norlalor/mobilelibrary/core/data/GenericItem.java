/*
 * Base for single fetched items that carry a string id and an optional server position, which are
 * saved to and restored from an Android Bundle. fetch and refetch read the URI and token from the
 * state Bundle; both come from overridable methods. When both are present, they start a
 * FetchBundleBackgroundTask that reports to an ItemFetchListener; otherwise they tell the fetcher
 * the item succeeded straight away. The running task is kept in fetchTask, which cancelTasks and
 * isTaskFinished read. Items order by server position, and their search text joins the subclass's
 * searchable attributes.
 */
package com.norlalor.mobilelibrary.core.data;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.norlalor.core.data.Ormable;
import com.norlalor.mobilelibrary.core.FetchBundleBackgroundTask;
import com.norlalor.mobilelibrary.core.data.interfaces.Bundleable;
import com.norlalor.mobilelibrary.core.data.interfaces.Idable;
import com.norlalor.mobilelibrary.core.data.interfaces.Searchable;
import com.norlalor.mobilelibrary.core.data.interfaces.Tokenable;
import com.norlalor.mobilelibrary.interfaces.Fetchable;
import com.norlalor.mobilelibrary.interfaces.ItemFetcher;
import com.norlalor.mobilelibrary.interfaces.URIable;
import com.norlalor.mobilelibrary.listeners.ItemFetchListener;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedList;

public abstract class GenericItem
    implements Ormable,
               ServerOrderable,
               Bundleable,
               Idable,
               Searchable,
               Tokenable,
               Fetchable,
               URIable,
               Comparable<GenericItem>
{

    /**
     * Jackson maps this as "id", and it is stored in the Bundle as "GenericItem:id"; isValid and
     * getUID both read it.
     */
    @JsonProperty("id")
    protected String id;
    /**
     * Stays null until set or restored; toBundle leaves the key out while it is null.
     */
    private Integer serverPosition;

    @Override
    public GenericItem fromBundle(Bundle b)
    {
        // Bundle.getInt returns 0 when the key is absent, so a bundle written with a null position
        // restores as 0, not null.
        serverPosition = b.getInt("norlalor:position");
        id = b.getString("GenericItem:id");
        return this;
    }

    @Override
    public Bundle toBundle()
    {
        Bundle b = new Bundle();
        if (serverPosition != null)
        {
            b.putInt("norlalor:position", serverPosition);
        }
        b.putString("GenericItem:id", id);
        return b;
    }

    /**
     * A null bundle leaves id and position null. fromBundle is overridable and runs here, before
     * any subclass field initializers.
     */
    public GenericItem(Bundle b)
    {
        if(b != null)
        {
            fromBundle(b);
        }
    }
    public GenericItem() {}

    @Override
    public String getId()
    {
        return id;
    }

    @Override
    public void setId(String i)
    {
        id=i;
    }

    public boolean isValid()
    {
        // Only a null id is invalid; an empty string counts as valid.
        return (getId() != null);
    }

    @Override
    public String getURI(Bundle state)
    {
        // A null URI sends fetch and refetch down the immediate-success path, so subclasses that
        // need network data override this.
        return null;
    }

    /**
     * Holds the latest task started by fetch or refetch; only the paths with both URI and token
     * replace it.
     */
    private FetchBundleBackgroundTask fetchTask = null;

    @Override
    public void fetch(Bundle state, ItemFetcher prefetcher)
    {
        // A null state, like a missing token or URI, counts as fetched at once.
        if(state != null)
        {
            String authToken = getToken(state);
            String url = getURI(state);

            // The token must be non-empty, so "" is treated like a missing token and the item
            // succeeds without a request.
            if(url != null && authToken != null && authToken.length() > 0)
            {
                ItemFetchListener navi = new ItemFetchListener(this, prefetcher);
                fetchTask = new FetchBundleBackgroundTask(navi, true, prefetcher.getFetchCache());
                // The invalidation time comes from getInvalidationTime, 0 by default; refetch
                // passes a fixed 0 whatever a subclass returns.
                fetchTask.run(url, authToken, prefetcher.getFetchCache(), getInvalidationTime());
            }
            else
            {
                prefetcher.itemSucceeded(this, this);
            }
        }
        else
        {
            prefetcher.itemSucceeded(this, this);
        }
    }

    /**
     * Subclasses override this to change the value fetch passes to the task.
     */
    protected long getInvalidationTime()
    {
        return 0L;
    }

    @Override
    public void refetch(Bundle state, ItemFetcher prefetcher)
    {
        if(state != null)
        {
            String authToken = getToken(state);
            String url = getURI(state);

            if(url != null && authToken != null && authToken.length() > 0)
            {
                ItemFetchListener navi = new ItemFetchListener(this, prefetcher);
                fetchTask = new FetchBundleBackgroundTask(navi, true, prefetcher.getFetchCache());
                // This fixed 0 is the only difference from fetch.
                fetchTask.run(url, authToken, prefetcher.getFetchCache(), 0);
            }
            else
            {
                prefetcher.itemSucceeded(this, this);
            }
        }
        else
        {
            prefetcher.itemSucceeded(this, this);
        }
    }

    public void invalidate(Bundle b, Context c)
    {
        if(c != null)
        {
            try
            {
                // getCanonicalPath can throw IOException; the error is logged and
                // invalidate(Bundle, String) is not called.
                String cachePath = c.getCacheDir().getCanonicalPath();
                invalidate(b, cachePath);
            }
            catch (IOException e)
            {
                Log.e("GenericItem", "Generic Item List failed to find cache when invalidating", e);
            }
        }
    }

    @Override
    public void invalidate(Bundle b, String path)
    {
        // The base version only logs a warning and removes nothing.
        Log.w("GenericItem", "invalidate called on a class (" + toString() + ") that does not support it, was this intentional?");
    }

    @Override
    public Collection<Fetchable> fetchChildren()
    {
        // A new empty list on each call: single items have no fetch children.
        return new LinkedList<Fetchable>();
    }

    @Override
    public void cancelTasks()
    {
        if(fetchTask != null)
        {
            fetchTask.cancel(true);
        }
        // Clearing the field makes isTaskFinished report true afterwards.
        fetchTask = null;
    }

    @Override
    public int estimateSize()
    {
        return 1;
    }

    @Override
    public int compareTo(GenericItem another)
    {
        // Both positions must be set before comparing; for example, positions 2 and 5 give a
        // negative result, so the item at 2 sorts first.
        return Integer.valueOf(serverPosition).compareTo(another.serverPosition);
    }

    @JsonIgnore
    @Override
    public boolean isTaskFinished()
    {
        // True when no task was ever started, which includes the immediate-success paths of fetch
        // and refetch.
        return (fetchTask == null || fetchTask.isFinished());
    }

    @Override
    public String getSearchString()
    {
        StringBuilder bob = new StringBuilder();
        // For attributes "Red" and "Car", the result is "red car " with a trailing space.
        for(String s : getSearchableAttributes())
        {
            bob.append(s);
            bob.append(" ");
        }
        return bob.toString().toLowerCase();
    }

    public String getUID()
    {
        // Class name, a dot, then the id; a null id gives a string ending in ".null".
        return getClass().getName() + "."+getId();
    }

    @Override
    public Integer getServerPosition()
    {
        return serverPosition;
    }

    @Override
    public void setServerPosition(int position)
    {
        this.serverPosition = position;
    }

    /**
     * With the null default, fetch and refetch take the immediate-success path unless a subclass
     * supplies a token here.
     */
    @Override
    public String getToken(Bundle bundle)
    {
        // Subclasses override to supply the auth token
        return null;
    }
}
