/*
 * Jackson holder for a freehand mark's point arrays and its integer extents, left, top, right,
 * bottom, as filled in by FreehandMark when it serialises.
 */
package com.norlalor.mobilelibrary.util.markup;

import com.fasterxml.jackson.annotation.JsonProperty;

public class FreehandData {
	
	@JsonProperty("points")
	public int[][] points;
	
	@JsonProperty("extents")
	protected int[] extents;

	public FreehandData() {
		super();
	}

	public FreehandData(FreehandData freehandData) {
		this.points = freehandData.points; //arrays are shared, not deep copied
		this.extents = freehandData.extents; //ditto
	}

	@Override
	protected FreehandData clone() {
		return new FreehandData(this);
	}

}
