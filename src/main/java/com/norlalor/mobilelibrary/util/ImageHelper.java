/*
 * Static image helpers that share one set of mutable size limits and one shared
 * BitmapRegionDecoder. initializeImageHelperConstants fills in the limits and the name string that
 * sanitizeExif and getUserAgent read, so it should run before them. Region decoding is keyed by
 * id: registerRegionDecoder records the requested id and builds the decoder on a new thread,
 * getRegionDecoder and isRegistered hand it out only for a matching id, and releaseImageDecoder
 * frees it; builds and releases all hold the class lock. The remaining methods are independent
 * helpers for sample sizes, temp files, matrices, timestamps, mutable copies and printing.
 */
package com.norlalor.mobilelibrary.util;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.opengl.GLES10;
import android.os.Environment;
import android.support.v4.print.PrintHelper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.norlalor.mobilelibrary.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.Calendar;
import java.util.List;

import org.apache.sanselan.formats.tiff.constants.TiffConstants;
import org.apache.sanselan.formats.tiff.constants.TiffFieldTypeConstants;
import org.apache.sanselan.formats.tiff.write.TiffOutputDirectory;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;

public class ImageHelper {

    /**
     * Longest side, in pixels, that calculateInSampleSize(int, int) targets; stays 512 until
     * initializeImageHelperConstants replaces it.
     */
    public static int MAX_IMAGE_SIZE = 512;
    /**
     * Largest texture side reported by the GL driver once initialized.
     */
    public static int MAX_TEXTURE_SIZE = 512;
    /**
     * Cache budget in bytes once initialized: a sixth of the app's heap class.
     */
    public static int MAX_CACHE_SIZE = 512;
    public static String properName = "Norlalor";
    private static volatile BitmapRegionDecoder regionDecoder;
    /**
     * Id of the image the current regionDecoder was built for; 0 after a release.
     */
    private static volatile long currentRegionDecoderId = 0;
    /**
     * Id from the latest registerRegionDecoder call; a build whose id no longer matches it is
     * dropped.
     */
    private static volatile long requestedRegionDecoderId = 0;
    /**
     * Runnable of the latest registration that started a build.
     */
    private static CreateRegionDecoder decoder;
    public static final int TILING_FACTOR = 2;

    /**
     * Sizes the image limits from the display and heap, and sets the name written into EXIF and
     * the user agent. It must run before those are used, or the 512 defaults and "Norlalor" stay in
     * effect.
     */
    public static void initializeImageHelperConstants(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int MEMORY_CLASS = am.getMemoryClass();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        // Example: a 1080x1920 display gives (int) (1920 * 1.3) = 2496.
        MAX_IMAGE_SIZE = (int) (Math.max(width, height) * 1.3);
        // The memory class is in megabytes, so a class of 64 gives 64 * 1024 * 1024 / 6 = 11184810
        // bytes.
        MAX_CACHE_SIZE = MEMORY_CLASS * 1024 * 1024 / 6;
        //Get MAX_TEXTURE_SIZE
        int[] textureSize = new int[1];
        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, textureSize, 0);
        // When the query leaves the value at 0, 2048 is used instead.
        if (textureSize[0] == 0) {
            MAX_TEXTURE_SIZE = 2048;
        } else {
            MAX_TEXTURE_SIZE = textureSize[0];
        }
        //Set up proper name string
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
            CharSequence appName = context.getPackageManager().getApplicationLabel(applicationInfo);
            // Produces "<app label> For Android <versionName>"; if either exception below is
            // thrown, the previous value is kept.
            properName = appName + " For Android " + packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("ImageHelper", "Could not get package name");
        } catch (NullPointerException e) {
            Log.e("ImageHelper", "Could not get package name");
        }
    }

    /**
     * The arguments are the source height and width, then the target width and height. Each ratio
     * is rounded and then raised by one, and the larger wins. For example, a 3000x4000 image with
     * a 1000x1000 target gives max(3 + 1, 4 + 1) = 5. The result is 1 when the image already fits
     * in both directions.
     */
    public static int calculateInSampleSize(int height, int width, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            final int heightRatio = Math.round((float) height / (float) reqHeight) + 1;
            final int widthRatio = Math.round((float) width / (float) reqWidth) + 1;

            inSampleSize = heightRatio > widthRatio ? heightRatio : widthRatio;

        }
        return inSampleSize;
    }

    /**
     * Decodes the image behind the URI, subsampled for a size-by-size target. The first pass reads
     * only the dimensions, which consumes that stream, so a second stream is opened for the real
     * decode. BitmapFactory may round the sample size down to a power of two, and it returns null
     * when the data cannot be decoded.
     */
    public static Bitmap getThumbnailFromURI(ContentResolver cr, Uri capturedImageUri, int size) throws IOException {
        // Get a bitmap using capturedImageUri
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BufferedInputStream boundsIn = new BufferedInputStream(cr.openInputStream(capturedImageUri));
        try {
            BitmapFactory.decodeStream(boundsIn, null, options);
        } finally {
            boundsIn.close();
        }
        options.inSampleSize = calculateInSampleSize(options.outHeight, options.outWidth, size, size);
        options.inJustDecodeBounds = false;
        BufferedInputStream in = new BufferedInputStream(cr.openInputStream(capturedImageUri));
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }

    }

    /**
     * Creates an empty, uniquely named .png in the app's folder on external storage and returns
     * its file URI. If creation fails, the fixed name pendingUpload.png in that folder is returned
     * without being created, so every failed call points at the same file.
     */
    public static Uri getTempURI(Context ctx) {
        File fStorage = new File(Environment.getExternalStorageDirectory(), "Android/data/" + ctx.getPackageName() + "/cache");
        if (!fStorage.exists()) {
            fStorage.mkdirs();
        }

        File tmpFile;
        try {
            tmpFile = File.createTempFile("pendingUpload", ".png", fStorage);
        } catch (IOException e) {
            //Fall back to a fixed file name in the same directory
            tmpFile = new File(fStorage, "pendingUpload.png");
        }

        return Uri.fromFile(tmpFile);
    }

    /**
     * Same scheme as getTempURI, but in the given directory and returning a canonical path;
     * getCanonicalPath itself may still throw IOException.
     */
    public static String getTempPath(String path) throws IOException {
        File fStorage = new File(path);
        File tmpFile;
        try {
            tmpFile = File.createTempFile("tmp", ".png", fStorage);
        } catch (IOException e) {
            //Fall back to a fixed file name in the same directory
            tmpFile = new File(fStorage, "tmp.png");
        }

        return tmpFile.getCanonicalPath();
    }

    /**
     * Releases the decoder only when it is the one with this id; another page's decoder stays.
     */
    public static synchronized void releaseImageDecoder(long requestedDecoderId) {
        if (currentRegionDecoderId == requestedDecoderId) {
            recycleImageDecoder();
            // With the id reset, a later registration for this same id starts a new build instead
            // of being skipped.
            currentRegionDecoderId = 0;
        }
    }

    /**
     * Also locks on the decoder instance itself, so a region decode of that instance finishes
     * first.
     */
    private static synchronized void recycleImageDecoder() {
        if (regionDecoder != null) {
            synchronized (regionDecoder) {
                if (regionDecoder != null) {
                    if (regionDecoder != null && !regionDecoder.isRecycled())
                        regionDecoder.recycle();
                    // getRegionDecoder, isRegistered and the build runnable all test this field
                    // for null, so clearing it marks the decoder as gone.
                    regionDecoder = null;
                }
            }
        }
    }

    /**
     * Starts a background build unless the decoder for this id is already current, still the
     * latest request, and not recycled. requestedRegionDecoderId is set before the thread starts.
     * If ids 1 and then 2 are registered in quick succession, the thread for 1 sees that the
     * request has moved on and returns without building. This method takes no lock itself. The
     * listener is held weakly and is called on the build thread.
     */
    public static void registerRegionDecoder(long requestedDecoderId, String imagePath, CreateRegionDecoderListener listener) throws IOException {
        if (currentRegionDecoderId != requestedDecoderId ||
                (requestedRegionDecoderId != requestedDecoderId) ||
                (regionDecoder == null) ||
                regionDecoder.isRecycled()) {

            requestedRegionDecoderId = requestedDecoderId;
            decoder = new CreateRegionDecoder(requestedDecoderId, imagePath, listener);
            new Thread(decoder).start();
        }
    }

    public static boolean isRegistered(long idForDecoder) {
        // Reads the volatile field once, so the null check and isRecycled act on the same
        // instance.
        BitmapRegionDecoder regionDecoder = ImageHelper.regionDecoder;
        return (currentRegionDecoderId == idForDecoder && regionDecoder != null && !regionDecoder.isRecycled());

    }

    /**
     * Appends a rotation after the matrix's existing transform, changing it in place and returning
     * the same object for chaining.
     */
    public static Matrix rotate(Matrix matrix, int degrees) {
        matrix.postRotate(degrees);
        return matrix;
    }

    /**
     * Mirrors horizontally (x becomes -x) after the existing transform, changing and returning the
     * given matrix.
     */
    public static Matrix flip(Matrix matrix) {
        matrix.postScale(-1f, 1f);
        return matrix;
    }

    /**
     * Draws the current time in red with a black shadow straight into the bitmap, so the bitmap
     * must be mutable for the Canvas to accept it.
     */
    public static void drawTimestamp(Bitmap image) {
        String timestamp = CalendarHelper.prettyTimestampFormat(Calendar.getInstance().getTime());
        Canvas canvas = new Canvas(image);
        float heightOfCanvas = canvas.getHeight();
        float widthOfCanvas = canvas.getWidth();
        Paint paint = new Paint();
        // Text size is a twenty-fifth of the shorter side: a 1000x750 image gives 30.
        float textSize = Math.min(widthOfCanvas / 25.0f, heightOfCanvas / 25.0f);
        paint.setShadowLayer(1f, 1f, 1f, Color.BLACK);
        paint.setTextSize(textSize);
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        float heightOfText = paint.measureText("yY");
        float xPixelOffset = paint.measureText(timestamp);
        // The text ends half a text size (15 px in that example) from the right edge. The baseline
        // sits at the bottom plus half the text size, minus the measured width of "yY".
        canvas.drawText(timestamp, widthOfCanvas - (textSize / 2.0f + xPixelOffset), heightOfCanvas + textSize / 2.0f - heightOfText, paint);
    }

    /**
     * For each directory in the set, drops the software, orientation and user-comment tags, then
     * writes the software tag again with properName.
     */
    public static void sanitizeExif(TiffOutputSet outputSet) {
        //Remove software tag
        @SuppressWarnings("unchecked")
        List<TiffOutputDirectory> directories = outputSet.getDirectories();

        for (int i = 0; i < directories.size(); i++) {
            TiffOutputDirectory dir = directories.get(i);
            dir.removeField(TiffConstants.EXIF_TAG_SOFTWARE); //Remove old signature
            dir.removeField(TiffConstants.EXIF_TAG_ORIENTATION); //Always remove orientation
            dir.removeField(TiffConstants.EXIF_TAG_USER_COMMENT); //Remove user comment

            //Write new software tag
            CharsetEncoder enc = Charset.forName("ISO-8859-1").newEncoder();
            // The array holds one byte more than the encoded text. The encoder fills it from index
            // 0, leaving room for the zero byte that ends an EXIF ASCII value.
            byte[] values = properName.getBytes();
            byte[] valuesPlusNT = new byte[values.length + 1];
            ByteBuffer buffer = ByteBuffer.wrap(valuesPlusNT);
            enc.encode(CharBuffer.wrap(properName), buffer, true);
            valuesPlusNT[properName.length()] = '\0'; //Add null termination
            // The count given is the full array length, terminator included.
            dir.add(new TiffOutputField(
                    TiffConstants.EXIF_TAG_SOFTWARE,
                    TiffFieldTypeConstants.FIELD_TYPE_ASCII, valuesPlusNT.length, valuesPlusNT));
        }
    }

    /**
     * Puts properName in parentheses, followed by the platform's http.agent property; a missing
     * property is appended as "null".
     */
    public static String getUserAgent() {
        return "Dalvik (" + properName + ");" + System.getProperty("http.agent");
    }

    /**
     * Sample size that fits the image within a MAX_IMAGE_SIZE square.
     */
    public static int calculateInSampleSize(int height, int width) {

        return calculateInSampleSize(height, width, ImageHelper.MAX_IMAGE_SIZE, ImageHelper.MAX_IMAGE_SIZE);
    }

    /**
     * Returns the decoder only when the latest requested build has completed. While a newer
     * request is still pending, or after a release or recycle, callers get null.
     */
    public static BitmapRegionDecoder getRegionDecoder() {
        BitmapRegionDecoder regionDecoder = ImageHelper.regionDecoder;
        return currentRegionDecoderId == requestedRegionDecoderId && regionDecoder != null && !regionDecoder.isRecycled() ? regionDecoder : null;

    }

    /**
     * Called on the build thread once a decoder has been created; a failed build does not call it.
     */
    public interface CreateRegionDecoderListener {
        void onRegionDecoderLoaded();
    }

    /**
     * Build job for one registration. It keeps only a weak reference to the listener, so a pending
     * build does not keep the listener reachable.
     */
    private static class CreateRegionDecoder implements Runnable {
        private String path;
        private WeakReference<CreateRegionDecoderListener> listenerRef;
        private long id;

        public CreateRegionDecoder(long id, String path, CreateRegionDecoderListener listener) {
            this.path = path;
            this.id = id;
            this.listenerRef = new WeakReference<>(listener);
        }

        @Override
        public void run() {
            // One lock for the shared decoder and its ids, taken by every build and release.
            synchronized (ImageHelper.class) {
                Log.v("ImageHelper", "In region decoder creation runnable");
                // Returns early when this id's decoder already exists, or when a later
                // registration has replaced this one.
                if ((id == currentRegionDecoderId && regionDecoder != null) && !regionDecoder.isRecycled())
                    return; //Already have decoder
                else if (id != requestedRegionDecoderId)
                    return;//already registered something else
                else {
                    Log.v("ImageHelper", "Attempting to create decoder");
                    try {
                        // The old decoder is recycled while its own lock is held, so a region
                        // decode still using it finishes first.
                        if (regionDecoder != null) {
                            synchronized (regionDecoder) {
                                recycleImageDecoder();
                                regionDecoder = BitmapRegionDecoder.newInstance(path, false);
                                currentRegionDecoderId = id;
                            }
                        } else {
                            regionDecoder = BitmapRegionDecoder.newInstance(path, false);
                            currentRegionDecoderId = id;
                        }
                        // The listener runs while the class lock is held, so it must not wait on a
                        // thread that needs releaseImageDecoder or another build.
                        CreateRegionDecoderListener listener = listenerRef.get();
                        if (listener != null)
                            listener.onRegionDecoderLoaded();
                    } catch (IOException e) {
                        // A failure makes no listener call, and currentRegionDecoderId keeps its
                        // old value. If an old decoder was recycled first, no decoder is available
                        // until the next registration.
                        Log.e("ImageHelper", "IO exception while trying to create region decoder");
                    } catch (OutOfMemoryError oom) {
                        Log.e("ImageHelper", "OOM error while trying to create region decoder");
                    }
                }
            }
        }
    }

    /**
     * cacheFile is used as the backing file path and is deleted afterward. imgIn is recycled, so
     * the caller must not touch it after this call. Returns null on failure.
     */
    public static Bitmap convertToMutable(Bitmap imgIn, File cacheFile) {
        RandomAccessFile file = null;
        FileChannel chan = null;
        try {
            // Opening in "rw" mode creates the file if it is absent. If opening fails, null is
            // returned and imgIn is not recycled.
            file = new RandomAccessFile(cacheFile, "rw");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            cacheFile.delete();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            cacheFile.delete();
            return null;
        }

        try {
            int w = imgIn.getWidth(), h = imgIn.getHeight();
            Bitmap.Config type = imgIn.getConfig();

            chan = file.getChannel();
            // The scratch file is sized to the pixel data, rowBytes times height: a 1000x800
            // ARGB_8888 bitmap needs 4000 * 800 = 3,200,000 bytes.
            MappedByteBuffer map = chan.map(FileChannel.MapMode.READ_WRITE, 0, imgIn.getRowBytes() * h);

            // Pixels move to the file before the original is recycled, so the old and new pixel
            // data never have to be in memory at the same time.
            imgIn.copyPixelsToBuffer(map);
            //Recycle bitmap to save on memory.
            imgIn.recycle();

            //Create the mutable bitmap
            System.gc();
            // Same width, height and config as the original; Bitmap.createBitmap returns a mutable
            // bitmap.
            Bitmap result = Bitmap.createBitmap(w, h, type);

            // Rewinds the buffer, because copyPixelsToBuffer advanced its position past the data.
            map.position(0);
            result.copyPixelsFromBuffer(map);

            //Clean up
            chan.close();
            file.close();
            cacheFile.delete();

            return result;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            //Clean up. If anything is not already cleared, clean up.
            if (chan != null) {
                try {
                    chan.close();
                } catch (IOException ignored) {

                }
            }

            // Closing an already closed channel or file has no effect, so this repeat matters only
            // when an exception skipped the cleanup above. The scratch file is deleted on every
            // path that opened it, including an uncaught OutOfMemoryError.
            if (file != null) {
                try {
                    file.close();
                } catch (IOException ignored) {

                }

                cacheFile.delete();
            }
        }
    }

    /**
     * Reports whether PrintHelper can print on this platform.
     */
    public static boolean printSupported() {
        return PrintHelper.systemSupportsPrint();
    }

    /**
     * Loads the image through a CacheMachine built from the app cache directory and the path, then
     * prints it scaled to fit the page. A null or empty path, or a null image, does nothing. A
     * toast appears only when the platform cannot print.
     */
    public static void printImage(Context ctx, String path) {
        PrintHelper photoPrinter;
        if (PrintHelper.systemSupportsPrint()) {
            if (path != null && path.length() > 0) {
                String cacheDir;
                try {
                    cacheDir = ctx.getCacheDir().getCanonicalPath();
                } catch (IOException e) {
                    e.printStackTrace();
                    // Uses the absolute path when canonical resolution fails.
                    cacheDir = ctx.getCacheDir().getAbsolutePath();
                }
                if (cacheDir.length() > 0) {
                    CacheMachine cm = new CacheMachine(cacheDir, path);
                    Bitmap image = cm.imageContents();
                    if (image != null) {
                        photoPrinter = new PrintHelper(ctx);
                        photoPrinter.setScaleMode(PrintHelper.SCALE_MODE_FIT);
                        photoPrinter.printBitmap("Android Print", image);
                    }
                }
            }
        } else {
            Toast.makeText(ctx, ctx.getString(R.string.printing_not_supported), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Prints an already loaded bitmap with the same fit-to-page setting; a null bitmap is ignored.
     */
    public static void printImage(Context ctx, Bitmap image) {
        if (PrintHelper.systemSupportsPrint()) {
            if (image != null) {
                PrintHelper photoPrinter = new PrintHelper(ctx);
                photoPrinter.setScaleMode(PrintHelper.SCALE_MODE_FIT);
                photoPrinter.printBitmap("Android Print", image);
            }
        } else {
            Toast.makeText(ctx, ctx.getString(R.string.printing_not_supported), Toast.LENGTH_SHORT).show();
        }
    }
}
