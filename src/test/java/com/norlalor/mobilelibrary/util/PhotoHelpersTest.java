/*
 * Walks one picture through the steps a host takes before an upload. FileHelper.localize copies
 * raw bytes and then a file Uri, Sanselan writes EXIF tags, and ImageHelper.sanitizeExif cleans
 * them. A thumbnail is then made from the cleaned file and rotate and flip matrices are applied to
 * it. The picture is red on its left half and blue on its right, so colour samples near the edges
 * show where a transform moved it. openOn counts the process's descriptors on a file, letting the
 * test check that localize and getThumbnailFromURI close what they open.
 */
package com.norlalor.mobilelibrary.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;

import com.calveria.testing.AppTest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.apache.sanselan.Sanselan;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.constants.TiffConstants;
import org.apache.sanselan.formats.tiff.constants.TiffFieldTypeConstants;
import org.apache.sanselan.formats.tiff.write.TiffOutputDirectory;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/** What a caller does with a picture before sending it: keep a copy, clean its EXIF, thumbnail, rotate, flip. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoHelpersTest extends AppTest {

    @Test
    public void aPictureIsLocalizedSanitizedThumbnailedRotatedAndFlipped() throws Exception {
        // A camera's picture: red left half, blue right half, with a device's EXIF tags.
        Bitmap picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        Canvas canvas = new Canvas(picture);
        // The clip limits drawColor to x 200–400, leaving x 0–199 red.
        canvas.clipRect(200, 0, 400, 300);
        canvas.drawColor(Color.BLUE);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        File taken = FileHelper.localize(app, jpeg.toByteArray());
        TiffOutputSet tags = new TiffOutputSet();
        TiffOutputDirectory root = tags.getOrCreateRootDirectory();
        // Orientation 6, the EXIF value for a picture that must be turned 90° clockwise to
        // display; the cleaned file must no longer carry it.
        root.add(TiffOutputField.create(TiffConstants.EXIF_TAG_ORIENTATION, tags.byteOrder, 6));
        // The NUL ends the ASCII value as EXIF requires, and the count passed is the byte length
        // including it.
        byte[] software = "Camera 1.0\0".getBytes("ISO-8859-1");
        root.add(new TiffOutputField(TiffConstants.EXIF_TAG_SOFTWARE, TiffFieldTypeConstants.FIELD_TYPE_ASCII, software.length, software));
        File tagged = new File(app.getCacheDir(), "tagged.jpg");
        try (OutputStream out = new FileOutputStream(tagged)) {
            // Rewrites only the EXIF segment, leaving the image data as encoded, into a separate
            // file.
            new ExifRewriter().updateExifMetadataLossless(taken, out, tags);
        }

        Uri copy = FileHelper.localize(app, Uri.fromFile(tagged));
        // No descriptor is left on the tagged file, so localize closed its input.
        assertEquals(0, openOn(tagged));
        // The copy lands under the app's files directory and is byte-identical, so localize copies
        // rather than re-encodes.
        assertTrue(copy.getPath().startsWith(app.getFilesDir().getPath()));
        assertArrayEquals(Files.readAllBytes(tagged.toPath()), Files.readAllBytes(new File(copy.getPath()).toPath()));

        TiffOutputSet exif = ((JpegImageMetadata) Sanselan.getMetadata(new File(copy.getPath()))).getExif().getOutputSet();
        ImageHelper.initializeImageHelperConstants(app); // as the app does at its start
        ImageHelper.sanitizeExif(exif);
        File clean = new File(app.getCacheDir(), "clean.jpg");
        try (OutputStream out = new FileOutputStream(clean)) {
            new ExifRewriter().updateExifMetadataLossless(new File(copy.getPath()), out, exif);
        }
        JpegImageMetadata cleaned = (JpegImageMetadata) Sanselan.getMetadata(clean);
        assertNull(cleaned.findEXIFValue(TiffConstants.EXIF_TAG_ORIENTATION));
        // trim() allows for padding or a terminator in the stored value.
        assertEquals(ImageHelper.properName, cleaned.findEXIFValue(TiffConstants.EXIF_TAG_SOFTWARE).getStringValue().trim());
        // The expected Software text is read from properName after initializeImageHelperConstants,
        // so the test holds for whatever name comes before this suffix.
        assertTrue(ImageHelper.properName, ImageHelper.properName.endsWith(" For Android 1.0"));

        Bitmap thumb = ImageHelper.getThumbnailFromURI(app.getContentResolver(), Uri.fromFile(clean), 100);
        // A 400×300 picture thumbnailed to at most 100 wide must keep its 4:3 shape, for example
        // 100×75.
        assertTrue(thumb.getWidth() <= 100 && thumb.getWidth() * 3 == thumb.getHeight() * 4);
        assertEquals(0, openOn(clean));
        int w = thumb.getWidth(), h = thumb.getHeight();
        Bitmap rotated = Bitmap.createBitmap(thumb, 0, 0, w, h, ImageHelper.rotate(new Matrix(), 90), true);
        assertEquals(h, rotated.getWidth());
        // A 90° turn moves the red left half to the top. For a 100×75 thumbnail the samples are
        // (37, 2), which must be red, and (37, 97), which must not be.
        assertTrue(isRed(rotated.getPixel(h / 2, 2)) && !isRed(rotated.getPixel(h / 2, w - 3)));
        Bitmap flipped = Bitmap.createBitmap(thumb, 0, 0, w, h, ImageHelper.flip(new Matrix()), true);
        // flip mirrors left to right, so blue is now near x 2 and red near x w−3.
        assertTrue(!isRed(flipped.getPixel(2, h / 2)) && isRed(flipped.getPixel(w - 3, h / 2)));

        Uri temp = ImageHelper.getTempURI(app);
        // The temporary Uri is under the app's external cache folder pendingUpload, and the file
        // already exists when it is returned.
        assertTrue(temp.getPath().contains("Android/data/" + app.getPackageName() + "/cache/pendingUpload"));
        assertTrue(new File(temp.getPath()).exists());
    }

    /** How many of this process's open files are the given file (Linux's /proc/self/fd). */
    private static long openOn(File file) throws Exception {
        // Canonical because /proc/self/fd links hold resolved paths; a directory reached through a
        // symlink would otherwise never match.
        Path path = file.getCanonicalFile().toPath();
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(path);
                } catch (Exception e) {
                    return false; // closed meanwhile
                }
            }).count();
        }
    }

    private static boolean isRed(int pixel) {
        // Loose thresholds, because JPEG compression shifts pure red.
        return Color.red(pixel) > 200 && Color.blue(pixel) < 60;
    }
}
