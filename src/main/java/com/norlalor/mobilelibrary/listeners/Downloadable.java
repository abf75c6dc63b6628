/*
 * Describes a downloaded file: its names, a unique string and int id, its size as text, and its
 * local File.
 */
package com.norlalor.mobilelibrary.listeners;

import java.io.File;

public interface Downloadable {
    public String getFilename();
    public String getContentTitle();
    public String getUniqueString();
    public int getUniqueInt();
    public String getFileSize();
    public File getLocalFile();
}
