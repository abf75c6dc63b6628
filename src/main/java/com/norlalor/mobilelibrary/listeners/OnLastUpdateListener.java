package com.norlalor.mobilelibrary.listeners;

/**
 * Updates a header view with a LastUpdateView type (LASTUPDATE_*), progress and last-update text.
 */
public interface OnLastUpdateListener {
    void setLastUpdateView(String className, int type, float progress, String lastUpdate);
}
