/*
 * Contract for running and clearing a search, reading its query and state, and resetting items.
 */
package com.norlalor.mobilelibrary.interfaces;

public interface Searcher {
    void showSearchResults(String query);

    void clearSearch();

    CharSequence getSearchQuery();

    boolean isSearching();

    void resetItems();
}
