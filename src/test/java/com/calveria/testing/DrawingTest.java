package com.calveria.testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;

import com.calveria.activities.MainActivity;
import com.calveria.activities.R;
import com.calveria.services.HttpPostService;
import com.norlalor.mobilelibrary.views.DrawView;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Base of the tests of an open drawing: MainActivity signed in, project "Tower A" opened and a drawing
 * of its grid tapped, touches sent through the pager (taps, the options strip's buttons), and the app's
 * started services run as a device runs them.
 */
public abstract class DrawingTest extends AppTest {

    protected MainActivity main;
    protected ActivityController<MainActivity> controller;
    private ServiceController<HttpPostService> service;
    private int startId;

    /** An account signed in earlier, and MainActivity started; returns its token. */
    protected String signIn(String email) {
        String token = addSignedInAccount(email, "secret1");
        showMain();
        return token;
    }

    protected void showMain() {
        controller = startMain();
        main = controller.get();
    }

    /** Opens project "Tower A". */
    protected void openProject() {
        AbsListView projects = waitForList(R.id.projects_list);
        projects.performItemClick(projects.getChildAt(0), 0, projects.getItemIdAtPosition(0));
    }

    /** Taps a drawing in the grid; returns once {@link #drawingShown()}. */
    protected void tapDrawing(int position) {
        AbsListView grid = waitForList(R.id.Gallery);
        grid.performItemClick(grid.getChildAt(position), position, grid.getItemIdAtPosition(position));
        waitUntil("the drawing", this::drawingShown);
    }

    /** Whether the drawing tapped is shown: here, its image and its markup are in. */
    protected boolean drawingShown() {
        DrawView draw = drawView();
        return draw != null && draw.getZoomer() != null && draw.getMarkupData() != null
                && draw.getMarkupData().getPersonalLayer() != null;
    }

    protected AbsListView waitForList(int id) {
        waitUntil("list " + id, () -> {
            AbsListView list = main.findViewById(id);
            return shown(list) && list.getChildCount() > 0;
        });
        return main.findViewById(id);
    }

    protected ViewPager pager() {
        return main.findViewById(R.id.pager);
    }

    /** The DrawView of the page the pager shows. */
    protected DrawView drawView() {
        ViewPager pager = pager();
        for (int i = 0; pager != null && i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.getLeft() == pager.getScrollX()) {
                return page.findViewById(R.id.drawView);
            }
        }
        return null;
    }

    /** Clicks these views of the main screen in turn. */
    protected void click(int... ids) {
        for (int id : ids) {
            main.findViewById(id).performClick();
            idle();
        }
    }

    /** One finger dragged across the pager, in its own coordinates, in ten moves {@code step} ms apart. */
    protected void drag(float fromX, float fromY, float toX, float toY, long step) {
        drag(pager(), fromX, fromY, toX, toY, step);
    }

    /** A single tap, confirmed once the double-tap time has passed. */
    protected void tap(float x, float y) {
        long t = SystemClock.uptimeMillis();
        float[] p = screen(x, y);
        touch(t, t, MotionEvent.ACTION_DOWN, p);
        touch(t, t + 50, MotionEvent.ACTION_UP, p);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 50));
    }

    protected float[] screen(float x, float y) {
        float[] p = {x, y};
        drawView().getCanvasMatrix().mapPoints(p);
        return p;
    }

    /** Where the device delivers touches on the drawing page: the pager, in its own coordinates. */
    protected void touch(long down, long at, int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = coords[i].size = 1;
        }
        pager().dispatchTouchEvent(MotionEvent.obtain(down, at, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        idle();
    }

    /** Taps button {@code index} (0 = rightmost: delete) of the options strip over a mark with these bounds. */
    protected void tapButton(int index, float right, float top, boolean handles) {
        screenshot();
        float size = 48 * drawView().getScaleFactor();
        float stripRight = Math.min(400, handles ? right + size : right + size / 4);
        float stripTop = Math.max(0, handles ? top - 2.2f * size : top - 1.45f * size);
        tap(stripRight - size / 2 - index * size, stripTop + size / 2);
    }

    /** The screen: the drawing view drawn, again until the markup rendered off screen has arrived. */
    protected Bitmap screenshot() {
        DrawView draw = drawView();
        Bitmap bitmap = Bitmap.createBitmap(draw.getWidth(), draw.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 6; i++) {
            draw.draw(new Canvas(bitmap));
            idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
        return bitmap;
    }

    /** What a device does with the service intents the app starts: hands each to the one running HttpPostService. */
    protected void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(HttpPostService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }
}
