package com.norlalor.mobilelibrary.util.markup;

import android.graphics.RectF;

/**
 * interface for communication to the Markup View to know what the visible bounds currently are
 */
public interface CanvasBoundsListener {
  /**
   * Visible bounds of the zoomable canvas, as reported to the markup view.
   */
  public RectF getZoomableBounds();
}
