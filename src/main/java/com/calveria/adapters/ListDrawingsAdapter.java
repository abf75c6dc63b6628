/*
 * Feeds drawings loaded by the generic image-list adapter into two views: getItemView builds the
 * grid cell and starts its thumbnail load, while getFragment builds the pager page for the same
 * position. The DrawingSet comes from getItemListInstance, and its getURI picks the project from
 * the state bundle. Each page receives that state, the drawing as JSON, and its index and the
 * count with headers left out.
 */
package com.calveria.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calveria.activities.R;
import com.calveria.data.Drawing;
import com.calveria.data.DrawingSet;
import com.calveria.fragments.drawings.ViewDrawingLogFragment;
import com.norlalor.mobilelibrary.adapters.GenericListImagesAdapter;
import com.norlalor.mobilelibrary.util.BundleHelper;

/**
 * A grid cell per drawing (thumbnail, its loading progress and the name), and a
 * ViewDrawingLogFragment per drawing for the pager.
 */
public class ListDrawingsAdapter extends GenericListImagesAdapter<DrawingSet, Drawing> {

    public ListDrawingsAdapter(Context context, Bundle state, OnAdapterLoadedListener listener) {
        super(context, state, listener);
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {
        View cell = convertView;
        if (cell == null) {
            // Cells may be recycled, so the name and the image are set on every call, not only
            // when the cell is inflated.
            cell = LayoutInflater.from(getContext()).inflate(R.layout.drawing_cell, parent, false);
        }
        Drawing drawing = getItem(position);
        ((TextView) cell.findViewById(R.id.drawingName)).setText(drawing.name);
        loadImage(drawing, (ImageView) cell.findViewById(R.id.drawingThumb), (ProgressBar) cell.findViewById(R.id.drawingProgress));
        return cell;
    }

    @Override
    protected DrawingSet getItemListInstance() {
        return new DrawingSet();
    }

    /**
     * The page gets a copy of this adapter's state, any state remembered for the position, and the
     * drawing as JSON under "drawing".
     */
    @Override
    public Fragment getFragment(int position) {
        Drawing drawing = getItem(position);
        // A position that yields no drawing falls back to the inherited fragment.
        if (drawing == null) {
            return super.getFragment(position);
        }
        // The bundle is copied, so adding the remembered state and the drawing leaves the
        // adapter's own bundle unchanged.
        Bundle state = new Bundle(getState());
        Bundle remembered = rememberedStates.get(position);
        if (remembered != null) {
            // putAll runs after the copy, so remembered keys override the adapter's keys of the
            // same name.
            state.putAll(remembered);
        }
        state.putString("drawing", BundleHelper.writeValueAsJSON(drawing));
        // The page is given its position and the total, both counted with headers left out.
        return ViewDrawingLogFragment.newInstance(state, positionWithoutHeaders(position), getCountWithoutHeaders());
    }
}
