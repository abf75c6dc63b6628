package com.hb.views;

import android.widget.ListAdapter;

/**
 * A ListAdapter that manages a ListView with pinned sections.
 */
public interface PinnedSectionListView$PinnedSectionListAdapter extends ListAdapter {
    boolean isItemViewTypePinned(int viewType);
}
