/*
 * Callbacks that prompt, with a title, for editing a mark on a DrawView, and that signal a change
 * in layers.
 */
package com.norlalor.mobilelibrary.listeners;

import com.norlalor.mobilelibrary.util.markup.GenericMark;
import com.norlalor.mobilelibrary.views.DrawView;

public interface EditMarkPromptListener {
    void onPromptRequested(String title, final DrawView dv, final GenericMark mark);
    void layersChanged();
}
