/*
 * Callbacks that request documents through an OnItemSelectedListener, or display one by item id.
 */
package com.norlalor.mobilelibrary.listeners;

public interface OnDocumentRequestedListener {
    void onDocumentRequested(OnItemSelectedListener dataAccessor);
    void onDisplayDocumentRequested(int itemId);
}
