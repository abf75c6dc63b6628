/*
 * Loads a white 400×300 PNG into a DrawView through CacheMachine and gives it a markup with a red
 * rectangle on a personal layer and a blue one on the published layer. It then samples the
 * exported images on each rectangle's left edge. getMarkedBitmap must keep the image's full size
 * and draw both marks. After switchLayers(false, true), the JPEG from getMarkedFile must keep the
 * red mark and drop the blue one.
 */
package com.norlalor.mobilelibrary.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.calveria.testing.AppTest;
import com.norlalor.mobilelibrary.core.data.MarkupData;
import com.norlalor.mobilelibrary.util.BundleHelper;
import com.norlalor.mobilelibrary.util.CacheMachine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/** Exporting a marked-up drawing as a caller does: the full image with the visible marks, as a bitmap and a JPEG. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MarkedExportTest extends AppTest {

    private static final String MARKUP = "{\"id\":101,\"isNew\":false,\"layers\":["
            + layer(1, "Personal", false, 50, 50, 100, 80, "red") + ","
            + layer(2, "Published", true, 250, 150, 100, 100, "blue") + "]}";

    /**
     * Builds one layer in the markup JSON shape with a single unfilled Rectangle of the given
     * colour, position and size. A published layer is neither editable nor publishable, and a
     * personal one is both.
     */
    private static String layer(int id, String name, boolean published, int x, int y, int w, int h, String color) {
        return "{\"id\":" + id + ",\"name\":\"" + name + "\",\"public\":" + published + ",\"user_id\":1,"
                + "\"user_can_delete\":true,\"user_can_publish\":" + !published + ",\"user_can_edit\":" + !published
                + ",\"markup\":[{\"type\":\"Rectangle\",\"id\":\"mark-" + id + "\",\"data\":{},\"link\":{},\"attachments\":[],"
                + "\"propertyValues\":{\"color\":\"" + color + "\",\"fill\":\"nofill\",\"stroke\":\"solid4\"},"
                + "\"x\":" + x + ",\"y\":" + y + ",\"w\":" + w + ",\"h\":" + h + "}]}";
    }

    @Test
    public void markedDrawingIsExportedWithItsVisibleMarks() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DrawView view = new DrawView(activity, null);
        activity.setContentView(view);
        Bitmap white = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        white.compress(Bitmap.CompressFormat.PNG, 100, png);
        CacheMachine image = new CacheMachine(activity.getCacheDir().getPath(), server.root() + "files/drawing.png");
        image.put(new ByteArrayInputStream(png.toByteArray()));
        view.setImageBitmap(image);
        view.setMarkup(BundleHelper.readValue(MARKUP, MarkupData.class));
        idle();

        Bitmap marked = view.getMarkedBitmap();
        assertEquals(400, marked.getWidth());
        assertEquals(300, marked.getHeight());
        // (50, 90) lies on the red rectangle's left edge (x 50, y 50–130). Because its fill is
        // nofill, the stroke is sampled and not an empty inside.
        assertTrue(near(marked, 50, 90, Color.RED));
        // (250, 200) lies on the blue rectangle's left edge (x 250, y 150–250).
        assertTrue(near(marked, 250, 200, Color.BLUE));
        // (200, 20) is above the red box, which starts at y 50, and left of the blue one, which
        // starts at x 250, so neither colour may appear there.
        assertFalse(near(marked, 200, 20, Color.RED) || near(marked, 200, 20, Color.BLUE));

        view.switchLayers(false, true);
        File jpeg = view.getMarkedFile();
        Bitmap exported = BitmapFactory.decodeFile(jpeg.getPath());
        assertEquals(400, exported.getWidth());
        assertTrue(near(exported, 50, 90, Color.RED));
        assertFalse(near(exported, 250, 200, Color.BLUE));
    }

    /** Whether a pixel within 4 px of (x, y) is mostly of the given primary colour. */
    private static boolean near(Bitmap bitmap, int x, int y, int color) {
        // The ±4 px window lets the sample hit the stroke even if it sits a few pixels off the
        // given edge.
        for (int dx = -4; dx <= 4; dx++) {
            for (int dy = -4; dy <= 4; dy++) {
                int p = bitmap.getPixel(x + dx, y + dy);
                // Loose thresholds, because the exported JPEG shifts pure colours.
                boolean red = Color.red(p) > 180 && Color.blue(p) < 120, blue = Color.blue(p) > 180 && Color.red(p) < 120;
                if (color == Color.RED ? red : blue) return true;
            }
        }
        return false;
    }
}
