/*
 * A row inflated from a layout that holds a text and a progress bar. setLastUpdate takes one of
 * four state codes and sets both views. Loading shows loading text with an indeterminate bar. Stop
 * shows the caller's string with an empty bar. Ready shows pull-to-refresh text with an empty bar.
 * Progress fills the bar and leaves the text unchanged.
 */
package com.norlalor.mobilelibrary.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norlalor.mobilelibrary.R;
import com.norlalor.mobilelibrary.util.NorlalorProgressBar;

/**
 * View displaying a progress bar and "last updated" text
 *
 */
public class LastUpdateView extends LinearLayout {

	/**
	 * State codes for setLastUpdate's type. Any other value leaves the text and bar untouched,
	 * apart from the bar's maximum.
	 */
	public static final int LASTUPDATE_LOADING = 1;
	public static final int LASTUPDATE_STOP = 2;
	public static final int LASTUPDATE_READY = 3;
	public static final int LASTUPDATE_PROGRESS = 4;
	
	public LastUpdateView(Context context) {
		super(context);
		init(context);
	}
	
	public LastUpdateView(Context context , AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public void init(Context context){
		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.last_updated, this, true);
	}


	public void setLastUpdate(int type, float progress, String str){
		TextView view = (TextView) findViewById(R.id.lastUpdate);
		NorlalorProgressBar pb = (NorlalorProgressBar) findViewById(R.id.refresh_progress);
		// The maximum becomes the bar's pixel width, so progress is counted in pixels. Before
		// layout the width is 0, and every progress then maps to 0.
		pb.setMax(pb.getWidth());

		if(view == null || pb == null){
			//weird state, leave now!
			return;
		}
		
		switch(type){
			case LastUpdateView.LASTUPDATE_LOADING:
				view.setText(getContext().getString(R.string.loading));
				pb.setIndeterminate(true);
				break;
			case LastUpdateView.LASTUPDATE_STOP:
				// str is shown only in this state; the other states ignore it.
				view.setText(str);
				pb.setIndeterminate(false);
				pb.setProgress(0);
				break;
			case LastUpdateView.LASTUPDATE_READY:
				view.setText(getContext().getString(R.string.pull_to_refresh));
				pb.setIndeterminate(false);
				pb.setProgress(0);
				break;
			case LastUpdateView.LASTUPDATE_PROGRESS:
				//max is the bar width, so scale the progress fraction to it
				pb.setIndeterminate(false);
				// progress is a fraction of the width: 0.25 on a 400 px bar gives 100.
				pb.setProgress((int)(progress*pb.getMax()));
				break;
		}
	}
}
