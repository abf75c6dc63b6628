/*
 * Maps one project from the server's JSON through Jackson, and offers its id, its name for
 * display, and the name alone as the text that is searched.
 */
package com.calveria.data;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.norlalor.mobilelibrary.core.data.GenericJSONItem;
import com.norlalor.mobilelibrary.util.BundleHelper;

/**
 * A project as the server lists it: {"id":..,"name":..}.
 */
public class Project extends GenericJSONItem {

    @JsonProperty("id")
    private String id;
    @JsonProperty("name")
    private String name;

    public Project() {
    }

    @Override
    protected long getInvalidationTime() {
        return BundleHelper.DEFAULT_INVALIDATION_TIME;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        // The id is kept as text, as the server sends it, unlike Drawing's numeric drawing_id.
        this.id = id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String[] getSearchableAttributes() {
        return new String[]{name};
    }
}
