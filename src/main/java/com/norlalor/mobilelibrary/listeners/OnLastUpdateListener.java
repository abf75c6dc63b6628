package com.norlalor.mobilelibrary.listeners;

/**
 * Updates a header view with item count, progress and last-update text.
 */
public interface OnLastUpdateListener {
    void setLastUpdateView(String header, int numItems, float progress, String lastUpdate);
}
