/*
 * An attachment that points at a punch list item by its item id. It is listed with the punch list
 * icon and an empty subtitle, opens the item through the listener, and reports its kind as
 * PunchItem.
 */
package com.norlalor.mobilelibrary.core.data;

import android.os.Bundle;

import com.fasterxml.jackson.core.type.TypeReference;
import com.norlalor.mobilelibrary.R;
import com.norlalor.mobilelibrary.listeners.OnToolRequestedListener;

public class MarkupPunchAttachment extends MarkupAttachment {

    public static final String TYPE_STRING = "PunchItem";

    public MarkupPunchAttachment() {

    }

    public MarkupPunchAttachment(MarkupPunchAttachment punch) {
        super(punch);
    }

    public TypeReference getType() {
        // The anonymous subclass keeps the concrete type for Jackson to read from the generic
        // superclass.
        return new TypeReference<MarkupPunchAttachment>() {
        };
    }

    @Override
    public String getListSubtitle() {
        return "";
    }

    @Override
    public Bundle getListableData() {
        Bundle toReturn = new Bundle();
        Bundle punch = new Bundle();
        // Yields {punchlistItem: {id: "<item id>"}}; for example, item id 5 gives "5".
        punch.putString("id", String.valueOf(super.getItemId()));
        toReturn.putBundle("punchlistItem", punch);
        return toReturn;
    }

    @Override
    public int getIcon() {
        return R.drawable.punchlist;
    }

    @Override
    public void onDetailsPressed(OnToolRequestedListener onToolRequestedListener) {
        onToolRequestedListener.onDisplayPunchRequested(getItemId());
    }

    @Override
    public String getTypeString() {
        return TYPE_STRING;
    }

    @Override
    public MarkupPunchAttachment clone() {
        return new MarkupPunchAttachment(this);
    }
}
