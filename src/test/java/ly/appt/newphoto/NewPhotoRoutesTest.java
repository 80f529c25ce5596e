/*
 * Robolectric tests of three routes into the eyes-and-mouth screen: a gallery pick, the in-app
 * camera, and the device's camera app. Each route must end on EyesAndMouthFragment with a square
 * bitmap whose side is the picture's shorter side. The test pictures are red on top and blue
 * below, so pixel checks show how the image was turned. JpegCamera feeds chosen bytes to the
 * capture callback. The tests also cover what BACK does, a capture that cannot be decoded, and the
 * activity being recreated while the camera app is open. The static helpers here are also used by
 * EyesAndMouthFragmentTest.
 */
package ly.appt.newphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.WindowManager;

import com.artstudio.livemonstercamera.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import ly.appt.ALAppController;
import ly.appt.datamanager.DataManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The three ways a new photo reaches the eyes-and-mouth screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewPhotoRoutesTest {
    /**
     * Each test gets a fresh directory, which is deleted after the test.
     */
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    /**
     * Its package-manager and permission shadows declare camera hardware, camera apps and granted
     * permissions.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** A camera whose shutter delivers the JPEG set here. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * Static because Robolectric creates the shadow instances itself; each capture test sets
         * it before pressing the shutter button.
         */
        static byte[] jpeg;

        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                Camera.PictureCallback jpegCallback) {
            // The shutter and raw callbacks are skipped, and the JPEG callback runs at once with a
            // null Camera, so the capture result arrives inside performClick.
            jpegCallback.onPictureTaken(jpeg, null);
        }
    }

    @Before
    public void setUp() {
        // ShadowCamera's camera list is static, so each test starts with no cameras unless
        // cameraScreen adds some; the device-camera test depends on there being none.
        ShadowCamera.clearCameraInfo();
        DataManager.mainStoragePath = storage.getRoot().getPath();
    }

    @After
    public void tearDown() {
        // Only the gallery test sets this static flag; clearing it keeps it from leaking into
        // later tests.
        ALAppController.shouldLaunchPhotoGallery = false;
    }

    /** Top half red, bottom half blue. */
    static byte[] picture(int w, int h, Bitmap.CompressFormat format) {
        // The bitmap is filled blue and then red over rows 0 to h/2; for 400x300 that makes rows
        // 0–149 red. Quality 95 affects only JPEG output.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLUE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        canvas.drawRect(0, 0, w, h / 2f, red);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(format, 95, out);
        return out.toByteArray();
    }

    static void assertColor(int expected, int pixel) {
        // Only the red and blue channels are compared, each within 39, so JPEG and scaling
        // artefacts pass; green and alpha are not checked. The failure message gives the pixel in
        // hex.
        assertTrue(Integer.toHexString(pixel), Math.abs(Color.red(expected) - Color.red(pixel)) < 40
                && Math.abs(Color.blue(expected) - Color.blue(pixel)) < 40);
    }

    /** The picker's result for a picked image, as NewPhotoActivity asked for it. */
    static void pickFromGallery(NewPhotoActivity activity, byte[] image) {
        // The pick has to be the next pending request. The result is delivered against that same
        // intent so its request code matches. The registered stream can be read only once.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        Uri uri = Uri.parse("content://media/external/images/media/7");
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(image));
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Bitmap shownSquare(NewPhotoActivity activity, int side) {
        // Idles first so the decode and the fragment switch finish before the screen and bitmap
        // are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getFragmentManager().findFragmentById(android.R.id.content) instanceof EyesAndMouthFragment);
        Bitmap bitmap = activity.getCurrentBitmap();
        assertEquals(side, bitmap.getWidth());
        assertEquals(side, bitmap.getHeight());
        return bitmap;
    }

    @Test
    public void galleryImageReachesEyesAndMouthAsSquare() {
        ALAppController.shouldLaunchPhotoGallery = true;
        NewPhotoActivity activity = Robolectric.buildActivity(NewPhotoActivity.class).setup().get();

        pickFromGallery(activity, picture(300, 200, Bitmap.CompressFormat.PNG));

        // The 300x200 picture keeps its full height in the 200-pixel square, so y = 20 stays red
        // and y = 180 stays blue.
        Bitmap bitmap = shownSquare(activity, 200);
        assertColor(Color.RED, bitmap.getPixel(100, 20));
        assertColor(Color.BLUE, bitmap.getPixel(100, 180));

        // This route keeps no camera screen to return to: BACK leaves, as the back key does.
        activity.findViewById(R.id.btn_back).performClick();
        assertTrue(activity.isFinishing());
    }

    /** The in-app camera screen with a camera of each facing given, allowed to use them. */
    private NewPhotoActivity cameraScreen(int... facings) {
        // Camera ids follow the argument order from 0. Permissions are granted before setup so no
        // request is made, and the 600 ms idle runs the work the activity posts with a delay.
        for (int id = 0; id < facings.length; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facings[id];
            ShadowCamera.addCameraInfo(id, info);
        }
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        NewPhotoActivity activity = Robolectric.buildActivity(NewPhotoActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return activity;
    }

    static void assertTouchable(Activity activity) {
        // The window must not carry FLAG_NOT_TOUCHABLE; any set bit makes the masked value
        // non-zero.
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    @Test
    @Config(shadows = JpegCamera.class)
    public void frontCameraPictureReachesEyesAndMouthTurned() {
        NewPhotoActivity activity = cameraScreen(Camera.CameraInfo.CAMERA_FACING_BACK,
                Camera.CameraInfo.CAMERA_FACING_FRONT);
        // Id 0 faces back and id 1 faces front, so opening id 1 shows that the front camera is
        // chosen when one exists.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(ShadowLog.getLogsForTag("msg").stream()
                .anyMatch(l -> l.msg.equals("Mint session " + app.getString(R.string.bugsence_id))));

        JpegCamera.jpeg = picture(400, 300, Bitmap.CompressFormat.JPEG);
        // The JpegCamera shadow hands the bytes over during this click.
        activity.findViewById(R.id.btn_photo_capture).performClick();

        // Front camera: turned by 270 degrees, the top (red) half now on the left.
        Bitmap bitmap = shownSquare(activity, 300);
        // After the turn, the 400x300 picture is 300 wide and 400 high, so the square side is 300;
        // the red half is on the left (x = 20) and the blue half on the right (x = 280).
        assertColor(Color.RED, bitmap.getPixel(20, 150));
        assertColor(Color.BLUE, bitmap.getPixel(280, 150));

        // BACK returns to the camera screen, which takes taps again.
        activity.getFragmentManager().findFragmentById(android.R.id.content).getView()
                .findViewById(R.id.btn_back).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getFragmentManager().findFragmentById(android.R.id.content) instanceof CameraFragment);
        assertTouchable(activity);

        // Its Gallery button: a pick whose provider gives no orientation stays as it is.
        activity.findViewById(R.id.btn_gallery).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // A plain file URI from a 200x200 PNG gives no orientation, so the picture must come out
        // unturned: red stays on top.
        Uri uri = Uri.parse("file:///sdcard/Pictures/pick.png");
        shadowOf(activity.getContentResolver()).registerInputStream(uri,
                new ByteArrayInputStream(picture(200, 200, Bitmap.CompressFormat.PNG)));
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        Bitmap picked = shownSquare(activity, 200);
        assertColor(Color.RED, picked.getPixel(100, 20));
        // The corner pixel must be fully opaque.
        assertEquals(0xff, Color.alpha(picked.getPixel(0, 0)));
    }

    @Test
    @Config(shadows = JpegCamera.class)
    public void captureThatGivesNoPictureAsksForAnotherOnATouchableCameraScreen() {
        NewPhotoActivity activity = cameraScreen(Camera.CameraInfo.CAMERA_FACING_BACK);
        // Three bytes that are no image make the decode fail, which must lead to the retake toast
        // and leave the camera screen usable.
        JpegCamera.jpeg = new byte[] {1, 2, 3};
        activity.findViewById(R.id.btn_photo_capture).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Please retake photo", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.getFragmentManager().findFragmentById(android.R.id.content) instanceof CameraFragment);
        assertTouchable(activity);
    }

    @Test
    public void deviceCameraFileReachesEyesAndMouthTurnedByExif() throws Exception {
        // No camera for the in-app preview: the device's camera app is asked, once allowed.
        ComponentName cameraApp = new ComponentName("com.example.camera", "com.example.camera.Capture");
        // An activity with an ACTION_IMAGE_CAPTURE filter plus CATEGORY_DEFAULT is needed for the
        // implicit capture intent to resolve.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(cameraApp);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(cameraApp, filter);
        ActivityController<NewPhotoActivity> controller = Robolectric.buildActivity(NewPhotoActivity.class).setup();
        NewPhotoActivity activity = controller.get();
        // Only the permission request has started so far.
        assertEquals(NewPhotoActivity.APPTLY_PERMISSIONS_REQUEST,
                shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        shadowOf(app).grantPermissions(permissions);
        // The shadow application grants first so permission checks pass, and then the activity
        // gets the callback a real request would send.
        activity.onRequestPermissionsResult(NewPhotoActivity.APPTLY_PERMISSIONS_REQUEST, permissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output URI for the camera app comes from the app's FileProvider authority.
        assertEquals("com.artstudio.livemonstercamera.fileprovider", output.getAuthority());

        // Made anew while the camera app works: nothing is asked again, and the capture comes back.
        controller.recreate();
        activity = controller.get();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // The camera app writes a landscape JPEG to the file and tags it as turned by 90 degrees.
        File file = new File(activity.mCurrentPhotoPath);
        Files.write(file.toPath(), picture(400, 300, Bitmap.CompressFormat.JPEG));
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // The result carries no data because the picture is in the output file.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);

        Bitmap bitmap = shownSquare(activity, 300);
        // A 90-degree turn moves the red top half to the right, so x = 280 is red and x = 20 is
        // blue, in a 300-pixel square.
        assertColor(Color.RED, bitmap.getPixel(280, 150));
        assertColor(Color.BLUE, bitmap.getPixel(20, 150));
        // The capture file is deleted once it has been read.
        assertFalse(file.exists());
    }
}
