/*
 * Callback that receives a MarkupData instance through setMarkup.
 */
package com.norlalor.mobilelibrary.listeners;

import com.norlalor.mobilelibrary.core.data.MarkupData;

public interface OnMarkupSetListener {
    void setMarkup(MarkupData mData);
}
