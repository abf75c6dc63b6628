package com.norlalor.mobilelibrary.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norlalor.mobilelibrary.R;
import com.norlalor.mobilelibrary.views.EmptyView;

/**
 * A page with nothing to show: the empty view with its "no items" text and icon.
 */
public class EmptyViewFragment extends GenericViewFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        EmptyView view = new EmptyView(inflater.getContext());
        view.setText(R.string.layout_no_items);
        view.setImage(R.drawable.no_items);
        return view;
    }

    /**
     * Nothing of its own to reload, so the list this page stands for is refreshed.
     */
    @Override
    public void onRefresh() {
        onRefreshList();
    }
}
