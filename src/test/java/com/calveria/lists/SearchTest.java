/*
 * Checks the two ways of filtering the project list. The first is the toolbar's search action:
 * each submitted query filters the whole list rather than the previous result, and its clear
 * button restores the list and then refetches. The second is the inline search box of the list
 * fragment, which serves the project list and, once a project is open, its drawings.
 */
package com.calveria.lists;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.Toolbar;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.calveria.activities.R;
import com.norlalor.mobilelibrary.views.SearchActionView;

import org.junit.Test;

public class SearchTest extends ListsTest {

    @Test
    public void theActionBarSearchSearchesTheWholeListEachTime() {
        startWithProjects(2);
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // The toolbar item's action view is the search widget; its search button reveals the text
        // box.
        SearchActionView search = (SearchActionView) MenuItemCompat.getActionView(toolbar.getMenu().findItem(R.id.menu_item_search));
        search.findViewById(R.id.searchButton).performClick();
        EditText box = search.getSearchEditView();

        box.setText("tower");
        // Submits as the keyboard's search key would. idle lets the filter finish before the rows
        // are counted.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
        assertEquals(1, list().getCount());
        assertEquals("Tower A", text(list().getChildAt(0)));

        // This query matches nothing in the previous result, yet Depot B is found, which proves
        // each search starts from the full list.
        box.setText("depot");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
        assertEquals(1, list().getCount());
        assertEquals("Depot B", text(list().getChildAt(0)));

        // clearing shows the whole list, then the one it fetches again
        server.addProject("Annex C");
        setTheClock();
        search.findViewById(R.id.clearButton).performClick();
        // Right after clearing, the two known projects are back at once. The third only arrives
        // with the refetch that clearing starts.
        assertEquals(2, list().getCount());
        waitUntil("the refetched list", () -> list().getCount() == 3);
        waitUntil("the fetch time", () -> ((TextView) main.findViewById(R.id.lastUpdate)).getText().toString()
                .startsWith(main.getString(R.string.last_updated)));
    }

    @Test
    public void theInlineSearchFiltersProjectsAndDrawings() {
        startWithProjects(2);
        EditText projects = main.getListFragment().getView().findViewById(R.id.search);
        projects.setText("tow");
        idle();
        assertEquals("Tower A", text(list().getChildAt(0)));
        projects.setText("depot"); // longer, but no extension of "tow": searched in the whole list
        idle();
        assertEquals(1, list().getCount());
        assertEquals("Depot B", text(list().getChildAt(0)));
        projects.setText("");
        idle();
        assertEquals(2, list().getCount());

        // Inside a project the same view id holds the drawings' search box: "structural" leaves
        // two of the four drawings, and clearSearch shows all four again.
        openProject("Tower A");
        EditText drawings = main.getListFragment().getView().findViewById(R.id.search);
        drawings.setText("structural");
        idle();
        assertEquals(2, list().getCount());
        assertEquals("S-201", text(list().getChildAt(0)));
        main.getListFragment().getView().findViewById(R.id.clearSearch).performClick();
        idle();
        assertEquals(4, list().getCount());
    }
}
