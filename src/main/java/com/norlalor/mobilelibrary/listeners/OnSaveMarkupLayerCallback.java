/*
 * Markup layer callbacks for requesting current or cached MarkupData through an
 * OnMarkupSetListener, for announcing layer changes and published or deleted marks, and for
 * finalizing uploads.
 */
package com.norlalor.mobilelibrary.listeners;

import com.norlalor.mobilelibrary.core.data.MarkupData;
import com.norlalor.mobilelibrary.core.data.MarkupLayer;
import com.norlalor.mobilelibrary.util.markup.GenericMark;

public interface OnSaveMarkupLayerCallback {
    void requestMarkup(OnMarkupSetListener callback);
    void requestCachedMarkup(OnMarkupSetListener callback);
    void notifyMarkupLayerChanged(MarkupData data, MarkupLayer layer);
    void notifyMarkPublished(MarkupData data, MarkupLayer layer, GenericMark mark);
    void notifyMarkDeleted(MarkupData data, GenericMark mark);
    void finalizeUploads();
}
