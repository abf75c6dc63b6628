/*
 * Draws a straight line mark with an arrow head at both ends. The same head routine runs twice
 * with the endpoints swapped, and then LineMark draws the shaft. The class also supplies its own
 * icon, view id, type string and copies.
 */
package com.norlalor.mobilelibrary.util.markup;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.norlalor.mobilelibrary.R;

/**
 * Marking on the drawing that looks and behaves like a line with an
 * arrow head at both ends.
 */
public class DoubleArrowMark extends LineMark {

  public DoubleArrowMark() { super(new NorlalorPath()); }

  public DoubleArrowMark(NorlalorPath mPath) { super(mPath); }

  public DoubleArrowMark(NorlalorPath mPath, GenericMarkProperties properties) { super(mPath, properties); }
  @Override
  public DoubleArrowMark newInstance(NorlalorPath path, GenericMarkProperties properties) {
    return new DoubleArrowMark(path, properties);
  }

  public DoubleArrowMark(DoubleArrowMark parent) {
    super(parent);
  }

  @Override
  public void onDraw(Context context, Canvas canvas, Paint paint, float scaleFactor) {
    float p[] = path.getStart();
    float f[] = path.getFinish();

    float x1 = p[0];
    float y1 = p[1];

    float x2 = f[0];
    float y2 = f[1];

    // draw the arrow tips
    stuffStrokePaint(context, paint, scaleFactor);
    // Swapping the point order turns the second head toward the opposite end. Unlike ArrowMark,
    // both heads are drawn before the shaft.
    drawArrowHead(canvas, paint, x1, y1, x2, y2);
    drawArrowHead(canvas, paint, x2, y2, x1, y1);

    // draw the line
    super.onDraw(context, canvas, paint, scaleFactor);
  }

  @Override
  public int getIcon() {
    return R.drawable.markup_double_arrow;
  }

  @Override
  public int getViewId() {
    return R.id.doublearrow;
  }

  /**
   * This differs from ArrowMark's string, so getTypeString can tell the two line-based types
   * apart.
   */
  public static final String TYPE_STRING = "DoubleArrow";
  @Override
  public String getTypeString() {
    return TYPE_STRING;
  }

  @Override
  public DoubleArrowMark clone() {
    return new DoubleArrowMark(this);
  }
}
