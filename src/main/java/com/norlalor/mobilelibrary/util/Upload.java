/*
 * Holds one queued request as a Params map, together with started and completed flags and a retry
 * count that starts at 3. Request fields live under keys in data: "uri" holds the target,
 * "imageStream" the name of a cache file holding an image, and "norlalor::uid" an identifier that
 * UploadsCache uses to replace or remove the entry. getParams returns a copy of data with the
 * bookkeeping keys removed, leaving the request's own fields.
 */
package com.norlalor.mobilelibrary.util;

import android.content.Context;

import com.norlalor.mobilelibrary.util.data.Params;

import java.io.InputStream;
import java.io.Serializable;

/**
 * An Upload backed by a set of Params, extended by Upload2.
 */
public class Upload implements Serializable {
    public Params data;
    public boolean started;
    public boolean completed;
    public int retriesRemaining;

    /**
     * Writes "uri" into the caller's Params object, since data is that same reference; with no
     * Params (a request without fields) it starts a new one.
     */
    public Upload(String urlString, Params params){
        data = params != null ? params : new Params();
        data.put("uri", urlString);
        completed = false;
        started = false;
        retriesRemaining = 3;
    }

    public Upload(Params params){
        // Keeps the caller's Params reference as it is, without adding a uri; null params leave
        // data null.
        data = params;
        completed = false;
        started = false;
        retriesRemaining = 3;
    }

    public Upload(Upload other) {
        // The copy is built through the Params copy constructor rather than reusing other.data.
        data = new Params(other.data);
        started = other.started;
        completed = other.completed;
        retriesRemaining = other.retriesRemaining;
    }

    public String getKey(String key){
        return data.get(key);
    }
    public void setKey(String key, String value){
        data.put(key, value);
    }

    public boolean isStarted() {
        return started;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public int getRetriesRemaining(){
        return retriesRemaining;
    }

    public void decreaseRetries(){
        // Nothing here stops the count from going below zero.
        retriesRemaining--;
    }

    public String toString(){
        String output = "Data:" + data.toString();
        output += "\nStarted: " + isStarted();
        output += "\nCompleted: " + isCompleted();
        return output;
    }
    protected boolean isClass(String name){
        return getKey("class_name").equals(name);
    }
    protected boolean isModule(String name){
        return getKey("module_name").equals(name);
    }
    public boolean hasImage(){
        return data.get("imageStream") != null;
    }
    public String getUri(){
        return data.get("uri");
    }
    public Params getParams(){
        Params ret = new Params(data);
        ret.remove("uri");
        ret.remove("imageStream");
        ret.remove("cname");
        return ret;
    }
    public InputStream getImageStream(Context ctx){
        if (hasImage()){
            // The imageStream value names a file under the app's cache directory, which is opened
            // through CacheMachine.
            CacheMachine file = new CacheMachine(
                    ctx.getCacheDir().getPath(),
                    data.get("imageStream"));
            return file.getStream();
        } else {
            return null;
        }
    }
    public String getImageName(){
        return data.get("cName");
    }
    public boolean hasImageList(){
        return (data.get("imageList") != null);
    }
    public String getUID(){
        // Set through setUID; UploadsCache.add assigns it before storing the upload.
        return data.get("norlalor::uid");
    }
    public void setUID(String uid){
        data.put("norlalor::uid", uid);
    }
}
