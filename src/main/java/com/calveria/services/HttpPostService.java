/*
 * Runs upload requests on a background HandlerThread by handing each one to a PostHandler as a
 * Message. A request arrives as a parcelable ActionParams in the start intent; an intent without
 * one instead drains the uploads that were cached while offline, and service creation does the
 * same. The service and PostHandler each open an UploadsCache with the same directory and name, so
 * what the handler stores offline is what the service reads back. The service cannot be bound and
 * is not recreated after being killed.
 */
package com.calveria.services;

import android.app.Service;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.os.Process;

import com.calveria.util.Upload;
import com.calveria.util.UploadParams;
import com.calveria.util.UploadsCache;
import com.norlalor.mobilelibrary.core.data.interfaces.UIDable;
import com.norlalor.mobilelibrary.util.data.Params;

import java.util.ArrayList;

public class HttpPostService extends Service {

    private PostHandler mPostHandler;
    private UploadsCache mUploadsCache;

    @Override
    public void onCreate() {
        // The looper of this background-priority thread drives PostHandler, so posts and cache
        // writes happen off the main thread.
        HandlerThread thread = new HandlerThread(this.getClass().getName(), Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        Looper serviceLooper = thread.getLooper();

        if (mPostHandler == null) {
            mPostHandler = new PostHandler(serviceLooper, getApplicationContext());
        }

        mUploadsCache = new UploadsCache(getApplicationContext().getCacheDir().getAbsolutePath(), "serviceUploads");

        // At startup the cache is emptied, then the uploads cached earlier are requeued. PostHandler
        // adds back, on its own thread, any upload that still finds no connection.
        ArrayList<Upload> list = mUploadsCache.getUploadsList();
        if (list != null) {
            mUploadsCache.putList(new ArrayList<Upload>(), true);

            for (Upload upload : list) {
                Message extra_msg = mPostHandler.obtainMessage();
                // Each cached upload is rebuilt as UploadParams with its URI, params and UID, so
                // the handler treats it like a new request.
                extra_msg.obj =  new UploadParams(upload.getUri(), upload.getParams(), upload.getUID());

                mPostHandler.sendMessage(extra_msg);
            }
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Message msg = mPostHandler.obtainMessage();
        // The start id travels in arg1 and is read back by PostTaskListener as mStartId.
        msg.arg1 = startId;
        // This extra key must match the one that DeleteMarkupRunnable uses when it starts the
        // service.
        msg.obj = intent.getParcelableExtra("HttpPostService.ACTION_ARGUMENTS");

        if (msg.obj != null) {
            mPostHandler.sendMessage(msg);

        } else {
            // No arguments given: flush the queued uploads instead
            ArrayList<Upload> list = mUploadsCache.getUploadsList();
            if (list != null) {
                mUploadsCache.putList(new ArrayList<Upload>(), true);

                for (Upload upload : list) {
                    Message extra_msg = mPostHandler.obtainMessage();
                    extra_msg.obj = new UploadParams(upload.getUri(), upload.getParams(), upload.getUID());

                    mPostHandler.sendMessage(extra_msg);
                }
            }
        }

        // With START_NOT_STICKY the system does not recreate the service after killing it; uploads
        // already cached stay on disk until the next start.
        return Service.START_NOT_STICKY;
    }

    @Override
    @Deprecated
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Contract for a single request: the target URL, the form params, and a UID from UIDable that
     * PostHandler uses as the cache key when offline. It is Parcelable so it can travel in the
     * intent.
     */
    public static abstract class ActionParams implements Parcelable,UIDable{
        public abstract String getUrl();

        public abstract Params getParams();
    }
}
