/*
 * Robolectric tests of the step where face markers are placed on a picked photo. One test feeds a
 * gallery pick into NewPhotoActivity and drags the left eye and mouth markers with synthetic
 * touches. It then presses Next and checks that the FaceVectors are rescaled from view pixels to
 * the 200-pixel bitmap square and that the effects screen follows. The other test saves the
 * activity's state and passes it through a Parcel. It then checks that a recreated activity gets
 * the same vectors back without asking for the gallery again.
 */
package ly.appt.newphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.artstudio.livemonstercamera.R;

import ly.appt.ALAppController;
import ly.appt.EyesAndMouthView;
import ly.appt.datamanager.DataManager;
import ly.appt.model.FaceVectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * NATIVE graphics gives real Bitmap and Canvas pixel work, which the shared picture helper and the
 * bitmap checks need.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EyesAndMouthFragmentTest {
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    @Before
    public void setUp() {
        // mainStoragePath is static, so each test points it at its own temporary folder; the rule
        // has already created the folder when setUp runs.
        DataManager.mainStoragePath = storage.getRoot().getPath();
        // With the flag set, setup() makes the activity start a gallery pick; the flag is static,
        // so tearDown clears it for later tests.
        ALAppController.shouldLaunchPhotoGallery = true;
    }

    @After
    public void tearDown() {
        ALAppController.shouldLaunchPhotoGallery = false;
    }

    /**
     * Each call sends one event whose down time and event time are both now; a gesture is built
     * from DOWN, MOVE and UP calls in order. The event is recycled because obtain takes it from a
     * shared pool.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Only direct children are searched; a missing loupe fails the test through the
     * AssertionError.
     */
    private static LoupeView loupeOf(ViewGroup view) {
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i) instanceof LoupeView) {
                return (LoupeView) view.getChildAt(i);
            }
        }
        throw new AssertionError("no loupe");
    }

    @Test
    public void draggedMarkersBecomeFaceVectorsAtTheBitmapsScaleAndNextOpensEffects() {
        NewPhotoActivity activity = Robolectric.buildActivity(NewPhotoActivity.class).setup().get();
        NewPhotoRoutesTest.pickFromGallery(activity,
                NewPhotoRoutesTest.picture(300, 200, Bitmap.CompressFormat.PNG));
        // Runs the posted decode and fragment work so the marker view exists and is laid out
        // before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        EyesAndMouthView view = (EyesAndMouthView) activity.findViewById(R.id.eyes_and_mouth_touch_view);
        assertTrue(ShadowLog.getLogsForTag("msg").stream()
                .anyMatch(l -> l.msg.equals("Mint session " + activity.getString(R.string.bugsence_id))));
        // The photo area: a square as wide as the screen.
        int side = activity.getResources().getDisplayMetrics().widthPixels;
        assertEquals(side, view.getWidth());
        assertEquals(side, view.getHeight());
        LoupeView loupe = loupeOf(view);

        PointF eye = view.getLeftEyePoint();
        // The grab lands at (+3, -2) from the marker, and the marker keeps that offset through the
        // drag: it ends at (83 - 3, 98 + 2) = (80, 100) in view pixels.
        touch(view, MotionEvent.ACTION_DOWN, eye.x + 3, eye.y - 2);
        touch(view, MotionEvent.ACTION_MOVE, 83, 98);
        // The loupe shows only while a drag is in progress, and it goes INVISIBLE rather than GONE
        // on UP.
        assertEquals(View.VISIBLE, loupe.getVisibility());
        touch(view, MotionEvent.ACTION_UP, 83, 98);
        assertEquals(View.INVISIBLE, loupe.getVisibility());
        PointF mouth = view.getMouthPoint();
        touch(view, MotionEvent.ACTION_DOWN, mouth.x, mouth.y);
        // The mouth is grabbed at its centre, so it lands exactly at (side / 2, 0.8 * side), which
        // is (100, 160) after scaling.
        touch(view, MotionEvent.ACTION_MOVE, side / 2f, side * 0.8f);
        touch(view, MotionEvent.ACTION_UP, side / 2f, side * 0.8f);
        // The right eye is left in place, and its view position is read before Next so it can be
        // compared after scaling.
        PointF rightEye = view.getRightEyePoint();

        activity.findViewById(R.id.btn_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        FaceVectors vectors = activity.getCurrentFaceVectors();
        // The 300x200 pick becomes a 200-pixel square drawn across side view pixels. With side
        // 480, for example, the eye's x of 80 becomes 80 * 200 / 480 ≈ 33.3.
        float toBitmap = 200f / side;
        assertEquals(80 * toBitmap, vectors.leftEyeX, 0.01);
        assertEquals(100 * toBitmap, vectors.leftEyeY, 0.01);
        assertEquals(100f, vectors.mouthX, 0.01);
        assertEquals(160f, vectors.mouthY, 0.01);
        assertEquals(rightEye.x * toBitmap, vectors.rightEyeX, 0.01);
        assertTrue(activity.getFragmentManager().findFragmentById(android.R.id.content) instanceof EffectsFragment);
        // The effects screen takes taps once the renderer shows the photo.
        NewPhotoRoutesTest.assertTouchable(activity);
    }

    @Test
    public void faceVectorsComeBackAfterTheActivityIsRecreatedFromParcelledState() {
        ActivityController<NewPhotoActivity> controller = Robolectric.buildActivity(NewPhotoActivity.class).setup();
        // Takes the gallery pick that setup started off the first activity's queue.
        shadowOf(controller.get()).getNextStartedActivityForResult();
        // The assertions below tie the first point to the left eye, the second point's y to
        // leftEarY and the fifth point's y to mouthY.
        controller.get().setCurrentFaceVectors(new FaceVectors(new PointF(1, 2), new PointF(3, 4),
                new PointF(5, 6), new PointF(7, 8), new PointF(9, 10)));
        Bundle saved = new Bundle();
        // State is saved after pause and stop, the order the framework uses when it saves state.
        controller.pause().stop().saveInstanceState(saved);

        // The system keeps the saved state as a parcel.
        Parcel parcel = Parcel.obtain();
        saved.writeToParcel(parcel, 0);
        // The parcel must be rewound before it is read; the write leaves its position at the end.
        parcel.setDataPosition(0);
        // The test's class loader lets the Bundle find the app's own Parcelable classes while
        // reading.
        Bundle restored = parcel.readBundle(getClass().getClassLoader());
        parcel.recycle();
        NewPhotoActivity recreated = Robolectric.buildActivity(NewPhotoActivity.class).setup(restored).get();
        // The gallery that the first one asked is not asked again.
        assertNull(shadowOf(recreated).getNextStartedActivityForResult());

        FaceVectors vectors = recreated.getCurrentFaceVectors();
        // A delta of zero requires each value to come back exactly as set.
        assertEquals(1f, vectors.leftEyeX, 0);
        assertEquals(4f, vectors.leftEarY, 0);
        assertEquals(10f, vectors.mouthY, 0);
    }
}
