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

	private static HashMap<String, Class> types = new HashMap<String, Class>();

	private JavaType mBaseType;

	static {
		types.put("Rectangle", RectangleMark.class);
		types.put("Line", LineMark.class);
		types.put("Freehand", FreehandMark.class);
		types.put("Ellipse", EllipseMark.class);
		types.put(HashMark.TYPE_STRING,	HashMark.class);
		types.put("Cloud", CloudMark.class);
		types.put("Scribble", ScribbleMark.class);
		types.put("Arrow", ArrowMark.class);
		types.put("DoubleArrow", DoubleArrowMark.class);
		types.put(HighlighterMark.TYPE_STRING, HighlighterMark.class);
		types.put("Text", TextMark.class);
		types.put("Rfi", MarkupRFIAttachment.class);
		types.put("PunchItem", MarkupPunchAttachment.class);
		types.put("Pin", PinMark.class);
		types.put("Drawing",	MarkupDrawingAttachment.class);
		types.put("FolderFile",	MarkupDocumentAttachment.class);
		types.put("SubmittalLog", MarkupSubmittalAttachment.class);
	}

	@Override
	public void init(JavaType baseType) {
		mBaseType = baseType;
	}

	@Override
	public String idFromValue(Object value) {
		return idFromValueAndType(value, value.getClass());
	}

	@Override
	public String idFromBaseType() {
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

	public JavaType typeFromClass(Class klass) {
		return TypeFactory.defaultInstance().constructSpecializedType(mBaseType, klass);
	}
}
