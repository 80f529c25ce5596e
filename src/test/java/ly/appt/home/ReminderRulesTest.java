/*
 * Checks ReminderReceiver's rules by calling its methods directly: how a configuration JSON
 * becomes a ConfigModel (SplashScreenFragment must parse it the same way), how rollout hours are
 * handed out in turn, when no ad can be drawn, and how duplicate apps are dropped. getSmartTime
 * keeps its position in SharedPreferences under nextNTime, so the calls within a test depend on
 * their order. All tests use the application context and one receiver instance per test.
 */
package ly.appt.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReminderRulesTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final ReminderReceiver receiver = new ReminderReceiver();

    /**
     * Compares all three parsed fields; the rollout hours are joined with commas, so ["8", "18"]
     * reads "8,18".
     */
    private static void assertConfig(boolean enabled, int total, String hours, ConfigModel model) {
        assertEquals(enabled, model.isServiceEnabled());
        assertEquals(total, model.getTotalInDay());
        assertEquals(hours, String.join(",", model.getTimeRollout()));
    }

    @Test
    public void configurationIsParsedAndFallsBackToTheDefaults() {
        String given = "{\"is_service_enabled\": \"true\", \"total_in_day\": \"3\", \"time_rollout\": [\"8\", \"18\"]}";
        // Both parsers must give the same model for the same text.
        assertConfig(true, 3, "8,18", receiver.getConfigModel(given));
        assertConfig(true, 3, "8,18", new SplashScreenFragment().getConfigModel(given));
        // A JSON boolean reads as "true" too; any other text disables the service.
        assertTrue(receiver.getConfigModel("{\"is_service_enabled\": true, \"total_in_day\": 1, \"time_rollout\": [9]}")
                .isServiceEnabled());
        assertFalse(receiver.getConfigModel("{\"is_service_enabled\": \"yes\", \"total_in_day\": \"1\", \"time_rollout\": []}")
                .isServiceEnabled());
        // A stored null row, a missing key or a total that is no number give the defaults.
        assertConfig(true, 1, "9,13,20", receiver.getConfigModel("" + null));
        // A missing time_rollout sends the whole configuration to the defaults: the given false
        // and 2 are not kept.
        assertConfig(true, 1, "9,13,20", receiver.getConfigModel("{\"is_service_enabled\": \"false\", \"total_in_day\": \"2\"}"));
        // A total that is not a number does the same, even though the other keys are present.
        assertConfig(true, 1, "9,13,20", new SplashScreenFragment()
                .getConfigModel("{\"is_service_enabled\": \"false\", \"total_in_day\": \"two\", \"time_rollout\": []}"));
    }

    @Test
    public void rolloutHoursAreTakenInTurnAndWrapAround() {
        ConfigModel model = new ConfigModel(true, 1, new ArrayList<>(Arrays.asList("9", "13", "20")));
        // Each call returns the hour at the stored index and then advances it: 9, 13, 20, after
        // which the index wraps to 0, so the fourth call gives 9 again.
        assertEquals(9, receiver.getSmartTime(context, model));
        assertEquals(13, receiver.getSmartTime(context, model));
        assertEquals(20, receiver.getSmartTime(context, model));
        // Reading with a default of -1 shows the key really is stored and holds 0 after the wrap.
        assertEquals(0, receiver.getSharedPreferencesData(context, "nextNTime", -1));
        assertEquals(9, receiver.getSmartTime(context, model));
        // A later configuration with fewer hours starts again at its first; one with none takes
        // the default hours.
        assertEquals(20, receiver.getSmartTime(context, new ConfigModel(true, 1, new ArrayList<>(Arrays.asList("20")))));
        assertEquals(9, receiver.getSmartTime(context, new ConfigModel(true, 1, new ArrayList<String>())));
    }

    @Test
    public void withNoAppLeftToSuggestThereIsNoNotification() throws Exception {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.ghostlens";
        installed.applicationInfo = new ApplicationInfo();
        installed.applicationInfo.packageName = installed.packageName;
        // The package is registered as installed in the shadow package manager, with
        // applicationInfo naming the same package.
        shadowOf(context.getPackageManager()).installPackage(installed);
        final String ads = "{\"tab\": {\"Top\": [{\"app_name\": \"Ghost Lens\", \"icon_url\": \"\", "
                + "\"banner_url\": \"\", \"pkg_name\": \"com.example.ghostlens\", \"app_desc\": \"\"}]}}";
        // Every stored app is installed: none is drawn, and the draw ends.
        Future<AdModel> drawn = Executors.newSingleThreadExecutor().submit(() -> receiver.getDataFromDatabase(context, ads));
        assertNull(drawn.get(10, TimeUnit.SECONDS));

        // Stored ad data without entries gives no notification either.
        new DatabaseHandler(context).addResponse("{}");
        // With the stored row "{}", which holds no tab entries, no notification is built.
        assertNull(receiver.buildLocalNotification(context, null));
    }

    private static AdModel app(String name, String pkg) {
        // Only the name and the package are set; every other field is empty text.
        return new AdModel(name, "", "", pkg, "", "", "", "", "");
    }

    @Test
    public void duplicatesAreDroppedByAppNameKeepingTheFirstInOrder() {
        ArrayList<AdModel> apps = new ArrayList<>(Arrays.asList(app("Ghost Lens", "a"), app("Zombie Booth", "b"),
                app("Ghost Lens", "c"), app("Troll Faces", "d"), app("Zombie Booth", "e")));
        // Five apps with two names repeated: the first of each name stays in its place, so
        // packages a, b and d remain, and c and e go even though their packages differ.
        ArrayList<AdModel> kept = receiver.removeDuplicateEntry(apps);
        assertEquals(3, kept.size());
        assertEquals("a", kept.get(0).getAppPkg());
        assertEquals("b", kept.get(1).getAppPkg());
        assertEquals("d", kept.get(2).getAppPkg());
    }
}
