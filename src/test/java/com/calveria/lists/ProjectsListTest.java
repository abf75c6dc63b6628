/*
 * Drives the main screen's projects list through a signed-in account and a server that records
 * each request. It covers what the list shows, what the empty view says when the fetch fails or
 * the device is offline, and the cache that serves the list offline. It also covers refetches
 * started by reconnecting or by a pull-down gesture. Each test starts the activity with helpers
 * inherited from ListsTest and then polls with waitUntil, because fetches finish asynchronously.
 * projectFetches counts the project requests so a test can prove whether a fetch happened or was
 * skipped.
 */
package com.calveria.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.TextView;

import com.calveria.activities.R;
import com.calveria.adapters.ListProjectsAdapter;

import java.util.Map;

import org.junit.Test;

public class ProjectsListTest extends ListsTest {

    /**
     * Counts every recorded request whose path is exactly /api/projects, over the whole test.
     * Tests compare it across an action: 1 after the first start, then 2 after the reconnect
     * refresh.
     */
    private long projectFetches() {
        return server.requests().stream().filter(r -> r.get("path").equals("/api/projects")).count();
    }

    /**
     * True while the noConnection banner is shown.
     */
    private boolean bannerShown() {
        return shown(main.findViewById(R.id.noConnection));
    }

    @Test
    public void signedInListsMyProjectsWithTheFetchTime() {
        // startWithProjects returns the account's token, and the first fetch must carry that exact
        // token in its Authorization header.
        String token = startWithProjects(2);
        assertEquals("Tower A", text(list().getChildAt(0)));
        assertEquals("Depot B", text(list().getChildAt(1)));
        // Index 0 works because the project fetch is the first request the server records.
        Map<String, Object> fetch = server.requests().get(0);
        assertEquals("/api/projects", fetch.get("path"));
        assertEquals("Token token=" + token, fetch.get("authorization"));
        String lastUpdate = ((TextView) main.findViewById(R.id.lastUpdate)).getText().toString();
        // The label must start with the localized last_updated prefix and contain at least one
        // digit, so a fetch time was written. The time itself is not compared because it depends
        // on the clock.
        assertTrue(lastUpdate, lastUpdate.matches(main.getString(R.string.last_updated) + ".*\\d.*"));
        assertEquals("My Projects", title());
    }

    @Test
    public void aServerErrorShowsTheEmptyMessage() {
        // Every projects fetch answers 500, and the list must still settle on its empty view with
        // no rows.
        server.setFailing("projects", 500);
        addSignedInAccount("ann@example.com", "secret1");
        start();
        waitUntil("the empty message", () -> list() != null && emptyText().equals(main.getString(R.string.layout_no_items)));
        assertTrue(shown(list().getEmptyView()));
        assertEquals(0, list().getCount());
    }

    @Test
    public void aRefusedTokenShowsTheEmptyMessage() {
        addSignedInAccount("ann@example.com", "secret1");
        // Stores a token the server never issued under the account, so the fetch is refused. The
        // header check below proves this stored token was sent and not a fresh one.
        AccountManager.get(app).setAuthToken(new Account("ann@example.com", app.getString(R.string.app_name)), "Full access", "not-issued");
        start();
        waitUntil("the empty message", () -> list() != null && emptyText().equals(main.getString(R.string.layout_no_items)));
        assertTrue(shown(list().getEmptyView()));
        assertEquals("Token token=not-issued", server.requests().get(0).get("authorization"));
    }

    @Test
    public void offlineTheListComesFromTheCacheAndBackOnlineItRefreshes() {
        startWithProjects(2);
        // Tears the activity all the way down, so the next start has to read the cache that the
        // first run wrote.
        controller.pause().stop().destroy();
        setConnected(false);
        start();
        // With no connection the two cached projects appear and the banner shows, while the fetch
        // count stays at 1 from the first start.
        waitUntil("cached projects", () -> list() != null && list().getCount() == 2);
        assertTrue(bannerShown());
        assertEquals(1, projectFetches());

        server.addProject("Annex C");
        // setTheClock is called before every refetch these tests wait for.
        setTheClock();
        setConnected(true);
        // No user action is taken here: reconnecting alone must refetch, bringing in the third
        // project and a second fetch.
        waitUntil("refreshed projects", () -> list().getCount() == 3);
        assertTrue(!bannerShown());
        assertEquals(2, projectFetches());
    }

    @Test
    public void offlineWithoutACacheTheEmptyViewSaysOffline() {
        addSignedInAccount("ann@example.com", "secret1");
        setConnected(false);
        start();
        waitUntil("the list", () -> list() != null);
        // Lets pending work settle, so a fetch that started late would still show up in the count
        // below.
        idle();
        assertTrue(bannerShown());
        assertEquals(main.getString(R.string.offline_mode), emptyText());
        // Zero fetches means that, offline and without a cache, the list never tries the network.
        assertEquals(0, projectFetches());
    }

    /** A finger pulling the list down past half its height; {@code afterDown} runs once it is down. */
    private void pull(Runnable afterDown) {
        AbsListView list = list();
        // Touch slop is how far a finger must travel before the list treats the touch as a drag.
        float slop = android.view.ViewConfiguration.get(main).getScaledTouchSlop();
        float y = 10;
        long down = SystemClock.uptimeMillis();
        // Every event reuses the same down time, so the list sees one continuous gesture.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 50, y, 0));
        // Runs after the finger is down and before the first move, so a test can scroll the list
        // while the gesture is in progress.
        afterDown.run();
        // Three moves: one pixel past slop, twice that, then a further half the list height plus
        // one. For example, with slop 8 and height 400, y goes 19, 28 and 229.
        for (float to : new float[] {y + slop + 1, y + 2 * slop + 2, y + 2 * slop + 2 + list.getHeight() / 2f + 1}) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 50, to, 0));
        }
        // The finger lifts a full list height below its start, beyond the last move.
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 50, y + list.getHeight(), 0));
    }

    @Test
    public void pullingTheListDownPastHalfItsHeightRefetches() {
        startWithProjects(2);
        server.addProject("Annex C");
        setTheClock();
        // Nothing runs between down and move here, so the list starts the pull at its top.
        pull(() -> { });
        waitUntil("the new project", () -> list().getCount() == 3);
        assertEquals("Annex C", text(list().getChildAt(2)));
    }

    @Test
    public void aPullThatStartsLowerCountsOnceTheListIsBackAtTheTop() {
        // Thirty extra projects on top of the two seeded ones, giving 32 rows, so row 20 can be
        // scrolled to.
        for (int i = 0; i < 30; i++) {
            server.addProject("Annex " + i);
        }
        startWithProjects(32);
        server.addProject("Last");
        setTheClock();
        // The pull begins with the list scrolled away from the top. afterDown jumps back to row 0
        // while the finger is down, and the pull must still refetch.
        list().setSelection(20);
        idle();
        pull(() -> {
            list().setSelection(0);
            idle();
        });
        waitUntil("the new project", () -> list().getCount() == 33);
    }

    @Test
    public void aProjectsAdapterWithoutAListenerFailsQuietly() {
        server.setFailing("projects", 500);
        Bundle state = new Bundle();
        state.putString("authToken", addSignedInAccount("ann@example.com", "secret1"));
        start();
        // The adapter is built from a saved state holding the token and null as its third
        // argument. refresh and setOnline must run without it.
        ListProjectsAdapter adapter = new ListProjectsAdapter(main, state, null);
        adapter.refresh();
        adapter.setOnline(true);
        // Six rounds, 0 to 5. Each refresh must add at least one fetch and end with isLoading
        // false, so repeated failures never leave the adapter stuck loading.
        for (int i = 0; i <= 5; i++) {
            long fetches = projectFetches();
            adapter.refresh();
            waitUntil("the failed fetch", () -> !adapter.isLoading());
            assertTrue(projectFetches() > fetches);
        }
    }
}
