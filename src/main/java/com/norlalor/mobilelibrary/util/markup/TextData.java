package com.norlalor.mobilelibrary.util.markup;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Jackson-mapped holder for a mark's text, stored under "textValue".
 */
public class TextData {

	// ### Data Attributes ###

	/** The primary text content.*/
	@JsonProperty("textValue")
	protected String textValue;

	// ### Constructor and Initialization ###

	/**
	 * Creates an empty text data object.
	 */
	public TextData() {
	}

	/**
	 * Duplicates the contents of the given source into this object, creating an
	 * exact copy.
	 * 
	 * @param source the input to duplicate.
	 */
	public TextData(TextData source)
	{
		this.textValue = source.textValue;
	}

	/**
	 * Creates a copy of this object that should be considered unrelated to the
	 * original object in terms of distinct internal data structures and all
	 * object handles
	 */
	@Override
	protected TextData clone()
	{
		// Built through the copy constructor rather than Object.clone, so Cloneable is not needed.
		// The copied String is immutable, so the copy shares no mutable state.
		return new TextData(this);
	}

}
