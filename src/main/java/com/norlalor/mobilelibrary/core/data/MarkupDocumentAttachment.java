/*
 * An attachment that points at a document through parent_id. It is listed with the document icon
 * and an empty subtitle, hands parent_id to the listener when its details are pressed, and reports
 * its kind as FolderFile.
 */
package com.norlalor.mobilelibrary.core.data;

import android.os.Bundle;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.norlalor.mobilelibrary.R;
import com.norlalor.mobilelibrary.listeners.OnToolRequestedListener;

public class MarkupDocumentAttachment extends MarkupAttachment {

    public static final String TYPE_STRING = "FolderFile";
    @JsonProperty("parent_id")
    int parent_id;


    public MarkupDocumentAttachment() {
    }

    public MarkupDocumentAttachment(MarkupDocumentAttachment document) {
        super(document);
        parent_id = document.parent_id;
    }

    public TypeReference getType() {
        // The anonymous subclass keeps the concrete type in its generic superclass, where Jackson
        // reads it.
        return new TypeReference<MarkupDocumentAttachment>() {
        };
    }

    @Override
    public String getListSubtitle() {
        return "";
    }

    @Override
    public Bundle getListableData() {
        Bundle toReturn = new Bundle();
        Bundle doc = new Bundle();
        // Yields {file: {id: "<parent_id>"}}; for example, parent_id 12 gives id "12".
        doc.putString("id", String.valueOf(parent_id));
        toReturn.putBundle("file", doc);
        return toReturn;
    }


    @Override
    public int getIcon() {
        return R.drawable.doc_icons;
    }

    @Override
    public void onDetailsPressed(OnToolRequestedListener onToolRequestedListener) {
        onToolRequestedListener.onDisplayDocumentRequested(parent_id);
    }

    @Override
    public String getTypeString() {
        return TYPE_STRING;
    }

    @Override
    public MarkupDocumentAttachment clone() {
        return new MarkupDocumentAttachment(this);
    }

    public void setParentId(String parent_id) {
        // Throws NumberFormatException for null or non-numeric text.
        this.parent_id = Integer.parseInt(parent_id);
    }

}
