/*
 * Supplies markup handling with a state Bundle, an online flag, four endpoint URLs, a revision id
 * and a drawing name.
 */
package com.norlalor.mobilelibrary.listeners;

import android.os.Bundle;

public interface OnMarkupHandlerListener {
    Bundle getState();
    boolean isOnline();

    String getMarkupURL();
    String getPublicationURL();
    String getUploadURL();
    String getDeletionURL();
    String getRevisionId();
    String getDrawingName();
}
