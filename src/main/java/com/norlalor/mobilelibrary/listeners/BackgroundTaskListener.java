/*
 * Callbacks that a background task invokes to report its start, text progress, coded errors and a
 * typed result.
 */
package com.norlalor.mobilelibrary.listeners;

public interface BackgroundTaskListener<ResultType> {
    public void progress(String text);
    public void error(int code, Throwable error, String errorMessage);
    public void complete(ResultType result);
    public void begin();
}
