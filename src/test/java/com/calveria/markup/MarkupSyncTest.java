/*
 * Follows an open drawing's markup between the app and the server. It covers loading personal and
 * published marks of every kind with their attachments, a toast on a failed load, cached markup
 * offline, saving a drawn mark, publishing, deleting, and queueing offline work in the uploads
 * cache until reconnection. Tests sign in, seed the account's personal layer with a direct HTTP
 * post of marks built as JSON strings, open the drawing, and act through the move tool and its
 * options strip. Saves run as started services, so every wait loop calls runStartedServices before
 * reading what the server holds for revision 101.
 */
package com.calveria.markup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;
import android.os.SystemClock;

import com.calveria.activities.R;
import com.calveria.testing.DrawingTest;
import com.calveria.util.Upload;
import com.calveria.util.UploadsCache;
import com.norlalor.mobilelibrary.core.data.MarkupData;
import com.norlalor.mobilelibrary.core.data.MarkupLayer;
import com.norlalor.mobilelibrary.util.markup.GenericMark;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Markup of an open drawing loaded from, saved to, published on and deleted from the stand-in
 * server, online and offline. Drawing A-101 is project 1, revision 101; its seed holds four
 * published marks, among them the Arrow ARROW.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MarkupSyncTest extends DrawingTest {

    private static final String EMAIL = "sync@example.com";
    /**
     * Id of the seed's published arrow; it is only compared, never parsed.
     */
    private static final String ARROW = "6f1c2a8e-3b4d-4e5f-8a9b-0c1d2e3f4a52";

    /**
     * Set by signIn and needed by seedPersonal's Authorization header, so signIn must run before
     * any seeding.
     */
    private String token;

    // ---- the jobs

    @Test
    public void openingADrawingShowsItsPersonalAndPublishedMarksOfEveryType() throws Exception {
        // One pin carrying one attachment of each of five types; only the FolderFile attachment
        // also gets a parent_id.
        signIn();
        String pin = mark("Pin", "p8", "", attachment("Rfi", "") + "," + attachment("PunchItem", "")
                + "," + attachment("Drawing", "") + "," + attachment("FolderFile", ",\"parent_id\":3")
                + "," + attachment("SubmittalLog", ""));
        // Nine marks, one per kind, in the order the assertion below expects. The Stamp comes back
        // as UnsupportedMark rather than being dropped.
        seedPersonal(mark("Ellipse", "p1", "", "") + "," + mark("Cloud", "p2", "", "") + ","
                + mark("Scribble", "p3", "", "") + "," + mark("Hash", "p4", "", "") + ","
                + mark("Line", "p5", line(), "") + "," + mark("DoubleArrow", "p6", line(), "") + ","
                + mark("Highlighter", "p7", ",\"data\":{\"points\":[[10,100],[30,110],[50,100]],\"extents\":[10,100,50,110]}", "")
                + "," + pin + "," + mark("Stamp", "p9", "", ""));
        openDrawing(0);

        MarkupData shown = drawView().getMarkupData();
        // Simple class names are compared in order, so the load must also keep the server's mark
        // order.
        assertEquals(List.of("EllipseMark", "CloudMark", "ScribbleMark", "HashMark", "LineMark", "DoubleArrowMark",
                "HighlighterMark", "PinMark", "UnsupportedMark"), types(shown.getPersonalLayer().getMarks()));
        assertEquals(List.of("MarkupRFIAttachment", "MarkupPunchAttachment", "MarkupDrawingAttachment",
                "MarkupDocumentAttachment", "MarkupSubmittalAttachment"),
                types(shown.getPersonalLayer().getMarks().stream().filter(m -> m.getId().equals("p8"))
                        .findFirst().get().getAttachments()));
        assertEquals(List.of("RectangleMark", "ArrowMark", "FreehandMark", "TextMark"),
                types(shown.getPublishedLayer().getMarks()));
        // The first markup_data request for revision 101 must be a GET carrying the signed-in
        // token.
        Map<String, Object> get = requests("101/markup_data").get(0);
        assertEquals("GET", get.get("method"));
        assertEquals("Token token=" + token, get.get("authorization"));
    }

    @Test
    public void aFailedLoadToastsAndGivesAnEmptyPersonalLayer() {
        signIn();
        // Every markup_data request answers 500. The drawing still opens, with an empty layer
        // named Personal and no published marks.
        server.setFailing("markup_data", 500);
        openDrawing(0);

        assertTrue(ShadowToast.showedToast(main.getString(R.string.failed_to_dl_markup_for) + "A-101"));
        MarkupLayer personal = drawView().getMarkupData().getPersonalLayer();
        assertEquals("Personal", personal.getName());
        assertTrue(personal.getMarks().isEmpty());
        assertTrue(drawView().getMarkupData().getPublishedLayer().getMarks().isEmpty());
    }

    @Test
    public void offlineTheMarkupCachedForTheDrawingIsShown() {
        signIn();
        openDrawing(0);
        // Back to the grid, then offline. Reopening must not request markup again, leaving exactly
        // the one request from the first open.
        main.onBackPressed();
        setConnected(false);

        tapDrawing(0);
        assertEquals(List.of("RectangleMark", "ArrowMark", "FreehandMark", "TextMark"),
                types(drawView().getMarkupData().getPublishedLayer().getMarks()));
        assertEquals(1, requests("101/markup_data").size());
    }

    @Test
    public void aDrawnMarkIsSavedAndShownAgainWhenTheDrawingIsReopened() throws Exception {
        signIn();
        openDrawing(0);
        main.findViewById(R.id.shapeTool).performClick();
        main.findViewById(R.id.square).performClick();
        // Fractions of the view, from 30% across and down to 60% across and 50% down.
        drag(0.3f, 0.3f, 0.6f, 0.5f);
        GenericMark drawn = drawView().getMarkupData().getPersonalLayer().getMarks().iterator().next();

        // The save runs as a started service, so each poll runs services before reading the
        // server's personal layer.
        waitUntil("the saved rectangle", () -> {
            runStartedServices();
            return personalOnServer().size() == 1;
        });
        Map<?, ?> saved = (Map<?, ?>) personalOnServer().get(0);
        assertEquals("Rectangle", saved.get("type"));
        assertEquals(drawn.getId(), saved.get("id"));
        Map<String, Object> post = requests("101/save_markup").get(0);
        // The save names its holder as a DrawingRevision with id 101.
        assertEquals("DrawingRevision", ((Map<?, ?>) post.get("fields")).get("markup_holder_type"));
        assertEquals("101", ((Map<?, ?>) post.get("fields")).get("markup_holder_id"));

        Thread.sleep(1000); // later than the second the cache was written in, by the device's clock too
        // Sets the emulated device clock to real time after the pause. The reopen below must then
        // make a second markup_data request.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        main.onBackPressed();
        tapDrawing(0);
        assertEquals(2, requests("101/markup_data").size());
        GenericMark shown = drawView().getMarkupData().getPersonalLayer().getMarks().iterator().next();
        assertEquals(drawn.getId(), shown.getId());
        // The reloaded bounds must equal x, y, x + w, y + h as saved. For example, x 100, y 80, w
        // 120, h 60 gives RectF(100, 80, 220, 140).
        int x = (Integer) saved.get("x"), y = (Integer) saved.get("y");
        assertEquals(new RectF(x, y, x + (Integer) saved.get("w"), y + (Integer) saved.get("h")), shown.getBounds());
        // Also compared with the drawn mark, truncated to whole units because the saved values are
        // integers.
        assertEquals((int) drawn.getBounds().right, (int) shown.getBounds().right);
    }

    @Test
    public void publishingAMarkMovesItToThePublishedLayer() throws Exception {
        signIn();
        seedPersonal(mark("Rectangle", "r1", "", ""));
        openDrawing(0);
        GenericMark mark = find(drawView().getMarkupData().getPersonalLayer(), "r1");

        // Locally the same object moves from the personal to the published layer at once, before
        // any upload.
        publishR1();
        assertTrue(drawView().getMarkupData().getPublishedLayer().getMarks().contains(mark));
        assertFalse(drawView().getMarkupData().getPersonalLayer().getMarks().contains(mark));

        waitUntil("the published mark", () -> {
            runStartedServices();
            return ids(publishedOnServer()).contains("r1");
        });
        // Once published, r1 has left the server's personal layer entirely.
        assertEquals(List.of(), personalOnServer());
        assertEquals("r1", ((Map<?, ?>) requests("101/publish_markup_object").get(0).get("fields")).get("markup_object_id"));

        // reopened offline, from the markup cached on the device: still published
        main.onBackPressed();
        setConnected(false);
        tapDrawing(0);
        assertEquals("r1", find(drawView().getMarkupData().getPublishedLayer(), "r1").getId());
        assertTrue(drawView().getMarkupData().getPersonalLayer().getMarks().isEmpty());
    }

    @Test
    public void deletingAPublishedMarkRemovesItFromTheServer() {
        signIn();
        openDrawing(0);
        GenericMark arrow = find(drawView().getMarkupData().getPublishedLayer(), ARROW);

        deleteArrow();
        assertFalse(drawView().getMarkupData().getPublishedLayer().getMarks().contains(arrow));

        waitUntil("the deletion", () -> {
            runStartedServices();
            return !ids(publishedOnServer()).contains(ARROW);
        });
        // Three of the seed's four published marks remain.
        assertEquals(3, publishedOnServer().size());
    }

    @Test
    public void offlineWorkWaitsInTheUploadsCacheAndIsSentOnReconnect() throws Exception {
        signIn();
        seedPersonal(mark("Rectangle", "r1", "", ""));
        openDrawing(0);
        deleteArrow();
        publishR1();
        // The delete and publish were started, but their services have not run, so they are still
        // queued when the connection drops.
        setConnected(false);
        main.findViewById(R.id.square).performClick();
        drag(0.2f, 0.2f, 0.4f, 0.3f);
        drag(0.5f, 0.5f, 0.7f, 0.6f);
        List<Object> drawn = new ArrayList<>();
        drawView().getMarkupData().getPersonalLayer().getMarks().forEach(m -> drawn.add(m.getId()));
        String layer = drawView().getMarkupData().getPersonalLayer().getUID();

        // Opens the same queue the upload service writes, found by cache directory and name.
        UploadsCache queue = new UploadsCache(app.getCacheDir().getAbsolutePath(), "serviceUploads");
        List<String> queued = new ArrayList<>();
        // queued is rebuilt on every poll, so after the wait it holds the final queue order.
        waitUntil("the queued uploads", () -> {
            runStartedServices();
            List<Upload> list = queue.getUploadsList();
            queued.clear();
            if (list == null) return false;
            list.forEach(u -> queued.add(u.getUID()));
            // Waits until the layer's entry holds the second rectangle's id, so both new
            // rectangles are in it.
            return list.stream().anyMatch(u -> u.getUID().equals(layer) && u.getParams().get("data").contains((String) drawn.get(1)));
        });
        // The queue follows action order: the delete keyed by the arrow's id, the publish keyed by
        // r1, then one entry for the whole personal layer, even though two marks were drawn.
        assertEquals(List.of(ARROW, "r1", layer), queued);
        // Save count before reconnecting, used below to show both rectangles go up in one save.
        int saves = requests("save_markup").size();

        setConnected(true);
        waitUntil("the queue sent", () -> {
            runStartedServices();
            return ids(personalOnServer()).equals(drawn);
        });
        // The server's published layer keeps the seed's other three marks in order, with r1
        // appended last.
        assertEquals(List.of("6f1c2a8e-3b4d-4e5f-8a9b-0c1d2e3f4a51", "6f1c2a8e-3b4d-4e5f-8a9b-0c1d2e3f4a53",
                "6f1c2a8e-3b4d-4e5f-8a9b-0c1d2e3f4a54", "r1"), ids(publishedOnServer()));
        // Exactly one more save_markup request for both rectangles.
        assertEquals(saves + 1, requests("save_markup").size());
        // An emptied queue reads back as null, not as an empty list.
        assertEquals(null, queue.getUploadsList());
    }

    // ---- helpers

    private void signIn() {
        // Keeps the token returned by the inherited signIn(EMAIL) for later direct posts.
        token = signIn(EMAIL);
    }

    /** Opens project "Tower A" and taps the drawing at the given grid position. */
    private void openDrawing(int position) {
        openProject();
        tapDrawing(position);
    }

    /** With the move tool, taps the seeded rectangle r1 (10, 10 to 50, 40), then Publish in its options strip. */
    private void publishR1() {
        main.findViewById(R.id.moveTool).performClick();
        main.findViewById(R.id.move).performClick();
        // r1 is seeded at 10, 10 sized 40 by 30, so (30, 25) is its middle.
        tap(30, 25);
        tapButton(1, 50, 10, true);
    }

    /** With the move tool, taps the published arrow, then Delete in its options strip. */
    private void deleteArrow() {
        main.findViewById(R.id.moveTool).performClick();
        main.findViewById(R.id.move).performClick();
        // A point on the published arrow; Delete is the strip's first button.
        tap(275, 105);
        tapButton(0, 330, 70, false);
    }

    /** A finger drag over the drawing, from and to fractions of the drawing's view, sent to the pager. */
    private void drag(float x0, float y0, float x1, float y1) {
        // Fractions become view pixels. For example, on a 480 by 800 view, 0.3, 0.3 to 0.6, 0.5
        // becomes 144, 240 to 288, 400.
        float w = drawView().getWidth(), h = drawView().getHeight();
        drag(w * x0, h * y0, w * x1, h * y1, 100);
    }

    /** Puts marks into this account's personal layer of revision 101, as another device's save would. */
    private void seedPersonal(String marks) throws Exception {
        // Posts directly to the server as another client would, without going through the app. The
        // token goes in a header, so signIn must run first.
        HttpURLConnection post = (HttpURLConnection) new URL(server.base() + "projects/1/revisions/101/save_markup").openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.setRequestProperty("Authorization", "Token token=" + token);
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = post.getOutputStream()) {
            // The whole layer travels as one URL-encoded form field named data, holding
            // {"markup":[...]}.
            out.write(("data=" + URLEncoder.encode("{\"markup\":[" + marks + "]}", "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        // Any status other than 200 fails the test before a drawing is opened.
        assertEquals(200, post.getResponseCode());
    }

    private static String mark(String type, String id, String data, String attachments) {
        // An empty data argument becomes "data":{}; otherwise the argument must begin with a comma
        // and supply its own data member. Every mark gets red colour, alpha30 fill, solid2 stroke
        // and the box 10, 10 sized 40 by 30.
        return "{\"type\":\"" + type + "\",\"id\":\"" + id + "\"" + (data.isEmpty() ? ",\"data\":{}" : data)
                + ",\"link\":{},\"attachments\":[" + attachments + "],"
                + "\"propertyValues\":{\"color\":\"red\",\"fill\":\"alpha30\",\"stroke\":\"solid2\"},\"x\":10,\"y\":10,\"w\":40,\"h\":30}";
    }

    private static String attachment(String type, String extra) {
        // The attachment id is a- plus the type, for item 7. extra must begin with a comma, as in
        // the parent_id passed for FolderFile.
        return "{\"type\":\"" + type + "\",\"id\":\"a-" + type + "\",\"item_id\":7,\"item_displayed_name\":\"" + type
                + " 7\",\"data\":{\"textValue\":\"" + type + " 7\"},\"attachments\":[],\"propertyValues\":{},"
                + "\"x\":10,\"y\":10,\"w\":200,\"h\":50" + extra + "}";
    }

    private static String line() {
        // Line data for mark's data argument, with its leading comma included.
        return ",\"data\":{\"startPoint\":[10,60],\"endPoint\":[90,60],\"doubleEnded\":true}";
    }

    /**
     * Returns simple class names in iteration order.
     */
    private static List<String> types(Iterable<? extends GenericMark> marks) {
        List<String> types = new ArrayList<>();
        marks.forEach(m -> types.add(m.getClass().getSimpleName()));
        return types;
    }

    /**
     * Throws NoSuchElementException, failing the test, when the layer has no mark with this id.
     */
    private static GenericMark find(MarkupLayer layer, String id) {
        return layer.getMarks().stream().filter(m -> m.getId().equals(id)).findFirst().get();
    }

    /**
     * Keeps recorded order. A bare end such as "save_markup" matches requests for every revision.
     */
    private List<Map<String, Object>> requests(String pathEnd) {
        List<Map<String, Object>> found = new ArrayList<>();
        server.requests().forEach(r -> {
            if (((String) r.get("path")).endsWith(pathEnd)) found.add(r);
        });
        return found;
    }

    /**
     * The server's copy of this account's personal layer (false) for project 1, revision 101;
     * publishedOnServer passes true instead.
     */
    private List<?> personalOnServer() {
        return (List<?>) server.markupLayer("1", 101, EMAIL, false).get("markup");
    }

    private List<?> publishedOnServer() {
        return (List<?>) server.markupLayer("1", 101, EMAIL, true).get("markup");
    }

    /**
     * Each mark map's id, in order.
     */
    private static List<Object> ids(List<?> marks) {
        List<Object> ids = new ArrayList<>();
        marks.forEach(m -> ids.add(((Map<?, ?>) m).get("id")));
        return ids;
    }
}
