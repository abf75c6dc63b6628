/*
 * Yes/cancel confirmation dialog for deleting one item. newInstance stores the name and id as
 * fragment arguments, and onCreateDialog reads them back and builds an AlertDialog. Yes hands both
 * values to the target fragment as an OnDeleteListener, then dismisses. Callers must call
 * setTargetFragment before showing; with no target, Yes only dismisses.
 */
package com.norlalor.mobilelibrary.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.norlalor.mobilelibrary.R;

public class DeleteItemDialogFragment extends DialogFragment {

    private Dialog dialog;
    private String name;
    private String id;

    public interface OnDeleteListener {
        void deleteItem(String name, String id);
    }

    /**
     * Arguments rather than fields carry the values, so they survive the system recreating the
     * fragment.
     */
    public static DeleteItemDialogFragment newInstance(String name, String id) {
        DeleteItemDialogFragment f = new DeleteItemDialogFragment();

        Bundle args = new Bundle();
        args.putString("name", name);
        args.putString("id", id);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the target reference so the destroyed dialog no longer holds the other fragment.
        setTargetFragment(null, 0);
        dialog = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        name = getArguments().getString("name");
        id = getArguments().getString("id");
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.delete_question))
                .setMessage(getString(R.string.delete_are_you_sure))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            OnDeleteListener target = (OnDeleteListener) getTargetFragment();
                            if (target != null)
                                target.deleteItem(name, id);
                        } catch (ClassCastException e) {
                            // Casting null never throws, so the target here is non-null but of the
                            // wrong type, and the rethrow names it.
                            throw new ClassCastException(getTargetFragment().toString() + " must implement OnDeleteListener");
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        dialog = alert.create();
        return dialog;
    }
}
