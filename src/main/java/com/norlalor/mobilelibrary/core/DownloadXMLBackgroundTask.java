/*
 * Downloads a URL into a local file on a background task and returns the content type it settles
 * on. The URL is checked and unescaped, then the target file is created, a connection opened, its
 * status checked, and the body copied chunk by chunk with percentage progress. Any failure is
 * reported through error() and ends the task with null. The connection and both streams are kept
 * in fields so onCancelled can close whatever a cancelled run left open.
 */
package com.norlalor.mobilelibrary.core;

import android.util.Log;
import android.webkit.MimeTypeMap;

import com.norlalor.mobilelibrary.listeners.BackgroundTaskListener;
import com.norlalor.mobilelibrary.util.BackgroundTask;
import com.norlalor.mobilelibrary.util.stream.StreamOperator;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

public class DownloadXMLBackgroundTask extends BackgroundTask<Object, String> {
    
    private URLConnection uc = null;
    private BufferedInputStream in = null;
    private OutputStream out = null;
    
    
    public DownloadXMLBackgroundTask(BackgroundTaskListener<String> listener) {
	super(listener);
    }

    /**
     * Expects args[0] to be the URL string, args[1] the target File and args[2] the file name. The
     * content type comes from the first source that gives one: the response header if it contains
     * a '/', a guess from the URL name, a sniff of the stream's first bytes, and finally the file
     * name's extension.
     */
    @Override
    protected String doExecute(Object... args) {
	
	 // 0 is the url to download,
	 // 1 is the target file to write to,
	 // 2 is the filename, used to guess the mime type if none was found otherwise
	String uri = (String) args[0];
	File target = (File) args[1];
	String filename = (String) args[2];
	if (uri == null || uri.length() == 0){
	    Log.v("DLXMLBackgroundTask", "Got empty request");
	    error(16121, new Exception(), "");
	    return null;
	}
	// Turns XML-escaped ampersands back into plain ones, so "a?x=1&amp;y=2" becomes "a?x=1&y=2".
	uri = uri.replace("&amp;", "&");
	
	try {
	    // Parent directories are made first so the FileOutputStream can open; if the file already
	    // exists, createNewFile leaves it and the stream overwrites it.
	    target.getParentFile().mkdirs();
	    target.createNewFile();
	    out = new FileOutputStream(target);
	} catch (FileNotFoundException e) {
	    error(33332, e, "Could not open target file");
	    return null;
	} catch (IOException e) {
	    error(33336, e, "Could not create target file");
	    return null;
	}
	
	
	progress("Initialized reader");
	
	URL url;
	try {
	    url = new URL(uri);
	} catch (MalformedURLException e) {
	    error(51234, e, "Malformed URL exception in FBT");
	    e.printStackTrace();
	    return null;
	}
	
	
	try {
	    uc = url.openConnection();
	} catch (IOException e2) {
	    error(67421, e2, "Could not open connection");
	    return null;
	}
	
	
	// 5*60*1000 = 300000 ms, a five minute read timeout.
	uc.setReadTimeout(5*60*1000);
	
	
	progress("Connected");
	
    	// Starts at 200 so connections that are not HTTP skip the status checks below.
    	int http_status = 200;

	try {
	    if (uc instanceof HttpURLConnection)
	    	http_status = ((HttpURLConnection)uc).getResponseCode();
	    else if (uc instanceof HttpsURLConnection)
	    	http_status = ((HttpsURLConnection)uc).getResponseCode();
	} catch (IOException e) {
	    // A failure whose message mentions an authentication challenge is treated as a 403 instead
	    // of as an unreachable server.
	    if (e.getMessage() != null && e.getMessage().contains("authentication challenge")) {
		http_status = 403;
	    } else {
		error(84021, e, "Could not find server");
		return null;
	    }
	}

	// 403 is tested before the general 4xx case so it gets its own message. Integer division
	// groups the codes, for example 404/100 == 4 and 101/100 == 1. 5xx and 3xx codes other than
	// 302 fall through and the download goes on.
	if (http_status == 403) {
	    error(83331, new IOException(), "Invalid AWS Key or Signature");
	    return null;
	} else if (http_status/100==4 || http_status/100==1) {
	    error(31112, new IOException(), "Could not connect to server");
	    return null;
	} else if (http_status == 302) {
	    error(33221, new IOException(), "Please update your application");
	    return null;
	}
	
	
	String contentType = uc.getContentType();
		
	if (contentType == null || !contentType.contains("/"))
	    contentType = HttpURLConnection.guessContentTypeFromName(uri);	
	
	try {
	    in = new BufferedInputStream(uc.getInputStream());
	} catch (IOException e1) {
	    error(84021, e1, "Could not retrieve data from server");
	    e1.printStackTrace();
	    return null;
	}
	
	// Sniffing relies on mark and reset, which BufferedInputStream supports, so the bytes it peeks
	// at are still copied to the file afterwards.
	if (contentType == null) {
	    try {
		contentType = HttpURLConnection.guessContentTypeFromStream(in);
	    } catch (IOException e) {
		contentType = null;
	    }
	}
	
	int total = 0;
	// -1 when the length is unknown, and then no percentage is reported. With 512 of 2048 bytes
	// written, progress reports "25", a whole percentage as the listener reads it.
	int totalSize = uc.getContentLength();

	int n = 0;
	try {
	// The loop takes each return value as the size of one copied chunk and stops on -1.
	while ((n = StreamOperator.writeChunkInputToOutput(in, out)) != -1) {
		total += n;
		if (totalSize > 0)
		    progress(String.valueOf((int) (100f*total/(float)totalSize)));
	}
	} catch (IOException e) {
	    error(84021, e, "Could not retrieve data from server");
	    return null;
	}
	
	// The input is closed and the connection released before the output is flushed and closed. A
	// failure at any of these steps returns null even though the body was already copied.
	try {
	    in.close();
	    if (uc instanceof HttpURLConnection)
	    	((HttpURLConnection)uc).disconnect();
	    else if (uc instanceof HttpsURLConnection)
	    	((HttpsURLConnection)uc).disconnect();
	    out.flush();
	    out.close();
	} catch (IOException e) {
	    error(92461, e, "Could not close connection");
	    return null;
	}

	if (contentType == null) {
		// For "report.XML", lastIndexOf('.') is 6, so the extension is "XML" and the lookup uses
		// "xml". A name without a dot gives -1 + 1 = 0, so the whole name is used as the
		// extension.
		String extension = filename.substring(filename.lastIndexOf('.') + 1);
		contentType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
	}
	
	return contentType;
    }
 
    /**
     * Each field may still be null if the task was cancelled before it was set, hence the null
     * checks. Only HTTP connections are disconnected.
     */
    @Override
    protected void onCancelled(String result) {
	    try {
		if (in !=null)
		    in.close();
		
	    } catch (IOException e) {
		error(92461, e, "Could not close connection");
	    }
	if (uc instanceof HttpURLConnection)
	    ((HttpURLConnection)uc).disconnect();
	if (out != null)
	    try {
		out.close();
	    } catch (IOException e) {
		error(92464, e, "Could not close connection");
	    }
    }
    
}
