/*
 * Persists pending uploads as one serialized list in a cache file. getUploadsList reads and
 * decodes the whole list, putList rewrites the file with either the given list or the stored list
 * plus it, and add replaces any stored upload with the same UID before rewriting.
 */
package com.calveria.util;

import android.util.Log;

import com.norlalor.mobilelibrary.util.CacheMachine;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class UploadsCache extends CacheMachine {

    public UploadsCache(String path, String name) {
        super(path, name);
    }
	/**
	 * Writes a set of Uploads to the cache file, either replacing its contents
	 * or appending them after the uploads already stored
	 * @param objects List of uploads to insert
     * @param clear should the cache be cleared out
	 */
	@SuppressWarnings("unchecked")
	public void putList(ArrayList<Upload> objects, boolean clear) {
		BufferedWriter fileOut = null;
		// The stored list is read here, before the file is emptied below; reading it later would
		// find nothing.
		ArrayList<Upload> uploads = clear ? null : getUploadsList();
		try {
			fileOut = new BufferedWriter(new FileWriter(getPath(), true));
			// Opening a PrintWriter on the path truncates the file, so the append-mode writer
			// starts from an empty file.
			PrintWriter pw = new PrintWriter(getPath());
            pw.print("");
            pw.close();
            if(clear){
                fileOut.write(objectToString(objects));
            } else {
                if (uploads == null){
                    fileOut.write(objectToString(objects));
                } else {
                    // No duplicate check here: stored uploads with the same UID as a new one are
                    // kept.
                    uploads.addAll(objects);
                    fileOut.write(objectToString(uploads));
                }
            }
		} catch (IOException e) {
			Log.e("UploadsCache", "Exception in putList", e);
		} finally {
            if (fileOut != null) try {
                fileOut.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
	}

	public ArrayList<Upload> getUploadsList() {
		ArrayList<Upload> uploads = null;
		String result = readObject();
		if (result != null) {
			Object uploadsObject = stringToObject(result);
        	if (uploadsObject instanceof Collection<?>) {
				uploads = new ArrayList<Upload>((Collection<Upload>) stringToObject(result));
				// An empty stored list is returned as null, the same as a missing or
				// non-collection value.
				if (uploads.size() == 0) {
					uploads = null;
				}
        	}
		}
		return uploads;
	}

	/**
	 * Example: with stored [A uid 1, B uid 2], add("1", C) sets C's UID, removes A and writes [B,
	 * C] with clear set.
	 */
	public void add(String markID, Upload upload){
		upload.setUID(markID);
		ArrayList<Upload> uploads = getUploadsList();
        if ( uploads == null ) {
            uploads = new ArrayList<Upload>();
        }
        Iterator<Upload> iterator = uploads.iterator();
        while (iterator.hasNext()) {
            Upload up = iterator.next();
            if (up.getUID() != null && up.getUID().equals(markID)) {
                iterator.remove();
            }
        }
		uploads.add(upload);
		putList(uploads, true);
	}

}
