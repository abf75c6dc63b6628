/*
 * Keeps the list of marks and draws them from a cached bitmap that ProduceBitmapRunnable produces
 * on a background HandlerThread. The first render draws that bitmap on the calling thread; later
 * ones post a new job only when needsRender says the cache is stale. The rendered callback stores
 * the new bitmap with its matrix and bounds, and clears the marks drawn directly in the meantime.
 * Nothing is drawn unless a live listener is set, and onStop quits the thread and recycles the
 * bitmap and runnable.
 */
package com.norlalor.mobilelibrary.util.markup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.HandlerThread;

import com.norlalor.mobilelibrary.core.data.MarkupAttachment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;

public class DrawViewRenderingHandler implements ProduceBitmapRunnable.MarkupRenderedCallback{

	/**
	 * Every mark that goes into the next background bitmap.
	 */
	private ArrayList<GenericMark> marks_to_render = new ArrayList<GenericMark>();
	/**
	 * Marks added since the last finished bitmap, drawn directly each frame so they show before
	 * the background job ends.
	 */
	private ArrayList<GenericMark> unrendered_marks = new ArrayList<GenericMark>();
	private Bitmap last_rendered;
	private ProduceBitmapRunnable next_runnable;
	private Handler renderMarkupHandler;
	private boolean needs_render = false;
	private Matrix last_matrix = new Matrix();
	private Matrix temp_matrix = new Matrix();
	private RectF tempRect = new RectF();
	private RectF tempRect2 = new RectF();
	private GenericMark selectedMark;
	private RectF last_bounds = new RectF();

	/**
	 * Held weakly, so once the listener is collected, render returns without drawing.
	 */
	private WeakReference<MarkupRenderingInfoListener> renderingInfoListenerRef;

	public void setRenderingInfoListener( MarkupRenderingInfoListener renderingInfoListener )
	{
		renderingInfoListenerRef = new WeakReference<MarkupRenderingInfoListener>( renderingInfoListener );
	}

	@Override
	public MarkupRenderingInfoListener getRenderingInfoListener()
	{
		if ( renderingInfoListenerRef != null )
		{
			MarkupRenderingInfoListener renderingInfoListener = renderingInfoListenerRef.get();
			if ( renderingInfoListener != null )
			{
				return renderingInfoListener;
			}
		}

		return null;
	}

	@Override
	public void rendered(Bitmap last_rendered, Matrix last_matrix,
			RectF last_bounds) {
		// The new bitmap already holds these marks, so they stop being drawn on their own.
		this.unrendered_marks.clear();
		this.last_rendered = last_rendered;
		this.last_matrix = last_matrix;
		this.last_bounds = last_bounds;
	}
	
	public void render(Context context, Canvas canvas, Paint mPaint, float zoom) {
		MarkupRenderingInfoListener renderingInfoListener = getRenderingInfoListener();
		if ( renderingInfoListener == null )
			return;

		// The render thread is created on first use and reused until onStop quits its looper; the
		// next render after that starts a new one.
		if (renderMarkupHandler == null) {
			android.os.HandlerThread handlerThread = new HandlerThread("markupRenderingHandler", 1);
			handlerThread.start();
			renderMarkupHandler = new Handler(handlerThread.getLooper());
		}
		if (this.last_rendered == null)
		{
			next_runnable = new ProduceBitmapRunnable(context, this, marks_to_render, selectedMark, canvas, renderingInfoListener.getCanvasMatrix(), zoom);
			// Runs on the calling thread, so the first frame already has a cached bitmap to draw.
			next_runnable.run();
		}
		else if (needsRender(canvas, renderingInfoListener.getCanvasMatrix()))
		{
			needs_render = false;
			if (next_runnable != null)
			{
				// The existing runnable is re-initialised rather than replaced.
				next_runnable.init(context, this, marks_to_render, selectedMark, canvas, renderingInfoListener.getCanvasMatrix(), zoom);
			}
			else
			{
				next_runnable = new ProduceBitmapRunnable(context, this, marks_to_render, selectedMark, canvas, renderingInfoListener.getCanvasMatrix(), zoom);
			}
			// Pending jobs are dropped so only the newest state gets rendered.
			renderMarkupHandler.removeCallbacksAndMessages(null);
			renderMarkupHandler.post(next_runnable);
		}
		
		for(GenericMark m: unrendered_marks)
		{
			if (m != null)
				m.onDraw(context, canvas, mPaint, zoom);
		}

		// Drawn after the unrendered marks, with full alpha.
		if (last_rendered != null)
		{
			mPaint.setAlpha(255);
			mPaint.setDither(true);
			canvas.drawBitmap(last_rendered, last_matrix, mPaint);
		}
	}

	/**
	 * Maps the canvas rectangle through the inverse canvas matrix into mark coordinates and
	 * compares it with the cached bounds widened by 2. For example, with a 1000-wide cache (1004
	 * after widening) and a visible area 600 wide, the cache covers it and 1004 < 1200, so no
	 * render. With a visible area 500 wide, 1004 < 1000 fails and it re-renders.
	 */
	private boolean needsRender(Canvas canvas, Matrix canvasMatrix) {
		if (needs_render) return true;
		// These selections force a fresh render on every frame.
		if (selectedMark instanceof SelectionMark || selectedMark instanceof MarkupAttachment) return true;
		tempRect.set(last_bounds);
		tempRect2.set(0,0, canvas.getWidth(), canvas.getHeight());
		canvasMatrix.invert(temp_matrix);
		temp_matrix.mapRect(tempRect2);
		tempRect.inset(-2,-2);
		if (tempRect.contains(tempRect2) && tempRect.width() < tempRect2.width() * 2)
		{
			return false;
		}
		return true;
	}

	public void setSelectedMark(GenericMark mark) {
		selectedMark = mark;
		needs_render = true;
	}

	public void addMark(GenericMark newest_mark) {
		marks_to_render.add(newest_mark);
		needs_render=true;
		unrendered_marks.add(newest_mark);
	}
	
	public void removeMark(GenericMark mark) {
		marks_to_render.remove(mark);
		needs_render = true;
	}
	
	public void setMarks(Collection<? extends GenericMark> collection) {
		marks_to_render.clear();
		marks_to_render.addAll(collection);
		needs_render = true;
	}

	public void onStop() {
		if (renderMarkupHandler != null) renderMarkupHandler.getLooper().quit();
		renderMarkupHandler = null;
		if (last_rendered != null)
		{
			last_rendered.recycle();
			last_rendered=null;
		}
		if (next_runnable != null)
		{
			next_runnable.recycle();
			next_runnable=null;
		}
	}
}
