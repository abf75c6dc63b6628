package com.norlalor.mobilelibrary.util.markup;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.norlalor.mobilelibrary.R;

/**
 * A rectangle mark whose text is fitted to its bounds. Each draw picks the largest size in
 * VALID_FONT_SIZES that fits and stores it in the properties.
 */
public class TextMark extends RectangleMark {

	// ### Constants ###

	public final static String TYPE_STRING = "Text";

	/** The available font sizes ascending from smallest to huge */
	private final static float[] VALID_FONT_SIZES =
			new float[] { 3f, 7f, 14f, 21f, 28f, 42f, 63f, 84f, 126f, 168f, 220f };

	// ### Private Text Attributes ###

	/** The content of the text. */
	@JsonProperty("data")
	protected TextData data;

	private static Typeface font;
	private StaticLayout layout;

	// ### Text loading and management ###

	/**
	 * Creates a new empty text mark
	 */
	public TextMark() {
		super(new NorlalorPath());
	}

	/**
	 * Creates a copy of the given text mark object
	 * 
	 * @param mark the object to copy.
	 */
	public TextMark(TextMark mark) {
		super(mark);
		this.data = (mark.data == null) ? null : mark.data.clone();
		this.layout = mark.layout;
	}

	/**
	 * Initializes a new blank text mark that correlates to the given mPath.
	 * 
	 * @param mPath the path to work with
	 */
	public TextMark(NorlalorPath mPath) {
		super(mPath);
	}

	/**
	 * Does this mark have editable attributes?
	 * 
	 * @return True, if there are editable attributes.
	 */
	@Override
	public boolean isEditable() {
		return true;
	}

	/**
	 * Does this instance want to open a prompt to gain additional text input?
	 * @return true, if there is an additional prompt, because the user should
	 *         be editing.
	 */
	@Override
	public boolean wantsPrompt() {
		return true;
	}

	/**
	 * The editable text attribute as a string.
	 * @return the text attribute.
	 */
	@Override
	public String getEditableText() {
		return (this.data != null) ? this.data.textValue : null;
	}

	/**
	 * Returns the resource identifier of this tool's related view.
	 * @return the identifier of the related view.
	 */
	@Override
	public int getViewId() {
		return R.id.text;
	}

	/**
	 * Returns the resource identifier of this tool's related view.
	 * @return the identifier of the related view.
	 */
	@Override
	public int getInternalCategoryId() {
		return R.id.otherTool;
	}

	/**
	 * Initializes a new TextMark object that consists of the given path, and in
	 * the given configuration.
	 * 
	 * @param mPath The path to be shown
	 * @param properties The default variety of style and display characteristics in
	 *            the given set.
	 */
	public TextMark(NorlalorPath mPath, GenericMarkProperties properties) {
		super(mPath, properties);
	}

	// ### Drawing methods ###

	/**
	 * Called when the mark is to be rendered on a canvas.
	 * 
	 * @param con the context information, such as DPI characteristics
	 * @param canvas the target canvas object
	 * @param p the paint stuffer with the configured media details.
	 * @param scaleFactor the amount that the characteristics of the canvas must be expanded 
	 *            to draw with proper relative definition,
	 */
	@Override
	public void onDraw(Context con, Canvas canvas, Paint p, float scaleFactor) {
		// Get the draw controlling plane.
		RectF rect = getBounds();

		// Create a text attribute stub if it does not already exist.
		if (this.data == null) {
			this.data = new TextData();
			this.data.textValue = "";
			// Index 3 is 21. The stub holds empty text, so this draw returns at the check below.
			// The stored size is replaced once text exists and a layout is fitted.
			this.properties.setFontSize((int) VALID_FONT_SIZES[3]);
		}

		// Nothing to draw without text or with an empty rectangle.
		if (this.data.textValue == null || this.data.textValue.isEmpty()
				|| rect.height() <= 0 || rect.width() <= 0) {
			return;
		}

		// Stuff the paint for the bounding box.
		stuffStrokePaint(con, p, scaleFactor);

		// Draw a bounding box.
		float cornerRadius = 4 * scaleFactor;
		// Attachments get a filled box at alpha 200. Other marks get only the stroked outline
		// here.
		if (isAttachment()) {
			p.setAlpha(200);
			p.setStyle(Paint.Style.FILL);
		}
		canvas.drawRoundRect(rect, cornerRadius, cornerRadius, p);
		// Restores alpha and fill style on the shared paint for the drawing below.
		p.setAlpha(255);
		p.setStyle(Paint.Style.FILL);

		// Create a text-bearing paint using the configuration that applies to this mark.
		TextPaint tp = new TextPaint(p);

		// getTextLayout overrides this with the fitted size.
		tp.setTextSize(this.properties.getFontSize());
		if (!isAttachment()) {
			p.setColor(Color.WHITE);
			canvas.drawRoundRect(rect, cornerRadius, cornerRadius, p);
		} else {
			tp.setColor(Color.WHITE);
		}

		layout = getTextLayout(con, tp, rect);
		if (layout != null) {
			// StaticLayout draws from the origin. Translate to the rectangle's corner and back so
			// later drawing on this canvas is not offset.
			canvas.translate(rect.left, rect.top);
			layout.draw(canvas);
			canvas.translate(-rect.left, -rect.top);
		}
	}

	/**
	 * Picks the largest valid font size whose layout fits the rectangle's height
	 * and builds the layout with it.
	 */
	private StaticLayout getTextLayout(Context con, TextPaint tp, RectF rect) {
		if (this.data.textValue.isEmpty() || rect.height() <= 0) {
			return null;
		}

		tp.setTypeface(Typeface.DEFAULT);
		this.layout = new StaticLayout(
				this.data.textValue, tp, (int) rect.width(), getAlignment(),
				1.0f, 1.0f, false);

		// Falls back to the smallest size when even 3 does not fit.
		float sizeSelection = VALID_FONT_SIZES[0];
		for (float nextSize : VALID_FONT_SIZES) {
			tp.setTextSize(nextSize);
			this.layout = new StaticLayout(this.data.textValue, tp, (int) rect.width(),
					getAlignment(), 1.0f, 1.0f, false);
			// Sizes ascend, so the first size whose layout is not strictly shorter than the
			// rectangle ends the search. For example, height 100 with layouts of 90 at 28 and 130
			// at 42 gives 28. Wrap width is the rectangle width truncated to int.
			if (this.layout.getHeight() < rect.height()) {
				sizeSelection = nextSize;
			} else {
				break;
			}
		}
		tp.setTextSize(sizeSelection);
		// Writes the fitted size back, so the properties reflect the last draw.
		properties.setFontSize((int) sizeSelection);
		return new StaticLayout(this.data.textValue, tp, (int) rect.width(), getAlignment(), 1.0f, 1.0f,
				false);
	}

	/**
	 * Update the text mark value, render it and save it.
	 * 
	 * @param promptResponse the new text
	 */
	@Override
	public void onPromptSubmitted(String promptResponse) {
		setText(promptResponse);
		requestInvalidation();
		requestSave();
	}

	/**
	 * This mark becomes a text mark with the provided string as its data.
	 * 
	 * @param newText the string value of the text mark.
	 */
	public void setText(String newText) {
		if (this.data == null) {
			this.data = new TextData();
		}
		this.data.textValue = newText;
	}

	/**
	 * Produces a new instance of this type when necessary to prevent requiring
	 * instance creation via inheritance.
	 * 
	 * @param mPath the path to work with
	 * @return an instance of this object type.
	 */
	@Override
	public TextMark newInstance(NorlalorPath mPath,
			GenericMarkProperties properties) {
		return new TextMark(mPath, properties);
	}

	/**
	 * Returns the resource identifier of this tool's icon.
	 * @return the identifier of the icon.
	 */
	@Override
	public int getIcon() {
		return R.drawable.markup_text;
	}

	// ### Configuration Hook Methods ###

	public Layout.Alignment getAlignment() {
		// Hook for subclasses, used for every layout built in getTextLayout.
		return Layout.Alignment.ALIGN_NORMAL;
	}

	@Override
	public String getTypeString() {
		return TYPE_STRING;
	}

	@Override
	public TextMark clone() {
		return new TextMark(this);
	}

	/**
	 * Hook for subclasses. True switches onDraw to a filled box with white text.
	 */
	public boolean isAttachment() {
		return false;
	}

}
