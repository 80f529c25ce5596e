/*
 * Exercises the reminder end to end under Robolectric. A ReminderReceiver broadcast reads the
 * stored ad inventory and the latest configuration, posts a notification for an app that is not
 * installed, counts it per day in preferences and schedules the next alarm; BootReceiver schedules
 * the reminder again. Each test runs against its own AdServer serving stubs/data, whose ads.json
 * is also read directly to fill the database. Notification work happens off the main thread, so
 * LaunchTest.idleUntil is used to wait for it.
 */
package ly.appt.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import stubs.adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private AdServer server;

    @Before
    public void startAdServer() throws Exception {
        server = AdServer.start("stubs/data");
    }

    @After
    public void stopAdServer() {
        server.stop();
    }

    private List<ShadowAlarmManager.ScheduledAlarm> scheduledAlarms() {
        // Alarms as recorded by the shadow of this context's AlarmManager.
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    @Test
    public void reminderPostsAnAppThatIsNotInstalledCountsItAndSchedulesTheNextOne() throws Exception {
        // The stored inventory, as the server gave it; only Vampire Cam is not installed.
        new DatabaseHandler(context).addResponse(new String(Files.readAllBytes(Paths.get("stubs/data/ads.json")),
                StandardCharsets.UTF_8).replace("{base}", server.baseUrl()));
        // Installs monsterapp1 through monsterapp8 except monsterapp5, leaving a single candidate
        // for the notification.
        for (int i = 1; i <= 8; i++) {
            if (i != 5) {
                PackageInfo info = new PackageInfo();
                info.packageName = "com.example.monsterapp" + i;
                info.applicationInfo = new ApplicationInfo();
                info.applicationInfo.packageName = info.packageName;
                shadowOf(context.getPackageManager()).installPackage(info);
            }
        }
        // The latest configuration counts: two a day, at 13 and 20.
        DefaultConfigDatabaseHandler configDB = new DefaultConfigDatabaseHandler(context);
        // The earlier row would disable the service; the later one enables it with a daily total
        // of 2 and hours 13 and 20.
        configDB.addResponse("{\"is_service_enabled\": \"false\", \"total_in_day\": \"1\", \"time_rollout\": [\"9\"]}");
        configDB.addResponse("{\"is_service_enabled\": \"true\", \"total_in_day\": \"2\", \"time_rollout\": [\"13\", \"20\"]}");

        // As the alarm delivers it: the notification is built off the main thread.
        context.sendBroadcast(new Intent(context, ReminderReceiver.class));
        ShadowNotificationManager notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        // The notification is posted under the id GrowHelper.ALARM_TYPE_RTC; the wait polls for it
        // while advancing the main looper.
        LaunchTest.idleUntil(() -> notifications.getNotification(GrowHelper.ALARM_TYPE_RTC) != null);
        Notification notification = notifications.getNotification(GrowHelper.ALARM_TYPE_RTC);
        assertEquals("Vampire Cam", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Tapping the notification opens the store entry of the drawn package through a market:
        // URI.
        assertEquals("market://details?id=com.example.monsterapp5",
                shadowOf(notification.contentIntent).getSavedIntent().getDataString());

        // The daily counter lives in the AdData.MY_PREFS_NAME preferences under totalSentToday
        // followed by today's date as dd-MM-yyyy; one send makes it 1.
        String today = new SimpleDateFormat("dd-MM-yyyy").format(new Date());
        assertEquals(1, context.getSharedPreferences(AdData.MY_PREFS_NAME, Context.MODE_PRIVATE)
                .getInt("totalSentToday" + today, 0));

        // One of two sent today: the next one comes at the first rollout hour, today while it is
        // still ahead, else tomorrow.
        List<ShadowAlarmManager.ScheduledAlarm> alarms = scheduledAlarms();
        assertEquals(1, alarms.size());
        // The next alarm repeats every half hour.
        assertEquals(AlarmManager.INTERVAL_HALF_HOUR, alarms.get(0).interval);
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(alarms.get(0).triggerAtTime);
        Calendar expected = Calendar.getInstance();
        // At 10:30, for example, the alarm is due today at 13:00; at 13:00 or later the hour is no
        // longer ahead, so it is due tomorrow at 13:00.
        if (expected.get(Calendar.HOUR_OF_DAY) >= 13) {
            expected.add(Calendar.DAY_OF_MONTH, 1);
        }
        assertEquals(expected.get(Calendar.DAY_OF_YEAR), next.get(Calendar.DAY_OF_YEAR));
        // Also rules out a trigger time already in the past.
        assertTrue(next.getTimeInMillis() > System.currentTimeMillis());
        assertEquals(13, next.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, next.get(Calendar.MINUTE));
    }

    @Test
    public void bootSchedulesTheReminderAgainInAnHour() {
        long before = System.currentTimeMillis();
        // Called directly rather than broadcast, so the receiver runs on this thread before the
        // checks.
        new BootReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));

        List<ShadowAlarmManager.ScheduledAlarm> alarms = scheduledAlarms();
        assertEquals(1, alarms.size());
        assertEquals(ReminderReceiver.class.getName(),
                shadowOf(alarms.get(0).operation).getSavedIntent().getComponent().getClassName());
        // At minute AdData.MINUTE of the next hour.
        long trigger = alarms.get(0).triggerAtTime;
        // The trigger falls between the call and one hour plus a minute after it: were
        // AdData.MINUTE 5, a boot at 10:42 would give 11:05.
        assertTrue(trigger > before && trigger <= System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR + 60000);
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(trigger);
        assertEquals(AdData.MINUTE, next.get(Calendar.MINUTE));
    }
}
