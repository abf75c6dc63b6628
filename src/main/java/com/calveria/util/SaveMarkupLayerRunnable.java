/*
 * Saves a markup layer through a started service: the constructor clones the layer, and run builds
 * upload params from that clone and the holder type and ID, adds the token under authToken, and
 * starts HttpPostService with those params, the listener's upload URL and the uid.
 */
package com.calveria.util;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.calveria.services.HttpPostService;
import com.norlalor.mobilelibrary.core.data.MarkupLayer;
import com.norlalor.mobilelibrary.listeners.OnMarkupHandlerListener;
import com.norlalor.mobilelibrary.util.data.Params;

import java.lang.ref.WeakReference;

public class SaveMarkupLayerRunnable implements Runnable {
    private final MarkupLayer layer;
    private final OnMarkupHandlerListener listener;
    private final WeakReference<Context> contextRef;
    private final String uid;
    private final String holderID;
    private final String holderType;
    private final String token;


    /**
     * Note that holderType comes before holderID in these arguments, unlike the field order.
     */
    public SaveMarkupLayerRunnable(MarkupLayer layer, Context context, OnMarkupHandlerListener listener, String holderType, String holderID, String uid, String token) {
        this.contextRef = new WeakReference<Context>(context);
        this.listener = listener;
        this.layer = layer.clone();
        this.uid = uid;
        this.holderID = holderID;
        this.holderType = holderType;
        this.token = token;
    }

    @Override
    public void run() {
        Context c = contextRef.get();
        // If the context has been collected, the layer is not saved.
        if ( c != null ) {

            Intent i = new Intent(c, HttpPostService.class);
            final Params p = MarkupLayer.getUploadParams(layer, holderType, holderID);
            // authToken is the key PostParamsBackgroundTask reads to send an Authorization header.
            p.put("authToken", token);
            UploadParams arguments = new UploadParams(listener.getUploadURL(), p, uid);
            i.putExtra("HttpPostService.ACTION_ARGUMENTS", arguments);
            c.startService(i);
            Log.v("MarkupActivity", "Saving layer");
        }
    }
}
