/*
 * Publishes one mark through a started service: run builds an Intent for HttpPostService whose
 * UploadParams extra holds the listener's publication URL, the given params and the mark's UID,
 * and starts it, doing nothing once the context is gone.
 */
package com.calveria.util;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.calveria.services.HttpPostService;
import com.norlalor.mobilelibrary.listeners.OnMarkupHandlerListener;
import com.norlalor.mobilelibrary.util.data.Params;
import com.norlalor.mobilelibrary.util.markup.GenericMark;

import java.lang.ref.WeakReference;

public class PublishMarkupRunnable implements Runnable {
    private final GenericMark mark;
    /**
     * Held weakly so a queued runnable does not keep the Context alive.
     */
    private WeakReference<Context> contextRef;
    private OnMarkupHandlerListener listener;
    private final Params upload_params;

    PublishMarkupRunnable(GenericMark mark, Context context, OnMarkupHandlerListener listener, Params upload_params) {
        this.mark = mark.clone();

        contextRef = new WeakReference<Context>(context);
        this.listener = listener;
        this.upload_params = upload_params;
    }

    @Override
    public void run() {

        Context c = contextRef.get();
        // If the context has been collected, the publish is dropped without notice.
        if ( c != null ) {

            Intent i = new Intent(c, HttpPostService.class);
            UploadParams arguments = new UploadParams(listener.getPublicationURL(), this.upload_params, mark.getUID());
            i.putExtra("HttpPostService.ACTION_ARGUMENTS", arguments);
            c.startService(i);
            Log.v("MarkupActivity", "Publishing mark");
        }
    }

}
