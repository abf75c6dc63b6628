package com.calveria.lists;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.Toolbar;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.calveria.activities.R;
import com.norlalor.mobilelibrary.views.SearchActionView;

import org.junit.Test;

public class SearchTest extends ListsTest {

    @Test
    public void theActionBarSearchSearchesTheWholeListEachTime() {
        startWithProjects(2);
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        SearchActionView search = (SearchActionView) MenuItemCompat.getActionView(toolbar.getMenu().findItem(R.id.menu_item_search));
        search.findViewById(R.id.searchButton).performClick();
        EditText box = search.getSearchEditView();

        box.setText("tower");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
        assertEquals(1, list().getCount());
        assertEquals("Tower A", text(list().getChildAt(0)));

        box.setText("depot");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
        assertEquals(1, list().getCount());
        assertEquals("Depot B", text(list().getChildAt(0)));

        search.findViewById(R.id.clearButton).performClick();
        waitUntil("the whole list", () -> list().getCount() == 2);
    }

    @Test
    public void theInlineSearchFiltersProjectsAndDrawings() {
        startWithProjects(2);
        EditText projects = main.getListFragment().getView().findViewById(R.id.search);
        projects.setText("depot");
        idle();
        assertEquals(1, list().getCount());
        projects.setText("");
        idle();
        assertEquals(2, list().getCount());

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
