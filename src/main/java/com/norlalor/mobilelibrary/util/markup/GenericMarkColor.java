/*
 * A mark colour held as a resource entry name, an ARGB int, or both. JSON reads and writes it as
 * the name string, and the int is looked up from the name on first use and cached.
 */
package com.norlalor.mobilelibrary.util.markup;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.IOException;

@JsonSerialize(using = GenericMarkColor.Serializer.class)
public class GenericMarkColor  {
	public static class Serializer extends JsonSerializer<GenericMarkColor> {

		Serializer() {
		}

		@Override
		public void serialize(GenericMarkColor c, JsonGenerator g,
				SerializerProvider s) throws IOException, JsonProcessingException {
			// Writes only the name; a colour built from a plain int has no name, so it writes
			// null.
			g.writeString(c.getString());
		}
		
	}
	
	private Integer intValue = null;
	private String stringValue;
	
	
	public GenericMarkColor(int colorVal) {
		intValue = Integer.valueOf(colorVal);
	}
	
	/**
	 * Keeps both the resolved int and the resource entry name, so the colour serializes by name.
	 */
	public GenericMarkColor(Context ctx, int colorId) {
		Resources r = ctx.getResources();
		intValue = Integer.valueOf(r.getColor(colorId));
		stringValue = r.getResourceEntryName(colorId);
	}

	@JsonCreator
	public GenericMarkColor(String colorId) {
		this.stringValue = colorId;
	}
	
	@JsonSerialize
	public String getString() {
		return stringValue;
	}
	
	private static final String TAG = "GenericMarkColor";
	
	/**
	 * Looks up the name once as a color resource in the app's package and caches the result; an
	 * unknown name logs an error and caches opaque black.
	 */
	public int getColor(Context ctx) {
		if (intValue == null) {
			Resources r = ctx.getResources();
			int valId = r.getIdentifier(stringValue, "color", ctx.getPackageName());
			if (valId != 0) {
				intValue = r.getColor(valId);
			} else {
				Log.e(TAG, "Could not find resource for color:"+stringValue);
				intValue = 0xff000000;
			}
		}
		return intValue;
	}
	
	
}
