package com.norlalor.mobilelibrary.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.norlalor.mobilelibrary.listeners.OnNorlalorImageViewListener;
import com.norlalor.mobilelibrary.listeners.RequestInvalidationListener;
import com.norlalor.mobilelibrary.util.CacheMachine;
import com.norlalor.mobilelibrary.util.ZoomableBitmap;

import java.io.IOException;

/**
 * Handles all view touch events related to image views.
 */
public class NorlalorImageView extends View implements GestureDetector.OnDoubleTapListener,
        GestureDetector.OnGestureListener, RequestInvalidationListener {

    /**
     * Fling velocities arrive in pixels per second, and the updater runs about every 16 ms (about
     * 60 times a second). Dividing by 60 turns them into pixels per frame, so 1200 px/s becomes a
     * 20 px step.
     */
    private static final float INITIAL_FLING_DIVISION = 60.F;
    /**
     * Each frame keeps 85% of the last step. A 20 px step falls below the 0.2 px cutoff after 29
     * frames, which is about 0.46 s.
     */
    private static final float FRICTION_COEFFICIENT = 0.85F;
    /**
     * Converted to pixels with the screen density, so at density 2 the horizontal paging threshold
     * is 96 px.
     */
    private static final float DP_FOR_PAGING = 48;

    /**
     * Used to post the fling deceleration updates
     */
    private static final Handler handler = new Handler();

    private Paint mPaint;

    private boolean enablePager;
    private boolean enableZoomer;
    private boolean zooming;

    private float velocityX = 0.F;
    private float velocityY = 0.F;

    // Keeps track of last points
    private float lastX;
    private float lastY;
    private float lastDistance;

    // Keeps track of everything involving transformations
    private Matrix canvasMatrix = new Matrix();
    private Matrix limitMatrix = new Matrix();
    private Rect viewPane = new Rect();
    private RectF viewPaneF = new RectF();

    // Keeps track of initial coordinates to be able to set pager bounds
    private float initialX;
    private float initialY;

    private RectF new_bounds = new RectF();
    private RectF test_bounds = new RectF();
    private RectF limit_rectangle = new RectF();
    private Point globalOffset = new Point();
    private Matrix transform = new Matrix();
    private int currentRotation;
    private Matrix rotationMatrix = new Matrix();
    private Rect rotationCenter = new Rect();

    private ZoomableBitmap zoomer;

    /**
     * A constructor that initializes Paint.
     */
    public NorlalorImageView(Context context)
    {
        super(context);
        init();
    }

    /**
     * A constructor that initializes Paint.
     */
    public NorlalorImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    /**
     * A constructor that initializes Paint.
     */
    public NorlalorImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Initializes the Paint object used to draw the image
     */
    public void init()
    {
        mPaint = new Paint();
    }

    /**
     * Sets a listener so we know when the user is in a details mode.
     *
     * @param listener
     *            any listener that knows when images are in details mode.
     */
    public void setListener(OnNorlalorImageViewListener listener)
    {
        this.listener = listener;
    }

    public void setGestureDetector(Context context)
    {
        // Set gesture detector
        gestureDetector = new GestureDetector(context, this);
        // Long press is disabled so a held finger is never reported as a long press.
        gestureDetector.setIsLongpressEnabled(false);
        gestureDetector.setOnDoubleTapListener(this);
    }

    /**
     * Sets the bitmap to draw in the view.
     *
     * @param cache
     *            new bitmap to use in the view
     * @throws IOException
     *             if the bitmap or its file cannot be accessed
     */
    public void setImageBitmap(CacheMachine cache) throws IOException
    {
        // A null image from the cache throws IOException before any state changes.
        setImageBitmap(cache.imageContents(), cache);
    }

    /**
     * Deletes the old bitmap drawing cache of the bitmap image
     */
    public void refresh()
    {
        if (zoomer != null) {
            zoomer.recycle();
            zoomer = null;
        }
    }

    /**
     * Recycles view to save memory
     */
    public void onStop()
    {
        if (zoomer != null) {
            zoomer.recycle();
        }
        zoomer = null;
    }

    /**
     * This is not the onTouchEvent override, so the owner must forward events here. It returns
     * false only when the pager should take over.
     */
    public boolean touchEvent(MotionEvent event)
    {
        int action = event.getAction();
        // Masking drops the pointer index bits, so pointer down and up match for any finger.
        int actionType = action & MotionEvent.ACTION_MASK;

        if (zoomer != null) {
            zoomer.notifyTouched();
        }

        // Handle action type
        switch (actionType) {

        // Before start dragging, remove any scheduled fling-movement callback
            case MotionEvent.ACTION_DOWN:
                // The handler is static and shared by every instance. The runnable is per
                // instance, so this cancels only this view's fling.
                handler.removeCallbacks(flingUpdater);
                velocityX = 0.F;
                velocityY = 0.F;
                lastX = event.getX();
                lastY = event.getY();
                initialX = lastX;
                initialY = lastY;
                break;

                // Reset points when pointers are raised to make sure we start from scratch when
                // gestures are used
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_UP:
                // Zero means "no previous point". The next move then sets the reference point
                // without moving, so lifting one finger of a pinch does not make the image jump. A
                // previous point lying exactly on x = 0 or y = 0 also counts as unset.
                lastX = 0.F;
                lastY = 0.F;
                break;

                // When moving, check how many fingers we have, and which action should be done:
                // 1 finger -> move canvas
                // 2+ fingers -> move canvas and zoom
            case MotionEvent.ACTION_MOVE:
                float x;
                float y;
                if (event.getPointerCount() > 1) {
                    float zoom = getDistance(event.getX(0), event.getY(0), event.getX(1),
                            event.getY(1));
                    x = (event.getX(0) + event.getX(1)) / 2.F;
                    y = (event.getY(0) + event.getY(1)) / 2.F;
                    // The pinch scales by the ratio of finger distances around their midpoint. A
                    // distance going from 200 to 220 gives a factor of 1.1. The midpoint shift
                    // below also pans the image.
                    scale(zoom / lastDistance, x, y);
                    lastDistance = zoom;
                } else {
                    // These are the coordinates that we will have to use to move the media. When
                    // the pager is enabled and the finger moved horizontally past the paging
                    // threshold, the event is not consumed so the pager can handle it.
                    x = event.getX();
                    // Horizontal drag distance is measured from the touch-down point, not from the
                    // last move.
                    y = event.getY();

                    if (enablePager) {
                        float dpToPixelRatio = getResources().getDisplayMetrics().density;
                        if (x < initialX - DP_FOR_PAGING * dpToPixelRatio || x > initialX
                                + DP_FOR_PAGING * dpToPixelRatio) {
                            // This returns before lastX/lastY are updated and before the gesture
                            // detector sees the event, so the caller can hand the gesture to a
                            // pager.
                            return false;
                        }
                    }
                }

                // Move canvas only if previous points (x,y) are already initialized
                if (lastX != 0.f && lastY != 0.f) {
                    // The displacement is only applied when a previous point exists (see the reset
                    // on pointer up).
                    float displacementX = x - lastX;
                    float displacementY = y - lastY;
                    move(displacementX, displacementY);
                }

                lastX = x;
                lastY = y;
                break;

                // When we detect a second finger, compute distance to be able to zoom
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only pointers 0 and 1 are used. Setting the midpoint here makes the first
                // two-finger move start from where the fingers are.
                lastDistance = getDistance(event.getX(0), event.getY(0), event.getX(1),
                        event.getY(1));
                lastX = (event.getX(0) + event.getX(1)) / 2.F;
                lastY = (event.getY(0) + event.getY(1)) / 2.F;
                break;
        }

        // Notify gesture detector to catch other gestures (e.g.: double tap, long tap)
        if (gestureDetector != null) {
            // Flings are only detected after setGestureDetector has been called. Until then the
            // view never flings.
            gestureDetector.onTouchEvent(event);
        }

        // Return that event has been consumed
          return true;
      }

    @Override
    protected void onDraw(Canvas canvas)
    {
        canvas.save();
        canvas.concat(canvasMatrix);

        // Draw image
        if (zoomer != null) {
            zoomer.onDraw(canvas, mPaint);
        }
        canvas.restore();
    }

    /**
     * Runnable in charge of decelerating the movements of the canvas. Once the velocity is small
     * enough it is reset to 0, and the canvas stops moving.
     */
    private final Runnable flingUpdater = new Runnable()
    {
        // This reschedules itself every 16 ms until both per-frame velocities drop to 0.2 px or
        // less.
        public void run()
        {

            if (Math.abs(velocityX) > 0.2F || Math.abs(velocityY) > 0.2F) {
                velocityX *= FRICTION_COEFFICIENT;
                velocityY *= FRICTION_COEFFICIENT;
                move(velocityX, velocityY);
                handler.postDelayed(this, 16L);
            } else {
                velocityX = 0.F;
                velocityY = 0.F;
            }
        }
    };

    @Override
    public boolean onDown(MotionEvent e)
    {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e)
    {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e)
    {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e)
    {
    }

    /**
     * On event fling, the "fling-handler" will schedule a new movement. The velocity provided by the
     * android device is added to the current velocity of the movement.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        // Velocity is added to what remains of an earlier fling, so quick repeated flings add up.
        this.velocityX += velocityX / (INITIAL_FLING_DIVISION);
        this.velocityY += velocityY / (INITIAL_FLING_DIVISION);

        handler.removeCallbacks(flingUpdater);
        handler.postDelayed(flingUpdater, 16L);
        return true;
    }

    /**
     * Moves the canvas the specified displacementX and displacementY. Each time it's called, it
     * concatenates the translation to the complete transformation started in the view.
     *
     * @param displacementX
     *            distance that the canvas must be moved horizontally.
     * @param displacementY
     *            distance that the canvas must be moved vertically.
     */
    private void move(float displacementX, float displacementY)
    {
        // transform is a shared field that applyTransform may extend with a correction. Calling
        // setTranslate here resets it on every call.
        transform.setTranslate(displacementX, displacementY);
        applyTransform(transform);
        invalidate();
    }

    /**
     * Scales the canvas around the given point. Each time it's called, it concatenates the scale to
     * the complete transformation started in the view.
     */
    private void scale(float factor, float x, float y)
    {
        transform.setScale(factor, factor, x, y);
        applyTransform(transform);
        invalidate();
    }

    /**
     * Rotates the canvas by the given degrees around the center of the visible view area.
     */
    public void rotate(int rotation)
    {
        // Rotation accumulates without wrapping. The global visible rect minus its offset gives
        // the view's visible centre in local coordinates.
        currentRotation += rotation;
        getGlobalVisibleRect(rotationCenter, globalOffset);
        transform.setRotate(rotation, rotationCenter.centerX() - globalOffset.x, rotationCenter.centerY() - globalOffset.y);
        applyTransform(transform);
        invalidate();
    }

    /**
     * Applies a transform to the canvas, so that media doesn't go out of a reasonable limit - based
     * on the view bounds - when scrolling or scaling. Media smaller than the limit is stretched to
     * it, media is pushed back so it doesn't leave the limit, and transforms that would zoom in past
     * the maximum zoom are discarded. Also enables the pager and shows the details when the media
     * fits the view.
     */
    private void applyTransform(Matrix transform)
    {

        // Without a zoomer every transform is ignored. getZoomableBounds also needs a non-null
        // zoomer.
        if (zoomer != null) {

            new_bounds.set(getZoomableBounds());
            getGlobalVisibleRect(viewPane, globalOffset);

            viewPaneF.set(viewPane);
            viewPaneF.offset(-globalOffset.x, -globalOffset.y);

            // Matrix for the current rotation
            rotationMatrix.setRotate(currentRotation, new_bounds.centerX(), new_bounds.centerY());

            // Compute region limit
            limit_rectangle.set(new_bounds);
            // limit_rectangle is the rotated image bounds fitted and centred into the visible
            // pane. This is the fully zoomed-out position that pans and zooms are held to.
            rotationMatrix.mapRect(limit_rectangle);
            limitMatrix.setRectToRect(limit_rectangle, viewPaneF, Matrix.ScaleToFit.CENTER);
            limitMatrix.mapRect(limit_rectangle);

            // Compute position of the image with the new matrix
            Matrix testMatrix = new Matrix(canvasMatrix);
            // This previews where the image would land after the transform, without touching
            // canvasMatrix.
            testMatrix.postConcat(transform);
            testMatrix.mapRect(new_bounds);

            // Init bounds limits for the test rectangle
            test_bounds.set(new_bounds);

            // Compute maximum zoom (a region of at most 100x100 mapped by the new matrix)
            Matrix inv = new Matrix();
            testMatrix.invert(inv);
            RectF max_zoom = new RectF(0.0F, 0.0F, 0.0F, 0.0F);

            max_zoom.set(getZoomableBounds());
            max_zoom.offsetTo(0.0F, 0.0F);

            // The sample region is 100x100, or the image's own size when both sides are 100 or
            // less.
            if (max_zoom.width() > 100.0f || max_zoom.height() > 100.0f) {
                max_zoom.set(0.0F, 0.0F, 100.0f, 100.0f);
            }
            // Example with no rotation: in a 1080x1920 pane, a 100x100 region overflows both sides
            // once the total scale exceeds 19.2.
            testMatrix.mapRect(max_zoom);

            // Whether the image is bigger than the limit in both directions
            boolean canCallOffsets = true;

            // If width fits within the limit, fill the limit horizontally
            if (test_bounds.width() <= limit_rectangle.width()) {
                // A dimension that fits is stretched to fill the limit. This also disables the
                // max-zoom check below.
                test_bounds.left = limit_rectangle.left;
                test_bounds.right = limit_rectangle.right;
                canCallOffsets = false;
            }

            // If height fits within the limit, fill the limit vertically
            if (test_bounds.height() <= limit_rectangle.height()) {

                test_bounds.top = limit_rectangle.top;
                test_bounds.bottom = limit_rectangle.bottom;
                canCallOffsets = false;
            }

            // Check left border
            if (test_bounds.left > limit_rectangle.left) {
                // A dimension larger than the limit is pushed back so no gap shows at either edge.
                test_bounds.offsetTo(limit_rectangle.left, test_bounds.top);
            } else if (test_bounds.right < limit_rectangle.right) {
                test_bounds.offsetTo(limit_rectangle.right - test_bounds.width(), test_bounds.top);
            }

            // Check top
            if (test_bounds.top > limit_rectangle.top) {
                test_bounds.offsetTo(test_bounds.left, limit_rectangle.top);
            } else if (test_bounds.bottom < limit_rectangle.bottom) {
                test_bounds.offsetTo(test_bounds.left, limit_rectangle.bottom - test_bounds.height());
            }

            // Discard the transform when zoomed in past the maximum zoom
            if (canCallOffsets && max_zoom.height() > limit_rectangle.height()
                    && max_zoom.width() > limit_rectangle.width()) {
                // An over-zoomed transform is dropped whole, pan included, and canvasMatrix stays
                // as it was.
                return;
            }

            // Compute final width and height before and after transform
            Matrix m2 = new Matrix();
            // This maps the previewed bounds onto the corrected bounds, giving the scale and
            // translation that bring the image back inside the limit.
            m2.setRectToRect(new_bounds, test_bounds, Matrix.ScaleToFit.FILL);

            // Post concatenate only if matrix is different
            if (!m2.isIdentity()) {
                transform.postConcat(m2);
            }

            // The limit grows by 20 px on each side, so the pager turns on slightly before the
            // image is fully zoomed out. The listener is told on every applied transform,
            // including each move. This field is rebuilt on the next call.
            limit_rectangle.inset(-20, -20);
            if (limit_rectangle.contains(test_bounds)) {
                enablePager = true;
                if (listener != null) {
                    listener.showDetails();
                }
            } else {
                enablePager = false;
                if (listener != null) {
                    listener.hideDetails();
                }
            }
            // Concatenate transformations
            canvasMatrix.postConcat(transform);
        }
    }

    /**
     * Computes distance between two coordinates.
     */
    private float getDistance(float x1, float y1, float x2, float y2)
    {
        return (float) Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
    }

    public void setImageBitmap(Bitmap bmp, CacheMachine cache) throws IOException
    {
        if (bmp == null) {
            throw new IOException("Could not load image or file");
        }

        // Remove any background image
        setBackgroundResource(0);

        // An existing zoomer is re-initialised rather than replaced. The rotation is kept, and the
        // view is fitted again below.
        if (zoomer == null) {
            if (cache != null) {
                zoomer = new ZoomableBitmap(bmp, cache.getFile(), this);
            } else {
                zoomer = new ZoomableBitmap(bmp, null, this);
            }
        } else {
            if (cache != null) {
                zoomer.initialize(bmp, cache.getFile());
            } else {
                zoomer.initialize(bmp, null);
            }
        }

        // The decoder is only enabled while the view is marked visible.
        if (enableZoomer) {
            zoomer.enableDecoder();
        }

        zoomOut();
        invalidate();
    }

    /**
     * Only zoom if X and Y are different than 0 (should happen when object is already displayed)
     */
    public void zoomOut()
    {
        zoomOut(getWidth(), getHeight());
    }

    /**
     * The result is a zoomed-out fit. Example: a 2000x1000 image in a 1000x1000 view gets scale
     * 0.5 and a 250 px vertical offset.
     */
    private void zoomOut(int w, int h)
    {
        if (zoomer != null) {
            if (w != 0 && h != 0) {
                new_bounds.set(getZoomableBounds());

                viewPaneF.set(0.0F, 0.0F, w, h);

                // Matrix for the current rotation
                rotationMatrix.setRotate(currentRotation, new_bounds.centerX(), new_bounds.centerY());
                // The fit uses the bounding box of the rotated image. preRotate then applies the
                // rotation before the fit.
                rotationMatrix.mapRect(new_bounds);
                limitMatrix.setRectToRect(new_bounds, viewPaneF, Matrix.ScaleToFit.CENTER);

                // canvasMatrix is set directly, bypassing applyTransform, so enablePager and the
                // listener keep their previous state.
                canvasMatrix.set(limitMatrix);
                canvasMatrix.preRotate(currentRotation, new_bounds.centerX(), new_bounds.centerY());

                invalidate();
            } else if (!zooming) {
                // Before layout the size is zero, so the fit is retried on the next message. The
                // zooming flag keeps at most one retry pending.
                postDelayed(new Runnable(){
                    @Override
                    public void run()
                    {
                        zooming = false;
                        zoomOut();
                    }
                }, 1L);
                zooming = true;
            }
        }
    }

    /**
     * If any view size changes (e.g. when a title bar disappears, the view should fill the screen again and properly.
     */
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        // Any resize discards the current zoom and pan and fits the image again.
        super.onSizeChanged(w, h, oldw, oldh);
        zoomOut(w, h);
        invalidate();
    }

    @Override
    public void notifyDataChanged()
    {
        // postInvalidate is used instead of invalidate so this may be called from any thread.
        postInvalidate();
    }

    public void notifyVisible(boolean visible)
    {
        if (visible) {
            enableZoomer = true;
            if (zoomer != null) {
                zoomer.enableDecoder();
                zoomOut();
            }
        } else {
            // Hiding only clears the flag. A later setImageBitmap then skips enableDecoder.
            enableZoomer = false;
        }
    }

    public RectF getAbsoluteBounds()
    {
        if (zoomer != null) {
            return getZoomableBounds();
        } else {
            return new RectF(0.0F, 0.0F, 0.0F, 0.0F);
        }
    }

    /**
     * This returns the live matrix, so changes made by the caller affect drawing.
     */
    public Matrix getCanvasMatrix()
    {
        return canvasMatrix;
    }

    public ZoomableBitmap getZoomer()
    {
        return zoomer;
    }

    public Paint getPaint()
    {
        return mPaint;
    }

    private OnNorlalorImageViewListener listener;
    public GestureDetector gestureDetector;

    public GestureDetector getGestureDetector()
    {
        return gestureDetector;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e)
    {
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e)
    {
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e)
    {
        return false;
    }

    public int getCurrentRotation()
    {
        return currentRotation;
    }

    /**
     * Requires a non-null zoomer. getAbsoluteBounds returns an empty rect instead.
     */
    public RectF getZoomableBounds()
    {
        return zoomer.getBounds();
    }
}
