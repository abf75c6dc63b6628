/*
 * Prints a drawing image cached under its URL and then an in-memory bitmap through
 * ImageHelper.printImage. PrintManager.print is shadowed by PrintSpooler, so each job is recorded
 * as a string instead of going to the system. The image bytes come from the test server's data
 * folder and are put into CacheMachine under the URL the server would serve them at, so printImage
 * finds them in the cache.
 */
package com.norlalor.mobilelibrary.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import com.calveria.testing.AppTest;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Printing a cached drawing image and a bitmap through the support library's PrintHelper. */
@Config(shadows = PrintImageTest.PrintSpooler.class)
public class PrintImageTest extends AppTest {

    /** The device's print spooler (the host's part): takes each print job the system hands it. */
    @Implements(PrintManager.class)
    public static class PrintSpooler {
        /**
         * Static because Robolectric, not the test, calls the shadow; the test clears it before
         * printing.
         */
        static final List<String> JOBS = new ArrayList<>();

        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            JOBS.add(printJobName + " " + (documentAdapter != null) + " " + attributes.getColorMode());
            // Gives no PrintJob back; the test checks only what was asked.
            return null;
        }
    }

    @Test
    public void aCachedImageAndABitmapArePrinted() throws Exception {
        PrintSpooler.JOBS.clear();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String url = server.root() + "files/a101.png";
        try (FileInputStream png = new FileInputStream(new File("stubs/server/data/files/a101.png"))) {
            new CacheMachine(activity.getCacheDir().getCanonicalPath(), url).put(png);
        }
        assertTrue(ImageHelper.printSupported());

        ImageHelper.printImage(activity, url);
        ImageHelper.printImage(activity, Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888));
        // Each entry holds the job name, whether an adapter was given, and the colour mode, where
        // 2 is PrintAttributes.COLOR_MODE_COLOR.
        assertEquals(List.of("Android Print true 2", "Android Print true 2"), PrintSpooler.JOBS);
    }
}
