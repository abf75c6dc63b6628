package com.norlalor.mobilelibrary.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import com.calveria.adapters.ListDrawingsAdapter;
import com.calveria.fragments.drawings.DrawingPagerFragment;
import com.calveria.testing.AppTest;
import com.norlalor.mobilelibrary.listeners.OnConnectivityListener;
import com.norlalor.mobilelibrary.listeners.RefreshListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Confirming a delete on a pager's page: yes hands it to the page's OnDeleteListener, cancel does nothing. */
public class DeleteItemDialogTest extends AppTest {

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
        public void deleteItem(String name, String id) { DELETED.add(name + " " + id); }
    }

    /** The caller's pager over a project's drawings, whose pages are Pages. */
    public static class Pager extends DrawingPagerFragment {
        @Override
        protected ListDrawingsAdapter getNewListAdapter(Activity activity, Bundle state) {
            return new ListDrawingsAdapter(activity, state, this) {
                @Override
                public Fragment getFragment(int position) {
                    return new Page();
                }
            };
        }
    }

    private void answer(Pager pager, int button) {
        DeleteItemDialogFragment confirm = DeleteItemDialogFragment.newInstance("A-101", "11");
        confirm.setTargetFragment(pager, 0);
        confirm.show(pager.getFragmentManager(), "delete");
        idle();
        AlertDialog dialog = (AlertDialog) confirm.getDialog();
        dialog.getButton(button).performClick();
        idle();
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void yesDeletesThroughThePagerAndCancelDoesNothing() {
        DELETED.clear();
        Bundle state = new Bundle();
        state.putString("projectId", "1");
        state.putString("authToken", server.createAccount("pager@example.com", "secret"));
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        Pager pager = new Pager();
        pager.putState(state);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, pager).commitNow();
        waitUntil("the pages", () -> pager.getAdapter() != null && pager.getAdapter().getVisibleFragment() instanceof Page);

        answer(pager, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(List.of(), DELETED);
        answer(pager, DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("A-101 11"), DELETED);
    }
}
