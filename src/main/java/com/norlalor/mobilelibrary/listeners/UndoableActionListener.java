package com.norlalor.mobilelibrary.listeners;

/**
 * Callbacks for announcing an undoable action and cancelling the most recent one.
 */
public interface UndoableActionListener {
    public void undoableActionBeingTaken();
    public void cancelLastUndoableAction();
}
