/*
 * Pages through drawings full screen on top of GenericImagePagerFragment. It reuses the list's
 * ListDrawingsAdapter when one is passed in, and otherwise builds one from the saved state. Tags
 * are ignored, online and offline changes do nothing, and on resume an active search is shown
 * again.
 */
package com.calveria.fragments.drawings;

import android.app.Activity;
import android.os.Bundle;

import com.calveria.adapters.ListDrawingsAdapter;
import com.norlalor.mobilelibrary.fragments.GenericImagePagerFragment;
import com.norlalor.mobilelibrary.services.Tag;

public class DrawingPagerFragment extends GenericImagePagerFragment<ListDrawingsAdapter> {
    public static DrawingPagerFragment newInstance(Bundle new_state, long id, ListDrawingsAdapter adapter) {
        DrawingPagerFragment fragment = new DrawingPagerFragment();

        fragment.putState(new_state);
        // id is the adapter item id of the drawing to open first.
        fragment.setLastSelected(id);

        if(adapter != null)
            fragment.setAdapter(adapter);

        return fragment;
    }

    @Override
    protected boolean isAware(Tag tag) {
        return false;
    }

    @Override
    public void onResume(){
        super.onResume();
        // Reapplies the search results on resume, so the pager keeps the filtered set while the
        // adapter is searching.
        if(getListAdapter() != null && getListAdapter().isSearching()) {

            //reenforce search state on drawing pager
            getListAdapter().showSearchResults();
        }
    }

    @Override
    protected ListDrawingsAdapter getNewListAdapter(Activity activity, Bundle old_state) {
        return new ListDrawingsAdapter(activity, old_state, this);
    }

    @Override
    public void onlineMode() {}

    @Override
    public void offlineMode() {}
}
