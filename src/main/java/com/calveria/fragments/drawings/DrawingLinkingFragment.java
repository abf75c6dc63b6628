/*
 * Shows a dialog with a drawing's filename and thumbnail, and tapping the thumbnail asks the
 * listener to jump to that drawing and closes the dialog. When the drawing has no thumbnail
 * bitmap, a spinning animation runs while a FetchImageBackgroundTask loads the image from the
 * thumbnail URL into the cache directory; complete() then swaps the animation for the bitmap. The
 * drawing is also stored in the arguments as JSON, so onCreate can rebuild it, with the host
 * activity as the listener, when the system recreates the fragment. onDestroy and onDetach both
 * clear the task, the drawing and the listener.
 */
package com.calveria.fragments.drawings;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.calveria.activities.R;
import com.calveria.data.Drawing;
import com.norlalor.mobilelibrary.core.FetchImageBackgroundTask;
import com.norlalor.mobilelibrary.listeners.BackgroundTaskListener;
import com.norlalor.mobilelibrary.listeners.DrawingLinkingListener;
import com.norlalor.mobilelibrary.util.BundleHelper;

import java.io.IOException;

public class DrawingLinkingFragment extends DialogFragment implements BackgroundTaskListener<Bitmap> {

    /**
     * Set by newInstance or restored in onCreate, and null again after onDestroy or onDetach.
     */
    Drawing drawing;
    DrawingLinkingListener linkingListener;
    private FetchImageBackgroundTask fetchImage;

    /**
     * drawing must not be null, because onCreateView reads it without a check. It is also kept in
     * the arguments, so that a fragment the system recreates reads it back in onCreate.
     */
    public static DrawingLinkingFragment newInstance(Drawing drawing, DrawingLinkingListener linkingListener){
        DrawingLinkingFragment fragment = new DrawingLinkingFragment();

        fragment.drawing = drawing;
        fragment.linkingListener = linkingListener;
        Bundle arguments = new Bundle();
        arguments.putString("drawing", BundleHelper.writeValueAsJSON(drawing));
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (drawing == null) {
            // Recreated by the system: the drawing from the arguments, and the host as the listener.
            drawing = BundleHelper.readValue(getArguments().getString("drawing"), Drawing.class);
            // The cast throws ClassCastException if the host activity does not implement
            // DrawingLinkingListener.
            linkingListener = (DrawingLinkingListener) getActivity();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // The no-title feature has to be requested before content is set, so it is done on the new
        // dialog before the fragment attaches its view.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.modal_fragment_border);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View fragmentView = inflater.inflate(R.layout.drawing_linking, container, false);

        if (drawing.getFilename() != null) {
            ((TextView)fragmentView.findViewById(R.id.title)).setText(drawing.getFilename());
        }

        ImageView img = (ImageView)fragmentView.findViewById(R.id.image);

        if(drawing.getThumb() != null){
            img.setImageBitmap(drawing.getThumb());
        }else {
            // The rotation marks the image as loading until complete() clears it; error() only
            // logs, so after a failed fetch the animation keeps running.
            img.startAnimation(AnimationUtils.loadAnimation(fragmentView.getContext(), R.anim.rotate));

            Activity activity = getActivity();

            if(activity != null) {
                fetchImage = new FetchImageBackgroundTask(this);
                try {
                    // Resolving the canonical path can throw IOException; the fallback uses the
                    // absolute path, which needs no file system lookup, so the fetch still starts.
                    fetchImage.run(drawing.getThumbUrl(), activity.getCacheDir().getCanonicalPath());
                } catch (IOException e) {
                    e.printStackTrace();
                    fetchImage.run(drawing.getThumbUrl(), activity.getCacheDir().getAbsolutePath());
                }
            }
        }

        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With a null listener a tap does nothing and the dialog stays open.
                if(linkingListener != null){
                    // Concatenating with an empty string turns the id into its decimal text, e.g.
                    // 42 becomes "42".
                    linkingListener.jumpToDrawing(drawing.drawing_id + "");
                    DrawingLinkingFragment.this.dismiss();
                }
            }
        });

        return fragmentView;
    }

    @Override
    public void progress(String message) {

    }

    @Override
    public void error(int code, Throwable e, String message) {
        Log.e("DrawingLinkingFragment", message);

    }

    @Override
    public void complete(Bitmap data) {
        // getView() is null if the view was destroyed before the fetch finished, and the bitmap is
        // then dropped; a null bitmap also leaves the animation running.
        View view = getView();
        if(data != null && view != null) {
            ImageView img = (ImageView) view.findViewById(R.id.image);
            img.clearAnimation();
            img.setImageBitmap(data);
        }
    }

    @Override
    public void begin() {

    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        fetchImage = null;
        drawing = null;
        linkingListener = null;
    }
    @Override
    public void onDetach(){
        super.onDetach();
        fetchImage = null;
        drawing = null;
        linkingListener = null;
    }
}
