package com.norlalor.mobilelibrary.listeners;

/**
 * Implemented by whatever adapts a listing's data.
 */
public interface RequestInvalidationListener {
    /**
     * Called when the contents of a listing have changed and anything
     * adapting it should have its notifyDataChanged called.
     */
    void notifyDataChanged();
}
