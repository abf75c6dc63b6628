/*
 * Tests the drawings list reached from the projects list, reusing ListsTest's signed-in start and
 * list helpers. Tapping a project replaces the list fragment with its drawings, and Back restores
 * the projects. The tests cover the scroll position remembered across a restart, rotation, leaving
 * during the first fetch, and the upload survey with the empty and offline states of a project
 * that has no drawings. The controller and main fields are replaced on each restart.
 */
package com.calveria.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.calveria.activities.R;
import com.calveria.fragments.drawings.ListDrawingsFragment;
import com.calveria.fragments.projects.ListProjectsFragment;
import com.google.android.gms.analytics.Tracker;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class DrawingsTest extends ListsTest {

    @Test
    public void tappingAProjectShowsItsDrawingsAndBackReturns() {
        // These twenty join the server's two other projects for 22 in all, enough that Site 19
        // sits below the first screen.
        for (int i = 0; i < 20; i++) {
            server.addProject("Site " + i);
        }
        startWithProjects(22);
        openProject("Tower A");
        assertTrue(main.getListFragment() instanceof ListDrawingsFragment);
        assertEquals("Tower A", title());
        // Tower A has four drawings, and A-101 is the first row.
        assertEquals(4, list().getCount());
        assertEquals("A-101", text(list().getChildAt(0)));
        // Each of the four drawings requests exactly one thumbnail.
        waitUntil("thumbnails", () -> server.requests().stream().filter(r -> r.get("path").toString().endsWith("-thumb.png")).count() == 4);

        main.onBackPressed();
        waitUntil("the projects list", () -> main.getListFragment() instanceof ListProjectsFragment && list() != null && list().getCount() == 22);
        assertEquals("My Projects", title());

        // a project further down is remembered: the list comes back to it on the next start
        openProject("Site 19");
        main.onBackPressed();
        // Tears the activity down completely so start() begins a new one.
        controller.pause().stop().destroy();
        start();
        waitUntil("the projects list", () -> list() != null && list().getCount() == 22);
        idle();
        assertTrue(list().getFirstVisiblePosition() > 0);
        // 21 is the position Site 19 held when it was opened, so the restored list selects it
        // again.
        assertEquals(21, list().getSelectedItemPosition());
    }

    @Test
    public void turningTheDeviceKeepsTheTitleAndBackShowsTheProjects() {
        startWithProjects(2);
        openProject("Tower A");
        // recreate() replaces the activity instance, so main must be read again from the
        // controller.
        controller.recreate();
        main = controller.get();
        idle();
        assertEquals("Tower A", title());
        waitUntil("the drawings", () -> list() != null && list().getCount() == 4);

        main.onBackPressed();
        waitUntil("the projects list", () -> main.getListFragment() instanceof ListProjectsFragment && list() != null && list().getCount() == 2);
        assertEquals("My Projects", title());
    }

    @Test
    public void leavingDuringTheFirstLoadLoadsTheDrawingsOnReturn() {
        startWithProjects(2);
        // Holding the server's lock keeps the first drawings fetch unanswered while the app
        // pauses, stops and resumes.
        synchronized (server) { // the server answers nothing until the app is back
            list().setSelection(0);
            tap(0);
            assertTrue(main.getListFragment() instanceof ListDrawingsFragment);
            controller.pause().stop();
            controller.start().resume();
            idle();
        }
        waitUntil("the drawings", () -> list() != null && list().getCount() == 4);
        waitUntil("the fetch time", () -> ((TextView) main.findViewById(R.id.lastUpdate)).getText().toString()
                .startsWith(main.getString(R.string.last_updated)));
        // Exactly two drawings requests: the one held during the pause and one made on return.
        assertEquals(2, server.requests().stream().filter(r -> r.get("path").equals("/api/projects/1/drawings")).count());
    }

    @Test
    public void aProjectWithoutDrawingsAsksWhereToUploadFrom() {
        startWithProjects(2);
        openProject("Depot B");
        waitUntil("the empty view", () -> shown(list().getEmptyView()));
        // openSurvey also asserts that the dialog is showing.
        DialogFragment survey = openSurvey();
        ListView options = survey.getDialog().findViewById(R.id.surveyOptions);
        // Picks the first option, which the analytics hit records as DropBox.
        options.performItemClick(options.getChildAt(0), 0, 0);
        idle();
        // The newest analytics hit carries the survey's category, action and label.
        Map<String, String> hit = Tracker.HITS.get(Tracker.HITS.size() - 1);
        assertEquals("Survey", hit.get("&ec"));
        assertEquals("MobileUpload", hit.get("&ea"));
        assertEquals("DropBox", hit.get("&el"));
        assertEquals(main.getString(R.string.thanks_feedback), ShadowToast.getTextOfLatestToast());
        // Answering removes the survey from the list fragment's child fragments.
        assertNull(main.getListFragment().getChildFragmentManager().findFragmentByTag("survey"));
    }

    @Test
    public void theSurveyClosesWhenTheAppGoesToTheBackground() {
        startWithProjects(2);
        openProject("Depot B");
        waitUntil("the empty view", () -> shown(list().getEmptyView()));
        openSurvey();
        // Saving state after stop is the order the system uses when the app goes to the
        // background.
        controller.pause().stop().saveInstanceState(new Bundle());
        idle();
        controller.start().resume();
        idle();
        assertNull(main.getListFragment().getChildFragmentManager().findFragmentByTag("survey"));
    }

    @Test
    public void comingBackToAnEmptyListShowsItsEmptyState() {
        startWithProjects(2);
        openProject("Depot B");
        waitUntil("the empty view", () -> shown(list().getEmptyView()));
        assertEquals(main.getString(R.string.layout_no_items), emptyText());
        controller.pause().stop();
        // The app goes offline while stopped, so on return the empty text switches to the offline
        // message and the spinner icon stays hidden.
        setConnected(false);
        controller.start().resume();
        idle();
        assertEquals(main.getString(R.string.offline_mode), emptyText());
        assertTrue(!main.getListFragment().getView().findViewById(R.id.spinnerIcon).isShown());
    }

    /**
     * Finds the upload prompt by its text inside the empty view, clicks it, and returns the survey
     * dialog from the list fragment's child fragment manager.
     */
    private DialogFragment openSurvey() {
        findText(list().getEmptyView(), main.getString(R.string.want_to_upload)).performClick();
        idle();
        Fragment survey = main.getListFragment().getChildFragmentManager().findFragmentByTag("survey");
        assertNotNull(survey);
        assertTrue(((DialogFragment) survey).getDialog().isShowing());
        return (DialogFragment) survey;
    }
}
