/*
 * Drains one persistent request queue on a looper thread: each message takes the next queued item,
 * turns any remote resource into a cached local file, sends it as a multipart HTTP request with a
 * token header, and reports the outcome to the queue, the registered listeners and an optional
 * notification manager. handleMessage calls checkQueue, which calls localizeResources and then
 * doNetworkingStuff. That one runs initializeConnection before writeToConnection, so the headers
 * and multipart boundary exist before the body is streamed. A pass that ends without an IO error
 * posts another empty message, so one message keeps the loop going until the queue is empty, the
 * network drops or an IO error occurs.
 */
package com.norlalor.mobilelibrary.services;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.norlalor.mobilelibrary.util.BundleHelper;
import com.norlalor.mobilelibrary.util.FileHelper;
import com.norlalor.mobilelibrary.util.LogBackgroundListener;
import com.norlalor.mobilelibrary.util.NetworkConnectivity;
import com.norlalor.mobilelibrary.util.Upload2;
import com.norlalor.mobilelibrary.util.data.MultiPartFormOutputStream;
import com.norlalor.mobilelibrary.util.data.Param;
import com.norlalor.mobilelibrary.util.data.Params;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.InvalidParameterException;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;

public class PostHandler extends Handler
{
	/**
	 * Queue ids passed as what_queue; items on the upload queue also wait for the wifi-only
	 * setting to be met, and both ids allow progress notifications when a manager is given.
	 */
	public static final int WHAT_UPLOAD = 0;
	public static final int WHAT_UPDATE = 1;

	private static final String LOG_TAG = PostHandler.class.getName();

	private final Context CONTEXT;
    private final int mWhatQueue;
    /**
     * Static, so the logging listener is registered once per process no matter how many handlers
     * are built.
     */
    private static boolean mInitializedLogging = false;
    
    private final NetworkConnectivity mNetworkConnectivity;
    private final UploadsNotificationManager mNotificationManager;

	/**
	 * With no notification manager, showProgress is false and no notifications are posted.
	 */
	public PostHandler(Looper looper, Context context, int what_queue)
	{
		this(looper, context, what_queue, null);
	}
    
	public PostHandler(Looper looper, Context context, int what_queue, UploadsNotificationManager notificationManager)
	{
		super(looper);

		CONTEXT = context;
		mNetworkConnectivity = new NetworkConnectivity(context);
		mNetworkConnectivity.bind(context);
		mWhatQueue = what_queue;
		mNotificationManager = notificationManager;
		
		if (!mInitializedLogging) {
		    mInitializedLogging = true;
			// Default behavior - add a default log of events, to make sure nothing is slipping through the cracks
			// We initialize this only once
		    UploadsCallbackManager.addCallback(Looper.getMainLooper(), new LogBackgroundListener("PostHandlerLog"));
		}
	}

	@Override
	public void handleMessage(Message msg)
	{
		// uploads wait until the wifi requirement is met
		if (mWhatQueue == WHAT_UPLOAD && !satisfyingWifiNeeds())
			return;
		
        // checkQueue returns true after an item was processed without a network IO error,
        // including a server error or a missing file. It returns false on no connectivity, an
        // empty queue or an IO error, which leaves the loop idle until another message arrives.
        boolean checkForMore = checkQueue();
        if (checkForMore)
            sendEmptyMessage(0);
	}
	
	/**
	 * Only one case holds work back: wifi-only is set, a wifi network exists, and it is not
	 * connected.
	 */
	private boolean satisfyingWifiNeeds() {
		ConnectivityManager conManager = (ConnectivityManager) CONTEXT.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo wifi = conManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	    return (!AbstractHttpPostService.isUploadOnWifiOnly(CONTEXT) || // We're not set to upload on wifi only, or both wifi and carrier work
	    		wifi == null || // We don't have a wifi network, so just try wherever we are
	    		wifi.isConnected()); // We are on wifi as needed
	}

	/**
	 * Progress is shown only for the two known queues and only when a manager was supplied, so
	 * calls guarded by this never reach a null manager.
	 */
	private boolean showProgress() {
		return (mWhatQueue == WHAT_UPLOAD || mWhatQueue == WHAT_UPDATE) && mNotificationManager != null;
	}
	
	private boolean checkQueue()
	{
		boolean handledQueue = false;
		if (mNetworkConnectivity.isConnected())
		{
			// A null item means the queue is empty; handledQueue stays false and the loop stops.
			Upload2 item = UploadsQueue.get(CONTEXT, mWhatQueue);
			if (item != null)
				handledQueue = true;
			else
				return handledQueue;

			Tag queueobj = item.getTag();
			String url = item.getUri();
			Params params = item.getParams();
			Resource[] resources = item.getResources();
			ActionParams.Method method = item.getMethod();
			String oauth = item.getAuthTokenHeader();
			
			try
			{
				if (showProgress())
		        	mNotificationManager.notifyProgress();

				localizeResources(CONTEXT, resources);
				UploadsCallbackManager.CallbackObj res_data = doNetworkingStuff(oauth, queueobj, url, params, method, resources, item.responseClass, item.responseType, item.getResponseId());
				// if response was not 2xx or 3xx
				if(res_data.response / 100 != 2 && res_data.response / 100 != 3)
				{
					UploadsQueue.updateFailed(CONTEXT, mWhatQueue, "Server error code: " + res_data.response);
					
					// Cancel the progress notification if one is shown
					if (showProgress())
			        	mNotificationManager.cancelProgress();
			        
					// alert callbacks of the error
					UploadsCallbackManager.alertCallbacksError(queueobj, res_data.response, new IOException("Got: " + Integer.toString(res_data.response)), "Got: " + Integer.toString(res_data.response));
					
					if (mNotificationManager != null)
						mNotificationManager.notifyError();
				}
				else
				{ 
					UploadsQueue.updateSucceeded(CONTEXT, mWhatQueue);
					if (showProgress())
			        	mNotificationManager.notifyDone();
					UploadsCallbackManager.alertCallbacksProgress(queueobj, "Got: " + Integer.toString(res_data.response));
				}
				
				// Complete is sent after both success and server failure, carrying the status and
				// any parsed body.
				UploadsCallbackManager.alertCallbacksComplete(queueobj, res_data);
			}
			catch (FileNotFoundException e)
			{
				// This catch must come before the IOException one because FileNotFoundException is
				// a subclass of it. Unlike a network error, the item is marked failed and
				// handledQueue stays true, so the loop moves on to the next item.
				e.printStackTrace();
				UploadsCallbackManager.alertCallbacksError(queueobj, 112103, e, "File Not Found Exception");
				UploadsQueue.updateFailed(CONTEXT, mWhatQueue, "File Not Found");
				if (mNotificationManager != null)
					mNotificationManager.notifyError();
			}
			catch (IOException e)
			{
				// Unlike a missing file, the item is not marked failed and no error notification
				// is posted; only the progress notification is cancelled.
				e.printStackTrace();
				UploadsCallbackManager.alertCallbacksError(queueobj, 112103, e, "Network IO Exception");
				if (showProgress())
		        	mNotificationManager.cancelProgress();
				// The upload stays queued and waits for the next ACTION_CHECK or ACTION_UPLOAD.
				handledQueue = false;
			}
		}
		return handledQueue;
	}

	/**
	 * Downloads every resource whose URI starts with "http" (which also matches https) into the
	 * cache directory and points the resource at the local file, so the later sizing and upload
	 * read from disk. Null entries and malformed URLs are skipped, leaving those resources
	 * unchanged; a failed download throws IOException to checkQueue.
	 */
	private void localizeResources(Context ctx, Resource[] resources) throws IOException
	{
		String cacheDir = ctx.getCacheDir().getAbsolutePath();
		
		if (resources != null)
		{
			for (Resource r : resources)
			{
				if (r == null)
					continue;
				Uri uri = r.getUri();
				if (uri.toString().startsWith("http"))
				{
					URL url;
					try {
						url = new URL(uri.toString());
					} catch (MalformedURLException e) {
						Log.e("PostHandler", "Received a malformed url: " + uri.toString(), e);
						continue;
					}
					URLConnection conn = url.openConnection(); 
					DataInputStream in = new DataInputStream(conn.getInputStream());
					// The name comes from the resource's hashCode, which Resource does not
					// override, and always ends in .jpg whatever the content is.
					File file = new File(cacheDir+"/temp"+r.hashCode()+".jpg");
					DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
					// A positive Content-Length lets the body be read into one array of exactly
					// that size; -1 (unknown length) or 0 falls back to copying until end of
					// stream.
					if (conn.getContentLength() > 0)
					{
						byte[] Buffer = new byte[conn.getContentLength()];  
						in.readFully(Buffer);
						out.write(Buffer);
					}
					else
						FileHelper.pipe(in, out); // no length given (chunked): copy to the end
					in.close();
					out.flush();
					out.close();
					Uri itemUri = Uri.parse("file://" + file.getAbsolutePath());
					if (itemUri.getScheme() == null || itemUri.getScheme().length() == 0)
						itemUri = itemUri.buildUpon().scheme("file").build();
					r.setUri(itemUri);
				}
			}
		}
	}

	/**
	 * Sends one request and returns its status code, the caller's response type and id, and the
	 * body parsed into responseClass when one is given. A status of -1 means the request was
	 * refused before connecting.
	 */
	private UploadsCallbackManager.CallbackObj doNetworkingStuff(String authToken, Tag queueObj, String strUrl, Params params, ActionParams.Method method, Resource[] streams, Class responseClass, int responseType, long responseId) throws IOException
	{
		HttpURLConnection conn = null;
		
		URL url = new URL(strUrl);
		UploadsCallbackManager.alertCallbacksBegin(queueObj);

		long lastTime = System.currentTimeMillis();
		long nowTime;
		
		// DELETE sends no body, so every param is moved into the query string and the Params
		// passed in are cleared. Attached files throw InvalidParameterException, which is
		// unchecked and so is not caught by the IOException handlers in checkQueue.
		if(method == ActionParams.Method.DELETE) {
			Uri uri_helper = Uri.parse(url.toString());
			if(streams != null && streams.length > 0) {
				throw new InvalidParameterException("Delete methods can not attach files");
			}

			Uri.Builder builder = uri_helper.buildUpon();
			for(Param p : params) {
				builder.appendQueryParameter(p.getKey(), p.getValue());
			}
			params.clear();

			strUrl = builder.build().toString();
			url = new URL(strUrl);
		}
		
		try {
			// If we can, just send it in https
			conn = (HttpsURLConnection)MultiPartFormOutputStream.createConnection(url);
			conn.addRequestProperty("Authorization", "Token token=" + URLEncoder.encode(authToken));
		} catch (ClassCastException e) {
			Log.w(LOG_TAG, "Something is using an insecure connection: " + strUrl, e);
			// The token goes in the clear only to this device itself; any other host is refused
			// as a failed request.
			if (!InetAddress.getByName(url.getHost()).isLoopbackAddress())
				return new UploadsCallbackManager.CallbackObj(-1, responseType, responseId, null);
			Log.w(LOG_TAG, "Using insecure connection instead... :(", e);
			conn = (HttpURLConnection)url.openConnection();
			conn.addRequestProperty("Authorization", "Token token=" + URLEncoder.encode(authToken));
		}
		
		// A null method is sent as POST.
		if(method == null)
			method = ActionParams.Method.POST;
		switch(method) {
		case GET:
			conn.setRequestMethod("GET");
			break;
		case POST:
			conn.setRequestMethod("POST");
			break;
		case PUT:
			conn.setRequestMethod("PUT");
			break;
		case DELETE:
			conn.setRequestMethod("DELETE");
			break;
		}

		nowTime = System.currentTimeMillis();
		Log.d("PostHandler", "It took "+ (nowTime - lastTime) + " milliseconds to connect.");
		
		// Must run before writeToConnection: it sets doOutput and the headers, which have to be in
		// place before the output stream is opened. It also returns the boundary that the body
		// parts are written with.
		String boundary = initializeConnection(conn, method);

		writeToConnection(conn, boundary, params, method, streams);

		// now get the response
		lastTime = System.currentTimeMillis();
		// getResponseCode finishes sending the request if needed and blocks until the server
		// answers or the read timeout passes.
		int response = conn.getResponseCode();
		nowTime = System.currentTimeMillis();
		Log.d("PostHandler", "Time to get response code was " + (nowTime - lastTime) + " milliseconds.");
		String msg = conn.getResponseMessage();
		Log.d("PostHandler", "Msg "+ msg);
		// Statuses of 400 and above carry their body on the error stream; getInputStream would
		// throw for them.
		InputStream in = response >= 400 ? conn.getErrorStream() : conn.getInputStream();
		// The switch has only a default branch, so every status is handled alike. The body is
		// parsed only when a responseClass is given, and a read error leaves the response object
		// null.
		switch(response) {
		default:
			Object responseObj = null;
			
			if (responseClass != null) {
				String res_data = readerToString(new InputStreamReader(in));
				
				if (res_data != null) {
					responseObj = BundleHelper.readValue(res_data, responseClass);
				}
			}

			// Make sure we close the connection, so that
			// the next one is fresh.
			conn.disconnect();
			return new UploadsCallbackManager.CallbackObj(response, responseType, responseId, responseObj);
		}

	}

	/**
	 * Adds up the exact byte size of the multipart body: each non-null resource, then each param
	 * as a JSON part or a plain field, then the fixed part that closes the body. It also stores a
	 * generated file name on resources lacking one, so the name that was sized is the one
	 * writeToConnection later finds and sends.
	 */
	private long computeContentLength(String boundary, Params params, Resource[] resources) throws IOException, JSONException {
		int total_size = 0;

		if (resources != null) {
			for (Resource resource : resources) {
				if (resource == null) continue;

				// Filename is optional, so pick one if we didn't get it
				// in the resource
				String filename = resource.getFileName();
				if (filename == null) {
					filename = "AndroidUpload-" + System.currentTimeMillis() + ".jpg";
				}
				resource.setFileName(filename);

				total_size += MultiPartFormOutputStream.getResourceSize(boundary, resource);
			}
		}

		if (params != null) {
			for (Param param : params) {
				if (param.requiresJSON()) {
					total_size += MultiPartFormOutputStream.getJSONSize(param.getKey(), boundary, param.getJSON());
				} else {
					total_size += MultiPartFormOutputStream.getFieldSize(boundary, param.getKey(), param.getValue());
				}
			}
		}

		total_size += MultiPartFormOutputStream.getFixedSize(boundary);

		return total_size;
	}

	/**
	 * Streams the multipart body, with params first and then non-null resources. DELETE and a null
	 * connection write nothing.
	 */
	private void writeToConnection(HttpURLConnection conn, String boundary, Params params, ActionParams.Method method, Resource[] resources) throws IOException {
		if (conn != null && method != ActionParams.Method.DELETE) {
			ProgressListener listener = null;

			// All this will create the Content-Length field
			try {
				// With a known size, the body goes out in fixed-length mode and a progress
				// listener can report against the total. If sizing fails, it goes out in 1024-byte
				// chunks with no byte-level progress.
				long total_size = computeContentLength(boundary, params, resources);

				conn.setFixedLengthStreamingMode((int)total_size);
				if (showProgress()) {
					listener = new ProgressListener(total_size, mNotificationManager);
				}
			} catch (IOException|JSONException e) {
				// Couldn't calculate the size, so go with "old style" streaming
				conn.setChunkedStreamingMode(1024);
			}

			if (resources != null) {
				// If we are going to write files over an http connection, we probably want
				// to wait for a response a bit longer
				// as sending files can be messy
				conn.setReadTimeout(16777215);
			}

			BufferedOutputStream buffStream = new BufferedOutputStream(conn.getOutputStream());
			MultiPartFormOutputStream out = new MultiPartFormOutputStream(buffStream, boundary);

			if (params != null) {
				for (Param param : params) {
					if (param.requiresJSON()) {
						try {
							out.writeJSON(param.getKey(), param.getJSON());
						} catch (JSONException e) {
							throw new IOException("Could not serialize object to JSON");
						}
					} else {
						out.writeField(param.getKey(), param.getValue());
					}
				}
			}

			if (resources != null) {
				for (Resource resource : resources) {
					if (resource == null) continue;

					// Filename is optional, so pick one if we didn't get it
					// in the resource
					String filename = resource.getFileName();
					// Reached only for a resource that computeContentLength did not name, for
					// example when sizing threw before reaching it.
					if (filename == null) {
						filename = "AndroidUpload-" + System.currentTimeMillis() + ".jpg";
					}

					// Remote resources were already rewritten to cached file URIs by
					// localizeResources, so this normally opens a local stream.
					InputStream resourceStream = FileHelper.getStreamFromUri(CONTEXT, resource.getUri());
					if("file".equals(resource.getUri().getScheme())) {
						new File(resource.getUri().getPath()).length();
					}
					out.writeFile(resource.getFieldName(), resource.getMimeType(), filename, resourceStream, listener);
				}
			}

			// finalize the connection
			out.close();
		}
	}

	/**
	 * Sums the byte counts reported while files are written and forwards them to the notification
	 * manager at most once per 500 ms. lastProgress starts at 0, so the first report always goes
	 * out; with writes at 0, 200 and 600 ms, notifications go out at 0 and 600 ms. Only file bytes
	 * are counted, while size covers the whole body.
	 */
	private static class ProgressListener implements MultiPartFormOutputStream.ChromeListener {
		private volatile int total_written;
		private final long size;
		private final UploadsNotificationManager notificationManager;
		private long lastProgress = 0;
		private static final int delay = 500;

		public ProgressListener(long size, UploadsNotificationManager notificationManager) {
			super();

			this.size = size;
			this.notificationManager = notificationManager;
		}

		@Override
		public void onProgress(int written) {
			this.total_written += written;

			if (System.currentTimeMillis() - lastProgress >= delay) {
				notificationManager.notifyProgress(total_written, (int)size);
				lastProgress = System.currentTimeMillis();
			}
		}
	}

	/**
	 * Sets common headers, a 10 s connect and 30 s read timeout, and a multipart Content-Type
	 * carrying a fresh boundary, which it returns so the body parts use the same one. doOutput is
	 * on for every method but DELETE, which sends no body.
	 */
	private String initializeConnection(HttpURLConnection conn, ActionParams.Method method) {
		conn.setRequestProperty("Accept-Charset", "UTF-8");
		conn.setRequestProperty("Accept", "*/*");
		
		if(method != ActionParams.Method.DELETE)
			conn.setDoOutput(true);
		else
			conn.setDoOutput(false);
		conn.setRequestProperty("Cache-Control", "no-cache");
		
		// TODO
		//     Make these configurable
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(30000);

		String boundary = MultiPartFormOutputStream.createBoundary();
		conn.setRequestProperty("Content-Type", MultiPartFormOutputStream.getContentType(boundary));

		return boundary;
	}

	/**
	 * Reads the whole reader line by line and ends each line with \n, so "a\r\nb" becomes
	 * "a\nb\n". The reader is always closed. Returns null for a null reader or when reading fails.
	 */
	public String readerToString(Reader in)
	{
		if (in != null)
		{
			StringBuilder sb = new StringBuilder();
			BufferedReader reader = new BufferedReader(in);
			
	        String line;
			try
			{
				while ((line = reader.readLine()) != null)
				{
					sb.append(line).append("\n");
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				return null;
			}
			finally
			{
				try
				{
					reader.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			return sb.toString();
		}
		else
		{
			return null;
		}
	}
}
