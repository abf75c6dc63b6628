/*
 * Dialog that asks the user for text, one line by default or several if enabled, and hands it to a
 * listener. Its title comes from the "promptTitle" state key. The text in progress is kept under
 * "pendingCategory", so it survives recreation and newInstance can seed it. Submitting through the
 * keyboard action or the done button calls the target and dismisses. Cancel dismisses without
 * calling the target and clears the draw view's current tool if one was given. Every dismissal or
 * cancellation also hides the soft keyboard.
 */
package com.norlalor.mobilelibrary.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.norlalor.mobilelibrary.R;
import com.norlalor.mobilelibrary.util.DisplayHelper;
import com.norlalor.mobilelibrary.util.ToastHelper;
import com.norlalor.mobilelibrary.views.DrawView;

/**
 * This will prompt the user for a string value.
 */
public class PromptFragment extends GenericDialogFragment {
	private EditText editBox;
	private boolean multi_line;
	/**
	 * Receives the entered text; when null, submitting only closes the dialog.
	 */
	private PromptSubmittedListener target;
	/**
	 * Set only by the four-argument newInstance; cancel clears its current tool.
	 */
	private DrawView mDrawView;
	
	public interface PromptSubmittedListener {
		void onPromptSubmitted(String value);
	}
	
	/**
	 * 
	 * @param target
	 *            - the fragment to which to pass the result value in the
	 *            onPromptSubmitted() method.
	 */
	public void setTarget(PromptSubmittedListener target) {
		this.target = target;
	}

	/**
	 * Allow multi line text.
	 * @param multi_line
	 */
	public void setMultiLine(boolean multi_line) {
		this.multi_line = multi_line;
	}

	public static PromptFragment newInstance(Bundle state,
			PromptSubmittedListener target) {
		PromptFragment fraggle = new PromptFragment();
		fraggle.putState(state);
		fraggle.setTarget(target);
		return fraggle;
	}

    public static PromptFragment newInstance(Bundle state,
                                             DrawView drawView,
                                             PromptSubmittedListener target,
                                             String original) {
        PromptFragment fraggle = new PromptFragment();
        fraggle.putState(state);
        fraggle.setTarget(target);
        fraggle.setText(original);
        fraggle.mDrawView = drawView;
        return fraggle;
    }
    /**
     * Seeds the edit box's starting text through the state bundle; does nothing when that bundle
     * is null.
     */
    public void setText(String original) {
        if (state != null) {
            state.putString("pendingCategory", original);
        }
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stores the text currently typed so a recreated dialog shows it again.
		if (editBox != null && state != null) {
			state.putString("pendingCategory", editBox.getText().toString());
		}
		outState.putAll(state);
	}

	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Touches outside the dialog do not dismiss it.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
	
	@Override
	public boolean setBackButtonHandler() {
		return true;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Restored values overwrite the state, including any saved pendingCategory text.
		if (savedInstanceState != null && state != null) {
			state.putAll(savedInstanceState);
		}
        View view = inflater.inflate(R.layout.prompt_layout, container, false);
        TextView title = (TextView) view.findViewById(R.id.title);
        editBox = (EditText) view.findViewById(R.id.editBox);
        TextView done = (TextView) view.findViewById(R.id.done);
        TextView cancel = (TextView) view.findViewById(R.id.cancel);
        if (multi_line) {
        	// Adds the multi-line flag to the edit box's current input type bits.
        	editBox.setInputType(editBox.getInputType() + InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        }
		// Pending text is shown when present; a missing or null value leaves the box empty.
		if (state != null && state.containsKey("pendingCategory") 
				&& state.getString("pendingCategory") != null) {
			editBox.append(state.getString("pendingCategory"));
		}
        else {
            editBox.append("");
        }
        editBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Any IME action bit counts as submit, and unlike the done button, empty text is
				// passed to the target too; an action id of 0 is left unhandled.
				if ((actionId & EditorInfo.IME_MASK_ACTION) > 0) {
					if (target != null && v != null && null != v.getText()) {
						target.onPromptSubmitted(v.getText().toString());
					}
					DisplayHelper.hideSoftKeyboard(v);
					dismiss();
					handled = true;
				}
				return handled;
			}
		});
        if (state != null) {
        	// A missing promptTitle leaves the title empty.
        	title.setText(state.getString("promptTitle"));
        }
        done.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (target != null &&
						null != editBox.getText()) {
					// Empty text shows a toast and keeps the dialog open; this check runs only
					// when a target is set.
					if (editBox.getText().toString().isEmpty()) {
						ToastHelper.makeToast(getActivity(), R.string.enter_text);
						return;
					}
					target.onPromptSubmitted(editBox.getText().toString());
				}
				DisplayHelper.hideSoftKeyboard(editBox);
				dismiss();
			}
        	
        });
        cancel.setOnClickListener(new View.OnClickListener() {
        	
        	@Override
        	public void onClick(View v) {
                if(mDrawView != null) {
                    mDrawView.clearCurrentTool();
                }
        		DisplayHelper.hideSoftKeyboard(editBox);
        		dismiss();
        	}        	
        });
        
		return view;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// The keyboard is hidden on every dismissal path, including those that bypass the buttons.
		DisplayHelper.hideSoftKeyboard(editBox);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		DisplayHelper.hideSoftKeyboard(editBox);
	}
}
