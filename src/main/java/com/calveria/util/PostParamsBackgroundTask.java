package com.calveria.util;

import android.util.Log;

import com.norlalor.mobilelibrary.listeners.BackgroundTaskListener;
import com.norlalor.mobilelibrary.util.BackgroundTask;
import com.norlalor.mobilelibrary.util.data.MultiPartFormOutputStream;
import com.norlalor.mobilelibrary.util.data.Param;
import com.norlalor.mobilelibrary.util.data.Params;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class PostParamsBackgroundTask extends BackgroundTask<Object,JSONObject> {



    private boolean online;

    public PostParamsBackgroundTask(BackgroundTaskListener<JSONObject> listener, boolean online) {
        super(listener);
        this.online = online;
    }

    @Override
    protected JSONObject doExecute(Object... params) {
        JSONObject response = null;
        String urlString = (String)params[0];
        Params toUpdate = null;
        if (params.length > 1 && params[1] instanceof Params) {
            toUpdate = (Params) params[1];
        }
        String authToken = null;
        if (toUpdate != null) {
            if (toUpdate.contains("authToken")) {
                authToken = toUpdate.get("authToken");
            }
        }

        progress("Initialized reader");

        Reader response_stream = post(urlString, online, authToken, toUpdate);
        if (response_stream != null)  {
            response = parseToObject(response_stream);
        }
        return response;
    }


    /**
     * Reads the entire Reader contents to a String
     * @param reader stream contents to read
     * @return complete string of reader contents, or null if it could not be read
     */
    public String readerToString(Reader reader) {
        String result = null;
        if (reader != null) {
            StringBuilder sb = new StringBuilder();

            String line = null;
            BufferedReader bufferedReader = new BufferedReader(reader);
            try {
                while ((line = bufferedReader.readLine()) != null)
                    sb.append(line).append("\n");

                result = sb.toString();

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                }
            }
        }

        return result;
    }

    /**
     * Reads an entire reader into an object
     * @param reader reader to read contents from
     * @return the parsed JSON object, or null if the contents are missing or not JSON
     */
    public JSONObject parseToObject(Reader reader) {
        JSONObject result = null;

        String stringResult = readerToString(reader);
        if (stringResult != null) {
            try {
                result = new JSONObject(stringResult);
            } catch (JSONException ex) {
                //Not JSON
            }
        }

        return result;

    }

    /**
     * Posts the given params as a multipart form and returns the server's
     * response stream. A fixed-length stream is used when the body size can be
     * computed, otherwise a chunked stream.
     *
     * @param urlString url to post to
     * @param online whether a connection may be made. If false, nothing is sent and null is returned
     * @param authToken authToken to send with request. If null, no authToken is sent. It is never
     *                  sent over plain http except to a loopback address: such a post returns null
     * @param toUpdate objects to set values to on the server
     * @return reader of the contents of the server's response
     */
    protected Reader post(String urlString, Boolean online, String authToken, Params toUpdate) {
        if (!online) {
            return null;
        }
        String charset = "UTF-8";
        InputStreamReader response_stream = null;
        InputStream response_stream_internal = null;
        try {

            URL url = new URL(urlString);
            long startTime = System.currentTimeMillis();
            HttpURLConnection conn = null;
            try {
                conn = (HttpsURLConnection) MultiPartFormOutputStream.createConnection(url);
                if (authToken != null) {
                    conn.addRequestProperty("Authorization", "Token token=" + URLEncoder.encode(authToken));
                }
            } catch (ClassCastException ex) {
                if (authToken != null && !InetAddress.getByName(url.getHost()).isLoopbackAddress()) {
                    return null;
                }
                Log.w("CurrentsetBackgroundTask", "Something is using an insecure connection: " + urlString, ex );
                Log.w("CurrentsetBackgroundTask", "Using insecure connection instead... :(", ex);
                conn = (HttpURLConnection) url.openConnection();
                if (authToken != null) {
                    conn.addRequestProperty("Authorization", "Token token=" + URLEncoder.encode(authToken));
                }
            }

            conn.setRequestMethod("POST");
            long endTime = System.currentTimeMillis();
            Log.d("PostHandler", "It took " + (endTime - startTime) + " milliseconds to connect.");
            conn.setRequestProperty("Accept-Charset", charset);
            conn.setRequestProperty("Accept", "*/*");
            conn.setDoOutput(true);
            conn.setRequestProperty("Cache-Control", "no-cache");  // HTTP 1.1
            conn.setConnectTimeout(10000); //Attempt to connect for at most 10 seconds
            conn.setReadTimeout(30000); //When connected, attempt to read for at most 30 seconds

            String boundary = MultiPartFormOutputStream.createBoundary();

            conn.setRequestProperty("Content-Type", MultiPartFormOutputStream.getContentType(boundary));

            try {
                long size = 0;

                if (toUpdate != null) {
                    for (Param param : toUpdate) {
                        if (param.requiresJSON()) {
                            size += MultiPartFormOutputStream.getJSONSize(param.getKey(),boundary, param.getJSON());
                        }
                        else {
                            size += MultiPartFormOutputStream.getFieldSize(boundary, param.getKey(), param.getValue());
                        }
                    }
                }
                size += MultiPartFormOutputStream.getFixedSize(boundary);

                conn.setFixedLengthStreamingMode((int)size);
            } catch (IOException | JSONException ex) {
                //Body size could not be computed, so fall back to chunked streaming.
                conn.setChunkedStreamingMode(1024);
            }

            BufferedOutputStream binOutputStream = new BufferedOutputStream(conn.getOutputStream());
            MultiPartFormOutputStream out = new MultiPartFormOutputStream(binOutputStream, boundary);

            if (toUpdate != null) {
                for (Param param : toUpdate) {
                    if (param.requiresJSON()) {
                        try {
                            out.writeJSON(param.getKey(), param.getJSON());
                        } catch (JSONException e) {
                            throw new IOException("Could not serialize object to JSON");
                        }
                    } else {
                        out.writeField(param.getKey(), param.getValue());
                    }
                }
            }

            out.close();
            long conn_start = System.currentTimeMillis();
            int statusCode = conn.getResponseCode();
            long conn_end = System.currentTimeMillis();
            Log.d("PostHandler", "Time to get response code was " + (conn_end - conn_start) + " milliseconds.");
            Log.d("PostHandler", "Msg " + conn.getResponseMessage());
            response_stream_internal = conn.getInputStream();

        } catch (IOException e1) {
            e1.printStackTrace();
        }
        if (response_stream_internal != null) {
            response_stream = new InputStreamReader(response_stream_internal);
        }
        return response_stream;
    }

}
