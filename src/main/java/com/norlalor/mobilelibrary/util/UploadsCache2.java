/*
 * Keeps a list of pending uploads, or a list of failed uploads, serialized as a single string in
 * one cache file under the "uploads" folder set up by CacheMachine. Every write reads the whole
 * list, changes it in memory, empties the file and writes the whole list back. Methods that change
 * the file hold mLock, and Java monitors are reentrant, so add, removeItem(String), dequeue and
 * addAll can call putList while they already hold the lock. A file that reads as null, holds
 * something other than a Collection or holds an empty list is reported as no list (null).
 */
package com.norlalor.mobilelibrary.util;

import android.util.Log;

import com.norlalor.mobilelibrary.services.UploadsQueue;
import com.norlalor.mobilelibrary.util.data.Params;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;

public class UploadsCache2 extends CacheMachine {

    /**
     * Guards every read-modify-write of the file, including removeList and emptyList, so two
     * writers cannot interleave their truncate and write steps.
     */
    private final Object mLock = new Object();


    public UploadsCache2(File externalCacheDir, String dataType){
        this(externalCacheDir.getAbsolutePath(), dataType);
    }
    public UploadsCache2(String filePath, String dataType){
        super(filePath, dataType, "uploads");
    }

    /**
     * Appends one upload to the stored list and rewrites the file. Returns false only when an
     * IOException occurs.
     */
    public boolean putObject(Params p){
        synchronized (mLock) {
            BufferedWriter writer = null;
            try {
                // The writer opens in append mode before the PrintWriter below truncates the file,
                // so the later write lands at the start of the now empty file.
                writer = new BufferedWriter(new FileWriter(getPath(), true));
                ArrayList<Upload2> uploads = getUploadsList();
                if(uploads!=null){
                    Upload2 u = new Upload2(p);
                    uploads.add(u);

                    // Opening a PrintWriter on the path truncates the file to zero length, which
                    // clears the old serialized list before the updated one is written.
                    PrintWriter pw = new PrintWriter(getPath());
                    pw.print("");
                    pw.close();

                    writer.write(objectToString(uploads));
                }else{
                    ArrayList<Upload2> newUploads = new ArrayList<Upload2>();
                    Upload2 u = new Upload2(p);
                    newUploads.add(u);

                    PrintWriter pw = new PrintWriter(getPath());
                    pw.print("");
                    pw.close();

                    writer.write(objectToString(newUploads));
                }

                return true;
            } catch (IOException e){
                Log.e("UploadsCache", "Error in putObject", e);
                return false;
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }

    }

    /**
     * With erase true the file ends up holding exactly list; with erase false list is appended
     * after the entries already stored. A null list counts as empty, so putList(null, true) leaves
     * a stored empty list, which getUploadsList then reports as null.
     */
    public void putList(ArrayList<Upload2> list, boolean erase) {
        synchronized (mLock) {
            if (list == null) {
                list = new ArrayList<Upload2>();
            }
            BufferedWriter writer = null;
            try {
                // The existing entries must be read before removeList deletes them, or the
                // non-erase branch would have nothing to merge with.
                ArrayList<Upload2> uploads = getUploadsList();
                removeList();

                writer = new BufferedWriter(new FileWriter(getPath(), true));
                if (erase) {
                    writer.write(objectToString(list));
                } else {
                    if (uploads == null) {
                        writer.write(objectToString(list));
                    } else {
                        uploads.addAll(list);
                        writer.write(objectToString(uploads));
                    }
                }
            } catch (IOException e) {
                Log.e("UploadsCache", "Exception in putList", e);
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }
    }


    /**
     * Returns null, not an empty list, when nothing was read, when the stored value is not a
     * Collection or when the stored list is empty, so callers must check for null.
     */
    public ArrayList<Upload2> getUploadsList(){
        String thisObject = readObject();
        ArrayList<Upload2> thisList = null;

        if(thisObject!=null){
            Object listObj = stringToObject(thisObject);

            if(listObj instanceof Collection){
                thisList = new ArrayList<Upload2>((Collection<? extends Upload2>) stringToObject(thisObject));
                if(thisList.size()==0){
                    thisList = null;
                }
            }
        }
        return thisList;
    }

    /**
     * Same merge-or-replace logic as putList, for failed uploads. It writes to the same getPath()
     * file as the upload methods, so one instance holds either upload entries or failed entries,
     * and a later putList replaces or merges with whatever is there.
     */
    public void putFailedList(ArrayList<UploadsQueue.FailedUpload2> list, boolean erase) {
        synchronized (mLock) {
            if (list == null) {
                list = new ArrayList<UploadsQueue.FailedUpload2>();
            }

            BufferedWriter writer = null;
            try {
                ArrayList<UploadsQueue.FailedUpload2> uploads = getFailedList();
                removeList();

                writer = new BufferedWriter(new FileWriter(getPath(), true));
                if (erase) {
                    writer.write(objectToString(list));
                } else {
                    if (uploads == null) {
                        writer.write(objectToString(list));
                    } else {

                        uploads.addAll(list);
                        writer.write(objectToString(uploads));
                    }
                }
            } catch (IOException e) {
                Log.e("UploadsCache", "Exception in putList", e);
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }
    }



    /**
     * Reads the same file as getUploadsList and applies the same rules, so it also returns null
     * for an empty or unreadable list.
     */
    public ArrayList<UploadsQueue.FailedUpload2> getFailedList() {
        String thisObject = readObject();
        ArrayList<UploadsQueue.FailedUpload2> thisList = null;

        if (thisObject != null) {
            Object listObj = stringToObject(thisObject);

            if (listObj instanceof Collection) {
                thisList = new ArrayList<UploadsQueue.FailedUpload2>((Collection<? extends UploadsQueue.FailedUpload2>) stringToObject(thisObject));
                if (thisList.size() == 0) {
                    thisList = null;
                }
            }
        }
        return thisList;
    }

    /**
     * Counts the stored entries and returns 0 in every case where getUploadsList would return
     * null.
     */
    public int getCount() {
        String thisObject = readObject();
        ArrayList<Upload2> thisList = null;

        if (thisObject != null) {
            Object listObj = stringToObject(thisObject);

            if (listObj instanceof Collection) {
                thisList = new ArrayList<Upload2>((Collection<? extends Upload2>) stringToObject(thisObject));
                if (thisList.size() == 0) {
                    thisList = null;
                }
            }
        }
        if (thisList != null){
            return thisList.size();
        } else {
            return 0;
        }
    }

    /**
     * Marks the entry at location instead of taking it out of the list. With addRetryBack true its
     * retry count goes down and it is flagged not started, so it can be picked again; otherwise it
     * is flagged completed. When no list is stored the file is just emptied.
     */
    public void removeItem(int location, boolean addRetryBack) throws IOException{
        synchronized (mLock) {
            BufferedWriter writer = null;
            try {

                writer = new BufferedWriter(new FileWriter(getPath(), true));
                ArrayList<Upload2> uploads = getUploadsList();

                if (uploads != null) {
                    // The size check keeps get from running on an empty list; location itself must
                    // still be a valid index.
                    if (uploads.size() > 0 && uploads.get(location) != null) {
                        if (addRetryBack) {
                            uploads.get(location).decreaseRetries();
                            uploads.get(location).setStarted(false);
                        } else {
                            uploads.get(location).setCompleted(true);
                        }

                        PrintWriter pw = new PrintWriter(getPath());
                        pw.print("");
                        pw.close();

                        writer.write(objectToString(uploads));
                    }
                } else {
                    PrintWriter pw = new PrintWriter(getPath());
                    pw.print("");
                    pw.close();
                }
            } catch (IOException e) {
                Log.e("UploadsCache", "Exception in removeItem", e);
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
            }


        }

    }

    /**
     * Stamps the upload with id, drops every stored entry that already has that UID, and appends
     * the new one at the end. Storing id twice therefore leaves one entry, at the tail.
     */
    public void add(String id, Upload2 upload) {
        synchronized (mLock) {
            upload.setUID(id);

            ArrayList<Upload2> uploadList = getUploadsList();
            if (uploadList == null) {
                uploadList = new ArrayList<Upload2>();
            }

            // Removals go into a copy because removing from uploadList while the for-each loop
            // walks it would throw a ConcurrentModificationException.
            ArrayList<Upload2> filteredList = new ArrayList<Upload2>(uploadList);
            for (Upload2 upl : uploadList) {
                if (upl.getUID() != null && upl.getUID().equals(id)) {
                    filteredList.remove(upl);
                }
            }

            filteredList.add(upload);

            putList(filteredList, true);
        }
    }

    /**
     * Keeps every entry whose UID is null or differs from id and rewrites the file with them. An
     * unknown id leaves the list unchanged, and with no stored list an empty list is written.
     */
    public void removeItem(String id) {
        synchronized (mLock) {
            ArrayList<Upload2> uploadList = getUploadsList();
            if (uploadList == null) {
                uploadList = new ArrayList<Upload2>();
            }
            ArrayList<Upload2> filteredList = new ArrayList<Upload2>();

            for (Upload2 upl : uploadList) {
                if (upl.getUID() == null || !upl.getUID().equals(id)) {
                    filteredList.add(upl);
                }
            }

            putList(filteredList, true);
        }
    }

    /**
     * Takes the entry at index 0, so entries leave in the order they were appended, and writes
     * back the rest. With entries A, B, C it returns A and stores B, C. It returns null when no
     * list is stored.
     */
    public Upload2 dequeue() {
        synchronized (mLock) {
            ArrayList<Upload2> uploadList = getUploadsList();
            Upload2 theUploadToSend = null;
            if (uploadList != null && uploadList.size() >= 1) {
                ArrayList<Upload2> filteredList = new ArrayList<Upload2>();
                theUploadToSend = uploadList.get(0);
                // subList is only a view, so its items are copied into a new list before putList
                // writes it.
                filteredList.addAll(uploadList.subList(1, uploadList.size()));
                putList(filteredList, true);
            }
            return theUploadToSend;
        }
    }

    @Override
    public void removeList() throws IOException {
        synchronized (mLock) {
            super.removeList();
        }
    }

    @Override
    public void emptyList() {
        synchronized (mLock) {
            super.emptyList();
        }
    }

    /**
     * Appends the other cache's entries after this cache's own. If the other cache has none, the
     * null becomes an empty list and this cache keeps its current entries.
     */
    public void addAll(UploadsCache2 uploads) {
        synchronized (mLock) {
            putList(uploads.getUploadsList(), false);
        }
    }
}
