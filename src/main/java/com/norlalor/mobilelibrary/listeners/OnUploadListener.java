/*
 * Callback that signals a completed upload.
 */
package com.norlalor.mobilelibrary.listeners;

public interface OnUploadListener {
    void onUploadComplete();
}
