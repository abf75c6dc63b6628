/*
 * Callback that passes a DrawView reference through setToolDrawRef.
 */
package com.norlalor.mobilelibrary.listeners;

import com.norlalor.mobilelibrary.views.DrawView;

public interface OnMarkupToolSyncListener {
    void setToolDrawRef(DrawView dv);
}
