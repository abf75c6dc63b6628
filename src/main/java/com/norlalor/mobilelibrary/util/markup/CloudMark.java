package com.norlalor.mobilelibrary.util.markup;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.norlalor.mobilelibrary.R;

/**
 * Marking on the drawing that looks and behaves like a rectangle whose
 * edges are drawn as a row of arcs.
 */
public class CloudMark extends RectangleMark {

  public CloudMark() { super(new NorlalorPath()); }

  public CloudMark(NorlalorPath mPath) { super(mPath); }

  public CloudMark(NorlalorPath mPath, GenericMarkProperties properties) { super(mPath, properties); }

  @Override
  public CloudMark newInstance(NorlalorPath path, GenericMarkProperties properties) {
    return new CloudMark(path, properties);
  }

  public CloudMark(CloudMark parent) {
    super(parent);
  }

  /**
   * Diameter of each arc, so the radius is 18.
   */
  private static final int scaledDiameter = 36;
  private static final float radius = scaledDiameter/2.0f;
  // start angle offset for every arc after the first one on an edge
  private static final float angleAdjustment = 28.64789f;

  @Override
  public void onDraw(Context context, Canvas canvas, Paint paint, float scaleFactor) {

    RectF rectF = getBounds();
    float w = rectF.width();
    float h = rectF.height();
    float x = rectF.left;
    float y = rectF.top;

    // Fudge discrepancy
    x += radius;
    y += radius;
    w -= 2 * radius;
    h -= 2 * radius;

    // each arc is drawn on its own with useCenter false
    // instead of collecting them into a single path

    // Deal with teeny rectangles
    if (w < scaledDiameter) {
      w = scaledDiameter;
    }
    if (h < scaledDiameter) {
      h = scaledDiameter;
    }

    // ints are soooo much easier
    int xLoops = ((int) w) / scaledDiameter;
    int yLoops = ((int) h) / scaledDiameter;
    if (xLoops <= 0) {
      xLoops = 1;
    }
    if (yLoops <= 0) {
      yLoops = 1;
    }

    float xSpacing = w / xLoops;
    float ySpacing = h / yLoops;

    // Paint is set once for every arc, and tmpRect is reused for each arc instead of allocating
    // during draw.
    stuffStrokePaint(context, paint, scaleFactor);

    // bail on super tiny boxes
    if (xLoops > 0 && yLoops > 0) {
      // Top arcs walk left to right from the left corner, and bottom arcs walk right to left from
      // the right corner.
      float x1 = x + radius;
      float y1 = y + radius;

      float x2 = (x + w) - radius;
      float y2 = y + h;

      for (int i = 0; i < xLoops; i++) {
        float startAngle = i == 0 ? 0.0f : angleAdjustment;
        float sweepAngle = 180.0f;

        // Top Line
        tmpRect.set(x1 - radius, y - radius, x1 + radius, y + radius);
        // A negative sweep from 0 passes through 270 degrees, so the top arcs bulge upward. The
        // bottom arcs use a positive sweep and bulge downward.
        canvas.drawArc(tmpRect, startAngle, -sweepAngle, false, paint);
        x1 += xSpacing;

        // Bottom Line
        tmpRect.set(x2 - radius, y2 - radius, x2 + radius, y2 + radius);
        canvas.drawArc(tmpRect, startAngle, sweepAngle, false, paint);
        x2 -= xSpacing;

      }

      // Side arcs are centred on the right and left inset edges. The right side runs downward and
      // the left side runs upward.
      x1 = x + w;
      x2 = x;
      y2 = (y + h) - radius;

      for (int j = 0; j < yLoops; j++) {
        float startAngle = j == 0 ? 90.0f : angleAdjustment + 90.0f;
        float sweepAngle = 180.0f;

        // Right Line
        tmpRect.set(x1 - radius, y1 - radius, x1 + radius, y1 + radius);
        canvas.drawArc(tmpRect, startAngle, -sweepAngle, false, paint);
        y1 += ySpacing;

        // Left
        tmpRect.set(x2 - radius, y2 - radius, x2 + radius, y2 + radius);
        canvas.drawArc(tmpRect, startAngle, sweepAngle, false, paint);
        y2 -= ySpacing;

      }
    }
  }

  @Override
  public int getIcon() {
    return R.drawable.markup_cloud;
  }

  @Override
  public int getViewId() {
    return R.id.cloud;
  }

  @Override
  public int getInternalCategoryId() {
    return R.id.otherTool;
  }

  @Override
  @JsonGetter("propertyValues")
  public GenericMarkProperties getProperties() {
    // Fill alpha is forced to zero on every read, so a cloud is never reported or serialized with
    // a fill.
    properties.setFillAlpha(0);
    return properties;
  }

  public static final String TYPE_STRING = "Cloud";
  @Override
  public String getTypeString() {
    return TYPE_STRING;
  }

  @Override
  public int getAlpha() {
    return R.drawable.btn_fill_alpha_0;
  }

  @Override
  public CloudMark clone() {
    return new CloudMark(this);
  }

}
