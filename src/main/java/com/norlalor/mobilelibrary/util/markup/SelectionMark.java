package com.norlalor.mobilelibrary.util.markup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import com.norlalor.mobilelibrary.R;

import java.util.ArrayList;

/**
 * A rectangle mark that groups other marks. Color, stroke, fill and transform changes applied to it
 * are repeated on every grouped mark, and its bounds follow theirs.
 */
public class SelectionMark extends RectangleMark {

	// ### Private fields ####

	/** The currently selected marks. */
	private ArrayList<GenericMark> selectedMarks = new ArrayList<GenericMark>();

	/**
	 * Reused by getBounds, so every caller gets this same object, and the next call overwrites it.
	 */
	private RectF bounds = new RectF();

	// ### Construction and initialization ###

	/**
	 * Initializes a new SelectionMark object in a reasonable state but without
	 * real mark content.
	 */
	public SelectionMark() {
		super(new NorlalorPath());
	}

	/**
	 * Initializes a new SelectionMark object that consists of the given path
	 * and properties.
	 * 
	 * @param mPath The path to be shown
	 * @param properties The style and display characteristics
	 */
	public SelectionMark(NorlalorPath mPath, GenericMarkProperties properties) {
		super(mPath, properties);
	}

	/**
	 * Produces a new instance of this type when necessary to prevent requiring
	 * instance creation via inheritance.
	 * 
	 * @param path the path to work with
	 * @param properties the style and display characteristics
	 * @return an instance of this object type.
	 */
	@Override
	public SelectionMark newInstance(NorlalorPath path,
			GenericMarkProperties properties) {
		return new SelectionMark(path, properties);
	}

	// ### Drawing methods ###

	/**
	 * Returns the resource identifier of this tool's icon.
	 * @return the identifier of the icon.
	 */
	@Override
	public int getIcon() {
		return R.drawable.markup_multiselect;
	}

	/**
	 * Returns the resource identifier of this tool's related view.
	 * @return the identifier of the related view.
	 */
	@Override
	public int getViewId() {
		return R.id.selectTool;
	}

	/**
	 * Returns the resource identifier of this tool's related view.
	 * @return the identifier of the related view.
	 */
	@Override
	public int getInternalCategoryId() {
		return R.id.moveTool;
	}

	// ### Mark modification methods ###

	/**
	 * Adds a new mark to this selection mark, unless it is the selection mark
	 * itself.
	 * 
	 * @param mark the mark to add
	 */
	public void addMark(GenericMark mark) {
		// Keeps the selection from containing itself, which would recurse endlessly in getBounds
		// and in the sweeps below. There is no duplicate check: a mark added twice is listed twice
		// and gets each transform, color and stroke twice.
		if (mark != this) {
			this.selectedMarks.add(mark);
		}
	}

	// ### Paint stuffing methods ###

	/**
	 * Pours the stroke calculated on the basis of the given configuration onto
	 * the draw context.
	 * 
	 * @param p the primary paint used for drawing
	 */
	@Override
	public void stuffStrokePaint(Context con, Paint p, float scaleFactor) {
		p.setStyle(Paint.Style.STROKE);
		// Sizes scale with the canvas. At scaleFactor 2 the line is 8 wide, with 40-on, 20-off
		// dashes.
		float strokeWidth = 4 * scaleFactor;
		p.setPathEffect(new DashPathEffect(new float[] { 20 * scaleFactor, 10 * scaleFactor }, 0));
		p.setStrokeWidth(strokeWidth);
		p.setColor(0xBB454444);
	}

	/**
	 * Pours the content calculated on the basis of the given configuration onto
	 * the draw context.
	 * 
	 * @param p the primary paint used for drawing
	 */
	@Override
	public void stuffFillPaint(Context con, Paint p) {
		p.setStrokeWidth(0);
		p.setColor(Color.TRANSPARENT);
	}

	/**
	 * Gets the encapsulating bounding rectangle of this object.
	 * @return the bounding rectangle.
	 */
	@Override
	public RectF getBounds() {
		if (this.selectedMarks.isEmpty()) {
			// With no selected marks, the rectangle's own path defines the bounds.
			return super.getBounds();
		} else {
			// RectF.union takes the other rectangle outright when this one is empty, so starting
			// empty makes the first mark's bounds the base.
			this.bounds.setEmpty();
			for (GenericMark mark : this.selectedMarks) {
				this.bounds.union(mark.getBounds());
			}

			// Ensure that the path matches the bounds
			matchPath();

			return this.bounds;
		}
	}

	/**
	 * Updates the path to span the bounds of the selected marks.
	 */
	public void matchPath() {
		// Reads the bounds field as getBounds last computed it, so call getBounds first to get
		// current bounds.
		if (this.selectedMarks.isEmpty()) {
			this.path.linearize();
		} else {
			// Replaces the path with one diagonal from top-left to bottom-right, the same
			// two-corner form UnsupportedMark(RectF) builds.
			this.path = new NorlalorPath();
			this.path.moveTo(this.bounds.left, this.bounds.top);
			this.path.lineTo(this.bounds.right, this.bounds.bottom);
		}
	}

	/**
	 * Applies a matrix transformation directly to the path.
	 * 
	 * @param toTransform the transformation
	 */
	@Override
	public void applyFinalTransform(Matrix toTransform) {
		// The selection's own path is transformed first, then each selected mark by the same
		// matrix.
		super.applyFinalTransform(toTransform);

		// Sweep across all selected marks and also transform each of them.
		for (GenericMark mark : this.selectedMarks) {
			mark.applyFinalTransform(toTransform);
		}
	}

	/**
	 * Sets the color of this mark to the requested color from the master palette.
	 * @param setTo the target color.
	 */
	@Override
	public void setColor(GenericMarkColor setTo) {
		super.setColor(setTo);

		// Sweep across all selected marks and also set their color.
		for (GenericMark mark : this.selectedMarks) {
			mark.setColor(setTo);
		}
	}

	/**
	 * Sets the stroke of this mark to the requested stroke width from the
	 * master palette.
	 * @param setTo the target stroke width
	 */
	@Override
	public void setStroke(int setTo) {
		super.setStroke(setTo);

		// Sweep across all selected marks and also set their strokes.
		for (GenericMark mark : this.selectedMarks) {
			mark.setStroke(setTo);
		}
	}

	/**
	 * Sets the fill alpha of this mark and of every selected mark.
	 * @param setTo the target alpha button id
	 */
	@Override
	public void setAlpha(int setTo) {
		super.setAlpha(setTo);

		for (GenericMark mark : this.selectedMarks) {
			mark.setAlpha(setTo);
		}
	}

	/**
	 * Does this mark support being attached?
	 * 
	 * @return false, a selection mark is never attachable.
	 */
	@Override
	public boolean isAttachable() {
		return false;
	}

	// Providing a list to other classes so they need not worry about the
	// internal consistency of this implementation

	public Iterable<? extends GenericMark> getMarks() {
		// Returns the live list, not a copy, so it reflects later addMark calls.
		return this.selectedMarks;
	}

	// Duplicate the functionality of a list so clients can act like it is one

	public boolean isEmpty() {
		return selectedMarks == null || selectedMarks.size() <= 0;
	}

	public boolean contains(GenericMark mark) {
		return selectedMarks.contains(mark);
	}

}
