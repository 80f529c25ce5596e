package ly.appt;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import ly.appt.home.AdData;
import ly.appt.home.MainActivity;
import stubs.adserver.AdServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (run by `mvn -Pstart test`, not a test): launches MainActivity under Robolectric the way
 * a phone starts it, with the ad server replacement on loopback, runs the main looper through the
 * splash, and writes a PNG of each screen it reaches under target/start/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	private static final File OUT = new File("target/start");

	@Test
	public void start() throws Exception {
		// The host plays no sound files: give the launch sound a length so that MediaPlayer.create works.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
		// A phone with a back camera, whose user has allowed the camera and storage.
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		AdServer server = AdServer.start("stubs/data");
		try {
			AdData.AD_SERVER_URL = server.baseUrl();
			Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
			Activity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
			write(main, "1-splash");

			Intent next = null;
			long end = System.currentTimeMillis() + 60000;
			while (System.currentTimeMillis() < end
					&& main.getFragmentManager().findFragmentByTag("PhotoListFragment") == null) {
				runFor(500);
				if (next == null) {
					next = shadowOf(main).getNextStartedActivity();
				}
			}
			runFor(2000);
			write(main, "2-home");
			if (next != null && next.getComponent() != null) {
				Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
				Activity started = Robolectric.buildActivity(type, next).setup().get();
				runFor(1000);
				write(started, "3-" + type.getSimpleName());
			}
		} finally {
			server.stop();
		}
	}

	/** Lets background tasks work while the main looper runs its clock on. */
	private static void runFor(long millis) throws InterruptedException {
		for (long t = 0; t < millis; t += 100) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
		}
	}

	private static void write(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		int width = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels;
		int height = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().heightPixels;
		root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		OUT.mkdirs();
		File file = new File(OUT, name + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + file);
	}
}
