package com.calveria.data;

import android.os.Bundle;

import com.calveria.util.URLHelper;
import com.norlalor.mobilelibrary.core.data.GenericJSONItemList;

/**
 * The drawings of the project in state "projectId", fetched as a bare JSON array.
 */
public class DrawingSet extends GenericJSONItemList<Drawing> {

    public DrawingSet() {
    }

    @Override
    public String getURI(Bundle state) {
        return URLHelper.base() + "projects/" + state.getString("projectId") + "/drawings";
    }
}
