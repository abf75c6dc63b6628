package com.norlalor.mobilelibrary.util.stream;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class HTTPStreamFactory{

	/**
	 * Prefers an HTTPS connection and retries on IOException; after more than retry_limit attempts
	 * it throws. A 403 returns null instead of throwing.
	 */
	public static InputStream getInputStream(String uri) throws IOException{
		int retry_limit = 5;
		int attempts = 0;
		InputStream in = null;
		URL url = new URL(uri);
		HttpURLConnection uc;
		try {
			uc = (HttpsURLConnection)url.openConnection();
		}
		catch(ClassCastException e) {
			Log.v("WARNING", "SOMETHING IS USING AN INSECURECONNECTION!!!1!!!");
			try {
				uc = (HttpURLConnection)url.openConnection();
			}
			catch(ClassCastException ee) {
				in = url.openConnection().getInputStream();
				// Connections that are not HTTP are returned as they are, with no status check and
				// no retries.
				return in;
			}
		}
		/* This will be a sort of retry/timeout thingy */
		/* Try to read up until <retry_limit> times and handle all error types that work in it's favour */
		while (in == null) {
			attempts++;
			try {
				in = uc.getInputStream();
				int http_status = uc.getResponseCode();
				// 403 leaves the loop with in still null, so the caller gets null.
				if (http_status == 403) {
					in = null;
					//this may needs to throw an exception so that we can notify the user that their username/password has changed
					//but for now we will just not do anything
					break;
				}
				else if ((http_status / 100) == 4 || (http_status / 100) == 1) {
					in = null;
					// 1xx and 4xx count as two attempts, but the limit is only checked when an
					// IOException is raised.
					attempts++;
				}
				/* Handle 302 redirects by following the Location header */
				else if (http_status == 302) {
					// Each redirect hop runs a fresh call with its own retry budget.
					String redirect_to = uc.getHeaderField("Location");
					in = HTTPStreamFactory.getInputStream(redirect_to);
				}
			}
			catch (IOException e) {
				in = null;
				// attempts is counted before the check, so plain IOExceptions allow 6 tries with a
				// limit of 5.
				if (attempts > retry_limit) {
					throw new IOException("Could not connect after " + retry_limit + " tries");
				}
			}
		}
		return in;
	} 
}
