/*
 * A rectangle of an image, held as a private copy, together with the sample size to decode it at;
 * it serves as a key and as a sort order. Equality and hashing use the bounds only, so two regions
 * that differ only in sample size are equal. Sorting puts larger areas first, then orders by
 * center from right to left and from bottom to top.
 */
package com.norlalor.mobilelibrary.util;

import android.graphics.Rect;

public class ImageRegion implements Comparable<ImageRegion> {

    private final Rect bounds;
    private int inSampleSize;

    public ImageRegion(Rect bounds) {
        // Copies the rectangle, so later changes to the caller's Rect do not reach this region;
        // inSampleSize is left at 0.
        this.bounds = new Rect(bounds);
    }

    public ImageRegion(int x1, int y1, int x2, int y2, int inSampleSize) {
        this.bounds = new Rect(x1, y1, x2, y2);
        // Swaps coordinates as needed: (10, 20, 5, 2) becomes left 5, top 2, right 10, bottom 20.
        this.bounds.sort();
        this.inSampleSize = inSampleSize;
    }

    public Rect getAsRect() {
        // Returns a copy, so callers cannot change the stored bounds.
        return new Rect(this.bounds);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = bounds.left + 1023;
        result = result * prime + bounds.right;
        result = result * prime + bounds.top;
        result = result * prime + bounds.bottom;
        return result;

    }

    @Override
    public boolean equals(Object other) {
        boolean result = true;
        if (other == this) {
            result = true;
        } else if (!(other instanceof ImageRegion)) {
            result = false;
        } else {
            Rect otherRect = ((ImageRegion) other).getAsRect();
            if (otherRect.left != this.bounds.left ||
                    otherRect.right != this.bounds.right ||
                    otherRect.top != this.bounds.top ||
                    otherRect.bottom != this.bounds.bottom) {
                result = false;
            }
        }
        return result;
    }

    @Override
    public int compareTo(ImageRegion another) {
        // first compare area (larger first), then horizontal center, then vertical center

        Integer otherArea = Integer.valueOf(another.bounds.width() * another.bounds.height());
        Integer area = Integer.valueOf(bounds.width() * bounds.height());
        // Negated so the larger area sorts first: areas 100 and 50 give -1 for the 100 region.
        int result = area.compareTo(otherArea) * -1;
        if (result == 0) {
            // compare horizontal center
            result = another.bounds.centerX() - this.bounds.centerX();
            if (result == 0) {
                result = another.bounds.centerY() - this.bounds.centerY();
            }
        }
        return result;
    }

    public int getInSampleSize() {
        return this.inSampleSize;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Prints left, right, top and bottom in that order, rather than as two corner points.
        sb.append("[").append(bounds.left).append(",").append(bounds.right).append(",").append(bounds.top).append(",").append(bounds.bottom).append("]");
        sb.append(" :: Decode level: ").append(inSampleSize);
        return sb.toString();
    }
}
