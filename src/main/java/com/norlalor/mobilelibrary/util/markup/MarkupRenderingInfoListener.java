/*
 * Supplies the canvas matrix and a redraw request to markup rendering.
 */
package com.norlalor.mobilelibrary.util.markup;

import android.graphics.Matrix;

public interface MarkupRenderingInfoListener {
    Matrix getCanvasMatrix();

    void invalidate();
}
