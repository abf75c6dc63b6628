/*
 * A loading indicator that inflates the spinner layout and switches between four states. These are
 * a rotating loading image with its text, hidden, a failed-image placeholder without text, and an
 * offline notice. When the view is built from XML, the loadingText attribute, if set, replaces the
 * layout's text.
 */
package com.norlalor.mobilelibrary.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norlalor.mobilelibrary.R;

public class SpinnerView extends LinearLayout {

	public SpinnerView(Context context) {
		super(context);
		init(context);
	}

	public SpinnerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
		TextView tv = (TextView) findViewById(R.id.loadingText);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.SpinnerView);
		// Without the attribute, the text from the spinner layout is kept.
		if (a != null && a.getText(R.styleable.SpinnerView_loadingText) != null) {
			tv.setText(a.getText(R.styleable.SpinnerView_loadingText));
		}
	}

	public void init(Context context) {
		String service = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater li = (LayoutInflater) context.getSystemService(service);
		li.inflate(R.layout.spinner, this, true);
	}

	public void startSpinning() {
		this.setVisibility(VISIBLE);
		ImageView iv = (ImageView) this.findViewById(R.id.loadingImage);
		iv.setImageResource(R.drawable.loading);
		Animation rotate = AnimationUtils.loadAnimation(this.getContext(),
				R.anim.rotate);
		iv.startAnimation(rotate);
		View tv = findViewById(R.id.loadingText);
		// Text is made visible again because imageFailed hides it; startSpinning does not restore
		// text replaced by offlineMode.
		tv.setVisibility(VISIBLE);
	}

	public void stopSpinner() {
		this.setVisibility(GONE);
		ImageView iv = (ImageView) this.findViewById(R.id.loadingImage);
		// The animation is cleared so the hidden image stops rotating.
		iv.clearAnimation();
	}

	public void imageFailed() {
		this.setVisibility(VISIBLE);
		ImageView iv = (ImageView) this.findViewById(R.id.loadingImage);
		// The rotation is cleared so the placeholder image stays still.
		iv.clearAnimation();
		iv.setImageResource(R.drawable.no_photo);
		View tv = findViewById(R.id.loadingText);
		tv.setVisibility(GONE);
	}

	public void offlineMode() {
		this.setVisibility(VISIBLE);
		TextView tv = (TextView) findViewById(R.id.loadingText);
		tv.setText(R.string.not_viewed_online);
		tv.setVisibility(VISIBLE);
		ImageView iv = (ImageView) this.findViewById(R.id.loadingImage);
		iv.setImageResource(R.drawable.no_items);
		iv.clearAnimation();
	}
}
