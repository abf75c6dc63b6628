/*
 * File and stream utilities: byte counts as text, a cached memory class, opening file and content
 * URIs, copying streams, saving data into temporary .jpeg files in the app's files directory,
 * closing streams on a background thread, deleting files and reading a path's extension.
 * localize(Context, Uri) chains the others: getStreamFromUri opens the source, localize(Context,
 * InputStream) creates the file, and pipe copies into it. memoryClass holds 32 until
 * initializeFileHelper replaces it with the device value.
 */
package com.norlalor.mobilelibrary.util;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

public class FileHelper {
	private static long memoryClass = 32;

	public static String toHuman(String bytes) {
		// Long.decode accepts decimal, 0x or # hex, and leading-zero octal. So "0x400" is 1024 and
		// formats as "1.0 kB", while "010" is read as 8. Malformed text throws
		// NumberFormatException.
		return humanReadableByteCount(Long.decode(bytes), true);
	}

	public static String humanReadableByteCount(long bytes, boolean si) {
		int unit = si ? 1000 : 1024;
		if (bytes < unit) return bytes + " B";
		// exp is the largest power of unit not above bytes and picks the prefix letter. Example:
		// 1536 with si false gives unit 1024, exp 1, prefix "Ki" and "1.5 KiB". Values under unit,
		// negative ones included, print as plain bytes. String.format uses the default locale, so
		// the decimal mark may vary.
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
		return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}

	public static void initializeFileHelper(Context context) {
		ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		// getMemoryClass returns 32 until this runs with a Context.
		memoryClass = am.getMemoryClass();
	}

	public static long getMemoryClass(){
		return memoryClass;
	}

	/**
	 * Only file: and content: URIs are opened; any other scheme, http included, throws
	 * FileNotFoundException. The caller owns the returned stream and must close it.
	 */
	public static InputStream getStreamFromUri(Context context, Uri uri) throws FileNotFoundException  {
		InputStream is;

		String scheme = uri.getScheme();
		if (ContentResolver.SCHEME_FILE.equals(scheme)) {
			is = new FileInputStream(uri.getPath());
		} else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
			ContentResolver contentResolver = context.getContentResolver();
			is = contentResolver.openInputStream(uri);
		} else {
			throw new FileNotFoundException("Unknown scheme type: " + scheme);
		}

		return is;
	}

	public static void pipe(InputStream source, OutputStream destination) throws IOException {
		int read = 0;
		byte[] bytes = new byte[1024];
		// Copies in chunks of 1024 until read returns -1. Neither stream is closed; only the
		// destination is flushed.
		while ((read = source.read(bytes)) >= 0) {
			destination.write(bytes, 0, read);
		}
		destination.flush();
	}

	public static void pipe(Reader source, Writer destination) throws IOException {
		int read = 0;
		char[] chars = new char[1024];
		// Same loop as the byte version, in chars; neither side is closed.
		while ((read = source.read(chars)) >= 0) {
			destination.write(chars, 0, read);
		}
		destination.flush();
	}

	public static File localize(Context ctx, byte[] data) throws IOException {
		OutputStream output = null;
		File result = null;
		try {
			// Each call makes a new, uniquely named file with prefix photo and suffix .jpeg in the
			// files directory, whatever the data holds, and the caller owns it. The output is
			// closed in finally even when writing fails.
			result = File.createTempFile("photo", ".jpeg", ctx.getFilesDir());
			output = new FileOutputStream(result);
			output.write(data);
		} finally {
			if (output != null) output.close();
		}
		return result;
	}

	public static File localize(Context ctx, InputStream bytes) throws IOException {
		OutputStream output = null;
		File result = null;
		try {
			result = File.createTempFile("photo", ".jpeg", ctx.getFilesDir());
			output = new FileOutputStream(result);
			FileHelper.pipe(bytes, output);
		} finally {
			if (output != null) output.close();
		}
		return result;
	}

	public static Uri localize(Context ctx, Uri remote) throws IOException{
		InputStream remoteStream = getStreamFromUri(ctx, remote);
		File file;
		try {
			file = localize(ctx, remoteStream);
		} finally {
			// The source stream is closed even if copying throws; the temp file itself is left for
			// the caller.
			remoteStream.close();
		}
		return file == null ? null : Uri.fromFile(file);
	}

	public static void close(Closeable...streams){
		// Closing runs on a new thread, so this returns at once and callers cannot tell when
		// closing finishes. Null entries are skipped, and each failure is logged without stopping
		// the rest.
		new Closer(streams).start();
	}

	private static class Closer extends Thread{
		private final Closeable[] streams;

		public Closer(Closeable...streams){
			this.streams = streams;
		}

		@Override
		public void run() {
			for(Closeable stream : streams){
				if(stream != null){
					try {
						stream.close();
					} catch (IOException e) {
						Log.e("FileHelper::Closer", "Could not close connection", e);
					}
				}
			}
		}
	}

	public static boolean delete(File fileHandle) {
		// Returns false for null, read-only or missing files instead of throwing.
		if(fileHandle != null && fileHandle.canWrite() && fileHandle.exists()){
			return fileHandle.delete();
		}
		return false;
	}
	
	public static String getExtension(String path){
		String ext = "";
		try{
			// The extension is the text after the last '.', up to the first '?' after it. Example:
			// "a/b.jpeg?x=1" gives "jpeg", and a path with no dot gives an empty string.
			// "dir.v2/file" gives "v2/file", because its last dot is in the directory name.
			int after_period = path.lastIndexOf(".") + 1;
			if(after_period <= 0){
				ext = "";
			} else {
			    int before_query = path.indexOf("?", after_period);
			    if(before_query == -1) before_query = path.length();
			    ext = path.substring(after_period, before_query);
			}
		} catch (java.lang.StringIndexOutOfBoundsException e){
		}
		return ext;
	}
}
