package com.norlalor.mobilelibrary.core;

import com.norlalor.mobilelibrary.listeners.BackgroundTaskListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only use if you know what you are doing... Kinda defaulting away your problem here
 *
 * Best to use an actual Type that will be backed by your JSON.
 *
 * @see FetchJSONAsObjectBackgroundTask
 */
@Deprecated
public class FetchJSONStringBackgroundTask extends FetchStringBackgroundTask<String> {
	
	/**
	 * Creates a new Task
	 * 
	 * @param listener Listener to get status reports from.
	 * @param online Should the connection be online or offline (using cache)
	 * @param directory The root directory of the cache
	 */
	public FetchJSONStringBackgroundTask(BackgroundTaskListener<String> listener, boolean online, String directory) {
		super(listener, online, directory);
	}

	/**
	 * Hmmm this is annoying but since there is no General Base class for either of JSONArray or JSONObject
	 * So I have to do some weird hack to validate things.
	 *
	 */
	@Override
	public String parseResult(String result) {
		// The text is valid if it parses as either a JSON object or a JSON array. Only when both
		// fail is an error reported, with the object-parse exception, and the cache invalidated.
		Object tmp = null;
		try {
			tmp = new JSONObject(result);
		} catch (JSONException e1) {
			try {
				tmp = new JSONArray(result);
			} catch (JSONException e2) {
				error(11244, e1, "Invalid JSON");
			}
		}
		
		if (tmp == null){
			invalidateCache();
		}
		
		// The raw text is returned unchanged even when it is not valid JSON.
		return result;
	}
}
