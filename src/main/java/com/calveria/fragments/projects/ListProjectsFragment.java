/*
 * Shows a list of projects and hands the chosen one back to the hosting activity. onAttach builds
 * the adapter and captures the activity as OnProjectSelectedListener, so both exist before the
 * base list fragment asks for them through getAdapter; release clears both. selectItem copies the
 * fragment's safe state, adds the chosen project's id and name, and passes that bundle to the
 * activity.
 */
package com.calveria.fragments.projects;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.calveria.activities.R;
import com.calveria.adapters.ListProjectsAdapter;
import com.calveria.data.Project;
import com.calveria.listeners.OnProjectSelectedListener;
import com.norlalor.mobilelibrary.adapters.GenericListAdapter;
import com.norlalor.mobilelibrary.fragments.GenericListFragment;
import com.norlalor.mobilelibrary.services.Tag;

public class ListProjectsFragment extends GenericListFragment {

    private ListProjectsAdapter mAdapter;
    private OnProjectSelectedListener mSelectedListener;

    /**
     * The state is stored through putState; onAttach reads it back with getState when it builds
     * the adapter.
     */
    public static ListProjectsFragment newInstance(Bundle state) {
        ListProjectsFragment fragment = new ListProjectsFragment();
        fragment.putState(state);

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Built here rather than in onCreate because it needs the activity; the fragment itself is
        // passed as the adapter's third argument.
        mAdapter = new ListProjectsAdapter(activity, getState(), this);

        // The host activity must implement OnProjectSelectedListener, or attaching fails with a
        // ClassCastException that names the activity.
        try {
            mSelectedListener = (OnProjectSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnProjectSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    protected void release() {
        super.release();

        mSelectedListener = null;
        mAdapter = null;
    }

    @Override
    protected boolean isAware(Tag tag) {
        return false;
    }

    @Override
    public GenericListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public boolean isPickFirst() {
        return false;
    }

    @Override
    public int getListLayoutId() {
        return R.layout.list_projects;
    }

    @Override
    public int getListViewId() {
        return R.id.projects_list;
    }

    @Override
    public void selectItem(int position) {
        // A null item is only logged, and nothing is sent to the activity.
        Project selected = mAdapter.getItem(position);
        if (selected == null) {
            Log.e("ListProjectsFragment", "Null item selected");

        } else {
            // A new bundle leaves the safe state untouched; its keys are copied first, so
            // projectId and projectName overwrite any earlier values under those keys.
            Bundle new_state = new Bundle();
            new_state.putAll(getSafeState());
            new_state.putString("projectId", selected.getId());
            new_state.putString("projectName", selected.getName());
            mSelectedListener.onProjectSelected(new_state);
        }
    }
}
