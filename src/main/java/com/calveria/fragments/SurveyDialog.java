/*
 * Shows an untitled dialog that lists the given option strings. Tapping an option sends a tracking
 * event labelled with that option, shows a thanks toast and closes the dialog. The options are
 * held only in the adapter that newInstance builds, so the list is filled only when the fragment
 * was made through newInstance, and onDestroy drops the adapter.
 */
package com.calveria.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.calveria.activities.R;
import com.calveria.adapters.SurveyAdapter;
import com.norlalor.mobilelibrary.util.TrackerHelper;

import java.util.LinkedList;

public class SurveyDialog extends DialogFragment {

    /**
     * Null when the fragment was not built by newInstance, or after onDestroy; onCreateView then
     * inflates the layout but leaves the list empty and without a click handler.
     */
    SurveyAdapter adapter;

    public static SurveyDialog newInstance(LinkedList<String> data){
        SurveyDialog fragment = new SurveyDialog();

        fragment.adapter = new SurveyAdapter(data);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A window feature has to be requested before the dialog gets its content, which happens
        // later when the fragment attaches its view, so it is done here on the new dialog.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.list_border);

        return dialog;
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.survey_dialog, container, false);

        if(adapter != null){
            ListView list = (ListView)fragmentView.findViewById(R.id.surveyOptions);
            list.setAdapter(adapter);

            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // position indexes the adapter, so the option text at that row becomes the
                    // event label, with value 0.
                    TrackerHelper.sendEvent(getActivity(), "Survey", "MobileUpload", adapter.getItem(position), 0L);

                    Activity activity = getActivity();

                    // getActivity() is null once the fragment is detached; the toast is skipped
                    // then, but the dialog is still dismissed.
                    if(activity != null)
                        Toast.makeText(activity, R.string.thanks_feedback, Toast.LENGTH_SHORT).show();
                    SurveyDialog.this.dismiss();
                }
            });
        }

        return fragmentView;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        adapter = null;
    }
}
