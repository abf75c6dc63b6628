package com.norlalor.mobilelibrary.core.data.interfaces;

// UIDable is an interface for an Object that has some type of UUID
public interface UIDable {

    /**
     * Read-only: unlike Idable, there is no setter for this identifier.
     */
    String getUID();

}
