/*
 * Checks that switching the ears off on EyesAndMouthView stops both drawing the ear marker and
 * moving it under a drag. Switching them back on lets the same drag move the ear by exactly the
 * finger's offset. Pixels are read by drawing the view into its own bitmap, and touches are sent
 * as a three-event gesture.
 */
package ly.appt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EyesAndMouthViewTest {

    /**
     * Sends down at from, then move and up both at from plus (dx, dy), so the whole offset comes
     * in one step. For example, from (250, 120) with (-20, 10) the move and up land at (230, 130).
     */
    private static void drag(EyesAndMouthView view, PointF from, float dx, float dy) {
        long now = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int action : actions) {
            float step = action == MotionEvent.ACTION_DOWN ? 0 : 1;
            // Down and event times are equal and the last argument is the meta state, so the
            // gesture has no length in time.
            MotionEvent event = MotionEvent.obtain(now, now, action, from.x + step * dx, from.y + step * dy, 0);
            view.dispatchTouchEvent(event);
            // Each event goes back to the pool once the view has handled it.
            event.recycle();
        }
    }

    /** The view's own pixel at the point (no photo is set, so only the markers draw). */
    private static int pixelAt(EyesAndMouthView view, PointF point) {
        // The bitmap takes the view's current size, so this only works after the view has been
        // laid out.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The cast truncates, so a point at 229.7 reads pixel column 229.
        return bitmap.getPixel((int) point.x, (int) point.y);
    }

    @Test
    public void disabledEarsAreHiddenAndCannotBeDragged() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EyesAndMouthView view = new EyesAndMouthView(activity);
        // A fixed 300 by 300 size, so the ear point lies inside a known drawn area.
        activity.setContentView(view, new ViewGroup.LayoutParams(300, 300));
        // Idling runs the pending layout, so width and height are no longer zero when pixels are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        PointF ear = view.getRightEarPoint();
        assertNotEquals(Color.TRANSPARENT, pixelAt(view, ear));

        view.setEarsEnabled(false);
        assertEquals(Color.TRANSPARENT, pixelAt(view, ear));
        // While the ears are off, a drag that starts on the ear must leave its point unchanged.
        drag(view, ear, -20, 10);
        assertEquals(ear, view.getRightEarPoint());

        view.setEarsEnabled(true);
        drag(view, ear, -20, 10);
        // Once the ears are on again, the same drag moves the ear to (x − 20, y + 10).
        assertEquals(new PointF(ear.x - 20, ear.y + 10), view.getRightEarPoint());
    }
}
