package com.calveria.activities;

import static org.junit.Assert.assertEquals;

import com.calveria.data.Drawing;
import com.calveria.data.DrawingSet;
import com.norlalor.mobilelibrary.util.BundleHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LastViewedDrawingsTest {

    @Test
    public void lastViewedDrawingsSurviveTheJsonRoundTrip() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        String json = "[{\"drawing_id\":12,\"revision_id\":34,\"name\":\"A-101\",\"filename\":\"A-101 Floor Plan\","
                + "\"revision_number\":\"2\",\"date_updated\":\"1400000000\",\"set_name\":\"Architectural\","
                + "\"thumb_url\":\"http://127.0.0.1:1/files/t.png\",\"png_url\":\"http://127.0.0.1:1/files/p.png\","
                + "\"pdf_url\":\"http://127.0.0.1:1/files/a.pdf\",\"pdf_size\":\"12345\"},"
                + "{\"drawing_id\":13,\"revision_id\":35,\"name\":\"S-201\",\"filename\":\"S-201\",\"date_updated\":\"1400000001\"}]";
        DrawingSet served = (DrawingSet) BundleHelper.readValue(json,
                BundleHelper.getTypeFactory().constructCollectionType(DrawingSet.class, Drawing.class));

        main.saveToLastViewed(served.get(0));
        main.saveToLastViewed(served.get(1));
        main.saveToLastViewed(served.get(0));

        DrawingSet lastViewed = main.getLastViewed();
        assertEquals(2, lastViewed.size());
        Drawing first = lastViewed.get(0);
        assertEquals("12", first.getId());
        assertEquals(34, first.revision_id);
        assertEquals("A-101", first.name);
        assertEquals("A-101 Floor Plan", first.getFilename());
        assertEquals("2", first.getDetail("revisionNumber"));
        assertEquals("1400000000", first.getDetail("dateUpdated"));
        assertEquals("http://127.0.0.1:1/files/p.png", first.getPngUrl());
        assertEquals("http://127.0.0.1:1/files/a.pdf", first.getPdfUrl());
        assertEquals("12345", first.getPdfSize());
        assertEquals(13, lastViewed.get(1).drawing_id);
    }
}
