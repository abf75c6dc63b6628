package com.norlalor.mobilelibrary.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.calveria.util.URLHelper;
import com.norlalor.mobilelibrary.listeners.BackgroundTaskListener;
import com.norlalor.mobilelibrary.util.DisplayHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.ApiServer;

/** A response fetched online is kept on disk and served from there while offline. */
@RunWith(RobolectricTestRunner.class)
public class FetchCacheTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void onlineResponseIsServedFromTheDiskCacheOffline() throws Exception {
        ApiServer server = ApiServer.start(0);
        System.setProperty("calveria.api.base", server.base());
        String token = server.createAccount("ann@example.com", "secret1");
        String url = URLHelper.base() + "projects";
        String cacheDir = context.getCacheDir().getPath();
        String online;
        try {
            online = fetch(url, token, true, cacheDir).result;
        } finally {
            server.stop();
            System.clearProperty("calveria.api.base");
        }
        assertTrue(online, online.contains("\"name\":\"Tower A\""));

        assertEquals(online, fetch(url, token, false, cacheDir).result);

        Listener uncached = fetch(url + "/1/drawings", token, false, cacheDir);
        assertNull(uncached.result);
        assertEquals("Could not connect. Are you offline?", DisplayHelper.getPrettyError(context, uncached.error));
    }

    private static Listener fetch(String url, String token, boolean online, String cacheDir) throws InterruptedException {
        Listener listener = new Listener();
        new FetchJSONStringBackgroundTask(listener, online, cacheDir).run(url, token);
        long end = System.currentTimeMillis() + 10000;
        while (!listener.done && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return listener;
    }

    private static class Listener implements BackgroundTaskListener<String> {
        volatile boolean done;
        String result;
        String error;

        public void progress(String text) {
        }

        public void error(int code, Throwable error, String errorMessage) {
            this.error = errorMessage;
            done = true;
        }

        public void complete(String result) {
            this.result = result;
            done = true;
        }

        public void begin() {
        }
    }
}
