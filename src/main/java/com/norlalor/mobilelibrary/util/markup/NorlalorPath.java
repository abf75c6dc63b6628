/*
 * Wraps an Android Path and keeps two caches derived from it: the path cut into short segments for
 * hardware-accelerated drawing, and a list of sampled integer points. Every edit (lineTo, quadTo,
 * rewind, transform) clears the validity flags so the next cleverishDraw or getPoints rebuilds the
 * data. A transform instead moves the cached segments along with the path while they stay small
 * enough. All measuring goes through one static PathMeasure that is shared by every instance, so
 * each use of it is wrapped in a lock on that object.
 */
package com.norlalor.mobilelibrary.util.markup;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.os.Build;

import com.norlalor.mobilelibrary.util.ImageHelper;

import java.util.ArrayList;

// Behaves like a Path, but also keeps the path split into cached segments for hardware accelerated drawing.
public class NorlalorPath extends Path {
    
    /**
     * Shared by all instances. setPath replaces its state, so callers hold this lock from setPath
     * until their last getPosTan or getSegment call.
     */
    private static final PathMeasure pm = new PathMeasure();
    private static final int MAX_PATHS = 10;
    /**
     * Segments from the last hardware draw. Only indices 0..maxPathIndex belong to the current
     * path. Entries are reused by getFreshPath, and the list never shrinks.
     */
    private ArrayList<Path> cachedPaths = new ArrayList<Path>(MAX_PATHS);
    private Path currentPath;
    private int maxPathIndex;
    private boolean pathsValid = false;
    private RectF baseBounds = new RectF();
    /**
     * Stored in the coordinates of the path at the time they were sampled or set, so any edit or
     * transform makes them stale through pointsValid.
     */
    private int[][] points; // Simple array of x and y values
    private boolean pointsValid;
    private Matrix identityMatrix = new Matrix();
    
    public NorlalorPath() {
        super();
    }

    /**
     * Cached segments are not copied: the copy starts with an empty cache and pathsValid false,
     * and rebuilds on its first draw. The points array is shared by reference, not duplicated.
     */
    public NorlalorPath(NorlalorPath path) {
        super(path);
        this.baseBounds = new RectF(path.baseBounds);
        this.currentPath = (path.currentPath == null) ? null : new Path(path.currentPath);
        this.identityMatrix = new Matrix();
        this.pointsValid = path.pointsValid;
        this.points = path.points;
    }

    /**
     * dst is overwritten with this path's contents and its segment cache is dropped before the
     * transform. This path is left unchanged.
     */
    public void transform(Matrix m, NorlalorPath dst) {
        dst.set(this);
        dst.pathsValid = false;
        dst.transform(m);
    }

    @Override
    public void transform(Matrix m) {
        super.transform(m);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && pathsValid) {
            
            // The cached segments are transformed along with the path. If a segment's bounds grow too large,
            // the cache is marked invalid so the segments get rebuilt on the next draw.
            
            for (int i = 0; i <= maxPathIndex; i++)  {
                Path p = cachedPaths.get(i);
                p.transform(m);
                p.computeBounds(baseBounds, true);
                if (baseBounds.width() < (ImageHelper.MAX_TEXTURE_SIZE * 0.75) && baseBounds.height() < (ImageHelper.MAX_TEXTURE_SIZE * 0.75)) {
                    continue;
                }
                // baseBounds serves only as scratch here. After the break the remaining segments
                // stay untransformed, which is harmless because pathsValid is now false and the
                // whole cache is rebuilt on the next draw.
                pathsValid = false;
                break;
            }

        }
        pointsValid = false;
    }

    @Override
    public void rewind() {
        synchronized (pm) {
            super.rewind();
            pathsValid = false;
            pointsValid = false;
        }
    }
    
    @Override
    public void lineTo(float x, float y) {
        super.lineTo(x, y);
        pathsValid = false; // TODO: Optimize
        pointsValid = false;
    }

    @Override
    public void quadTo(float x1, float y1, float x2, float y2) {
        super.quadTo(x1, y1, x2, y2);
        pathsValid = false;
        pointsValid = false;
    }
    
    /**
     * PathMeasure covers only the first contour, so with forceClosed false this is the point at
     * distance 0 of that contour.
     */
    protected float[] getStart() {
        synchronized (pm) {
            float[] res = new float[2];
            pm.setPath(this, false);
            pm.getPosTan(0f, res, null);
            return res;
        }
    }
    
    protected float[] getFinish() {
        synchronized (pm) {
            float[] res = new float[2];
            pm.setPath(this, false);
            pm.getPosTan(pm.getLength(), res, null);
            return res;
        }
    }
    
    /**
     * Returns {startX, startY, endX, endY} from a single setPath, so both ends come from the same
     * measurement of the first contour.
     */
    public float[] getStartAndEnd() {
        synchronized (pm) {
            float[] start = new float[2];
            float[] finish = new float[2];
            pm.setPath(this, false);
            pm.getPosTan(0f, start, null);
            pm.getPosTan(pm.getLength(), finish, null);
            return new float[] { start[0], start[1], finish[0], finish[1] };
        }
    }

    /**
     * The casts truncate toward zero, so 3.9 becomes 3 and -3.9 becomes -3.
     */
    protected int[] getIntStart() {
        float[] s = getStart();
        return new int[] { (int) s[0], (int) s[1] };
    }
    
    protected int[] getIntFinish() {
        float[] s = getFinish();
        return new int[] { (int) s[0], (int) s[1] };
    }

    // Attempts to maximize hardware acceleration
    @SuppressLint("NewApi")
    public void cleverishDraw(Canvas canvas, Paint paint) {

        // This function caches its path rendering data, which helps with very long paths such as freehand or highlighter marks.

        // TODO: Handle clip changes to improve performance

        synchronized (pm) {
            
            // Only hardware-accelerated canvases on newer platforms use the segment cache. Other
            // canvases draw the whole path directly and leave the cache untouched.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && canvas.isHardwareAccelerated()) {

                if (pathsValid) {
                    for (int i = 0; i <= maxPathIndex; i++) {
                        Path p = cachedPaths.get(i);
                        canvas.drawPath(p, paint);
                    }
                } else {
                
                    // Break the path into segments short enough that each one stays below the maximum texture size.
        
                    final int delta = ImageHelper.MAX_TEXTURE_SIZE * 3 / 4;
        
                    // With delta 1536 and a length of 4000, the loop cuts the spans [0,1536],
                    // [1536,3072] and [3072,4000], then sets maxPathIndex to 2. Each segment is
                    // drawn as soon as it is built, so the first pass also paints the path.
                    int currentPathIdx = 0;
                    pm.setPath(this, false);
                    float length = pm.getLength();
                    float start = 0;
                    float end = delta;
                    
                    getFreshPath(currentPathIdx);
                    
                    while (start < length) {
                        if (end > length) {
                            end = length;
                        }
                        getFreshPath(currentPathIdx);
                        pm.getSegment(start, end, currentPath, true);
                        currentPath.transform(identityMatrix); // This will cause the path to iterate and set the path data, plus the bounds, which helps us to know whether we need to refetch in the future.
                        canvas.drawPath(currentPath, paint);
                        start = end;
                        end += delta;
                        currentPathIdx++;
                    }
        
                    // For an empty path the loop never runs, so maxPathIndex becomes -1 and later
                    // draws go through the cached branch and draw nothing.
                    maxPathIndex = currentPathIdx - 1;
                    pathsValid = true;
                }
                
            } else {
                canvas.drawPath(this, paint);
            }

        }
    }
    
    /**
     * Grows the list only when the index is new. Otherwise it resets the existing Path, so
     * rebuilding the cache reuses the same Path objects.
     */
    private void getFreshPath(int currentPathIdx) {
        // Avoids deallocating memory by keeping the references alive.
        if (cachedPaths.size() <= currentPathIdx) {
            cachedPaths.add(new Path());
        }
        currentPath = cachedPaths.get(currentPathIdx);
        currentPath.reset();
    }

    public int[][] getPoints() {

        if (pointsValid) {
            return points;
        }

        synchronized (pm) {
            pm.setPath(this,  false);
            float length = pm.getLength();
            float[] pos = new float[2];
            // Samples roughly 50 steps along the first contour, with a step of at least 10. For a
            // length of 1000 the step is 20 and size is 52, giving samples at 0, 20, … 1000 and
            // then the exact end. For a length of 100 the step is clamped to 10 and size is 12.
            int delta = (int) (length / 50f);
            if (delta < 10) delta = 10;
            int size = (int) (length / delta) + 2;
            points = new int[size][2];
            
            pm.getPosTan(0, pos, null);
            points[0] = new int[] { (int) pos[0], (int) pos[1]};
            
            for (int i = 0; i < size - 1; i++) {
                pm.getPosTan(i * delta, pos, null);
                points[i] = new int[] { (int) pos[0], (int) pos[1]};
            }
    
            pm.getPosTan(length, pos, null);
            points[size-1] = new int[] { (int) pos[0], (int) pos[1]};
            
            pointsValid = true;
            return points;
        }
    }
    
    /**
     * Appends to whatever the path already holds: the first point starts a new contour and the
     * rest are joined by straight lines. An empty array adds nothing but still becomes the cached
     * points.
     */
    public void setPoints(int[][] p) {
        boolean started = false;
        for (int[] point : p) {
            if (!started) {
                moveTo(point[0], point[1]);
                started = true;
            } else {
                lineTo(point[0], point[1]);
            }
        }
        // The lineTo calls above cleared pointsValid, so it is set again here to make the given
        // array the answer of getPoints.
        points = p;
        pointsValid = true;

    }
    
    public void linearize() {
        linearize(true);
    }
    
    /**
     * Collapses the path into one straight line from its start to its end. With nubbin, the end is
     * nudged by 0.001 on both axes, so even a path whose ends meet keeps a non-zero length.
     */
    public void linearize(boolean nubbin) {
        synchronized (pm) {
            
            float[] s_and_e = getStartAndEnd();
            
            if (nubbin) {
                s_and_e[2] += .001f; // Gives hardware acceleration room to work
                s_and_e[3] += .001f;
            }
    
            // The ends were read before rewind because rewind empties the path they are measured
            // from.
            rewind();
            moveTo(s_and_e[0], s_and_e[1]);
            lineTo(s_and_e[2], s_and_e[3]);
        }
    }

    @Override
    public NorlalorPath clone() {
        return new NorlalorPath(this);
    }

}
