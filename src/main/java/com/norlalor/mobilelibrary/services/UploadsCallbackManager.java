package com.norlalor.mobilelibrary.services;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.norlalor.mobilelibrary.util.Upload2;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Used to manage the status of uploads
 */
public class UploadsCallbackManager
{
	private static final AbstractCollection<CallbackHandler> mCallbackHandlers = new CopyOnWriteArraySet<CallbackHandler>();

	/**
	 * Add a callback
	 * @param looper The looper that is used when making callbacks
	 * @param callback The {@link UploadsCallbackManager.Listener} to notify about callbacks.
	 */
	public static void addCallback(Looper looper, Listener callback)
	{
		if (callback != null)
		{
			CallbackHandler callbackHandler = new CallbackHandler(looper, callback);
			mCallbackHandlers.add(callbackHandler);
		}
	}

	/**
	 * Remove a callback
	 * @param callback The referenced to remove.
	 */
	public static void removeCallback(Listener callback)
	{
		for (CallbackHandler callbackHandler : mCallbackHandlers)
		{
			if (callbackHandler.mCallback == callback)
			{
				mCallbackHandlers.remove(callbackHandler);
			}
		}
	}

	private static void alertCallbacks(Tag tag, int what, Object object)
	{
		for (CallbackHandler handler : mCallbackHandlers)
		{
			if (tag == null || handler.mCallback.isAware(tag))
			{
				Message message = handler.obtainMessage(what, object);
				handler.sendMessage(message);
			}
		}
	}

	/**
	 * Alert all callbacks that this upload completed.
	 * @param tag
	 * @param callbackObj
	 */
	public static void alertCallbacksComplete(Tag tag, CallbackObj callbackObj)
	{
		alertCallbacks(tag, Listener.WHAT_COMPLETE, callbackObj);
	}

	/**
	 * Alert all callbacks that this upload has an error
	 * @param tag
	 * @param code
	 * @param throwable
	 * @param message
	 */
	public static void alertCallbacksError(Tag tag, int code, Throwable throwable, String message)
	{
		Object[] object = {code, throwable, message};
		alertCallbacks(tag, Listener.WHAT_ERROR, object);
	}

	/**
	 * Alert all callbacks of progress of this upload.
	 * @param tag The information to send to the callbacks.
	 * @param message
	 */
	public static void alertCallbacksProgress(Tag tag, String message)
	{
		alertCallbacks(tag, Listener.WHAT_PROGRESS, message);
	}

	/**
	 * Alert all callbacks that this upload has begun.
	 * @param tag The information to send to the callbacks.
	 */
	public static void alertCallbacksBegin(Tag tag)
	{
		alertCallbacks(tag, Listener.WHAT_BEGIN, null);
	}

	public static void alertCallbacksQueuesChanged(Context context)
	{
		ArrayList<Upload2> uploadsQueue = UploadsQueue.getQueue(context, PostHandler.WHAT_UPLOAD);
		ArrayList<Upload2> updatesQueue = UploadsQueue.getQueue(context, PostHandler.WHAT_UPDATE);
		ArrayList<UploadsQueue.FailedUpload2> failedUploads = UploadsQueue.getFailed(context);
		Object[] object = {uploadsQueue, updatesQueue, failedUploads};
		alertCallbacks(null, Listener.WHAT_QUEUES_CHANGED, object);
	}

	/**
	 * A helper class to bundle status information about a Callback.
	 */
	public static class CallbackObj
	{
		public int response;
		public int responseType;
		public long responseId;
		public Object responseObject;

		public CallbackObj(int response, int responseType, long responseId, Object responseObject)
		{
			super();
			this.response = response;
			this.responseType = responseType;
			this.responseId = responseId;
			this.responseObject = responseObject;
		}
	}

	public static interface Listener
	{
		/**
		 * 'what' type when an upload completes
		 */
		public static final int WHAT_COMPLETE = 0;
		/**
		 * 'what' type when a callback error occurs
		 */
		public static final int WHAT_ERROR = 1;
		/**
		 * 'what' type when a callback progress is updated
		 */
		public static final int WHAT_PROGRESS = 2;
		/**
		 * 'what' type when a callback starts
		 */
		public static final int WHAT_BEGIN = 3;
		/**
		 * 'what' type when the queue adds an item or failed queue is updated
		 */
		public static final int WHAT_QUEUES_CHANGED = 4;
		
		/**
		 * Called when an upload completes
		 * @param callbackObj - information about the upload.
		 */
		public void complete(CallbackObj callbackObj);

		/**
		 * Called when an error occurs
		 * @param e - the {@link Throwable} that occurred
		 * @param response - the error code.
		 * @param content - a message describing the error.
		 */
		public void error(int response, Throwable e, String content);

		/**
		 * Called when the progress of the upload is updated.
		 * @param content
		 */
		public void progress(String content);

		/**
		 * Called when the upload is about to begin.
		 */
		public void begin();
		
		/**
		 * Called when the upload queue or failure queue changes.
		 * multiple params, all lists
		 */
		public void onQueuesChanged(List<Upload2> uploadsQueue, List<Upload2> updatesQueue, List<UploadsQueue.FailedUpload2> failedUploads);

		/**
		 * Give an item to the callback to see of their callback is aware
		 * of it. If isAware returns true you should receive callbacks about
		 * the item. Otherwise, not so much.
		 */
		public boolean isAware(Tag tag);
	}

	private static class CallbackHandler extends Handler
	{
		/* package */ final Listener mCallback;
		
		public CallbackHandler(Looper looper, Listener callback)
		{
			super(looper);
			mCallback = callback;
		}


		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg)
		{
			Object obj = msg.obj;
			if (obj != null || msg.what == Listener.WHAT_BEGIN)
			{
				switch (msg.what)
				{
					case Listener.WHAT_COMPLETE:
						mCallback.complete((CallbackObj) obj);
						break;
					case Listener.WHAT_ERROR:
						Object[] arr = (Object[]) obj;
						mCallback.error((Integer) arr[0], (Throwable) arr[1], (String) arr[2]);
						break;
					case Listener.WHAT_PROGRESS:
						mCallback.progress((String) obj);
						break;
					case Listener.WHAT_BEGIN:
						mCallback.begin();
						break;
					case Listener.WHAT_QUEUES_CHANGED:
						arr = (Object[]) obj;
						mCallback.onQueuesChanged((List<Upload2>) arr[0], (List<Upload2>) arr[1], (List<UploadsQueue.FailedUpload2>) arr[2]);
						break;

					default:
						Log.w("HttpPostService.CallbackHandler", "Received unknown what in Message: " + msg.what + ". Dropping message.");
				}
			}
			else
			{
				Log.w("HttpPostService.CallbackHandler", "Received null data in message. Dropping message.");
			}
		}
	}
}
