/*
 * Draws a straight line mark that ends in an arrow head. LineMark draws the shaft, and then a head
 * is added using the path's start and finish points. The class also supplies its own icon, view
 * id, type string and copies.
 */
package com.norlalor.mobilelibrary.util.markup;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.norlalor.mobilelibrary.R;

/**
 * Marking on the drawing that looks and behaves like a line with an
 * arrow head at its end.
 */
public class ArrowMark extends LineMark {

  public ArrowMark() { super(new NorlalorPath()); }

  public ArrowMark(NorlalorPath mPath) { super(mPath); }

  public ArrowMark(NorlalorPath mPath, GenericMarkProperties properties) { super(mPath, properties); }

  @Override
  public ArrowMark newInstance(NorlalorPath path, GenericMarkProperties properties) {
    return new ArrowMark(path, properties);
  }

  public ArrowMark(ArrowMark parent) {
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

    // draw the line
    stuffStrokePaint(context, paint, scaleFactor);
    // The shaft is drawn before the head, so the head paints over the end of the line.
    super.onDraw(context, canvas, paint, scaleFactor);

    // draw the arrow head
    drawArrowHead(canvas, paint, x1, y1, x2, y2);
  }

  @Override
  public int getIcon() {
    return R.drawable.markup_arrow;
  }

  @Override
  public int getViewId() {
    return R.id.arrow;
  }

  public static final String TYPE_STRING = "Arrow";
  @Override
  public String getTypeString() {
    return TYPE_STRING;
  }

  @Override
  public ArrowMark clone() {
    return new ArrowMark(this);
  }
}
