/*
 * Callbacks to request the last viewed drawing by id and to record a drawing as last viewed.
 */
package com.calveria.listeners;

import com.calveria.data.Drawing;

public interface OnLastViewedRequested {
    void lastViewedDrawing(long drawing_id);
    void saveToLastViewed(Drawing last);
}
