/*
 * Fetchable wrapper for one image URL that downloads through FetchImageBackgroundTask and reports
 * to the fetcher through a PrefetchImageListener. fetch and refetch do the same work and ignore
 * the state Bundle. The URL is fixed when the object is built, and the last task is kept for
 * cancelTasks and isTaskFinished.
 */
package com.norlalor.mobilelibrary.core.data;

import android.os.Bundle;

import com.norlalor.mobilelibrary.core.FetchImageBackgroundTask;
import com.norlalor.mobilelibrary.interfaces.Fetchable;
import com.norlalor.mobilelibrary.interfaces.ItemFetcher;
import com.norlalor.mobilelibrary.listeners.PrefetchImageListener;

import java.util.Collection;

public class Image
    implements Fetchable
{

    private FetchImageBackgroundTask fetchThumbTask;
    private final String url;

    public Image(String url)
    {
        this.url = url;
    }

    @Override
    public void fetch(Bundle state, ItemFetcher fetcher)
    {
        PrefetchImageListener navi = new PrefetchImageListener(this, fetcher);
        fetchThumbTask = new FetchImageBackgroundTask(navi);
        // Only the URL and the fetcher's cache are passed; the state is not used.
        fetchThumbTask.run(url, fetcher.getFetchCache());
    }

    @Override
    public void refetch(Bundle state, ItemFetcher fetcher)
    {
        PrefetchImageListener navi = new PrefetchImageListener(this, fetcher);
        fetchThumbTask = new FetchImageBackgroundTask(navi);
        fetchThumbTask.run(url, fetcher.getFetchCache());
    }

    @Override
    public Collection<Fetchable> fetchChildren()
    {
        // Returns null: an image has no fetch children.
        return null;
    }

    @Override
    public void cancelTasks()
    {
        if(fetchThumbTask != null)
        {
            // The field is not cleared afterwards, so isTaskFinished then reports the cancelled
            // task's own isFinished.
            fetchThumbTask.cancel(true);
        }
    }
    @Override
    public boolean isTaskFinished()
    {
        return (fetchThumbTask == null || fetchThumbTask.isFinished());
    }

    @Override
    public int estimateSize()
    {
        return 1;
    }

    public String getURL()
    {
        return url;
    }
}
