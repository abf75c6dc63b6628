package com.norlalor.mobilelibrary.adapters;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.norlalor.mobilelibrary.adapters.GenericListAdapter.OnAdapterLoadedListener;
import com.norlalor.mobilelibrary.fragments.GenericViewFragment;
import com.norlalor.mobilelibrary.listeners.GenericViewFragmentVisibleListener;
import com.norlalor.mobilelibrary.listeners.OnConnectivityListener;

import java.lang.ref.WeakReference;

/**
 * Pager over a GenericListAdapter. It installs itself as the list's loaded listener and passes
 * every callback on to the list's previous listener and to a local one, both held weakly.
 */
public class GenericPagerAdapter<ListAdapter extends GenericListAdapter> extends FragmentStatePagerAdapter implements OnAdapterLoadedListener, GenericViewFragmentVisibleListener {

    private ListAdapter list;
    private WeakReference<OnAdapterLoadedListener> chainedListenerRef;
    private WeakReference<GenericViewFragment> mVisibleFragmentRef;
    private OnConnectivityListener onConnectivityListener = null;

    private WeakReference<OnAdapterLoadedListener> dataChangedListenerRef;
    
    public GenericPagerAdapter(FragmentManager fm, ListAdapter list, OnAdapterLoadedListener listener) {
        super(fm);
        this.list = list;
        setListener(listener);
    }

    @Override
    public Fragment getItem(int position) {
	// getCount counts pages without headers, so the pager position is mapped back through
	// positionWithHeaders before the list is asked for the fragment.
	GenericViewFragment f = (GenericViewFragment) this.list.getFragment(list.positionWithHeaders(position));
	f.setVisibleListener(this);
	return f;
    }

    /**
     * Forwards list changes to the pager. If notifyDataSetChanged throws IllegalStateException,
     * the observer unregisters itself and stops forwarding.
     */
    DataSetObserver listObserver = new DataSetObserver() {
	@Override
	public void onChanged() {
	    super.onChanged();
	    try {
		GenericPagerAdapter.this.notifyDataSetChanged();
	    } catch (IllegalStateException e) {
		/* Even though we are no longer attached the viewpager might be
		 * trying to redraw a few more things.  That causes this illegal
		 * state exception that I'm going to ignore and just get rid of
		 * the pager adapter 
		 */
		GenericPagerAdapter.this.onDetach();
	    }
	}
    };

    public void onDetach() {
	try {
	    this.list.unregisterDataSetObserver(listObserver);
	} catch (IllegalStateException e) {
	    // Not sure what details we could get out of this.  swallowing for now.
	}
    }

    public void onAttach() {
	try {
	    this.list.registerDataSetObserver(listObserver);
	} catch (IllegalStateException e) {
	    // Not sure what details we could get out of this.  swallowing for now.
	}
	// setOnConnectivityListener must be called before onAttach; the field starts as null.
	this.list.setOnline(this.onConnectivityListener.isConnected());
    }

    @Override
    public int getCount() {
	return this.list.getCountWithoutHeaders();
    }

    public void refresh() {
	this.list.refresh();
    }
    public void restore() {
	this.list.restore();
    }

    @Override 
    public int getItemPosition(Object item) {
	// Reporting every page as gone makes the pager rebuild all fragments on each
	// notifyDataSetChanged, so pages never show stale list data.
	return POSITION_NONE;
    }

    /**
     * @return the list
     */
    public ListAdapter getListAdapter() {
	return list;
    }

    @Override
    public void hintVisible(GenericViewFragment f) {
	// The previously visible fragment's back stack is popped until popBackstack returns false. A
	// null argument still pops the old one but keeps it as the visible fragment.
	if (mVisibleFragmentRef != null) {
	    GenericViewFragment old = mVisibleFragmentRef.get();
	    if (old != null) {
		while(old.popBackstack());
	    }
	}
	if (f != null) {
	    mVisibleFragmentRef = new WeakReference<GenericViewFragment>(f);
	}
    }

    /**
     * @return the visibleFragment
     */
    public GenericViewFragment getVisibleFragment() {
	return mVisibleFragmentRef == null ? null : mVisibleFragmentRef.get();
    }

    /**
     * @param onConnectivityListener the onConnectivityListener to set
     */
    public void setOnConnectivityListener(
	    OnConnectivityListener onConnectivityListener) {
	this.onConnectivityListener = onConnectivityListener;
    }

    /**
     * Set the listener which we'll chain behind the listener around the list 
     * adapter.  
     * 
     * @param new_listener
     */
    public void setListener(OnAdapterLoadedListener new_listener) {
	if (this.list != null) {
	    OnAdapterLoadedListener chainedListener = this.list.getListener();
	    // If the list is already wired to another pager, take that pager's chained listener, so
	    // pagers do not nest inside each other's chains.
	    if (chainedListener instanceof GenericPagerAdapter) {
		chainedListener = ((GenericPagerAdapter) chainedListener).getChainedListener();
	    }
	    // Weak references: this adapter does not keep listeners alive, and callbacks to a
	    // collected listener are silently dropped.
	    chainedListenerRef = new WeakReference<OnAdapterLoadedListener>(chainedListener);
	    list.setListener(this);
	    // Find out if the list has a listener and if not set to
	    // the listener and have this pager adapter pass along messages to it.
	    if (chainedListener != new_listener) {
		dataChangedListenerRef = new WeakReference<OnAdapterLoadedListener>(new_listener);
	    }
	} else {
	    // for whatever reason we don't have a list around, yet, so capture this listener
	    // and use it locally until we get a list around that we can capture and block the
	    // values to 
	    dataChangedListenerRef = new WeakReference<OnAdapterLoadedListener>(new_listener);
	}
    }    
    
    
    @Override
    public void onAdapterLoaded() {
	// pass onAdapterLoaded message up the chain through the
	// chained listener. Note that we are expected to receive the
	// adapter loaded message first as it is registered as the
	// first listener when we setup with the list adapter. 
	if ( chainedListenerRef != null) {
	    OnAdapterLoadedListener chainedListener = chainedListenerRef.get();
	    if (chainedListener != null) {
		chainedListener.onAdapterLoaded();
	    }
	}
	if (dataChangedListenerRef != null) {
	    OnAdapterLoadedListener localListener = dataChangedListenerRef.get();
	    if (localListener != null) {
		localListener.onAdapterLoaded();
	    }
	}
    }

    @Override
    public void enqueuePostAnimation(Runnable run) {
	// Hand the animation on to both the chained and the local listener.
	if (chainedListenerRef != null) {
	    OnAdapterLoadedListener chainedListener = chainedListenerRef.get();
	    if (chainedListener != null) {
		chainedListener.enqueuePostAnimation(run);
	    }
	    
	}
	if (dataChangedListenerRef != null) {
	    OnAdapterLoadedListener localListener = dataChangedListenerRef.get();
	    if (localListener != null) {
		localListener.enqueuePostAnimation(run);
	    }
	}
    }

    @Override
    public void offlineMode() {
	if (chainedListenerRef != null) {
	    OnAdapterLoadedListener chainedListener = chainedListenerRef.get();
	    if (chainedListener != null) {
		chainedListener.offlineMode();
	    }
	}
	if (dataChangedListenerRef != null) {
	    OnAdapterLoadedListener localListener = dataChangedListenerRef.get();
	    if (localListener != null) {
		localListener.offlineMode();
	    }
	}
    }

    @Override
    public void onlineMode() {
	if (chainedListenerRef != null) {
	    OnAdapterLoadedListener chainedListener = chainedListenerRef.get();
	    if (chainedListener != null) {
		chainedListener.onlineMode();
	    }
	}
	if (dataChangedListenerRef != null) {
	    OnAdapterLoadedListener localListener = dataChangedListenerRef.get();
	    if (localListener != null) {
		localListener.onlineMode();
	    }
	}
    }

    @Override
    public boolean onlineStatus() {
	boolean isOnline = false;
	// The chained listener's answer wins. The local listener is asked only when a chained
	// reference exists but was collected; with no chained reference at all the result is false.
	if ( chainedListenerRef != null) {
	    OnAdapterLoadedListener chainedListener = chainedListenerRef.get();
	    if (chainedListener != null) {
		isOnline = chainedListener.onlineStatus();
	    } else if (dataChangedListenerRef != null) {
		OnAdapterLoadedListener localListener = dataChangedListenerRef.get();
		if (localListener != null) {
		    isOnline = localListener.onlineStatus(); 
		}
	    }
	}
	return isOnline;
    }


    public OnAdapterLoadedListener getChainedListener() {
	// Throws NullPointerException if setListener never ran with a list, because chainedListenerRef
	// is then null.
	return chainedListenerRef.get();
    }

    public void rememberState(int position, Bundle state) {
	this.getListAdapter().rememberState(position,state);
    }


}
