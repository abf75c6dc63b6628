/*
 * Joins tool, punch, RFI, submittal and document requests made through an OnItemSelectedListener
 * with matching display-by-id calls and a display call by drawing id. Its RFI, submittal and
 * document methods have the same signatures as the separate request interfaces.
 */
package com.norlalor.mobilelibrary.listeners;

public interface OnToolRequestedListener {
    void onToolRequested(OnItemSelectedListener dataAccessor);
    void onPunchRequested(OnItemSelectedListener dataAccessor);
    void onRFIRequested(OnItemSelectedListener dataAccessor);
    void onSubmittalRequested(OnItemSelectedListener dataAccessor);
    void onDocumentRequested(OnItemSelectedListener dataAccessor);
    void onDisplayPunchRequested(int itemId);
    void onDisplayRFIRequested(int itemId);
    void onDisplaySubmittalRequested(int itemId);
    void onDisplayDocumentRequested(int itemId);
    void onDisplayDrawingRequested(int drawingID);
}
