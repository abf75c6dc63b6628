/*
 * An attachment that points at a submittal by its item id. It is listed with the submittals icon
 * and an empty subtitle, opens the submittal through the listener, and reports its kind as
 * SubmittalLog.
 */
package com.norlalor.mobilelibrary.core.data;

import android.os.Bundle;

import com.fasterxml.jackson.core.type.TypeReference;
import com.norlalor.mobilelibrary.R;
import com.norlalor.mobilelibrary.listeners.OnToolRequestedListener;

public class MarkupSubmittalAttachment extends MarkupAttachment {

    public static final String TYPE_STRING = "SubmittalLog";

    public MarkupSubmittalAttachment() {

    }

    public MarkupSubmittalAttachment(MarkupSubmittalAttachment submittal) {
        super(submittal);
    }

    public TypeReference getType() {
        // The anonymous subclass keeps the concrete type for Jackson to read from the generic
        // superclass.
        return new TypeReference<MarkupSubmittalAttachment>() {
        };
    }

    @Override
    public String getListSubtitle() {
        return "";
    }

    @Override
    public Bundle getListableData() {
        Bundle toReturn = new Bundle();
        Bundle submittal = new Bundle();
        // Yields {submittal: {id: "<item id>"}}; for example, item id 3 gives "3".
        submittal.putString("id", String.valueOf(super.getItemId()));
        toReturn.putBundle("submittal", submittal);
        return toReturn;
    }

    @Override
    public void onDetailsPressed(OnToolRequestedListener onToolRequestedListener) {
        onToolRequestedListener.onDisplaySubmittalRequested(getItemId());
    }

    @Override
    public String getTypeString() {
        return TYPE_STRING;
    }

    @Override
    public MarkupSubmittalAttachment clone() {
        return new MarkupSubmittalAttachment(this);
    }

    @Override
    public int getIcon() {
        return R.drawable.submittals;
    }
}
