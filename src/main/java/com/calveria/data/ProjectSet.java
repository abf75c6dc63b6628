package com.calveria.data;

import android.os.Bundle;

import com.calveria.util.URLHelper;
import com.norlalor.mobilelibrary.core.data.GenericJSONItemList;

/**
 * The user's projects, fetched as a bare JSON array.
 */
public class ProjectSet extends GenericJSONItemList<Project> {

    public ProjectSet() {
    }

    @Override
    public String getURI(Bundle state) {
        return URLHelper.base() + "projects";
    }
}
