/*
 * Lists survey option strings in a list view, one TextView per option from survey_row. It reads
 * the given LinkedList on each call, so later changes to that list appear once the view is told
 * the data changed.
 */
package com.calveria.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calveria.activities.R;

import java.util.LinkedList;

/**
 * A text row per survey option; the item is the option's text.
 */
public class SurveyAdapter extends BaseAdapter {

    private final LinkedList<String> options;

    public SurveyAdapter(LinkedList<String> options) {
        this.options = options;
    }

    @Override
    public int getCount() {
        return options.size();
    }

    @Override
    public String getItem(int position) {
        // LinkedList.get walks the list, so each lookup costs time in proportion to the position.
        return options.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids shift when options are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) convertView;
        if (row == null) {
            row = (TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.survey_row, parent, false);
        }
        row.setText(getItem(position));
        return row;
    }
}
