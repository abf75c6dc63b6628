/*
 * Tracks a vertical drag on a list view to drive pull-to-refresh through an
 * OnPullToRefreshListener. A gesture is armed only while the list is empty or shows its first
 * item, and it starts once the finger moves down past the system touch slop. Progress is reported
 * as the drag distance over half the list height, and the pull completes once the furthest
 * downward point reaches that half height. Lifting, cancelling, moving back up by more than the
 * slop, or completing resets the state and calls pullEnd, and onTouch always returns false so the
 * list still receives every event.
 */
package com.norlalor.mobilelibrary.listeners;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;

import com.norlalor.mobilelibrary.util.DisplayHelper;

public class PullToRefreshOnTouchListener implements View.OnTouchListener {
    /**
     * Platform distance in pixels that a finger must move down to start a drag; moving back up by
     * more than this distance aborts the drag.
     */
    private float touchSlop;
    /**
     * The furthest downward y seen while dragging; the reset sets it back to 0.
     */
    private float lastY;
    /**
     * The y at which dragging started after the slop was passed. Completion is measured from this
     * point, not from the touch-down point.
     */
    private float beginY;
    private AbsListView listView;
    private boolean beingDragged = false;
    /**
     * May be null, in which case connectivity never blocks a pull.
     */
    private OnConnectivityListener connectivityListener;
    private OnPullToRefreshListener onPullToRefreshListener;
    /**
     * The y at which the gesture was armed at the top of the list. Progress is measured from this
     * point.
     */
    private float initialY;

    public PullToRefreshOnTouchListener(Context context, AbsListView listView, OnConnectivityListener connectivityListener, OnPullToRefreshListener onPullToRefreshListener) {
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        this.listView = listView;
        this.connectivityListener = connectivityListener;
        this.onPullToRefreshListener = onPullToRefreshListener;
    }

    /**
     * Indicates if the list is empty or its first item is visible.
     */
    public boolean isListAtTop() {
        return listView.getChildCount() == 0 || listView.getFirstVisiblePosition() == 0;
    }

    private float getLengthToRefresh(){
        float height = listView.getHeight();

        // An empty list that has an empty view can report a height of 0, so the empty view's
        // height is used instead.
        if(height == 0 && listView.getEmptyView() != null)
            height = listView.getEmptyView().getHeight();

        // For example, with a 600-pixel list, a pull completes after 300 pixels.
        return height/2;
    }

    /**
     * True once a gesture has been armed at the top of the list; until then, moves are ignored.
     */
    private boolean touched;
    /**
     * Runs on lift, cancel, abort and completion, and fires pullEnd every time, including right
     * after pullComplete.
     */
    private void resetTouch() {
        if(beingDragged)
            beingDragged = false;

        touched = false;

        initialY = 0;
        lastY = 0;
        beginY = 0;
        onPullToRefreshListener.pullEnd();
    }

    public boolean onTouch(View v, MotionEvent event) {
        float y, dyFromLast, dyFromInitial;

        // Hides the soft keyboard on every touch event the list receives.
        DisplayHelper.hideSoftKeyboard(v);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A touch-down away from the top leaves the gesture unarmed, but a later move can
                // still arm it once the list reaches the top.
                if(isListAtTop()){
                    touched = true;
                    initialY = event.getY();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                resetTouch();
                break;
            case MotionEvent.ACTION_MOVE:
                // No pulling while refreshing or offline. Without a connectivity listener, only a
                // running refresh stops the gesture.
                if(!onPullToRefreshListener.isRefreshing() && (connectivityListener == null || connectivityListener.isConnected())) {
                    y = event.getY();

                    if (!touched) {
                        if (isListAtTop()) {
                            touched = true;
                            initialY = y;
                        } else
                            break;
                    }

                    // Dragging starts only for downward motion beyond the slop. For example, with
                    // a slop of 16 and initialY at 100, a y of 117 starts it and a y of 116 does
                    // not.
                    if (!beingDragged && y - initialY > touchSlop) {
                        beingDragged = true;
                        beginY = y;
                        onPullToRefreshListener.pullStarted();
                    }

                    if (beingDragged) {
                        // lastY is still 0 when dragging begins, so the first dragging move sets
                        // it to the current y.
                        dyFromLast = y - lastY;
                        dyFromInitial = y - initialY;
                        // Progress is the distance from initialY over the refresh length. For
                        // example, with initialY at 100, y at 250 and a length of 300, progress is
                        // 150/300 = 0.5.
                        onPullToRefreshListener.onProgress(dyFromInitial / getLengthToRefresh());
                        // Moving up past the slop from the furthest point aborts the pull. Smaller
                        // upward moves leave lastY unchanged, so lastY only grows during a drag.
                        if (dyFromLast < -touchSlop) {
                            resetTouch();
                        } else if (dyFromLast > 0) {
                            lastY = y;
                        }
                    }

                    // With beginY at 117 and a length of 300, the pull completes once lastY
                    // reaches 417.
                    if (lastY - beginY >= getLengthToRefresh()) {
                        // pullComplete comes before the reset, so the listener sees pullComplete
                        // and then pullEnd.
                        onPullToRefreshListener.pullComplete();
                        resetTouch();
                    }
                }
        }
        return false;
    }

}
