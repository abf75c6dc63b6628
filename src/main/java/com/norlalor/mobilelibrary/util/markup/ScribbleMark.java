/*
 * Fills the box spanned by the path's start and end points with a zigzag of straight lines. The
 * lines run back and forth between points stepped 25 units apart: along the left and bottom edges
 * on one side, and along the top and right edges on the other. It reuses RectangleMark's geometry
 * and only changes how the box is drawn and identified.
 */
package com.norlalor.mobilelibrary.util.markup;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.norlalor.mobilelibrary.R;

public class ScribbleMark extends RectangleMark {

    public static final String TYPE_STRING = "Scribble";
    private final int SCRIBBLE_SPACING = 25;

    public ScribbleMark() {
        super(new NorlalorPath());
    }

    public ScribbleMark(NorlalorPath mPath) {
        super(mPath);
    }

    public ScribbleMark(NorlalorPath mPath, GenericMarkProperties properties) {
        super(mPath, properties);
    }

    public ScribbleMark(ScribbleMark other) {
        super(other);
    }

    @Override
    public ScribbleMark newInstance(NorlalorPath path, GenericMarkProperties properties) {
        return new ScribbleMark(path, properties);
    }

    @Override
    public void onDraw(Context context, Canvas canvas, Paint paint, float scaleFactor) {
        float[] start = path.getStart();
        float[] finish = path.getFinish();

        float left = Math.min(start[0], finish[0]);
        float right = Math.max(start[0], finish[0]);
        float top = Math.min(start[1], finish[1]);
        float bottom = Math.max(start[1], finish[1]);

        // Local sizes taken from the path endpoints. They shadow the inherited w and h fields, and
        // the spacing is in path units and is not scaled by scaleFactor.
        int w = (int) (right - left);
        int h = (int) (bottom - top);

        // For w=100 and h=60: xPoints=4 and yPoints=2, so totalPoints=6. extraY is 25, since the
        // width divides evenly, and extraX is 25 - 10 = 15, which offsets the first bottom-edge
        // point. A box under 25 units on both sides yields no lines at all.
        int xPoints = w / SCRIBBLE_SPACING;
        int extraY = SCRIBBLE_SPACING - (w - xPoints * SCRIBBLE_SPACING);

        int yPoints = h / SCRIBBLE_SPACING;
        int extraX = SCRIBBLE_SPACING - (h - yPoints * SCRIBBLE_SPACING);

        int totalPoints = xPoints + yPoints;

        stuffStrokePaint(context, paint, scaleFactor);

        float xUpTemp = left;
        float yUpTemp = top;

        for (int i = 1; i <= totalPoints; i++) {

            float xDownTemp;
            float yDownTemp;

            // The lower point walks down the left edge for the first yPoints steps, then along the
            // bottom edge from left + extraX. In the example the points are (left, top+25), (left,
            // top+50), then (left+15, bottom), (left+40, bottom), and so on.
            if (i <= yPoints) {
                xDownTemp = left;
                yDownTemp = top + (i * SCRIBBLE_SPACING);
            } else {
                xDownTemp = left + extraX + ((i - (yPoints + 1)) * SCRIBBLE_SPACING);
                yDownTemp = top + h;
            }

            canvas.drawLine(xUpTemp, yUpTemp, xDownTemp, yDownTemp, paint);

            // The upper point walks along the top edge for the first xPoints steps, then down the
            // right edge starting at top + extraY. Each iteration draws into the lower point and
            // back out to the new upper point.
            if (i <= xPoints) {
                xUpTemp = left + (i * SCRIBBLE_SPACING);
                yUpTemp = top;
            } else {
                xUpTemp = left + w;
                yUpTemp = top + extraY + ((i - (xPoints + 1)) * SCRIBBLE_SPACING);
            }

            canvas.drawLine(xDownTemp, yDownTemp, xUpTemp, yUpTemp, paint);

        }

    }

    @Override
    public int getIcon() {
        return R.drawable.markup_scribble;
    }

    @Override
    public int getInternalCategoryId() {
        return R.id.otherTool;
    }

    @Override
    public String getTypeString() {
        return TYPE_STRING;
    }

    @Override
    public ScribbleMark clone() {
        return new ScribbleMark(this);
    }
}
