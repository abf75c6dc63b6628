/*
 * Writes cached JSON items to disk on one shared background thread. updateCache posts an item, a
 * file path and a primary key as one message; a newer call for the same path and key replaces the
 * pending one. handleMessage then writes the item as a one-element JSON array through
 * CacheMachine.
 */
package com.norlalor.mobilelibrary.services;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import com.norlalor.mobilelibrary.core.data.GenericJSONItem;
import com.norlalor.mobilelibrary.util.BundleHelper;
import com.norlalor.mobilelibrary.util.CacheMachine;

import java.io.IOException;

public class CacheUpdateHandler extends Handler {
    /**
     * Created on the first get call, then reused for every later update.
     */
    private static CacheUpdateHandler cacheHandler;

    public CacheUpdateHandler(Looper looper){
        super(looper);
    }

    protected static CacheUpdateHandler get(){
        if(cacheHandler == null) {
            HandlerThread thread = new HandlerThread("MarkupCacheUpdater", Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();
            cacheHandler = new CacheUpdateHandler(thread.getLooper());
        }
        return cacheHandler;
    }

    public static void updateCache(GenericJSONItem clonedData, String filePath, String primaryKey){
        CacheUpdateHandler handler = get();
        // Drops the write still pending for the same file path and key, so only the newest call
        // for each cache file is written.
        int what = (filePath + "\n" + primaryKey).hashCode();
        handler.removeMessages(what);
        Message msg = handler.obtainMessage(what, new Object[]{clonedData, filePath, primaryKey});
        handler.sendMessage(msg);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        // Array order matches the one built in updateCache: item, path, key.
        Object[] objects = (Object[]) msg.obj;
        GenericJSONItem item = (GenericJSONItem)objects[0];
        String filePath = (String)objects[1];
        String primaryKey = (String)objects[2];

        CacheMachine machine = new CacheMachine(filePath, primaryKey);


        try {
            // Wrapping in brackets stores the item as a single-element array; an IOException is
            // only logged, and the update is lost.
            machine.put("[" + BundleHelper.writeValueAsJSON(item) + "]");
        } catch (IOException e) {
            Log.e("GenericMarkupHandler", "Could not update cached obj");
        }
    }
}
