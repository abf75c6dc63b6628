/*
 * Supplies GenericMarkupHandler with runnables that save, publish and delete markup for a drawing
 * revision. Each factory method returns null when its input or the listener is missing. Otherwise
 * it builds the runnable from the listener's revision id, the MarkupData.DRAWING_HOLDER holder and
 * the handler's token. Publish and delete use the same publication params with authToken added;
 * save passes the layer, its UID and the token straight to SaveMarkupLayerRunnable.
 */
package com.calveria.util;

import android.content.Context;

import com.norlalor.mobilelibrary.core.data.MarkupData;
import com.norlalor.mobilelibrary.core.data.MarkupLayer;
import com.norlalor.mobilelibrary.listeners.OnMarkupHandlerListener;
import com.norlalor.mobilelibrary.util.data.Params;
import com.norlalor.mobilelibrary.util.markup.GenericMark;
import com.norlalor.mobilelibrary.util.markup.GenericMarkupHandler;

public class MarkupHandler extends GenericMarkupHandler {

    public MarkupHandler(Context context, OnMarkupHandlerListener listener) {
        super(context, listener);
    }

    @Override
    public Runnable getSaveMarkupLayerRunnable(MarkupLayer markupLayer) {
        Runnable runnable = null;

        if (markupLayer != null && getListener() != null) {
            // A clone of the layer is passed, while the UID is read from the original layer.
            runnable = new SaveMarkupLayerRunnable(
                    markupLayer.clone(),
                    getContext(),
                    getListener(),
                    MarkupData.DRAWING_HOLDER,
                    getListener().getRevisionId(),
                    markupLayer.getUID(),
                    getToken()
            );
        }

        return runnable;
    }

    @Override
    public Runnable getPublishMarkupLayerRunnable(GenericMark mark) {
        Runnable runnable = null;

        if (mark != null && getListener() != null) {

            final Params params = mark.getPublicationParams(MarkupData.DRAWING_HOLDER,
                    getListener().getRevisionId());
            // The token travels as a form field named authToken alongside the publication params.
            params.put("authToken", getToken());

            runnable = new PublishMarkupRunnable(mark,
                    getContext(), getListener(), params);
        }

        return runnable;
    }

    @Override
    public Runnable getDeleteMarkupLayerRunnable(GenericMark mark) {
        Runnable runnable = null;

        if (mark != null && getListener() != null) {

            final Params params = mark.getPublicationParams(MarkupData.DRAWING_HOLDER,
                    getListener().getRevisionId());
            params.put("authToken", getToken());

            // Builds the same params as publish; only the runnable differs, and it posts to the
            // listener's deletion URL through HttpPostService.
            runnable = new DeleteMarkupRunnable(mark,
                    getContext(), getListener(), params);
        }

        return runnable;
    }
}
