/*
 * Callback set a markup client implements: marks report new marks, tool and selection changes,
 * prompts, button presses and saves through it. They also read from it the current scale, canvas
 * matrix, tool-request listener, and the personal and selectable mark collections.
 */
package com.norlalor.mobilelibrary.util.markup;

import android.graphics.Matrix;

import com.norlalor.mobilelibrary.listeners.OnToolRequestedListener;

import java.util.Collection;

//client callback
public interface MarkupInteractionListener {
    void addMark(GenericMark m);
    void setCurrentTool(GenericMark generic);
    void switchToSelection();
    void setSelectedMark(GenericMark generic);
    void openPromptFor(GenericMark generic);
    void initializeMark(GenericMark generic);
    void clearCurrentTool();
    void clearSelection();
    void savePersonalLayer();
    void onButtonPressed(int buttonType, GenericMark currentMark);
    float getScaleFactor();
    Matrix getCanvasMatrix();
    OnToolRequestedListener getToolRequestedListener();
    Collection<? extends GenericMark> getPersonalMarks();
    Collection<? extends GenericMark> getSelectableMarks();
}
