/*
 * Asks HttpPostService to delete a mark on the server by sending the listener's deletion URL, the
 * prepared params and the mark's UID in a start intent. The mark is cloned when the runnable is
 * constructed, and the UID is read from that clone. The context is held weakly; if it has been
 * collected by the time run executes, nothing is sent.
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

public class DeleteMarkupRunnable implements Runnable {

    private final GenericMark mark;
    private final Params upload_params;
    private WeakReference<Context> contextRef;
    private OnMarkupHandlerListener listener;

    DeleteMarkupRunnable(GenericMark mark, Context context,
                         OnMarkupHandlerListener listener, Params upload_params) {
        this.mark = mark.clone();
        contextRef = new WeakReference<>(context);
        this.listener = listener;
        this.upload_params = upload_params;
    }

    @Override
    public void run() {
        Context context = contextRef.get();
        if (context != null) {
            // Because UploadParams carries the mark's UID, PostHandler can cache the deletion
            // while offline.
            Intent intent = new Intent(context, HttpPostService.class);
            UploadParams params = new UploadParams(listener.getDeletionURL(),
                    upload_params, mark.getUID()
            );

            intent.putExtra("HttpPostService.ACTION_ARGUMENTS", params);
            context.startService(intent);

            Log.v("MarkupActivity", "Deleting mark");
        }
    }
}
