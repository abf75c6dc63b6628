/*
 * Custom Jackson type-id resolver for polymorphic mark JSON. When writing, the id is the mark's
 * own getTypeString(). When reading, the id is looked up in a static table of type strings to
 * classes, and any unknown id becomes UnsupportedMark instead of failing. init must run before
 * typeFromId or idFromBaseType, because both build on mBaseType.
 */
package com.norlalor.mobilelibrary.util.markup;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.DatabindContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.jsontype.TypeIdResolver;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.norlalor.mobilelibrary.core.data.MarkupDocumentAttachment;
import com.norlalor.mobilelibrary.core.data.MarkupDrawingAttachment;
import com.norlalor.mobilelibrary.core.data.MarkupPunchAttachment;
import com.norlalor.mobilelibrary.core.data.MarkupRFIAttachment;
import com.norlalor.mobilelibrary.core.data.MarkupSubmittalAttachment;

import java.util.HashMap;

public class GenericMarkTypeResolver implements TypeIdResolver {

	/**
	 * One table shared by all resolver instances, filled once when the class loads. If two classes
	 * had the same TYPE_STRING, the later put would replace the earlier one.
	 */
	private static HashMap<String, Class> types = new HashMap<String, Class>();

	private JavaType mBaseType;

	static {
		types.put(RectangleMark.TYPE_STRING, RectangleMark.class);
		types.put(LineMark.TYPE_STRING, LineMark.class);
		types.put(FreehandMark.TYPE_STRING, FreehandMark.class);
		types.put(EllipseMark.TYPE_STRING, EllipseMark.class);
		types.put(HashMark.TYPE_STRING,	HashMark.class);
		types.put(CloudMark.TYPE_STRING, CloudMark.class);
		types.put(ScribbleMark.TYPE_STRING, ScribbleMark.class);
		types.put(ArrowMark.TYPE_STRING, ArrowMark.class);
		types.put(DoubleArrowMark.TYPE_STRING, DoubleArrowMark.class);
		types.put(HighlighterMark.TYPE_STRING, HighlighterMark.class);
		types.put(TextMark.TYPE_STRING, TextMark.class);
		types.put(MarkupRFIAttachment.TYPE_STRING, MarkupRFIAttachment.class);
		types.put(MarkupPunchAttachment.TYPE_STRING, MarkupPunchAttachment.class);
		types.put(PinMark.TYPE_STRING, PinMark.class);
		types.put(MarkupDrawingAttachment.TYPE_STRING,	MarkupDrawingAttachment.class);
		types.put(MarkupDocumentAttachment.TYPE_STRING,	MarkupDocumentAttachment.class);
		types.put(MarkupSubmittalAttachment.TYPE_STRING, MarkupSubmittalAttachment.class);
	}

	@Override
	public void init(JavaType baseType) {
		mBaseType = baseType;
	}

	@Override
	public String idFromValue(Object value) {
		// A null value throws NullPointerException from getClass().
		return idFromValueAndType(value, value.getClass());
	}

	@Override
	public String idFromBaseType() {
		// Passes a null value, so this always yields null.
		return idFromValueAndType(null, mBaseType.getRawClass());
	}

	@Override
	public JsonTypeInfo.Id getMechanism() {
		return JsonTypeInfo.Id.CUSTOM;
	}

	@Override
	public String idFromValueAndType(Object value, Class<?> suggestedType) {
		if (value instanceof GenericMark) {
			return ((GenericMark) value).getTypeString();
		} else {
			return null;
		}
	}

	@Override
	public JavaType typeFromId(String id) {
		// Unknown ids, including null, resolve to UnsupportedMark.
		if (types.containsKey(id)) {
			return typeFromClass(types.get(id));
		} else {
			return typeFromClass(UnsupportedMark.class);
		}
	}
	
	@Override
	public JavaType typeFromId(DatabindContext context, String id) {
		if (types.containsKey(id)) {
			return typeFromClass(types.get(id));
		} else {
			return typeFromClass(UnsupportedMark.class);
		}
	}

	/**
	 * Builds the JavaType for klass as a specialization of the base type given to init.
	 */
	public JavaType typeFromClass(Class klass) {
		return TypeFactory.defaultInstance().constructSpecializedType(mBaseType, klass);
	}
}
