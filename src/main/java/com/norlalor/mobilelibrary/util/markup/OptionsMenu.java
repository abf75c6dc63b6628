/*
 * Draws and hit-tests the chrome around a selected mark: a dashed outline, four optional corner
 * resize handles and a bar of option buttons. setVisibleButtons picks which buttons show and in
 * what order. draw lays them out, clamps the bar inside the canvas bounds from the weakly held
 * CanvasBoundsListener, and paints them. checkButtons then maps a tap to a button type. A resize
 * runs onDown to grab a handle, the opposite anchor and a grab offset, then onMove for each move,
 * which returns a Matrix from the original frame to the dragged rectangle; onCancel ends it. The
 * rects tmp and boxRect are scratch space reused across these methods.
 */
package com.norlalor.mobilelibrary.util.markup;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import com.norlalor.mobilelibrary.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class OptionsMenu {
    // button types
    public static final int BUTTON_ATTACH = 3456;
    public static final int BUTTON_EDIT = 144;
    public static final int BUTTON_UPLOAD = 212;
    public static final int BUTTON_DELETE = 355;
    public static final int BUTTON_DETAILS = 3332;
    private static final int TL_HANDLE = 0;
    private static final int LB_HANDLE = 1;
    private static final int RT_HANDLE = 2;
    private static final int RB_HANDLE = 3;
    /**
     * Unscaled side of a handle and of a button; draw and setButtonBounds multiply it by
     * currentScale.
     */
    private static final float HANDLE_SIZE = 48;
    /**
     * Number of visible buttons, kept equal to the size of buttonsToDraw by setVisibleButtons; it
     * sets the width of the button bar.
     */
    int buttonIndex;
    ArrayList<OptionButton> buttonsToDraw = new ArrayList<>();
    Matrix rotationMatrix = new Matrix();
    Matrix inverseTransform = new Matrix();
    Matrix transform = new Matrix();
    Matrix flipTransform = new Matrix();
    RectF boxRect = new RectF();
    /**
     * Scratch rectangle reused by draw, handleHandles and setButtonBounds, so each call overwrites
     * what the previous one left.
     */
    RectF tmp = new RectF();
    /**
     * Handle grabbed in onDown, or null when no drag is active; its type is relabelled while
     * dragging past the anchor.
     */
    private OptionButton currentHandle;
    /**
     * Corner of the original frame opposite the grabbed handle; it stays fixed while the other
     * corner follows the finger.
     */
    private float[] currentAnchor;
    /**
     * Touch point minus the handle box's top-left at onDown; handleHandles adjusts this array in
     * place when the handle flips.
     */
    private float[] currentHandleOffset;
    private OptionButton topLeftHandle = new OptionButton(TL_HANDLE);
    private OptionButton bottomLeftHandle = new OptionButton(LB_HANDLE);
    private OptionButton topRightHandle = new OptionButton(RT_HANDLE);
    private OptionButton bottomRightHandle = new OptionButton(RB_HANDLE);
    private OptionButton deleteButton = new OptionButton(BUTTON_DELETE, R.drawable.delete_text);
    private OptionButton publishButton = new OptionButton(BUTTON_UPLOAD, R.drawable.publish_text);
    private OptionButton attachButton = new OptionButton(BUTTON_ATTACH, R.drawable.link);
    private OptionButton editButton = new OptionButton(BUTTON_EDIT, R.drawable.edit_text);
    private OptionButton detailsButton = new OptionButton(BUTTON_DETAILS, R.drawable.details_text);
    Paint menuPaint = new Paint();
    Paint dashPaint;
    /**
     * Weak, so the menu does not keep the listener alive; setCanvasBoundsListener has to run
     * before draw reads it.
     */
    private WeakReference<CanvasBoundsListener> canvasBoundsListenerRef;

    public OptionsMenu() {
        menuPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        menuPaint.setAntiAlias(true);
        menuPaint.setFilterBitmap(true);
        dashPaint = new Paint();
        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setColor(0xBB454444); // TODO Color resource
    }

    /**
     * Paints the outline, handles and button bar for the given bounds. bounds is changed in place
     * and replaced by the axis-aligned box of itself rotated by -angleDegrees. The handle and
     * button boxes set here are what grabHandle and checkButtons test later, so hit tests follow
     * the last drawn layout.
     */
    public void draw(Context c, RectF bounds, Canvas canvas, float currentScale, boolean hasHandles, float angleDegrees) {
        // draw dotted box outline
        float strokeWidth = 4 * currentScale;
        dashPaint.setStrokeWidth(strokeWidth);
        dashPaint.setPathEffect(new DashPathEffect(new float[]{20 * currentScale, 10 * currentScale}, 0));

        float buttonSize = HANDLE_SIZE * currentScale;

        tmp.set(bounds);
        // Insetting by half the stroke keeps the stroke inside before the rect is pushed out; e.g.
        // at scale 1 with handles each edge moves 2 in and 48 out, ending 46 beyond bounds.
        tmp.inset(strokeWidth / 2, strokeWidth / 2);
        if (hasHandles)
            tmp.inset(-buttonSize, -buttonSize);
        else
            tmp.inset(-buttonSize / 4, -buttonSize / 4);

        canvas.drawRoundRect(tmp, strokeWidth, strokeWidth, dashPaint);

        // draw resize handles for corners
        menuPaint.setStrokeWidth(0);
        menuPaint.setColor(0xBB3E5B9C); // handle color
        menuPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        if (hasHandles) {
            // Each handle sits outside its corner and touches it: at scale s, top-left spans
            // (left-48s, top-48s) to (left, top), which handleHandles relies on when it adds width
            // and height back.
            topLeftHandle.setRectF(bounds.left - buttonSize, bounds.top - buttonSize, currentScale, HANDLE_SIZE, 0);
            bottomLeftHandle.setRectF(bounds.left - buttonSize, bounds.bottom, currentScale, HANDLE_SIZE, 0);
            topRightHandle.setRectF(bounds.right, bounds.top - buttonSize, currentScale, HANDLE_SIZE, 0);
            bottomRightHandle.setRectF(bounds.right, bounds.bottom, currentScale, HANDLE_SIZE, 0);
            canvas.drawRoundRect(topLeftHandle.getBox(), strokeWidth, strokeWidth, menuPaint);
            canvas.drawRoundRect(bottomLeftHandle.getBox(), strokeWidth, strokeWidth, menuPaint);
            canvas.drawRoundRect(topRightHandle.getBox(), strokeWidth, strokeWidth, menuPaint);
            canvas.drawRoundRect(bottomRightHandle.getBox(), strokeWidth, strokeWidth, menuPaint);
        }

        // draw options that are visible
        rotationMatrix.setRotate(-angleDegrees, bounds.centerX(), bounds.centerY());
        rotationMatrix.mapRect(bounds);

        // set and map the rectangle for the background of the options
        boxRect.set(bounds.right, bounds.top, bounds.right + buttonIndex * buttonSize,
                bounds.top + buttonSize);

        // The bar is buttonIndex buttons wide and one high. With handles its right edge ends one
        // button past bounds.right and its bottom sits 1.2 buttons above bounds.top; e.g. right
        // 200, top 100, three 48 buttons give (104, -5.6, 248, 42.4) before clamping. Without
        // handles its right edge ends a quarter button past bounds.right.
        if (hasHandles)
            boxRect.offset(-(buttonIndex - 1) * buttonSize, -buttonSize - 1.2f * buttonSize);
        else
            boxRect.offset(-buttonIndex * buttonSize + buttonSize / 4,
                    -buttonSize / 4 - 1.2f * buttonSize);
        // Mapped through the same -angleDegrees rotation; mapRect replaces it with the
        // axis-aligned bounding box.
        rotationMatrix.mapRect(boxRect);

        // The four checks below slide the bar inside the canvas bounds while keeping its size; if
        // the bar is larger than the canvas, the later right and bottom checks win.
        tmp.set(getCanvasBounds());

        if (boxRect.top < tmp.top) {
            boxRect.bottom = tmp.top + boxRect.height();
            boxRect.top = tmp.top;
        }

        if (boxRect.left < tmp.left) {
            boxRect.right = tmp.left + boxRect.width();
            boxRect.left = tmp.left;
        }

        if (boxRect.right > tmp.right) {
            boxRect.left = tmp.right - boxRect.width();
            boxRect.right = tmp.right;
        }

        if (boxRect.bottom > tmp.bottom) {
            boxRect.top = tmp.bottom - boxRect.height();
            boxRect.bottom = tmp.bottom;
        }

        // Overwrites tmp, so from here on tmp no longer holds the canvas bounds.
        setButtonBounds(boxRect, currentScale, angleDegrees);

        menuPaint.setColor(0xFFDEDDDD); // background for buttons
        canvas.drawRoundRect(boxRect, strokeWidth, strokeWidth, menuPaint);


        // anchor is the smallest button left edge, capped at 0, so it is negative only when a
        // button starts left of x = 0.
        float anchor = 0;
        for (OptionButton b : buttonsToDraw) {
            anchor = Math.min(b.getBox().left, anchor);
        }

        // draw button dividers, and icons or text
        menuPaint.setStrokeWidth(currentScale);
        menuPaint.setColor(0xFF000000); // black
        menuPaint.setStyle(Paint.Style.STROKE);
        for (OptionButton b : buttonsToDraw) {

            // When this test holds, each button shifts right by -anchor, so the leftmost starts at
            // x = 0.
            if (anchor < tmp.left) {
                RectF rf = b.getBox();
                rf.offset(-anchor, 0);
                b.setBox(rf);
            }

            // The canvas is rotated by -angleDegrees about the button's centre for its divider and
            // icon; save and restore keep one button's rotation from carrying over to the next.
            rotationMatrix.setRotate(angleDegrees, b.getBox().centerX(), b.getBox().centerY());

            canvas.save();
            rotationMatrix.invert(inverseTransform);
            canvas.concat(inverseTransform);
            canvas.drawLine(b.getBox().right, b.getBox().top + 7 * currentScale,
                    b.getBox().right, b.getBox().bottom - 7 * currentScale, menuPaint);

            // Icons are decoded once and cached on the button; buttons with resource id 0, such as
            // the handles, never get one.
            if (b.getBitmap() == null && b.getResourceId() != 0)
                b.setBitmap(BitmapFactory.decodeResource(c.getResources(), b.getResourceId()));

            if (b.getBitmap() != null)
                canvas.drawBitmap(b.getBitmap(), null, b.getBox(), menuPaint);

            canvas.restore();
        }

        // draw the border again on top of the buttons
        canvas.drawRoundRect(boxRect, strokeWidth, strokeWidth, menuPaint);
        // A second outline 3 units inside the first makes a double border; boxRect is changed here
        // but rebuilt on the next draw.
        boxRect.inset(3 * currentScale, 3 * currentScale);
        canvas.drawRoundRect(boxRect, strokeWidth, strokeWidth, menuPaint);

    }

    /**
     * Returns the corner opposite the handle, e.g. top-left gives (right, bottom); an unknown type
     * gives (0, 0).
     */
    private float[] grabAnchorForHandle(OptionButton b, RectF bounds) {
        float[] ar = new float[2];
        switch (b.getType()) {
            case TL_HANDLE:
                ar[0] = (bounds.right);
                ar[1] = (bounds.bottom);
                break;
            case LB_HANDLE:
                ar[0] = (bounds.right);
                ar[1] = (bounds.top);
                break;
            case RB_HANDLE:
                ar[0] = (bounds.left);
                ar[1] = (bounds.top);
                break;
            case RT_HANDLE:
                ar[0] = (bounds.left);
                ar[1] = (bounds.bottom);
                break;
        }
        return ar;
    }

    /**
     * Builds the rectangle from the fixed anchor to the dragged corner and returns the matrix that
     * maps mOriginalFrame onto it; currentHandle must be non-null. points minus mDragOffset is the
     * handle box's top-left, and top or left handles lie outside their corner, so their width or
     * height is added back. E.g. frame (100,100,300,300) with the top-left box (52,52,100,100)
     * grabbed at (60,70) gives offset (8,18). Moving to (40,50) then gives (80,80,300,300), a 1.1
     * scale about the anchor.
     */
    public Matrix handleHandles(float[] anchor, RectF mOriginalFrame, float[] points, float[] mDragOffset) {
        transform.reset();
        flipTransform.reset();
        switch (currentHandle.getType()) {
            case TL_HANDLE:
                tmp.set(points[0] + currentHandle.getW() - mDragOffset[0],
                        points[1] + currentHandle.getH() - mDragOffset[1], anchor[0],
                        anchor[1]);
                break;
            case LB_HANDLE:
                tmp.set(points[0] + currentHandle.getW() - mDragOffset[0],
                        anchor[1], anchor[0], points[1] - mDragOffset[1]);
                break;
            case RT_HANDLE:
                tmp.set(anchor[0], points[1] + currentHandle.getH() - mDragOffset[1],
                        points[0] - mDragOffset[0], anchor[1]);
                break;
            case RB_HANDLE:
                tmp.set(anchor[0], anchor[1], points[0] - mDragOffset[0], points[1]
                        - mDragOffset[1]);
                break;
            // Same as the bottom-right case.
            default:
                tmp.set(anchor[0], anchor[1], points[0] - mDragOffset[0], points[1]
                        - mDragOffset[1]);
        }
        // Dragging vertically past the anchor mirrors about the frame centre and relabels the
        // handle to its vertical counterpart, changing the offset by the handle height so the edge
        // stays under the finger. E.g. top-left becomes bottom-left with its offset reduced by H,
        // and the bottom-left formula then yields the same edge as the bottom of a rect whose top
        // is the anchor.
        if (tmp.top > tmp.bottom) {
            flipTransform.preScale(1, -1, mOriginalFrame.centerX(), mOriginalFrame.centerY());
            switch (currentHandle.getType()) {
                case TL_HANDLE:
                    currentHandle.setType(LB_HANDLE);
                    mDragOffset[1] -= currentHandle.getH();
                    break;
                case LB_HANDLE:
                    currentHandle.setType(TL_HANDLE);
                    mDragOffset[1] += currentHandle.getH();
                    break;
                case RT_HANDLE:
                    currentHandle.setType(RB_HANDLE);
                    mDragOffset[1] -= currentHandle.getH();
                    break;
                case RB_HANDLE:
                    currentHandle.setType(RT_HANDLE);
                    mDragOffset[1] += currentHandle.getH();
                    break;
            }
        }
        // Same for a horizontal crossing, using the handle width.
        if (tmp.left > tmp.right) {
            flipTransform.preScale(-1, 1, mOriginalFrame.centerX(), mOriginalFrame.centerY());
            switch (currentHandle.getType()) {
                case TL_HANDLE:
                    currentHandle.setType(RT_HANDLE);
                    mDragOffset[0] -= currentHandle.getW();
                    break;
                case LB_HANDLE:
                    currentHandle.setType(RB_HANDLE);
                    mDragOffset[0] -= currentHandle.getW();
                    break;
                case RT_HANDLE:
                    currentHandle.setType(TL_HANDLE);
                    mDragOffset[0] += currentHandle.getW();
                    break;
                case RB_HANDLE:
                    currentHandle.setType(LB_HANDLE);
                    mDragOffset[0] += currentHandle.getW();
                    break;
            }
        }

        // Normalises tmp so left <= right and top <= bottom before the mapping.
        tmp.sort();

        transform.setRectToRect(mOriginalFrame, tmp, Matrix.ScaleToFit.FILL);
        // Pre-concatenation applies the mirror to points before the frame-to-frame scale.
        transform.preConcat(flipTransform);
        return transform;

    }

    /**
     * Tests the handle boxes from the last draw in top-left, bottom-left, top-right, bottom-right
     * order, so the first hit wins where they overlap; returns null when hasHandles is false or
     * nothing is hit.
     */
    private OptionButton grabHandle(float mX, float mY, boolean hasHandles) {

        OptionButton toReturn = null;
        if (hasHandles) {
            if (topLeftHandle.getBox().contains(mX, mY)) {
                toReturn = topLeftHandle;
            } else if (bottomLeftHandle.getBox().contains(mX, mY)) {
                toReturn = bottomLeftHandle;
            } else if (topRightHandle.getBox().contains(mX, mY)) {
                toReturn = topRightHandle;
            } else if (bottomRightHandle.getBox().contains(mX, mY)) {
                toReturn = bottomRightHandle;
            }
        }
        return toReturn;
    }

    public void onDown(float[] points, RectF originalFrame, boolean hasHandles) {
        float mX = points[0];
        float mY = points[1];
        // A drag that crossed the anchor relabelled its handle; each handle starts from its own corner.
        topLeftHandle.setType(TL_HANDLE);
        bottomLeftHandle.setType(LB_HANDLE);
        topRightHandle.setType(RT_HANDLE);
        bottomRightHandle.setType(RB_HANDLE);
        currentHandle = grabHandle(mX, mY, hasHandles);
        if (currentHandle != null) {
            currentAnchor = grabAnchorForHandle(currentHandle, originalFrame);
            // Keeping the offset from the box's top-left lets the handle move with the finger
            // instead of jumping to it.
            currentHandleOffset = new float[]{points[0] - currentHandle.getBox().left,
                    points[1] - currentHandle.getBox().top};
        }
    }

    /**
     * Needs a handle grabbed by onDown, as isCurrentHandleNotNull reports; frame is the rect the
     * returned matrix maps from.
     */
    public Matrix onMove(float[] points, RectF frame) {

        return handleHandles(currentAnchor, frame, points, currentHandleOffset);

    }

    public void onCancel() {
        currentHandle = null;
    }

    public boolean isCurrentHandleNotNull() {
        return currentHandle != null;
    }

    /**
     * Returns the type of the first visible button whose last laid-out box holds the point, or -1.
     */
    public int checkButtons(float x, float y) {
        for (OptionButton b : buttonsToDraw) {
            if (b == null)
                continue;

            if (b.getBox().contains(x, y))
                return b.getType();
        }
        return -1;
    }

    /**
     * Lays out the button rectangles one after another inside the given box,
     * in the direction given by the rotation.
     */
    private void setButtonBounds(RectF referenceRect, float currentScale, float angleDegrees) {
        float buttonSize = HANDLE_SIZE * currentScale;
        // Reduced mod 360 and then truncated, so 90, 180 and 270 (and e.g. 90.7 or 450) pick a
        // rotated layout, while anything else, including -90, uses the default.
        angleDegrees = angleDegrees % 360;
        // The default lays buttons right to left from the right end of referenceRect at its full
        // height, so the first added button is rightmost; 90 runs top down from the top-right, 180
        // left to right, 270 bottom up from the bottom-left.
        switch ((int) angleDegrees) {
            case 90:
                tmp.set(referenceRect.right - buttonSize, referenceRect.top, referenceRect.right,
                        referenceRect.top + buttonSize);
                break;
            case 180:
                tmp.set(referenceRect.left, referenceRect.top, referenceRect.left + buttonSize,
                        referenceRect.top + buttonSize);
                break;
            case 270:
                tmp.set(referenceRect.left, referenceRect.bottom - buttonSize,
                        referenceRect.left + buttonSize, referenceRect.bottom);
                break;
            default: {
                // start with last button
                tmp.set(referenceRect.right - buttonSize, referenceRect.top, referenceRect.right,
                        referenceRect.bottom);
            }
        }

        // Afterward tmp holds the slot one step past the last button, replacing what draw had left
        // in it.
        for (OptionButton b : buttonsToDraw) {
            b.setRectF(tmp);
            switch ((int) angleDegrees) {
                case 90:
                    tmp.offset(0, buttonSize);
                    break;
                case 180:
                    tmp.offset(buttonSize, 0);
                    break;
                case 270:
                    tmp.offset(0, -buttonSize);
                    break;
                default: {
                    tmp.offset(-buttonSize, 0);
                }
            }
        }
    }

    public void setVisibleButtons(boolean deletable, boolean publishable, boolean editable, boolean attachable, boolean detailsable, boolean modifiable) {
        // The order of adding sets the layout order: delete, publish, attach, details, edit;
        // attach and edit also need modifiable. E.g. deletable and editable but not modifiable
        // shows only delete, with buttonIndex 1.
        buttonIndex = 0;
        buttonsToDraw.clear();

        if (deletable) {
            buttonsToDraw.add(deleteButton);
            buttonIndex++;
        }

        if (publishable) {
            buttonsToDraw.add(publishButton);
            buttonIndex++;
        }

        if (attachable && modifiable) {
            buttonsToDraw.add(attachButton);
            buttonIndex++;
        }

        if (detailsable) {
            buttonsToDraw.add(detailsButton);
            buttonIndex++;
        }

        if (editable && modifiable) {
            buttonsToDraw.add(editButton);
            buttonIndex++;
        }
    }

    public void setCanvasBoundsListener(CanvasBoundsListener canvasBoundsListener) {
        this.canvasBoundsListenerRef = new WeakReference<>(canvasBoundsListener);
    }

    public RectF getCanvasBounds() {
        CanvasBoundsListener canvasBoundsListener = canvasBoundsListenerRef.get();
        // Returns an empty rect once the listener has been collected.
        return canvasBoundsListener != null ? canvasBoundsListener.getZoomableBounds() : new RectF();
    }
}
