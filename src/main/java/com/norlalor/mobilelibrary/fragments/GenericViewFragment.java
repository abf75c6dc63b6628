/*
 * Base fragment that keeps its own Bundle of state. Restored or supplied bundles are merged into
 * it without framework keys, and it is written back out in onSaveInstanceState. On attach the host
 * activity becomes the connectivity and refresh listener; release() drops those listeners, the
 * visibility listener, the task queue and the state on both detach and destroy. Menus go into the
 * activity's content toolbar when it supplies one, otherwise into the standard options menu. Work
 * queued through enqueuePostAnimation waits until custom transition animations finish, using a
 * running count that onCreateAnimation sets up.
 */
package com.norlalor.mobilelibrary.fragments;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.norlalor.mobilelibrary.R;
import com.norlalor.mobilelibrary.interfaces.ContentToolbarable;
import com.norlalor.mobilelibrary.listeners.GenericViewFragmentVisibleListener;
import com.norlalor.mobilelibrary.listeners.OnConnectivityListener;
import com.norlalor.mobilelibrary.listeners.RefreshListener;
import com.norlalor.mobilelibrary.util.DisplayHelper;
import com.norlalor.mobilelibrary.util.FileHelper;
import com.norlalor.mobilelibrary.util.TrackerHelper;
import com.norlalor.mobilelibrary.views.SpinnerView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.LinkedList;
import java.util.Queue;

/**
 * All {@link android.support.v4.app.Fragment}s in this app should be derived from
 * this one so that all state is stored in a {@link android.os.Bundle} whenever
 * possible.
 */
public abstract class GenericViewFragment extends Fragment implements RefreshListener {
	/**
	 * Holds the support Fragment's private child-manager field, looked up once when the class
	 * loads. It is null if the lookup failed, in which case onDetach skips resetting it.
	 */
	private static final Field sChildFragmentManagerField;
	static {
        Field f = null;
        try {
            f = Fragment.class.getDeclaredField("mChildFragmentManager");
            // The field is private, so access checks are lifted here before onDetach writes to it.
            f.setAccessible(true);
        } catch (NoSuchFieldException e) {
            Log.e("GenericViewFragment", "Error getting mChildFragmentManager field", e);
        }
        sChildFragmentManagerField = f;
    }

	/**
	 * Held weakly so this fragment does not keep the listener alive; it starts as an empty
	 * reference so get() returns null rather than the field itself being null.
	 */
	private WeakReference<GenericViewFragmentVisibleListener> mVisibleListenerRef = new WeakReference<GenericViewFragmentVisibleListener>(null);
	/**
	 * Tasks waiting for animations to end; release() sets this to null, after which enqueued tasks
	 * are dropped.
	 */
	private Queue<Runnable> postAnimationTasks = new LinkedList<Runnable>();
	private Bundle state = new Bundle();
	/**
	 * Count of animations started but not yet ended, kept by the listeners attached in
	 * onCreateAnimation.
	 */
	private int animated;
	/**
	 * True from the moment an animation resource is loaded until the running count drops back to
	 * zero.
	 */
	private boolean hasAnimations;
	/**
	 * Guards executePostAnimation against re-entry when a task it runs enqueues another task.
	 */
	private boolean executing_task_queue;
	/**
	 * Latest time, in ms since the epoch, at which a loaded animation is due to start after its
	 * offset; it only grows.
	 */
	private long animationsQueuedFor;
	/**
	 * Start offset in ms applied to each loaded transition animation.
	 */
	private final long ANIMATION_DELAY = 150;
    public OnConnectivityListener onConnectivityListener;

    /**
     * RefreshListener
     */
    protected RefreshListener mRefreshListener = null;

	/**
	 * whether or not there is a request for a page out in flight
	 */
	private static boolean paging;
	/**
	 * Title last passed to setTitle; it is applied to the content toolbar again each time the menu
	 * is built.
	 */
	private String title;

    /**
     * Forwards to the host activity that onAttach stored as refresh listener; does nothing before
     * attach or after release.
     */
    public void onRefreshList() {
        if(mRefreshListener != null) {
            mRefreshListener.onRefreshList();
        }
    }

    /**
	 * Creates an empty fragment.
	 * 
	 * @return a new {@link EmptyViewFragment}
	 */
	public static GenericViewFragment newInstance() {
		return new EmptyViewFragment();
	}

	/**
	 * Restore the state of this Fragment.
	 */
	public void restore() {
		// Delegates to onRefresh, which subclasses supply through RefreshListener.
		onRefresh();
	}

	/**
	 * Update the current state for this View.
	 * 
	 * @param new_state
	 */
	public void putState(Bundle new_state) {
		if (new_state != null) {
			// Works on a copy so keys can be removed while iterating the original's key set; for
			// example, a bundle holding "android:view_state" and "query" adds only "query".
			Bundle temp_state = new Bundle(new_state);
			for (String key: new_state.keySet()) {
				// Skip keys saved by the framework.
				if (key.startsWith("android:")) {
					temp_state.remove(key);
				}
			}
			// putAll overwrites matching keys and keeps keys absent from the new bundle, so state
			// accumulates across calls.
			state.putAll(temp_state);
		}
	}

	/**
	 * Fetch the current state of this Fragment.
	 * 
	 * @return Bundle
	 */
	public Bundle getState() {
        // Returns the live bundle itself, so callers that change it change this fragment's state;
        // after release() it is null.
        return state;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Own state is added after the framework's entries, so a key present in both ends up with
		// this fragment's value.
		outState.putAll(state);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// Restored before super.onCreate, minus framework keys, so subclasses that call super
			// first already see it.
			putState(savedInstanceState);
		}
		super.onCreate(savedInstanceState);
		TrackerHelper.trackFragment(this);
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		try {
			// Both casts must succeed; an activity lacking either interface fails attachment with
			// a ClassCastException.
			onConnectivityListener = (OnConnectivityListener) activity;
            mRefreshListener = (RefreshListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement a listener");
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Make sure the options menu is set up properly.
		FragmentActivity activity = this.getActivity();
		View view = this.getView();
		if (view != null) {
			// Deferred to the view's message queue; the activity is fetched again when the task
			// runs, since the fragment may be detached by then.
			view.post(new Runnable() {
				@Override
				public void run() {
					FragmentActivity act = getActivity();
					if (act != null) {
						act.supportInvalidateOptionsMenu();
					}
				}
			});
		}
	}

    @Override
    public void onDetach() {
        super.onDetach();
        if (sChildFragmentManagerField != null) {
            try {
                // Clears the child-manager field by reflection; a failure is only logged, so
                // detach still finishes.
                sChildFragmentManagerField.set(this, null);
            } catch (Exception e) {
                Log.e("GenericViewFragment", "Error setting mChildFragmentManager field", e);
            }
        }
        release();
    }

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// Only show the options menu if the Fragment is visible.
		if (this.isVisible() && getMenuLayoutId() != null) {
			Activity activity = this.getActivity();
			// Use the content toolbar if the activity provides one.
			if (null != activity && activity instanceof ContentToolbarable) {
				Toolbar contentToolbar = ((ContentToolbarable)activity).getToolbarFor(this);
				if (null != contentToolbar) {
					if (null != title) {
						contentToolbar.setTitle(title);
					}
					// The toolbar menu is cleared first so repeated calls do not stack duplicate
					// items.
					contentToolbar.getMenu().clear();
					contentToolbar.inflateMenu(getMenuLayoutId());
					configMenu(contentToolbar.getMenu());
                    contentToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // While a page request is in flight (getPaging true), every click is
                            // reported as handled and ignored.
                            return getPaging() || onOptionsItemSelected(item);
                        }
                    });

					// Returning here keeps the items out of the activity's standard options menu.
					return;
				}
			}
			inflater.inflate(getMenuLayoutId(), menu);
			configMenu(menu);
		}
	}

    /**
     * Hook for subclasses to adjust items after inflation, whichever menu received them.
     */
    public void configMenu(Menu menu){}

    public Integer getMenuLayoutId(){
        return null;
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
		// release() runs in both onDetach and onDestroy; the second run only reassigns nulls.
		release();
	}

	protected void release() {
        onConnectivityListener = null;
        mRefreshListener = null;
		mVisibleListenerRef = new WeakReference<GenericViewFragmentVisibleListener>(null);
		// After this, enqueuePostAnimation drops new tasks and executePostAnimation does nothing.
		postAnimationTasks = null;
		state = null;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			// Every time the fragment becomes visible, notify the listener.
			GenericViewFragmentVisibleListener hintListener = mVisibleListenerRef.get();
			if (hintListener != null) {
				hintListener.hintVisible(this);
			}
		}
		// Subclasses learn of both shown and hidden changes through notifyVisible.
		if (isVisibleToUser) {
			notifyVisible(true);
		} else {
			notifyVisible(false);
		}
	}

	public void setVisibleListener(GenericViewFragmentVisibleListener listener) {
		mVisibleListenerRef = new WeakReference<GenericViewFragmentVisibleListener>(listener);
	}

	public void setConnectivityListener(OnConnectivityListener connectivityListener) {
        onConnectivityListener = connectivityListener;
	}

    public OnConnectivityListener getOnConnectivityListener() {
        return onConnectivityListener;
    }

    /**
     * Prefers the stored listener; otherwise it asks the activity directly, giving false when
     * detached or when the activity lacks the interface.
     */
    public Boolean getConnectionStatus(){
        Boolean status = false;
        if (null == onConnectivityListener) {
            Activity activity = getActivity();
            if (activity != null) {
                try {
                    status = ((OnConnectivityListener) activity).isConnected();
                } catch (ClassCastException e) {
                }
            }
        }
        else {
            status = onConnectivityListener.isConnected();
        }
        return status;
    }

	/**
	 * Display debug information about the state.
	 */
	public void dumpState() {
		Log.v("DUMP", "Dumping state for: " + this.getClass());
		Log.v("DUMP", "State size: "
				+ FileHelper.toHuman(Integer.toString(state.toString()
						.getBytes().length)));
		for (String key: state.keySet()) {
			if (state.get(key) != null) {
				Log.v("DUMP", key
						+ " size: "
						+ FileHelper.toHuman(Integer.toString(state.get(key)
								.toString().getBytes().length)));
			}
		}
	}

	/**
	 * Check to see if we can pop the back stack. This returns true iff we
	 * succeeded.
	 * 
	 * @return whether an entry was popped from the child back stack
	 */
	public boolean popBackstack() {
		boolean result = false;
		Activity activity = getActivity();
		if (activity != null) {
			View view = getView();
			if (view != null) {
				FragmentManager fm = this.getChildFragmentManager();
				// Only this fragment's child back stack is popped, and only while its view exists;
				// the activity's own back stack is untouched.
				if (fm.getBackStackEntryCount() > 0) {					
					fm.popBackStackImmediate();
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * This can be overridden in sub-classes to handle the fact that the tab is
	 * shown or hidden.
	 */
	public void notifyVisible(boolean isVisibleToUser) {
	}

	/**
	 * Update the state of the Fragment. It is assumed that the state of the Fragment
	 * has already been updated. This will be called in all child Fragments when the
	 * filter state changes.
	 */
	public void updateState() {
	}

	public void startLoading() {
		startLoading(this.getView());
	}

	public void startLoading(View v) {
		if (v != null) {
			// The content view is optional, but the loading and loadingText views must be in the
			// layout whenever a view is passed.
			View contents = v.findViewById(R.id.content);
			if (contents != null) {
				contents.setVisibility(View.GONE);
			}
			SpinnerView loading = (SpinnerView)v.findViewById(R.id.loading);
			TextView text = (TextView) v.findViewById(R.id.loadingText);
			loading.startSpinning();
			text.setText(getString(R.string.loading));
		}
	}

	public void stopLoading() {
		View v = this.getView();
		if (v != null) {
			SpinnerView loading = (SpinnerView)v.findViewById(R.id.loading);
			loading.stopSpinner();
			View contents = v.findViewById(R.id.content);
			if (contents != null) {
				contents.setVisibility(View.VISIBLE);
			}
		}

        // Asks the activity to rebuild the options menu once loading ends, whether or not there is
        // a view.
        FragmentActivity act  = getActivity();
        if(act != null) {
            act.supportInvalidateOptionsMenu();
        }
	}

	public Bundle getSafeState() {
		// Copying first means the removals below leave the live state untouched.
		Bundle retBundle = new Bundle(getState());

		// Remove transient and framework keys.
		retBundle.remove("lastSelectedId");
		retBundle.remove("adapterResponseBundle");
		retBundle.remove("responseBundle");
		retBundle.remove("adapterSearching");
		retBundle.remove("searching");
		retBundle.remove("android:support:fragments");
		retBundle.remove("android:view_state");

		return retBundle;
	}

	public float getTouchSlop() {
		Activity activity = getActivity();
		if (activity != null) {
			return ViewConfiguration.get(activity).getScaledTouchSlop();
		}
		// Returns 0 when detached, since ViewConfiguration needs a context.
		return 0;
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		Animation anim = null;
		// nextAnim 0 means no custom animation was requested; if none of this fragment's
		// animations are pending, queued tasks run now.
		if (0 == nextAnim) {
			if (!hasAnimations) {
				executePostAnimation();
			}
			anim = super.onCreateAnimation(transit, enter, nextAnim);
		} else {
			anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
			Log.v("GenericViewFragment", "Adding an animation listener");
			hasAnimations = true;
			anim.setStartOffset(ANIMATION_DELAY);
			// Each loaded animation is delayed by ANIMATION_DELAY; for example, loaded at t=1000
			// ms, animationsQueuedFor becomes at least 1150.
			animationsQueuedFor = Math.max(animationsQueuedFor, System.currentTimeMillis() + ANIMATION_DELAY);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					animated++;
					Log.v("GenericViewFragment", "Animations running: " + animated);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					animated--;
					Log.v("GenericViewFragment", "Animations running: " + animated);
					// Tasks run only when the last of overlapping animations ends; with two
					// running, the first end leaves the count at 1 and nothing runs.
					if (animated == 0) {
						hasAnimations = false;
						executePostAnimation();
					}
				}
			});
		}
		return anim;
	}

	public boolean isAnimating() {
		// True only when an animation is running or pending and the current time is past
		// animationsQueuedFor; before that point it returns false.
		return (animated > 0 || hasAnimations) && System.currentTimeMillis() > animationsQueuedFor;
	}

	public void enqueuePostAnimation(Runnable runner) {
		if (postAnimationTasks != null) {
			postAnimationTasks.add(runner);
		}
		Log.v("GenericViewFragment", "Enqueued post animation "
				+ runner.getClass().getSimpleName() + " for " + this.getClass().getSimpleName());
		// When not animating, the queue is drained at once, including the task just added.
		if (!isAnimating()) {
			executePostAnimation();
		}
	}

	private void executePostAnimation() {
		if (!executing_task_queue && postAnimationTasks != null) {
			try {
				// We need to be careful here because the queue can get changed
				// while we're in the middle of executing it.
                executing_task_queue = true;
				while (!postAnimationTasks.isEmpty()) {
					// Off the UI thread each task is passed to DisplayHelper.postToUIThread
					// instead of run here, while the queue itself is still emptied on this thread.
					if (!DisplayHelper.onUIThread()) {
						DisplayHelper.postToUIThread(postAnimationTasks.poll());
					} else {
						postAnimationTasks.poll().run();
					}
				}
			} finally {
				// The finally block clears the flag even when a task throws, so later calls can
				// drain the queue again.
				executing_task_queue = false;
			}
		}
	}

	/**
	 * Called to notify a {@link android.support.v4.app.Fragment} that it may reload it's data.
	 */
	public void onlineMode() {
		onRefresh();
	}

	protected <T> T castOrThrow(T listener, Object listenerObject) {
		return (T)listenerObject;
	}

	public void setTitle(String title) {
		this.title = title;
		Activity act = getActivity();
        if (null != act && act instanceof ContentToolbarable) {
            Toolbar contentToolbar = ((ContentToolbarable)act).getToolbarFor(this);
			if (null != contentToolbar) {
				contentToolbar.setTitle(title);
			}
		}
	}

	public String getAuthToken(Bundle state) {
		// Gives an empty string when the bundle is null or has no authToken key.
		if (null != state && state.containsKey("authToken")) {
			return state.getString("authToken");
		}
		return "";
	}

	/**
	 * Sets the platform default typeface on TextViews, and only while attached; other views are
	 * left as they are.
	 */
	public void applyLatoFont(View view) {
		Activity act = getActivity();
		if (null != act &&
				view instanceof TextView) {
			((TextView)view).setTypeface(Typeface.DEFAULT);
		}
	}

	public void boldLabel(int resId,
			String value, View parent, int tvId) {
		TextView tv = (TextView)parent.findViewById(tvId);
		// A null or empty value hides the label; otherwise it shows the resource text in bold, a
		// space, then the value, e.g. bold "Title:" followed by " X".
		if (null == value ||
				value.length() < 1) {
			tv.setVisibility(View.GONE);
		} else {
			tv.setVisibility(View.VISIBLE);
			tv.setText(Html.fromHtml("<b>" + getString(resId) + "</b> " + value));
		}
	}

	/**
	 * paging is static, so the value is shared by every instance of every subclass.
	 */
	public void setPaging(boolean val) {
		paging = val;
	}
	
	public boolean getPaging() {
		return paging;
	}

}
