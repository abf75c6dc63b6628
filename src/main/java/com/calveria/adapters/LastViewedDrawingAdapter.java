/*
 * Adapts a DrawingSet for a list view: each row is a TextView inflated from last_viewed_row and
 * filled with the drawing's name. Each item's id is its drawing_id, not its position, so ids stay
 * tied to drawings when the set changes.
 */
package com.calveria.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calveria.activities.R;
import com.calveria.data.Drawing;
import com.calveria.data.DrawingSet;

/**
 * A row per last viewed drawing, showing its name; the item id is the drawing_id.
 */
public class LastViewedDrawingAdapter extends BaseAdapter {

    private final DrawingSet drawings;

    public LastViewedDrawingAdapter(DrawingSet drawings) {
        this.drawings = drawings;
    }

    @Override
    public int getCount() {
        return drawings.size();
    }

    @Override
    public Drawing getItem(int position) {
        return drawings.get(position);
    }

    @Override
    public long getItemId(int position) {
        return drawings.get(position).drawing_id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused and only its text changes; the root of last_viewed_row must be
        // a TextView, or the cast throws.
        TextView row = (TextView) convertView;
        if (row == null) {
            row = (TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.last_viewed_row, parent, false);
        }
        row.setText(getItem(position).name);
        return row;
    }
}
