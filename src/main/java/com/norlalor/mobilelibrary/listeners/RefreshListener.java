/*
 * Two refresh callbacks, one general and one for the list.
 */
package com.norlalor.mobilelibrary.listeners;

public interface RefreshListener {
    void onRefresh();
    void onRefreshList();
}
