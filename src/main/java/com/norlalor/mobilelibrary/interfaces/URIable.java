/*
 * Builds a URI string from a state Bundle, and invalidates a URI for that state.
 */
package com.norlalor.mobilelibrary.interfaces;

import android.os.Bundle;

public interface URIable {
    String getURI(Bundle state);
    void invalidate(Bundle state, String uri);
}
