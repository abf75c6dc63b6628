package com.norlalor.mobilelibrary.util;

import com.norlalor.mobilelibrary.listeners.RefreshListener;
import com.norlalor.mobilelibrary.services.UploadsCallbackManager;
import com.norlalor.mobilelibrary.services.UploadsQueue;

import java.util.List;

/**
 * Listener class that notifies the RefreshListener when UploadsCallbackManager receives
 * a complete message. This is used to refresh views that have updated information from Uploads.
 */
public abstract class RefreshOnCompleteListener implements UploadsCallbackManager.Listener {
    private final RefreshListener listener;

    public RefreshOnCompleteListener(RefreshListener listener) {
        this.listener = listener;
    }

    /**
     * Progress, error, begin and queue changes do not trigger a refresh.
     */
    @Override
    public void progress(String message) {

    }

    @Override
    public void error(int errorCode, Throwable error, String errorMessage) {

    }

    /**
     * Every complete message triggers a refresh, whatever the callback object holds; a null
     * listener makes this a no-op.
     */
    @Override
    public void complete(UploadsCallbackManager.CallbackObj callbackObj) {
        if (listener != null) {
            listener.onRefresh();
        }
    }

    @Override
    public void begin() {

    }

    @Override
    public void onQueuesChanged(List<Upload2> uploadQueue, List<Upload2> updateQueue, List<UploadsQueue.FailedUpload2> failedUploads) {

    }
}
