/*
 * Sends a multipart form POST to a URL from a BackgroundTask and parses the response body into a
 * JSONObject. doExecute takes the URL from its first argument and calls post with no token and no
 * params, so only the fixed multipart framing is sent; post itself also accepts a token and
 * Params. post first tries the HTTPS connection that MultiPartFormOutputStream creates and falls
 * back to a plain HttpURLConnection when the cast fails. It computes the body length in advance to
 * use fixed-length streaming, and falls back to chunked streaming if that fails. Every failure
 * along the way ends in null rather than an exception.
 */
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
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class LinkedInPostTask extends BackgroundTask<Object,JSONObject> {

    /**
     * When false, post makes no request and doExecute returns null.
     */
    private boolean online = false;

    public LinkedInPostTask(BackgroundTaskListener<JSONObject> listener, boolean online) {
        super(listener);

        this.online = online;
    }

    @Override
    protected JSONObject doExecute(Object... objects) {
        JSONObject json = null;

        // The first argument must be a String URL; any further arguments are ignored.
        final String url = (String) objects[0];
        progress("Initialized reader");

        Reader reader = this.post(url, online, null, null);

        if (reader != null) {
            // parseToObject closes the reader through readerToString.
            json = parseToObject(reader);
        }

        return json;
    }

    /**
     * Appends a newline after each line, so a two-line body of a and b becomes "a\nb\n", and CRLF
     * line endings become LF. Returns null for null input or on an IOException, and closes any
     * non-null reader in every case.
     */
    public String readerToString(Reader reader) {
        if (reader != null) {
            StringBuilder builder = new StringBuilder();
            BufferedReader breader = new BufferedReader(reader);
            try {
                String line;
                while ((line = breader.readLine()) != null) {
                    builder.append(line).append("\n");
                }
                return builder.toString();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    breader.close();
                } catch (IOException ignored) {}
            }
        }

        return null;
    }

    public JSONObject parseToObject(Reader reader) {
        JSONObject out = null;

        // A failed read and invalid JSON both end as null.
        final String jsonAsString = readerToString(reader);
        if (jsonAsString != null) {
            try {
                out = new JSONObject(jsonAsString);
            } catch (JSONException ignored) {
            }
        }

        return out;
    }

    /**
     * Returns a reader over the response body. It returns null if online is false or any
     * IOException occurs. The caller closes the reader.
     */
    protected Reader post(String url, Boolean online, String token, Params params) {
        InputStream inputStream = null;
        Reader reader = null;

        if (online) {
            try {
                URL _url = new URL(url);

                // These timestamps, and the ones below, only feed the debug logs of connect and
                // response times.
                long time = System.currentTimeMillis();
                HttpURLConnection connection;
                try {
                    // The cast throws ClassCastException when the returned connection is not
                    // HTTPS, which sends control to the plain fallback below.
                    connection = (HttpsURLConnection) MultiPartFormOutputStream.createConnection(_url);

                    if (token != null) {
                        // URLEncoder.encode without a charset argument uses the platform default
                        // encoding.
                        connection.addRequestProperty("Authorization", "Token token=" + URLEncoder.encode(token));
                    }

                } catch (ClassCastException e) {
                    Log.w("CurrentsetBackgroundTask",
                            "Something is using an insecure connection: " + url, e);
                    Log.w("CurrentsetBackgroundTask", "Using insecure connection instead... :(", e);

                    // The fallback opens the URL directly and adds the token header the same way
                    // as above.
                    connection = (HttpURLConnection) _url.openConnection();
                    if (token != null) {
                        connection.addRequestProperty("Authorization", "Token token=" + URLEncoder.encode(token));
                    }
                }
                connection.setRequestMethod("POST");
                long second_time = System.currentTimeMillis();

                Log.d("PostHandler", "It took " + (second_time - time) + " milliseconds to connect.");

                connection.setRequestProperty("Accept-Charset", "UTF-8");
                connection.setRequestProperty("Accept", "*/*");

                connection.setDoOutput(true);
                connection.setRequestProperty("Cache-Control", "no-cache");

                // Allows 10 seconds to connect and 30 seconds for each read.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(30000);

                final String boundary = MultiPartFormOutputStream.createBoundary();
                final String contentType = MultiPartFormOutputStream.getContentType(boundary);
                connection.setRequestProperty("Content-Type", contentType);

                try {
                    // The size is the sum of each part's encoded size plus the fixed framing, and
                    // it must match exactly what the writes below produce, because fixed-length
                    // mode rejects a body of any other length. With no params, only the fixed size
                    // counts.
                    long size = 0;
                    if (params != null) {

                        for (Param param : params) {
                            if (param.requiresJSON()) {
                                size += MultiPartFormOutputStream.getJSONSize(param.getKey(), boundary, param.getJSON());
                            } else {
                                size += MultiPartFormOutputStream.getFieldSize(boundary, param.getKey(), param.getValue());
                            }
                        }
                    }

                    size += MultiPartFormOutputStream.getFixedSize(boundary);
                    // The long sum is cast to int for the streaming API.
                    connection.setFixedLengthStreamingMode((int) size);

                } catch (IOException | JSONException e) { // size could not be computed, use chunked streaming mode instead

                    // Chunked mode sends 1024-byte chunks and needs no length in advance.
                    connection.setChunkedStreamingMode(1024);
                }

                BufferedOutputStream buffStream = new BufferedOutputStream(connection.getOutputStream());
                MultiPartFormOutputStream out = new MultiPartFormOutputStream(buffStream, boundary);

                if (params != null) {
                    for (Param param : params) {
                        if (param.requiresJSON()) {
                            try {
                                out.writeJSON(param.getKey(), param.getJSON());
                            } catch (JSONException e) {
                                // A JSON failure is rethrown as an IOException, so the outer catch
                                // logs it and the method returns null.
                                throw new IOException("Could not serialize object to JSON");
                            }
                        } else {
                            out.writeField(param.getKey(), param.getValue());
                        }
                    }
                }

                // Finishes the request body before the response is read.
                out.close();

                long third_time = System.currentTimeMillis();
                // Reading the response code sends the request and waits for the reply. The value
                // is not checked; for a status of 400 or above, getInputStream throws, which ends
                // in null.
                connection.getResponseCode();
                long fourth_time = System.currentTimeMillis();

                Log.d("PostHandler",
                        "Time to get response code was " + (fourth_time - third_time) + " milliseconds."
                );

                Log.d("PostHandler", "Msg " + connection.getResponseMessage());

                inputStream = connection.getInputStream();

            } catch (IOException e) {
                e.printStackTrace();
            }

            if (inputStream != null) {
                // The reader decodes with the platform default charset.
                reader = new InputStreamReader(inputStream);
            }
        }

        return reader;
    }
}
