package com.norlalor.mobilelibrary.util.markup;

import android.os.Bundle;
import android.util.Log;

import com.norlalor.mobilelibrary.core.data.MarkupData;
import com.norlalor.mobilelibrary.util.BundleHelper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Stack;

/**
 * Holds snapshots of markup state for undo and redo. Any new push discards the redo history.
 */
public class UndoStack {

	/**
	 * Stack of previously issued states, from oldest to newest (newest is at the top of the stack).
	 */
	private final Stack<MarkupData> undoStack;

	/**
	 * Stack of previously removed undo states, from newest to oldest (oldest state is at the top of the stack).
	 */
	private final Stack<MarkupData> redoStack;

	/**
	 * Creates an empty undo stack.
	 */
	public UndoStack() {
		this.undoStack = new Stack<MarkupData>();
		this.redoStack = new Stack<MarkupData>();
	}

	/**
	 * Is there an undo operation defined?
	 * 
	 * @return true, if there is a previous data set (a marks list) available.
	 */
	public boolean canUndo() {
		return !this.undoStack.isEmpty();
	}

	/**
	 * Is there a redo operation defined?
	 * 
	 * @return true, if there is a later data set (a marks list) available.
	 */
	public boolean canRedo() {
		return !this.redoStack.isEmpty();
	}

	/**
	 * Pop the undo marks up iff there is one, if not, return null otherwise the
	 * resulting state.
	 * 
	 * @param input
	 *            the current data, which is kept for redo.
	 * @return the resulting data set.
	 */
	public MarkupData popUndo(MarkupData input) {
		if (!canUndo()) {
			return null;
		} else {
			Log.v("UndoStack", "PopUndo");

			// push the current states onto the redo stack
			MarkupData data = undoStack.pop();
			// The input is stored as given, not cloned, unlike in push.
			redoStack.push(input);
			return data;
		}
	}

	/**
	 * Pop the redo marks up iff there is one, if not, return null otherwise the
	 * resulting state.
	 * 
	 * @param input
	 *            the current data, which is kept for undo.
	 * @return the resulting data set.
	 */
	public MarkupData popRedo(MarkupData input) {
		if (!canRedo()) {
			// nothing to redo
			return null;
		} else {
			Log.v("UndoStack", "PopRedo");

			// push the current states onto the undo stack
			MarkupData data = redoStack.pop();
			undoStack.push(input);
			return data;
		}
	}

	/**
	 * Push a copy of the given state onto the undo stack and clear the redo stack.
	 * 
	 * @param toPush the state to push
	 */
	public void push(MarkupData toPush) {
		// Cloned so later edits to the caller's state do not alter the snapshot.
		this.undoStack.push(toPush.clone());
		// Past 50 entries, drop every other entry between index 10 and 50.
		if (undoStack.size() > 50) {
			LinkedHashSet<MarkupData> preserve = new LinkedHashSet<MarkupData>();
			preserve.addAll(undoStack);
			for (int i = 10; i < 50; i += 2) {
				preserve.remove(undoStack.get(i));
			}
			undoStack.clear();
			undoStack.addAll(preserve);
		}
		// A new action makes the redo states unreachable.
		this.redoStack.clear();
	}

	/**
	 * Clears this undo stack.
	 */
	public void clear() {
		Log.v("UndoStack", "Cleared");

		this.undoStack.clear();
		this.redoStack.clear();
	}

	/**
	 * Cancel the action that was just performed...
	 */
	public void cancelLast()
	{
		// Forget the most recently pushed undo state.
		Log.v("UndoStack", "Last Canceled");
		if (!this.undoStack.empty())
		{
			// Only the undo stack changes; redo is left as it is.
			this.undoStack.pop();
		}
	}

	/**
	 * Replaces the undo and redo stacks with those stored in the given bundle.
	 * @param state previously unpacked state.
	 */
	public void fromBundle(Bundle state) {
        if (state != null) {
			if (state.containsKey("undoStack")) {
				this.undoStack.clear();
				// Pushed in list order, which matches serialize's bottom-to-top iteration, so the
				// top is restored. A missing key leaves that stack as it was.
				for (MarkupData md : deserialize(state.getStringArrayList("undoStack"))) {
					this.undoStack.push(md);
				}
			}
			if (state.containsKey("redoStack")) {
				this.redoStack.clear();
				for (MarkupData md : deserialize(state.getStringArrayList("redoStack"))) {
					this.redoStack.push(md);
				}
			}
        }
	}

	/**
	 * Writes the given stack to a bundle.
	 * @return a structure that contains the stack data.
	 */
	public Bundle toBundle() {
		Bundle target = new Bundle();
		target.putStringArrayList("undoStack", serialize(this.undoStack));
		target.putStringArrayList("redoStack", serialize(this.redoStack));
		return target;
	}

	private static ArrayList<String> serialize(Stack<MarkupData> datum) {
		ArrayList<String> result = new ArrayList<String>(datum.size());
		if (datum != null) {
			for(MarkupData data : datum) {
				result.add(BundleHelper.writeValueAsJSON(data));
			}
		}
		return result;
	}

	private static ArrayList<MarkupData> deserialize(ArrayList<String> datum) {
		ArrayList<MarkupData> result = new ArrayList<MarkupData>(datum.size());
		if (datum != null) {
			for(String data : datum) {
				result.add(BundleHelper.readValue(data, MarkupData.class));
			}
		}
		return result;
	}

}
