/*
 * A ViewPager whose swiping can be switched off. While paging is disabled, both touch hooks return
 * false, so the pager neither intercepts nor consumes events. Some runtime exceptions thrown by
 * the base class during touch handling are caught, and the event is then reported as unhandled.
 */
package com.norlalor.mobilelibrary.util;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

public class CustomViewPager extends ViewPager {

    private boolean pagingEnabled = true;

    public CustomViewPager(Context context) {
        super(context);
        this.pagingEnabled = true;
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.pagingEnabled = true;
    }

    /**
     * Returning false while disabled lets child views receive the gesture. An
     * IllegalArgumentException from the base class is dropped silently.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean intercept = false;

        try {
            if (this.pagingEnabled) {
                intercept = super.onInterceptTouchEvent(event);
            }
        }catch(IllegalArgumentException e) {
        }

        return intercept;
    }

    /**
     * Returns false when disabled, or after logging any of the four exception types the base class
     * may throw.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = false;
        try {
            if (this.pagingEnabled)
                ret= super.onTouchEvent(event);
        } catch (IndexOutOfBoundsException e) {
            Log.w("CustomViewPager", "IndexOutOfBoundsException: ", e);
        } catch (NullPointerException e) {
            Log.w("CustomViewPager", "NullPointerException: ", e);
        } catch (IllegalStateException e) {
            Log.w("CustomViewPager", "Illegal Argument Exception", e);
        } catch (IllegalArgumentException e) {
            Log.w("CustomViewPager", "Illegal Argument Exception", e);
        }
        return ret;
    }

    /**
     * Can be changed at any time and applies from the next touch event.
     */
    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }
}
