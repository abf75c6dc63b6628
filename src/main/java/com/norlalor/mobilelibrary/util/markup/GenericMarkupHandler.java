/*
 * Loads a drawing's markup and pushes edits to it. requestMarkup or requestCachedMarkup starts a
 * MarkupData fetch with this object as callback. itemSucceeded hands the result to the stored
 * OnMarkupSetListener and starts fetching its children. itemFailed substitutes an empty markup
 * with personal and public layers. Each change notification first updates the cache, then queues a
 * subclass-built Runnable on a single shared background thread. caller is overwritten by every
 * request, so only the latest requester receives results.
 */
package com.norlalor.mobilelibrary.util.markup;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;
import android.widget.Toast;

import com.norlalor.mobilelibrary.R;
import com.norlalor.mobilelibrary.core.data.MarkupData;
import com.norlalor.mobilelibrary.core.data.MarkupLayer;
import com.norlalor.mobilelibrary.interfaces.Fetchable;
import com.norlalor.mobilelibrary.interfaces.ItemFetcher;
import com.norlalor.mobilelibrary.listeners.OnMarkupHandlerListener;
import com.norlalor.mobilelibrary.listeners.OnMarkupSetListener;
import com.norlalor.mobilelibrary.listeners.OnSaveMarkupLayerCallback;
import com.norlalor.mobilelibrary.services.CacheUpdateHandler;

public abstract class GenericMarkupHandler implements
		ItemFetcher<MarkupData>, OnSaveMarkupLayerCallback {
	private Context context;
	private OnMarkupSetListener caller;
	private OnMarkupHandlerListener listener;
	/**
	 * Null until setToken runs. Both fetch methods read this same value.
	 */
	private String authToken;

	public GenericMarkupHandler(Context context, OnMarkupHandlerListener listener) {
		this.context = context;
		this.listener = listener;
	}

	@Override
	public void notifyMarkupLayerChanged(MarkupData data,
			MarkupLayer markupLayer) {
		updateCache(data);
		if (markupLayer != null && !markupLayer.isPublic()) {
			if (listener != null) {
				Runnable markupSaveRunnable = getSaveMarkupLayerRunnable(markupLayer);
				NotifyServerHandler.notifyMarkupLayer(markupSaveRunnable, markupLayer);
			}
		}
	}

	/**
	 * Passes a clone rather than data itself. The cache directory is null when there is no
	 * context.
	 */
	private void updateCache(MarkupData data) {
		CacheUpdateHandler.updateCache(data.clone(), getFetchCache(),
				listener.getMarkupURL());
	}

	@Override
	public void notifyMarkPublished(MarkupData data, MarkupLayer markupLayer,
			GenericMark mark) {
		updateCache(data);
		if (listener != null) {
			Runnable runnable = getPublishMarkupLayerRunnable(mark);
			NotifyServerHandler.notifyMarkChanged(runnable);
		}
	}

	@Override
	public void notifyMarkDeleted(MarkupData data, GenericMark mark) {
		updateCache(data);
		if (listener != null && !mark.isMutable()) { // asynchronously delete immutable marks
			Runnable runnable = getDeleteMarkupLayerRunnable(mark);
			NotifyServerHandler.notifyMarkChanged(runnable);
		}
	}

	@Override
	public void finalizeUploads() {
	}

	@Override
	public void requestMarkup(OnMarkupSetListener onMarkupFetchListener) {
		// Set before the fetch starts so the callbacks below reach this requester.
		caller = onMarkupFetchListener;

		if (listener != null) {
			MarkupData markup = new MarkupData();
			markup.fetch(this, listener.getMarkupURL(), getToken());
			Log.v("ViewDrawingLogFragment",
					"Downloading Markup");
		}
	}
	@Override
	public void requestCachedMarkup(OnMarkupSetListener onMarkupFetchListener) {
		caller = onMarkupFetchListener;
		
		if(listener != null) {
			MarkupData markup = new MarkupData();
			markup.fetchCached(this, this.listener.getMarkupURL(), authToken);
			Log.v("ViewDrawingLogFragment",
					"Downloading Cached Markup");
		}
	}
	@Override
	public void itemSucceeded(Object tag, MarkupData fetchable) {
		if(fetchable != null) {
			if (caller != null)
				caller.setMarkup(fetchable);
			
			// Fetch all of the children
			for(Fetchable f : fetchable.fetchChildren())
				f.fetch(listener.getState(), this);
		}
		else {
			itemFailed(tag, "Result was null");
		}
	}
	
	@Override
	public void itemFailed(Object tag, String message) {
		// Failed to load Markup for X Drawing
		if(getOnline() && tag instanceof MarkupData) {
			if(listener.getDrawingName() != null) {
				Toast.makeText(
						getContext(),
						context.getString(R.string.failed_to_dl_markup_for) 
							+ listener.getDrawingName(), Toast.LENGTH_SHORT).show();
			}
		}
		
		// Fall back to empty markup with personal and public layers when the markup itself failed,
		// not one of its children
		if (caller != null && tag instanceof MarkupData) {
			MarkupData md = new MarkupData();
			
			MarkupLayer personal_layer = new MarkupLayer();
			MarkupLayer public_layer = new MarkupLayer();
			
			// Markup layer template creation and identification
			public_layer.makePublicLayer();
			personal_layer.makePersonalLayer();
			
			md.addLayer(personal_layer);
			md.addLayer(public_layer);
			caller.setMarkup(md);
		}
	}
	@Override
	public String getFetchCache() {
		return (context != null) ? context.getCacheDir().getAbsolutePath() : null;
	}
	@Override
	public boolean getOnline() {
		return listener.isOnline();
	}
	
	public abstract Runnable getSaveMarkupLayerRunnable(MarkupLayer markupLayer);

	public abstract Runnable getPublishMarkupLayerRunnable(GenericMark mark);

	public abstract Runnable getDeleteMarkupLayerRunnable(GenericMark mark);

	protected OnMarkupHandlerListener getListener() {
		return listener;
	}
	
	public Context getContext()
	{
		return context;
	}
	
	/**
	 * Runs markup server notifications on a background thread
	 */
	private static class NotifyServerHandler extends Handler {
		/**
		 * Layer saves get their own code so that removeMessages can drop a pending save of the
		 * same layer object. Mark changes are never dropped.
		 */
		private static final int WHAT_MARKUP = 0x00;
		private static final int WHAT_MARK_CHANGED = 0x01;
		
		private static NotifyServerHandler notifyServerHandler;
		
		// A pending save of the same layer is replaced; saves of other layers stay queued.
		public static void notifyMarkupLayer(Runnable runnable, MarkupLayer markupLayer) {
			NotifyServerHandler handler = get();
			handler.removeMessages(WHAT_MARKUP, markupLayer);
			// Message.obtain with a Runnable sets the message callback, so the Handler runs it
			// directly and never calls handleMessage. obj only holds the layer so the save can be
			// matched for removal.
			Message msg = Message.obtain(handler, runnable);
			msg.what = WHAT_MARKUP;
			msg.obj = markupLayer;
			handler.sendMessage(msg);
		}
		public static void notifyMarkChanged(Runnable runnable) {
			NotifyServerHandler handler = get();
			// Here the Runnable travels in obj and is run by handleMessage.
			Message msg = handler.obtainMessage(WHAT_MARK_CHANGED, runnable);
			handler.sendMessage(msg);
		}
		private NotifyServerHandler(Looper looper) {
			super(looper);
		}
		/**
		 * Lazily creates one handler on a background-priority HandlerThread. Every notification
		 * runs on that one thread, in the order it was sent.
		 */
		private static NotifyServerHandler get() {
			if(notifyServerHandler == null) {
				// put into background thread
				HandlerThread runner = new HandlerThread("MarkupCacheUpdater", Process.THREAD_PRIORITY_BACKGROUND);
				runner.start();
				notifyServerHandler = new NotifyServerHandler(runner.getLooper());
			}
			return notifyServerHandler;
		}
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Runnable runnable = (Runnable) msg.obj;
			runnable.run();
		}
	}
	public void setToken(String token) {
		this.authToken = token;
	}
	public String getToken() {
		return this.authToken;
	}
}
