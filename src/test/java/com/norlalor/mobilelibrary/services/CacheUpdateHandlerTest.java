/*
 * Checks that two markup cache writes queued on CacheUpdateHandler's thread behind a blocked task
 * both land on disk. The first posted task holds the thread on the busy latch while both
 * updateCache calls are made. The latch is then released, and a last posted task signals when the
 * queue ahead of it has drained.
 */
package com.norlalor.mobilelibrary.services;

import static org.junit.Assert.assertTrue;

import com.norlalor.mobilelibrary.core.data.MarkupData;
import com.norlalor.mobilelibrary.util.CacheMachine;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The markup cache writes, queued on their background thread. */
@RunWith(RobolectricTestRunner.class)
public class CacheUpdateHandlerTest {

    @Test
    public void writesQueuedForTwoDrawingsAreBothMade() throws Exception {
        String dir = RuntimeEnvironment.getApplication().getCacheDir().getAbsolutePath();
        CountDownLatch busy = new CountDownLatch(1), done = new CountDownLatch(1);
        // The thread is still busy with an earlier write while both drawings' markup changes.
        CacheUpdateHandler.get().post(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        CacheUpdateHandler.updateCache(new MarkupData("http://127.0.0.1/", "101"), dir, "drawing-101");
        CacheUpdateHandler.updateCache(new MarkupData("http://127.0.0.1/", "102"), dir, "drawing-102");
        busy.countDown();
        // Posted after both writes, so it runs only once they have run before it on the same
        // thread. The 10-second wait makes the test fail rather than hang if the thread never
        // frees.
        CacheUpdateHandler.get().post(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertTrue(new CacheMachine(dir, "drawing-101").getFile().length() > 0);
        assertTrue(new CacheMachine(dir, "drawing-102").getFile().length() > 0);
    }
}
