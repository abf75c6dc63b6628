/*
 * Draws a rectangle whose geometry is held in the path as two corners joined by one line. The int
 * fields x, y, w and h mirror that box: each setter rebuilds the path from all four fields through
 * articulatePath, and getBounds falls back to them when the path has no size. setBounds writes the
 * path directly and leaves the fields as they were. ScribbleMark and PinMark build on this
 * two-corner form.
 */
package com.norlalor.mobilelibrary.util.markup;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;

import com.norlalor.mobilelibrary.R;

public class RectangleMark extends GenericMark {

    public static final String TYPE_STRING = "Rectangle";
    private NorlalorPath tmpPath = new NorlalorPath();

    /**
     * Top-left corner and size in path coordinates. They are read only by articulatePath, so they
     * matter only when a setter runs or the path bounds come out empty.
     */
    protected int x, y, w, h;

    private float[] dashPattern;

    public RectangleMark() {
        super(new NorlalorPath());
    }

    public RectangleMark(NorlalorPath mPath) {
        super(mPath);
    }

    public RectangleMark(NorlalorPath mPath, GenericMarkProperties properties) {
        super(mPath, properties);
    }

    /**
     * The dash pattern array is shared with the copy, not duplicated.
     */
    public RectangleMark(RectangleMark other) {
        super(other);
        this.x = other.x;
        this.y = other.y;
        this.w = other.w;
        this.h = other.h;
        this.dashPattern = other.dashPattern;
    }

    @Override
    protected long getInvalidationTime() {
        return 0;
    }

    @Override
    public RectangleMark newInstance(NorlalorPath path, GenericMarkProperties properties) {
        return new RectangleMark(path, properties);
    }

    /**
     * Replaces the path with a line from (x, y) to (x + w, y + h). For x=10, y=20, w=30, h=40 that
     * is (10,20) to (40,60), giving bounds (10,20,40,60).
     */
    public void articulatePath() {
        tmpPath = new NorlalorPath();
        tmpPath.moveTo(x, y);
        tmpPath.lineTo(x + w, y + h);

        path.set(tmpPath);
    }

    public void setX(int x) {
        this.x = x;
        articulatePath();
    }

    public void setY(int y) {
        this.y = y;
        articulatePath();
    }

    public void setW(int w) {
        this.w = w;
        articulatePath();
    }

    public void setH(int h) {
        this.h = h;
        articulatePath();
    }

    @Override
    public void onDraw(Context context, Canvas canvas, Paint paint, float scaleFactor) {

        // With a dash pattern only a dashed outline is drawn. Otherwise the outline is drawn first
        // and the fill is drawn over it with the fill paint.
        tmpRect.set(getInteractionBounds(scaleFactor));

        if (dashPattern != null) {
            stuffStrokePaint(context, paint, scaleFactor);
            paint.setPathEffect(new DashPathEffect(dashPattern, 0.0f));
            canvas.drawRect(tmpRect, paint);
        } else {
            stuffStrokePaint(context, paint, scaleFactor);
            canvas.drawRect(tmpRect, paint);
            stuffFillPaint(context, paint);
            canvas.drawRect(tmpRect, paint);
        }

    }

    @Override
    public RectF getBounds() {
        // Reduces the path to a straight line between its first contour's ends without the 0.001
        // nudge, so its bounds are exactly the box spanned by the two corners. A zero-size result
        // is rebuilt from x, y, w and h.
        path.linearize(false);
        RectF bounds = new RectF();
        path.computeBounds(bounds, false);
        if (bounds.height() == 0 && bounds.width() == 0) {
            articulatePath();
            path.computeBounds(bounds, false);
        }
        return bounds;
    }

    @Override
    public int getIcon() {
        return R.drawable.markup_rectangle;
    }

    @Override
    public int getViewId() {
        return R.id.square;
    }

    @Override
    public int getInternalCategoryId() {
        return R.id.shapeTool;
    }

    @Override
    public void setBounds(RectF newBounds) {
        // The path becomes the diagonal from the top-left to the bottom-right of newBounds, while
        // x, y, w and h keep their old values.
        tmpPath = new NorlalorPath();
        tmpPath.moveTo(newBounds.left, newBounds.top);
        tmpPath.lineTo(newBounds.right, newBounds.bottom);

        path.set(tmpPath);
    }

    @Override
    public String getTypeString() {
        return TYPE_STRING;
    }
    
    @Override
    public RectangleMark clone() {
        return new RectangleMark(this);
    }
}
