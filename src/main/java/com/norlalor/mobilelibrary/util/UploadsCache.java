/*
 * Persists the upload queue as one serialized list of Upload objects in a single cache file, read
 * with readObject and stringToObject and written with objectToString. Each change reads the whole
 * list, empties the file, then writes the whole modified list back, under a lock shared by all
 * instances so two writers cannot interleave. getUploadsList and getCount read without the lock.
 * An empty stored list is treated like a missing file, so readers then return null or 0.
 */
package com.norlalor.mobilelibrary.util;

import android.util.Log;

import com.norlalor.mobilelibrary.util.data.Params;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;

/**
 * File-backed cache of queued uploads.
 */
public class UploadsCache extends CacheMachine {
    /**
     * Static, so every instance shares it. Every method that rewrites the file holds it; those
     * that call putList can do so because Java locks are reentrant.
     */
    private static final Object mLock = new Object();
    /**
     * Constructor
     */
    public UploadsCache(String path, String fileName) {
        super(path, fileName, "uploads");
    }

    /**
     * Puts an object into the cache.
     *
     * @param object in the form of a Params
     */
    public boolean putObject(Params object) {
        synchronized (mLock) {
            BufferedWriter bw = null;
            try {
                // Opened in append mode before the file is emptied, so after the truncation below
                // its writes start at offset 0; the text reaches disk when bw is closed in
                // finally.
                bw = new BufferedWriter(new FileWriter(getPath(), true));
                PrintWriter pw;
                // Read before truncating, since emptying the file first would lose the stored
                // queue.
                ArrayList<Upload> upload = getUploadsList();
                if (upload != null) {
                    // The Params are wrapped in a fresh Upload with 3 retries and both flags
                    // false.
                    upload.add(new Upload(object));
                    pw = new PrintWriter(getPath());
                    pw.print("");
                    pw.close();
                    bw.write(objectToString(upload));
                } else {
                    ArrayList<Upload> uploadArr = new ArrayList<>();
                    uploadArr.add(new Upload(object));
                    pw = new PrintWriter(getPath());
                    pw.print("");
                    pw.close();
                    bw.write(objectToString(uploadArr));
                }

                // The result is true once the text has been handed to bw; an IOException,
                // including one from opening the file, gives false.
                return true;
            } catch (IOException e) {
                Log.e("UploadsCache", "Error in putObject", e);
            } finally {
                if (bw != null) {
                    try {
                        bw.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return false;
        }
    }

    /**
     * Stores the entire queue in the cache file; it can be retrieved
     * using getUploadsList. If replace is false, the list is appended
     * to the uploads already stored.
     */
    public void putList(ArrayList<Upload> object, boolean replace) {
        synchronized (mLock) {
            BufferedWriter bw = null;
            try {
                bw = new BufferedWriter(new FileWriter(getPath(), true));
                // Read before the truncation below, which would otherwise leave nothing to merge.
                ArrayList<Upload> prevUploads = getUploadsList();
                PrintWriter pw = new PrintWriter(getPath());
                pw.print("");
                pw.close();

                if (replace) {
                    bw.write(objectToString(object));
                } else {
                    if (prevUploads != null) {
                        // When appending, stored [A, B] plus [C] gives [A, B, C]; duplicates are
                        // not checked.
                        prevUploads.addAll(object);
                        bw.write(objectToString(prevUploads));
                    } else {
                        // With nothing stored, appending behaves like replacing.
                        bw.write(objectToString(object));
                    }
                }
            } catch (IOException e) {
                Log.e("UploadsCache", "Exception in putList", e);
            } finally {
                if (bw != null) {
                    try {
                        bw.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Retrieves the entire queue stored in the cache file; it can be put again
     * using putList.
     *
     * @return the entire list as an ArrayList, or null if it is missing or empty
     */
    public ArrayList<Upload> getUploadsList() {
        boolean correctCast = false;
        ArrayList<Upload> uploadsArr = null;
        String uploads = readObject();
        if (uploads != null) {
            Object tempObj = stringToObject(uploads);
            // Any other deserialized type, or a null from stringToObject, leaves the result null.
            if (tempObj instanceof Collection) correctCast = true;
            if (correctCast) {
                // The string is deserialized a second time here, and its entries are taken as
                // Upload without a check.
                uploadsArr = new ArrayList<>((Collection) stringToObject(uploads));
                if (uploadsArr.size() == 0) uploadsArr = null;
            }
        }
        return uploadsArr;
    }

    /**
     * Gets the count of upload items that are pending in the queue.
     *
     * @return the size of the uploads queue
     */
    public int getCount() {
        boolean correctCast = false;
        ArrayList<Upload> upload = null;
        String uploads = readObject();
        if (uploads != null) {
            Object tempObj = stringToObject(uploads);
            if (tempObj instanceof Collection) correctCast = true;
            if (correctCast) {
                upload = new ArrayList<>((Collection) stringToObject(uploads));
                if (upload.size() == 0) upload = null;
            }
        }
        // A result of 0 covers a missing file, a non-collection and an empty list alike.
        return (upload != null ? upload.size() : 0);
    }

    /**
     * Marks the entry at index rather than removing it: a failure takes one retry away and clears
     * started, and otherwise the entry is flagged completed; the list length never changes. index
     * must lie within the stored list, because ArrayList.get throws IndexOutOfBoundsException
     * otherwise.
     */
    public void removeItem(int index, boolean removeFailure) throws IOException {
        synchronized (mLock) {
            BufferedWriter bw = null;
            PrintWriter pw;
            try {
                bw = new BufferedWriter(new FileWriter(getPath(), true));
                ArrayList<Upload> upload = getUploadsList();

                // Rewriting the file with the item at index marked as failed or completed.
                if (upload != null) {
                    if (upload.size() > 0 && upload.get(index) != null) {
                        if (removeFailure) {
                            upload.get(index).decreaseRetries();
                            upload.get(index).setStarted(false);
                        } else {
                            upload.get(index).setCompleted(true);
                        }
                        pw = new PrintWriter(getPath());
                        pw.print("");
                        pw.close();
                        bw.write(objectToString(upload));
                    }
                } else {
                    // When no list is stored, the file is simply emptied.
                    pw = new PrintWriter(getPath());
                    pw.print("");
                    pw.close();
                }
            } catch (IOException e) {
                Log.e("UploadsCache", "Exception in removeItem", e);
            } finally {
                if (bw != null) {
                    try {
                        bw.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public void removeItem(String uid) {
        synchronized (mLock) {
            ArrayList<Upload> uploads = getUploadsList();
            if (uploads == null) uploads = new ArrayList<>();
            ArrayList<Upload> newUploads = new ArrayList<>();
            for (Upload u : uploads) {
                // Entries without a UID are always kept, and every entry with a matching UID is
                // dropped.
                if (u.getUID() != null && u.getUID().equals(uid)) continue;
                newUploads.add(u);
            }
            // An empty result is still written, after which getUploadsList returns null.
            putList(newUploads, true);
        }
    }

    public void add(String uid, Upload u) {
        synchronized (mLock) {
            // This changes the caller's Upload, storing the UID in its Params.
            u.setUID(uid);
            ArrayList<Upload> uploads = getUploadsList();
            if (uploads == null) uploads = new ArrayList<>();
            ArrayList<Upload> newUploads = new ArrayList<>();
            for (Upload u2 : uploads) {
                if (u2.getUID() != null && u2.getUID().equals(uid)) continue;
                newUploads.add(u2);
            }
            // Any older entry with the same UID was dropped above, so re-adding moves it to the
            // end: [A(1), B(2)] plus C with UID 1 gives [B, C].
            newUploads.add(u);
            putList(newUploads, true);
        }
    }

    /**
     * Takes the head of the queue and rewrites the file with the rest before returning it, so the
     * entry is gone from the file even if the caller never finishes it; an empty or missing queue
     * returns null.
     */
    public Upload dequeue() {
        synchronized (mLock) {
            ArrayList<Upload> uploads = getUploadsList();
            Upload retUpload = null;
            if (uploads != null && uploads.size() >= 1) {
                ArrayList<Upload> newUploads = new ArrayList<>();
                retUpload = uploads.get(0);
                newUploads.addAll(uploads.subList(1, uploads.size()));
                // With one item left, an empty list is written and later reads return null.
                putList(newUploads, true);
            }
            return retUpload;
        }
    }
}
