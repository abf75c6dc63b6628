/*
 * Shows the projects that the generic list adapter loads as rows of a list. getItemListInstance
 * supplies the ProjectSet that decides what is fetched, and getItemView turns each project into a
 * TextView from project_row holding its name.
 */
package com.calveria.adapters;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calveria.activities.R;
import com.calveria.data.Project;
import com.calveria.data.ProjectSet;
import com.norlalor.mobilelibrary.adapters.GenericListAdapter;

/**
 * A row per project, showing its name.
 */
public class ListProjectsAdapter extends GenericListAdapter<ProjectSet, Project> {

    public ListProjectsAdapter(Context context, Bundle state, OnAdapterLoadedListener listener) {
        super(context, state, listener);
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) convertView;
        if (row == null) {
            // A recycled row is reused and only its text changes; the root of project_row must be
            // a TextView for the cast.
            row = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.project_row, parent, false);
        }
        row.setText(getItem(position).getName());
        return row;
    }

    @Override
    protected ProjectSet getItemListInstance() {
        return new ProjectSet();
    }
}
