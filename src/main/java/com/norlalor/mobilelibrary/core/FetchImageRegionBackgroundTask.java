/*
 * Decodes one rectangle of the image held by ImageHelper's shared BitmapRegionDecoder at the
 * sample size read from an ImageRegion at construction. doExecute locks that decoder, rechecks
 * cancellation and recycling, and decodes only when the rectangle lies entirely inside the
 * decoder's bounds; otherwise it returns null without an error. Out-of-memory and illegal-state
 * errors during decoding report a code and cancel the task.
 */
package com.norlalor.mobilelibrary.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;

import com.norlalor.mobilelibrary.listeners.BackgroundTaskListener;
import com.norlalor.mobilelibrary.util.BackgroundTask;
import com.norlalor.mobilelibrary.util.ImageHelper;
import com.norlalor.mobilelibrary.util.ImageRegion;

/**
 * Decode a region of the current image
 *
 */
public class FetchImageRegionBackgroundTask extends BackgroundTask<Object, Bitmap> {

    private final Rect rect;
    private final int inSampleSize;

    /**
     * The rectangle and sample size are read once here, so doExecute ignores its params.
     */
    public FetchImageRegionBackgroundTask(BackgroundTaskListener<Bitmap> listener, ImageRegion target) {
        super(listener);
        this.rect = target.getAsRect();
        this.inSampleSize = target.getInSampleSize();
    }

    @Override
    protected Bitmap doExecute(Object... params) {

        if (!isCancelled()) {
            // RegionDecoders are not thread safe
            Bitmap result = null;
            BitmapFactory.Options o = new BitmapFactory.Options();
            // A sample size of 4, for example, yields a bitmap a quarter of the region's width and
            // height.
            o.inSampleSize = inSampleSize;
            BitmapRegionDecoder drawingLoaderRegionDecoder = ImageHelper.getRegionDecoder();
            if (!isCancelled() && drawingLoaderRegionDecoder != null) {

                // The shared decoder is read once and that instance is locked, because region
                // decoders are not thread safe. Inside the lock it is checked for recycled.
                synchronized (drawingLoaderRegionDecoder) {
                    if (drawingLoaderRegionDecoder != null) {
                        if (!this.isCancelled() && !drawingLoaderRegionDecoder.isRecycled()) {

                            // The decoder's full bounds, e.g. 1000x800, are placed in the scratch
                            // rect so the region can be tested against them.
                            temp.set(0, 0, drawingLoaderRegionDecoder.getWidth(), drawingLoaderRegionDecoder.getHeight());
                            // A region such as (900,0)-(1100,100) extends past a 1000-pixel width,
                            // fails this test and leaves result null with no error reported.
                            if (temp.contains(rect)) {
                                try {
                                    result = drawingLoaderRegionDecoder.decodeRegion(rect, o);
                                } catch (OutOfMemoryError e) {
                                    error(11121, e, "Out of memory!");
                                    this.cancel(true);
                                } catch (IllegalStateException e) {
                                    error(11999, e, "Recycled");
                                    this.cancel(true);
                                }
                            }
                        }
                    }
                }
            }
            return result;
        } else {
            return null;
        }

    }

    /**
     * Nothing to release: this task opens no streams or files.
     */
    @Override
    protected void onCancelled(Bitmap result) {

    }

    /**
     * Scratch rectangle reused by each doExecute call for the bounds test.
     */
    private Rect temp = new Rect();
}
