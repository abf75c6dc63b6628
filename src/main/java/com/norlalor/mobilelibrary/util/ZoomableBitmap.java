/*
 * Draws a large image file from a downsampled preview, then lays sharper tiles from a
 * ZoomableCache over the parts the canvas can see. Both use full-image pixel coordinates:
 * originalTransform stretches the preview onto fullRect. onDraw saves the visible clip in
 * drawBounds, and checkRegions then asks the cache to load tiles for that area. After recycle,
 * zoomedCache is null and every cache step is skipped.
 */
package com.norlalor.mobilelibrary.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;

import com.norlalor.mobilelibrary.listeners.RequestInvalidationListener;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.NavigableSet;

public class ZoomableBitmap {
    /**
     * Bounds of the preview bitmap in its own pixels.
     */
    private RectF originalRect;
    private Bitmap original;
    private ZoomableCache zoomedCache;
    private RectF drawBounds = new RectF();
    private RectF fetchedSize = new RectF();
    private Matrix fetchedTransform = new Matrix();
    /**
     * Maps preview pixels onto fullRect; a 500x375 preview of a 2000x1500 file is scaled by 4 on
     * both axes.
     */
    private Matrix originalTransform;
    /**
     * Scratch rectangles reused on each draw, so drawing allocates none of them.
     */
    private Rect tmpRect = new Rect();
    private RectF tmpRectF = new RectF();
    private File file;
    /**
     * Soft reference to the listener; if it has been cleared, get returns null and that null is
     * passed to the cache.
     */
    private final SoftReference<RequestInvalidationListener> invalidationRef;
    /**
     * Size of the full image file in its own pixels, or the preview bounds when no file size can
     * be read.
     */
    private RectF fullRect;

    public ZoomableBitmap(Bitmap original, File file, RequestInvalidationListener listener){
        invalidationRef = new SoftReference<>(listener);
        initialize(original, file);

    }

    public void initialize(Bitmap original, File file){
        this.file = file;
        if (original == null){
            // First decodes only the file's dimensions, picks a power-of-two sample size that fits
            // the MAX_IMAGE_SIZE limit, then decodes the downsampled pixels.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            options.inSampleSize = ImageHelper.calculateInSampleSize(options.outHeight, options.outWidth,
                    ImageHelper.MAX_IMAGE_SIZE,ImageHelper.MAX_IMAGE_SIZE);
            options.inJustDecodeBounds = false;
            original =  BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        }
        if(file != null) {
            zoomedCache = new ZoomableCache(file, invalidationRef.get());
        }
        this.original = original;
        originalRect = new RectF(0, 0, original.getWidth(), original.getHeight());
        computeFullRect();
        if(originalTransform == null){
            originalTransform = new Matrix();
        }
        // FILL scales each axis on its own, so preview and file that differ slightly in aspect
        // still line up edge to edge.
        originalTransform.setRectToRect(originalRect, fullRect, Matrix.ScaleToFit.FILL);
    }

    private void computeFullRect(){
        if(file != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            fullRect = new RectF(0, 0, options.outWidth, options.outHeight);
        }
        if(file == null || fullRect.isEmpty()){
            // With no file, or a file that gives no bounds, the preview is the full image, so the
            // transform is identity.
            fullRect = originalRect;
        }
    }

    /**
     * Draws the preview first, then each cached tile that overlaps the clip on top of it. A white
     * fill under each tile hides the blurry preview wherever the tile bitmap is transparent.
     */
    public void onDraw(Canvas canvas, Paint paint) {
        paint.setAlpha(255);
        drawBounds.set(canvas.getClipBounds());
        // A negative inset grows the clip by one pixel on every side, so tiles touching its edge
        // still count as overlapping.
        drawBounds.inset(-1,-1);

        canvas.drawBitmap(original, originalTransform, paint);
        if(zoomedCache != null) {
            NavigableSet<ImageRegion> keySet = zoomedCache.snapshot().navigableKeySet();
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.FILL);
            for (ImageRegion fetchedRegion : keySet) {
                tmpRectF.set(fetchedRegion.getAsRect());
                if (tmpRectF.intersect(drawBounds)) {
                    // intersect shrank tmpRectF to the overlap, so the tile's full rectangle is
                    // set again before drawing.
                    tmpRectF.set(fetchedRegion.getAsRect());
                    // Skips tiles narrower than a quarter of the visible width: with a 1000-pixel
                    // clip, a 200-wide tile (800 < 1000) is skipped and a 250-wide one is drawn.
                    if (2 * 2 * tmpRectF.width() < drawBounds.width()) {
                        continue;
                    }
                    Bitmap bitmap = zoomedCache.get(fetchedRegion);
                    if (bitmap == null) {
                        continue;
                    }
                    fetchedSize.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
                    fetchedTransform.setRectToRect(fetchedSize, tmpRectF, Matrix.ScaleToFit.FILL);
                    canvas.drawRect(fetchedRegion.getAsRect(), paint);
                    canvas.drawBitmap(bitmap, fetchedTransform, paint);
                }
            }
            checkRegions();
        }
    }

    /**
     * Uses the drawBounds saved by the last onDraw, clipped to the image and rounded outward to
     * whole pixels, as the area the cache should cover.
     */
    public void checkRegions(){
        if(zoomedCache != null) {
            tmpRectF.set(drawBounds);
            if (tmpRectF.intersect(fullRect)) {
                tmpRectF.roundOut(tmpRect);
                zoomedCache.checkRect(tmpRect);
            }
            zoomedCache.checkDecodeQueue();
        }
    }

    public RectF getBounds(){
        return fullRect;
    }

    public void recycle(){
        original.recycle();
        if(zoomedCache != null) {
            zoomedCache.recycle();
            zoomedCache = null;
        }
    }

    public void enableDecoder(){
        if(zoomedCache != null) {
            zoomedCache.registerRegionDecoder();
        }
    }

    public void notifyTouched() {
        if(zoomedCache != null) {
            zoomedCache.registerRegionDecoder();
        }
    }
    /**
     * Decodes the whole file at full resolution with no sampling; on Honeycomb and newer the
     * result is mutable.
     */
    public Bitmap getFullBitmap(){
        BitmapFactory.Options options = new BitmapFactory.Options();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            options.inMutable = true;
            options.inPreferQualityOverSpeed = true;
        }
        return  BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    /**
     * The float width of fullRect is cast to int, which drops any fraction.
     */
    public int getWidth() {
        return (int) getBounds().width();
    }

    public int getHeight() {
        return (int) getBounds().height();
    }
}
