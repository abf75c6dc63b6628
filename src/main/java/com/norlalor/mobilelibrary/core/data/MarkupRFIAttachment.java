/*
 * An attachment that points at an RFI by its item id. It is listed with the RFI icon and an empty
 * subtitle, opens the RFI through the listener, and reports its kind as Rfi.
 */
package com.norlalor.mobilelibrary.core.data;

import android.os.Bundle;

import com.fasterxml.jackson.core.type.TypeReference;
import com.norlalor.mobilelibrary.R;
import com.norlalor.mobilelibrary.listeners.OnToolRequestedListener;

public class MarkupRFIAttachment extends MarkupAttachment {

    public static final String TYPE_STRING = "Rfi";

    public MarkupRFIAttachment() {

    }

    public MarkupRFIAttachment(MarkupRFIAttachment rfi) {
        super(rfi);
    }

    public TypeReference getType() {
        // The anonymous subclass keeps the concrete type for Jackson to read from the generic
        // superclass.
        return new TypeReference<MarkupRFIAttachment>() {
        };
    }

    @Override
    public String getListSubtitle() {
        return "";
    }

    @Override
    public int getIcon() {
        return R.drawable.rfis;
    }

    @Override
    public Bundle getListableData() {
        Bundle toReturn = new Bundle();
        Bundle rfi = new Bundle();
        // Yields {rfi: {id: "<item id>"}}; for example, item id 9 gives "9".
        rfi.putString("id", String.valueOf(super.getItemId()));
        toReturn.putBundle("rfi", rfi);
        return toReturn;
    }

    @Override
    public void onDetailsPressed(OnToolRequestedListener onToolRequestedListener) {
        onToolRequestedListener.onDisplayRFIRequested(getItemId());
    }

    @Override
    public String getTypeString() {
        return TYPE_STRING;
    }

    @Override
    public MarkupRFIAttachment clone() {
        return new MarkupRFIAttachment(this);
    }


}
