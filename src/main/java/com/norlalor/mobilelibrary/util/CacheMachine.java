/*
 * Stores one cached item per instance as a file at base, then a per-user folder, then a name
 * derived from the URL by MD5. The put overloads for strings, JSON arrays, bitmaps and streams
 * replace the file's contents. Readers such as contents, getJSONArray, imageContents, getStream
 * and readObject return null instead of throwing when the file is missing or unreadable. Freshness
 * comes from the file's last-modified time, which the invalidate overloads compare against an age
 * in milliseconds or a Calendar. The static user_key is read by the two-argument constructor, so
 * setUserKey must run before those instances are built.
 */
package com.norlalor.mobilelibrary.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.format.Time;
import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Base64OutputStream;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;

public class CacheMachine {

    /**
     * Shared by every instance but read only inside the two-argument constructor, so changing it
     * later leaves the paths of existing instances as they were.
     */
    public static String user_key = "unset";
    private final File file;

    /**
     * A null argument is ignored, so the previous key stays in place.
     */
    public static void setUserKey(String user_key) {
        if (user_key != null) {
            CacheMachine.user_key = user_key;
        }
    }

    /**
     * With base "/cache", user key "u1" and a URL, the path becomes "/cache/u1/" plus the hashed
     * name. A RuntimeException is thrown if the parent folder still does not exist after the
     * retries.
     */
    public CacheMachine(String base, String url, String user_key) {
        file = new File(base + "/" + user_key + "/" + getFileName(url));
        boolean initialized = false;
        File directory = file.getParentFile();
        // mkdirs returns false when the folder already exists, so isDirectory counts that case as
        // success; up to ten attempts are made.
        for (int i = 0; !initialized && i<10; i++) {
            initialized = (directory.mkdirs() || directory.isDirectory());
        }
        if (!initialized) {
            throw new FailedToInitializeCacheException();
        }
    }

    public CacheMachine(String base, String url) {
        this(base, url, user_key);
    }

    /**
     * Creates no folders, so put(String) and put(Bitmap) need the parent to exist already;
     * put(InputStream) creates it itself.
     */
    public CacheMachine(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    /**
     * A missing file also makes delete return false, so the warning is logged even when there was
     * nothing to remove.
     */
    public void invalidate() {
        boolean deletedSuccessfully = file.delete();
        if(!deletedSuccessfully) Log.w("CacheMachine:invalidate", "Failed to delete file");
    }

    /**
     * The threshold is an age in milliseconds, such as a value from CalendarHelper.days or
     * minutes.
     */
    public void invalidate(long invalidationThreshold) {
        if(needsInvalidation(invalidationThreshold)) {
            invalidate();
        }
    }

    /**
     * A missing file reports a last-modified time of 0, which is before any realistic compare
     * value, so invalidate runs and logs its warning.
     */
    public void invalidate(Calendar compare) {
        Calendar fileCal = Calendar.getInstance();
        fileCal.setTimeInMillis(file.lastModified());

        if(fileCal.before(compare)) invalidate();
    }

    public String contents() {
        FileInputStream fin = null;
        String contents = null;

        try {
            fin = new FileInputStream(file);

            // The \A delimiter matches only at the start of input, so the whole stream comes back
            // as a single token.
            Scanner s = new Scanner(fin).useDelimiter("\\A");
            // An empty file yields no token, so fall back to an empty string
            contents = s.hasNext()? s.next() : "";
            fin.close();
        } catch (IOException e) {
        } finally {
            if(fin != null) {
                try {
                    fin.close();
                } catch (IOException e) {
                    Log.e("CacheMachine::contents", "Could not close file input stream", e);
                }
            }
        }

        // Null if the file could not be opened or read, and an empty string for an empty file.
        return contents;
    }

    /**
     * Decodes in two passes: the first reads only the dimensions, the second decodes with a sample
     * size chosen to fit about 512 by 512. Returns null for a missing file, a failed decode or an
     * out-of-memory error.
     */
    public Bitmap imageContents() {
        Bitmap b = null;
        if(file.exists()) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getCanonicalPath(), options);

                options.inSampleSize = calculateInSampleSize(options.outHeight, options.outWidth,512,512);
                options.inJustDecodeBounds = false;

                try {
                    b = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                } catch (OutOfMemoryError e) {
                    b = null;
                }
            } catch (IOException e) {
            } catch (OutOfMemoryError e) {
            }
        }
        return b;
    }
    /**
     * For a 2000 by 1000 image: the height ratio is round(3.9)+1 = 5 and the width ratio is
     * round(1.95)+1 = 3, so the sample size is 5.
     */
    private static int calculateInSampleSize(
            int inHeight, int inWidth, int reqWidth, int reqHeight) {
        int inSampleSize = 1;

        // Images within 512 on both sides decode at full size. Once either side is larger, the +1
        // makes the result at least 2, as with 600 wide, which gives round(1.17)+1 = 2.
        if (inHeight > reqHeight || inWidth > reqWidth) {
            // Calculate ratios of height and width to requested height and width
            final int heightRatio = Math.round((float) inHeight / (float) reqHeight)+1;
            final int widthRatio = Math.round((float) inWidth / (float) reqWidth)+1;
            // Choose the largest ratio as inSampleSize value, so that both
            // dimensions of the decoded image fit within the requested size.
            inSampleSize = heightRatio > widthRatio ? heightRatio : widthRatio;
        }

        return inSampleSize;
    }


    /**
     * Null if the file is missing or cannot be opened; the caller must close the returned stream.
     */
    public InputStream getStream() {
        FileInputStream fileInputStream = null;

        if(file.exists())
        try {
            fileInputStream = new FileInputStream(file);
        } catch(IOException e) {}

        return fileInputStream;
    }

    /**
     * FileWriter truncates the file, so the string replaces any earlier contents. A write failure
     * is logged and rethrown, and close in finally can throw as well.
     */
    public void put(String in) throws IOException {
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new FileWriter(file));
            writer.write(in);
            Log.v("Cachemachine", "Cache Written");
        } catch (IOException ex) {
            Log.v("com.norlalor.mobilelibrary.util.CacheMachine", "Could not write to:" + file.getCanonicalPath());
            throw(ex);
        } finally {
            // Close the writer regardless of what happens...
            if (writer != null) writer.close();
        }
    }
    /**
     * Always stored as JPEG at quality 100, whatever format the bitmap came from.
     */
    public void put(Bitmap in) throws IOException {
        BufferedOutputStream writer = null;
        try {
            writer = new BufferedOutputStream((new FileOutputStream(file)));
            in.compress(Bitmap.CompressFormat.JPEG,100, writer);
            Log.v("Cachemachine", "Cached Image Written");
        } catch (IOException ex) {
            Log.v("com.norlalor.mobilelibrary.util.CacheMachine", "Could not write to:" + file.getCanonicalPath());
            throw(ex);
        } finally {
            // Close the writer regardless of what happens...
            if (writer != null) writer.close();
        }
    }
    /**
     * The 16-byte MD5 digest of the string's default-charset bytes is Base64-encoded with the
     * URL_SAFE alphabet, which avoids '/' in file names. A null input yields an empty name.
     */
    public static String getFileName(String in) {
        MessageDigest m;
        String out="";
        try {
            m=MessageDigest.getInstance("MD5");
            if(in!=null) {
                m.update(in.getBytes());
                out= Base64.encodeToString(m.digest(),Base64.URL_SAFE);
            }
        } catch (NoSuchAlgorithmException ex) {
           // Used only when MD5 is unavailable; the decimal hash code becomes the name.
           out=String.valueOf(in.hashCode());
        }


        return out;
    }

    /**
     * Clears any old file and creates the parent folders and an empty file before copying. The
     * output stream is closed here, but the input stream is left for the caller to close.
     */
    public void put(InputStream in) throws IOException {
        // Delete existing file
        file.delete();
        // Make sure the parents of the file exist
        file.getParentFile().mkdirs();
        // Create the new file as an empty file
        file.createNewFile();

        // Create an output stream to that file
        OutputStream out = new FileOutputStream(file);

        // Use the helper to pipe between these inputs and outputs
        try {
            FileHelper.pipe(in, out);
        } catch(IOException e) {
            throw e;
        } finally {
            try {
                // Close the streams to not leak resources
                out.close();
            } catch(IOException e) {
                Log.e("CacheMachine::put", "Could not close output stream", e);
            }
        }
    }

    /**
     * Stored as JSON text, which getJSONArray parses back.
     */
    public void put(JSONArray in) throws IOException {
        put(in.toString());
    }

    /**
     * An empty file gives "", which does not parse, so it also yields null.
     */
    public JSONArray getJSONArray() {
        JSONArray out = null;
        String contents = this.contents();

        try {
            // A missing or unreadable file gives null, as unreadable JSON does
            if (contents != null) out = new JSONArray(contents);
        } catch (JSONException e) {
            // This is okay
        }

        return out;
    }

    /**
     * A missing file reports 0, so the current time is shown instead. DateFormat.getInstance
     * formats in the default locale's short date and time style.
     */
    public String getLastUpdate() {
        Date lastMod;
        if(file.lastModified() > 0) {
            lastMod = new Date(file.lastModified());
        } else {
            lastMod = new Date();
        }

        return DateFormat.getInstance().format(lastMod);
    }
    public String getPath() {
        return file.getPath();
    }
    public long getFileLength() {
        return file.length();
    }



    /**
     * Java-serializes the object, then Base64-encodes those bytes with DEFAULT flags, which wrap
     * lines. Returns an empty string if either step fails.
     */
    public static String objectToString( Serializable object ) {
        ByteArrayOutputStream baos;
        String encoded = "";

        try
        {
            baos = new ByteArrayOutputStream();
            new ObjectOutputStream( baos ).writeObject( object );
            byte[] input = baos.toByteArray();
            baos.close();

            baos = new ByteArrayOutputStream();
            Base64OutputStream b64os = new Base64OutputStream( baos, Base64.DEFAULT );
            b64os.write( input );
            b64os.close();
            baos.close();
            encoded = new String( baos.toByteArray() );
        } catch (IOException e) {
            Log.e("CacheMachine", "Exception in objectToString", e);
        } catch (OutOfMemoryError e) {
            Log.e("CacheMachine", "Exception in objectToString", e);
            System.gc();
        }
        return encoded;
    }

    /**
     * Reverses objectToString, and the caller casts the result. Blank input returns null without
     * decoding, failures are logged and return null, and a null argument throws
     * NullPointerException at trim.
     */
    public static Object stringToObject( String encoded_object ) {

        Object obj = null;

        if(encoded_object.trim().length()!=0) {
            try {
                obj = new ObjectInputStream(new Base64InputStream(new ByteArrayInputStream(encoded_object.getBytes()), Base64.DEFAULT)).readObject();
            } catch (ClassNotFoundException | StreamCorruptedException e) {
                Log.e("CacheMachine", "stringToObject exception", e);
            } catch(EOFException e) {
                Log.d("CacheMachine", "stringToObject exception: End Of File Found when reading");
            } catch (IOException e) {
                Log.e("CacheMachine", "stringToObject exception", e);
            }
        }
        return obj;
    }

    /**
     * PrintWriter(String) truncates or creates the file, leaving it empty; an open failure is
     * printed rather than thrown.
     */
    public void emptyList() {
        PrintWriter pw = null;
        try {
            pw = new PrintWriter(getPath());
            pw.print("");
            pw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Lines are joined with no separator, so a file holding "a" and "b" on two lines returns "ab".
     * If the file is missing, an empty one is created and null is returned.
     */
    public String readObject() {
        String ret = null;
        try {
            InputStream inputStream = new FileInputStream(getPath());

            StringBuilder dataBuffer = new StringBuilder();
            InputStreamReader inputreader = new InputStreamReader(inputStream);
            BufferedReader buffreader = new BufferedReader(inputreader);
            String line;

            while (( line = buffreader.readLine()) != null) {
                dataBuffer.append(line);
            }

            inputStream.close();
            ret = dataBuffer.toString();

        }
        catch (FileNotFoundException e) {
            File gen = new File(getPath() );
            try {
                gen.createNewFile();
            } catch (IOException e1) {
                e1.printStackTrace();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Leaves the file empty, as emptyList does, through the truncating PrintWriter. Errors while
     * opening are printed, not propagated.
     */
    public void removeList() throws IOException {
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter( new FileWriter(getPath(), true));
            PrintWriter pw = new PrintWriter(getPath());
            pw.print("");
            pw.close();

        } catch (IOException e ) {
            e.printStackTrace();
        } finally {
            if (writer!=null) {
                try {
                    writer.close();
                } catch (IOException io) {
                    io.printStackTrace();
                }
            }
        }
    }

    /**
     * Compares the age against the threshold: a file modified two hours ago with a threshold of
     * 3,600,000 gives 7,200,000 >= 3,600,000, so true. A missing file has a last-modified time of
     * 0 and so always qualifies.
     */
    public boolean needsInvalidation(Long invalidationThreshold) {
        Time now = new Time();
        now.setToNow();
        long nowMillis = now.toMillis(true);
        return (nowMillis - file.lastModified()) >= invalidationThreshold;
    }

    /**
     * Thrown by the three-argument constructor when the cache folder cannot be created.
     */
    private class FailedToInitializeCacheException extends RuntimeException {
        FailedToInitializeCacheException() {
            super("Could not initialize the Cache, out of memory?");
        }
    }

}
