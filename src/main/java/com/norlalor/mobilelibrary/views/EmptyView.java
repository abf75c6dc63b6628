/*
 * Inflates a layout holding a text, an icon and a spinner image into this frame, and switches it
 * between an idle state (empty message plus icon) and a loading state (rotating spinner plus
 * loading text). The attribute constructor reads the three resource ids, shows the icon and starts
 * in the loading text. startSpinner swaps the icon for the spinner and starts the rotation.
 * stopSpinner reverses that and restores the stored text and icon. onlineMode and offlineMode
 * change only the text and leave the icon and spinner as they are.
 */
package com.norlalor.mobilelibrary.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlalor.mobilelibrary.R;

/**
 * EmptyView sets up a view (empty_view.xml) with an icon and a text, configurable
 * through the emptyText, emptyIcon and loadintText attributes, and a loading spinner.
 *
 */
public class EmptyView extends FrameLayout{
    private TextView textView;
    private ImageView iconView;
    private ImageView spinnerView;

    /**
     * Restored by stopSpinner. The one-argument constructor keeps these defaults, the same as
     * the attributes' defaults.
     */
    private int titleResId = R.string.layout_no_items;
    private int iconResId = R.drawable.no_items;
    private int loadingResId = R.string.layout_loading;

    public EmptyView(Context context){
        super(context);
        init(context);
    }

    public EmptyView(Context context, AttributeSet attrs){
        super(context, attrs);
        // init must run first, because the attribute handling below writes to the views that init
        // looks up.
        init(context);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.EmptyView);
        if(a != null){
            titleResId = a.getResourceId(R.styleable.EmptyView_emptyText, R.string.layout_no_items);
            iconResId = a.getResourceId(R.styleable.EmptyView_emptyIcon, R.drawable.no_items);
            iconView.setImageResource(iconResId);

            loadingResId = a.getResourceId(R.styleable.EmptyView_loadintText, R.string.layout_loading);
            // The view starts with the loading text rather than the empty text; only stopSpinner
            // switches to titleResId.
            textView.setText(loadingResId);
        }
    }

    /**
     * Inflating with attachToRoot true makes the layout's children children of this frame, so
     * findViewById on this view finds them. The three view fields stay null until this runs.
     */
    public void init(Context context){
        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.empty_view, this, true);
        textView = (TextView) findViewById(R.id.emptyText);
        iconView = (ImageView) findViewById(R.id.emptyIcon);
        spinnerView = (ImageView) findViewById(R.id.spinnerIcon);
    }
    /**
     * These setters do not update titleResId or iconResId, so a later stopSpinner overwrites
     * whatever they set.
     */
    public void setText(int resId){
        textView.setText(resId);
    }
    public void setImage(int resId){
        iconView.setImageResource(resId);
    }
    public void onlineMode(){
        textView.setText(loadingResId);
    }
    public void offlineMode(){
        textView.setText(R.string.offline_mode);
    }
    public void startSpinner(){
        // GONE rather than INVISIBLE, so the spinner takes the icon's place in the layout.
        iconView.setVisibility(View.GONE);
        spinnerView.setVisibility(View.VISIBLE);
        spinnerView.setImageResource(R.drawable.loading);
        spinnerView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.rotate));
        textView.setText(loadingResId);
    }
    public void stopSpinner(){
        spinnerView.setVisibility(View.GONE);
        iconView.setVisibility(View.VISIBLE);
        // Clears the rotation started by startSpinner so it does not stay attached to the hidden
        // spinner.
        spinnerView.clearAnimation();
        textView.setText(titleResId);
        iconView.setImageResource(iconResId);
    }

}
