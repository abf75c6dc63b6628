/*
 * Infinite line through two points. Vertical and horizontal lines are stored as a fixed x or y;
 * all others use slope and intercept. intersection chooses its formula by which kind each line is.
 */
package com.norlalor.mobilelibrary.util.markup;

public class Line {
	/**
	 * Both are 0 for vertical and horizontal lines, where they carry no meaning.
	 */
	private final float m, b;
	
	private Float x_only = null, y_only = null;
	
	public Line(float[] p1, float[] p2) {
		// Two identical points are treated as a vertical line.
		if(p1[0] == p2[0]) {
			x_only = p1[0];
			m = b = 0;
		}
		else if(p1[1] == p2[1]) {
			y_only = p1[1];
			m = b = 0;
		}
		else {
			m = (p1[1] - p2[1]) / (p1[0] - p2[0]);
			b = p1[1] - m * p1[0];
		}
	}
	public float getSlope(){
		return m;
	}
	public float getIntercept() {
		return b;
	}
	public float getYforX(float x) {
		return y_only != null ? y_only : (m * x + b);
	}
	public float getXforY(float y) {
		// On a horizontal line m is 0, so float division yields infinity or NaN rather than
		// throwing.
		return x_only != null ? x_only : ((y - b) / m);
	}
	public boolean isSimpleX() {
		return x_only != null;
	}
	public boolean isSimpleY() {
		return y_only != null;
	}
	
	/**
	 * Worked example: for y=x (m=1, b=0) and y=-x+4 (m=-1, b=4), x = 4/2 = 2 and y = (1*4 -
	 * (-1)*0)/2 = 2, giving (2,2). Parallel sloped lines divide by zero and give infinity or NaN.
	 */
	public static float[] intersection(Line line1, Line line2) {
		float[] ret = null;
		if(line1.isSimpleX()) {
			// The argument is ignored; a vertical line just returns its fixed x.
			float x = line1.getXforY(0);
			ret = new float[]{x, line2.getYforX(x)};
		}
		else if(line1.isSimpleY()) {
			float y = line1.getYforX(0);
			ret = new float[]{line2.getXforY(y), y};
		}
		else if(line2.isSimpleX()) {
			float x = line2.getXforY(0);
			ret = new float[]{x, line1.getYforX(x)};
		}
		else if(line2.isSimpleY()) {
			float y = line2.getYforX(0);
			ret = new float[]{line1.getXforY(y), y};
		}
		else {
			float x = (line2.getIntercept() - line1.getIntercept()) / (line1.getSlope() - line2.getSlope());
			float y = (line1.getSlope() * line2.getIntercept() - line2.getSlope() * line1.getIntercept()) / (line1.getSlope() - line2.getSlope());
			ret = new float[]{x, y};
		}
		return ret;
	}
}
