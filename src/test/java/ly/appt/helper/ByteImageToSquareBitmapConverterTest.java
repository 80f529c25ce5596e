/*
 * Tests ByteImageToSquareBitmapConverter on PNGs drawn on the fly: centre square cropping with the
 * 1024 cap, clockwise rotation, full stream reading, and null for bytes that are no image. Native
 * graphics mode gives real pixel colours to draw and read back.
 */
package ly.appt.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ByteImageToSquareBitmapConverterTest {

    /** A PNG in three bands (red, green, blue) across its long side, the middle band half of it. */
    private static byte[] bands(int w, int h) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.GREEN);
        Paint paint = new Paint();
        boolean wide = w > h;
        // Each outer band is a quarter of the long side, which leaves the middle half green. For
        // 2400×1200, red spans 0–600 and blue 1800–2400, so the centre square 600–1800 is all
        // green. For 200×400, the centre rows 100–300 are likewise all green.
        int band = Math.max(w, h) / 4;
        paint.setColor(Color.RED);
        canvas.drawRect(0, 0, wide ? band : w, wide ? h : band, paint);
        paint.setColor(Color.BLUE);
        canvas.drawRect(wide ? w - band : 0, wide ? 0 : h - band, w, h, paint);
        return png(bitmap);
    }

    private static byte[] png(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static void assertCornersAre(int color, Bitmap bitmap) {
        // Corners are sampled 4 pixels in, using the width for both axes since the result is
        // square, so pixels at band boundaries that scaling can blend are not tested.
        int far = bitmap.getWidth() - 5;
        int[][] corners = {{4, 4}, {far, 4}, {4, far}, {far, far}};
        for (int[] c : corners) {
            // Compared as hex strings so that a failure shows readable ARGB values.
            assertEquals("pixel " + c[0] + "," + c[1], Integer.toHexString(color),
                    Integer.toHexString(bitmap.getPixel(c[0], c[1])));
        }
    }

    @Test
    public void keepsTheCentreSquareOfWideAndTallPicturesScaledDownTo1024() {
        // The 1200-pixel centre square of 2400×1200 is scaled down to 1024.
        Bitmap wide = ByteImageToSquareBitmapConverter.scaleAndCropBytes(bands(2400, 1200));
        assertEquals(1024, wide.getWidth());
        assertEquals(1024, wide.getHeight());
        assertCornersAre(Color.GREEN, wide);

        // Smaller than the working size: cropped, never enlarged.
        Bitmap tall = ByteImageToSquareBitmapConverter.scaleAndCropBytes(bands(200, 400));
        assertEquals(200, tall.getWidth());
        assertEquals(200, tall.getHeight());
        assertCornersAre(Color.GREEN, tall);
    }

    @Test
    public void turnsTheSquareClockwiseByTheDegreesGiven() {
        // 200×300 with a red top half. Its centre square spans rows 50–250: red down to row 150,
        // blue below.
        Bitmap bitmap = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLUE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        canvas.drawRect(0, 0, 200, 150, red);

        Bitmap turned = ByteImageToSquareBitmapConverter.scaleCropAndRotateBytes(90, png(bitmap));
        assertEquals(200, turned.getWidth());
        assertEquals(200, turned.getHeight());
        // The top (red) half now lies on the right.
        assertEquals(Color.RED, turned.getPixel(190, 100));
        assertEquals(Color.BLUE, turned.getPixel(10, 100));
    }

    @Test
    public void readsEveryByteAndBytesThatAreNoImageGiveNull() {
        // A fixed seed makes the random bytes repeat between runs.
        byte[] text = new byte[40000];
        new Random(5).nextBytes(text);
        byte[] read = ByteImageToSquareBitmapConverter.readBytesFromInputStream(new ByteArrayInputStream(text));
        assertArrayEquals(text, read);

        // Random bytes decode to no bitmap, and both methods return null instead of throwing.
        assertNull(ByteImageToSquareBitmapConverter.scaleAndCropBytes(read));
        assertNull(ByteImageToSquareBitmapConverter.scaleCropAndRotateBytes(270, read));
    }
}
