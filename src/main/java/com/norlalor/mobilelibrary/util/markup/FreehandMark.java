/*
 * Freehand pen mark that draws its path with the stroke paint only. Jackson maps its "data"
 * property in both directions. setData rebuilds the path from the points, and getListableData
 * writes the current path points and bounds back into the data object. getProperties sets fill
 * alpha to zero on every call before returning the properties.
 */
package com.norlalor.mobilelibrary.util.markup;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.norlalor.mobilelibrary.R;

public class FreehandMark extends GenericMark {

	public static final String TYPE_STRING = "Freehand";

	protected FreehandData data;

	public FreehandMark(NorlalorPath path) {
		super(path);
	}

	public FreehandMark() {
		super(new NorlalorPath());
	}

	public FreehandMark(NorlalorPath path, GenericMarkProperties properties) {
		super(path, properties);
	}

	public FreehandMark(FreehandMark template) {
		super(template);
		// Copies the data holder but shares its arrays, as FreehandData's copy does.
		data = template.data == null ? null : template.data.clone();
	}

	@Override
	public void onDraw(Context context, Canvas canvas, Paint mPaint, float zoom) {
		stuffStrokePaint(context, mPaint, zoom);
		path.cleverishDraw(canvas, mPaint);
	}
	
	@JsonProperty("data")
    public void setData(FreehandData data ) {
        this.data = data ;
		// With null data the existing path is kept.
		if (data != null)
		{
			// The path is replaced with a new one built from the points.
			path=new NorlalorPath();
			path.setPoints(data.points);
		}
	}
	
	@JsonProperty("data")
	public FreehandData getListableData() {
		if(data == null)
		{
			// Created lazily, then refreshed on every call, so the serialised points always match
			// the current path.
			data = new FreehandData();
		}
		data.points=path.getPoints();

		RectF bounds = getBounds();
		// Casting to int truncates toward zero, so a left of 10.7 becomes 10 and -3.5 becomes -3.
		data.extents = new int[]{(int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom};
		return data;
	}

	@Override
	protected long getInvalidationTime() {
		return 0;
	}

	@Override
	public RectF getBounds() {
		RectF control = new RectF();
		path.computeBounds(control, true);
		return control;
	}

	@Override
	public void setBounds(RectF constrainedBounds) {
		Log.e("FreehandMark", "This method is not implemented for this shape");
	}

	@Override
	public FreehandMark newInstance(NorlalorPath path, GenericMarkProperties properties) {
		return new FreehandMark(path, properties);
	}

	@Override
	public int getIcon() {
		return R.drawable.markup_pencil;
	}

	@Override
	public int getViewId() {
		return R.id.pen;
	}
	
	@Override
	public int getInternalCategoryId() {
		return R.id.lineTool;
	}

	@Override
	public int getAlpha() {
		return R.drawable.btn_fill_alpha_0;
	}

	@Override
	@JsonGetter("propertyValues")
	public GenericMarkProperties getProperties() {
		// This changes the stored properties, not a copy.
		properties.setFillAlpha(0);
		return properties;
	}

	@Override
	public void setAlpha(int alpha) {
		super.setAlpha(alpha);
	}

	@Override
	public String getTypeString() {
		return TYPE_STRING;
	}

	@Override
	public FreehandMark clone() {
		return new FreehandMark(this);
	}
}
