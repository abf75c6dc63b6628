/*
 * Base for lists of fetchable, id-bearing items that are fetched as one unit. The list is a Vector
 * of its elements, and it also hands them out as fetch children and adds up their size estimates.
 * Only the list's own server position goes into its Bundle, while toBundle renumbers the elements'
 * positions by index. fetch turns into refetch when usesCache is false; otherwise it needs only a
 * URI, while refetch needs a URI and a non-empty token. Both build their task through
 * getNewFetchTask and start it through runFetchTask, so subclasses can swap either step, and the
 * task is kept for cancelTasks and isTaskFinished.
 */
package com.norlalor.mobilelibrary.core.data;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.norlalor.mobilelibrary.core.FetchBundleBackgroundTask;
import com.norlalor.mobilelibrary.core.data.interfaces.Bundleable;
import com.norlalor.mobilelibrary.core.data.interfaces.Idable;
import com.norlalor.mobilelibrary.core.data.interfaces.Tokenable;
import com.norlalor.mobilelibrary.interfaces.Fetchable;
import com.norlalor.mobilelibrary.interfaces.ItemFetcher;
import com.norlalor.mobilelibrary.interfaces.URIable;
import com.norlalor.mobilelibrary.listeners.ItemFetchListener;
import com.norlalor.mobilelibrary.util.BackgroundTask;
import com.norlalor.mobilelibrary.util.BundleHelper;
import com.norlalor.mobilelibrary.util.interfaces.Selectable;

import java.io.IOException;
import java.util.Collection;
import java.util.Vector;

public abstract class GenericItemList<Item extends Fetchable & Idable>
        extends Vector<Item>
        implements ServerOrderable,
                   Bundleable,
                   Tokenable,
                   Fetchable,
                   URIable,
                   Selectable<Item>,
                   Comparable<GenericItemList>
{
    private Integer serverPosition;

    /**
     * The size as a decimal string, for example "3" for three elements and "0" when empty.
     */
    public String getCount()
    {
        return "" + size();
    }

    /**
     * A null bundle leaves the position null; fromBundle runs before any subclass field
     * initializers.
     */
    public GenericItemList(Bundle b)
    {
        if(b != null)
        {
            fromBundle(b);
        }
    }

    @Override
    public GenericItemList<Item> fromBundle(Bundle bundle)
    {
        // Bundle.getInt gives 0 when the key is absent, so the position is never null after this
        // call.
        serverPosition = bundle.getInt("norlalor:position");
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

        //ensure all children have a server position matching their index in this list
        for(Item i : this)
        {
            // Only ServerOrderable elements are renumbered. indexOf returns the first equal
            // element's index, so equal duplicates get the same position.
            if(i instanceof ServerOrderable)
            {
                ((ServerOrderable)i).setServerPosition(indexOf(i));
            }
        }
        // The returned bundle holds only the list's position; the loop above changes the elements
        // in place.
        return b;
    }

    public GenericItemList() {}

    @Override
    public String getURI(Bundle state)
    {
        // A null URI makes both fetch paths report success without starting a task.
        return null;
    }

    public void invalidate(Bundle b, Context c)
    {
        if(c != null)
        {
            try
            {
                // If getCanonicalPath throws, the error is logged and printed, and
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

    /**
     * Typed as BackgroundTask so that getNewFetchTask may return any task type; it holds the task
     * from the latest fetch or refetch that started one.
     */
    private BackgroundTask fetchTask;

    @Override
    public void fetch(Bundle state, ItemFetcher fetcher)
    {
        if(!usesCache())
        {
            // Lists that are not cached go through refetch, including its token check.
            refetch(state, fetcher);
        }
        else
        {
            if (state != null)
            {
                String authToken = getToken(state);
                String url = getURI(state);

                // Unlike refetch, only the URI is checked here, so a null or empty token still
                // starts the task. runFetchTask reads the token again itself.
                if (url != null)
                {
                    ItemFetchListener navi = new ItemFetchListener(this, fetcher);
                    fetchTask = getNewFetchTask(navi, fetcher.getOnline(), fetcher.getFetchCache());
                    // The long invalidation time is narrowed to int before use.
                    runFetchTask(fetchTask, state, fetcher, (int) getInvalidationTime());
                } else
                {
                    fetcher.itemSucceeded(this, this);
                }
            }
            else
            {
                fetcher.itemSucceeded(this, this);
            }
        }
    }

    @Override
    public void refetch(Bundle state, ItemFetcher fetcher)
    {
        if(state != null)
        {
            String authToken = getToken(state);
            String url = getURI(state);

            // The token must be non-empty, so "" falls through to immediate success.
            if(url != null && authToken != null && authToken.length() > 0)
            {
                ItemFetchListener navi = new ItemFetchListener(this, fetcher);
                fetchTask = getNewFetchTask(navi, fetcher.getOnline(), fetcher.getFetchCache());
                // Passing 0 instead of getInvalidationTime is what sets refetch apart from fetch.
                runFetchTask(fetchTask, state, fetcher, 0);
            }
            else
            {
                fetcher.itemSucceeded(this, this);
            }
        }
        else
        {
            fetcher.itemSucceeded(this, this);
        }
    }

    /***
     * Starts the given task with this list's URI and token from the state
     */
    protected void runFetchTask(BackgroundTask task, Bundle state, ItemFetcher fetcher, int invalidation_time)
    {
        // The URI and token are read again from the state instead of being passed in, so an
        // override can change what the task receives.
        task.run(getURI(state), getToken(state), fetcher.getFetchCache(), invalidation_time);
    }


    /**
     * can be overridden to supply a custom fetch task
     */
    protected BackgroundTask getNewFetchTask(ItemFetchListener navi, boolean online, String fetchCache)
    {
        return new FetchBundleBackgroundTask(navi, online, fetchCache);
    }

    protected long getInvalidationTime()
    {
        // Narrowed to int by fetch when it is passed to runFetchTask.
        return BundleHelper.DEFAULT_INVALIDATION_TIME;
    }

    @Override
    public Collection<Fetchable> fetchChildren()
    {
        // A new Vector on each call, so adding to it or removing from it does not change this
        // list.
        Vector<Fetchable> items = new Vector<Fetchable>();
        for(Item item: this)
        {
            items.add(item);
        }
        return items;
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
        int count = 0;
        for(Item child: this)
        {
            // For example, three single items each giving 1 sum to 3, an empty list gives 0, and
            // nested lists contribute their own sums.
            count += child.estimateSize();
        }
        return count;
    }

    @Override
    public boolean isTaskFinished()
    {
        // False when no task exists, unlike GenericItem, so a list whose fetch took the
        // immediate-success path still reports unfinished.
        return (fetchTask != null && fetchTask.isFinished());
    }

    @Override
    public int compareTo(GenericItemList another)
    {
        // Lists without a position sort first: a set position against a null one gives 1, and two
        // nulls compare equal.
        if(serverPosition != null && another.serverPosition != null)
        {
            return Integer.valueOf(serverPosition).compareTo(another.serverPosition);
        }
        if(serverPosition != null)
        {
            return 1;
        }
        else if(another.serverPosition != null)
        {
            return -1;
        }
        else
        {
            return 0;
        }
    }

    @Override
    public Integer getServerPosition()
    {
        return serverPosition;
    }

    /**
     * Override to turn off local caching. use {@link #refetch(Bundle, ItemFetcher)} for forcing refetch for non-cached lists.
     */
    public boolean usesCache()
    {
        // Returning false makes fetch go through refetch, with its token requirement and a 0
        // invalidation time.
        return true;
    }

    @Override
    public void setServerPosition(int position)
    {
        this.serverPosition = position;
    }

    /**
     * Base case, reads the auth token from the bundle;
     * override if your class takes its token from elsewhere
     */
    @Override
    public String getToken(Bundle bundle)
    {
        // A null bundle or a missing key gives null. That makes refetch succeed at once, but it
        // does not stop fetch, which checks only the URI.
        return bundle != null && bundle.containsKey("authToken")?bundle.getString("authToken"):null;
    }

    @Override
    public Item selectById(Item selected)
    {
        // Returns the matching element; returns null when selected is null or no id matches.
        for(Item item: this)
        {
            //if we have selected a valid event already, we know it is in the new list
            if(selected != null && item != null)
            {
                // selected needs a non-null id once the list holds a non-null element.
                if(selected.getId().equals(item.getId()))
                {
                    return item;
                }
            }
        }
        return null;
    }
    public BackgroundTask getFetchTask()
    {
        // Null before any task has started and after cancelTasks.
        return fetchTask;
    }

}
