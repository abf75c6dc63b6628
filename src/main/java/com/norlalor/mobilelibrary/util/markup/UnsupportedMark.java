package com.norlalor.mobilelibrary.util.markup;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.norlalor.mobilelibrary.core.data.MarkupAttachment;

/**
 * Placeholder for a mark whose type this client does not know. It keeps the type string for
 * serialization and refuses moving, editing, deleting and publishing.
 */
public class UnsupportedMark extends MarkupAttachment {

	@JsonIgnore
	private TextMark render_mark;

	@JsonGetter("type")
	@Override
	public String getTypeString() {
		return type;
	}

	/**
	 * Read and written under "type" together with the getter, so the unknown type survives a JSON
	 * round trip.
	 */
	@JsonProperty("type")
	String type;

	public UnsupportedMark() {
	}

	/**
	 * UnsupportedMark copy constructor.
	 * 
	 * @param source the mark to copy.
	 */
	public UnsupportedMark(UnsupportedMark source) {
		super(source);
		// Copied here so clones keep the unknown type.
		type = source.type;
	}

	/**
	 * This mark has no invalidation delay.
	 */
	@Override
	protected long getInvalidationTime() {
		return 0;
	}

	/**
	 * Creates a blank UnsupportedMark for the given path.
	 * 
	 * @param mPath the path to use
	 */
	public UnsupportedMark(NorlalorPath mPath) {
		super(mPath);
	}

	/**
	 * Creates a new UnsupportedMark
	 * 
	 * @param mPath The path to use by default
	 * @param properties The style and display characteristics
	 */
	public UnsupportedMark(NorlalorPath mPath, GenericMarkProperties properties) {
		super(mPath, properties);
	}

	public UnsupportedMark(RectF pageSize) {
		super(new NorlalorPath());
        // A diagonal from the top-left to the bottom-right corner makes the path's bounds equal
        // the page rectangle.
        path.moveTo(pageSize.left, pageSize.top);
        path.lineTo(pageSize.right, pageSize.bottom);
	}

	/**
	 * Produces a new instance of this type when necessary to prevent requiring
	 * instance creation via inheritance.
	 * 
	 * @param mPath the path to work with
	 * @return an instance of this object type.
	 */
	@Override
	public UnsupportedMark newInstance(NorlalorPath mPath,
			GenericMarkProperties properties) {
		return new UnsupportedMark(mPath, properties);
	}

	@Override
	public int getIcon() {
		return 0;
	}

	@Override
	public void onDraw(Context con, Canvas canvas, Paint p, float scaleFactor) {
		// Draws only when getLabel returns a non-empty string; otherwise the mark is invisible.
		if (getLabel() != null && getLabel().length() > 0) {
			super.onDraw(con, canvas, p, scaleFactor);
		}
	}

	@Override
	public boolean isEditable() {
		return false;
	}

	/**
	 * This mark cannot be moved.
	 * @return false (can never be moved).
	 */
	@Override
	public boolean isMutable() {
		return false;
	}

	/**
	 * This mark cannot be published.
	 * 
	 * @return false
	 */
	@Override
	public boolean isPublishable() {
		return false;
	}

	/**
	 * This mark cannot be deleted.
	 * 
	 * @return false
	 */
	@Override
	public boolean isDeletable() {
		return false;
	}

	/**
	 * This mark has no details view.
	 * 
	 * @return false
	 */
	@Override
	public boolean isDetailsable() {
		return false;
	}

	/**
	 * Gets the encapsulating bounding rectangle of this object.
	 * 
	 * @return the bounding rectangle.
	 */
	@Override
	public RectF getBounds() {
		// A new rectangle on each call, so callers may modify it freely.
		RectF bounds = new RectF();
		this.path.computeBounds(bounds, false);
		return bounds;
	}

	/**
	 * Not supported for this mark; only logs an error.
	 * 
	 * @param newBounds the new bounding rectangle.
	 */
	@Override
	public void setBounds(RectF newBounds) {
		// Bounds stay tied to the path, which this mark never changes after construction.
		Log.e("LineMark", "This method is not implemented for this shape");

	}

	/**
	 * Returns the resource identifier of this tool's related view.
	 * 
	 * @return the identifier of the related view.
	 */
	@Override
	public int getViewId() {
		return 0;
	}

	/**
	 * Returns the resource identifier of this tool's related view.
	 * @return the identifier of the related view.
	 */
	@Override
	public int getInternalCategoryId() {
		return 0;
	}

	@Override
	public UnsupportedMark clone() {
		return new UnsupportedMark(this);
	}

	@Override
	public String getListSubtitle() {
		return "Unknown Item";
	}

	@Override
	public Bundle getListableData() {
		// An empty bundle, never null.
		return new Bundle();
	}

}
