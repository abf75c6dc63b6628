/*
 * Lists the drawings last viewed in a project, read from a cache file keyed by the project id in
 * the state bundle. Tapping one passes its item id to the host activity and closes the dialog. The
 * adapter is built in onAttach, before onCreateView uses it, and release clears the adapter and
 * the listener.
 */
package com.calveria.fragments.drawings;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calveria.activities.R;
import com.calveria.adapters.LastViewedDrawingAdapter;
import com.calveria.data.Drawing;
import com.calveria.data.DrawingSet;
import com.calveria.listeners.OnLastViewedRequested;
import com.norlalor.mobilelibrary.fragments.GenericDialogFragment;
import com.norlalor.mobilelibrary.util.BundleHelper;
import com.norlalor.mobilelibrary.util.CacheMachine;

public class LastViewedFragment extends GenericDialogFragment {

    LastViewedDrawingAdapter adapter;
    OnLastViewedRequested lastViewedRequested;

    public static LastViewedFragment newInstance(Bundle bundle){
        LastViewedFragment fragment = new LastViewedFragment();

        fragment.putState(bundle);

        return fragment;
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);

        try {
            lastViewedRequested = (OnLastViewedRequested)activity;

        } catch (ClassCastException cce) {
            // Rethrows with a message naming the activity, so a host that lacks
            // OnLastViewedRequested fails at attach time.
            throw new ClassCastException(activity.toString() + ", needs to implement listener");
        }

        //Get cached item list
        CacheMachine cache = new CacheMachine(activity.getCacheDir().getAbsolutePath(), "lastViewedDrawings" + getState().getString("projectId"));

        // The cache name ends with the project id: "7" gives lastViewedDrawings7 in the app cache
        // directory, and a missing projectId gives lastViewedDrawingsnull.
        DrawingSet lastviewed = null;
        String contents = cache.contents();

        //Grab cached items
        if(contents != null && contents.length() > 0){
            // Parses the JSON as a DrawingSet collection of Drawing elements; a missing or empty
            // cache skips parsing.
            lastviewed = (DrawingSet) BundleHelper.readValue(contents, BundleHelper.getTypeFactory().constructCollectionType(DrawingSet.class, Drawing.class));
        }

        // Falls back to an empty set, so the adapter is never given null and the list just shows
        // nothing.
        if(lastviewed == null){
            lastviewed = new DrawingSet();
        }

        adapter = new LastViewedDrawingAdapter(lastviewed);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.lastviewed, container, false);

        ListView listview = (ListView)rootView.findViewById(R.id.list);
        listview.setAdapter(adapter);

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(lastViewedRequested != null) {
                    // The host receives the adapter's item id for the tapped row; once release has
                    // cleared the listener, a tap does nothing and the dialog stays open.
                    lastViewedRequested.lastViewedDrawing(adapter.getItemId(position));
                    dismiss();
                }
            }
        });

        return rootView;
    }

    @Override
    public void release(){
        super.release();
        adapter = null;
        lastViewedRequested = null;
    }
}
