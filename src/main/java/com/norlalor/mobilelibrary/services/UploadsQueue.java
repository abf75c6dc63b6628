package com.norlalor.mobilelibrary.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.norlalor.mobilelibrary.util.BasicPostParams;
import com.norlalor.mobilelibrary.util.Upload2;
import com.norlalor.mobilelibrary.util.UploadsCache2;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Class which allows user to handle the global post queue and
 * such functionality.
 */
public class UploadsQueue {

    /**
     * All queue and failed-list access goes through this one monitor. Each change reads a whole
     * list from its cache, edits it and writes it back, so without the lock two callers could lose
     * each other's edits. Java monitors are reentrant, so the nested calls made under this lock do
     * not deadlock.
     */
    private static final Object lock = new Object();

    /**
     * Adds Upload2 to the posts queue. Automatically decides whether to add to posts
     * or updates queue based on the Upload2 params.
     *
     * @param context The application context of the app.
     * @param upload  The Upload2 to enqueue.
     */
    public static void enqueue(Context context, Upload2 upload) {
        // An upload goes to queue 0 if at least one resource is non-null with a non-null URI, and
        // to queue 1 otherwise. For example, resources {null, r with a null URI} go to queue 1,
        // and so does a null array.
        synchronized (lock) {
            boolean hasValidResources = false;

            BasicPostParams params = new BasicPostParams(upload);

            if (params.getResources() != null) {

                for (Resource r : params.getResources()) {
                    if (r != null && r.getUri() != null) {
                        hasValidResources = true;
                    }
                }
            }

            // 0 is the posts queue and 1 is the updates queue. getQueue and putQueue throw
            // IllegalArgumentException for any other value.
            int what_queue = PostHandler.WHAT_UPLOAD;

            if (!hasValidResources) {
                what_queue = PostHandler.WHAT_UPDATE;
            }

            ArrayList<Upload2> currentList = getQueue(context, what_queue);

            // New uploads are appended and every consumer works on index 0, so each queue is first
            // in, first out.
            currentList.add(upload);

            putQueue(context, what_queue, currentList);

            // Listeners are alerted only after the changed list has been written back.
            UploadsCallbackManager.alertCallbacksQueuesChanged(context);
        }
    }

    /**
     * Gets the top Upload2 in the enqueued posts or updates queue.
     *
     * @param context    The application context of the app.
     * @param what_queue Enumerated int saying which queue to use,
     *                   0 for posts and 1 for updates.
     * @return Returns the top Upload2 on the queue.
     */
    public static Upload2 get(Context context, int what_queue) {
        synchronized (lock) {
            Upload2 result = null;

            ArrayList<Upload2> currentList = getQueue(context, what_queue);

            // getQueue never returns null, so an empty queue yields null here. The head is only
            // read, not removed.
            if (currentList != null && currentList.size() >= 1) {
                result = currentList.get(0);
            }

            return result;
        }
    }

    /**
     * Updates a given queue after a post to that queue has failed.
     *
     * @param context    The application context of the app.
     * @param what_queue Enumerated int saying which queue to use,
     *                   0 for posts and 1 for updates.
     * @param message    Error message describing the failure.
     * @return Returns the id of the upload that failed.
     */
    public static Long updateFailed(Context context, int what_queue, String message) {
        synchronized (lock) {
            ArrayList<Upload2> currentList = getQueue(context, what_queue);

            // An empty queue returns null and skips the callback.
            if (currentList.size() == 0) return null;

            Upload2 bad_upload = currentList.get(0);

            currentList.remove(0);

            // Each FailedUpload2 draws a fresh uid from preferences, so an upload that fails again
            // after a retry gets a new uid.
            FailedUpload2 failed_upload = new FailedUpload2(context, bad_upload, message);

            ArrayList<FailedUpload2> failedList = getFailed(context);

            failedList.add(failed_upload);

            // Save the queue without the failed upload.
            putQueue(context, what_queue, currentList);

            // Add failed to queue of failed.
            putFailed(context, failedList);

            UploadsCallbackManager.alertCallbacksQueuesChanged(context);

            return failed_upload.uid;
        }
    }

    /**
     * Updates a queue when an upload of one of the types has succeeded.
     * Deletes an Upload2 from the queue if succeeded.
     *
     * @param context    The application context of the app.
     * @param what_queue Enumerated int saying which queue to use,
     *                   0 for posts and 1 for updates.
     */
    public static void updateSucceeded(Context context, int what_queue) {
        synchronized (lock) {
            ArrayList<Upload2> uploadList = getQueue(context, what_queue);

            // An empty queue is a no-op and alerts no listeners.
            if (uploadList.size() == 0) return;

            Upload2 successful_upload = uploadList.get(0);

            // clean up uploaded resources
            cleanup(successful_upload.getResources());

            // The entry is removed even if some resource files could not be deleted, because
            // cleanup only logs those.
            uploadList.remove(0);

            putQueue(context, what_queue, uploadList);

            UploadsCallbackManager.alertCallbacksQueuesChanged(context);
        }
    }

    /**
     * Retries an upload by adding it back into its approrpiate queue.
     *
     * @param context The application context of the app.
     * @param uid     The unique identifier of the failed upload.
     */
    public static void retryFailed(Context context, long uid) {
        synchronized (lock) {
            final ArrayList<FailedUpload2> failedUploads = getFailed(context);

            // getFailed returns an empty list rather than null.
            if (failedUploads == null) return;

            FailedUpload2 target_failed = null;

            // Only the first entry with a matching uid is taken.
            for (FailedUpload2 f : failedUploads) {
                if (f.uid == uid) {
                    target_failed = f;
                    break;
                }
            }

            if (target_failed == null) return;

            // The upload goes to the end of whichever queue its resources select, which need not
            // be the queue it failed from.
            enqueue(context, target_failed.upload);

            failedUploads.remove(target_failed);
            putFailed(context, failedUploads);

            UploadsCallbackManager.alertCallbacksQueuesChanged(context);
        }
    }

    /**
     * Cancels all failed uploads and cleans up their resources.
     *
     * @param context the application context.
     */
    public static void cancelFailed(Context context) {
        synchronized (lock) {
            ArrayList<FailedUpload2> failedUploads = getFailed(context);

            if (failedUploads == null || failedUploads.isEmpty()) return;

            // Resource files of every failed upload are deleted before the failed list is emptied.
            // Queued uploads are untouched.
            for (FailedUpload2 f : failedUploads) {
                cleanup(f.upload.getResources());
            }

            // The failed cache is overwritten with an empty list rather than removed.
            putFailed(context, new ArrayList<FailedUpload2>(0));

            UploadsCallbackManager.alertCallbacksQueuesChanged(context);
        }
    }

    /**
     * Cancels the failed upload with the given uid and cleans up its resources.
     *
     * @param context the application context.
     * @param uid     the unique identifier of the failed upload.
     */
    public static void cancelFailed(Context context, long uid) {
        synchronized (lock) {
            final ArrayList<FailedUpload2> failedUploads = getFailed(context);

            if (failedUploads == null) return;

            FailedUpload2 target_failed = null;

            for (FailedUpload2 f : failedUploads) {
                if (f.uid == uid) {
                    target_failed = f;
                    break;
                }
            }

            if (target_failed == null) return;

            cleanup(target_failed.upload.getResources());

            failedUploads.remove(target_failed);

            putFailed(context, failedUploads);

            UploadsCallbackManager.alertCallbacksQueuesChanged(context);
        }
    }

    /**
     * Re-enqueues all failed uploads.
     *
     * @param context the application context.
     */
    public static void retryFailed(Context context) {
        synchronized (lock) {
            final ArrayList<FailedUpload2> failedUploads = getFailed(context);

            if (failedUploads == null || failedUploads.isEmpty()) return;

            // Uploads are re-appended in failed-list order, which is the order in which they
            // failed.
            for (FailedUpload2 f : failedUploads) {
                enqueue(context, f.upload);
            }

            putFailed(context, new ArrayList<FailedUpload2>(0));

            UploadsCallbackManager.alertCallbacksQueuesChanged(context);
        }
    }

    /**
     * Gets the list of queued posts or updates.
     *
     * @param context    The application context of the app.
     * @param what_queue As noted by what_queue in other methods.
     * @return An ArrayList of Upload2 objects queued.
     */
    public static ArrayList<Upload2> getQueue(Context context, int what_queue) {
        // This method is public but takes no lock itself. Callers inside this class already hold
        // the lock, but outside calls are not serialized against the writers here.
        ArrayList<Upload2> result = null;
        switch (what_queue) {
            case PostHandler.WHAT_UPLOAD:
                // "serviceUploads", "serviceUpdates" and "serviceFailed" name the stored caches
                // under the files directory. A different name would start from an empty list.
                UploadsCache2 cache_posts = new UploadsCache2(context.getFilesDir(), "serviceUploads");
                result = cache_posts.getUploadsList();
                break;
            case PostHandler.WHAT_UPDATE:
                UploadsCache2 cache_updates = new UploadsCache2(context.getFilesDir(), "serviceUpdates");
                result = cache_updates.getUploadsList();
                break;
            default:
                Log.e("UploadsQueue", "Unknown get what type: " + what_queue);
                throw new
                        IllegalArgumentException("Unknown get what type: " + what_queue);

        }

        // A null from the cache becomes an empty list, so callers can add to it and check its size
        // without null checks.
        if (result == null) return new ArrayList<Upload2>(0);

        return result;
    }

    /**
     * Adds an array of Upload2s to given queue.
     *
     * @param context    The application context of the app.
     * @param what_queue As noted by what_queue in other methods.
     * @param queue      Array of Upload2s to add to queue.
     */
    private static void putQueue(Context context, int what_queue, ArrayList<Upload2> queue) {

        synchronized (lock) {

            switch (what_queue) {
                case PostHandler.WHAT_UPLOAD:
                    UploadsCache2 cache_posts = new UploadsCache2(context.getFilesDir(), "serviceUploads");
                    cache_posts.putList(queue, true);
                    break;
                case PostHandler.WHAT_UPDATE:
                    UploadsCache2 cache_updates = new UploadsCache2(context.getFilesDir(), "serviceUpdates");
                    cache_updates.putList(queue, true);
                    break;
                default:
                    Log.e("UploadsQueue", "Unknown get what type: " + what_queue);
                    throw new
                            IllegalArgumentException("Unknown get what type: " + what_queue);

            }
        }
    }

    /**
     * Gets next uid to determine failed upload ordering.
     *
     * @param context The application context of the app.
     * @return The next upload uid in long form.
     */
    private static long getNextUID(Context context) {

        synchronized (lock) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            // The counter defaults to 0, so the first uid is 1. The stored value is bumped under
            // the lock, so two failures never receive the same uid.
            long next_uid = prefs.getLong("UploadsQueue::LastUsedUID", 0) + 1;

            // commit() writes synchronously, so the new value is stored before the uid is used.
            prefs.edit()
                    .putLong("UploadsQueue::LastUsedUID", next_uid)
                    .commit();

            return next_uid;
        }
    }

    /**
     * Gets the full ArrayList of Failed uploads.
     *
     * @param context The application context of the app.
     * @return ArrayList of Failed uploads.
     */
    public static ArrayList<FailedUpload2> getFailed(Context context) {

        synchronized (lock) {
            UploadsCache2 cache_failed = new UploadsCache2(context.getFilesDir(), "serviceFailed");

            ArrayList<FailedUpload2> result = cache_failed.getFailedList();

            // A missing failed cache reads as an empty list.
            if (result == null) return new ArrayList<FailedUpload2>(0);

            return result;
        }
    }

    /**
     * Add a failed upload to the cache.
     *
     * @param context The application context of the app.
     * @param uploads The list of FailedUploads.
     */
    private static void putFailed(Context context, ArrayList<FailedUpload2> uploads) {

        synchronized (lock) {
            UploadsCache2 cache_failed = new UploadsCache2(context.getFilesDir(), "serviceFailed");

            cache_failed.putFailedList(uploads, true);
        }
    }

    /**
     * Cleans up resources of a deleted post.
     *
     * @param resources An array of Resources to clean up, if any.
     */
    public static void cleanup(Resource[] resources) {

        // Null arrays and null entries are skipped. Only resources flagged for deletion with a
        // "file" URI are removed from disk, and a failed delete is only logged.
        if (resources != null)
            for (Resource r : resources) {
                if (r == null) continue;
                if (r.getDelete()) {

                    if ("file".equals(r.getUri().getScheme())) {
                        boolean successfully_deleted = new File(r.getUri().getPath()).delete();
                        if (!successfully_deleted) {
                            Log.i("PostHandler::cleanup", "Could not remove uploaded resource file: " + r.getUri().getPath());
                        }
                    } else if ("content".equals(r.getUri().getScheme())) {

                    }
                }
            }
    }

    /**
     * Standard class that represents a failed upload and its features.
     */
    public static class FailedUpload2 implements Serializable {

        /**
         * Failed upload object.
         */
        public final Upload2 upload;

        /**
         * Unique identifier for upload.
         */
        public final long uid;

        /**
         * Error message of failure.
         */
        public final String message;

        /**
         * Failed upload constructor.
         *
         * @param context The context associated with the failed upload.
         * @param upload  The upload object.
         * @param message The error message.
         */
        public FailedUpload2(Context context, Upload2 upload, String message) {
            this.upload = upload;
            // The uid is taken once, at construction, and the constructor enters the shared lock
            // through getNextUID.
            this.uid = getNextUID(context);
            this.message = message;
        }

    }

}
