/*
 * Draws a pin marker as a fixed-size image whose bottom-center sits at an anchor point, with a
 * label area for its attachments above it. The underlying path still stores a box as two corners,
 * and the anchor is that box's bottom-center. getX and getY report this anchor, and articulatePath
 * rebuilds the box from it. getBounds widens the path box with the label area, and
 * getInteractionBounds places a PIN_SIZE square scaled by scaleFactor at the anchor.
 * applyFinalTransform moves the anchor through a matrix and keeps the box square.
 */
package com.norlalor.mobilelibrary.util.markup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import com.norlalor.mobilelibrary.R;
import com.norlalor.mobilelibrary.core.data.MarkupAttachment;
import com.norlalor.mobilelibrary.listeners.OnToolRequestedListener;

public class PinMark extends RectangleMark {

    public static final String TYPE_STRING = "Pin";
    Bitmap bitmap;
    /**
     * Side length of the pin image before scaling. The drawn pin is PIN_SIZE * scaleFactor, so it
     * does not grow with the path box.
     */
    float PIN_SIZE = 36f;

    public PinMark() {
        super(new NorlalorPath());
    }

    /**
     * The decoded image is shared with the copy rather than decoded again.
     */
    public PinMark(PinMark other) {
        super(other);
        this.bitmap = other.bitmap;
    }

    public PinMark(NorlalorPath mPath, GenericMarkProperties properties) {
        super(mPath, properties);
    }

    @Override
    public boolean wantsPrompt() {
        return true;
    }

    @Override
    public boolean hasHandles() {
        return false;
    }

    @Override
    public boolean isDetailsable() {
        return true;
    }

    @Override
    public boolean isAttachable() {
        return false;
    }

    @Override
    public int getViewId() {
        return R.id.pinTool;
    }

    @Override
    public int getInternalCategoryId() {
        return 0;
    }

    @Override
    public void applyFinalTransform(Matrix transformation) {

        // The bounding box is already correct, and we know the box we're going to end up with, so we make a new bounding box based
        // on that one, and then handle the anchor point.

        RectF src = super.getBounds();
        // The anchor is mapped separately from the box so that the new box can be rebuilt around
        // it.
        float[] key_point = new float[] { src.centerX(), src.bottom };

        transformation.mapPoints(key_point);
        transformation.mapRect(src);

        // The geometric mean keeps the box square. A box mapped to 40 by 90 gets a side of
        // sqrt(3600) = 60, and is then placed with its bottom-center on the mapped anchor.
        float new_size = (float) Math.sqrt(src.width() * src.height());

        RectF dst = new RectF(key_point[0]-(new_size/2), key_point[1]-new_size, key_point[0]+(new_size/2), key_point[1]);

        // A fresh path holding two corners, the same two-point form that the RectangleMark bounds
        // code reads back.
        path = new NorlalorPath();
        path.moveTo(dst.left, dst.top);
        path.lineTo(dst.right, dst.bottom);

    }

    @Override
    public void onDrawAttachments(Context context, Canvas canvas, Paint paint, float scaleFactor) {

        RectF ourBounds = getInteractionBounds(scaleFactor);

        // The label box sits just above the pin image. It is twice the image's width, centered on
        // it, and runs from one image height above its center up to its top edge.
        RectF labelBounds = new RectF(ourBounds.centerX()- ourBounds.width(), ourBounds.centerY() - ourBounds.height(),
                ourBounds.centerX()+ ourBounds.width(), ourBounds.top);

        // Each attachment inherits the pin's properties and its label box, and is made immutable
        // and unselectable before it is drawn.
        for (MarkupAttachment mark : getAttachments()) {
            mark.setProperties(this.properties);
            mark.setBounds(labelBounds);
            mark.setMutable(false);
            mark.setSelectable(false);
        }

        for (GenericMark mark : getAttachments()) {
            mark.onDraw(context, canvas, paint, scaleFactor);
        }

    }

    @Override
    public void onDraw(Context context, Canvas canvas, Paint paint, float scaleFactor) {
        setFillAlpha(0);
        tmpRect.set(getInteractionBounds(scaleFactor));

        // The image is decoded on first draw. If decoding returns null, nothing is drawn and the
        // decode is tried again on the next draw.
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.markup_pin_image);
        }

        // TODO: Render something based on our unique category and extra information
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, null, tmpRect, null);
        }

    }
    @Override
    public RectF getBounds() {

        RectF ourBounds = super.getBounds();

        // For path bounds (0,0,10,20), the center is (5,10), the label box is (-5,-10,15,0), and
        // the union returned is (-5,-10,15,20).
        RectF labelBounds = new RectF(ourBounds.centerX()- ourBounds.width(), ourBounds.centerY() - ourBounds.height(),
                ourBounds.centerX()+ ourBounds.width(), ourBounds.top);

        ourBounds.union(labelBounds);

        return ourBounds;

    }

    @Override
    public RectF getInteractionBounds(float scaleFactor) {

        // The label area lies above the path box and is centered on it, so the union keeps the
        // path's centerX and bottom. The result is the pin square at the anchor; at scaleFactor 2
        // it is 72 by 72.
        RectF ourBounds = getBounds();
        float centerX = ourBounds.centerX();
        float bottom = ourBounds.bottom;
        return new RectF(centerX - (PIN_SIZE / 2 * scaleFactor), bottom- PIN_SIZE * scaleFactor, centerX + (PIN_SIZE / 2 * scaleFactor), bottom);

    }

    /**
     * Like getInteractionBounds, but also adds a label area above the scaled pin square, sized
     * from that square rather than from the path box.
     */
    public RectF getBounds(float scaleFactor) {

        RectF ourBounds = getBounds();
        float centerX = ourBounds.centerX();
        float bottom = ourBounds.bottom;

        RectF res = new RectF(centerX - (PIN_SIZE/2 * scaleFactor), bottom - PIN_SIZE * scaleFactor, centerX + (PIN_SIZE/2 * scaleFactor), bottom);

        RectF labelBounds = new RectF(res.centerX()- res.width(), res.centerY() - res.height(),
                res.centerX()+ res.width(), res.top);

        res.union(labelBounds);

        return res;

    }

    /**
     * X and Y are the anchor (bottom-center of the path box), not its top-left corner.
     * articulatePath relies on this convention.
     */
    @Override
    public int getX() {
        RectF bounds = super.getBounds();
        return (int) bounds.centerX();
    }

    @Override
    public int getY() {
        RectF bounds = super.getBounds();
        return (int) bounds.bottom;
    }

    @Override
    public int getW() {
        RectF bounds = super.getBounds();
        return (int) bounds.width();
    }

    @Override
    public int getH() {
        RectF bounds = super.getBounds();
        return (int) bounds.height();
    }

    @Override
    public PinMark newInstance(NorlalorPath path, GenericMarkProperties properties) {
        return new PinMark(path, properties);
    }

    @Override
    public int getIcon() {
        return R.drawable.markup_rfi_pin;
    }

    @Override
    public void onDetailsPressed(OnToolRequestedListener listener) {
        // Only the first attachment receives the details request, and nothing happens when there
        // are none.
        if (attachments.size() > 0) {
            MarkupAttachment attachment = attachments.get(0);
            attachment.onDetailsPressed(listener);
        }
    }

    @Override
    public String getTypeString() {
        return TYPE_STRING;
    }
    
    @Override
    public PinMark clone() {
        return new PinMark(this);
    }

    @Override
    public void articulatePath() {
        this.path = new NorlalorPath();
        // Inverse of getX..getH: rebuilds the box so that its bottom-center is (x, y).
        this.path.moveTo(x - w/2, y - h);
        this.path.lineTo(x + w/2, y);
    }
    
}
