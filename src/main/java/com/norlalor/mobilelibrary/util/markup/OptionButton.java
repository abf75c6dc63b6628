/*
 * Holds one options-menu element: a type code, an optional drawable resource id with a bitmap set
 * later, and the box used both for drawing and for hit tests, whose edges and size the getters
 * read.
 */
package com.norlalor.mobilelibrary.util.markup;

import android.graphics.Bitmap;
import android.graphics.RectF;

public class OptionButton {
    private Bitmap bitmap;
    /**
     * Stays 0 when built with the type-only constructor.
     */
    private int resourceId;
    private int type;
    private RectF box;

    public OptionButton(int type) {
        this.type = type;
        box = new RectF();
    }

    public OptionButton(int type, int resourceId) {
        this.type = type;
        this.resourceId = resourceId;
        box = new RectF();
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public RectF getBox() {
        return box;
    }

    /**
     * Replaces the box reference, so the caller's rect becomes the shared box; the setRectF
     * overloads copy into the existing one instead.
     */
    public void setBox(RectF box) {
        this.box = box;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getResourceId() {
        return resourceId;
    }

    public float getX() {
        return box.left;
    }

    public float getY() {
        return box.top;
    }

    public float getH() {
        return box.height();
    }

    public float getW() {
        return box.width();
    }

    /**
     * The box is buttonSize times scaleFactor square, moved down by buffer; e.g. l 10, t 20, scale
     * 2, size 48, buffer 0 gives (10, 20, 106, 116).
     */
    public void setRectF(float l, float t, float scaleFactor, float buttonSize, float buffer) {
        box.set(l, t + buffer, l + buttonSize * scaleFactor, t + buttonSize * scaleFactor + buffer);
    }

    public void setRectF(RectF rectF) {
        box.set(rectF);
    }
}
