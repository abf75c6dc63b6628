/*
 * Draws an ellipse mark, taking its path handling and properties from RectangleMark. The oval
 * fills the rectangle between the path's start and finish points, first with the stroke paint and
 * then with the fill paint over it. newInstance and clone return EllipseMark objects so copies
 * keep this shape.
 */
package com.norlalor.mobilelibrary.util.markup;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.norlalor.mobilelibrary.R;

public class EllipseMark extends RectangleMark {

	public static final String TYPE_STRING = "Ellipse";

	public EllipseMark() {
		super();
	}
	
	public EllipseMark(NorlalorPath path) {
		super(path);
	}

	public EllipseMark(NorlalorPath path, GenericMarkProperties properties) {
		super(path, properties);
	}

	public EllipseMark(EllipseMark ellipseMark) {
		super(ellipseMark);
	}

	@Override
	public void onDraw(Context context, Canvas canvas, Paint mPaint, float zoom) {
		float[] mPoints = path.getStart();
		float[] mEndPoints = path.getFinish();
		// Min and max sort the corners, so a drag in any direction works: a start of (50,10) and a
		// finish of (20,40) give the rectangle (20,10,50,40).
		float startX = Math.min(mPoints[0], mEndPoints[0]);
		float endX = Math.max(mPoints[0], mEndPoints[0]);
		float startY = Math.min(mPoints[1], mEndPoints[1]);
		float endY = Math.max(mPoints[1], mEndPoints[1]);
		tmpRect.set(startX, startY, endX, endY);
		stuffStrokePaint(context, mPaint, zoom);
		canvas.drawOval(tmpRect, mPaint);
		// The fill is drawn after the stroke on the same rectangle.
		stuffFillPaint(context, mPaint);
		canvas.drawOval(tmpRect, mPaint);
	}
	
	@Override
	public EllipseMark newInstance(NorlalorPath path, GenericMarkProperties properties) {
		return new EllipseMark(path, properties);
	}

	@Override
	public int getIcon() {
		return R.drawable.markup_ellipse;
	}

	@Override
	public int getViewId() {
		return R.id.circle;
	}
	
	@Override
	public int getInternalCategoryId() {
		return R.id.shapeTool;
	}

	@Override
	public String getTypeString() {
		return TYPE_STRING;
	}
	
	@Override
	public EllipseMark clone() {
		return new EllipseMark(this);
	}
}
