/*
 * Drives MainActivity's drawing viewer in Robolectric with native graphics: each test signs in,
 * opens the first project, taps a drawing in the grid, then checks the pager, the details panel,
 * the toolbar menu, gestures and drawn pixels. Helpers read the details panel's lines in order,
 * rebuild the menu before reading it, build one- and two-finger touch streams for the pager, and
 * draw the window or the DrawView into bitmaps to test pixels. Image decoding, markup rendering
 * and downloads finish off the main thread, so checks poll through waitUntil, which idles the main
 * looper between tries.
 */
package com.calveria.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Looper;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import com.calveria.data.Drawing;
import com.norlalor.mobilelibrary.util.ImageRegion;
import com.norlalor.mobilelibrary.util.ZoomableBitmap;
import com.norlalor.mobilelibrary.util.ZoomableCache;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Set;
import org.robolectric.annotation.Config;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calveria.activities.R;
import com.calveria.testing.DrawingTest;
import com.norlalor.mobilelibrary.views.DrawView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/** The drawing viewer, from MainActivity: open a drawing from the grid and work with it. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerTest extends DrawingTest {

    /** Signed in, opens project "Tower A" and taps the drawing at the given grid position. */
    protected void openDrawing(int position) {
        // The account is added before showMain, so the activity starts with it already on the
        // device and on the server.
        addSignedInAccount("viewer@example.com", "secret1");
        showMain();
        openProject();
        tapDrawing(position);
    }

    /** The pager is up and the drawing's details are shown. */
    @Override
    protected boolean drawingShown() {
        // Replaces the base check, which waits for the image and the personal markup layer. Here
        // tapDrawing returns as soon as the pager fragment exists and the first detail line has
        // text; tests that need the image call waitForImage.
        return main.getSupportFragmentManager().findFragmentByTag("drawings_pager") != null && detail(0).length() > 0;
    }

    protected String detail(int index) {
        LinearLayout details = main.findViewById(R.id.details);
        // An index past the last child gives "" instead of throwing, which details() uses as its
        // stop. Every child of the panel is cast to TextView.
        return details.getChildCount() > index ? ((TextView) details.getChildAt(index)).getText().toString() : "";
    }

    protected List<String> details() {
        List<String> texts = new ArrayList<>();
        // Collects lines until the first empty one. For children "1 of 4", "", "Name : X" it
        // returns only "1 of 4".
        for (int i = 0; detail(i).length() > 0; i++) {
            texts.add(detail(i));
        }
        return texts;
    }

    protected DrawView waitForImage() {
        // The DrawView is looked up again on each poll and after the wait, since the page the
        // pager shows can change while loading.
        waitUntil("the drawing's image", () -> drawView() != null && drawView().getZoomer() != null);
        return drawView();
    }

    /** Draws the window, as the screen would show it. */
    protected Bitmap screen() {
        // The whole decor view is drawn, so the toolbar, details panel and tools are included and
        // pixels line up with getLocationInWindow coordinates.
        View window = main.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        return shot;
    }

    protected Menu menu() {
        // Animations are let finish, then the menu is invalidated and the looper idled, so the
        // activity rebuilds it and the icons and visibility read next match the current layer
        // state.
        settle();
        main.supportInvalidateOptionsMenu();
        idle();
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
    }

    /** What a tap on a toolbar item does: the activity's menu callback, then its fragments'. */
    protected void pick(int itemId) {
        MenuItem item = menu().findItem(itemId);
        assertTrue(item + " shown", item.isVisible() || item.getItemId() != itemId);
        // Going through onMenuItemSelected with the options panel feature reaches the same
        // callbacks a toolbar tap would, without needing the item's view.
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        idle();
    }

    /** One finger dragged across the pager in steps, as a swipe. */
    protected void drag(float fromX, float fromY, float toX, float toY) {
        // With a 10 ms step the base drag's events run from down at 0 ms to up at 110 ms.
        drag(fromX, fromY, toX, toY, 10);
    }

    protected void swipe(boolean toNext) {
        float w = pager().getWidth();
        float y = pager().getHeight() / 2f;
        // Starts and ends at 90% and 10% of the width on the middle row; on a 480 px pager a swipe
        // to the next page goes from x 432 to x 48.
        drag(toNext ? w * 0.9f : w * 0.1f, y, toNext ? w * 0.1f : w * 0.9f, y);
        settle();
    }

    /** Frames drawn as the device draws them, until animations end. */
    protected void settle() {
        // Each of the three rounds waits 300 ms, draws a frame and idles the looper, giving page
        // scrolls and menu changes time to end before state is read.
        for (int i = 0; i < 3; i++) {
            SystemClock.sleep(300);
            screen();
            idle();
        }
    }

    @Test
    public void tappingADrawingOpensItFullScreen() {
        openDrawing(0);
        assertTrue(shown(pager()));
        assertEquals("1 of 4", detail(0));
        List<String> details = details();
        assertTrue(details.toString(), details.contains("Revision : 2"));
        assertTrue(details.toString(), details.contains("Name : A-101 Ground Floor Plan"));
        // Only the month is fixed; day and time are matched by pattern, so "Updated : May 04, at
        // 09:30AM" passes.
        assertTrue(details.toString(), details.stream().anyMatch(d -> d.matches("Updated : May \\d\\d, at \\d\\d:\\d\\d[AP]M")));
        assertTrue(shown(main.findViewById(R.id.markupTools)));

        DrawView draw = waitForImage();
        // Checks the decoded image's width and that the server logged a request for the drawing's
        // file.
        assertEquals(400, draw.getZoomer().getWidth());
        assertTrue(server.requests().stream().anyMatch(r -> "/files/a101.png".equals(r.get("path"))));
        Bitmap shot = screen();
        int[] at = new int[2];
        draw.getLocationInWindow(at);
        // A pixel that is 0 is fully transparent, so any other value at the view's centre means
        // something was painted there.
        assertTrue("the drawing is painted", shot.getPixel(at[0] + draw.getWidth() / 2, at[1] + draw.getHeight() / 2) != 0);

        // the details can be read: each whole on its line, on a dark panel clear of the tools
        LinearLayout panel = main.findViewById(R.id.details);
        // One line each and a width at least the text's measured width with its own paint means no
        // line wraps or is cut.
        for (int i = 0; i < panel.getChildCount(); i++) {
            TextView detail = (TextView) panel.getChildAt(i);
            assertEquals(detail.getText().toString(), 1, detail.getLineCount());
            assertTrue(detail.getText().toString(), detail.getWidth() >= detail.getPaint().measureText(detail.getText().toString()));
        }
        int[] tools = new int[2];
        main.findViewById(R.id.markupTools).getLocationInWindow(tools);
        panel.getLocationInWindow(at);
        // The panel's left edge lies at or past the tools' right edge, so the two never overlap
        // across the screen.
        assertTrue(at[0] >= tools[0] + main.findViewById(R.id.markupTools).getWidth());
        // Reads one pixel in from the panel's top-left corner; a channel sum under 300 of 765
        // counts as dark, so 0x333333 (sum 153) passes and 0x808080 (sum 384) fails.
        int background = shot.getPixel(at[0] + 1, at[1] + 1);
        assertTrue(Integer.toHexString(background), Color.red(background) + Color.green(background) + Color.blue(background) < 300);

        // Back leaves the viewer for the grid, and the details panel must be gone.
        main.onBackPressed();
        idle();
        assertTrue(shown(main.findViewById(R.id.Gallery)));
        assertFalse(shown(main.findViewById(R.id.details)));
    }

    @Test
    public void swipingPagesBetweenDrawings() {
        openDrawing(0);
        waitForImage();
        swipe(true);
        // The pager's page changes when the swipe settles, but the details load later, so they are
        // waited for.
        assertEquals(1, pager().getCurrentItem());
        waitUntil("the second drawing's details", () -> "2 of 4".equals(detail(0)));
        assertTrue(details().contains("Name : A-102 First Floor Plan"));
        swipe(false);
        assertEquals(0, pager().getCurrentItem());
        waitUntil("the first drawing's details", () -> "1 of 4".equals(detail(0)));
    }

    @Test
    public void rotateTurnsTheDrawing() {
        openDrawing(0);
        DrawView draw = waitForImage();
        pick(R.id.rotate_clock);
        assertEquals(draw, drawView());
        assertEquals(90, draw.getCurrentRotation());
    }

    @Test
    public void layersHideAndShowWithTheirMenuIcons() {
        openDrawing(0);
        DrawView draw = waitForImage();
        assertNotNull(menu().findItem(R.id.publishedLayer).getIcon());
        pick(R.id.publishedLayer);
        assertFalse(draw.isShowPublished());
        assertTrue(draw.isShowPersonal());
        assertNull(menu().findItem(R.id.publishedLayer).getIcon());
        assertNotNull(menu().findItem(R.id.personalLayer).getIcon());
        pick(R.id.personalLayer);
        assertFalse(draw.isShowPersonal());
        assertNull(menu().findItem(R.id.personalLayer).getIcon());
        pick(R.id.publishedLayer);
        assertTrue(draw.isShowPublished());
        assertNotNull(menu().findItem(R.id.publishedLayer).getIcon());
    }

    @Test
    public void lastViewedListsTheDrawingsShownAndJumpsToOne() {
        openDrawing(0);
        waitForImage();
        swipe(true);
        waitUntil("the second drawing", () -> "2 of 4".equals(detail(0)));
        swipe(false);
        waitUntil("the first drawing", () -> "1 of 4".equals(detail(0)));
        // Drawings 1, 2 and 1 again were shown, yet the list holds two entries, so a drawing shown
        // again adds none.
        assertEquals(2, main.getLastViewed().size());

        pick(R.id.lastViewed);
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("lastViewed");
        AbsListView list = dialog.getView().findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        // Picking the second entry must move the pager to page 1, the second drawing.
        list.performItemClick(list.getChildAt(1), 1, list.getAdapter().getItemId(1));
        idle();
        assertEquals(1, pager().getCurrentItem());
        waitUntil("the picked drawing's details", () -> "2 of 4".equals(detail(0)));
    }

    /** Two fingers spread apart around a point, as a pinch to zoom in. */
    protected void pinch(float cx, float cy, float fromHalf, float toHalf) {
        View pager = pager();
        long t = SystemClock.uptimeMillis();
        // The first finger goes down alone left of the centre; the second joins as pointer index
        // 1, encoded in the action's index bits.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx - fromHalf, cy, 0));
        pager.dispatchTouchEvent(twoFingers(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, fromHalf));
        for (int i = 1; i <= 10; i++) {
            // Ten moves spread the fingers evenly; from half 10 to half 40 their gap grows from 20
            // px to 80 px, a fourfold spread.
            pager.dispatchTouchEvent(twoFingers(t, t + 10 + 10 * i, MotionEvent.ACTION_MOVE, cx, cy, fromHalf + (toHalf - fromHalf) * i / 10));
        }
        // The second finger lifts first, then the first finger lifts where it ended, at cx minus
        // toHalf.
        pager.dispatchTouchEvent(twoFingers(t, t + 120, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, toHalf));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 130, MotionEvent.ACTION_UP, cx - toHalf, cy, 0));
        idle();
    }

    private static MotionEvent twoFingers(long down, long at, int action, float cx, float cy, float half) {
        PointerProperties[] props = {new PointerProperties(), new PointerProperties()};
        // Pointer 0 keeps the default id 0; the second needs id 1 so the two are told apart.
        props[1].id = 1;
        PointerCoords[] coords = {new PointerCoords(), new PointerCoords()};
        coords[0].x = cx - half;
        coords[0].y = cy;
        coords[1].x = cx + half;
        coords[1].y = cy;
        return MotionEvent.obtain(down, at, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** The tiles the shown page holds decoded (ZoomableBitmap keeps them to itself). */
    protected static Set<ImageRegion> tiles(DrawView draw) {
        try {
            // The tile cache is read through reflection on the private field "zoomedCache";
            // renaming that field makes every use fail with an AssertionError.
            Field cache = ZoomableBitmap.class.getDeclaredField("zoomedCache");
            cache.setAccessible(true);
            return ((ZoomableCache) cache.get(draw.getZoomer())).snapshot().keySet();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** After a frame is drawn: a full-resolution tile covers the middle of what the page shows. */
    protected boolean sharpTileInMiddle() {
        // A frame is drawn first so the view renders at its current zoom and pan before the cache
        // is read.
        screen();
        DrawView draw = drawView();
        float[] middle = {draw.getWidth() / 2f, draw.getHeight() / 2f};
        Matrix toImage = new Matrix();
        // Inverting the canvas matrix maps the view's centre into image pixels; zoomed 2x with no
        // pan, a centre at (200, 120) maps to (100, 60).
        draw.getCanvasMatrix().invert(toImage);
        toImage.mapPoints(middle);
        // A tile counts only at sample size 1, full resolution, and only if its rectangle holds
        // that image point.
        return tiles(draw).stream().anyMatch(r -> r.getInSampleSize() == 1 && r.getAsRect().contains((int) middle[0], (int) middle[1]));
    }

    /** A small screen, so the drawing is shown downsampled and zooming in asks for sharp tiles. */
    @Test
    @Config(qualifiers = "w400dp-h240dp-ldpi")
    public void zoomingInDecodesSharpTilesWherePannedAfterPagingAwayAndBack() {
        openDrawing(0);
        waitForImage();
        // Paging away and back first means the zoom is tried on a page shown again, not on the
        // first one loaded.
        swipe(true);
        swipe(false);
        DrawView draw = drawView();
        // The pinch is centred at 30% of the width and 20% of the height, spreading the fingers
        // from 20 px to 80 px apart.
        pinch(draw.getWidth() * 0.3f, draw.getHeight() * 0.2f, 10, 40);
        waitUntil("a sharp tile where zoomed in", this::sharpTileInMiddle);
        float x = draw.getWidth() * 0.3f;
        // Three upward drags on the same column pan toward the image's lower part, and a sharp
        // tile must appear there too.
        for (int i = 0; i < 3; i++) {
            drag(x, draw.getHeight() * 0.9f, x, draw.getHeight() * 0.1f);
        }
        waitUntil("a sharp tile where panned down", this::sharpTileInMiddle);
    }

    @Test
    public void aDrawingWhoseImageCannotBeLoadedShowsThePlaceholder() {
        // The image's path answers 404 before the drawing is opened.
        server.setFailing("/files/a101.png", 404);
        openDrawing(0);
        DrawView draw = waitForImage();
        assertTrue(draw.getZoomer().getWidth() > 0);
        Bitmap shot = Bitmap.createBitmap(draw.getWidth(), draw.getHeight(), Bitmap.Config.ARGB_8888);
        draw.draw(new Canvas(shot));
        // The placeholder's centre is mapped through the canvas matrix; the drawn pixel there must
        // equal the placeholder's own centre pixel, so it was drawn unscaled in colour where the
        // image would be.
        Bitmap placeholder = android.graphics.BitmapFactory.decodeResource(main.getResources(), R.drawable.no_items);
        float[] middle = {placeholder.getWidth() / 2f, placeholder.getHeight() / 2f};
        draw.getCanvasMatrix().mapPoints(middle);
        assertEquals(placeholder.getPixel(placeholder.getWidth() / 2, placeholder.getHeight() / 2),
                shot.getPixel((int) middle[0], (int) middle[1]));
        // With no image loaded the download item is hidden.
        assertFalse(menu().findItem(R.id.download).isVisible());
    }

    @Test
    public void downloadFetchesThePdfShowingProgress() {
        openDrawing(0);
        waitForImage();
        android.content.pm.PackageInfo provider = new android.content.pm.PackageInfo();
        provider.packageName = "com.android.providers.downloads";
        // A package under the downloads provider's name is registered with the shadow package
        // manager before download is picked.
        shadowOf(app.getPackageManager()).installPackage(provider);
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu().findItem(R.id.download));
        NotificationManager notifications = (NotificationManager) app.getSystemService(NotificationManager.class);
        DownloadManager downloads = (DownloadManager) app.getSystemService(DownloadManager.class);
        int progress = 0;
        long end = System.currentTimeMillis() + 20000;
        // Main-looper tasks run one at a time rather than idling, so each progress notification
        // can be sampled before it is replaced or cancelled; the loop ends on a completed download
        // or after 20 seconds.
        while (shadowOf(downloads).getCompletedDownloadsCount() == 0 && System.currentTimeMillis() < end) {
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            } else {
                SystemClock.sleep(10);
                Thread.yield();
            }
            for (Notification n : shadowOf(notifications).getAllNotifications()) {
                // Keeps the highest EXTRA_PROGRESS seen across all notifications; 100 must have
                // been reached.
                progress = Math.max(progress, n.extras.getInt(Notification.EXTRA_PROGRESS));
            }
        }
        assertEquals(100, progress);
        assertEquals(1, shadowOf(downloads).getCompletedDownloadsCount());
        assertEquals(0, shadowOf(notifications).size());
        // The file is named after the drawing and must match the server's data file in length.
        File pdf = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS), "A-101 Ground Floor Plan.pdf");
        assertEquals(new File("stubs/server/data/files/a101.pdf").length(), pdf.length());
    }

    /** Red pixels on the page: the seeded published marks of drawing A-101 (the image has none). */
    protected int redMarkPixels() {
        // The window is drawn first so the view is laid out and current, then the DrawView alone
        // is drawn.
        screen();
        DrawView draw = drawView();
        Bitmap shot = Bitmap.createBitmap(draw.getWidth(), draw.getHeight(), Bitmap.Config.ARGB_8888);
        draw.draw(new Canvas(shot));
        int[] pixels = new int[shot.getWidth() * shot.getHeight()];
        shot.getPixels(pixels, 0, shot.getWidth(), 0, 0, shot.getWidth(), shot.getHeight());
        return (int) java.util.Arrays.stream(pixels)
                .filter(c -> Color.red(c) > 150 && Color.green(c) < 100 && Color.blue(c) < 100).count();
    }

    @Test
    public void theDrawingAndItsMarkupShowAgainAfterLeavingAndComingBack() {
        openDrawing(0);
        waitForImage();
        waitUntil("the published markup", () -> redMarkPixels() > 0);
        // Pausing and stopping, then restarting and resuming, is what the activity sees when the
        // user leaves and returns.
        controller.pause().stop();
        idle();
        controller.restart().start().resume();
        settle();
        waitUntil("the markup again", () -> drawView() != null && drawView().getZoomer() != null && redMarkPixels() > 0);
        // After the return the published layer is hidden; red pixels dropping to 0 shows the
        // markup is rendered afresh without it.
        pick(R.id.publishedLayer);
        waitUntil("the markup rendered again without the published layer", () -> redMarkPixels() == 0);
    }

    @Test
    public void tappingAMarkLinkedToADrawingOffersThatDrawing() {
        openDrawing(0);
        waitForImage();
        waitUntil("the published markup", () -> redMarkPixels() > 0);
        // The point is in image coordinates; tap maps it through the canvas matrix and waits past
        // the double-tap timeout.
        tap(130, 100); // the rectangle

        waitUntil("the linked drawing", () -> main.getSupportFragmentManager().findFragmentByTag("linking_dialog") != null);
        DialogFragment linking = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("linking_dialog");
        assertEquals("A-102 First Floor Plan", ((TextView) linking.getView().findViewById(R.id.title)).getText().toString());
        android.widget.ImageView thumb = linking.getView().findViewById(R.id.image);
        // The thumbnail loads after the dialog shows, so it is waited for before clicking.
        waitUntil("the thumbnail", () -> thumb.getDrawable() != null);
        thumb.performClick();
        settle();
        // Clicking the thumbnail moves the pager to the linked drawing's page.
        assertEquals(1, pager().getCurrentItem());
        waitUntil("the linked drawing's details", () -> "2 of 4".equals(detail(0)));
    }

    @Test
    public void turningTheDeviceKeepsTheOfferedDrawing() {
        openDrawing(0);
        waitForImage();
        waitUntil("the published markup", () -> redMarkPixels() > 0);
        tap(130, 100); // the rectangle
        waitUntil("the linked drawing", () -> main.getSupportFragmentManager().findFragmentByTag("linking_dialog") != null);

        // Recreating replaces the activity, so main must be read again before its fragment manager
        // is used.
        controller.recreate();
        main = controller.get();
        settle();
        DialogFragment linking = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("linking_dialog");
        // The dialog found by tag in the new activity must still offer the same drawing, and its
        // thumbnail still open it.
        assertEquals("A-102 First Floor Plan", ((TextView) linking.getView().findViewById(R.id.title)).getText().toString());
        linking.getView().findViewById(R.id.image).performClick();
        settle();
        waitUntil("the linked drawing's details", () -> "2 of 4".equals(detail(0)));
    }
}
