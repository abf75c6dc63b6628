/*
 * Holds a mark's style settings (color, fill, stroke and font size) as JSON-mapped values and
 * converts them to numbers for drawing and to drawable IDs for toolbar buttons. Fill and stroke
 * are kept as text such as "alpha30" or "solid4". getFillAlpha and getStrokeInt parse that text
 * once and keep the number in a cache field. Each setter either fills that cache in directly or
 * clears it so the next read parses again.
 */
package com.norlalor.mobilelibrary.util.markup;

import android.content.Context;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.norlalor.mobilelibrary.R;

public class GenericMarkProperties {
	@JsonProperty("color")
	protected GenericMarkColor external_color;
	
	@JsonProperty("fill")
	protected String external_fill;
	/**
	 * Alpha parsed from external_fill; null means it has not been parsed yet.
	 */
	private Integer cached_alpha;
	
	@JsonProperty("stroke")
	protected String external_stroke;
	/**
	 * Width parsed from external_stroke; it is read before the text, so any change to the text
	 * must clear or reset it.
	 */
	private Integer cached_stroke;

	@JsonProperty("fontSize")
	protected Integer external_fontSize;
	
	public GenericMarkProperties() {
	}
	
	/**
	 * Copies field references, so both objects share the same GenericMarkColor instance.
	 */
	public GenericMarkProperties(GenericMarkProperties other) {
		external_color = other.external_color;
		external_fill = other.external_fill;
		cached_alpha = other.cached_alpha;
		external_stroke = other.external_stroke;
		cached_stroke = other.cached_stroke;
		external_fontSize = other.external_fontSize;
	}
	
	/**
	 * Returns 0 when no fill is set or the text matches no known form; unmatched text is not
	 * cached, so it is checked again on every call. For "alpha30" the suffix 30 gives 30 / 100 *
	 * 255 = 76.5, truncated to 76. A non-numeric suffix such as "alphaX" throws
	 * NumberFormatException to the caller, since nothing here catches it.
	 */
	public int getFillAlpha() {
		int ret = 0;
		if(external_fill != null) {
			if(cached_alpha != null) {
				ret = cached_alpha;
			}
			else {
				if(external_fill.equalsIgnoreCase("nofill")) {
					ret = cached_alpha = 0;
				}
				else if(external_fill.startsWith("alpha")) {
					String rep = external_fill.replaceFirst("alpha", "");
					ret = cached_alpha = (int) (Integer.parseInt(rep) / 100f * 255);
				}
				else if(external_fill.equalsIgnoreCase("solid")) {
					ret = cached_alpha = 255;
				}
			}
		}
		return ret;
	}
	/**
	 * Defaults to 1. For "solid4" it parses and caches 4; a non-numeric suffix is swallowed,
	 * returns 1 and leaves the cache empty.
	 */
	public int getStrokeInt() {
		int ret = 1;
		if(cached_stroke != null) {
			ret = cached_stroke;
		}
		else {
			if(external_stroke != null && external_stroke.startsWith("solid")) {
				try {
					String rep = external_stroke.replaceFirst("solid", "");
					ret = cached_stroke = Integer.parseInt(rep);
				}
				catch(NumberFormatException nfe) {
				}
			}
		}
		return ret;
	}
	
	public int getColor(Context ctx) {
		return external_color == null ? 0 : external_color.getColor(ctx);
	}
	
	public void setColor(GenericMarkColor color) {
		external_color = color;
	}
	public void setStrokeInt(int lineWidth) {
		external_stroke = "solid" + lineWidth;
		cached_stroke = lineWidth;
	}
	/**
	 * Maps a line-width button drawable to stroke text. An unknown id leaves the text unchanged
	 * but still clears the cache.
	 */
	public void setStroke(int id) {
		if(id == R.drawable.btn_line_width_1) external_stroke = "solid1";
		else if(id == R.drawable.btn_line_width_2) external_stroke = "solid2";
		else if(id == R.drawable.btn_line_width_4) external_stroke = "solid4";
		else if(id == R.drawable.btn_line_width_8) external_stroke = "solid8";
		cached_stroke = null;
	}
	/**
	 * The 60% button stores "alpha50". An unknown id keeps the old text, though the cache is
	 * already cleared.
	 */
	public void setAlpha(int id) {
		cached_alpha = null;
		if(id == R.drawable.btn_fill_alpha_0) external_fill = "nofill";
		else if(id == R.drawable.btn_fill_alpha_30) external_fill = "alpha30";
		else if(id == R.drawable.btn_fill_alpha_60) external_fill = "alpha50";
		else if(id == R.drawable.btn_fill_alpha_100) external_fill = "solid";
	}
	/**
	 * Buckets any alpha into the four fill levels and caches the matching number. For example, 0
	 * gives nofill, 50 (below 76.5) gives alpha30/77, 100 gives alpha50/128, and 255 or more gives
	 * solid. Negative input falls into alpha30.
	 */
	public void setFillAlpha(int fillAlpha) {
		if(fillAlpha == 0) {
			external_fill = "nofill";
			cached_alpha = 0;
		}
		else if(fillAlpha < 0.30f * 255) {
			external_fill = "alpha30";
			cached_alpha = 77;
		}
		else if(fillAlpha < 255) {
			external_fill = "alpha50";
			cached_alpha = 128;
		}
		else {
			external_fill = "solid";
			cached_alpha = 255;
		}
	}
	public void setFontSize(int fontSize) {
		external_fontSize = fontSize;
	}
	/**
	 * Returns 0 when no font size has been set.
	 */
	public float getFontSize() {
		return external_fontSize == null ? 0 : external_fontSize.intValue();
	}
	/**
	 * Inverse of setStroke. Unset text or any other width, such as "solid3", falls back to the
	 * width-1 button.
	 */
	public int getStrokeId() {
		if(external_stroke != null) {
			if(external_stroke.equals("solid1")) return R.drawable.btn_line_width_1;
			else if(external_stroke.equals("solid2")) return R.drawable.btn_line_width_2;
			else if(external_stroke.equals("solid4")) return R.drawable.btn_line_width_4;
			else if(external_stroke.equals("solid8")) return R.drawable.btn_line_width_8;
		}
		return R.drawable.btn_line_width_1;
	}
	/**
	 * Inverse of setAlpha, so "alpha50" selects the 60% button. Unset or unknown text falls back
	 * to the no-fill button.
	 */
	public int getAlphaId() {
		if(external_fill != null) {
			if(external_fill.equals("nofill")) return R.drawable.btn_fill_alpha_0;
			else if(external_fill.equals("alpha30")) return R.drawable.btn_fill_alpha_30;
			else if(external_fill.equals("alpha50")) return R.drawable.btn_fill_alpha_60;
			else if(external_fill.equals("solid")) return R.drawable.btn_fill_alpha_100;
		}
		return R.drawable.btn_fill_alpha_0;
	}
	
	/**
	 * Link styling is fixed and does not depend on any instance's properties.
	 */
	public static int getLinkColor(Context ctx) {
		return ctx.getResources().getColor(R.color.markup_link);
	}
	public static float getLinkStroke() {
		return 4;
	}
	public static int getLinkAlpha() {
		return 77;
	}
}
