/*
 * Query for whether a view fragment is visible.
 */
package com.norlalor.mobilelibrary.listeners;

public interface OnViewFragmentListener {
    boolean isViewFragmentVisible();
}
