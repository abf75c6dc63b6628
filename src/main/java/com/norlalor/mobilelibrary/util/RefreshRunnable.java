package com.norlalor.mobilelibrary.util;

import android.os.Handler;

import com.norlalor.mobilelibrary.fragments.GenericListFragment;
import com.norlalor.mobilelibrary.fragments.GenericViewFragment;

import java.lang.ref.WeakReference;

/**
 * A Runnable that refreshes a view. For list fragments without an adapter yet,
 * it reposts itself every 200ms for a limited number of retries.
 */
public class RefreshRunnable implements Runnable{
    private int retriesRemaining = 5;
    /**
     * Held weakly so a pending retry does not keep the fragment alive; once it is collected, run
     * does nothing.
     */
    WeakReference<GenericViewFragment> viewRef;
    public RefreshRunnable(GenericViewFragment fragment){
        this.viewRef = new WeakReference<GenericViewFragment>(fragment);
    }

    @Override
    public void run() {
        GenericViewFragment view = viewRef.get();

        if (view != null) {
            if (view instanceof GenericListFragment) {
                if (((GenericListFragment) view).getAdapter() == null) {
                    // Checked before decrementing, so a start of 5 allows six reposts, about 1.2s;
                    // if the adapter is still missing, the refresh is dropped.
                    if (retriesRemaining >= 0) {
                        retriesRemaining--;
                        // Handler binds to the current thread's Looper, so run must execute on a
                        // looper thread.
                        new Handler().postDelayed(this, 200);
                    }
                } else {
                    view.onRefresh();
                }
            } else {
                view.onRefresh();
            }
        }
    }
}
