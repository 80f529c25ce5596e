package ly.appt.home;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import ly.appt.datamanager.DataManager;
import ly.appt.datamanager.StorageHelper;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubs.adserver.AdServer;

/**
 * Runs the ad server replacement for a test and launches the app the way a phone does: saved
 * creations on the storage, then MainActivity through the splash to the home list.
 */
public class HomeLauncher extends ExternalResource {
    private AdServer server;
    public ActivityController<MainActivity> controller;

    @Override
    protected void before() throws Throwable {
        server = AdServer.start("stubs/data");
        AdData.AD_SERVER_URL = server.baseUrl();
    }

    @Override
    protected void after() {
        server.stop();
    }

    /** Saves a creation folder (with its thumbnail fats.png) for each name, then launches. */
    public MainActivity launch(String... creations) throws Exception {
        File images = new File(Environment.getExternalStorageDirectory(), "images");
        for (String name : creations) {
            File dir = new File(images, name);
            dir.mkdirs();
            Files.copy(new File("src/main/res/drawable/home_gallery.png").toPath(), new File(dir, "fats.png").toPath());
        }
        // A new process: no copy finished yet, the storage of this device, the chooser showing.
        StorageHelper.setFinishedCopying(false);
        DataManager.mainStoragePath = Environment.getExternalStorageDirectory().toString();
        MainActivity.isPhotoListShown = false;

        controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity activity = controller.get();
        final int rows = creations.length + 1;
        waitFor(() -> {
            PhotoListFragment list = (PhotoListFragment) activity.getFragmentManager().findFragmentByTag("PhotoListFragment");
            return list != null && list.mAdapter != null && list.mAdapter.getCount() == rows;
        });
        return activity;
    }

    /** Runs the main looper (and its delays) while background tasks work, until done holds. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }
}
