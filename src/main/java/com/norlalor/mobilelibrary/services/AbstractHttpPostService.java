/*
 * Abstract started service that queues HTTP requests and wakes two background handlers to process
 * them. onCreate gives an upload handler and an update handler each its own background
 * HandlerThread, and every start command, whatever its action, ends by sending both an empty
 * message. Uploads, retries and cancels change the shared UploadsQueue before that wake-up, so the
 * handlers see the new state. Subclasses supply only the notification manager for the upload
 * handler, and a wifi-only flag is kept in the default shared preferences.
 */
package com.norlalor.mobilelibrary.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.util.Log;

import com.norlalor.mobilelibrary.util.Upload2;

public abstract class AbstractHttpPostService extends Service {

    /**
     * Actions matched in onStartCommand; a null or unknown action still triggers a check of the
     * queue.
     */
    public static final String ACTION_UPLOAD = "com.norlalor.service.AbstractHttpPostService.ACTION_UPLOAD";
    public static final String ACTION_RETRY = "com.norlalor.service.AbstractHttpPostService.ACTION_RETRY";
    public static final String ACTION_CANCEL_FAILED = "com.norlalor.service.AbstractHttpPostService.ACTION_CANCEL_FAILED";
    public static final String ACTION_CHECK = "com.norlalor.service.AbstractHttpPostService.ACTION_CHECK";

    public static final String EXTRA_UPLOAD_ACTION_PARAMS = "AbstractHttpPostService.EXTRA_UPLOAD_ACTION_PARAMS";
    public static final String EXTRA_UID = "AbstractHttpPostService.EXTRA_UID";

    /**
     * Key for the wifi-only flag in the default SharedPreferences; it reads false when never set.
     */
    public static final String UPLOAD_ON_WIFI_ONLY = "UPLOAD_ON_WIFI_ONLY";

    private PostHandler mUploadPostHandler,
            mUpdatePostHandler;


    @Deprecated
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // Falls back to the service itself as context when no application context is available.
        Context c = getApplicationContext();
        if (c == null) {
            c = this;
        }

        // Separate threads mean a slow post on one handler's queue does not hold up the other
        // handler.
        HandlerThread uploadThread = new HandlerThread(getClass().getName(), Process.THREAD_PRIORITY_BACKGROUND);
        uploadThread.start();

        HandlerThread updateThread = new HandlerThread(getClass().getName(), Process.THREAD_PRIORITY_BACKGROUND);
        updateThread.start();

        // The upload handler is the one given the subclass's notification manager.
        if (mUploadPostHandler == null) {
            Looper looper = uploadThread.getLooper();
            mUploadPostHandler = new PostHandler(looper, c, PostHandler.WHAT_UPLOAD, getNotificationManager(c));
        }

        if (mUpdatePostHandler == null) {
            Looper looper = updateThread.getLooper();
            mUpdatePostHandler = new PostHandler(looper, getApplicationContext(), PostHandler.WHAT_UPDATE);
        }
        // Waking both handlers at creation lets work already queued start without waiting for a
        // command.
        handleCheck();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        if (ACTION_RETRY.equals(action)) {
            handleRetry(intent);
        } else if (ACTION_CANCEL_FAILED.equals(action)) {
            handleCancel(intent);
        } else if (ACTION_UPLOAD.equals(action)) {
            handleUpload(intent);
        } else if (ACTION_CHECK.equals(action)) {
            handleCheck();
        } else if (action == null) {
            handleCheck();
        } else {
            Log.w("AbstractHttpPostService::onStartCommand", "Unknown action type: " + action);
            handleCheck();
        }

        // START_NOT_STICKY tells the system not to recreate the service after it is killed unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }

    private void handleCancel(Intent intent) {
        // With EXTRA_UID only that failed upload is cancelled; without it all failed uploads are.
        // The 0L default is never used because hasExtra is checked first.
        if (intent.hasExtra(EXTRA_UID)) {
            long uid = intent.getLongExtra(EXTRA_UID, 0L);
            UploadsQueue.cancelFailed(this, uid);
        } else {
            UploadsQueue.cancelFailed(this);
        }

        handleCheck();
    }

    private void handleRetry(Intent intent) {
        // Same split as handleCancel: one failed upload by id, or all of them.
        if (intent.hasExtra(EXTRA_UID)) {
            long uid = intent.getLongExtra(EXTRA_UID, 0L);
            UploadsQueue.retryFailed(this, uid);
        } else {
            UploadsQueue.retryFailed(this);
        }

        handleCheck();
    }

    private void handleUpload(Intent intent) {
        ActionParams params = intent.getParcelableExtra(EXTRA_UPLOAD_ACTION_PARAMS);

        if(params == null){
            // No params to enqueue; still process whatever is already queued
            handleCheck();
        }
        else{
            // The parcelled params are wrapped in an Upload2 and stored in the queue before the
            // handlers are woken.
            Upload2 upload = new Upload2(params);
            UploadsQueue.enqueue(this, upload);
            handleCheck();
        }
    }

    private void handleCheck() {
        // Both handlers are woken with message code 0 on every call, whichever queue actually
        // changed.
        mUploadPostHandler.sendEmptyMessage(0);
        mUpdatePostHandler.sendEmptyMessage(0);
    }


    // region Other Methods

    public static boolean isUploadOnWifiOnly(Context c) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        return prefs.getBoolean(UPLOAD_ON_WIFI_ONLY, false);
    }

    public static void setUploadOnWifiOnly(Context c, boolean uploadOnWifiOnly) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        // commit writes synchronously, so the caller blocks until the flag is stored.
        prefs.edit().putBoolean(UPLOAD_ON_WIFI_ONLY, uploadOnWifiOnly).commit();
    }


    /**
     * <p>Supplies the notification manager used by the upload handler.</p>
     */
    public abstract UploadsNotificationManager getNotificationManager( Context appContext );


}
