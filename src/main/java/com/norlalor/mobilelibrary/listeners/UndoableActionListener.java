package com.norlalor.mobilelibrary.listeners;

/**
 * Callbacks for announcing an undoable action and cancelling the most recent one, and for saving
 * the layer once a change is made.
 */
public interface UndoableActionListener {
    public void undoableActionBeingTaken();
    public void cancelLastUndoableAction();
    public void savePersonalLayer();
}
