/*
 * Shows a project's drawings as a list on top of GenericListFragment and asks the host activity to
 * open a DrawingPagerFragment for a chosen item. The ListDrawingsAdapter is created in onAttach
 * from the fragment state and is handed to the pager, so selecting an item first copies the state,
 * including any search text, and cancels the adapter's tasks. The empty view gets a clickable
 * prompt that opens a SurveyDialog as a child fragment, and that dialog is dismissed when state is
 * saved. release cancels the adapter's tasks and clears the adapter, the callback and the options.
 */
package com.calveria.fragments.drawings;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calveria.activities.R;
import com.calveria.adapters.ListDrawingsAdapter;
import com.calveria.fragments.SurveyDialog;
import com.norlalor.mobilelibrary.fragments.GenericListFragment;
import com.norlalor.mobilelibrary.listeners.OnFullscreenRequestedListener;
import com.norlalor.mobilelibrary.services.Tag;
import com.norlalor.mobilelibrary.util.TrackerHelper;

import java.util.LinkedList;

/**
 * The fragment that is used to display the Drawings in list mode.
 * This extends GenericListFragment.
 */
public class ListDrawingsFragment extends GenericListFragment {

    private ListDrawingsAdapter mAdapter;
    private OnFullscreenRequestedListener drawingSelectedCallback;
    /**
     * Filled in onCreate with three fixed names followed by the localized "don't need" string, and
     * passed to each new SurveyDialog; null after release.
     */
    LinkedList<String> surveyOptions = new LinkedList<String>();

    @Override
    protected boolean isAware(Tag tag) {
        return false;
    }

    @Override
    public boolean isPickFirst() { return false; }

    /**
     * This method creates a new ListDrawingsFragment and places the Bundle in its "state" Bundle value.
     *
     * @param bundle Bundle holding the state for the new fragment.
     * @return a new ListDrawingsFragment instance
     */
    public static ListDrawingsFragment newInstance(Bundle bundle) {
        ListDrawingsFragment fragment = new ListDrawingsFragment();
        fragment.putState(bundle);
        return fragment;
    }

    @Override
    public void onRefresh(){
        super.onRefresh();
        TrackerHelper.sendEvent(getActivity(), "Tools", "DrawingLog", "RefreshThumbs", 0L);
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        // Uses the same "survey" tag as openSurvey. The dialog's options are not kept in saved
        // state, so a restored dialog would show an empty list; dismissing while allowing state
        // loss prevents that, since state is already being saved.
        SurveyDialog dialog = (SurveyDialog)getChildFragmentManager().findFragmentByTag("survey");
        if(dialog != null) {
            dialog.setTargetFragment(null, 0);
            dialog.dismissAllowingStateLoss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        surveyOptions.add("DropBox");
        surveyOptions.add("Sharefile");
        surveyOptions.add("Box.net");
        surveyOptions.add(getString(R.string.i_dont_need));
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Hides the inherited empty icon; the survey prompt is appended to the same empty layout
        // after whatever it already holds.
        view.findViewById(R.id.emptyIcon).setVisibility(View.GONE);

        LinearLayout emptyLayout = (LinearLayout)view.findViewById(R.id.emptyLayout);

        TextView survey = new TextView(container.getContext());
        survey.setText(R.string.want_to_upload);
        survey.setTextColor(getResources().getColor(R.color.norlalorBlue));
        survey.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        survey.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

        survey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSurvey();
            }
        });

        emptyLayout.addView(survey);

        return view;
    }

    private void openSurvey(){
        FragmentManager fm = getChildFragmentManager();

        // If a survey dialog is already under the tag, that same instance is dismissed and shown
        // again rather than a second one being added.
        SurveyDialog dialog = (SurveyDialog)fm.findFragmentByTag("survey");
        if(dialog == null){
            dialog = SurveyDialog.newInstance(surveyOptions);
        }else{
            dialog.dismiss();
        }
        dialog.show(fm, "survey");
    }

    @Override
    public void onResume(){
        super.onResume();
        View view = getView();
        // Puts the query back into the search bar while the adapter is still searching; the layout
        // may have no search field, hence the null check.
        if(mAdapter != null && mAdapter.isSearching() && view != null){
            EditText searchbar = (EditText)view.findViewById(R.id.search);
            if(searchbar != null){
                searchbar.setText(mAdapter.getSearchQuery());
            }
        }
    }

    @Override
    public void onStop(){
        super.onStop();

        // Background work is cancelled every time the fragment stops.
        cancelTasks();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            drawingSelectedCallback = (OnFullscreenRequestedListener) activity;
        } catch (ClassCastException cce) {
            throw new ClassCastException(activity.toString() + " must implement OnFullscreenRequestedListener");
        }

        // Built here because it needs the activity; getState() must already hold the bundle that
        // newInstance stored.
        mAdapter = new ListDrawingsAdapter(activity, getState(), this);
    }

    @Override
    protected void release() {
        super.release();

        if(mAdapter != null){
            mAdapter.cancelTasks();
        }

        mAdapter = null;
        drawingSelectedCallback = null;
        surveyOptions = null;
    }

    @Override
    public ListDrawingsAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public int getListLayoutId() {
        return R.layout.list_drawings;
    }

    @Override
    public int getListViewId() {
        return R.id.Gallery;
    }

    @Override
    public void selectItem(int pos) {
        // updateState first copies the adapter's search text into the state, so the copy given to
        // the pager carries it.
        updateState();
        // A copy, so keys the pager adds or changes do not alter this fragment's own state.
        Bundle new_state = new Bundle(getState());

        mAdapter.cancelTasks();
        // The pager gets this same adapter instance, and the item id at pos marks the drawing to
        // open.
        drawingSelectedCallback.onFullscreenRequested(DrawingPagerFragment.newInstance(new_state, getAdapter().getItemId(pos), getAdapter()));
    }

    @Override
    public void updateState() {
        ListDrawingsAdapter adapter = getAdapter();
        // Only acts when the adapter's state has a "searching" key; a search for "pump" stores
        // "pump" under "adapterSearching", and otherwise any earlier value is kept.
        if(adapter != null && adapter.getState().containsKey("searching")) {
            getState().putString("adapterSearching", adapter.getState().getString("searching"));
        }
    }
}
