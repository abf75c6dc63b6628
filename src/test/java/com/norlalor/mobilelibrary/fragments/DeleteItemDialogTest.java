/*
 * Hosts a DrawingPagerFragment subclass whose adapter makes every page a Page, and drives a
 * DeleteItemDialogFragment aimed at the pager. Cancel must leave DELETED empty, and yes must
 * record "A-101 11", also when the activity is recreated between asking and answering. Other tests
 * drag the pager leftward and expect it on item 1, and give a removed page a visibility hint,
 * passing if nothing throws.
 */
package com.norlalor.mobilelibrary.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import com.calveria.adapters.ListDrawingsAdapter;
import com.calveria.fragments.drawings.DrawingPagerFragment;
import com.calveria.testing.AppTest;
import com.norlalor.mobilelibrary.R;
import com.norlalor.mobilelibrary.listeners.OnConnectivityListener;
import com.norlalor.mobilelibrary.listeners.RefreshListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * A pager's pages: confirming a delete hands it to the page's OnDeleteListener (cancel does
 * nothing), a page that is no image swipes, and a page that is gone ignores visibility hints.
 */
public class DeleteItemDialogTest extends AppTest {

    /**
     * Static, so any Page instance, including ones made after recreation, writes to the same list;
     * showPager clears it at the start of each test.
     */
    static final List<String> DELETED = new ArrayList<>();

    /** The caller's host activity, with the listeners the library's fragments ask of it. */
    public static class Host extends FragmentActivity implements OnConnectivityListener, RefreshListener, ViewPager.OnPageChangeListener {
        public void onConnected() { }
        public void onDisconnected() { }
        public Boolean isConnected() { return true; }
        public void onRefresh() { }
        public void onRefreshList() { }
        public void onPageScrolled(int position, float offset, int offsetPixels) { }
        public void onPageSelected(int position) { }
        public void onPageScrollStateChanged(int state) { }
    }

    /** The caller's page: a drawing that can be deleted. */
    public static class Page extends EmptyViewFragment implements DeleteItemDialogFragment.OnDeleteListener {
        /**
         * Joins name and id with a space, the form the assertions compare against.
         */
        public void deleteItem(String name, String id) { DELETED.add(name + " " + id); }
    }

    /** The caller's pager over a project's drawings, whose pages are Pages. */
    public static class Pager extends DrawingPagerFragment {
        @Override
        protected ListDrawingsAdapter getNewListAdapter(Activity activity, Bundle state) {
            return new ListDrawingsAdapter(activity, state, this) {
                @Override
                public Fragment getFragment(int position) {
                    // Every position gets a new Page whatever drawing it holds, so waitForPages
                    // can wait for a Page to be the visible fragment.
                    return new Page();
                }
            };
        }
    }

    /**
     * Asks, then answers on the pager's own fragment manager.
     */
    private void answer(Pager pager, int button) {
        ask(pager);
        answer(pager.getFragmentManager(), button);
    }

    private void ask(Pager pager) {
        DeleteItemDialogFragment confirm = DeleteItemDialogFragment.newInstance("A-101", "11");
        // The dialog's target is the pager, so the answer must pass through the pager to reach a
        // Page; the tag "delete" is how the dialog is found again.
        confirm.setTargetFragment(pager, 0);
        confirm.show(pager.getFragmentManager(), "delete");
        idle();
    }

    /**
     * Looks the dialog up by tag instead of holding a reference, so after recreation it finds the
     * restored dialog.
     */
    private void answer(FragmentManager fm, int button) {
        AlertDialog dialog = (AlertDialog) ((DeleteItemDialogFragment) fm.findFragmentByTag("delete")).getDialog();
        dialog.getButton(button).performClick();
        idle();
        // Either button must close the dialog.
        assertTrue(!dialog.isShowing());
    }

    private Pager showPager(ActivityController<Host> host) {
        DELETED.clear();
        Bundle state = new Bundle();
        state.putString("projectId", "1");
        state.putString("authToken", server.createAccount("pager@example.com", "secret"));
        Pager pager = new Pager();
        pager.putState(state);
        // commitNow adds the pager at once, so it can be found by the content id right after.
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, pager).commitNow();
        return waitForPages(host);
    }

    private Pager waitForPages(ActivityController<Host> host) {
        Pager pager = (Pager) host.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
        // The adapter may not exist yet, so both the null check and a visible Page are awaited.
        waitUntil("the pages", () -> pager.getAdapter() != null && pager.getAdapter().getVisibleFragment() instanceof Page);
        return pager;
    }

    @Test
    public void yesDeletesThroughThePagerAndCancelDoesNothing() {
        Pager pager = showPager(Robolectric.buildActivity(Host.class).setup());

        answer(pager, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(List.of(), DELETED);
        answer(pager, DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("A-101 11"), DELETED);
    }

    @Test
    public void yesAfterTheDeviceTurnsDeletesTheItemAsked() {
        ActivityController<Host> host = Robolectric.buildActivity(Host.class).setup();
        ask(showPager(host));
        // The activity is rebuilt with its fragments while the dialog is open, so the pager must
        // be looked up again.
        host.recreate();
        idle();
        answer(waitForPages(host).getFragmentManager(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("A-101 11"), DELETED);
    }

    @Test
    public void aPageThatIsNoImageSwipesToTheNext() {
        ActivityController<Host> host = Robolectric.buildActivity(Host.class).setup();
        ViewPager view = showPager(host).getView().findViewById(R.id.pager);
        float w = view.getWidth(), y = view.getHeight() / 2f;
        // Drags from 90% to 10% of the width at half height in 10 steps, a leftward swipe.
        drag(view, w * 0.9f, y, w * 0.1f, y, 10);
        assertEquals(1, view.getCurrentItem());
    }

    @Test
    public void aPageThatIsGoneIgnoresAVisibilityHint() {
        FragmentManager fm = Robolectric.buildActivity(Host.class).setup().get().getSupportFragmentManager();
        Page page = new Page();
        fm.beginTransaction().add(android.R.id.content, page).commitNow();
        fm.beginTransaction().remove(page).commitNow();
        // No assertion: the test passes if a hint on a removed page does not throw.
        page.setUserVisibleHint(true);
    }
}
