/*
 * Downloads an image over HTTP into a cache file and decodes a downsampled Bitmap from it,
 * returning a cached bitmap instead when CacheMachine already holds one. doExecute expects
 * params[0] to be the URI string and params[1] the cache base path. Each failure path except a
 * failed close of the file stream reports an error code, cancels the task and returns null. The
 * input stream, file stream and file are kept in fields so onCancelled can close both streams and
 * delete the partly written file. Decoding runs twice: first for bounds only, then with a sample
 * size from ImageHelper.
 */
package com.norlalor.mobilelibrary.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.norlalor.mobilelibrary.listeners.BackgroundTaskListener;
import com.norlalor.mobilelibrary.util.BackgroundTask;
import com.norlalor.mobilelibrary.util.CacheMachine;
import com.norlalor.mobilelibrary.util.FileHelper;
import com.norlalor.mobilelibrary.util.ImageHelper;
import com.norlalor.mobilelibrary.util.stream.HTTPStreamFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Fetch an Image form a server
 *
 */
public class FetchImageBackgroundTask extends BackgroundTask<Object, Bitmap> {

    /**
     * Default Constructor
     *
     * @param listener
     */
    public FetchImageBackgroundTask(BackgroundTaskListener<Bitmap> listener) {
        super(listener);
    }

    /**
     * Shared with onCancelled, which closes these streams and deletes this file; they stay null
     * until the matching step in doExecute is reached.
     */
    private InputStream in = null;
    private FileOutputStream outputFs = null;
    private File fileHandle = null;

    @Override
    protected Bitmap doExecute(Object... params) {

        final String uri = (String) params[0];
        final BitmapFactory.Options o = new BitmapFactory.Options();
        final String basePath = (String) params[1];
        CacheMachine cache = new CacheMachine(basePath, uri);
        Bitmap bm;
        if (uri == null || uri.length() == 0) {
            error(84081, new IOException(), "Could not locate resource");
            this.cancel(true);
            return null;
        }

        // Get status information out as we are doing things
        progress("Initialized Image Reader:");
        if (this.isCancelled()) {
            return null;
        }

        {
            // Check Cache to avoid fetching from server if possible
            if (cache != null) {
                // A cache hit returns before any network connection is opened, so no file is
                // written on this path.
                bm = cache.imageContents();
                if (bm != null) {
                    progress("File found in cache!");
                    return bm;
                }
            }
        }
        // Setup connection to server
        try {
            in = HTTPStreamFactory.getInputStream(uri);
            progress("Connected");
        } catch (final IOException e) {
            error(84021, e, "Could not retrieve data from server");
            this.cancel(true);
            return null;
        }

        // Setup File to store data into
        fileHandle = cache.getFile();
        String filePath;
        try {
            // The canonical path is what both BitmapFactory.decodeFile calls read from after the
            // download.
            filePath = fileHandle.getCanonicalPath();
        } catch (final IOException e1) {
            error(84071, e1, "Could not access file system, File not found");
            this.cancel(true);
            return null;
        }

        // Setup output stream
        try {
            // Creates the cache file, or overwrites it, before any bytes are read from the server.
            outputFs = new FileOutputStream(fileHandle);
        } catch (final IOException e2) {
            error(84071, e2, "Could not access file system, File not found");
            this.cancel(true);
            return null;
        }

        // Try to write to temp file then to memory
        try {
            // Copies in 1024-byte chunks until read returns -1 at end of stream; a read of 0 bytes
            // writes nothing and the loop continues.
            final byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) >= 0) {
                outputFs.write(buffer, 0, read);
            }
            outputFs.flush();
        } catch (final IOException e) {
            error(84061, e, "Could not write file system");
            this.cancel(true);
            return null;
        } finally {
            try {
                // Closing in finally releases the file even when the copy fails, before the file
                // is decoded from disk below.
                outputFs.close();
            } catch (final IOException e) {
                // Nothing
            }
        }


        // Close Connection
        try {
            // A failure to close the connection cancels the task even though the file has already
            // been fully written.
            in.close();

        } catch (final IOException e1) {
            error(92461, e1, "Could not close connection");
            this.cancel(true);
            return null;

        }


        // First decode with inJustDecodeBounds=true to check dimensions
        try {
            // With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight and
            // returns null, so bm is null after this step.
            o.inJustDecodeBounds = true;
            bm = BitmapFactory.decodeFile(filePath, o);
        } catch (final OutOfMemoryError e) {
            this.cancel(true);
            error(11121, e, "Out of memory");
            return null;
        }

        // Calculate inSampleSize
        o.inSampleSize = ImageHelper.calculateInSampleSize(o.outHeight, o.outWidth, ImageHelper.MAX_IMAGE_SIZE, ImageHelper.MAX_IMAGE_SIZE);

        // Decode bitmap with inSampleSize set
        o.inJustDecodeBounds = false;
        // Lets the decoded pixel data be purged under memory pressure and re-decoded from the
        // file.
        o.inPurgeable = true;
        // If the task was cancelled after the bounds pass, bm is still the null from that pass and
        // the null check below reports the failure.
        if (!this.isCancelled()) {
            try {
                bm = BitmapFactory.decodeFile(filePath, o);
            } catch (final OutOfMemoryError e) {
                this.cancel(true);
                error(11121, e, "Out of memory");
                return null;
            }
        }


        // Also reached when the downloaded bytes are not a decodable image, since decodeFile then
        // returns null.
        if (bm == null) {
            error(41163, new IOException(), "Nothing could be downloaded");
            this.cancel(true);
            return null;
        }

        return bm;

    }

    @SuppressWarnings("resource")
    @Override
    protected void onCancelled(Bitmap result) {
        // Removes the cache file as well, so a download interrupted partway is not later served
        // from the cache.
        FileHelper.close(in, outputFs);
        FileHelper.delete(fileHandle);
    }
}
