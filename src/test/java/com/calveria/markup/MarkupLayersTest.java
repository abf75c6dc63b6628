package com.calveria.markup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.Window;

import com.calveria.activities.R;
import com.calveria.testing.DrawingTest;
import com.norlalor.mobilelibrary.util.markup.GenericMark;
import com.norlalor.mobilelibrary.views.DrawView;

import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The personal layers of open drawings: what is saved to the stand-in server and when, what a
 * selected mark gets attached, and what the screen shows of a layer shown again.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MarkupLayersTest extends DrawingTest {

    private static final String EMAIL = "layers@example.com";

    @Test
    public void aTapWithADrawingToolSavesNothing() throws Exception {
        open(1);
        click(R.id.shapeTool, R.id.square);
        runStartedServices();
        tap(200, 150);
        Thread.sleep(300);
        idle();
        assertNull(shadowOf(app).peekNextStartedService());
        assertTrue(drawView().getMarkupData().getPersonalMarks().isEmpty());
    }

    @Test
    public void changesToTwoDrawingsMadeQuicklyAreBothSaved() {
        open(0);
        click(R.id.shapeTool, R.id.square);
        square(60, 60, 100, 100);
        waitSaved(101, 1);
        Looper saver = ShadowLooper.getAllLoopers().stream()
                .filter(l -> l.getThread().getName().equals("MarkupCacheUpdater")).findFirst().get();
        shadowOf(saver).pause(); // the saves wait in its queue, as on a busy device
        square(150, 150, 200, 180);
        pager().setCurrentItem(1, false);
        waitUntil("drawing A-102", () -> drawingShown() && drawView().getMarkupData().getId().equals("102"));
        click(R.id.shapeTool, R.id.square);
        square(60, 60, 100, 100);
        shadowOf(saver).unPause();
        waitSaved(101, 2);
        waitSaved(102, 1);
    }

    @Test
    public void attachingTheSameDocumentAgainSelectsTheFirstAttachment() {
        open(1);
        click(R.id.shapeTool, R.id.square);
        square(100, 100, 200, 300);
        GenericMark square = drawView().getMarkupData().getPersonalMarks().iterator().next();
        click(R.id.moveTool, R.id.move);
        Bundle picked = new Bundle();
        Bundle file = new Bundle();
        file.putString("id", "70");
        file.putString("legacy_id", "7");
        file.putString("filename", "Spec");
        picked.putBundle("file", file);
        for (int i = 0; i < 2; i++) {
            tap(150, 290); // the square, below its attachment
            drawView().onItemSelected(picked, null); // what the document picker hands back
            screenshot();
        }
        assertEquals(1, square.getAttachments().size());
    }

    @Test
    public void aHiddenPersonalLayerShownAgainForDrawingShowsItsMarks() {
        open(1);
        click(R.id.shapeTool, R.id.square);
        square(100, 100, 200, 160);
        assertTrue(red(100, 130));
        Menu menu = shadowOf(main).getOptionsMenu();
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.personalLayer));
        idle();
        assertFalse(red(100, 130));
        click(R.id.lineTool, R.id.pen); // drawing shows the personal layer again
        assertTrue(red(100, 130));
    }

    // ---- helpers

    /** Signed in, opens project "Tower A" and the drawing at this grid position (0: A-101, 1: A-102). */
    private void open(int position) {
        addSignedInAccount(EMAIL, "secret1");
        showMain();
        openProject();
        tapDrawing(position);
    }

    /** A drag between two points of the image, with the square tool chosen. */
    private void square(float x0, float y0, float x1, float y1) {
        float[] a = screen(x0, y0), b = screen(x1, y1);
        drag(a[0], a[1], b[0], b[1], 100);
    }

    private void waitSaved(long revision, int count) {
        waitUntil(count + " marks saved on " + revision, () -> {
            runStartedServices();
            return ((List<?>) server.markupLayer("1", revision, EMAIL, false).get("markup")).size() == count;
        });
    }

    /** Whether the screen shows red within two pixels of this point of the image. */
    private boolean red(float x, float y) {
        Bitmap screen = screenshot();
        float[] p = screen(x, y);
        for (int dx = -2; dx <= 2; dx++) {
            for (int dy = -2; dy <= 2; dy++) {
                int c = screen.getPixel((int) p[0] + dx, (int) p[1] + dy);
                if (Color.red(c) > 200 && Color.green(c) < 80) return true;
            }
        }
        return false;
    }
}
