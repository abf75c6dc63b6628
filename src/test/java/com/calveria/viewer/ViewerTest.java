package com.calveria.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calveria.activities.MainActivity;
import com.calveria.activities.R;
import com.calveria.testing.AppTest;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/** The drawing viewer, from MainActivity: open a drawing from the grid and work with it. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerTest extends AppTest {

    private MainActivity main;

    /** Signed in, opens project "Tower A" and taps the drawing at the given grid position. */
    private void openDrawing(int position) {
        addSignedInAccount("viewer@example.com", "secret1");
        main = startMain().get();
        AbsListView projects = waitForList(R.id.projects_list);
        projects.performItemClick(projects.getChildAt(0), 0, 1);
        AbsListView grid = waitForList(R.id.Gallery);
        grid.performItemClick(grid.getChildAt(position), position, grid.getItemIdAtPosition(position));
        waitUntil("the pager", () -> main.getSupportFragmentManager().findFragmentByTag("drawings_pager") != null
                && detail(0).length() > 0);
    }

    private AbsListView waitForList(int id) {
        waitUntil("list " + id, () -> {
            AbsListView list = main.findViewById(id);
            return shown(list) && list.getChildCount() > 0;
        });
        return main.findViewById(id);
    }

    private String detail(int index) {
        LinearLayout details = main.findViewById(R.id.details);
        return details.getChildCount() > index ? ((TextView) details.getChildAt(index)).getText().toString() : "";
    }

    @Test
    public void tappingADrawingOpensItFullScreen() {
        openDrawing(0);
        assertTrue(shown(main.findViewById(R.id.pager)));
        assertEquals("1 of 4", detail(0));
    }
}
