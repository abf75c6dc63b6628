/*
 * Processes upload requests on the service's background looper. Each message carries an
 * ActionParams. When the network is connected, the handler starts a PostParamsBackgroundTask on
 * the serial executor; otherwise it saves the URL and params in the UploadsCache under the
 * request's UID, for HttpPostService to resend later. PostTaskListener forwards task events as
 * messages to each CallbackHandler in a static list shared by all instances, using the what codes
 * 0 for begin, 1 for error, 2 for complete and 3 for progress. CallbackHandler maps these codes
 * back to calls on its BackgroundTaskListener.
 */
package com.calveria.services;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.calveria.util.PostParamsBackgroundTask;
import com.calveria.util.Upload;
import com.calveria.util.UploadsCache;
import com.norlalor.mobilelibrary.listeners.BackgroundTaskListener;
import com.norlalor.mobilelibrary.util.NetworkConnectivity;
import com.norlalor.mobilelibrary.util.data.Params;

import java.util.AbstractCollection;
import java.util.ArrayList;

import org.json.JSONObject;

public class PostHandler extends Handler {

    /**
     * Static, so every PostHandler instance shares the same list of callback handlers.
     */
    private static AbstractCollection<CallbackHandler> mCallbackHandlers;
    private final NetworkConnectivity mNetworkConnectivity;
    private final UploadsCache mUploadsCache;

    static {
        mCallbackHandlers = new ArrayList<>();
    }

    public PostHandler(Looper looper, Context context) {
        super(looper);
        // Connectivity is bound once here and then checked for each message.
        mNetworkConnectivity = new NetworkConnectivity(context);
        mNetworkConnectivity.bind(context);

        // Uses the same directory and name as the cache in HttpPostService, so both read and write
        // the same stored uploads.
        mUploadsCache = new UploadsCache(context.getCacheDir().getAbsolutePath(), "serviceUploads");
    }

    @Override
    public void handleMessage(Message msg) {
        Log.v("PostHandler", "Received Message");

        // msg.obj must be an ActionParams or null.
        HttpPostService.ActionParams args = (HttpPostService.ActionParams) msg.obj;
        if (args == null) {
            String message = "No ActionParams passed to HttpPostService. Dropping request.";
            // The exception is created only to attach a stack trace to the warning; it is never
            // thrown.
            Log.w("PostHandler", message,
                    new java.lang.NullPointerException(message));

        } else {
            PostParamsBackgroundTask post_object =
                    new PostParamsBackgroundTask(new PostTaskListener(msg), true);
            String url = args.getUrl();
            Params params = args.getParams();

            if (mNetworkConnectivity.isConnected()) { // if we have a valid connection.. let this ride
                // One at a time, in arrival order, so an older save of a layer never lands after a newer one.
                post_object.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, url, params);
                Log.v("PostHandler", "Created task for Message");

            } else { // we're offline, so push the upload to cache
                // While offline, a request without a UID is dropped, because stored uploads are
                // keyed by UID.
                if (args.getUID() != null) {
                    Log.v("PostHandler", "Added message to the queue");
                    mUploadsCache.add(args.getUID(), new Upload(args.getUrl(), args.getParams()));
                }
            }
        }
    }

    /**
     * Runs on the looper of the thread that created it and turns message codes into calls on
     * mCallback.
     */
    private static class CallbackHandler extends Handler {

        private BackgroundTaskListener<Boolean> mCallback;

        @Override
        public void handleMessage(Message msg) {
            Object data = msg.obj;
            // A message whose obj is null is dropped before its what code is checked.
            if (data == null) {
                Log.w("HttpPostService.CallbackHandler",
                        "Received null data in message. Dropping message.");

            } else {
                switch (msg.what) {
                    case 0: // begin
                        mCallback.begin();
                        break;

                    case 3: // progress
                        mCallback.progress((String) data);
                        break;

                    case 1: // error
                        // The error payload is the three-element array built in
                        // PostTaskListener.error, holding the code, the throwable and the message
                        // in that order.
                        Object[] arr = (Object[]) data;
                        mCallback.error((Integer) arr[0], (Throwable) arr[1], (String) arr[2]);
                        break;

                    case 2: // complete
                        mCallback.complete((Boolean) data);
                        break;

                    default:
                        Log.w("HttpPostService.CallbackHandler",
                                "Received unknown what in Message: " + msg.what +
                                        ". Dropping message.");
                        break;
                }
            }
        }
    }

    /**
     * Turns task callbacks into messages for every registered CallbackHandler; mStartId keeps the
     * service start id taken from arg1.
     */
    private class PostTaskListener implements
            BackgroundTaskListener<JSONObject> {

        private final int mStartId;
        private final Message msg;

        public PostTaskListener(Message msg) {
            this.mStartId = msg.arg1;
            this.msg = msg;
        }

        @Override
        public void progress(String progress) {
            this.alertCallbacks(3, progress);
            Log.v("PostHandler", progress);
        }

        @Override
        public void error(int code, Throwable e, String msg) {
            this.alertCallbacks(1, new Object[]{code, e, msg});
            Log.e("PostHandler", msg);
        }

        @Override
        public void complete(JSONObject jsonObj) {
            this.alertCallbacks(
                    2,
                    jsonObj
            );
            Log.v("PostHandler", "Completed request");
        }

        @Override
        public void begin() {
            this.alertCallbacks(0, null);
        }

        /**
         * obtainMessage sets both what and obj; each handler gets its own Message, because a
         * single Message cannot be queued twice while in use.
         */
        private void alertCallbacks(int what, Object object) {
            for (CallbackHandler handler : mCallbackHandlers) {
                Message message = handler.obtainMessage(what, object);
                handler.sendMessage(message);
            }
        }
    }
}
