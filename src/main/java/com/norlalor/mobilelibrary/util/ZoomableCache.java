/*
 * Caches decoded bitmap tiles of one large image file, keyed by ImageRegion and sized in bytes.
 * checkRect splits a visible rectangle into a grid of tiles, using a sample size matched to the
 * zoom, and looks up each tile; a miss goes to create, which pushes the region onto decodeQueue.
 * checkDecodeQueue runs on the UI thread and starts one FetchImageRegionBackgroundTask at a time,
 * but only once the file's region decoder is registered. It picks the queued region that best
 * overlaps the last viewed rectangle. Each finished tile is put into the cache, the invalidation
 * listener is notified, and the queue is checked again.
 */
package com.norlalor.mobilelibrary.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.Log;

import com.norlalor.mobilelibrary.core.FetchImageRegionBackgroundTask;
import com.norlalor.mobilelibrary.listeners.BackgroundTaskListener;
import com.norlalor.mobilelibrary.listeners.RequestInvalidationListener;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Stack;

public class ZoomableCache extends SortedLruCache<ImageRegion, Bitmap> implements ImageHelper.CreateRegionDecoderListener {

    /**
     * Receives the outcome of one region decode; target is the region the task was started for and
     * becomes the cache key for the result.
     */
    private class RegionFetchListener implements BackgroundTaskListener<Bitmap>{


        final ImageRegion target;


        public RegionFetchListener(ImageRegion target){
            this.target = target;
        }

        @Override
        public void begin() {

        }

        @Override
        public void progress(String message) {
            Log.v("RegionFetchListener Progress", message);
        }

        @Override
        public void error(int code, Throwable error, String message) {
            Log.v("RegionFetchListener Error", message);
        }

        @Override
        public void complete(Bitmap result) {
            Log.v("RegionFectListener", "FetchedRegion: " + target.toString());
            // A null result is not cached, but the queue is still advanced below, so one failed
            // tile does not stall the tiles behind it.
            if(result!=null){
                ZoomableCache.this.put(target, result);
                notifyListener();
            }
            // Posting hands the next decode to the UI thread, where checkDecodeQueue must run.
            DisplayHelper.postToUIThread(new Runnable() {
                @Override
                public void run() {
                    checkDecodeQueue();
                }
            });
        }
    }

    /**
     * The current or most recent decode; checkDecodeQueue starts a new one only when this is null
     * or finished.
     */
    private FetchImageRegionBackgroundTask regionFetchTask;

    /**
     * Orders regions in ascending order of how well they fit rect, so the best fit ends at the top
     * of the Stack and is popped first. A region fully inside ranks above one that partly
     * overlaps, which ranks above one with no overlap.
     */
    private class OverlapComparator implements Comparator<ImageRegion> {

        private final Rect rect;

        public OverlapComparator(Rect rect){
            this.rect = rect;
        }

        @Override
        public int compare(ImageRegion lhs, ImageRegion rhs) {
            Rect lhr = lhs.getAsRect();
            Rect rhr = rhs.getAsRect();

            boolean lhover = rect.contains(lhr);
            boolean rhover = rect.contains(rhr);

            //If both are fully inside
            if(lhover && rhover){
                return 0;
            }

            //If left is inside right is not
            if(lhover){
                return 1;
            }

            //If right is inside left not
            else if(rhover){
                return -1;
            }

            //Neither is fully inside, check partial overlap
            lhover = lhr.intersect(rect);
            rhover = rhr.intersect(rect);

            //Neither overlap
            if(lhover == false && rhover == false){
                // The intersect calls above replace lhr and rhr with their overlap with rect when
                // they intersect, so the areas compared below are overlap areas, not tile areas.
                return 0;
            }

            //Right not left is over
            if(lhover == false)
                return -1;

            //Left not right
            if(rhover == false)
                return 1;

            //Both overlap partially
            //Check size
            int lha = lhr.width()*lhr.height();
            int rha = rhr.width()*rhr.height();

            // Example: overlaps of 100x50 and 80x80 give areas 5000 and 6400, so rhs sorts higher
            // and is decoded first; only on equal areas does the larger inSampleSize sort higher.
            if(lha == rha){

                //If the size is the same then compare sample size
                Integer lhss = lhs.getInSampleSize();
                Integer rhss = rhs.getInSampleSize();

                return lhss.compareTo(rhss);
            }

            return lha>rha?1:-1;

        }
    }

    private final File file;

    /**
     * Image bounds in pixels read from the file header, with the origin at 0,0; checkRect clamps
     * to these bounds and sizes its tiles from them.
     */
    private final RectF fullRect;

    /**
     * Sample size for the whole image, fixed at construction; getZoomLevelFor measures zoom
     * against it.
     */
    private final int maxZoomLevel;

    /**
     * Set while a decoder registration is outstanding, so repeated calls do not request another;
     * onRegionDecoderLoaded clears it.
     */
    private boolean regionDecoderRequested;

    private final WeakReference<RequestInvalidationListener> invalidationRef;

    /**
     * Last rectangle passed to checkRect; both the no-change test and the decode ordering read it.
     */
    private Rect lastRect = new Rect();

    /**
     * Pending regions; decodeSet holds the same regions so duplicate checks need no stack scan,
     * and create and checkDecodeQueue change both together.
     */
    private final Stack<ImageRegion> decodeQueue = new Stack<ImageRegion>();
    private final HashSet<ImageRegion> decodeSet = new HashSet<ImageRegion>(250);

    public ZoomableCache(File imageFileLocation, RequestInvalidationListener requestInvalidationListener) {
        super(ImageHelper.MAX_CACHE_SIZE);

        file = imageFileLocation;

        //Read only the image bounds once and keep the max zoom level for the life of the cache

        BitmapFactory.Options o = new BitmapFactory.Options();
        // Only outWidth and outHeight are filled; no pixel memory is allocated.
        o.inJustDecodeBounds = true;
        o.inPreferredConfig = Bitmap.Config.ARGB_4444;

        BitmapFactory.decodeFile(file.getAbsolutePath(), o);

        fullRect = new RectF(0, 0, o.outWidth, o.outHeight);

        maxZoomLevel = ImageHelper.calculateInSampleSize(o.outHeight, o.outWidth);

        invalidationRef = new WeakReference<RequestInvalidationListener>(requestInvalidationListener);
    }

    @Override
    protected int sizeOf(ImageRegion key, Bitmap value) {
        // Cost in bytes. Example: a 256x256 ARGB_8888 tile has 1024 row bytes and costs 262144
        // against MAX_CACHE_SIZE.
        return value.getRowBytes()*value.getHeight();
    }

    /**
     * Hash of the absolute path, so one file maps to the same decoder id for registering, lookup
     * and release; without a file the id is 0.
     */
    public long getIdForDecoder(){

        JenkinsHash hasher = new JenkinsHash();

        return file != null ? hasher.hash(file.getAbsolutePath().getBytes()) : 0;
    }

    /**
     * Requests a region decoder for the file at most once per outstanding request; if a decoder is
     * already registered it just resumes the queue.
     */
    public void registerRegionDecoder(){


        if(regionDecoderRequested == false){

            if(isRegistered()){
                checkDecodeQueue();
                return;
            }

            regionDecoderRequested = true;

            // Below this API level no request is made, yet the flag stays set, so later calls do
            // nothing.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1){
                return;
            }

            // The decoder is stored under the absolute-path hash but opened from the canonical
            // path; if an exception is caught, regionDecoderRequested stays set.
            try{
                Log.v("ZoomableCache", "Requesting new region decoder");
                ImageHelper.registerRegionDecoder(getIdForDecoder(), file.getCanonicalPath(), this);
            }
            catch (IOException e){

            }
            catch (OutOfMemoryError e){

                Log.v("ZoomableCache", "Low memory condition occurred... ");
                //Request garbage collection
                System.gc();
            }
        }
    }

    private boolean isRegistered(){

        return ImageHelper.isRegistered(getIdForDecoder());
    }

    @Override
    public void onRegionDecoderLoaded() {

        Log.v("ZoomableCache", "Received region decoder loaded notification");

        //Decoder is loaded, allow a new request
        regionDecoderRequested = false;

        // Tiles that were queued before the decoder existed start decoding here.
        checkDecodeQueue();
    }

    /**
     * Queues the region once; no bitmap is produced here. Returning null leaves no entry for now,
     * and the decoded bitmap arrives later through RegionFetchListener.complete and put.
     */
    @Override
    public Bitmap create(ImageRegion key) {

        if(decodeSet.contains(key) == false){
            decodeQueue.add(key);
            decodeSet.add(key);
        }

        //This starts at most one decode at a time
        checkDecodeQueue();

        return null;
    }

    @Override
    public void entryRemoved(boolean evicted, ImageRegion key, Bitmap oldValue, Bitmap newValue) {
        super.entryRemoved(evicted, key, oldValue, newValue);
        // The removed bitmap is recycled, so a caller holding it from an earlier lookup must not
        // draw it after removal.
        oldValue.recycle();
    }

    public void checkDecodeQueue(){


        // decodeQueue, decodeSet and regionFetchTask are touched only on the UI thread; a call
        // from any other thread reposts itself.
        if(DisplayHelper.onUIThread() == false){
            DisplayHelper.postToUIThread(new Runnable() {
                @Override
                public void run() {
                    checkDecodeQueue();
                }
            });

            //If not on the Ui thread get on it
            return;
        }

        if(!isRegistered()){
            //If not registered bail
            return;
        }

        //If already decoding just wait until it is done
        if(regionFetchTask != null && regionFetchTask.isFinished() == false){
            return;
        }

        //If items on the stack fetch them
        if(decodeQueue.empty() == false){

            //Sort the items by overlap with the last view rect
            Collections.sort(decodeQueue, new OverlapComparator(lastRect));

            //Pop first one off of the top of the stack
            ImageRegion region = decodeQueue.pop();
            // The sort uses the current lastRect, so tiles queued earlier are reordered after a
            // scroll, and pop takes the last element, which is the best fit. Removing the region
            // from decodeSet lets it be queued again later, for example after eviction.
            decodeSet.remove(region);
            //If the request isn't null go get it
            if(region != null){

                RegionFetchListener regionListener = new ZoomableCache.RegionFetchListener(region);
                regionFetchTask = new FetchImageRegionBackgroundTask(regionListener, region);

                regionFetchTask.run();
            }
        }

    }


    /**
     * Empties the cache, then releases the decoder stored under this file's id.
     */
    public void recycle(){

        evictAll();

        ImageHelper.releaseImageDecoder(getIdForDecoder());
    }

    /**
     * An unchanged rect does nothing. Clamps the caller's rect in place; lastRect keeps the
     * unclamped copy.
     */
    public void checkRect(Rect rect){

        if(lastRect.equals(rect))
            return;

        lastRect.set(rect);

        // The zoom level comes from the unclamped rect, before the edges below are adjusted.
        int zoomLevel = getZoomLevelFor(rect);

        if(rect.left < 0)
            rect.left = 0;

        if(rect.right > fullRect.right)
            rect.right = (int) fullRect.right;

        if(rect.top < 0)
            rect.top = 0;

        if(rect.bottom > fullRect.bottom)
            rect.bottom = (int) fullRect.bottom;

        // Each tile is half the image size divided by the zoom level; for example, a 4000x3000
        // image at zoom level 2 gives 1000x750 tiles.
        int tileWidth = (int) (fullRect.width()/zoomLevel/2);
        int tileHeight = (int) (fullRect.height()/zoomLevel/2);

        // Edges snap outward to the tile grid. With 1000-wide tiles, left 1500 and right 3200
        // become 1000 and 4000, so numX is 3.
        int left = (int) (Math.floor((double) rect.left /tileWidth)*tileWidth);
        int top = (int) (Math.floor((double) rect.top /tileHeight)*tileHeight);
        int bottom = (int) (Math.ceil((double) rect.bottom /tileHeight)*tileHeight);
        int right = (int) (Math.ceil((double) rect.right /tileWidth)*tileWidth);

        // Checked before numX and numY, because their integer division by a zero tile size would
        // throw.
        if(tileWidth == 0 || tileHeight == 0)
            return;

        int numX = (right-left)/tileWidth;
        int numY = (bottom-top)/tileHeight;



        Log.v("ImageRegion", "Computed Tile Width: " + tileWidth);
        Log.v("ImageRegion", "Computed Tile Height: " + tileHeight);

        LinkedList<ImageRegion> render_stack = new LinkedList<ImageRegion>();

        int tileTop = top;
        // Rows start at the snapped top, and the first row's bottom is capped at the image height.
        int tileBottom = tileTop + tileHeight;

        if(tileBottom > fullRect.bottom)
            tileBottom = (int) fullRect.bottom;

        for(int y = 0; y < numY; y++){

            int x = left;
            // Each row starts again at the snapped left edge.
            int r = x + tileWidth;

            //Stretch the tile to the edge when it ends close to it
            if(r + 40 > fullRect.right)
                r = (int) fullRect.right;

            for(int x_ = 0; x_ < numX; x_++){



                // Every tile gets the sample size of the clamped visible rect, so all tiles
                // requested for one view share one resolution.
                ImageRegion ir = new ImageRegion(x, tileTop, r, tileBottom, ImageHelper.calculateInSampleSize(rect.height(), rect.width()));

                render_stack.add(ir);

                Log.v("FetchedRegion", "Added region to decode queue: " + ir);

                x = r;
                r = x + tileWidth;

                if(r > fullRect.right)
                    r = (int) fullRect.right;

                // Ends the row at the right edge even when numX, counted from the snapped-out
                // right, asks for more tiles.
                if(x >= fullRect.right)
                    break;
            }

            tileTop = tileBottom;
            tileBottom = tileTop + tileHeight;

            //Stretch the tile to the edge when it ends close to it
            if(tileBottom + 40 > fullRect.bottom)
                tileBottom = (int) fullRect.bottom;

            // Ends the grid at the bottom edge even when numY asks for more rows.
            if(tileTop >= fullRect.bottom)
                break;
        }

        // Regions already waiting for a decode are dropped, so they are neither looked up nor
        // queued again.
        render_stack.removeAll(decodeSet);

        // Each lookup returns a cached tile, or on a miss reaches create, which queues the decode.
        for(ImageRegion r : render_stack){
            get(r);
        }

    }
    public void notifyListener(){

        // A weak reference, so the cache does not keep the listener alive; once the listener is
        // collected, notifications are dropped.
        RequestInvalidationListener invalidationListener = invalidationRef.get();

        if(invalidationListener != null)
            invalidationListener.notifyDataChanged();
    }

    private int getZoomLevelFor(Rect rect){
        // Example: with maxZoomLevel 8, a rect that needs sample size 2 gives level 7. A rect
        // covering the whole image gets the same sample size as maxZoomLevel, giving level 1;
        // smaller rects give higher levels and smaller tiles.
        return maxZoomLevel - ImageHelper.calculateInSampleSize(rect.height(), rect.width()) + 1;
    }

}
