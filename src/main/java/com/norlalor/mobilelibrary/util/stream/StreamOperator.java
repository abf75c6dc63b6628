package com.norlalor.mobilelibrary.util.stream;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class StreamOperator{
	
	/*
	 * dump all data from input stream into output stream
	 * 
	 * WARNING: uses blocking IO, do not call on UI thread
	 */
	public static void writeAllInputToOutput(InputStream is, OutputStream os) throws IOException {
		// Both streams are closed whether or not the copy succeeds; an I/O error reaches the
		// caller.
		try{
			byte[] tbytes = new byte[2048];
			int n = -1;
			while((n = is.read(tbytes)) != -1){
            	os.write(tbytes, 0, n);
			}
		} finally {
			try { is.close(); } finally { os.close(); }
		}
	}
	
	/*
	 * reads a chunk from the input stream and writes it to the output stream
	 * 
	 * @return - number of bytes written, -1 if the end of the input stream has been reached; an
	 * error reaches the caller
	 * 
	 * WARNING: uses blocking IO, do not call on UI thread
	 */
	public static int writeChunkInputToOutput(InputStream is, OutputStream os) throws IOException {
		// -1 means end of input, with both streams closed. An I/O error is thrown with both left
		// open.
		int n = -1;
		try{
			byte[] tbytes = new byte[2048];
			n = is.read(tbytes);
			if(n != -1){
				os.write(tbytes, 0, n);
			}
			else{
				is.close();        
	            os.close();
			}
		} catch (Exception e){
			e.printStackTrace();
			throw e;
		}
		return n;
	}
	

	public static String readStringFromInputStream(InputStream is){
        try{
        	// readLine drops line terminators, so "a\nb" becomes "ab". Null is returned on any
        	// exception.
        	String response = "";
        	BufferedReader in = 
                new BufferedReader(
                    new InputStreamReader(is));
        	String tmpLine;
        	while((tmpLine = in.readLine()) != null){
        		response += tmpLine;
        	}
        	in.close();
        	return response;
        } catch(Exception e){
        	e.printStackTrace();
        }
        //encountered an error! :(
		return null;
	}
	
}
