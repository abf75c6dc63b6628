/*
 * Freehand mark drawn semi-transparent: it uses the freehand stroke paint and then forces the
 * alpha to 127. Its point data goes to and from JSON under the key "data". TYPE_STRING is the id
 * the type resolver maps to this class.
 */
package com.norlalor.mobilelibrary.util.markup;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.norlalor.mobilelibrary.R;

public class HighlighterMark extends FreehandMark {
	public static final String TYPE_STRING = "Highlighter";
	
	public HighlighterMark() {
		super(new NorlalorPath());
	}

	public HighlighterMark(NorlalorPath path) {
		super(path);
	}
	
	public HighlighterMark(NorlalorPath path, GenericMarkProperties properties) {
		super(path, properties);
	}

	public HighlighterMark(HighlighterMark other) {
		super(other);
	}
	
	@Override
	public void onDraw(Context ctx, Canvas canvas, Paint paint, float scaleX){
		stuffStrokePaint(ctx, paint, scaleX);
		// Set after stuffStrokePaint so this fixed alpha overrides whatever alpha that call
		// applied, regardless of the fill settings.
		paint.setAlpha(127);
		path.cleverishDraw(canvas, paint);
	}
	
	@Override
	public HighlighterMark newInstance(NorlalorPath path, GenericMarkProperties properties) {
		return new HighlighterMark(path, properties);
	}
	@Override
	public int getIcon() {
		return R.drawable.markup_highlighter;
	}
	@Override
	public int getViewId() {
		return R.id.highlighter;
	}
	
	/**
	 * Re-declares the "data" JSON name on the accessor and delegates to FreehandMark.
	 */
	@Override
	@JsonProperty("data")
	public FreehandData getListableData() {
		return super.getListableData();
	}
	@Override
	@JsonProperty("data")
	public void setData(FreehandData data) {
		super.setData(data);
	}
	@Override
	public String getTypeString() {
		return TYPE_STRING;
	}
	
	/**
	 * Simple method to create a clone of the object
	 */
	@Override
	public HighlighterMark clone()
	{
		return new HighlighterMark(this);
	}
}
