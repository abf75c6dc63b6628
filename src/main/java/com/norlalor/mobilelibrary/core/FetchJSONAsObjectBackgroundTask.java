package com.norlalor.mobilelibrary.core;

import com.norlalor.mobilelibrary.listeners.BackgroundTaskListener;
import com.norlalor.mobilelibrary.util.BundleHelper;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Array;

/**
 * An implementation of FetchBackgroundTask for returning Java Objects.
 *
 * @param <ResultType> The type of Java Object.
 */
public class FetchJSONAsObjectBackgroundTask<ResultType> extends FetchBackgroundTask<ResultType> {

    /**
     * Creates a new Task
     *
     * @param listener  Listener to get status reports from.
     * @param online    Should the connection be online or offline (using cache)
     * @param directory The root directory of the cache
     */
    public FetchJSONAsObjectBackgroundTask(BackgroundTaskListener<ResultType> listener, boolean online, String directory, Class<? extends ResultType> aClazz) {
        super(listener, online, directory);
        clazz = aClazz;
    }

    private final Class<? extends ResultType> clazz;

    @Override
    public ResultType parseResult(InputStream in) {
        Reader reader = new InputStreamReader(in);
        ResultType aResult = null;
        try {
            String json = parseResultToString(reader);

            // The body is first read as a single object of clazz.
            aResult = BundleHelper.readValue(json, clazz);
            if (aResult == null) {
                // If that fails, a JSON array of clazz is accepted, and its first element becomes
                // the result; an empty array gives null.
                Object objs = BundleHelper.readValue(json, Array.newInstance(clazz, 0).getClass());
                if (objs == null) {
                    // Neither form could be read, so the cached response is invalidated and null
                    // is returned.
                    invalidateCache();
                } else if (Array.getLength(objs) > 0) {
                    aResult = (ResultType) Array.get(objs, 0);
                }
            }
        } catch (final OutOfMemoryError e) {
            // Running out of memory is reported, and null is returned instead of propagating the
            // error.
            error(e, e.getLocalizedMessage(), 0);
            aResult = null;
        }
        return aResult;
    }
}
