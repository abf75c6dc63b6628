/*
 * Callbacks that request submittals through an OnItemSelectedListener, or display one by item id.
 */
package com.norlalor.mobilelibrary.listeners;

public interface OnSubmittalRequestedListener {
    void onSubmittalRequested(OnItemSelectedListener dataAccessor);
    void onDisplaySubmittalRequested(int itemId);
}
