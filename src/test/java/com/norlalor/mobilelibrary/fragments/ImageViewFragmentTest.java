/*
 * Opens the first drawing's page, then asks it for an image from a loopback server that holds its
 * answer until a latch opens, and at once for a missing file on the test server. Once the second
 * image has failed, the latch releases the first. The test then waits for the AsyncTask pool to
 * drain and checks that the page still shows the failure.
 */
package com.norlalor.mobilelibrary.fragments;

import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import com.calveria.testing.DrawingTest;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;

/** A drawing page given a new image while the one asked before is still on its way. */
public class ImageViewFragmentTest extends DrawingTest {

    @Test
    public void theImageAskedBeforeDoesNotReplaceTheNewOne() throws Exception {
        CountDownLatch send = new CountDownLatch(1);
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        slow.createContext("/", exchange -> {
            try {
                // Holds the response until countDown, so the first fetch is still open when the
                // second image is asked for.
                send.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag, then sends the image anyway.
                Thread.currentThread().interrupt();
            }
            byte[] png = Files.readAllBytes(Paths.get("stubs/server/data/files/a102.png"));
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        slow.start();
        try {
            signIn("viewer@example.com");
            openProject();
            tapDrawing(0);
            GenericImagePagerFragment<?> pager = (GenericImagePagerFragment<?>) main.getSupportFragmentManager().findFragmentByTag("drawings_pager");
            GenericImageViewFragment page = (GenericImageViewFragment) pager.getAdapter().getVisibleFragment();
            page.updateImage("http://127.0.0.1:" + slow.getAddress().getPort() + "/a102.png");
            page.updateImage(server.root() + "files/missing.png");
            waitUntil("the new image to fail", page::isFailed);

            send.countDown();
            // Zero active threads in the shared pool means the late fetch has ended; idle then
            // lets the main looper handle anything queued.
            waitUntil("the old fetch to end", () -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
            idle();
            assertTrue(page.isFailed());
        } finally {
            slow.stop(0);
        }
    }
}
