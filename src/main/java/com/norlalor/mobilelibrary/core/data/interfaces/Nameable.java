package com.norlalor.mobilelibrary.core.data.interfaces;

// Nameable is an interface for an Object that has some type of instance name (like a project_id, etc.)
public interface Nameable {

    /**
     * Read and write the name; getNameDetails below reports on its state.
     */
    String getName();

    void setName(String name);

    // The getNameDetails is used to return some information about the object's name (for example if it's null)
    String getNameDetails();
}
