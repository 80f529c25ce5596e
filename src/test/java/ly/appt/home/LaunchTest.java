/*
 * Drives MainActivity's launch under Robolectric against an AdServer serving stubs/data, and
 * checks what a launch leaves behind: extracted assets, stored ad and configuration data, a daily
 * reminder alarm, an enabled boot receiver and the next screen started. idleUntil alternates
 * advancing the main looper's simulated clock with short real sleeps, so background threads and
 * the main-thread work they post can both finish; ReminderTest reuses it. Each test gets a freshly
 * started server, and its base URL is written into AdData.AD_SERVER_URL before any activity is
 * built, so launches fetch from it.
 */
package ly.appt.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import ly.appt.datamanager.DataManager;
import ly.appt.datamanager.StorageHelper;
import ly.appt.newphoto.NewPhotoActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private AdServer server;

    @Before
    public void startAdServer() throws Exception {
        // Serves the files under stubs/data; its base URL then replaces the static
        // AdData.AD_SERVER_URL that the launch fetches from.
        server = AdServer.start("stubs/data");
        AdData.AD_SERVER_URL = server.baseUrl();
        // The launch sound: a player that knows the placeholder sound.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(300, 0));
    }

    @After
    public void stopAdServer() {
        // Paired with startAdServer so every test runs against its own server.
        server.stop();
    }

    /** Runs the main looper in simulated time while the real background threads work. */
    static void idleUntil(Callable<Boolean> condition) throws Exception {
        // The limit is 30 seconds of real, wall-clock time rather than simulated time, so a
        // condition that never holds ends in a "timed out" failure instead of a hang.
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Each round moves the simulated clock 100 ms and runs whatever came due, such as
            // delayed posts; the 10 ms real sleep then lets background threads progress. For
            // example, a post delayed 3 seconds runs after about 30 rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    /** Whether every entry of assets.zip is extracted. */
    private static boolean assetsExtracted() throws Exception {
        // The archive is read from the source tree, relative to the test's working directory, and
        // each entry name is checked as a path under DataManager.getBlazarPath(); directory
        // entries count too, since File.exists holds for directories.
        try (ZipFile zip = new ZipFile("src/main/assets/assets.zip")) {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                if (!new File(DataManager.getBlazarPath(), e.nextElement().getName()).exists()) {
                    // Stops at the first missing entry; an archive with no entries gives true.
                    return false;
                }
            }
        }
        return true;
    }

    @Test
    public void launchExtractsAssetsStoresAdDataSchedulesTheReminderAndLeavesTheSplash() throws Exception {
        // setup() takes the activity through create, start and resume; the launch work then runs
        // in the background, and the wait ends once a fragment tagged PhotoListFragment has been
        // added.
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return activity.getFragmentManager().findFragmentByTag("PhotoListFragment") != null;
            }
        });

        // Every entry of assets.zip is extracted, and the progress reached its end.
        assertTrue(assetsExtracted());
        // The static finished flag and a progress value of 100 are both required, so a copy that
        // stopped part way fails here.
        assertTrue(StorageHelper.getFinishedCopying());
        assertEquals(100, StorageHelper.getProgress());

        // The ad data (without this app) and, on the first run, the configuration are stored.
        String ads = new DatabaseHandler(activity).getAllResponses().get(0);
        // The served data lists monsterapp1, while the stored copy must not name this app's own
        // package: the launch filters it out before storing.
        assertTrue(ads.contains("com.example.monsterapp1"));
        assertFalse(ads.contains(activity.getPackageName()));
        // The more-apps links kept in AdData come from the same served data and are filtered the
        // same way.
        assertTrue(AdData.data_more_app_link.contains("com.example.monsterapp7"));
        assertFalse(AdData.data_more_app_link.contains(activity.getPackageName()));
        // Only the time_rollout key is looked for, one of the configuration fields parsed in
        // ReminderRulesTest.
        assertTrue(new DefaultConfigDatabaseHandler(activity).getAllResponses().get(0).contains("time_rollout"));

        // The reminder alarm is scheduled daily, and the boot receiver enabled.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        // Exactly one alarm, repeating every day, whose PendingIntent targets ReminderReceiver.
        assertEquals(1, scheduled.size());
        assertEquals(AlarmManager.INTERVAL_DAY, scheduled.get(0).interval);
        assertEquals(ReminderReceiver.class.getName(),
                shadowOf(scheduled.get(0).operation).getSavedIntent().getComponent().getClassName());
        // BootReceiver is switched on at run time; ReminderTest shows it schedules the reminder
        // again after a boot.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, activity.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(activity, BootReceiver.class)));

        // With no creation yet, the new-photo screen is started over the home list.
        Intent started = shadowOf(activity).getNextStartedActivity();
        // getNextStartedActivity pops the oldest recorded start, so the first activity started
        // must be NewPhotoActivity.
        assertNotNull(started);
        assertEquals(NewPhotoActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void aFailedExtractionIsTriedAgainOnTheNextStart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A start whose assets hold no assets.zip: the copy and the unpack fail.
        DataManager.initialize(new ContextWrapper(app) {
            @Override
            public AssetManager getAssets() {
                return Resources.getSystem().getAssets();
            }
        });
        // False means at least one entry is missing after the failed start.
        assertFalse(assetsExtracted());

        // A second initialize with the real context must not treat the failed start as done; it
        // extracts every entry.
        DataManager.initialize(app);
        assertTrue(assetsExtracted());
    }

    @Test
    public void leavingDuringTheSplashEndsItsLaunchQuietly() throws Exception {
        // Sets the static flag to not finished, so this launch starts from an unfinished copy and
        // runs its background task.
        StorageHelper.setFinishedCopying(false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Waits for the background task to log doInBackground under the tag msg; the 200 ms real
        // sleep gives that work time to end.
        idleUntil(() -> ShadowLog.getLogsForTag("msg").stream().anyMatch(l -> l.msg.equals("doInBackground")));
        Thread.sleep(200);
        // The extraction is done; the splash waits its three seconds, and the user leaves.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Leaving runs pause, stop and destroy in order; the 5 s of simulated time that follow
        // take the clock well past the splash delay.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));

        // The ad table is still empty: once the activity was destroyed, the launch ended without
        // storing ad data.
        assertTrue(new DatabaseHandler(RuntimeEnvironment.getApplication()).getAllResponses().isEmpty());
    }
}
