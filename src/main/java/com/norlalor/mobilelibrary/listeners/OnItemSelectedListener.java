/*
 * Selection callbacks for an item chosen with its state and fragment and for an empty result, plus
 * a pick-first flag query.
 */
package com.norlalor.mobilelibrary.listeners;

import android.os.Bundle;

import com.norlalor.mobilelibrary.fragments.GenericViewFragment;

public interface OnItemSelectedListener {
    void onItemSelected(Bundle state, GenericViewFragment callback);
    boolean isPickFirst();
    void onEmpty();
}
