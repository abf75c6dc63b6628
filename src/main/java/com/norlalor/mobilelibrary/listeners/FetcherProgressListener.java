package com.norlalor.mobilelibrary.listeners;

/**
 * Callback definition for progress of fetching.
 */
public interface FetcherProgressListener {
    /**
     * When another chunk of the file has been downloaded.
     * @param progress  Percentage downloaded
     */
    void onProgress(double progress);

    /**
     * Called when download is complete and the file has been saved.
     */
    void onComplete();
}
