/*
 * Holds one drawing revision as Jackson maps it from the server's JSON, and serves it to the
 * lists, search and file handling. The generic item code uses drawing_id as its id, in decimal
 * text. The image loader reads thumb_url through getThumbUrl, and getThumb looks the same URL up
 * in the loader's memory cache. getDetail and the getters return the stored strings as they came,
 * with no parsing of dates or sizes.
 */
package com.calveria.data;

import android.graphics.Bitmap;
import android.os.Environment;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.norlalor.mobilelibrary.core.data.GenericJSONItem;
import com.norlalor.mobilelibrary.core.data.Imageable;
import com.norlalor.mobilelibrary.util.BundleHelper;

import java.io.File;
import java.util.List;

/**
 * One drawing revision of a project's drawing list. date_updated is epoch seconds and pdf_size the
 * PDF's byte count, both as decimal text.
 */
public class Drawing extends GenericJSONItem implements Imageable {

    @JsonProperty("drawing_id")
    public long drawing_id;
    @JsonProperty("revision_id")
    public long revision_id;
    @JsonProperty("name")
    public String name;
    @JsonProperty("filename")
    private String filename;
    @JsonProperty("revision_number")
    private String revision_number;
    @JsonProperty("date_updated")
    private String date_updated;
    @JsonProperty("set_name")
    private String set_name;
    @JsonProperty("thumb_url")
    private String thumb_url;
    @JsonProperty("png_url")
    private String png_url;
    @JsonProperty("pdf_url")
    private String pdf_url;
    @JsonProperty("pdf_size")
    private String pdf_size;

    public Drawing() {
    }

    @Override
    protected long getInvalidationTime() {
        return BundleHelper.DEFAULT_INVALIDATION_TIME;
    }

    @Override
    public String getId() {
        return String.valueOf(drawing_id);
    }

    @Override
    public void setId(String id) {
        // Long.parseLong throws NumberFormatException for text that is not a decimal long, such as
        // "12a"; "42" sets drawing_id to 42.
        drawing_id = Long.parseLong(id);
    }

    public String getFilename() {
        return filename;
    }

    @Override
    public String getThumbUrl() {
        return thumb_url;
    }

    public String getPngUrl() {
        return png_url;
    }

    public String getPdfUrl() {
        return pdf_url;
    }

    public String getPdfSize() {
        return pdf_size;
    }

    /**
     * The thumbnail the image loader holds in memory for this drawing, or null if none is loaded.
     */
    public Bitmap getThumb() {
        // Without an initialised loader there is no memory cache to ask, so the lookup is skipped.
        if (thumb_url == null || !ImageLoader.getInstance().isInited()) {
            return null;
        }
        List<Bitmap> thumbs = MemoryCacheUtils.findCachedBitmapsForImageUri(thumb_url, ImageLoader.getInstance().getMemoryCache());
        // Several bitmaps can match one URI; the first in the returned list is used.
        return thumbs.isEmpty() ? null : thumbs.get(0);
    }

    /**
     * Where the downloaded PDF goes: <filename>.pdf in the public Downloads folder.
     */
    public File getLocalFile() {
        // For filename "A-101" this is Downloads/A-101.pdf; the folder is not created here.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), filename + ".pdf");
    }

    /**
     * "revisionNumber", "filename" or "dateUpdated"; null for any other key.
     */
    public String getDetail(String key) {
        switch (key) {
            case "revisionNumber":
                return revision_number;
            case "filename":
                return filename;
            case "dateUpdated":
                return date_updated;
            default:
                return null;
        }
    }

    @Override
    public String[] getSearchableAttributes() {
        // Missing fields appear as null entries, for example set_name when the JSON lacks it.
        return new String[]{name, filename, revision_number, set_name};
    }
}
