/*
 * Image pager whose swiping stays off until the visible image page declines a touch. While
 * passTouch is set, onTouch sends touches to a loaded GenericImageViewFragment. A touch the page
 * does not consume turns paging on and is rewritten as a down event, so the pager starts a drag
 * from there. Once scrolling goes idle, onPageScrollStateChanged turns paging off and routes
 * touches back to the image.
 */
package com.norlalor.mobilelibrary.fragments;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.norlalor.mobilelibrary.adapters.GenericListAdapter;
import com.norlalor.mobilelibrary.adapters.GenericPagerAdapter;
import com.norlalor.mobilelibrary.util.CustomViewPager;

public abstract class GenericImagePagerFragment<AdapterType extends GenericListAdapter> extends GenericPagerFragment<AdapterType> implements View.OnTouchListener {

    private int scrollState;
    /**
     * True while touches go to the image page rather than the pager.
     */
    private boolean passTouch = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View returnView = super.onCreateView(inflater, container, savedInstanceState);

        CustomViewPager pager = getViewPager(returnView);

        if (pager != null) {
            pager.setOnTouchListener(this);
            // Paging starts off, and onTouch enables it only for touches the image does not use.
            pager.setPagingEnabled(false);
        }
        return returnView;
    }

    @Override
    protected GenericPagerAdapter<AdapterType> getNewPagerAdapter(AdapterType adapter) {
        return new GenericPagerAdapter<AdapterType>(getChildFragmentManager(), adapter, this);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        super.onPageScrollStateChanged(state);
        scrollState = state;
        // Idle hands touches back to the image, while dragging or settling keeps the pager in
        // charge.
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            CustomViewPager pager = getViewPager();
            passTouch = true;
            if (pager != null)
                pager.setPagingEnabled(false);
        } else {
            passTouch = false;
            CustomViewPager pager = getViewPager();
            if (pager != null)
                pager.setPagingEnabled(true);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        boolean retn = false;

        CustomViewPager pager = getViewPager();
        // A touch with more than one pointer while the pager is idle is routed back to the image,
        // even after a single-finger touch had handed control to the pager.
        boolean passTwoFingers = e.getPointerCount() > 1 && scrollState == ViewPager.SCROLL_STATE_IDLE;

        if (passTwoFingers) {
            passTouch = true;
            if (pager != null)
                pager.setPagingEnabled(false);
        }

        if (passTouch) {
            GenericPagerAdapter<AdapterType> mAdapter = getAdapter();
            if (mAdapter != null) {
                GenericImageViewFragment imageFragment = null;
                try {
                    // A visible page that is not an image fragment takes no touch.
                    imageFragment = (GenericImageViewFragment) mAdapter.getVisibleFragment();
                } catch (ClassCastException cc){
                }
                // A page whose image has not loaded is treated as not consuming the touch.
                if (imageFragment != null && imageFragment.isImageLoaded()) {
                    retn = imageFragment.touchEvent(e);
                }
                // If the page doesn't consume the touch, hand it back to the pager for paging
                if (!retn) {
                    assert pager != null;
                    pager.setPagingEnabled(true);
                    passTouch = false;
                    // Returning false lets the pager's own touch handling see the event, and as
                    // ACTION_DOWN it begins a fresh gesture instead of joining one whose start the
                    // pager never saw.
                    e.setAction(MotionEvent.ACTION_DOWN);
                }
            }
        }
        return retn;
    }

}
