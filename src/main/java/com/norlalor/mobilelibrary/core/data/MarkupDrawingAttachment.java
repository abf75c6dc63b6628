/*
 * An attachment that points at a drawing by its item id. Its details open the drawing through the
 * listener; it cannot be deleted, offers no list data, and reports its kind as Drawing.
 */
package com.norlalor.mobilelibrary.core.data;

import android.os.Bundle;

import com.fasterxml.jackson.core.type.TypeReference;
import com.norlalor.mobilelibrary.listeners.OnToolRequestedListener;

public class MarkupDrawingAttachment extends MarkupAttachment {

    public static final String TYPE_STRING = "Drawing";

    public MarkupDrawingAttachment() {

    }
    public MarkupDrawingAttachment(MarkupDrawingAttachment drawing) {
        super(drawing);
    }

    public TypeReference getType() {
        // The anonymous subclass keeps the concrete type for Jackson to read from the generic
        // superclass.
        return new TypeReference<MarkupDrawingAttachment>(){};
    }

    @Override
    public String getListSubtitle() {
        return "";
    }

    @Override
    public Bundle getListableData() {
        // Returns null, whereas the other attachment kinds here build a Bundle.
        return null;
    }


    @Override
    public String getTypeString() {
        return TYPE_STRING;
    }

    @Override
    public void onDetailsPressed(OnToolRequestedListener onToolRequestedListener) {
        onToolRequestedListener.onDisplayDrawingRequested(getItemId());
    }

    @Override
    public boolean isDeletable() {
        return false;
    }

    @Override
    public MarkupDrawingAttachment clone() {
        return new MarkupDrawingAttachment(this);
    }


}
