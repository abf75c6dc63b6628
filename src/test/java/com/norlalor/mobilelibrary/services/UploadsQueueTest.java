/*
 * Drives the upload service as a host app does: a CallerUploadService subclass is started with
 * Intents, each first passed through a Parcel. A listener registered on UploadsCallbackManager
 * records begin, progress, complete and error events in heard, and the subclass's notification
 * manager records into NOTIFIED. Each test signs up an account on the inherited test server and
 * queues a markup upload, a JSON field plus a 1234-byte file. It then checks the server's recorded
 * requests, the events heard, and the stored queue and failed list.
 */
package com.norlalor.mobilelibrary.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;

import com.calveria.testing.AppTest;
import com.norlalor.mobilelibrary.util.BasicPostParams;
import com.norlalor.mobilelibrary.util.Upload;
import com.norlalor.mobilelibrary.util.Upload2;
import com.norlalor.mobilelibrary.util.UploadsCache;
import com.norlalor.mobilelibrary.util.data.Params;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** The library's upload queue, driven as a caller drives it: its own service subclass, started with Intents. */
public class UploadsQueueTest extends AppTest {

    /** The caller's part: a concrete service that hands in its notification manager. */
    public static class CallerUploadService extends AbstractHttpPostService {
        /**
         * Static because Robolectric, not the test, creates the service. startService clears it
         * whenever it builds a new controller, which happens once per test because each test runs
         * on a fresh test object.
         */
        static final List<String> NOTIFIED = new CopyOnWriteArrayList<>();

        @Override
        public UploadsNotificationManager getNotificationManager(Context appContext) {
            return new UploadsNotificationManager() {
                public void notifyError() { NOTIFIED.add("error"); }
                public void notifyProgress(int completed, int total) { NOTIFIED.add("progress " + completed + "/" + total); }
                public void notifyProgress() { NOTIFIED.add("progress"); }
                public void notifyDone() { NOTIFIED.add("done"); }
                public void cancelProgress() { NOTIFIED.add("cancel"); }
            };
        }
    }

    /**
     * The listener's events in arrival order. The first test compares the whole list, so an extra
     * or reordered callback fails it.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private final UploadsCallbackManager.Listener listener = new UploadsCallbackManager.Listener() {
        public void complete(UploadsCallbackManager.CallbackObj c) { heard.add("complete " + c.response); }
        public void error(int response, Throwable e, String content) { heard.add("error " + response); }
        public void progress(String content) { heard.add("progress " + content); }
        public void begin() { heard.add("begin"); }
        public void onQueuesChanged(List<Upload2> u, List<Upload2> p, List<UploadsQueue.FailedUpload2> f) { }
        public boolean isAware(Tag tag) { return true; }
    };
    private ServiceController<CallerUploadService> service;
    private String token;
    private File photo;

    private void startService(Intent intent) throws Exception {
        // What the system does between startService and onStartCommand: the Intent crosses processes as a Parcel.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Rewinds to the start, so createFromParcel reads what writeToParcel just wrote instead of
        // reading from the end.
        parcel.setDataPosition(0);
        Intent delivered = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Only the first Intent of a test registers the listener on the main looper and builds and
        // creates the service. Later Intents reach the same service, as repeated startService
        // calls reach a running one.
        if (service == null) {
            CallerUploadService.NOTIFIED.clear();
            UploadsCallbackManager.addCallback(Looper.getMainLooper(), listener);
            service = Robolectric.buildService(CallerUploadService.class, delivered).create();
        }
        service.withIntent(delivered).startCommand(0, 1);
    }

    @Before
    public void signIn() {
        // A fresh account for each test; the first test expects this token in the Authorization
        // header of the upload.
        token = server.createAccount("queue@example.com", "secret");
    }

    private Intent upload() throws Exception {
        return upload(server.base());
    }

    /**
     * base lets a test point the upload at a port where nothing listens. The photo is written anew
     * on each call, so its deletion after a finished or cancelled upload can be checked.
     */
    private Intent upload(String base) throws Exception {
        photo = new File(app.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // 1234 zero bytes, the size that the server's recorded files entry is compared with.
            out.write(new byte[1234]);
        }
        Params params = new Params();
        params.put("data", "{\"markup\":[]}");
        return intent(new BasicPostParams(token, "Markup", base + "projects/1/revisions/101/save_markup",
                params, "layer-1", new Resource("attachment", "image/jpeg", Uri.fromFile(photo))));
    }

    private static Intent intent(BasicPostParams post) {
        // The cast picks putExtra's Parcelable overload, so the params cross the Parcel round trip
        // in startService as a Parcelable.
        return new Intent(AbstractHttpPostService.ACTION_UPLOAD)
                .putExtra(AbstractHttpPostService.EXTRA_UPLOAD_ACTION_PARAMS, (android.os.Parcelable) post);
    }

    /**
     * Counts the save_markup requests the server recorded, refused ones included, so each attempt
     * the service makes adds one.
     */
    private int posts() {
        int n = 0;
        for (Map<String, Object> r : server.requests()) {
            if (r.get("path").toString().endsWith("save_markup")) n++;
        }
        return n;
    }

    @After
    public void removeListener() {
        UploadsCallbackManager.removeCallback(listener);
    }

    @Test
    public void queuedUploadIsSentWithItsFileAndToken() throws Exception {
        startService(upload());
        waitUntil("the upload to complete", () -> heard.contains("complete 200"));

        Map<String, Object> request = server.requests().get(0);
        assertEquals("/api/projects/1/revisions/101/save_markup", request.get("path"));
        assertEquals("Token token=" + token, request.get("authorization"));
        assertEquals("{\"markup\":[]}", ((Map<?, ?>) request.get("fields")).get("data"));
        assertEquals(1234, ((Map<?, ?>) request.get("files")).get("attachment"));
        assertEquals(List.of("begin", "progress Got: 200", "complete 200"), heard);
        assertTrue(CallerUploadService.NOTIFIED.toString(), CallerUploadService.NOTIFIED.contains("done"));
        assertTrue(CallerUploadService.NOTIFIED.get(1).startsWith("progress "));
        assertTrue(UploadsQueue.getQueue(app, PostHandler.WHAT_UPLOAD).isEmpty());
        assertFalse(photo.exists());
    }

    @Test
    public void refusedUploadIsFailedThenRetriedOrCancelled() throws Exception {
        server.setFailing("save_markup", 500);
        startService(upload());
        waitUntil("the failure", () -> heard.contains("error 500"));
        // Waits a little past the error, so that a retry the service made on its own would show as
        // a second request before posts() is checked.
        Thread.sleep(300);
        assertEquals(1, posts());
        assertTrue(UploadsQueue.getQueue(app, PostHandler.WHAT_UPLOAD).isEmpty());
        List<UploadsQueue.FailedUpload2> failed = UploadsQueue.getFailed(app);
        assertEquals("Server error code: 500", failed.get(0).message);
        assertTrue(CallerUploadService.NOTIFIED.contains("error"));

        // A null path clears every failure. The retry Intent names the failed upload by its uid.
        server.setFailing(null, 0);
        startService(new Intent(AbstractHttpPostService.ACTION_RETRY)
                .putExtra(AbstractHttpPostService.EXTRA_UID, failed.get(0).uid));
        waitUntil("the retried upload", () -> heard.contains("complete 200"));
        assertEquals(2, posts());
        assertTrue(UploadsQueue.getFailed(app).isEmpty());

        // A 404 fails the third upload as well. The failed list is checked right after
        // startService returns, so cancelling must finish within the command, dropping both the
        // entry and the photo.
        server.setFailing("save_markup", 404);
        startService(upload());
        waitUntil("the second failure", () -> UploadsQueue.getFailed(app).size() == 1);
        startService(new Intent(AbstractHttpPostService.ACTION_CANCEL_FAILED));
        assertTrue(UploadsQueue.getFailed(app).isEmpty());
        assertFalse(photo.exists());
        assertEquals(3, posts());
    }

    @Test
    public void anUnreachableServerLeavesTheUploadQueuedUntilTheNextCheck() throws Exception {
        int closed;
        // Binds a free loopback port and closes it straight away, leaving a port that refuses
        // connections, so the upload fails without any server answering.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = socket.getLocalPort();
        }
        startService(upload("http://127.0.0.1:" + closed + "/api/"));
        waitUntil("the network error", () -> heard.contains("error 112103"));
        // After a pause there is still exactly one such error, and the upload is still queued,
        // unlike the refused upload, which left the queue.
        Thread.sleep(300);
        assertEquals(1, heard.stream().filter("error 112103"::equals).count());
        assertEquals(1, UploadsQueue.getQueue(app, PostHandler.WHAT_UPLOAD).size());

        // ACTION_CHECK makes the service try the queued upload again, and it fails the same way.
        startService(new Intent(AbstractHttpPostService.ACTION_CHECK));
        waitUntil("the second try", () -> heard.stream().filter("error 112103"::equals).count() == 2);
    }

    @Test
    public void aRemoteResourceSentInChunksAndAListParamArriveWhole() throws Exception {
        HttpServer photos = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        photos.createContext("/photo.jpg", exchange -> {
            exchange.sendResponseHeaders(200, 0); // no Content-Length: the body comes in chunks
            exchange.getResponseBody().write(new byte[1234]);
            exchange.close();
        });
        photos.start();
        try {
            Params params = new Params();
            params.put("data", "{\"markup\":[]}");
            // A list field; the server must record ids as the JSON text that the last assertion
            // expects.
            params.putArray("ids", new ArrayList<>(List.of("a", "b")));
            // The attachment's Uri points at the photos server over HTTP rather than at a local
            // file.
            startService(intent(new BasicPostParams(token, "Markup", server.base() + "projects/1/revisions/101/save_markup",
                    params, "layer-1", new Resource("attachment", "image/jpeg",
                    Uri.parse("http://127.0.0.1:" + photos.getAddress().getPort() + "/photo.jpg")))));
            waitUntil("the upload to complete", () -> heard.contains("complete 200"));
        } finally {
            photos.stop(0);
        }
        Map<?, ?> request = server.requests().get(0);
        assertEquals(1234, ((Map<?, ?>) request.get("files")).get("attachment"));
        assertEquals("{\"ids\":[\"a\",\"b\"]}", ((Map<?, ?>) request.get("fields")).get("ids"));
    }

    @Test
    public void aListAddedWithoutReplaceKeepsTheStoredUploads() {
        UploadsCache cache = new UploadsCache(app.getFilesDir().getAbsolutePath(), "serviceUploads");
        // true stores the list in place of what was there and false adds to it, so the second call
        // must keep the first upload, giving 2.
        cache.putList(new ArrayList<>(List.of(new Upload(new Params()))), true);
        cache.putList(new ArrayList<>(List.of(new Upload(new Params()))), false);
        assertEquals(2, cache.getUploadsList().size());
    }

    @Test
    public void aDeleteWithoutParamsIsSent() throws Exception {
        BasicPostParams delete = new BasicPostParams(token, "Markup", server.base() + "projects/1/revisions/101/save_markup",
                null, "layer-1");
        delete.setMethod(ActionParams.Method.DELETE);
        startService(intent(delete));
        // The test server has no DELETE route here and answers 404. That answer reaches the
        // listener as complete 404, which the wait relies on.
        waitUntil("the answer", () -> heard.contains("complete 404"));
        assertEquals("DELETE", server.requests().get(0).get("method"));
    }
}
