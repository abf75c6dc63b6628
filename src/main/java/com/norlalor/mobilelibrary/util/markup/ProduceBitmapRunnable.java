/*
 * Renders a list of marks into an offscreen bitmap on a worker thread, then hands the result to a
 * callback on the UI thread. Two bitmaps with their canvases are swapped after each render: one is
 * drawn into while the other holds the last finished frame given to the callback. init refills an
 * existing instance so it can be run again, and both init and run are synchronized on the
 * instance. render_lock is set when a result is posted and cleared when the UI thread receives it.
 * While it is set, a run arriving within 100 ms of the last render returns without drawing.
 */
package com.norlalor.mobilelibrary.util.markup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.norlalor.mobilelibrary.core.data.MarkupAttachment;
import com.norlalor.mobilelibrary.util.DisplayHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ProduceBitmapRunnable implements Runnable {
    
    /**
     * Weak references, so a pending run does not keep the context or callback alive. If the
     * context is gone, run returns without drawing.
     */
    private WeakReference<Context> ctxRef;
    private WeakReference<MarkupRenderedCallback> cbRef;
    private RectF boundsF = new RectF();
    private Rect bounds = new Rect();
    /**
     * Double buffer. After each run the new frame becomes last_rendered, and the previous
     * last_rendered becomes the working bitmap for the next run.
     */
    private Bitmap working_bitmap, last_rendered;
    private Canvas working_canvas, last_canvas;
    private ArrayList<GenericMark> marks = new ArrayList<>();
    private Paint paint = new Paint();
    private Matrix matrix = new Matrix();
    private Matrix identity = new Matrix();
    private Matrix last_matrix = new Matrix();
    private RectF last_bounds = new RectF();
    private boolean render_lock;
    private GenericMark selectedMark;
    private float scaleFactor;
    private long last_rendered_time;

    public ProduceBitmapRunnable(Context context, MarkupRenderedCallback cb, ArrayList<GenericMark> marks_to_render, GenericMark selected_mark, Canvas target_canvas, Matrix target_matrix, float scaleFactor) {
        ctxRef = new WeakReference<Context>(context);
        cbRef = new WeakReference<MarkupRenderedCallback>(cb);
        this.marks.addAll(marks_to_render);
        this.boundsF.set(0, 0, target_canvas.getWidth(), target_canvas.getHeight());
        this.selectedMark = selected_mark;
        this.matrix.set(target_matrix);
        this.scaleFactor = scaleFactor;
    }

    /**
     * Replaces the inputs of a reused instance. The bitmaps and last-frame state carry over.
     */
    public synchronized ProduceBitmapRunnable init(Context context, MarkupRenderedCallback cb, ArrayList<GenericMark> marks_to_render, GenericMark selected_mark, Canvas target_canvas, Matrix target_matrix, float scaleFactor) {
        ctxRef = new WeakReference<Context>(context);
        cbRef = new WeakReference<MarkupRenderedCallback>(cb);
        marks.clear();
        marks.addAll(marks_to_render);
        this.boundsF.set(0, 0, target_canvas.getWidth(), target_canvas.getHeight());
        this.selectedMark = selected_mark;
        this.matrix.set(target_matrix);
        this.scaleFactor = scaleFactor;
        return this;
    }

    @Override
    public synchronized void run() {

        // Throttle: with a result still waiting for the UI thread, a run 50 ms after the last
        // render is dropped, while one 150 ms after it goes ahead.
        if (render_lock) {
            if (System.currentTimeMillis() - last_rendered_time < 100) return;
        }

        Context ctx = ctxRef.get();
        if (ctx == null) return;

        boundsF.roundOut(bounds);

        // Allocates only when there is no working bitmap or the target size changed; a reused
        // bitmap is cleared to transparent. After the first swap the working bitmap is null, so
        // the second run allocates the second buffer. A failed allocation ends the run without
        // posting anything.
        if (working_bitmap == null || working_bitmap.getWidth() != bounds.width() || working_bitmap.getHeight() != bounds.height()) {
            try {
                working_bitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
                if (working_bitmap == null) {
                    System.gc();
                    return;
                }
                working_canvas = new Canvas(working_bitmap);
            } catch (OutOfMemoryError e) {
                System.gc();
                return;
            }
        } else {
            working_bitmap.eraseColor(android.graphics.Color.TRANSPARENT);
        }

        // The canvas is reused between runs, so its matrix is reset to identity after drawing.
        // Without that reset, the next concat would stack on the old matrix.
        working_canvas.concat(matrix);

        // Render all marks offscreen into the working bitmap.

        for (GenericMark mark : marks) {

            if (mark == selectedMark) {
                if (!(mark instanceof MarkupAttachment)) { // The selected mark is skipped here unless it is an attachment
                    continue;
                }
            }

            mark.onDraw(ctx, working_canvas, paint, scaleFactor);
            mark.onDrawAttachments(ctx, working_canvas, paint, scaleFactor);

        }

        // Swap the buffers, so the finished bitmap is the one handed out and the older frame
        // becomes the next drawing target.
        Bitmap temp = last_rendered;
        Canvas temp_c = last_canvas;

        working_canvas.setMatrix(identity);

        last_rendered = working_bitmap;
        last_canvas = working_canvas;

        working_bitmap = temp;
        working_canvas = temp_c;

        // The inverse matrix maps the target canvas rectangle back into the marks' own coordinate
        // space, and boundsF is overwritten in place.
        matrix.invert(last_matrix);
        last_matrix.mapRect(boundsF);
        last_bounds.set(boundsF);

        render_lock = true;

        last_rendered_time = System.currentTimeMillis();

        // PostResultsRunnable copies the matrix and bounds, because a later run may change these
        // fields before the UI thread gets to them.
        DisplayHelper.postFirstToUIThread(new PostResultsRunnable(last_matrix, last_bounds));

    }

    /**
     * Frees only the working buffer. last_rendered is left alone.
     */
    public void recycle() {

        if (working_bitmap != null) {
            working_bitmap.recycle();
            working_bitmap = null;
        }

    }

    // Calling thread: UI thread
    class PostResultsRunnable implements Runnable {

        private final Matrix post_last_matrix;
        private final RectF post_last_bounds;

        public PostResultsRunnable(Matrix last_matrix, RectF last_bounds) {
            this.post_last_matrix = new Matrix(last_matrix);
            this.post_last_bounds = new RectF(last_bounds);
        }

        @Override
        public void run() {
            // Clearing the lock here lets the next run render without waiting for the 100 ms
            // window.
            render_lock = false;
            MarkupRenderedCallback cb = getMarkupRenderCallback();
            if (cb != null) {
                MarkupRenderingInfoListener info = cb.getRenderingInfoListener();
                if (info != null) {
                    // last_rendered is read when this runs on the UI thread, not when it was
                    // posted. The callback is skipped when it has no rendering info listener.
                    cb.rendered(last_rendered, post_last_matrix, post_last_bounds);
                    info.invalidate();
                }
            }
        }
    }

    // Calling thread: UI thread
    private MarkupRenderedCallback getMarkupRenderCallback() {
        return cbRef.get();
    }

    // Calling thread: UI thread via PostResultsRunnable
    public interface MarkupRenderedCallback {

        MarkupRenderingInfoListener getRenderingInfoListener();

        void rendered(Bitmap bitmap, Matrix matrix, RectF last_bounds);

    }

}
