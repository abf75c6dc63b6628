/*
 * Holds a link, serialized as type and item_id, from a markup to another item. isValid accepts
 * only the exact type string checked, and a details press hands the parsed id to the listener's
 * drawing-display request.
 */
package com.norlalor.mobilelibrary.util.markup;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.norlalor.mobilelibrary.listeners.OnToolRequestedListener;

/**
 * Link from a markup to other content. Currently only links to drawings are valid.
 **/
public class MarkupLink {
    @JsonProperty("type")
    protected String type;

    @JsonProperty("item_id")
    protected String id;

    public MarkupLink() {
    }

    public MarkupLink(String type, String id) {
        this.type = type;
        this.id = id;
    }

    @JsonIgnore
    public boolean isValid() {
        return type != null && type.equals("Drawing");
    }

    public void onDetailsPressed(OnToolRequestedListener l) {
        l.onDisplayDrawingRequested(getItemId());
    }

    public int getItemId() {
        // parseInt throws NumberFormatException when id is null or not a decimal integer.
        return Integer.parseInt(id);
    }

    @Override
    public MarkupLink clone() {
        return new MarkupLink(type, id);
    }

}
