/*
 * Builds multipart/form-data request bodies in two matching halves: static size functions add up
 * each part's byte length before sending, and instance writes emit those same bytes to the stream.
 * A caller creates a boundary and sets the content type from it. It then sums the part sizes plus
 * getFixedSize, writes each part, and finally calls close, which appends the closing boundary.
 * Header text and values are encoded as UTF-8, so sizes count bytes, not characters.
 */
package com.norlalor.mobilelibrary.util.data;

import com.norlalor.mobilelibrary.services.Resource;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.UUID;

/**
 * Writes a multipart/form-data body (CRLF framing, UTF-8). Each get...Size function gives exactly
 * the bytes the matching write produces, so callers can set a fixed-length streaming mode.
 */
public class MultiPartFormOutputStream {

    private static final String CRLF = "\r\n";

    public interface ChromeListener {
        void onProgress(int bytesJustWritten);
    }

    private final OutputStream out;
    private final String boundary;

    public MultiPartFormOutputStream(OutputStream out, String boundary) {
        this.out = out;
        this.boundary = boundary;
    }

    public static URLConnection createConnection(URL url) throws IOException {
        URLConnection connection = url.openConnection();
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        return connection;
    }

    public static String createBoundary() {
        // Eight dashes followed by the UUID's 32 hex digits without hyphens; each part's header
        // then adds two more dashes in front.
        return "--------" + UUID.randomUUID().toString().replace("-", "");
    }

    public static String getContentType(String boundary) {
        return "multipart/form-data; boundary=" + boundary;
    }

    public static long getFieldSize(String boundary, String key, String value) throws IOException {
        // For key "a" and value "é", this is the header bytes, plus 2 bytes for é in UTF-8, plus 2
        // for CRLF, which is ASCII, so its character length equals its byte length.
        return bytes(fieldHeader(boundary, key)).length + bytes(value == null ? "" : value).length + CRLF.length();
    }

    public static long getJSONSize(String key, String boundary, JSONObject json) throws IOException {
        return getFieldSize(boundary, key, json.toString());
    }

    /**
     * Only a file: resource has a known length; any other throws IOException.
     */
    public static long getResourceSize(String boundary, Resource resource) throws IOException {
        if (!"file".equals(resource.getUri().getScheme())) {
            throw new IOException("Unknown size of " + resource.getUri());
        }
        // File.length() gives 0 for a missing file, so the size then counts only the header and
        // the CRLF.
        long length = new File(resource.getUri().getPath()).length();
        return bytes(fileHeader(boundary, resource.getFieldName(), resource.getMimeType(), resource.getFileName())).length + length + CRLF.length();
    }

    public static long getFixedSize(String boundary) throws IOException {
        return bytes(closing(boundary)).length;
    }

    /**
     * A null value is written as an empty one.
     */
    public void writeField(String key, String value) throws IOException {
        out.write(bytes(fieldHeader(boundary, key)));
        out.write(bytes(value == null ? "" : value));
        out.write(bytes(CRLF));
    }

    public void writeJSON(String key, JSONObject json) throws IOException {
        writeField(key, json.toString());
    }

    /**
     * Copies the stream into a file part and closes it; the listener (may be null) hears of each
     * chunk written.
     */
    public void writeFile(String field, String mime, String fileName, InputStream in, ChromeListener listener) throws IOException {
        out.write(bytes(fileHeader(boundary, field, mime, fileName)));
        try {
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at end of stream; each chunk of up to 8192 bytes is written before
            // the listener hears its count.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                if (listener != null) {
                    listener.onProgress(read);
                }
            }
        } finally {
            // The input is closed even when a write fails, and the trailing CRLF is then not
            // written.
            in.close();
        }
        out.write(bytes(CRLF));
    }

    /**
     * Writes the closing boundary, then flushes and closes the stream.
     */
    public void close() throws IOException {
        out.write(bytes(closing(boundary)));
        // The stream is flushed before closing so that buffered bytes reach the underlying stream.
        out.flush();
        out.close();
    }

    private static String fieldHeader(String boundary, String key) {
        return "--" + boundary + CRLF + "Content-Disposition: form-data; name=\"" + key + "\"" + CRLF + CRLF;
    }

    private static String fileHeader(String boundary, String field, String mime, String fileName) {
        // The Content-Type line follows the disposition line, and a blank line separates the
        // headers from the file bytes.
        return "--" + boundary + CRLF + "Content-Disposition: form-data; name=\"" + field + "\"; filename=\"" + fileName + "\"" + CRLF
                + "Content-Type: " + mime + CRLF + CRLF;
    }

    private static String closing(String boundary) {
        // The closing marker has two dashes on each side of the boundary, as in "--B--" plus CRLF
        // for boundary B.
        return "--" + boundary + "--" + CRLF;
    }

    private static byte[] bytes(String s) throws IOException {
        return s.getBytes("UTF-8");
    }
}
