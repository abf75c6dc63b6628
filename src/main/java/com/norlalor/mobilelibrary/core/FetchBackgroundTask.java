/*
 * Base for tasks that get a response body, either from a file cache or over HTTP, and hand it to
 * the subclass's parseResult. doExecute works out whether a cached copy may be used, fetchResult
 * picks cache or network, and then the stream and connection are closed. A private isValid flag is
 * shared by these steps: once invalidate() clears it, checkHttpStatus, getInputStreamAndWriteCache
 * and useCachedCopy do nothing, so a failed step ends with a null stream. When the task is
 * offline, only a non-empty cache file can supply a result.
 */
package com.norlalor.mobilelibrary.core;

import android.os.NetworkOnMainThreadException;
import android.util.Log;

import com.norlalor.mobilelibrary.listeners.BackgroundTaskListener;
import com.norlalor.mobilelibrary.util.BackgroundTask;
import com.norlalor.mobilelibrary.util.CacheMachine;
import com.norlalor.mobilelibrary.util.ImageHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Scanner;

/**
 * Abstract base class for fetch tasks
 */
public abstract class FetchBackgroundTask<ResultType> extends BackgroundTask<Object, ResultType> {
	
	/**
	 * Header key for authorization token
	 */
	protected static final String AUTHORIZATION = "Authorization";
	
    /**
     * Connection and stream are fields so that invalidate() and onCancelled can release them.
     */
    protected HttpURLConnection uc = null;
    protected InputStream in = null;
    protected boolean fetched = false;
    /**
     * Cleared only by invalidate() and never set back, so one failure disables the remaining fetch
     * steps for this task.
     */
    private boolean isValid = true;
    protected final String cacheDirectory;
    protected boolean online = true;
    protected CacheMachine cache = null;
    
    
    public FetchBackgroundTask(BackgroundTaskListener<ResultType> listener, Boolean online, String cacheDirectory) {
	super(listener);
	// A null flag counts as online.
	this.online = (online == null ? true : online); // default to true
	this.cacheDirectory = cacheDirectory;
    }
    
    /**
     * Called with a non-null stream, which doExecute closes and then disconnects afterwards, so
     * the body must be fully read before this returns.
     */
    public abstract ResultType parseResult(InputStream in);
    
    @Override
    protected ResultType doExecute(Object... args) {
	
	// args[0] is the path, which is also the cache key, and args[1] is an optional auth token.
	String path = (String) args[0];
	String authToken = (String) args[1];
	cache = cacheDirectory == null ? null : new CacheMachine(cacheDirectory, path);
    	// A cached copy stays allowed unless the task is online, args[3] is present and non-null,
    	// a cache exists, and needsInvalidation says the copy is older than the time in args[3].
    	// args[3] must print as a long, or Long.valueOf throws.
    	boolean useCachedCopy = true;
    	if (args.length >= 4 && this.online) {
    	    Object argument = args[3];
    	    if (argument != null && cache != null) {
		    if (!cache.needsInvalidation(Long.valueOf(argument.toString()))) {
		    	useCachedCopy = true;
		    } else {
		    	useCachedCopy = false;
		    }
    	    }
    	}
	ResultType result = null;
	
	progress("Initialized reader");

	// An empty token is passed on as null, so no Authorization header is sent.
	if (authToken != null && authToken.length() > 0) {
	    in = fetchResult(path, cache, online, useCachedCopy, authToken);
	} else {
	    in = fetchResult(path, cache, online, useCachedCopy, null);
	}	

	// Set whether or not a stream was obtained, so isFinished reports true from here on.
	fetched = true;
	
	if (in != null) {
	    result = parseResult(in);
	} else {
	    error(55621, new IllegalStateException("Could not get an input stream"), "Are you offline?");
	    // With no stream the task is cancelled and the result stays null.
	    cancel(true); // TODO, hack, are we right to kill it?
	}
	
	try {
	    if (in != null) {
		in.close();
	    }
	} catch (IOException e) {
	    error(92461, e, "Could not close connection");
	}
	
	if (uc != null) {
	    uc.disconnect();
	}
	return result;
    }

    protected void invalidateCache() {
	if (this.cache != null) {
	    this.cache.invalidate();
	}
    }

    protected String getLastUpdate() {
	return (this.cache != null
		? this.cache.getLastUpdate()
		: null);
    }

    
    @Override
    protected void onCancelled(ResultType result) {
	// Fields are set to null after closing so a later invalidate() does not close them a second
	// time. If the disconnect is refused on the main thread, only a warning is logged and uc stays
	// set.
	super.onCancelled();
	try {
	    if (in != null) {
		in.close();
		in = null;
	    }
	} catch (IOException e) {
	    e.printStackTrace();
	    error(92461, e, "Could not close connection");
	}
	if (uc != null) {
	    try {
		uc.disconnect();
		uc = null;
	    } catch (NetworkOnMainThreadException e) {
		Log.e("FetchBackgroundTask ", "WARNING: calling http disconnect on the main thread");
	    }
	}
    }
    
	public String parseResultToString(Reader reader) {
		// The \A delimiter matches only at the start of the input, so the whole reader comes back
		// as one token. Empty input gives "".
		Scanner s = new Scanner(new BufferedReader(reader)).useDelimiter("\\A"); // beginning of input boundary (\\A) starts at the next input (which is the beginning)
		return s.hasNext() ? s.next() : "";
	}

    @Override
    public boolean isFinished() {
	// Also true once doExecute has passed the fetch, even if the base task has not finished yet.
	return super.isFinished() || fetched; 
    }
    

    /**
     * Online, a usable cached copy is returned first. Otherwise a GET request is built, and the
     * Authorization header ("Token token=" plus the token) and the User-Agent are added only when
     * a token is given. The read timeout is 120 s, then the status is checked and the body is
     * read. Each step checks uc or isValid, so an earlier failure falls through to a null stream.
     * Offline, the cache file is returned if it is non-empty, and null otherwise.
     */
    protected InputStream fetchResult(String urlString, CacheMachine cache, Boolean online, boolean useCachedCopy, String authToken) {
    	
    	InputStream stream;
    	progress("Starting a fetch");
    	if (online) {
	    checkUrlStringValidity(urlString);
	    stream = useCachedCopy(useCachedCopy, cache);
	    if (stream == null) {
		URL url;
		try {
		    url = new URL(urlString);
		    uc = (HttpURLConnection) url.openConnection();
		} catch (IOException e2) {
		    e2.printStackTrace();
		    error(84021, e2, "Could not find server");
		    invalidate();
		}
		      
		try {
		    if (uc != null) {
		    	uc.setRequestMethod("GET");
		    }
		} catch (ProtocolException e1) {
		    e1.printStackTrace();
		    invalidate();
		}
		      
		if (uc != null && authToken != null && authToken.length() > 0) {
		    uc.addRequestProperty(AUTHORIZATION, "Token token=" + authToken);
		    uc.setRequestProperty("User-Agent", ImageHelper.getUserAgent());
		}
		      
		if (uc != null) {
		    uc.setReadTimeout(120000); //ms, 120s
		    uc.setDoOutput(false);
		}
		checkHttpStatus(uc);
		stream = getInputStreamAndWriteCache(uc, cache);
	    }
    	} else {
    		if (cache != null && cache.getFileLength() > 0) {
    			try {
    				progress("Returning cached value because offline");
	    			return new FileInputStream(cache.getFile());
	    		} catch (FileNotFoundException e) {
	    		}
    		}
    		progress("Returning null because offline and no cache was available");
    		stream = null;
    	}
	return stream;
    }
    
	/**
	 * Maps status codes as the download task does, but treats 401 like 403. A non-HTTP connection
	 * keeps 200 and passes. Does nothing once the task is invalid.
	 */
	protected void checkHttpStatus(URLConnection uc) {
		if (isValid) {
			int http_status = 200;
			try {
				if (uc instanceof HttpURLConnection) {
					http_status = ((HttpURLConnection)uc).getResponseCode();
				}
			} catch (IOException e) {
				if (e.getMessage() != null && e.getMessage().contains("authentication challenge")) {
					http_status = 403;
				} else {
					error(84021, e, "Could not find server");
					invalidate();
					return;
				}
			}
			
			if (http_status == 403 || http_status == 401) {
				error(83331, new IOException(), "Invalid username/password");
				invalidate();
			} else if (http_status/100==4 || http_status/100==1) {
				error(31112, new IOException(), "Could not connect to server");
				invalidate();
			} else if (http_status == 302) {
				error(33221, new IOException(), "Please update your application");
				invalidate();
			}
		} 
	}
    
    /**
     * With a cache, the response is written into it and, if the file is then non-empty, the cache
     * file is reopened and returned. On that path the connection is disconnected in the finally
     * block. If the write fails or leaves the file empty, the connection's own stream is returned.
     */
    private InputStream getInputStreamAndWriteCache(HttpURLConnection uc, CacheMachine cache) {
		InputStream in = null;
    	if (isValid) {
			try {
				in = uc.getInputStream();
			} catch (IOException e) {
				error(84021, e, "Could not retrieve data from server");
				e.printStackTrace();
				invalidate();
				return in;
			}
			if (cache != null) {
				progress("Attempting to write to file cache");
				try {
					cache.put(in);
					if (cache.getFileLength() > 0) {
						try {
							progress("Returning cached value because a new cache has been written");
							return new FileInputStream(cache.getFile());
						} catch (FileNotFoundException e) {
		    	    			
						} finally {
							uc.disconnect();
						}
					}
	    		} catch (IOException e) {
	    			Log.v("FetchBackgroundTask", "Could not save locally");
	    		}
	    	}
	    	progress("Returning raw value because no cache was available");
		}
		return in;
    }
    
	protected void checkUrlStringValidity(String urlString) {
		if (urlString == null || urlString.length() == 0) {
			Log.v("FetchBackgroundTask", "Got empty request");
			error(16121, new Exception(), "");
			invalidate();
		}
	}

    /**
     * Returns null unless the task is valid, caching is allowed, and a non-empty cache file
     * exists.
     */
    protected FileInputStream useCachedCopy(boolean useCachedCopy, CacheMachine cache) {
    	FileInputStream stream = null;
		if (isValid && useCachedCopy && cache != null && cache.getFileLength() > 0) {
		      try {
		    	  File cacheFile = cache.getFile();
		    	  if (cacheFile != null) {
		    		  progress("Returning cached value because usedCachedCopy is true");
		    		  stream = new FileInputStream(cacheFile);
		    	  }
		      } catch (FileNotFoundException e1) {
		    	  invalidate();
		      }
		}	
		return stream;
    }

	/**
	 * Cancels the task, marks it invalid, and releases the connection and the stream. The fields
	 * are set to null so later null checks skip them.
	 */
	protected void invalidate() {
		cancel(true);
		isValid = false;
		if (uc != null) {
			uc.disconnect();
			uc = null;
		}
		if (in != null) {
			try {
				in.close();
				in = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}
