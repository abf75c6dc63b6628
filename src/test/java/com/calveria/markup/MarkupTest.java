/*
 * Drives markup on an open drawing from the main activity. It covers each drawing tool, text
 * prompts, selecting, moving, resizing and pinching marks, lasso selection, styling, deleting
 * personal and published marks, loading kinds saved elsewhere, layer visibility, and panning with
 * the move tool. Touches are built as MotionEvents at image points, converted with screen and sent
 * through the pager, so they take a finger's route. After each action, the tests poll the server's
 * personal layer for the revision opened, running started services on every poll; undo and redo
 * are checked the same way.
 */
package com.calveria.markup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.calveria.activities.R;
import com.calveria.testing.DrawingTest;
import com.norlalor.mobilelibrary.adapters.GenericPagerAdapter;
import com.norlalor.mobilelibrary.fragments.PromptFragment;
import com.norlalor.mobilelibrary.views.DrawView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * Marking up an open drawing, from MainActivity: MarkupTools buttons, touches through the pager into
 * the DrawView, prompts, the options strip and the viewer's menu; checked on the stand-in server.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MarkupTest extends DrawingTest {

    private static final String EMAIL = "markup@example.com";
    /**
     * The drawing's view, set by open. The layer-visibility test reassigns it when the page is
     * rebuilt.
     */
    private DrawView draw;
    /**
     * Token of the signed-in account, needed by the direct seeding post.
     */
    private String token;
    /**
     * Revision of the open drawing; marks reads the server's layers for it.
     */
    private long revision;

    // ---- the user's part

    /** Signed in, opens drawing A-101 (revision 101, published marks) or A-102 (revision 102, none). */
    private void openDrawing(long revisionId) {
        token = addSignedInAccount(EMAIL, "secret1");
        open(revisionId);
    }

    private void open(long revisionId) {
        revision = revisionId;
        showMain();
        openProject();
        // Revisions map to grid positions by offset: 101 is position 0 and 102 is position 1.
        tapDrawing((int) (revisionId - 101));
        draw = drawView();
    }

    private void tool(int category, int tool) {
        click(category, tool);
    }

    /** One finger dragged through the pager between points of the image; it rests before lifting. */
    private void drag(float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        float[] a = screen(x0, y0), b = screen(x1, y1);
        // Every event of the gesture shares down time t; only the event times advance.
        touch(t, t, MotionEvent.ACTION_DOWN, a);
        for (int i = 1; i <= 5; i++) {
            // Five evenly spaced moves, 20 ms apart. For example, from screen x 100 to 200 they
            // land at 120, 140, 160, 180 and 200.
            touch(t, t + 20 * i, MotionEvent.ACTION_MOVE, new float[] {a[0] + (b[0] - a[0]) * i / 5, a[1] + (b[1] - a[1]) * i / 5});
        }
        // The up comes 150 ms after the last move, at t + 100, so the finger rests before lifting.
        touch(t, t + 250, MotionEvent.ACTION_UP, b);
    }

    /** Double tap at the first point, the second tap dragged on to the other (the lasso). */
    private void doubleTapDrag(float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        float[] a = screen(x0, y0);
        touch(t, t, MotionEvent.ACTION_DOWN, a);
        touch(t, t + 50, MotionEvent.ACTION_UP, a);
        // The first tap lasts 50 ms, then the main looper advances 100 ms before the second touch
        // begins.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        drag(x0, y0, x1, y1);
    }

    /** Two fingers either side of (x, y), their distance going from d0 to d1 (image units). */
    private void pinch(float x, float y, float d0, float d1) {
        long t = SystemClock.uptimeMillis();
        // The first finger goes down alone at the starting left point.
        touch(t, t, MotionEvent.ACTION_DOWN, screen(x - d0 / 2, y));
        for (int i = 0; i <= 5; i++) {
            float d = d0 + (d1 - d0) * i / 5;
            float[] p = screen(x - d / 2, y), q = screen(x + d / 2, y);
            // Six steps from d0 to d1. Step 0 is the second finger's pointer-down, with index 1
            // shifted into the action's pointer-index bits; the rest move both fingers. For
            // example, d0 40 and d1 80 give 40, 48, 56, 64, 72, 80.
            touch(t, t + 20 * i + 10, i == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE, p[0], p[1], q[0], q[1]);
        }
        float[] p = screen(x - d1 / 2, y), q = screen(x + d1 / 2, y);
        // Pointer 1 lifts first, then the remaining finger, both at the final d1 positions.
        touch(t, t + 250, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), p[0], p[1], q[0], q[1]);
        touch(t, t + 260, MotionEvent.ACTION_UP, p);
    }

    private PromptFragment prompt() {
        // The prompt is a child fragment of the drawings pager fragment, so it is looked up
        // through that fragment's child manager.
        FragmentManager pages = main.getSupportFragmentManager().findFragmentByTag("drawings_pager").getChildFragmentManager();
        return (PromptFragment) pages.findFragmentByTag("prompt");
    }

    private void answerPrompt(String text) {
        EditText box = prompt().getDialog().findViewById(R.id.editBox);
        box.setText(text);
        prompt().getDialog().findViewById(R.id.done).performClick();
        idle();
    }

    /** The viewer's own menu, as the action bar inflates it, and one of its items chosen. */
    private void chooseMenuItem(int id) {
        Menu menu = shadowOf(main).getOptionsMenu();
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
        idle();
    }

    private int pixel(Bitmap screen, float x, float y) {
        float[] p = screen(x, y);
        // The converted point is truncated to whole pixels.
        return screen.getPixel((int) p[0], (int) p[1]);
    }

    // ---- the host's and server's part

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> marks(boolean published) {
        return (List<Map<String, Object>>) server.markupLayer("1", revision, EMAIL, published).get("markup");
    }

    /** The personal layer on the server once it holds {@code count} marks. */
    private List<Map<String, Object>> saved(int count) {
        // Waiting on the count keeps later checks from reading a layer still being saved.
        waitUntil(count + " saved marks", () -> {
            runStartedServices();
            return marks(false).size() == count;
        });
        return marks(false);
    }

    /** The saved personal layer once it holds what the test waits for. */
    private List<Map<String, Object>> savedWhen(String what, Predicate<List<Map<String, Object>>> condition) {
        waitUntil(what, () -> {
            runStartedServices();
            return condition.test(marks(false));
        });
        return marks(false);
    }

    /** The first saved mark once its coordinate under key is the one given (to within a unit). */
    private Map<String, Object> savedWith(String key, int value) {
        // Waiting on the value as well avoids reading an earlier save that already held one mark.
        return savedWhen(key + " = " + value, m -> !m.isEmpty() && near(value, m.get(0).get(key))).get(0);
    }

    private static boolean near(int expected, Object actual) {
        // Accepts one unit either way; for example, expected 130 matches 129 to 131. actual may be
        // any Number and is read as an int.
        return Math.abs(expected - ((Number) actual).intValue()) <= 1;
    }

    private static void assertNear(int expected, Object actual) {
        assertTrue(expected + " ~ " + actual, near(expected, actual));
    }

    private void savedText(String text) {
        // Compares against the data map's toString, {textValue=...}, and requires exactly one mark
        // on the layer.
        savedWhen("the text " + text, m -> m.size() == 1 && String.valueOf(m.get(0).get("data")).equals("{textValue=" + text + "}"));
    }

    @SuppressWarnings("unchecked")
    private static Object style(Map<String, Object> mark, String key) {
        return ((Map<String, Object>) mark.get("propertyValues")).get(key);
    }

    private static List<Object> types(List<Map<String, Object>> marks) {
        List<Object> types = new ArrayList<>();
        for (Map<String, Object> m : marks) {
            types.add(m.get("type"));
        }
        return types;
    }

    // ---- the jobs

    @Test
    public void drawWithEachToolAddsDrawsAndSavesTheMark() {
        openDrawing(102);
        // Each pair is a category button followed by the tool button within it.
        int[][] tools = {
            {R.id.lineTool, R.id.pen}, {R.id.lineTool, R.id.highlighter}, {R.id.lineTool, R.id.line},
            {R.id.lineTool, R.id.arrow}, {R.id.lineTool, R.id.doublearrow}, {R.id.shapeTool, R.id.square},
            {R.id.shapeTool, R.id.circle}, {R.id.otherTool, R.id.cloud}};
        for (int i = 0; i < tools.length; i++) {
            tool(tools[i][0], tools[i][1]);
            // Each mark gets its own column 45 units further right, from (20 + 45i, 60) to (55 +
            // 45i, 250). For example, i = 5 spans 245 to 280.
            drag(20 + 45 * i, 60, 55 + 45 * i, 250);
        }
        assertEquals(List.of("Freehand", "Highlighter", "Line", "Arrow", "DoubleArrow", "Rectangle", "Ellipse", "Cloud"),
                types(saved(8)));
        assertEquals(8, draw.getMarkupData().getPersonalMarks().size());
        // (245, 150) lies on the left edge of the rectangle drawn at i = 5, so a red pixel there
        // shows the mark was painted.
        int red = pixel(screenshot(), 245, 150);
        assertTrue(Integer.toHexString(red), Color.red(red) > 200 && Color.green(red) < 80);

        // Undo drops the last mark, the cloud, from the saved layer; redo restores it as the
        // eighth.
        click(R.id.undo);
        assertEquals(7, saved(7).size());
        click(R.id.redo);
        assertEquals("Cloud", saved(8).get(7).get("type"));
    }

    @Test
    public void aTextMarkIsSavedWithTheTextTypedAndEdited() {
        openDrawing(102);
        tool(R.id.otherTool, R.id.text);
        // With the text tool a tap opens the new-text prompt instead of drawing.
        tap(200, 150);
        assertEquals(main.getString(R.string.new_text), ((TextView) prompt().getDialog().findViewById(R.id.title)).getText().toString());
        answerPrompt("Check door");
        savedText("Check door");

        // Offsets the strip tap from the text's anchor at (200, 150) by 24 times the view's scale
        // factor.
        float side = 24 * draw.getScaleFactor();
        tapButton(2, 200 + side, 150 - side, true); // delete, publish, edit
        answerPrompt("Check door width");
        savedText("Check door width");
        // Undo brings back the text from before the edit.
        click(R.id.undo);
        savedText("Check door");

        tool(R.id.otherTool, R.id.text);
        tap(100, 80);
        // Cancelling a second prompt adds no mark, either locally or on the server.
        prompt().getDialog().findViewById(R.id.cancel).performClick();
        idle();
        assertEquals(1, draw.getMarkupData().getPersonalMarks().size());
        assertEquals(1, saved(1).size());
    }

    /** On drawing A-102, a square drawn from (100, 100) to (200, 160), saved, then tapped with the move tool. */
    private void selectSavedSquare() {
        openDrawing(102);
        tool(R.id.shapeTool, R.id.square);
        drag(100, 100, 200, 160);
        saved(1);
        tool(R.id.moveTool, R.id.move);
        // (150, 100) lies on the square's top edge, halfway between x 100 and 200.
        tap(150, 100);
    }

    @Test
    public void selectMoveResizeAndPinchAMarkEachUndoable() {
        selectSavedSquare();
        // Drags from inside the square, 30 right and 20 down, so its corner moves from (100, 100)
        // to (130, 120).
        drag(150, 130, 180, 150);
        assertNear(120, savedWith("x", 130).get("y"));

        screenshot();
        // The touch lands past a corner by half of 48 scaled units, where these tests expect the
        // corner handle.
        float handle = 48 * draw.getScaleFactor() / 2;
        // Drags the bottom-right handle from corner (230, 180) by 20 and 30, so width 100 becomes
        // 120 and height 60 becomes 90.
        drag(230 + handle, 180 + handle, 250 + handle, 210 + handle);
        assertNear(90, savedWith("w", 120).get("h"));

        // Spreads two fingers from 40 to 80 around the mark's centre (190, 165); only w > 150 is
        // checked.
        pinch(190, 165, 40, 80);
        savedWhen("the mark scaled", m -> (Integer) m.get(0).get("w") > 150);
        // Three undos step back through the pinch, the resize and the move; the redo then repeats
        // the move.
        click(R.id.undo);
        assertNear(90, savedWith("w", 120).get("h"));
        click(R.id.undo);
        assertNear(60, savedWith("w", 100).get("h"));
        click(R.id.undo);
        assertNear(100, savedWith("x", 100).get("y"));
        click(R.id.redo);
        assertNear(120, savedWith("x", 130).get("y"));
    }

    @Test
    public void aHandleDraggedPastTheOppositeCornerResizesFromItsOwnCornerNextTime() {
        selectSavedSquare();
        screenshot();
        float handle = 48 * draw.getScaleFactor() / 2;
        // The bottom-right handle moves from x 200 to 60, past the left edge at 100, so the mark
        // now spans 60 to 100, a width of 40.
        drag(200 + handle, 160 + handle, 60 + handle, 160 + handle);
        assertNear(40, savedWith("x", 60).get("w"));

        screenshot(); // the bottom-right handle again, now at (100, 160)
        // Dragged 20 right and 30 down, this gives x 60, y 100, w 60, h 90.
        drag(100 + handle, 160 + handle, 120 + handle, 190 + handle);
        Map<String, Object> mark = savedWith("w", 60);
        assertEquals(List.of(60, 100, 90), List.of(mark.get("x"), mark.get("y"), mark.get("h")));
    }

    @Test
    public void aSlowDragMovesTheMarkAndIsSavedUndoably() {
        selectSavedSquare();
        long t = SystemClock.uptimeMillis();
        touch(t, t, MotionEvent.ACTION_DOWN, screen(150, 130));
        for (int i = 1; i <= 4; i++) { // each move under the touch tolerance
            touch(t, t + 100 * i, MotionEvent.ACTION_MOVE, screen(150 + 3 * i, 130));
        }
        // The up lands 12 units from the down, though each step stayed small, so x goes from 100
        // to 112.
        touch(t, t + 500, MotionEvent.ACTION_UP, screen(162, 130));
        assertNear(100, savedWith("x", 112).get("y"));
        click(R.id.undo);
        savedWith("x", 100);
    }

    @Test
    public void lassoSelectsSeveralMarksAndMovesThemTogether() {
        openDrawing(102);
        tool(R.id.shapeTool, R.id.square);
        drag(60, 60, 100, 100);
        drag(150, 150, 200, 180);
        drag(300, 60, 350, 100);
        saved(3);
        tool(R.id.moveTool, R.id.move);
        // The lasso from (40, 40) to (220, 200) encloses the first two squares but not the third
        // at x 300.
        doubleTapDrag(40, 40, 220, 200);
        // Moves the group 20 right and 30 down: (60, 60) goes to (80, 90) and (150, 150) to (170,
        // 180), while (300, 60) stays put.
        drag(80, 80, 100, 110);
        List<Map<String, Object>> moved = savedWhen("the group moved", m -> near(80, m.get(0).get("x")));
        int[] expected = {80, 90, 170, 180, 300, 60};
        for (int i = 0; i < 6; i++) {
            // i / 2 selects the mark and i % 2 selects x or y.
            assertNear(expected[i], moved.get(i / 2).get(i % 2 == 0 ? "x" : "y"));
        }
    }

    @Test
    public void colourStrokeAndFillStyleNewAndSelectedMarksUndoably() {
        openDrawing(102);
        tool(R.id.shapeTool, R.id.square);
        drag(60, 60, 100, 100);
        drag(150, 150, 200, 180);
        click(R.id.color);
        // Colour buttons are found by tag in the tools panel; blue applies to the next mark drawn.
        main.findViewById(R.id.markupTools).findViewWithTag("blue").performClick();
        drag(300, 60, 350, 100);
        assertEquals("blue", style(saved(3).get(2), "color"));

        tool(R.id.moveTool, R.id.move);
        // Selects one square, then lassos both, so green applies to both selected marks.
        tap(80, 80);
        doubleTapDrag(40, 40, 220, 200);
        click(R.id.color);
        main.findViewById(R.id.markupTools).findViewWithTag("green").performClick();
        Map<String, Object> first = savedWhen("the group coloured", m -> "green".equals(style(m.get(1), "color"))).get(0);
        // Only the colour changed; the first mark keeps stroke solid4 and no fill.
        assertEquals(List.of("green", "solid4", "nofill"), List.of(style(first, "color"), style(first, "stroke"), style(first, "fill")));

        // The width-2 stroke button, then the shape category, whose fill button must be shown for
        // the next click.
        click(R.drawable.btn_line_width_2, R.id.shapeTool);
        assertTrue(shown(main.findViewById(R.drawable.btn_fill_alpha_30)));
        click(R.drawable.btn_fill_alpha_30);
        // Both selected marks take stroke solid2 and fill alpha30 while staying green.
        for (Map<String, Object> mark : savedWhen("the group filled", m -> "alpha30".equals(style(m.get(1), "fill"))).subList(0, 2)) {
            assertEquals(List.of("green", "solid2", "alpha30"), List.of(style(mark, "color"), style(mark, "stroke"), style(mark, "fill")));
        }
        // One undo reverts only the fill; the stroke change stays.
        click(R.id.undo);
        Map<String, Object> second = savedWhen("the fill undone", m -> "nofill".equals(style(m.get(1), "fill"))).get(1);
        assertEquals(List.of("green", "solid2"), List.of(style(second, "color"), style(second, "stroke")));
    }

    @Test
    public void deleteAPersonalAndAPublishedMark() {
        openDrawing(101);
        tool(R.id.shapeTool, R.id.square);
        // A thin square from (200, 275) to (320, 295) on drawing A-101, which has published marks.
        drag(200, 275, 320, 295);
        saved(1);
        tool(R.id.moveTool, R.id.move);
        tap(260, 290);
        // Deletes the selected square with the first strip button; undo then restores it on the
        // server.
        tapButton(0, 320, 275, true);
        saved(0);
        click(R.id.undo);
        saved(1);

        tap(275, 105); // the published arrow
        tapButton(0, 330, 70, false);
        waitUntil("the published arrow deleted", () -> {
            runStartedServices();
            return marks(true).size() == 3;
        });
        // The four published marks drop to three, and none of them is an Arrow.
        assertFalse(types(marks(true)).contains("Arrow"));
    }

    @Test
    public void marksLoadedFromTheServerKeepTheirKindAndFields() throws Exception {
        token = addSignedInAccount(EMAIL, "secret1");
        String layer = "{\"markup\":["
                + "{\"type\":\"Scribble\",\"id\":\"s1\",\"data\":{},\"link\":{},\"propertyValues\":{\"color\":\"red\",\"fill\":\"nofill\",\"stroke\":\"solid4\"},\"x\":20,\"y\":20,\"w\":80,\"h\":60,"
                + "\"attachments\":[{\"type\":\"FolderFile\",\"id\":\"f1\",\"item_id\":7,\"parent_id\":70,\"item_displayed_name\":\"Spec\",\"data\":{\"textValue\":\"Spec\"},\"link\":{},\"attachments\":[],\"x\":120,\"y\":20,\"w\":200,\"h\":50}]},"
                + "{\"type\":\"Hash\",\"id\":\"h1\",\"data\":{},\"link\":{},\"attachments\":[],\"propertyValues\":{\"color\":\"blue\",\"fill\":\"nofill\",\"stroke\":\"solid2\"},\"x\":20,\"y\":150,\"w\":80,\"h\":60},"
                + "{\"type\":\"Line\",\"id\":\"l1\",\"data\":{\"startPoint\":[20,270],\"endPoint\":[120,270],\"doubleEnded\":false},\"link\":{},\"attachments\":[],\"propertyValues\":{\"color\":\"red\",\"fill\":\"nofill\",\"stroke\":\"solid4\"}}]}";
        // Seeds revision 102 with the token sent as a form field instead of a header.
        HttpURLConnection post = (HttpURLConnection) new URL(server.base() + "projects/1/revisions/102/save_markup").openConnection();
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write(("data=" + URLEncoder.encode(layer, "UTF-8") + "&authToken=" + token).getBytes("UTF-8"));
        }
        assertEquals(200, post.getResponseCode());
        open(102);
        // The three seeded marks must be loaded before anything is drawn.
        waitUntil("the personal marks", () -> draw.getMarkupData().getPersonalMarks().size() == 3);

        tool(R.id.lineTool, R.id.line);
        drag(200, 200, 300, 250);
        saved(4);
        // The undo triggers a save of the three loaded marks, so the server now holds them as the
        // app writes them back.
        click(R.id.undo);
        List<Map<String, Object>> marks = saved(3);
        assertEquals(List.of("Scribble", "Hash", "Line"), types(marks));
        // The line keeps doubleEnded false after the round trip.
        assertEquals(false, ((Map<?, ?>) marks.get(2).get("data")).get("doubleEnded"));
        List<Map<String, Object>> posts = server.requests();
        String sent = String.valueOf(((Map<?, ?>) posts.get(posts.size() - 1).get("fields")).get("data"));
        assertFalse(sent, sent.contains("Rectangle"));
        Map<?, ?> attachment = (Map<?, ?>) ((List<?>) marks.get(0).get("attachments")).get(0);
        // The Scribble's FolderFile attachment keeps item_id 7 and parent_id 70 through load and
        // save.
        assertEquals(List.of("FolderFile", 7, 70), List.of(attachment.get("type"), attachment.get("item_id"), attachment.get("parent_id")));
    }

    @Test
    public void layerVisibilityIsOneStateThatDrawingAndSelectionFollow() throws Exception {
        openDrawing(101);
        // publishedShown reads a screen pixel, so visibility is checked on screen rather than by a
        // flag.
        assertTrue(publishedShown());

        chooseMenuItem(R.id.publishedLayer);
        assertFalse(publishedShown());
        ViewPager pager = main.findViewById(R.id.pager);
        pager.setCurrentItem(2, false); // paged away and back: the page is made again from its saved state
        idle();
        pager.setCurrentItem(0, false);
        DrawView left = draw;
        // Polls until the visible page holds a new DrawView with its zoomer and layers ready;
        // while the page has no view, the old view is kept.
        waitUntil("the page made again", () -> {
            View page = ((GenericPagerAdapter<?>) pager.getAdapter()).getVisibleFragment().getView();
            draw = page == null ? left : page.findViewById(R.id.drawView);
            return draw != left && draw.getZoomer() != null && draw.getMarkupData() != null && draw.getMarkupData().getPublishedLayer() != null;
        });
        // The hidden state survived the page being rebuilt.
        assertFalse(publishedShown());
        chooseMenuItem(R.id.publishedLayer);
        assertTrue(publishedShown());
        chooseMenuItem(R.id.publishedLayer);
        // With the published layer hidden again, tapping the arrow and then its delete button's
        // place must leave all four published marks on the server.
        tap(275, 105);
        tapButton(0, 330, 70, false); // where a selected arrow's delete button would be
        // Gives any started save time to begin before services run and the layer is counted.
        Thread.sleep(300);
        runStartedServices();
        assertEquals(4, marks(true).size());

        chooseMenuItem(R.id.personalLayer);
        assertFalse(draw.isShowPersonal());
        tool(R.id.lineTool, R.id.pen); // drawing shows the personal layer again
        assertTrue(draw.isShowPersonal());
        // A second toggle hides the layer again, so the menu item and drawing share one state.
        chooseMenuItem(R.id.personalLayer);
        assertFalse(draw.isShowPersonal());
    }

    @Test
    public void theMoveToolPansAndZoomsInsteadOfDrawing() {
        openDrawing(102);
        tool(R.id.lineTool, R.id.pen);
        tool(R.id.moveTool, R.id.move);
        float scale = draw.getScaleFactor();
        pinch(200, 150, 60, 180);
        // The pinch spreads from 60 to 180, a factor of 3, and getScaleFactor is expected to
        // become a third of its value, within a tenth of the original.
        assertEquals(scale / 3, draw.getScaleFactor(), scale / 10);
        float[] before = screen(200, 150);
        drag(200, 150, 170, 130);
        float[] after = screen(200, 150);
        // The image point's screen x must shift by -30 divided by the new scale factor, within 3.
        assertEquals(-30 / draw.getScaleFactor(), after[0] - before[0], 3);
        // Although the pen was chosen before the move tool, no mark was drawn.
        assertTrue(draw.getMarkupData().getPersonalMarks().isEmpty());
    }

    /** Whether the screen shows the red border of A-101's published text mark (over the drawing's blue). */
    private boolean publishedShown() {
        int pixel = pixel(screenshot(), 197.5f, 215);
        return Color.red(pixel) > 180 && Color.blue(pixel) < 100;
    }
}
