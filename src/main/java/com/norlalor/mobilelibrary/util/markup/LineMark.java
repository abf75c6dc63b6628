/*
 * Models a straight-line markup whose geometry lives in the inherited path and whose serialized
 * form is a LineData holding integer start and end points plus a doubleEnded flag. Jackson writes
 * through setData, which rebuilds the path from those two points. It reads through
 * getListableData, which first refreshes the points from the path. onDraw strokes one segment
 * between the path's start and end, and drawArrowHead can add a filled triangle at a tip,
 * returning the point where a shaft would stop.
 */
package com.norlalor.mobilelibrary.util.markup;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.norlalor.mobilelibrary.R;

import java.util.Arrays;

public class LineMark extends GenericMark {
    /** TYPE STRING - MUST NOT CHANGE */
    public static final String TYPE_STRING = "Line";

    /**
     * Serialized form; it may be null until setData or getListableData fills it.
     */
    protected LineData data;
    /**
     * Indexed by the quadrant from segment, which returns only 1 to 4, so index 0 is never read;
     * each pair gives the x and y signs that step from the tip back toward the tail.
     */
    final float segmentMultipliers[][] = {
            null,
            new float[]{1, -1},
            new float[]{1, 1},
            new float[]{-1, 1},
            new float[]{-1, -1}};
    final int arrowLength = 10;
    final int arrowWidth = 10;
    /**
     * Fraction of arrowLength from the tip to the returned foldback point.
     */
    final double foldback = .8;

    @JsonProperty("data")
    public void setData(LineData data) {
        this.data = data;
        // A fresh path replaces the old one, so a null data leaves the mark with an empty path.
        path = new NorlalorPath();
        if (data != null) {
            path.moveTo(data.start[0], data.start[1]);
            path.lineTo(data.end[0], data.end[1]);
        }
    }

    public LineMark() {
        super(new NorlalorPath());
    }

    public LineMark(NorlalorPath path) {
        super(path);
    }

    public LineMark(LineMark other) {
        super(other);
        // Copies data through LineData.clone, so the new mark gets its own LineData object.
        this.data = other.data != null ? other.data.clone() : null;
    }

    public LineMark(NorlalorPath path, GenericMarkProperties properties) {
        super(path, properties);
    }

    @JsonProperty("data")
    public LineData getListableData() {

        // Creates data on first use and overwrites start and end from the current path, so the
        // serialized points follow any edits made to the path; doubleEnded keeps whatever value it
        // had.
        if (data == null)
            data = new LineData();

        data.start = path.getIntStart();
        data.end = path.getIntFinish();

        return data;
    }

    @Override
    public void onDraw(Context context, Canvas c, Paint basePaint, float currentScale) {
        // Configures basePaint for stroking before drawing; the array holds start x, start y, end
        // x and end y in that order.
        stuffStrokePaint(context, basePaint, currentScale);
        float start_and_end[] = path.getStartAndEnd();

        c.drawLine(start_and_end[0], start_and_end[1], start_and_end[2], start_and_end[3], basePaint);
    }

    @Override
    public RectF getBounds() {
        path.linearize();
        RectF bounds = new RectF();
        path.computeBounds(bounds, false);
        return bounds;
    }

    @Override
    public void setBounds(RectF bounds) {
        Log.e("LineMark", "This method is not implemented for this shape");
    }

    @Override
    public int getIcon() {
        return R.drawable.markup_line;
    }

    @Override
    public int getInternalCategoryId() {
        return R.id.lineTool;
    }

    @Override
    protected long getInvalidationTime() {
        return 0;
    }

    @Override
    public int getViewId() {
        return R.id.line;
    }

    @Override
    public LineMark newInstance(NorlalorPath newPath, GenericMarkProperties properties) {
        return new LineMark(newPath, properties);
    }

    /**
     * Builds a triangle whose base is centred arrowLength back from the tip toward the tail,
     * arrowWidth wide and perpendicular to the line, with its point one unit past the tip. For
     * tail (0,0) and tip (30,0): slope is 0 and segment gives 3, so the base centre is (20,0). The
     * perpendicular angle is atan(-1/0) = -pi/2, so the vertices are (20,-5) and (20,5). The point
     * is (31,0) and the returned foldback point is (22,0).
     */
    public float[] drawArrowHead(Canvas c, Paint basePaint, float tailX, float tailY, float tipX, float tipY) {
        float slope, seg, theta, perpTheta, delTY, delTX, delFBY, delFBX;
        float[] multiplier, tMult, pointer, ctr, fb, vertex1, vertex2;

        slope = (tipY - tailY) / (tipX - tailX);
        seg = segment(tipX, tipY, tailX, tailY);
        multiplier = segmentMultipliers[(int) seg];
        // Signs for the one-unit step that pushes the point past the tip, away from the tail.
        tMult = new float[][]{null, {-1, -1}, {-1, -1}, {1, 1}, {1, 1}}[(int) seg];

        theta = (float) Math.atan(slope);

        // atan only gives angles in (-pi/2, pi/2), so abs drops its sign and the quadrant
        // multipliers set the direction instead.
        delTY = (float) (Math.abs(arrowLength * Math.sin(theta)) * multiplier[1]);
        delTX = (float) (Math.abs(arrowLength * Math.cos(theta)) * multiplier[0]);

        ctr = new float[]{tipX + delTX, tipY + delTY};

        delFBY = (float) (Math.abs(foldback * arrowLength * Math.sin(theta)) * multiplier[1]);
        delFBX = (float) (Math.abs(foldback * arrowLength * Math.cos(theta)) * multiplier[0]);
        fb = new float[]{tipX + delFBX, tipY + delFBY};

        // angle perpendicular to the line, spans the base of the arrow head
        perpTheta = (float) Math.atan(-1f / slope);

        delTY = (float) (.5f * arrowWidth * Math.sin(perpTheta));
        delTX = (float) (.5f * arrowWidth * Math.cos(perpTheta));

        vertex1 = new float[]{ctr[0] + delTX, ctr[1] + delTY};
        vertex2 = new float[]{ctr[0] - delTX, ctr[1] - delTY};

        pointer = new float[]{(float) (tipX + tMult[0] * Math.cos(theta)), (float) (tipY + tMult[1] * Math.sin(theta))};

        Path arrowHead = new Path();

        arrowHead.moveTo(pointer[0], pointer[1]);
        arrowHead.lineTo(vertex1[0], vertex1[1]);
        arrowHead.lineTo(vertex2[0], vertex2[1]);
        arrowHead.close();

        // basePaint stays in FILL_AND_STROKE after this method returns.
        basePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        if (Arrays.binarySearch(pointer, Float.NaN) < 0 && Arrays.binarySearch(vertex1, Float.NaN) < 0 && Arrays.binarySearch(vertex2, Float.NaN) < 0)
            c.drawPath(arrowHead, basePaint);

        return fb;
    }

    /**
     * Quadrant of (x2, y2) relative to (x1, y1) in screen axes, as 1 to 4; equal x falls on the
     * left side (3 or 4) and equal y on the lower side (2 or 3), e.g. segment(10,0,0,0) is 3.
     */
    public float segment(float x1, float y1, float x2, float y2) {
        return x2 > x1 ? (y2 >= y1 ? 2 : 1) : (y2 >= y1 ? 3 : 4);
    }

    @Override
    public LineMark clone() {
        return new LineMark(this);
    }

    /** TYPE STRING - MUST NOT CHANGE */
    @Override
    public String getTypeString() {
        return TYPE_STRING;
    }

    private static class LineData {
        @JsonProperty("startPoint")
        public int[] start;

        @JsonProperty("endPoint")
        public int[] end;

        @JsonProperty("doubleEnded")
        public boolean doubleEnded = true;

        public LineData() {
        }

        private LineData(LineData other) {
            // The copy shares the start and end arrays with the source rather than copying them.
            this.start = other.start;
            this.end = other.end;
            this.doubleEnded = other.doubleEnded;
        }

        @Override
        protected LineData clone() {
            return new LineData(this);
        }
    }
}
