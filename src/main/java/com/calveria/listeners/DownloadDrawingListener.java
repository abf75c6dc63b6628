/*
 * Gives a GenericDownloadListener the details of one Drawing: the id as the unique string,
 * drawing_id as the unique int, a localized title, the PDF filename, the local file and the size.
 * release drops the drawing after the base class has released its own state.
 */
package com.calveria.listeners;

import android.content.Context;
import android.os.Bundle;

import com.calveria.activities.R;
import com.calveria.data.Drawing;
import com.norlalor.mobilelibrary.listeners.GenericDownloadListener;

import java.io.File;

public class DownloadDrawingListener extends GenericDownloadListener {

    private Drawing mDrawing;

    public DownloadDrawingListener(Context context, Bundle state, Drawing drawing) {
        super(context, state);
        mDrawing = drawing;
    }

    @Override
    public String getUniqueString() {
        return mDrawing.getId();
    }

    @Override
    public int getUniqueInt() {
        // The narrowing cast keeps only the low 32 bits of the long drawing_id.
        return (int) mDrawing.drawing_id;
    }

    @Override
    public String getContentTitle() {
        return getContext().getString(R.string.downloading_drawing);
    }

    @Override
    public String getFilename() {
        // The extension is appended to the drawing's filename, so a filename plan becomes
        // plan.pdf.
        return mDrawing.getFilename() + ".pdf";
    }

    @Override
    public File getLocalFile() {
        return mDrawing.getLocalFile();
    }

    @Override
    public String getFileSize() {
        return mDrawing.getPdfSize();
    }

    @Override
    protected void release() {
        super.release();
        mDrawing = null;
    }
}
