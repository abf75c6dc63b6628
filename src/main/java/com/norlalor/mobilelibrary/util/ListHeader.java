/*
 * A Nameable that carries only a name, which can be changed, and has empty detail text.
 */
package com.norlalor.mobilelibrary.util;

import com.norlalor.mobilelibrary.core.data.interfaces.Nameable;

public class ListHeader implements Nameable {

    private String name;

    public ListHeader(String new_name) {
        name = new_name;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String getNameDetails() {
        // Returns an empty string rather than null, since a header has no details.
        return "";
    }

    @Override
    public void setName(String new_name) {
        this.name = new_name;
    }
}
