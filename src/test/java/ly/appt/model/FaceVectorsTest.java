/*
 * Checks that FaceVectors.scale multiplies every coordinate of the five points by one factor, 3.2
 * for the arguments 320 and 1024, so (10, 20) becomes (32, 64) and (90, 100) becomes (288, 320).
 */
package ly.appt.model;

import static org.junit.Assert.assertArrayEquals;

import android.graphics.PointF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FaceVectorsTest {

    @Test
    public void scaleMovesEveryPointFromTheViewsHeightToTheBitmaps() {
        FaceVectors vectors = new FaceVectors(new PointF(10, 20), new PointF(30, 40),
                new PointF(50, 60), new PointF(70, 80), new PointF(90, 100));

        vectors.scale(320, 1024);

        float[] expected = {32, 64, 96, 128, 160, 192, 224, 256, 288, 320};
        float[] actual = {vectors.leftEyeX, vectors.leftEyeY, vectors.leftEarX, vectors.leftEarY,
                vectors.rightEyeX, vectors.rightEyeY, vectors.rightEarX, vectors.rightEarY,
                vectors.mouthX, vectors.mouthY};
        // The 0.001 tolerance absorbs float rounding when multiplying by 3.2.
        assertArrayEquals(expected, actual, 0.001f);
    }
}
