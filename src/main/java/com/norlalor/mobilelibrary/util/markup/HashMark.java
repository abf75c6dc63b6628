/*
 * Rectangle mark drawn as crosshatching inside the box spanned by the path's start and finish
 * points. Diagonal lines run in both directions at HASH_SPACING intervals measured around the box
 * edges. Stroke styling comes from stuffStrokePaint.
 */
package com.norlalor.mobilelibrary.util.markup;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.norlalor.mobilelibrary.R;

public class HashMark extends RectangleMark {
	public static final String TYPE_STRING = "Hash";
	private final int HASH_SPACING = 20;

	
	public HashMark() {
		super(new NorlalorPath());
	}
	public HashMark(NorlalorPath mPath) {
		super(mPath);
	}
	public HashMark(NorlalorPath mPath, GenericMarkProperties properties) {
		super(mPath, properties);
	}
	public HashMark(HashMark other) {
		super(other);
	}
	@Override
	public HashMark newInstance(NorlalorPath mPath, GenericMarkProperties properties) {
		return new HashMark(mPath, properties);
	}
	
	@Override
	public void onDraw(Context ctx, Canvas canvas, Paint paint, float scaleX) {
		float[] start = path.getStart();
		float[] finish = path.getFinish();
		RectF bounds = new RectF(start[0], start[1], finish[0], finish[1]);
		// Sorting keeps left <= right and top <= bottom, whichever way the box was dragged.
		bounds.sort();
		float x = bounds.left;
		float y = bounds.top;
		int w = (int) bounds.width();
		int h = (int) bounds.height();
		
		// lines start on the top edge, then continue down the right edge
		int xLines = w / HASH_SPACING;
		// Offset down the right edge for the first line past the top edge, so spacing carries on
		// around the corner. For w=50: xLines=2, remainder 10, extraY=10. When w is an exact
		// multiple, extraY is a full 20 and skips the corner.
		int extraY = HASH_SPACING - (w - xLines * HASH_SPACING);
		// lines end on the left edge, then continue along the bottom edge
		int yLines = h / HASH_SPACING;
		int extraX = HASH_SPACING - (h - yLines * HASH_SPACING);
		// For w=50, h=30: xLines=2, yLines=1, extraY=10, extraX=10, totalLines=3.
		int totalLines = xLines + yLines;
		
		stuffStrokePaint(ctx, paint, scaleX);
		float startX1, startY1, startX2, startY2;
		float endX1, endY1, endX2, endY2;
		// each step draws one line in each diagonal direction
		for(int i = 1; i <= totalLines; i++) {
			if(i <= xLines) {
				startX1 = x + i * HASH_SPACING;
				startY1 = y;
				startX2 = x + i * HASH_SPACING;
				startY2 = y + h;
			}
			else {
				startX1 = x + w;
				startY1 = extraY + y + ((i - (xLines + 1)) * HASH_SPACING);
				startX2 = x + w;
				startY2 = h + y - ((i - (xLines + 1)) * HASH_SPACING + extraY);
			}
			if(i <= yLines) {
				endX1 = x;
				endY1 = y + i * HASH_SPACING;
				endX2 = x;
				endY2 = h + y - i * HASH_SPACING;
			}
			else {
				endX1 = extraX + x + ((i - (yLines + 1)) * HASH_SPACING);
				endY1 = y + h;
				endX2 = extraX + x + ((i - (yLines + 1)) * HASH_SPACING);
				endY2 = y;
			}
			canvas.drawLine(startX1, startY1, endX1, endY1, paint);
			canvas.drawLine(startX2, startY2, endX2, endY2, paint);
		}
	}
	
	@Override
	public int getIcon() {
		return R.drawable.markup_hash;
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
	public HashMark clone() {
		return new HashMark(this);
	}
}
