/*
 * Two callbacks, one that hides an image view's details and one that shows them.
 */
package com.norlalor.mobilelibrary.listeners;

public interface OnNorlalorImageViewListener {
    void hideDetails();
    void showDetails();
}
