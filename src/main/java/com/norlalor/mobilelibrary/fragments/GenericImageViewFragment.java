/*
 * Loads one image from imageUrl on a background task into a NorlalorImageView that each subclass
 * finds in its own layout. refresh() replaces any running task, and a listener that holds the
 * fragment only weakly feeds results back to update imageLoaded and failed and to show the bitmap.
 * Failed fetches are retried up to FETCH_LIMIT times before an error drawable is shown. When the
 * image view is a DrawView, its state is kept in getState() under "drawViewState" from onPause to
 * onResume or putState.
 */
package com.norlalor.mobilelibrary.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.norlalor.mobilelibrary.R;
import com.norlalor.mobilelibrary.core.FetchImageBackgroundTask;
import com.norlalor.mobilelibrary.listeners.BackgroundTaskListener;
import com.norlalor.mobilelibrary.listeners.OnNorlalorImageViewListener;
import com.norlalor.mobilelibrary.util.CacheMachine;
import com.norlalor.mobilelibrary.views.DrawView;
import com.norlalor.mobilelibrary.views.NorlalorImageView;

import java.io.IOException;
import java.lang.ref.WeakReference;

public abstract class GenericImageViewFragment extends GenericViewFragment implements OnNorlalorImageViewListener {
	private FetchImageBackgroundTask imageLoadTask;
	protected String imageUrl;
	/**
	 * Absolute cache path, set in onAttach or filled lazily by getCacheDir().
	 */
	private String cache_directory;
	private boolean visible;
	private final static int FETCH_LIMIT = 5;
	/**
	 * Counts retries since the last updateImage(). With FETCH_LIMIT 5, the first five errors
	 * (counts 0 to 4) retry and the sixth reports failure. The count is not reset after a failure,
	 * so later errors fail at once until a new URL arrives.
	 */
	private int fetchAttempts = 0;
    private boolean imageLoaded;
    private boolean failed;


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
        cache_directory = activity.getCacheDir().getAbsolutePath();
	}

	/**
	 * Returns null if the path was never set and the fragment has no activity.
	 */
	public String getCacheDir() {
        if(cache_directory != null) {
            return cache_directory;
        }
		Activity activity = getActivity();
		if(activity != null) {
			cache_directory = activity.getCacheDir().getAbsolutePath();
		}
		return cache_directory;
	};

	protected void setImageUrl(String loc) {
		imageUrl = loc;
	}

	protected void updateImage(String new_image_url) {
		// new_image_url must not be null. Passing the current URL does nothing, so a running load
		// is not restarted.
		if(new_image_url.equals(imageUrl)) return;
		setImageUrl(new_image_url);
		fetchAttempts = 0;
		refresh(getView());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v;
		// Without a container, no view is built and no load starts here.
		if(container == null) v = null;
		else {
			v = inflater.inflate(getLayoutId(), container, false);
			refresh(v);
			NorlalorImageView img_v = getImageView(v);
			img_v.setListener(this);
			img_v.setGestureDetector(getActivity());
			// Applies a visibility change that may have arrived through notifyVisible before this
			// view existed.
			if(visible)
				img_v.notifyVisible(true);
		}
		return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(visible)
			notifyVisible(true);
        // Restores the DrawView state that onPause stored in getState(). If none was stored, the
        // view is told so instead.
        NorlalorImageView im = getImageView();
        if((im != null) && (im instanceof DrawView)) {
            Bundle drawViewState = getState().getBundle("drawViewState");
            if(drawViewState != null)
                ((DrawView) im).putState(drawViewState);
            else
                ((DrawView) im).notifyNoSavedState();
        }
	}

    @Override
    public void putState(Bundle set) {
        super.putState(set);
        NorlalorImageView im = getImageView();
        if((im != null) && (im instanceof DrawView)) {
            Bundle drawViewState = getState().getBundle("drawViewState");
            if(drawViewState != null)
                ((DrawView) im).putState(drawViewState);
            else
                ((DrawView) im).notifyNoSavedState();
        }
    }

    @Override
	public void onRefresh() {
		View v = getView();
		if(v != null)
			refresh(v);
	}

	@Override
	public void onSaveInstanceState(Bundle save_to) {
		super.onSaveInstanceState(save_to);
        NorlalorImageView im = getImageView();
        if((im != null) && (im instanceof DrawView)) {
            save_to.putBundle("drawViewState", ((DrawView) im).getState());
        }
	}
	
	@Override
	public void onPause() {
		super.onPause();
        NorlalorImageView im = getImageView();
        if((im != null) && (im instanceof DrawView)) {
            // Saves the drawing before clearing the selection, so the saved state still holds the
            // selection.
            getState().putBundle("drawViewState", ((DrawView) im).getState());
            ((DrawView) im).clearSelection();
        }
	}
	
	protected abstract NorlalorImageView getImageView(View for_view);
	protected abstract int getLayoutId();
	
	protected NorlalorImageView getImageView() {
		View layout = getView();
		return layout != null ? getImageView(layout) : null;
	}

	public void refresh(View layout) {
		if (imageUrl != null) {
			startLoading(layout);
			// Keeps only the newest task in imageLoadTask. A call with the same URL starts a fresh
			// fetch.
			cancelTasks();
			imageLoadTask = new FetchImageBackgroundTask(new FetchImageListener(this));
			imageLoadTask.run(imageUrl, getCacheDir());
		}
	}
	
	/**
	 * Shows the no_items drawable and marks the image as loaded but failed. An
	 * IllegalStateException from getResources() is ignored and leaves both flags unchanged. On
	 * OutOfMemoryError the flags are set, but nothing is drawn because initializeImage skips null.
	 */
	public void imageFailed() {
        if(getActivity() == null) return;
        try {
            Bitmap error = BitmapFactory.decodeResource(getResources(),
                    R.drawable.no_items);
            imageLoaded = true;
            failed = true;
            initializeImage(error);
        } catch (IllegalStateException e) {
        } catch (OutOfMemoryError oom) {
            imageLoaded = true;
            failed = true;
            initializeImage(null);
        }
	}

	@Override
	public void onStop() {
		super.onStop();
		cancelTasks();
		NorlalorImageView img = getImageView();
		if (img != null) {
			img.onStop();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clearing the URL makes refresh() do nothing and makes isImageLoaded() return true.
		imageUrl=null;
		cancelTasks();
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		imageUrl=null;
		cancelTasks();
	}
	
	public void cancelTasks() {
		if(imageLoadTask != null) {
			imageLoadTask.cancel(true);
			imageLoadTask = null;
		}
	}
	
	/**
	 * The task reaches the fragment only through this weak reference, so callbacks that arrive
	 * after the fragment is gone do nothing.
	 */
	static class FetchImageListener implements BackgroundTaskListener<Bitmap> {
		WeakReference<GenericImageViewFragment> fragRef;
		
		public FetchImageListener(GenericImageViewFragment viewer) {
			super();
			fragRef = new WeakReference<GenericImageViewFragment>(viewer);
		}

		@Override
		public void progress(String message) {
			Log.v("ImageFetchListener Progress", message);
		}

		@Override
		public void error(int code, Throwable throwable, String message) {
			Log.v("ImageFetchListener Error", message);
			
			GenericImageViewFragment viewer = fragRef.get();
			if (viewer != null) {
				// Retry the fetch until the limit is reached, then report the failure
				if (viewer.fetchAttempts++ < FETCH_LIMIT) {
					viewer.onRefresh();
				} else {
					Activity activity = viewer.getActivity();
					if(activity != null && viewer.getConnectionStatus()) {
						Toast.makeText(activity, message + activity.getString(R.string.support_norlalor), Toast.LENGTH_SHORT).show();
					} else if(activity != null) {
						Toast.makeText(activity, R.string.offline_photo_error, Toast.LENGTH_SHORT).show();
					}
					viewer.cancelTasks();
					viewer.imageFailed();
                    viewer.stopLoading();
				}
			}
		}

		@Override
		public void complete(Bitmap result) {
			GenericImageViewFragment viewer = fragRef.get();
            if (viewer != null) {
                // A null result changes no flags. Loading still stops below.
                if (result != null) {
                    viewer.imageLoaded = true;
                    viewer.failed = false;

                    FragmentActivity activity = viewer.getActivity();
                    if(activity != null) {
                        // Asks the activity to rebuild its options menu now that the image state
                        // has changed.
                        activity.supportInvalidateOptionsMenu();
                    }
                    viewer.initializeImage(result);
                }
                viewer.stopLoading();
            }
		}

		@Override
		public void begin() {
			GenericImageViewFragment viewer = fragRef.get();
			if (viewer != null) {
				NorlalorImageView imgView = viewer.getImageView();
				if (imgView != null) {
					imgView.refresh();
				}
			}
		}
	};

	/**
	 * Leaves the view untouched for a null bitmap or when no view exists. An IOException from the
	 * cache is only logged.
	 */
	private void initializeImage(Bitmap result) {
		NorlalorImageView imgView = getImageView();
		if(result != null) {
			if(imgView != null) {
				try {
					imgView.setImageBitmap(result, getCache());
				} catch(IOException e) {
					Log.e("GenericImageViewFragment", "Had an IO exception in initializeImage");
				}
			}
		}
	}

	public CacheMachine getCache() {
		// Builds a new CacheMachine on each call, keyed by the cache directory and the current
		// imageUrl.
		return new CacheMachine(getCacheDir(), imageUrl);
	}

	@Override
	public void notifyVisible(boolean show) {
		visible = show;
		NorlalorImageView img_v = getImageView();
		if(img_v != null)
			img_v.notifyVisible(show);
	}

    public boolean isFailed() {
        return failed;
    }

	@Override public void showDetails() {}
	@Override public void hideDetails() {}

    public boolean isImageLoaded() {
        // Also returns true when no URL is set. imageLoaded is only set to true here, never reset,
        // so a new URL keeps an earlier true.
        return imageUrl == null || imageLoaded;
    }

	public boolean touchEvent(MotionEvent event) {
		NorlalorImageView img_v = getImageView();
		return img_v != null && img_v.touchEvent(event);
	}

	public void rotate() {
        NorlalorImageView img_v = getImageView();
        // Each call turns the image a further 90 degrees.
        if(img_v != null) img_v.rotate(90);
    }
}
