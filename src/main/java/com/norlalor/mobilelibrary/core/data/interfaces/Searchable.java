package com.norlalor.mobilelibrary.core.data.interfaces;

// Searchable is an interface for an Object that can be matched against a search string
public interface Searchable {

    String getSearchString();

    /**
     * Lists the attributes a search may match, alongside the single search string above.
     */
    String[] getSearchableAttributes();

}
