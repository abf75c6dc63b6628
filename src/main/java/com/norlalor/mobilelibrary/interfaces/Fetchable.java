/*
 * Contract for items that fetch or refetch from a state Bundle into an ItemFetcher, list their
 * children, estimate their size, and cancel or check their tasks.
 */
package com.norlalor.mobilelibrary.interfaces;

import android.os.Bundle;

import java.util.Collection;

public interface Fetchable {
    void fetch(Bundle state, ItemFetcher fetchListener);

    int estimateSize();

    Collection<Fetchable> fetchChildren();

    void cancelTasks();

    void refetch(Bundle state, ItemFetcher fetchListener);

    boolean isTaskFinished();
}
