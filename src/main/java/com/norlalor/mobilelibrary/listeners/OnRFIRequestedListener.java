/*
 * Callbacks that request RFIs through an OnItemSelectedListener, or display one by item id.
 */
package com.norlalor.mobilelibrary.listeners;

public interface OnRFIRequestedListener {
    void onRFIRequested(OnItemSelectedListener dataAccessor);
    void onDisplayRFIRequested(int itemId);
}
