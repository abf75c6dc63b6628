/*
 * Shows one drawing revision as an image with a markup overlay, as one page among `count` pages.
 * `newInstance` puts the page position and count into the fragment state next to the serialized
 * drawing. `onAttach` requires the host activity to implement three listener interfaces and
 * creates the `MarkupHandler`, which `onCreate` then gives the auth token, so attachment must come
 * first. When the page is flagged visible it fills the host's details panel with its position,
 * revision, name and update time, and hands its `DrawView` to the host's tool sync. The menu
 * toggles layers, rotates and downloads the PDF, while the `MarkupHandler` calls back for URLs
 * built from the state's project id and the drawing's revision id.
 */
package com.calveria.fragments.drawings;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calveria.activities.R;
import com.calveria.data.Drawing;
import com.calveria.listeners.DownloadDrawingListener;
import com.calveria.listeners.OnLastViewedRequested;
import com.calveria.util.MarkupHandler;
import com.calveria.util.URLHelper;
import com.norlalor.mobilelibrary.core.DownloadXMLBackgroundTask;
import com.norlalor.mobilelibrary.fragments.GenericImageViewFragment;
import com.norlalor.mobilelibrary.fragments.PromptFragment;
import com.norlalor.mobilelibrary.listeners.EditMarkPromptListener;
import com.norlalor.mobilelibrary.listeners.OnMarkupHandlerListener;
import com.norlalor.mobilelibrary.listeners.OnMarkupToolSyncListener;
import com.norlalor.mobilelibrary.listeners.OnToolRequestedListener;
import com.norlalor.mobilelibrary.listeners.OnUpdateDetailsListener;
import com.norlalor.mobilelibrary.util.BundleHelper;
import com.norlalor.mobilelibrary.util.TrackerHelper;
import com.norlalor.mobilelibrary.util.markup.GenericMark;
import com.norlalor.mobilelibrary.views.DrawView;
import com.norlalor.mobilelibrary.views.NorlalorImageView;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Acts as the markup listener and prompt listener of its own `DrawView`; the `MarkupHandler`
 * created in `onAttach` is given this fragment and reads its URL and status methods.
 */
public class ViewDrawingLogFragment extends GenericImageViewFragment implements EditMarkPromptListener, OnMarkupHandlerListener {

    /* Visibility state */
    private boolean fragmentVisible = false;

    /* Object data */
    private OnUpdateDetailsListener updateDetailsListener;
    /**
     * Told the drawing on each visible transition so the host can record it as last viewed.
     */
    private OnLastViewedRequested lastViewedRequested;
    private Drawing drawing;
    private int position;
    private int count;
    /**
     * Created in `onAttach` and cleared in `release`; `onCreate` and `onStop` call it directly, so
     * they depend on attachment having happened.
     */
    private MarkupHandler markupHandler;
    /**
     * Receives the current page's `DrawView` every time this page becomes visible, so shared
     * markup tools act on the visible drawing.
     */
    OnMarkupToolSyncListener syncListener;

    /**
     * Maps each detail key passed to `drawing.getDetail` to the string resource used as its label;
     * being a `HashMap`, the display order of the three lines is not their insertion order.
     */
    private static Map<String, Integer> detailsMap;

    static {
        Map<String, Integer> aMap = new HashMap<String, Integer>();
        aMap.put("revisionNumber", R.string.revision);
        aMap.put("filename", R.string.name);
        aMap.put("dateUpdated", R.string.updated);

        // Wrapped so the static map, shared by every page, cannot be altered after class
        // initialization.
        detailsMap = Collections.unmodifiableMap(aMap);
    }

    /**
     * The caller's bundle becomes the fragment state, and position and count are added to that
     * same bundle under the keys `onCreate` reads back.
     */
    public static ViewDrawingLogFragment newInstance(Bundle setter, int position, int count) {
        ViewDrawingLogFragment newFrag = new ViewDrawingLogFragment();

        newFrag.putState(setter);
        newFrag.getState().putInt("pagePosition", position);
        newFrag.getState().putInt("pageCount", count);

        return newFrag;
    }

    //load in the reference to the listener on attachment to the main Activity
    public void onAttach(Activity activity) {
        // Each cast below fails unless the host implements that interface; the failure is rethrown
        // with a message naming the activity.
        super.onAttach(activity);
        try {
            updateDetailsListener = (OnUpdateDetailsListener) activity;
            lastViewedRequested = (OnLastViewedRequested) activity;
            syncListener = (OnMarkupToolSyncListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " needs to implement listeners");
        }

        // Built here rather than in `onCreate` because `onCreate` immediately sets the token on
        // it.
        markupHandler = new MarkupHandler(activity, this);
    }

    //load args in when fragment is created
    public void onCreate(Bundle setter) {
        super.onCreate(setter);
        // Kept in the state, which is saved, so that a recreated page shows the same place.
        position = getState().getInt("pagePosition");
        count = getState().getInt("pageCount");

        // The drawing is held in state as a string and turned back into a `Drawing`; without the
        // key, `drawing` stays null and no image URL is set.
        if (getState().containsKey("drawing")) {
            drawing = BundleHelper.readValue(getState().getString("drawing"), Drawing.class);
        }

        if (this.drawing != null) {
            this.setImageUrl(drawing.getPngUrl());
        }
        if (getState() != null) {
            markupHandler.setToken(getAuthToken(getState()));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.viewdrawingmenu, menu);

        // Download needs a loaded, unfailed image and a live connection; rotate and layers below
        // need only the loaded, unfailed image.
        if (!isImageLoaded() || isFailed() || !getConnectionStatus()) {
            menu.findItem(R.id.download).setVisible(false);
        }

        if (!isImageLoaded() || isFailed()) {
            menu.findItem(R.id.rotate_clock).setVisible(false);
            menu.findItem(R.id.layers).setVisible(false);
        }

        View view = getView();
        if (view != null) {
            DrawView draw = (DrawView) view.findViewById(R.id.drawView);
            if (draw != null) {
                // A layer item loses its icon (resource 0) while that layer is hidden, so the icon
                // marks visible layers; the menu is rebuilt through `supportInvalidateOptionsMenu`
                // after each toggle.
                if (!draw.isShowPublished()) {
                    menu.findItem(R.id.publishedLayer).setIcon(0);
                }
                if (!draw.isShowPersonal()) {
                    menu.findItem(R.id.personalLayer).setIcon(0);
                }
            }
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle setter) {
        // call through
        View v = super.onCreateView(inflater, parent, setter);

        //if fragment is visible, pass th appropriate info to the listeners
        if (fragmentVisible) {
            // The panel is cleared first so rebuilding it on a later visible transition does not
            // append a second copy of the details.
            updateDetailsListener.clearDetails();

            // display the position/count
            Context context = v.getContext();
            TextView positionText = new TextView(context);
            // Position is zero-based, so page 0 of 5 reads "1", then the `R.string.of` text, then
            // "5".
            positionText.setText((position + 1) + getString(R.string.of) + count);
            positionText.setTextAppearance(context, R.style.list_subtitle);
            positionText.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0));
            updateDetailsListener.addDetails(positionText);

            // Pattern gives abbreviated month, two-digit day, the literal ", at ", 12-hour time
            // and an AM/PM marker.
            SimpleDateFormat sdf = new SimpleDateFormat("MMM dd', at 'hh:mma");

            //load the details subview with the information about the object
            for (String key : detailsMap.keySet()) {
                TextView details_text = new TextView(context);

                //format the date based on the format given by SimpleDateFormat 'sdf'
                if (detailsMap.get(key) == R.string.updated) {
                    // The update detail is in seconds; appending "000" turns it into milliseconds,
                    // so "90" becomes 90000 ms. A non-numeric value makes `parseLong` throw
                    // `NumberFormatException`.
                    Date date = new Date(Long.parseLong(drawing.getDetail(key) + "000"));
                    details_text.setText(getString(detailsMap.get(key)) + " : " + sdf.format(date));
                } else {
                    details_text.setText(getString(detailsMap.get(key)) + " : " + drawing.getDetail(key));
                }

                details_text.setTextAppearance(context, R.style.list_subtitle);
                details_text.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0));
                updateDetailsListener.addDetails(details_text);
            }

            updateDetailsListener.setDetailsVisible(true);
        }

        DrawView draw = (DrawView) v.findViewById(R.id.drawView);
        if (draw != null) {
            // The `DrawView` saves through the `MarkupHandler` and asks this fragment to open the
            // text prompt for a mark.
            draw.setSaveCallback(markupHandler);
            draw.setPromptRequestedListener(this);
            draw.setHasAttachments(false);
            draw.setOnConnectivityListener(getOnConnectivityListener());

            // Set up the ToolRequestedListener with the activity if it implements it
            Activity activity = getActivity();
            // Markup tool requests are wired only when the host implements the interface;
            // otherwise a warning is logged and no tool listener is set.
            if (activity != null && activity instanceof OnToolRequestedListener) {
                draw.setToolRequestedListener((OnToolRequestedListener) activity);
            } else {
                Log.w("ViewDrawingLogFragment", "Activity does not implement OnToolRequestedListener, Markup may not work correctly");
            }
        }

        return v;
    }

    public void onStop() {
        super.onStop();
        // Gives the handler a chance to complete pending markup uploads whenever the page stops.
        this.markupHandler.finalizeUploads();
    }

    // Clears the references held by this fragment
    protected void release() {
        // Drops references to host-owned listeners, the drawing and the handler, so later
        // callbacks must tolerate nulls, as `showDetails` and `hideDetails` do.
        super.release();
        updateDetailsListener = null;
        this.drawing = null;
        lastViewedRequested = null;
        markupHandler = null;
        syncListener = null;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass handles the item first; its result is ignored and the switch alone
        // decides the return value.
        super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
            case R.id.publishedLayer:
                // Passing true only for the published flag flips that layer and leaves the
                // personal layer as it is.
                switchLayers(true, false);
                return true;

            case R.id.personalLayer:
                switchLayers(false, true);
                return true;

            case R.id.rotate_clock:
                this.rotate();
                return true;

            case R.id.download:
                Activity a = getActivity();
                Bundle s = getState();


                // The download starts only with an activity, a state bundle and an enabled item;
                // the item still reports handled either way.
                if (a != null && s != null && item.isEnabled()) {
                    DownloadDrawingListener downloadListener = new DownloadDrawingListener(a, s, drawing);
                    DownloadXMLBackgroundTask task = new DownloadXMLBackgroundTask(downloadListener);

                    String downloadURL = drawing.getPdfUrl();
                    // The PDF is fetched from the drawing's PDF URL into its local file location,
                    // named after the drawing with ".pdf" appended.
                    task.run(downloadURL, drawing.getLocalFile(), drawing.getFilename() + ".pdf");
                }

                return true;

            default:
                return false;

        }

    }

    /**
     * Flips the visibility of the layers named; the DrawView holds the one visibility state.
     */
    private void switchLayers(boolean togglePublished, boolean togglePersonal) {
        // The event is sent before the view checks, so it is counted even when no view exists to
        // toggle.
        TrackerHelper.sendEvent(getActivity(), "Tools", "DrawingLog", "ToggledLayer", 0L);
        final View view = this.getView();
        if(view == null) return;
        final DrawView draw = (DrawView) view.findViewById(R.id.drawView);
        if (draw == null) return;

        // Each new flag is current state XOR toggle: shown true with toggle true gives false,
        // while toggle false keeps the current value.
        draw.switchLayers(draw.isShowPublished() != togglePublished, draw.isShowPersonal() != togglePersonal);
        FragmentActivity activity = this.getActivity();
        if(activity != null){
            // Rebuilding the menu lets `onCreateOptionsMenu` update the layer icons to the new
            // state.
            activity.supportInvalidateOptionsMenu();
        }


    }


    @Override
    public void showDetails() {
        // Guarded because `release` sets the listener to null.
        if (updateDetailsListener != null) {
            updateDetailsListener.setDetailsVisible(true);
        }
    }

    @Override
    public void hideDetails() {
        if (updateDetailsListener != null) {
            updateDetailsListener.setDetailsVisible(false);
        }
    }

    @Override
    public void notifyVisible(boolean isVisible) {
        super.notifyVisible(isVisible);
        // Recorded before the view check so that `onCreateView` still fills the details panel if
        // the view is created afterwards.
        fragmentVisible = isVisible;

        if (isVisible) {
            View view = this.getView();
            if (view != null) {
                DrawView draw = (DrawView) view.findViewById(R.id.drawView);
                if (draw != null) {
                    if (syncListener != null) {
                        // Runs on every visible transition so the host's markup tools target this
                        // page and not a neighbour.
                        syncListener.setToolDrawRef(draw);
                    }
                }

                //If fragment is visible, pass the required info to the other views

                updateDetailsListener.clearDetails();

                // display the position/count
                TextView positionText = new TextView(view.getContext());
                positionText.setText((position + 1) + getString(R.string.of) + count);
                positionText.setTextAppearance(view.getContext(), R.style.list_subtitle);
                positionText.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0));
                updateDetailsListener.addDetails(positionText);

                SimpleDateFormat sdf = new SimpleDateFormat("MMM dd', at 'hh:mma");

                //load the details subview with the information about the object
                for (String key : detailsMap.keySet()) {
                    TextView details_text = new TextView(view.getContext());

                    //format the date based on the format given by SimpleDateFormat 'sdf'
                    if (detailsMap.get(key) == R.string.updated) {
                        // Same seconds-to-milliseconds conversion as in `onCreateView`, with the
                        // same failure on non-numeric input.
                        Date date = new Date(Long.parseLong(drawing.getDetail(key) + "000"));
                        details_text.setText(getString(detailsMap.get(key)) + " : " + sdf.format(date));
                    } else {
                        details_text.setText(getString(detailsMap.get(key)) + " : " + drawing.getDetail(key));
                    }

                    details_text.setTextAppearance(view.getContext(), R.style.list_subtitle);
                    details_text.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0));
                    updateDetailsListener.addDetails(details_text);
                }

                updateDetailsListener.setDetailsVisible(true);


            }

            // The drawing is recorded as last viewed on every visible transition once attached;
            // a page made visible before it is attached is recorded when onResume calls this again.
            if (lastViewedRequested != null) lastViewedRequested.saveToLastViewed(drawing);
        }
    }

    /**
     * Layout whose `drawView` id both `getImageView` and the `DrawView` lookups use.
     */
    public int getLayoutId() {
        return R.layout.markup;
    }

    protected NorlalorImageView getImageView(View parent) {
        // The same view id is read here as a `NorlalorImageView` and cast to `DrawView` elsewhere.
        return (NorlalorImageView) parent.findViewById(R.id.drawView);
    }

    public void onPromptRequested(String title, DrawView draw, GenericMark annotation) {

        final View view = getView();
        if (view != null) {

            // start up a prompt
            PromptFragment promptFragment;

            // grab an existing prompt if already shown
            FragmentManager fmng = getFragmentManager();

            // The fixed "prompt" tag lets an open prompt be found and reused instead of stacking a
            // second one.
            promptFragment = (PromptFragment) fmng.findFragmentByTag("prompt");
            if (promptFragment == null) {
                // not shown, so create a new fragment and show it
                Bundle new_state = new Bundle();
                new_state.putString("promptTitle", title);
                // Only a newly created prompt gets the title; a reused one keeps its earlier
                // title, and just its text and target are reset below.
                promptFragment = PromptFragment.newInstance(new_state, draw, annotation, annotation.getEditableText());
            } else {
                // dismiss the existing prompt before showing it again
                promptFragment.dismiss();
            }

            // set up prompt and show
            promptFragment.setText(annotation.getEditableText());
            promptFragment.setTarget(annotation);
            // Shown again under the same tag, so the next request finds it.
            promptFragment.show(fmng, "prompt");
        }
    }

    @Override
    public void layersChanged() {
        // Called by the markup handler when layers change, so the layer icons are rebuilt from the
        // `DrawView` state.
        FragmentActivity activity = this.getActivity();
        if(activity != null){
            activity.supportInvalidateOptionsMenu();
        }
    }

    @Override
    public boolean isOnline() {
        // Reports the fragment's connection status to the markup handler.
        return getConnectionStatus();
    }

    @Override
    public String getUploadURL() {
        // With project id "7" and revision 42 this is the base URL followed by
        // "projects/7/revisions/42/save_markup"; the deletion, publication and markup-data URLs
        // below follow the same scheme.
        return URLHelper.base() + "projects/" + getState().getString("projectId") + "/revisions/" + this.drawing.revision_id + "/save_markup";
    }

    @Override
    public String getRevisionId() {
        // Concatenation with "" converts the revision id to a string.
        return "" + this.drawing.revision_id;
    }

    @Override
    public String getDeletionURL() {
        return URLHelper.base() + "projects/" + getState().getString("projectId") + "/revisions/" + this.drawing.revision_id + "/delete_published_markup_object";
    }

    @Override
    public String getPublicationURL() {
        return URLHelper.base() + "projects/" + getState().getString("projectId") + "/revisions/" + this.drawing.revision_id + "/publish_markup_object";
    }

    @Override
    public String getDrawingName() {
        // Falls back to "ERR" once the drawing is null, for example after `release`.
        return drawing != null ? drawing.name : "ERR";
    }

    @Override
    public String getMarkupURL() {
        // URL the markup handler uses for this revision's markup data.
        return URLHelper.base() + "projects/" + getState().getString("projectId") + "/revisions/" + this.drawing.revision_id + "/markup_data";
    }
}
