package com.norlalor.mobilelibrary.core;

import com.norlalor.mobilelibrary.listeners.BackgroundTaskListener;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Abstract Description for a Task that fetches a String from a server.
 * 
 *
 * @param <ResultType> The type of object your JSON should be returning.  
 */
public abstract class FetchStringBackgroundTask<ResultType> extends FetchBackgroundTask<ResultType> {

	/**
	 * Creates a new Task
	 * 
	 * @param listener Listener to get status reports from.
	 * @param online Should the connection be online or offline (using cache)
	 * @param directory The root directory of the cache
	 */
	public FetchStringBackgroundTask(BackgroundTaskListener<ResultType> listener, boolean online, String directory) {
		super(listener, online, directory);
	}

    /**
     * Reads the whole response into one String and hands it to the String overload.
     */
    @Override
    public ResultType parseResult(InputStream in) {
        Reader reader = new InputStreamReader(in);
        String result = parseResultToString(reader);
        return parseResult(result);
    }

    /**
     * Receives the full response body as text and converts it to the result type.
     */
    public abstract ResultType parseResult(String string);
}
