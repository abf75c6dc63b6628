/*
 * Shows an image with markup marks drawn over it and lets the user draw, select, edit, attach
 * items to, publish and delete marks, keeping undo snapshots and reporting changes to a save
 * callback. Touch and gesture events go to the interaction handler after it is given the current
 * canvas matrix and gesture detector. The rendering handler is given the marks of the shown layers
 * and draws them in onDraw, with the selected mark, its options menu and any in-progress stroke
 * drawn over them. The view owns the MarkupData, the selected mark and the shown-layer flags, and
 * pushes the selected mark to both handlers so they stay in step. Marks set by setMarkup, undo,
 * redo or a new bitmap go through initializeMark so their listeners point back at this view, and
 * undoable changes push a snapshot first and are then saved through the weakly held save callback.
 */
package com.norlalor.mobilelibrary.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.norlalor.mobilelibrary.R;
import com.norlalor.mobilelibrary.core.data.MarkupAttachment;
import com.norlalor.mobilelibrary.core.data.MarkupData;
import com.norlalor.mobilelibrary.core.data.MarkupDocumentAttachment;
import com.norlalor.mobilelibrary.core.data.MarkupLayer;
import com.norlalor.mobilelibrary.core.data.MarkupPunchAttachment;
import com.norlalor.mobilelibrary.core.data.MarkupRFIAttachment;
import com.norlalor.mobilelibrary.core.data.MarkupSubmittalAttachment;
import com.norlalor.mobilelibrary.fragments.GenericViewFragment;
import com.norlalor.mobilelibrary.listeners.EditMarkPromptListener;
import com.norlalor.mobilelibrary.listeners.OnConnectivityListener;
import com.norlalor.mobilelibrary.listeners.OnItemSelectedListener;
import com.norlalor.mobilelibrary.listeners.OnMarkSelectedListener;
import com.norlalor.mobilelibrary.listeners.OnMarkupSetListener;
import com.norlalor.mobilelibrary.listeners.OnSaveMarkupLayerCallback;
import com.norlalor.mobilelibrary.listeners.OnToolRequestedListener;
import com.norlalor.mobilelibrary.listeners.UndoableActionListener;
import com.norlalor.mobilelibrary.util.CacheMachine;
import com.norlalor.mobilelibrary.util.ImageHelper;
import com.norlalor.mobilelibrary.util.ZoomableBitmap;
import com.norlalor.mobilelibrary.util.markup.CanvasBoundsListener;
import com.norlalor.mobilelibrary.util.markup.DrawViewInteractionHandler;
import com.norlalor.mobilelibrary.util.markup.DrawViewRenderingHandler;
import com.norlalor.mobilelibrary.util.markup.GenericMark;
import com.norlalor.mobilelibrary.util.markup.GenericMarkColor;
import com.norlalor.mobilelibrary.util.markup.MarkupInteractionListener;
import com.norlalor.mobilelibrary.util.markup.MarkupRenderingInfoListener;
import com.norlalor.mobilelibrary.util.markup.OptionsMenu;
import com.norlalor.mobilelibrary.util.markup.PinMark;
import com.norlalor.mobilelibrary.util.markup.SelectionMark;
import com.norlalor.mobilelibrary.util.markup.TextMark;
import com.norlalor.mobilelibrary.util.markup.UndoStack;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;

import libs.devices.Devices;

/**
 * DrawView
 * <p/>
 * This is a view for providing painted on images. Generally you would want to pass
 * it a Markup object which it would then render and allow you to adjust.
 * <p/>
 * This allows calls to setCurrentColor, clearCurrentTool, etc.
 * <p/>
 * The "interaction handler" handles anything that is being drawn to screen at the
 * moment, and receives the input for touch events.
 * <p/>
 * The rendering handler draws the marks of the layers that are shown. The DrawView itself
 * handles undo/redo and changing to/from each layer.
 * <p/>
 * This view also handles the "selected mark", or the mark that is currently selected.
 */
public class DrawView extends NorlalorImageView implements
        GestureDetector.OnDoubleTapListener, OnItemSelectedListener, OnMarkupSetListener,
        UndoableActionListener, CanvasBoundsListener, MarkupInteractionListener,
        MarkupRenderingInfoListener {

    /**
     * Receives touch and tap input, holds the current tool and draws the stroke in progress; it
     * reports back through this view as undo and interaction listener.
     */
    private DrawViewInteractionHandler touchHandler;

    /**
     * Draws the marks most recently given by refreshRenderMarks or addMark, so its list must be
     * refreshed whenever markupData or the shown layers change.
     */
    private DrawViewRenderingHandler renderHandler;

    /**
     * Held weakly so this view does not keep the listener alive; getPromptRequestedListener yields
     * null once it has been collected.
     */
    private WeakReference<EditMarkPromptListener> promptListenerRef;

    private WeakReference<OnToolRequestedListener> toolListenerRef;
    /**
     * Every save, delete and publish notice goes through this callback; while it is unset or
     * collected those notices are skipped without error.
     */
    private WeakReference<OnSaveMarkupLayerCallback> saveCallbackRef;
    private OnConnectivityListener onConnectivityListener;
    private OnMarkSelectedListener onMarkSelectedListener;
    /**
     * Null until setMarkup is called or the first touch creates an empty one flagged as new.
     */
    private MarkupData markupData;
    /**
     * Applied to each mark in initializeMark and also gates the upload button in onButtonPressed;
     * hasAttach does the same for the attach button.
     */
    private boolean hasPublish = true;
    private boolean hasAttach = true;
    /**
     * These two flags choose which layers are rendered, selectable and exported, and are carried
     * across recreation by getState and putState.
     */
    private boolean showPublished = true;
    private boolean showPersonal = true;

    private GenericMark selectedMark;
    /**
     * Holds snapshots of markupData pushed before each undoable change; cleared after a publish,
     * so undo cannot reach back across one.
     */
    private UndoStack undoStack = new UndoStack();
    private OptionsMenu optionsMenu;

    /**
     * This is what the android xml interface calls when the DrawView is constructed.
     */
    @SuppressLint("NewApi")
    public DrawView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Draw in software on older OS versions and on Note 2 devices.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN || Devices.getDeviceName().contains("Note2") || Devices.getDeviceName().contains("Note II")) {
            // A software layer makes the platform draw this view without hardware acceleration.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        touchHandler = new DrawViewInteractionHandler(context);
        // Both handlers report back to this view, which is how new marks, undo points and
        // rendering queries reach markupData.
        touchHandler.setUndoListener(this);
        touchHandler.setInteractionListener(this);


        renderHandler = new DrawViewRenderingHandler();
        renderHandler.setRenderingInfoListener(this);

        optionsMenu = new OptionsMenu();
    }

    @Override
    public void clearSelection() {
        // Only calls through when a mark is selected, so listeners are not told of a change when
        // nothing was selected.
        if(selectedMark != null) {
            setSelectedMark(null);
        }
    }

    @Override
    public void clearCurrentTool() {
        touchHandler.clearCurrentTool();
        // The listener is told null so any tool or mark state shown outside this view is cleared
        // too.
        OnMarkSelectedListener cb = getOnMarkSelectedListener();
        if(cb != null) {
            cb.onMarkSelected(null);
        }
    }

    @Override
    public void switchToSelection() {
        // The old selection is dropped first so an empty text or pin mark is discarded before the
        // selection tool takes over.
        clearSelection();
        SelectionMark selection = new SelectionMark();
        touchHandler.setCurrentTool(selection);

        OnMarkSelectedListener cb = getOnMarkSelectedListener();
        if(cb != null) {
            // The listener hears of the selection tool here because setSelectedMark deliberately
            // does not report SelectionMark instances.
            cb.onMarkSelected(selection);
        }
    }

    @Override
    public void setSelectedMark(GenericMark mark) {
        // Reselecting the same mark does nothing, so the cleanup, listener call and redraw run
        // only on a real change.
        if(selectedMark != mark) {
            // A text mark being left with null or empty text is deleted, so an abandoned new text
            // box does not stay in the markup.
            if(selectedMark instanceof TextMark && (selectedMark.getEditableText() == null || selectedMark.getEditableText().length() == 0)) {
                deleteMark(selectedMark);
            }

            // A pin is kept only while it carries at least one attachment; leaving a bare pin
            // deletes it.
            if(selectedMark instanceof PinMark && selectedMark.getAttachments().size() == 0) {
                deleteMark(selectedMark);
            }

            selectedMark = mark;
            // Both handlers get the same mark so touch hit-testing and drawing agree on what is
            // selected.
            touchHandler.setSelectedMark(selectedMark);
            renderHandler.setSelectedMark(selectedMark);

            OnMarkSelectedListener cb = getOnMarkSelectedListener();
            if(cb != null && !(mark instanceof SelectionMark)) {
                cb.onMarkSelected(mark);
            }
            invalidate();
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint = getPaint();
        Context context = getContext();
        // After this concat, all later drawing uses image coordinates, and getScaleFactor converts
        // dp sizes through the same matrix.
        canvas.concat(getCanvasMatrix());
        float scaleFactor = getScaleFactor();
        // Without a loaded image nothing is drawn, not even the marks.
        if (getZoomer() != null) {
            getZoomer().onDraw(canvas, paint);

            renderHandler.render(context, canvas, paint, scaleFactor);

            if (selectedMark != null) {
                //Attachments are drawn on the individual marks but we want to draw the selected one
                //on the top so we will draw it again.
                if ( !(selectedMark instanceof MarkupAttachment)){
                    selectedMark.onDraw(context, canvas, paint, scaleFactor);
                    selectedMark.onDrawAttachments(context, canvas, paint, scaleFactor);
                }

                // The mark decides which menu buttons show before the menu is drawn around its
                // bounds; PinMark bounds are asked for with the scale factor.
                selectedMark.setVisibleButtons(optionsMenu);
                optionsMenu.draw(context, selectedMark instanceof PinMark?((PinMark) selectedMark).getBounds(scaleFactor):selectedMark.getBounds(), canvas, scaleFactor, selectedMark.hasHandles(), getCurrentRotation());
            }

            // Drawn last so the stroke in progress sits on top of every saved mark and the menu.
            touchHandler.drawInProgress(context, canvas, paint, scaleFactor);
        }
    }

    @Override
    public void onButtonPressed(int button_id, GenericMark mark) {

        // delete
        if (button_id == OptionsMenu.BUTTON_DELETE) {
            // The snapshot is pushed before any mark is removed, so one undo restores all marks of
            // a group deletion.
            undoableActionBeingTaken();

            if(mark instanceof SelectionMark) {
                // A group selection deletes each member mark, then the group itself is dropped by
                // clearSelection.
                for(GenericMark selected_mark : ((SelectionMark) mark).getMarks()) {
                    deleteMark(selected_mark);
                }
            } else {
                deleteMark(mark);
            }
            
            clearSelection();
        }

        // edit text
        if (button_id == OptionsMenu.BUTTON_EDIT) {
            // The snapshot is taken before the prompt opens, so an undo after the text change
            // restores the old text.
            undoableActionBeingTaken();
            EditMarkPromptListener cb = getPromptRequestedListener();
            if (cb != null) {
                cb.onPromptRequested(getContext().getString(R.string.change_text), this, selectedMark);
            }
        }

        // attach
        if (hasAttach && button_id == OptionsMenu.BUTTON_ATTACH) {
            OnToolRequestedListener cb = getToolRequestedListener();
            if (cb != null) {
                cb.onToolRequested(this);
            }
        }

        // publish
        if (hasPublish && button_id == OptionsMenu.BUTTON_UPLOAD) {
            // The personal layer is saved before publishing so the callback holds the latest
            // version of each mark being promoted.
            savePersonalLayer();
            if(selectedMark instanceof SelectionMark) {
                for(GenericMark selected_mark : ((SelectionMark) selectedMark).getMarks()) {
                    publishMark(selected_mark);
                }
            } else {
                publishMark(selectedMark);
            }
            clearSelection();
        }

        // details
        if (button_id == OptionsMenu.BUTTON_DETAILS) {
            OnToolRequestedListener cb = getToolRequestedListener();
            if (cb != null) {
                // The mark chooses which request to make on the tool listener for its details.
                selectedMark.onDetailsPressed(cb);
            }
        }
    }

    /**
     * Gets data representing the scale factor for adjusting pixel sizes in onDraw.
     * <p/>
     * Using this conversion system allows setting all of the configuration variables to "dp" and
     * dealing with how they display on the current screen.
     */
    @Override
    public float getScaleFactor() {
        // pxConv is the pixel size of one dp. Mapping the unit vector (1,0) through the canvas
        // matrix ignores translation, and its length is the matrix scale regardless of rotation.
        // With density 2 and a matrix scale of 4 rotated 90 degrees, the vector maps to (0,4),
        // length 4, giving 2 / 4 = 0.5, so a 1 dp size drawn as 0.5 image units shows as 2 screen
        // pixels.
        float pxConv = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, this.getResources().getDisplayMetrics());
        float unit_vector[] = new float[2];
        float scale_vector[] = new float[2];

        unit_vector[0] = 1.0f;
        unit_vector[1] = 0.0f;
        getCanvasMatrix().mapVectors(scale_vector, unit_vector);

        return pxConv / (float) Math.sqrt((scale_vector[0] * scale_vector[0]) + (scale_vector[1] * scale_vector[1]));
    }

    public void setPromptRequestedListener(EditMarkPromptListener callback) {
        promptListenerRef = new WeakReference<EditMarkPromptListener>(callback);
    }
    public void setToolRequestedListener(OnToolRequestedListener callback) {
        toolListenerRef = new WeakReference<OnToolRequestedListener>(callback);
    }


    @Override
    public OnToolRequestedListener getToolRequestedListener() {
        // Returns null both when no listener was set and when the weakly held one has been
        // collected, so callers must null-check.
        if (toolListenerRef != null) {
            OnToolRequestedListener cb = toolListenerRef.get();
            if (cb != null) {
                return cb;
            }
        }

        return null;
    }

    public EditMarkPromptListener getPromptRequestedListener() {
        if (promptListenerRef != null) {
            EditMarkPromptListener cb = promptListenerRef.get();
            if (cb != null) {
                return cb;
            }
        }

        return null;
    }

    public void setSaveCallback(OnSaveMarkupLayerCallback callback) {
        saveCallbackRef = new WeakReference<OnSaveMarkupLayerCallback>(callback);
    }


    /**
     * This is where the touchHandler gets his input data from, the matrix that knows
     * how to translate the event into the currently displayed image coordinates
     * and a touch event.
     */
    @Override
    public boolean touchEvent(MotionEvent event) {

        // Touching before any markup is set starts an empty markup flagged as new; setMarkup later
        // moves its marks into the markup it is given.
        if (markupData == null) {
            markupData = new MarkupData();
            markupData.setNew(true);
        }

        // The handler needs the current matrix to map screen touches into image coordinates, and
        // the matrix changes with every pan or zoom.
        touchHandler.updateMatrix(getCanvasMatrix());
        touchHandler.updateGestureDetector(getGestureDetector());

        boolean toRet = touchHandler.touchEvent(event, optionsMenu);
        // The base view gets the event only when the handler did not consume it, so drawing a
        // stroke does not also pan the image.
        toRet = toRet || super.touchEvent(event);
        invalidate();
        return toRet;
    }

    /**
     * Called when a confirmed single-tap event has occurred. Only called when the detector has
     * determined that the first tap stands alone, and is not part of a double tap.
     *
     * @param event The down motion event of the single-tap.
     * @return true if the event is consumed, else false
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        // Refreshed here as in touchEvent, since the gesture detector may call back after the
        // matrix has changed.
        touchHandler.updateMatrix(getCanvasMatrix());

        boolean toRet = touchHandler.onSingleTapConfirmed(event, optionsMenu);
        invalidate();
        return toRet;
    }

    /**
     * Notified when a double-tap occurs.
     *
     * @param event The down motion event of the first tap of the double-tap.
     * @return true if the event is consumed, else false
     */
    @Override
    public boolean onDoubleTap(MotionEvent event) {
        touchHandler.updateMatrix(getCanvasMatrix());

        boolean toRet = touchHandler.onDoubleTap(event);
        invalidate();

        return toRet;
    }

    /**
     * Notified when an event within a double-tap gesture occurs, including
     * the down, move, and up events.
     *
     * @param e The motion event that occurred during the double-tap gesture.
     * @return true if the event is consumed, else false
     */
    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        // Returning false leaves events inside a double tap to the normal touch path.
        return false;
    }

    @Override
    public void onEmpty() {

    }

    @Override
    public void openPromptFor(GenericMark newest_mark) {
        // A new TextMark opens the text prompt; any other newly placed mark asks the tool listener
        // for a punch item.
        if (newest_mark != null) {
            if (newest_mark instanceof TextMark) {
                EditMarkPromptListener cb = getPromptRequestedListener();
                if (cb != null) {
                    cb.onPromptRequested(getContext().getString(R.string.new_text), this, selectedMark);
                }
            } else {

                OnToolRequestedListener cb = getToolRequestedListener();
                if (cb != null) {
                    cb.onPunchRequested(this);
                }

            }
        }
    }

    @Override
    public void savePersonalLayer() {
        // Without a callback or a markup there is nowhere to save, so the call is a no-op.
        if(saveCallbackRef == null || markupData == null) {
            return;
        }

        OnSaveMarkupLayerCallback cb = saveCallbackRef.get();
        if(cb != null) {
            // Only the personal layer is sent; the published layer is not changed by this view
            // except through publishMark.
            cb.notifyMarkupLayerChanged(markupData, markupData.getPersonalLayer());
        }
    }

    @Override
    public Collection<? extends GenericMark> getPersonalMarks() {
        // Requires markupData to be set; unlike getSelectableMarks there is no null check here.
        return markupData.getPersonalMarks();
    }

    @Override
    public Collection<? extends GenericMark> getSelectableMarks() {
        // Collects the marks of each shown, interactive layer plus their attachments flattened
        // into one list; an empty list is returned before any markup exists.
        ArrayList<GenericMark> selectable_marks = new ArrayList<GenericMark>();
        if(markupData == null) {
            return selectable_marks;}

        for(MarkupLayer layer : markupData.getLayers()) {
            // A public layer is skipped when published marks are hidden and a private one when
            // personal marks are hidden.
            if((layer.isPublic() && !showPublished) || ((!layer.isPublic()) && !showPersonal)) {
                continue;
            }

            if(layer.canInteract()) {
                for (GenericMark mark : layer.getMarks()) {
                    selectable_marks.add(mark);
                    for(GenericMark attachment : mark.getAttachments()) {
                        selectable_marks.add(attachment);
                    }
                }
            }
        }

        return selectable_marks;
    }

    private void publishMark(GenericMark mark) {
        if(saveCallbackRef == null || markupData == null) {
            return;
        }

        // Promoted first, so the markup the callback caches holds the mark as published; the
        // publish request needs only the mark's id.
        markupData.promoteMark(mark);
        OnSaveMarkupLayerCallback cb = saveCallbackRef.get();
        if(cb != null) {
            cb.notifyMarkPublished(markupData, markupData.getPersonalLayer(), mark);
        }

        // Snapshots taken before the publish would restore the mark as personal, so the stack is
        // dropped.
        undoStack.clear();
    }

    @Override
    public void addMark(GenericMark newest_mark) {
        if(newest_mark != null) {
            // The mark goes into the personal layer and straight into the renderer's list, so it
            // shows without a full refreshRenderMarks.
            markupData.addPersonalMark(newest_mark);
            renderHandler.addMark(newest_mark);
        }
    }

    private void deleteMark(GenericMark markToDelete) {
        if(markupData != null) {
            // The layer is looked up before the delete so the layer-changed notice can name the
            // layer the mark was in.
            MarkupLayer layer = markupData.getLayerFor(markToDelete);
            markupData.delete(markToDelete);
            renderHandler.removeMark(markToDelete);

            if (saveCallbackRef != null) {
                OnSaveMarkupLayerCallback cb = saveCallbackRef.get();
                if(cb != null) {
                    // Deletion is reported first, then the whole layer is sent as changed.
                    cb.notifyMarkDeleted(markupData, markToDelete);
                    cb.notifyMarkupLayerChanged(markupData, layer);
                }
            }
        }
    }

    public void undo() {
        if (undoStack.canUndo()) {
            // The current markup is handed to the stack and the snapshot to restore is taken back.
            markupData = undoStack.popUndo(markupData);
            if(markupData != null) {
                for(GenericMark mark : markupData.getMarks()) {
                    // Restored marks are rewired to this view before they are rendered.
                    initializeMark(mark);
                }
                // The renderer, tool and selection are reset because the old selected mark and
                // stroke belong to the replaced markup.
                refreshRenderMarks();
                clearCurrentTool();
                clearSelection();
                // The restored state is saved at once so the stored personal layer matches what is
                // shown.
                savePersonalLayer();
                invalidate();
            }
        }
    }

    public void redo() {
        if (undoStack.canRedo()) {
            markupData = undoStack.popRedo(markupData);
            if(markupData != null) {
                for(GenericMark mark : markupData.getMarks()) {
                    initializeMark(mark);
                }
            }
            refreshRenderMarks();
            clearCurrentTool();
            clearSelection();
            savePersonalLayer();
            invalidate();
        }
    }

    private void refreshRenderMarks() {
        if(renderHandler == null || markupData == null) {
            return;
        }

        // When only one layer is shown but that layer is missing, nothing is rendered.
        if(showPersonal && showPublished) {
            // With both layers shown every mark is rendered; otherwise only the one shown layer's
            // marks are.
            renderHandler.setMarks(markupData.getMarks());
        } else if(showPersonal && markupData.getPersonalLayer() != null) {
            renderHandler.setMarks(markupData.getPersonalLayer().getMarks());
        } else if(showPublished && markupData.getPublishedLayer() != null) {
            renderHandler.setMarks(markupData.getPublishedLayer().getMarks());
        } else {
            // With the shown layer missing or both layers hidden, the renderer gets the marks of a
            // fresh, empty MarkupData.
            renderHandler.setMarks((new MarkupData()).getMarks());
        }
    }

    @Override
    public void undoableActionBeingTaken() {
        // Pushes the markup as it is before the change the caller is about to make, then saves it.
        undoStack.push(markupData);
        savePersonalLayer();
    }

    @Override
    public void cancelLastUndoableAction() {
        // Drops the most recent snapshot when the action it was pushed for did not happen.
        undoStack.cancelLast();
    }

    public void setOnMarkSelectedListener(OnMarkSelectedListener callback) {
        onMarkSelectedListener = callback;
    }

    private OnMarkSelectedListener getOnMarkSelectedListener() {
        return onMarkSelectedListener;
    }

    @Override
    public boolean isPickFirst() {
        return false;
    }

    @Override
    public void setMarkup(MarkupData markup) {
        // The previous markup is kept so marks drawn on a temporary new markup can be carried
        // over.
        MarkupData old_markup = markupData;
        markupData = markup;

        // Incoming marks are wired to this view and handed to the renderer; a null markup or mark
        // list skips this.
        if(markupData != null && markupData.getMarks() != null) {
            for(GenericMark mark : markupData.getMarks()) {
                initializeMark(mark);
            }
            refreshRenderMarks();
        }

        // Marks drawn before the real markup arrived are added to the new markup's personal layer
        // and to the renderer.
        if(old_markup != null && old_markup.isNew()) {
            for(GenericMark old_mark : old_markup.getMarks()) {
                addMark(old_mark);
            }
        }

        invalidate();
    }

    private void initializeMarks() {
        if(markupData != null) {
            for(GenericMark mark : markupData.getMarks()) {
                initializeMark(mark);
            }
        }
    }

    @Override
    public void initializeMark(GenericMark mark) {
        // Canvas bounds come from the loaded image when present, otherwise from the view's own
        // bounds.
        ZoomableBitmap zoomer = getZoomer();

        RectF canvasBounds;

        if(zoomer != null) {
            canvasBounds = getZoomer().getBounds();
        } else {
            canvasBounds = getAbsoluteBounds();
        }
        initializeMark(mark, canvasBounds.width(), canvasBounds.height());
    }

    private void initializeMark(GenericMark mark, float image_width, float image_height) {
        // Wires the menu, undo, invalidation and connectivity listeners and the publish and attach
        // flags into the mark, then repeats for each of its attachments.
        this.optionsMenu.setCanvasBoundsListener(this);
        mark.setUndoListener(this);
        mark.setInvalidationListener(this);

        mark.setPublishable(this.hasPublish);
        mark.setAttachable(this.hasAttach);
        mark.setOnConnectivityListener(onConnectivityListener);

        if(mark.getAttachments() != null) {
            for (MarkupAttachment attachment : mark.getAttachments()) {
                initializeMark(attachment, image_width, image_height);
            }
        }
    }

    @Override
    public void setImageBitmap(CacheMachine image_cache) throws IOException {
        // Loads the cached image contents and hands them on with the cache.
        setImageBitmap(image_cache.imageContents(), image_cache);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap, CacheMachine image_cache) throws IOException {
        super.setImageBitmap(bitmap, image_cache);

        // Marks are reinitialized against the newly set image.
        if(markupData != null) {
            for(GenericMark mark : markupData.getMarks()) {
                initializeMark(mark);
            }
        }
    }

    /**
     * Sets the color for the next tool stroke and also recolors the selected mark, as an undoable
     * and saved change when it changes the mark (always for a group, whose members may differ).
     * Stroke and alpha below follow the same rule.
     */
    public void setCurrentColor(GenericMarkColor currentColor) {
        this.touchHandler.setCurrentColor(currentColor);
        // A group is always treated as changed, since its members may hold different colors.
        if(selectedMark != null && (selectedMark instanceof SelectionMark || selectedMark.getColor() != currentColor)) {
            undoableActionBeingTaken();
            selectedMark.setColor(currentColor);
            savePersonalLayer();
            invalidate();
        }
    }

    public void setCurrentStroke(int id) {
        this.touchHandler.setCurrentStroke(id);
        if(selectedMark != null && (selectedMark instanceof SelectionMark || selectedMark.getStrokeId() != id)) {
            undoableActionBeingTaken();
            selectedMark.setStroke(id);
            savePersonalLayer();
            invalidate();
        }
    }

    public void setCurrentAlpha(int id) {
        this.touchHandler.setCurrentAlpha(id);
        if(selectedMark != null && (selectedMark instanceof SelectionMark || selectedMark.getAlpha() != id)) {
            undoableActionBeingTaken();
            selectedMark.setAlpha(id);
            savePersonalLayer();
            invalidate();
        }
    }

    @Override
    public void setCurrentTool(GenericMark mark) {
        touchHandler.setCurrentTool(mark);
    }

    public void putState(Bundle savedInstanceState) {
        if(saveCallbackRef != null) {
            OnSaveMarkupLayerCallback cb = saveCallbackRef.get();
            if(cb != null) {
                // The saved useCache flag picks the cached markup over a fresh request; the key is
                // then removed so it applies to this restore only.
                if(savedInstanceState.getBoolean("useCache")) {
                    cb.requestCachedMarkup(this);
                } else {
                    cb.requestMarkup(this);
                }
                savedInstanceState.remove("useCache");

                // Layer flags are restored only when present, so a bundle without them keeps both
                // layers shown.
                if(savedInstanceState.containsKey("showPublished")) {
                    showPublished = savedInstanceState.getBoolean("showPublished");
                }

                if(savedInstanceState.containsKey("showPersonal")) {
                    showPersonal = savedInstanceState.getBoolean("showPersonal");
                }
                invalidate();
            }
        }
    }

    /**
     * Notified of a fling event when it occurs with the initial on down {@link android.view.MotionEvent}
     * and the matching up {@link android.view.MotionEvent}. The calculated velocity is supplied along
     * the x and y axis in pixels per second.
     *
     * @param e1        The first down motion event that started the fling.
     * @param e2        The move motion event that triggered the current onFling.
     * @param velocityX The velocity of this fling measured in pixels per second
     *                  along the x axis.
     * @param velocityY The velocity of this fling measured in pixels per second
     *                  along the y axis.
     * @return true if the event is consumed, else false
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // The base view flings only when the interaction handler allows it; when the handler
        // returns false, super is not called.
        return touchHandler.onFling() && super.onFling(e1, e2, velocityX, velocityY);
    }

    public Bundle getState() {
        Bundle state = new Bundle();

        if(markupData != null) {
            // useCache is written only when markup was loaded, so putState requests a fresh markup
            // otherwise.
            state.putBoolean("useCache", true);
        }
        state.putBoolean("showPublished", showPublished);
        state.putBoolean("showPersonal", showPersonal);

        return state;
    }

    public MarkupData getMarkupData() {
        return markupData;
    }

    public GenericMark getSelectedMark() {
        return selectedMark;
    }

    public void setHasPublish(boolean checked) {
        hasPublish = checked;
    }

    public Bitmap getMarkedBitmap() {
        Bitmap currentBitmap;
        try {
            ZoomableBitmap zoomer = getZoomer();
            if (zoomer == null) {
                currentBitmap = null;
            } else {
                // The temp file serves as backing for converting an immutable bitmap into one that
                // can be drawn on.
                File tempfile = File.createTempFile("fieldapp", "imageMutator", getContext().getCacheDir());
                currentBitmap = zoomer.getFullBitmap();
                if (currentBitmap == null) {
                    currentBitmap = null;
                } else {
                    if (!currentBitmap.isMutable()) {
                        currentBitmap = ImageHelper.convertToMutable(currentBitmap, tempfile);
                        // A temp file that cannot be deleted raises an IOException, which sends
                        // the method to the fallback below.
                        boolean result = tempfile.delete();

                        if (!result) {
                            throw new IOException("Could not clear temp file");
                        }
                    }
                    if (markupData != null) {
                        Canvas canvas = new Canvas(currentBitmap);
                        Paint paint = new Paint();

                        for (GenericMark mark : markupData.getMarks()) {
                            // Only marks of the layers shown are exported.
                            MarkupLayer layer = markupData.getLayerFor(mark);
                            // Marks whose layer is hidden are skipped; marks with no layer found
                            // are drawn.
                            if (layer != null && (layer.isPublic() ? !showPublished : !showPersonal)) continue;
                            mark.onDraw( getContext(), canvas, paint, getScaleFactor());
                            //Attachments are drawn on the individual marks and we want it to match as closely
                            //as possible to the user displayed markup.
                            mark.onDrawAttachments( getContext(), canvas, paint, getScaleFactor());
                        }
                    }
                }
            }
        } catch (OutOfMemoryError | IOException e) {
            // On running out of memory or an IO failure, the view itself is drawn into a smaller
            // bitmap. The divisor from ImageHelper shrinks both sides, so a 4000 by 3000 image
            // with a divisor of 2 gives a 2000 by 1500 bitmap.
            int divisor = ImageHelper.calculateInSampleSize(getZoomer().getHeight(), getZoomer().getWidth(), ImageHelper.MAX_IMAGE_SIZE, ImageHelper.MAX_IMAGE_SIZE);
            currentBitmap = Bitmap.createBitmap(getZoomer().getWidth() / divisor, getZoomer().getHeight() / divisor, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(currentBitmap);

            // The view is laid out to the bitmap size, zoomed out and cleared of selection so the
            // whole image is drawn without a menu.
            layout(0, 0, currentBitmap.getWidth(), currentBitmap.getHeight());
            zoomOut();
            clearSelection();
            draw(canvas);
        }

        return currentBitmap;
    }

    public File getMarkedFile() {
        File outputFile;

        try {
            // Writes the marked bitmap to a cache-dir temp file as JPEG at quality 100.
            outputFile = File.createTempFile("fieldapp", "outputFile", getContext().getCacheDir());
            Bitmap markedBitmap = getMarkedBitmap();
            if (markedBitmap == null) {
                throw new IOException("getMarkedBitmap returned null");
            }
            BufferedOutputStream bufout = new BufferedOutputStream(new FileOutputStream(outputFile));
            markedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bufout);
            bufout.flush();
            bufout.close();
        } catch (IOException e) {
            Toast.makeText(getContext(), getContext().getString(R.string.couldnt_create_markup_file_OOM), Toast.LENGTH_SHORT).show();
            outputFile = null;
        }

        return outputFile;
    }

    public void notifyNoSavedState() {
        if(saveCallbackRef != null) {
            OnSaveMarkupLayerCallback cb = saveCallbackRef.get();
            if(cb != null) {
                // With no saved state the markup is always requested fresh rather than from cache.
                cb.requestMarkup(this);
            }
        }
    }

    @Override
    public void setGestureDetector(Context context) {
        gestureDetector = new GestureDetector(context, this);
        // Long press is disabled and this view receives the single and double tap callbacks.
        gestureDetector.setIsLongpressEnabled(false);
        gestureDetector.setOnDoubleTapListener(this);
    }


    public void switchLayers(boolean publicLayer, boolean personalLayer) {
        // Selection and tool are cleared first, since the selected mark may be on a layer being
        // hidden.
        clearSelection();
        clearCurrentTool();
        this.showPublished = publicLayer;
        this.showPersonal = personalLayer;

        refreshRenderMarks();

        invalidate();
    }

    public void showPersonalLayer() {
        showPersonal = true;
        refreshRenderMarks();
        invalidate();

        if(promptListenerRef != null){
            EditMarkPromptListener cb = promptListenerRef.get();
            if(cb != null) {
                // The prompt listener is told the shown layers changed; switchLayers does not send
                // this notice.
                cb.layersChanged();
            }
        }
    }

    public boolean isShowPublished() {
        return showPublished;
    }

    public boolean isShowPersonal() {
        return showPersonal;
    }

    public void setHasAttachments(boolean checked) {
        hasAttach = checked;
    }

    @Override
    public void onItemSelected(Bundle new_state, GenericViewFragment dialogFragment) {
        if (selectedMark != null) {
            // Each bundle key names one kind of attachment. An attachment of that kind with the
            // same id is selected and the method returns early, skipping the later kinds and the
            // save. Otherwise a new one is made at the selected mark's position.
            Bundle item = new_state.getBundle("punchlistItem");

            if (item != null) {
                GenericMark existingAttachment = null;
                if(selectedMark.getAttachments()!=null) {
                    for (MarkupAttachment marker : selectedMark.getAttachments()) {
                        if (marker instanceof MarkupPunchAttachment) {
                            if (marker.getItemId() == Integer.valueOf(item.getString("id"))) {
                                existingAttachment = marker;
                                setSelectedMark(existingAttachment);
                                return;
                            }
                        }
                    }
                }
                if(existingAttachment==null) {
                    // Unlike the later kinds, this branch pushes no undo snapshot. The label is
                    // built from the position, so position 3 gives PL 3.
                    MarkupPunchAttachment newPunch = new MarkupPunchAttachment();
                    newPunch.setPosition(selectedMark.getX(), selectedMark.getY());
                    newPunch.setItemId(item.getString("id"));
                    newPunch.setLabel("PL " + item.getInt("position"));
                    selectedMark.addAttachment(newPunch);
                    // A punch attached to a pin leaves the pin selected; on other marks the new
                    // punch becomes the selection.
                    if (!(selectedMark instanceof PinMark)) {
                        setSelectedMark(newPunch);
                    }

                }
            }

            // check to see if there is an rfi in the state
            Bundle rfi = new_state.getBundle("rfi");

            if (rfi != null) {
                undoableActionBeingTaken();
                GenericMark existingAttachment=null;
                if(selectedMark.getAttachments()!=null) {
                    for (MarkupAttachment marker : selectedMark.getAttachments()) {
                        if (marker instanceof MarkupRFIAttachment) {
                            if (marker.getItemId() == Integer.valueOf(rfi.getString("id"))) {
                                existingAttachment = marker;
                                setSelectedMark(existingAttachment);
                                return;
                            }
                        }
                    }

                }
                if(existingAttachment==null) {
                    MarkupRFIAttachment newRfi = new MarkupRFIAttachment();
                    newRfi.setPosition(selectedMark.getX(), selectedMark.getY());
                    // The label is built from the number, so number 7 gives RFI 7.
                    newRfi.setItemId(rfi.getString("id"));
                    newRfi.setLabel("RFI " + rfi.getString("number"));
                    selectedMark.addAttachment(newRfi);
                    setSelectedMark(newRfi);
                }
            }

            // check to see if there is one in the state
            Bundle file = new_state.getBundle("file");

            if (file != null) {
                undoableActionBeingTaken();
                GenericMark existingAttachment=null;
                if(selectedMark.getAttachments()!=null) {
                    for (MarkupAttachment marker : selectedMark.getAttachments()) {
                        if (marker instanceof MarkupDocumentAttachment) {
                            if (marker.getItemId() == Integer.valueOf(file.getString("legacy_id"))) {
                                existingAttachment = marker;
                                setSelectedMark(existingAttachment);
                                return;
                            }
                        }
                    }
                }
                if(existingAttachment==null) {
                    MarkupDocumentAttachment newDocument = new MarkupDocumentAttachment();
                    newDocument.setPosition(selectedMark.getX(), selectedMark.getY());
                    // The item id is matched and stored from legacy_id, while id is kept as the
                    // parent id.
                    newDocument.setItemId(file.getString("legacy_id"));
                    newDocument.setParentId(file.getString("id"));

                    newDocument.setLabel( file.getString("filename"));
                    selectedMark.addAttachment(newDocument);
                    setSelectedMark(newDocument);
                }
            }

            // check to see if there is one in the state
            Bundle submittal = new_state.getBundle("submittal");

            if (submittal != null) {
                undoableActionBeingTaken();
                GenericMark existingAttachment=null;
                if(selectedMark.getAttachments()!=null) {
                    for (MarkupAttachment marker : selectedMark.getAttachments()) {
                        if (marker instanceof MarkupSubmittalAttachment) {
                            if (marker.getItemId() == Integer.valueOf(submittal.getString("id"))) {
                                existingAttachment = marker;
                                setSelectedMark(existingAttachment);
                                return;
                            }
                        }
                    }

                }
                if(existingAttachment==null) {
                    MarkupSubmittalAttachment newSubmittal = new MarkupSubmittalAttachment();
                    newSubmittal.setPosition(selectedMark.getX(), selectedMark.getY());
                    newSubmittal.setItemId(submittal.getString("id"));
                    // Number 12 and revision 1 give the label S 12.1.
                    newSubmittal.setLabel("S " + submittal.getString("number") + "."+ submittal.getString("revision"));
                    selectedMark.addAttachment(newSubmittal);
                    setSelectedMark(newSubmittal);
                }
            }

            // Reached only when no existing attachment was found, so the new attachments are saved
            // with the personal layer.
            savePersonalLayer();
        }

        invalidate();
    }

    public AbstractCollection<MarkupAttachment> getMarkupAttachments() {
        if(markupData == null) {
            return null;
        }

        return markupData.getAttachments();
    }

    public void setOnConnectivityListener(OnConnectivityListener onConnectivityListener) {
        this.onConnectivityListener = onConnectivityListener;
        // Marks already loaded are reinitialized so they pick up the new connectivity listener.
        initializeMarks();
    }

    @Override
    public void onStop() {
        super.onStop();

        if(renderHandler != null) {
            // The renderer is stopped along with the base view.
            renderHandler.onStop();
        }
    }

    @Override
    public RectF getZoomableBounds() {
        RectF zoomer_rect = new RectF();
        // The zoomable area is the image bounds widened to cover every mark, so marks outside the
        // image can still be panned to.
        zoomer_rect.set(getZoomer().getBounds());

        if(markupData != null) {
            zoomer_rect.union(markupData.getBounds());
        }

        return zoomer_rect;
    }
}
