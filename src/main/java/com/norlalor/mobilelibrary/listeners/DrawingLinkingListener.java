/*
 * Callback that takes the name of a drawing to jump to.
 */
package com.norlalor.mobilelibrary.listeners;

public interface DrawingLinkingListener {
    void jumpToDrawing(String drawingName);
}
