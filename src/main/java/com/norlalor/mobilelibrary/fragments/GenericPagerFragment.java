/*
 * A base fragment that shows a CustomViewPager whose pages come from a pager adapter wrapped
 * around a list adapter, both supplied by subclasses. A list adapter given before the fragment has
 * an activity and fragment manager is parked in delayedAdapter, then installed by onAttach or
 * onCreateView. The pager adapter's onAttach and onDetach calls follow the fragment lifecycle. The
 * current selection lives in the fragment's state bundle as selectedId and selectedPosition, and
 * getPosition turns it back into an index. Page events are mapped to header-inclusive positions
 * and passed to a weakly held listener, while menu, delete, back and online calls go to the
 * visible page fragment.
 */
package com.norlalor.mobilelibrary.fragments;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.norlalor.mobilelibrary.R;
import com.norlalor.mobilelibrary.adapters.GenericListAdapter;
import com.norlalor.mobilelibrary.adapters.GenericPagerAdapter;
import com.norlalor.mobilelibrary.fragments.DeleteItemDialogFragment.OnDeleteListener;
import com.norlalor.mobilelibrary.services.Tag;
import com.norlalor.mobilelibrary.services.UploadsCallbackManager;
import com.norlalor.mobilelibrary.util.CustomViewPager;
import com.norlalor.mobilelibrary.util.DisplayHelper;
import com.norlalor.mobilelibrary.util.RefreshOnCompleteListener;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

public abstract class GenericPagerFragment<ListAdapter extends GenericListAdapter> extends GenericViewFragment implements ViewPager.OnPageChangeListener, GenericListAdapter.OnAdapterLoadedListener, DeleteItemDialogFragment.OnDeleteListener {

    /**
     * The installed pager adapter. setAdapter replaces it, and onDetach and onDestroy clear it.
     */
    @SuppressWarnings("rawtypes")
	private GenericPagerAdapter<ListAdapter> mAdapter;
    /**
     * A list adapter received while getFragmentManager() or getActivity() was null. It is
     * installed later, or its tasks are cancelled if the fragment detaches first.
     */
    @SuppressWarnings("rawtypes")
	private ListAdapter delayedAdapter;
    /**
     * Set by onStop, so onStart re-attaches the pager adapter only after a real stop and not on
     * the first start, where onAttach already did it.
     */
    private boolean stopped = false;
    /**
     * State handed to stuffRememberedState before any pager adapter existed. The next setAdapter
     * applies it at the current position and clears it.
     */
    private Bundle delayedState;
    /**
     * Held weakly so the fragment does not keep the listener alive; it is usually the host
     * activity.
     */
    @SuppressWarnings("rawtypes")
	private WeakReference<ViewPager.OnPageChangeListener> listener;
    /**
     * Registered on the main looper in onAttach and removed in onDetach. The subclass's isAware
     * decides which upload tags concern this fragment.
     */
    private final RefreshOnCompleteListener uploadListener = new RefreshOnCompleteListener(this) {
        @Override
        public boolean isAware(Tag tag) {
            return GenericPagerFragment.this.isAware(tag);
        }
    };

    /**
     * A null argument is ignored, so any listener already held stays in place.
     */
    @SuppressWarnings("rawtypes")
	protected void setListener(ViewPager.OnPageChangeListener listener) {
        if (listener != null) {
            Log.v("GenericPagerFragment", "Listener attached: " + listener.getClass().toString());
            this.listener = new WeakReference<ViewPager.OnPageChangeListener>(listener);
        }
    }

    /**
     * Returns null before the view is created and after it is destroyed.
     */
    protected CustomViewPager getViewPager() {
        View rootView = getView();
        return rootView == null ? null : getViewPager(rootView);
    }

    protected CustomViewPager getViewPager(View rootView) {
        return (CustomViewPager) rootView.findViewById(R.id.pager);
    }

    /**
     * Delayed state is applied first, so even an adapter that gets parked carries it. When
     * attached, the old pager adapter is detached and a new one is built by the subclass and wired
     * to this fragment. It is not put on the ViewPager here; swapAdapter and onCreateView do that.
     */
    @SuppressWarnings("unchecked")
    public void setAdapter(@SuppressWarnings("rawtypes") ListAdapter adapter) {
        if (delayedState != null) {
            adapter.rememberState(getPosition(), delayedState);
            delayedState = null;
        }
        if (getFragmentManager() == null || getActivity() == null) {
            this.delayedAdapter = adapter;
        } else {
            if (mAdapter != null)
                mAdapter.onDetach();
            mAdapter = getNewPagerAdapter(adapter);
            mAdapter.setOnConnectivityListener(getOnConnectivityListener());
            mAdapter.setListener(this);
        }
    }

    public GenericPagerAdapter<ListAdapter> getAdapter() {
        return mAdapter;
    }

    /**
     * The spinner is shown only when online and is posted to the UI thread, so this may be called
     * off it. The adapter refresh runs whatever the connectivity.
     */
    @SuppressWarnings("rawtypes")
    public void onRefresh() {
        GenericPagerAdapter adapter = getAdapter();
        if (adapter != null) {
        	if(this.onlineStatus()){
	            DisplayHelper.postToUIThread(new Runnable() {
	            	public void run() {
	            		startLoading();
	            	}
	            });
        	}
            adapter.refresh();
        }
    }


    /**
     * Same as onRefresh, but startLoading touches views directly, so this has to run on the UI
     * thread.
     */
    @SuppressWarnings("rawtypes")
    public void restore() {
        GenericPagerAdapter adapter = getAdapter();
        if (adapter != null) {
        	if(this.onlineStatus()){
	            startLoading();
        	}
            adapter.restore();
        }
    }

    /**
     * Called from onAdapterLoaded once the pager view exists. It rebuilds the pager adapter around
     * the current list adapter, attaches it and installs it on the pager, then reselects any saved
     * page and refreshes the menu because the visible page may have changed.
     */
    private void swapAdapter() {
        Log.v("GenericPagerFragment", "PAGERSWAP!");
        getAdapter().onDetach();
        setAdapter(getListAdapter());
        getAdapter().onAttach();
        getViewPager().setAdapter(getAdapter());
        if (getState().containsKey("selectedId") || getState().containsKey("selectedPosition")) {
            setPosition(getPosition()); // scrolls viewpager into correct view when transition happens
        }
        postInvalidateOptionsMenu(getView());
    }

    @SuppressWarnings({ "deprecation", "unchecked" })
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Unless a listener was set earlier, the host activity has to implement
        // ViewPager.OnPageChangeListener or this cast throws ClassCastException.
        if (listener == null && activity != null)
            setListener((ViewPager.OnPageChangeListener) activity);
        // Installs an adapter that arrived before attachment. setAdapter now sees an activity, so
        // it builds the pager adapter instead of parking it again.
        if (delayedAdapter != null) {
            setAdapter(delayedAdapter);
            delayedAdapter = null;
        }
        GenericPagerAdapter adapter = getAdapter();
        if (adapter != null)
            adapter.onAttach();
        UploadsCallbackManager.addCallback(Looper.getMainLooper(), uploadListener);
    }

    /**
     * The stopped check skips the first start, since onAttach has already attached the adapter;
     * later starts undo the detach done in onStop.
     */
    @SuppressWarnings("rawtypes")
	@Override
    public void onStart() {
        super.onStart();
        GenericPagerAdapter adapter = getAdapter();
        if (stopped && adapter != null)
            adapter.onAttach();
    }

    /**
     * Brings the spinner back in line with the list adapter's loading state and registers this
     * fragment with the pager adapter again.
     */
    @SuppressWarnings({ "deprecation", "rawtypes" })
	@Override
    public void onResume() {
        super.onResume();
        setMenuVisibility(true);
        if (isLoading())
            startLoading();
        else
            stopLoading();
        GenericPagerAdapter pagerAdapter = getAdapter();
        if (pagerAdapter != null) {
            pagerAdapter.setListener(this);
        }
    }

    /**
     * Removes the adapter from the pager so the pager lets go of its pages. An
     * IllegalStateException thrown during that is swallowed.
     */
    @SuppressWarnings("unused")
	@Override
    public void onDestroyView() {
        super.onDestroyView();
        CustomViewPager v = getViewPager();
        if (v != null) {
            try {
                v.setAdapter(null);
            } catch (IllegalStateException e) {
                // Ignore
            }
        }
    }

    /**
     * Uses reflection to set the support Fragment's private mChildFragmentManager field to null.
     * If the field is missing or inaccessible, the error is rethrown as a RuntimeException, so
     * detaching fails outright.
     */
    @SuppressWarnings({"deprecation", "rawtypes"})
    @Override
    public void onDetach() {
        super.onDetach();
        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        // Releases the pager adapter and listener. A parked adapter was never installed, so its
        // tasks are cancelled here.
        GenericPagerAdapter adapter = getAdapter();
        if (adapter != null)
            adapter.onDetach();
        mAdapter = null;
        listener = null;

        if (delayedAdapter != null)
            delayedAdapter.cancelTasks();
        delayedAdapter = null;
        delayedState = null;
        UploadsCallbackManager.removeCallback(uploadListener);
    }

    /**
     * Repeats the clearing done in onDetach. Running both is harmless because each one only nulls
     * fields and checks delayedAdapter before using it.
     */
    @SuppressWarnings("rawtypes")
    @Override
    public void onDestroy() {
        super.onDestroy();
        mAdapter = null;
        listener = null;

        if (delayedAdapter != null)
            delayedAdapter.cancelTasks();
        delayedAdapter = null;
        delayedState = null;
    }

    /**
     * The visible page's state is saved under the current position before super.onPause, so a
     * later restore can reopen the same page state.
     */
    @SuppressWarnings({ "deprecation", "rawtypes" })
	@Override
    public void onPause() {
        GenericPagerAdapter pagerAdapter = getAdapter();
        if (pagerAdapter != null) {
            GenericViewFragment visibleFragment = pagerAdapter.getVisibleFragment();
            if (visibleFragment != null) {
                pagerAdapter.rememberState(getPosition(), visibleFragment.getState());
            }
        }
        super.onPause();
    }

    @SuppressWarnings({ "deprecation", "rawtypes" })
	@Override
    public void onStop() {
        super.onStop();
        GenericPagerAdapter adapter = getAdapter();
        if (adapter != null)
            adapter.onDetach();
        stopped = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    /**
     * Installs any parked adapter, inflates the pager and sets its offscreen page limit from the
     * memory class. On first creation it builds the list adapter from the state bundle. It then
     * restores the search term and the selection and syncs the spinner.
     */
    @SuppressWarnings("unchecked")
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (delayedAdapter != null) {
            setAdapter(delayedAdapter);
            delayedAdapter = null;
        }
        View view = inflater.inflate(R.layout.fragment_pager, container, false);
        CustomViewPager mPager = getViewPager(view);
        // A memory class of 32 or less asks for limit 0, which ViewPager raises to its minimum of
        // 1. A class of 64 or more keeps 2 pages; values from 33 to 63 keep the pager default.
        int memoryClass;
        Activity activity = getActivity();
        if (activity != null) {
            ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
            memoryClass = am.getMemoryClass();

            // Keep fewer pages off screen on low-memory devices
            if (memoryClass <= 32) {
                mPager.setOffscreenPageLimit(0);
            } else if (memoryClass >= 64) {
                mPager.setOffscreenPageLimit(2);
            }
        }
        // On first creation the subclass builds the list adapter from this fragment's state
        // bundle, and the resulting pager adapter is attached straight away.
        if (getAdapter() == null) {
            setAdapter(getNewListAdapter(getActivity(), getState()));
            if (getAdapter() != null)
                getAdapter().onAttach();

        }
        // Only fills a pager that has no adapter yet. An empty list triggers restore.
        if (getAdapter() != null && mPager.getAdapter() == null) {
            mPager.setAdapter(getAdapter());
            if (getListAdapter().getCount() < 1) {
                getAdapter().restore();
            }
            // Replays a search term saved by onSaveInstanceState into the list adapter's
            // "searching" key. The key is then removed so the replay happens only once.
            if (getState().containsKey("adapterSearching") && getState().get("adapterSearching") != null) {
                String searching = getState().getString("adapterSearching");
                if (searching != null) {
                    getListAdapter().getState().putString("searching", searching);
                    getListAdapter().showSearchResults();
                }
                getState().remove("adapterSearching");
            }
        }
        /*
        Adapter and swapping adapter may scroll to proper view, but in case not...
         */
        if (getState().containsKey("selectedId") || getState().containsKey("selectedPosition")) {
            setPosition(mPager, getPosition());
        }
        if (isLoading())
            startLoading();
        else
            stopLoading();
        mPager.setOnPageChangeListener(this);
        postInvalidateOptionsMenu(view);
        return view;
    }

    /**
     * Saves the list adapter's current search term under adapterSearching so onCreateView can show
     * the results again.
     */
    @SuppressWarnings("rawtypes")
	@Override
    public void onSaveInstanceState(Bundle outState) {
        ListAdapter adapter = getListAdapter();
        if (adapter != null && adapter.getState().getString("searching") != null)
            outState.putString("adapterSearching", adapter.getState().getString("searching"));
        super.onSaveInstanceState(outState);
    }

    /**
     * Notifies the pager adapter and swaps it in when a view exists. Hiding the spinner is posted
     * and rechecked, so it stays visible while the list is still loading.
     */
    @SuppressWarnings("rawtypes")
	@Override
    public void onAdapterLoaded() {
        if (getAdapter() != null) {
            getAdapter().notifyDataSetChanged();
            ViewPager mPager = getViewPager();
            if (mPager != null) {
                swapAdapter();
            }
        }
        DisplayHelper.postToUIThread(new Runnable() {
            public void run() {
                if (!isLoading()) {
                    stopLoading();
                }
            }
        });
    }

    public void setPosition(int position) {
        setPosition(getViewPager(), position);
    }

    /**
     * Always stores the position. With a list adapter it also stores the item id when nonzero,
     * then selects the page without animation, using the index without headers that the pager
     * expects. Without a list adapter only the position is saved.
     */
    protected void setPosition(ViewPager mPager, int position) {
        @SuppressWarnings("unchecked")
        ListAdapter listAdapter = getListAdapter();
        getState().putLong("selectedPosition", position);
        if (listAdapter != null) {
            long itemId = listAdapter.getItemId(position);
            if (itemId != 0)
                getState().putLong("selectedId", itemId);
            Log.v("GenericPagerFragment", "Set position: " + position);
            if (mPager != null)
                mPager.setCurrentItem(listAdapter.positionWithoutHeaders(position), false);
            if (!isLoading())
                stopLoading();
        }
    }

    /**
     * An id of 0 means no id was saved, and Bundle.getLong returns 0 for missing keys. For
     * example, with selectedId 42 found at index 5 and selectedPosition 3, the result is 5. If the
     * id is not found or there is no list adapter, the result falls back to 3. With neither key
     * set the result is 0.
     */
    public int getPosition() {
        int position = 0;
        long selectedId = getState().getLong("selectedId");
        long selectedPosition = getState().getLong("selectedPosition");
        if (selectedId == 0)
            position = (int) selectedPosition;
        else {
            ListAdapter listAdapter = getListAdapter();
            if (listAdapter != null) {
                for (int i = 0; i < listAdapter.getCount(); i++) {
                    if (listAdapter.getItemId(i) == selectedId)
                        return i;
                }
            }
            position = (int) selectedPosition;
        }
        return position;
    }

    @SuppressWarnings("unchecked")
	public ListAdapter getListAdapter() {
        return (getAdapter() != null ? getAdapter().getListAdapter() : null);
    }


    /**
     * Menu actions go to the visible page only while the pager is idle; during a swipe, or with no
     * visible page, the base class handles them. Without a pager view it returns false.
     */
    @SuppressWarnings("rawtypes")
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        ViewPager mPager = getViewPager();
        if (mPager == null)
            return false;
        GenericViewFragment fragment = getAdapter().getVisibleFragment();

        if (!getPaging()) {
            if (fragment != null) {
                // If it's a fragment, delegate the menu call to the GenericViewFragment.
                return fragment.onOptionsItemSelected(item);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Passes the delete to the visible page, which has to implement OnDeleteListener or a
     * ClassCastException naming it is thrown. With no visible page nothing happens.
     */
    @SuppressWarnings("unused")
	@Override
    public void deleteItem(String item_title, String item_id) {
        GenericViewFragment fragment = getAdapter().getVisibleFragment();
        if (fragment != null) {
            try {
                OnDeleteListener deleteCallback = (OnDeleteListener) fragment;
                deleteCallback.deleteItem(item_title, item_id);
            } catch (ClassCastException e) {
                throw new ClassCastException(fragment.toString() + " must implement OnDeleteListener");
            }
        }
    }

    /**
     * The visible page gets the connectivity listener and adds its menu items before the base
     * class adds its own.
     */
    @SuppressWarnings("rawtypes")
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        ViewPager mPager = getViewPager();

        GenericPagerAdapter mAdapter = getAdapter();
        if (mAdapter != null && mPager != null) {
            GenericViewFragment fragment = mAdapter.getVisibleFragment();
            if (fragment != null) {
                fragment.setConnectivityListener(getOnConnectivityListener());
                fragment.onCreateOptionsMenu(menu, inflater);
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }


    /**
     * Pager indices are converted back to list positions with headers before being forwarded.
     * Nothing is forwarded while loading or when there is no list adapter.
     */
    @SuppressWarnings("rawtypes")
	@Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        ViewPager.OnPageChangeListener listener = getListener();

        if (!isLoading()) {
            GenericPagerAdapter pagerAdapter = getAdapter();
            if (pagerAdapter != null) {
                ListAdapter list = (ListAdapter) pagerAdapter.getListAdapter();
                if (list != null) {
                    position = list.positionWithHeaders(position);

                    if (listener != null)
                        listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }
            }
        }
    }


    /**
     * Besides the loading check, selections landing on a null item or a LoadingViewFragment
     * placeholder are dropped, as are those made while the list is empty or still loading.
     * Otherwise the selection is recorded through setPosition before the listener hears of it.
     */
    @SuppressWarnings({ "unused", "rawtypes"})
	@Override
    public void onPageSelected(int position) {
        if (!isLoading()) {
            GenericPagerAdapter pagerAdapter = getAdapter();
            if (pagerAdapter != null) {
                ListAdapter list = (ListAdapter) pagerAdapter.getListAdapter();

                if (list != null) {
                    position = list.positionWithHeaders(position);
                    if (list.getItem(position) != null && !(list.getItem(position) instanceof LoadingViewFragment)) {
                        if (list.getCount() > 0 && !list.isLoading()) {
                            setPosition(position);
                            ViewPager.OnPageChangeListener listener = getListener();
                            if (listener != null) {
                                listener.onPageSelected(position);
                            }
                        }
                    }
                }
            }
        }
    }

    @SuppressWarnings("rawtypes")
	@Override
    public void onPageScrollStateChanged(int state) {
        // Paging is true while the pager is dragging or settling and false once it is idle. It is
        // updated even while loading, when the event itself is not forwarded.
        setPaging(state == ViewPager.SCROLL_STATE_IDLE ? false : true);

        ViewPager.OnPageChangeListener listener = getListener();
        if (!isLoading()) {
            GenericPagerAdapter pagerAdapter = getAdapter();
            if (pagerAdapter != null) {
                ListAdapter list = (ListAdapter) pagerAdapter.getListAdapter();
                if (list != null) {
                    if (listener != null) {
                        listener.onPageScrollStateChanged(state);
                    }
                }
            }
        }
    }

    /**
     * Posted to the view's queue, so by run time the fragment may have detached. The activity and
     * view are checked again, and the menu is invalidated only if the view is still shown.
     */
    private void postInvalidateOptionsMenu(View view) {
        if (view != null) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    FragmentActivity fragmentActivity = getActivity();
                    View view = getView();

                    if (fragmentActivity != null && view != null && view.isShown()) {
                        fragmentActivity.supportInvalidateOptionsMenu();
                    }
                }
            });
        }
    }

    @SuppressWarnings("rawtypes")
	protected ViewPager.OnPageChangeListener getListener() {
        return this.listener.get();
    }

    @SuppressWarnings("rawtypes")
	@Override
    public boolean popBackstack() {
        GenericPagerAdapter pagerAdapter = getAdapter();
        if (pagerAdapter != null) {
            GenericViewFragment visibleFragment = pagerAdapter.getVisibleFragment();
            if (visibleFragment != null) {
                return visibleFragment.popBackstack();
            }
        }
        return false;
    }

    /**
     * Receives the fragment's state bundle and returns the list adapter that backs every page.
     */
    @SuppressWarnings("rawtypes")
    protected abstract ListAdapter getNewListAdapter(Activity activity, Bundle savedInstanceState);

    /**
     * Wraps a list adapter in the pager adapter that setAdapter installs.
     */
    @SuppressWarnings("rawtypes")
    protected abstract GenericPagerAdapter<ListAdapter> getNewPagerAdapter(ListAdapter listAdapter);

    /**
     * Swaps the pager for the rotating pagerLoading image. It does nothing when there is no view.
     */
    public void startLoading() {
        View view = getView();
        if (view != null) {
            CustomViewPager pager = (CustomViewPager) view.findViewById(R.id.pager);
            pager.setVisibility(View.GONE);
            ImageView loading = (ImageView)view.findViewById(R.id.pagerLoading);
            loading.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(view.getContext(), R.anim.rotate);
            loading.startAnimation(animation);
        }
    }

    /**
     * Reverses startLoading: the pager is shown, and the spinner is hidden and its animation
     * stopped.
     */
    public void stopLoading() {
        View view = getView();
        if (view != null) {
            CustomViewPager pager = (CustomViewPager) view.findViewById(R.id.pager);
            pager.setVisibility(View.VISIBLE);
            ImageView loading = (ImageView)view.findViewById(R.id.pagerLoading);
            loading.setVisibility(View.GONE);
            loading.clearAnimation();
        }
    }

    /**
     * A missing list adapter counts as loading, so the spinner stays up until one exists.
     */
    public boolean isLoading() {
        @SuppressWarnings("unchecked")
		ListAdapter listAdapter = getListAdapter();
        return listAdapter == null || listAdapter.isLoading();
    }

    @Override
    public void offlineMode() {
    }

    /**
     * Only the visible page is told that the device is online.
     */
    @Override
    public void onlineMode() {
        GenericPagerAdapter adapter = getAdapter();
        if (adapter != null && adapter.getVisibleFragment() != null)
            adapter.getVisibleFragment().onlineMode();
    }

    public void setLastSelected(long id) {
        getState().putLong("selectedId", id);
    }

    public long getLastSelected() {
        return getState().getLong("selectedId");
    }

    /**
     * Stores the id, lets getPosition find its index, and moves the pager there. setPosition may
     * then overwrite selectedId with the nonzero item id at that index.
     */
    public void setSelected(long selected) {
        this.setLastSelected(selected);
        this.setPosition(getPosition());
    }

    @Override
    public boolean onlineStatus() {
        return getConnectionStatus();
    }

    /**
     * Decides which upload tags make uploadListener react for this fragment.
     */
    protected abstract boolean isAware(Tag tag);

    /**
     * Returns the visible page's state bundle, or null when no page is visible.
     */
    public Bundle getLastKnownState() {
        GenericViewFragment fragment = getAdapter().getVisibleFragment();

        return fragment != null ? fragment.getState() : null;
    }

    /**
     * With a pager adapter the state goes to the list adapter at once, at the current position;
     * otherwise it waits in delayedState for setAdapter.
     */
    public void stuffRememberedState(Bundle rememberedState) {
        GenericPagerAdapter pagerAdapter = getAdapter();
        if (pagerAdapter != null) {
            getListAdapter().rememberState(getPosition(), rememberedState);
        } else
            this.delayedState = rememberedState;
    }

    /**
     * Refreshes the state first and reports whether a search term is pending under
     * adapterSearching.
     */
    public boolean isSearching() {
        updateState();
        return getState().containsKey("adapterSearching");
    }

    public String getSearchString() {
        updateState();
        return getState().getString("adapterSearching");
    }
}
