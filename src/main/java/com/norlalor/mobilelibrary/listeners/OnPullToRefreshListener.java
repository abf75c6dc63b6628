/*
 * Pull gesture callbacks for start, end, completion and fractional progress, plus a query for
 * whether a refresh is running.
 */
package com.norlalor.mobilelibrary.listeners;

public interface OnPullToRefreshListener {
    void pullStarted();
    void pullEnd();
    void pullComplete();
    void onProgress(float progress);
    boolean isRefreshing();
}
