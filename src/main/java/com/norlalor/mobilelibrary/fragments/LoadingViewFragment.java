/*
 * Fragment that shows only the spinner layout, rotates its loading image, and has nothing to
 * refresh.
 */
package com.norlalor.mobilelibrary.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.norlalor.mobilelibrary.R;

public class LoadingViewFragment extends GenericViewFragment {
	public static LoadingViewFragment newInstance() {
		return new LoadingViewFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Without a container there is nowhere to attach the view, so none is created.
		if (container == null) {
			return null;
		}

		final View view = inflater.inflate(R.layout.spinner, container, false);
		// The rotation is started from the view's queue, after this method has returned the view.
		view.post(new Runnable() {
			@Override
			public void run() {
				ImageView animImg = (ImageView) view
						.findViewById(R.id.loading);
				if (animImg != null) {
					// Make the image rotate.
					animImg.startAnimation(AnimationUtils.loadAnimation(view.getContext(),
							R.anim.rotate));
				}
			}
		});
		return view;
	}

	/**
	 * Left empty, since there is no data to reload.
	 */
	@Override
	public void onRefresh() {
	}
}
