/*
 * Drives NewPhotoActivity's effects screen under Robolectric with DataManager's storage paths
 * pointed at a temporary folder. newPhoto builds a new photo, pressing back saves it, and open
 * reopens a saved entry through a load_image extra (adding share_image to share at once); the
 * tests then check effect choice, saving, sharing and deleting. The helpers read state through the
 * views: the effect tiles in the first child of effects_scroll_view, and the saved entries in
 * DataManager.getAllImageDirs() after a leading DummyDir. waitUntil advances the main looper in
 * simulated time between short real sleeps, and the static ALAppController flags are cleared after
 * each test.
 */
package ly.appt.newphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.StrictMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.artstudio.livemonstercamera.R;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import ly.appt.ALAppController;
import ly.appt.GLView;
import ly.appt.datamanager.DataManager;
import ly.appt.effectpicker.EffectView;
import ly.appt.home.PhotoListAdapter;
import ly.appt.model.FaceVectors;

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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPopupMenu;

/** The effects screen inside NewPhotoActivity: pick, save, reopen, share and delete. */
@RunWith(RobolectricTestRunner.class)
public class EffectsScreenTest {
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Both storage roots share one temporary folder made fresh for each test, so every test
        // starts with no saved entries; mkdirsForUserData then creates the folders beneath it.
        DataManager.mainStoragePath = storage.getRoot().getPath();
        DataManager.internalStoragePath = storage.getRoot().getPath();
        DataManager.mkdirsForUserData();
    }

    @After
    public void tearDown() {
        // These flags are static, so without this they would carry into the next test.
        ALAppController.shouldLaunchPhotoGallery = false;
        ALAppController.shouldShowInterstitial = false;
    }

    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of a 10 ms real sleep and 100 ms of simulated main-looper time, about
        // 2 s real and 20 s simulated; the final assert fails if the condition never held.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(done.getAsBoolean());
    }

    /** A new photo as the eyes-and-mouth screen hands it on (EyesAndMouthFragment.nextStep). */
    private NewPhotoActivity newPhoto() {
        ALAppController.shouldLaunchPhotoGallery = true;
        NewPhotoActivity activity = Robolectric.buildActivity(NewPhotoActivity.class).setup().get();
        activity.setCurrentBitmap(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
        // The five points lie inside the 64×64 bitmap in the order left eye, left ear, right eye,
        // right ear, mouth: eyes and ears on row 25, the mouth at (32, 48).
        activity.setCurrentFaceVectors(new FaceVectors(new PointF(20, 25), new PointF(5, 25),
                new PointF(44, 25), new PointF(59, 25), new PointF(32, 48)));
        EffectsFragment fragment = new EffectsFragment();
        activity.setEffectsFragment(fragment);
        activity.getFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment).addToBackStack(null).commit();
        // Runs the pending commit, so the effect tiles exist when the helper returns.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private NewPhotoActivity open(File entry, boolean share) {
        // load_image names the saved entry folder to reopen; share_image is added with an empty
        // value, and shareFromTheListOpensTheShareMenu shows that having it opens the share menu.
        Intent intent = new Intent(app, NewPhotoActivity.class).putExtra("load_image", entry.getPath());
        if (share) {
            intent.putExtra("share_image", "");
        }
        NewPhotoActivity activity = Robolectric.buildActivity(NewPhotoActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static List<EffectView> effectViews(Activity activity) {
        // Tiles are the children of the scroll view's first child, in the factory's order: Ghost,
        // Zombie, Vampire, More.
        ViewGroup row = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.effects_scroll_view)).getChildAt(0);
        List<EffectView> views = new ArrayList<>();
        for (int i = 0; i < row.getChildCount(); i++) {
            views.add((EffectView) row.getChildAt(i));
        }
        return views;
    }

    private static String selectedTitle(Activity activity) {
        String title = null;
        for (EffectView view : effectViews(activity)) {
            if (view.isSelected()) {
                // A second selected tile fails here, so at most one may be selected; null means
                // none is.
                assertEquals("one selected effect", null, title);
                title = view.getEffect().getTitle();
            }
        }
        return title;
    }

    private static int tileColor(EffectView view) {
        // getCurrent() gives the drawable for the tile's present state, a GradientDrawable whose
        // fill color tells a selected tile from the others.
        return ((GradientDrawable) view.getBackground().getCurrent()).getColor().getDefaultColor();
    }

    private static void pick(Activity activity, String title) {
        for (EffectView view : effectViews(activity)) {
            if (view.getEffect().getTitle().equals(title)) {
                // Clicks every tile with that title; the idle below then runs the work the click
                // posted.
                view.performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static File[] entries() {
        File[] dirs = DataManager.getAllImageDirs();
        // The listing starts with DummyDir, asserted here, which is no saved entry; only the
        // entries after it are copied out.
        assertEquals("DummyDir", dirs[0].getName());
        File[] entries = new File[dirs.length - 1];
        System.arraycopy(dirs, 1, entries, 0, entries.length);
        return entries;
    }

    private static void pressBackAndWaitForFinish(final Activity activity) throws InterruptedException {
        activity.onBackPressed();
        // Finishing is awaited because it has not happened by the time onBackPressed returns.
        waitUntil(() -> activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    /** A saved creation with the given effect, made through the new-photo flow. */
    private File savedCreation(String effectTitle) throws InterruptedException {
        NewPhotoActivity activity = newPhoto();
        pick(activity, effectTitle);
        pressBackAndWaitForFinish(activity);
        // Exactly one entry is required, so callers must start from empty storage.
        assertEquals(1, entries().length);
        return entries()[0];
    }

    @Test
    public void newPhotoStartsWithTheDefaultEffectAndPickingSelectsAnother() {
        NewPhotoActivity activity = newPhoto();
        // Starting the screen logs the Mint session with the bugsence_id string under the tag msg.
        assertTrue(ShadowLog.getLogsForTag("msg").stream()
                .anyMatch(l -> l.msg.equals("Mint session " + app.getString(R.string.bugsence_id))));
        GLView glView = (GLView) activity.findViewById(R.id.glTestView);
        assertNotNull(glView.getDrawable());
        // Four tiles, Ghost selected first, and the first two tiles colored differently.
        assertEquals(4, effectViews(activity).size());
        assertEquals("Ghost", selectedTitle(activity));
        EffectView ghost = effectViews(activity).get(0);
        EffectView zombie = effectViews(activity).get(1);
        assertFalse(tileColor(ghost) == tileColor(zombie));

        ShadowLog.clear();
        pick(activity, "Zombie");
        assertEquals("Zombie", selectedTitle(activity));
        assertEquals("Zombie", activity.mEffectsFragment.getModel().getEffect().getTitle());
        // After the pick Ghost takes the color of the unselected Vampire tile, while Zombie's
        // color still differs from it.
        assertEquals(tileColor(effectViews(activity).get(2)), tileColor(ghost));
        assertFalse(tileColor(ghost) == tileColor(zombie));
        // Picking an effect shows an interstitial, as the log records.
        assertTrue(ShadowLog.getLogsForTag("msg").stream().anyMatch(l -> l.msg.startsWith("interstitial shown")));

        pick(activity, "More");
        Intent store = shadowOf(activity).getNextStartedActivity();
        // Skips earlier starts until the first ACTION_VIEW intent, the store page opened by
        // "More".
        while (!Intent.ACTION_VIEW.equals(store.getAction())) {
            store = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(Uri.parse("https://play.google.com/store/apps/developer?id=Example+Developer"), store.getData());
        // "More" only opens the store: the picked effect stays.
        assertEquals("Zombie", selectedTitle(activity));
        assertEquals("Zombie", activity.mEffectsFragment.getModel().getEffect().getTitle());
    }

    @Test
    public void backFromANewPhotoSavesAnEntryThatTheHomeListShows() throws InterruptedException {
        NewPhotoActivity activity = newPhoto();
        View editControls = activity.findViewById(R.id.edit_control_view);
        editControls.setVisibility(View.VISIBLE);
        // The first back press only hides the visible edit controls and keeps the activity open;
        // the second one saves and finishes.
        activity.onBackPressed();
        assertEquals(View.GONE, editControls.getVisibility());
        assertFalse(activity.isFinishing());
        pressBackAndWaitForFinish(activity);

        File[] entries = entries();
        assertEquals(1, entries.length);
        // The entry holds fats.png, and the working image folder is empty after saving.
        assertTrue(new File(entries[0], "fats.png").isFile());
        assertEquals(0, new File(DataManager.getWorkingImagePath()).list().length);

        PhotoListAdapter adapter = new PhotoListAdapter(activity);
        adapter.swapData(DataManager.getAllImageDirs());
        // The adapter counts DummyDir too: two items, with the saved entry at position 1.
        assertEquals(2, adapter.getCount());
        assertEquals(entries[0], adapter.getItem(1));
    }

    @Test
    public void savingTheWorkingImageGivesTheFolderThatHoldsIt() throws Exception {
        File image = new File(DataManager.getWorkingImagePath(), "image.png");
        Files.write(image.toPath(), new byte[] {1});
        // saveWorkingImage returns the path of an entry folder holding image.png.
        File saved = new File(DataManager.saveWorkingImage());
        assertTrue(new File(saved, "image.png").isFile());
        // Saved over itself, as an edit is: the one entry is the folder given back.
        Files.write(image.toPath(), new byte[] {2});
        // Passing the existing folder writes into it: the byte read back from the returned folder
        // is the new one, 2.
        File resaved = new File(DataManager.saveWorkingImage(saved));
        assertEquals(2, Files.readAllBytes(new File(resaved, "image.png").toPath())[0]);
        assertEquals(resaved, entries()[0]);
    }

    @Test
    public void reopeningBringsTheEffectBackAndSavesOnlyAChangedOne() throws InterruptedException {
        File entry = savedCreation("Vampire");

        NewPhotoActivity unchanged = open(entry, false);
        assertEquals("Vampire", selectedTitle(unchanged));
        // Backing out with the effect unchanged finishes at once, and the entry is still the same
        // folder.
        unchanged.onBackPressed();
        assertTrue(unchanged.isFinishing());
        assertEquals(entry, entries()[0]);

        // Made anew on the way (as on turning the phone): the screen and its saving stay.
        ActivityController<NewPhotoActivity> controller = Robolectric.buildActivity(NewPhotoActivity.class,
                new Intent(app, NewPhotoActivity.class).putExtra("load_image", entry.getPath())).setup();
        // recreate() destroys and rebuilds the activity from the same intent; the idle lets the
        // rebuilt screen load the entry before the pick.
        controller.recreate();
        NewPhotoActivity changed = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        pick(changed, "Zombie");
        pressBackAndWaitForFinish(changed);
        // Still one entry after saving the change, and reopening it shows Zombie.
        assertEquals(1, entries().length);
        assertEquals("Zombie", selectedTitle(open(entries()[0], false)));
    }

    /** An app that takes shared images, with the given icon. */
    private void shareTarget(String packageName, String label, Drawable icon) throws Exception {
        ComponentName target = new ComponentName(packageName, packageName + ".ShareActivity");
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        ActivityInfo info = packageManager.addActivityIfNotPresent(target);
        info.nonLocalizedLabel = label;
        // The icon id only has to match the one given to addDrawableResolution below, which maps
        // it in this package to the given drawable.
        info.icon = 0x7f0f0001;
        info.taskAffinity = packageName;
        packageManager.addOrUpdateActivity(info);
        packageManager.addDrawableResolution(packageName, info.icon, icon);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        packageManager.addIntentFilterForActivity(target, filter);
    }

    @Test
    public void saveAndShareWritesTheJpegAndSharesItWithThePickedApp() throws Exception {
        // An app whose icon is no bitmap is left out of the list.
        shareTarget("com.example.art", "Art", new ColorDrawable(Color.RED));
        shareTarget("com.example.chat", "Chat",
                new BitmapDrawable(app.getResources(), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        // A saved Ghost creation, reopened without the share extra.
        NewPhotoActivity activity = open(savedCreation("Ghost"), false);

        activity.findViewById(R.id.shareButton).performClick();
        waitUntil(() -> ShadowPopupMenu.getLatestPopupMenu() != null);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Fires the popup's save item directly through its listener.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_save));
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ListView apps = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // Of the two apps registered, one row remains.
        assertEquals(1, apps.getAdapter().getCount());
        // Clicking row 0 shares with that app.
        apps.performItemClick(apps.getAdapter().getView(0, null, apps), 0, 0);

        Intent share = shadowOf(activity).getNextStartedActivity();
        while (!Intent.ACTION_SEND.equals(share.getAction())) {
            share = shadowOf(activity).getNextStartedActivity();
        }
        // The share intent is aimed at the picked package and carries the JPEG as a file URI in
        // EXTRA_STREAM.
        assertEquals("com.example.chat", share.getPackage());
        assertEquals("image/*", share.getType());
        // The JPEG's name is the model's currentJpegName, under the export path.
        File jpeg = new File(DataManager.getExportPath(), activity.mEffectsFragment.getModel().currentJpegName);
        assertTrue(jpeg.isFile());
        assertEquals(Uri.parse("file://" + jpeg.getPath()), share.getParcelableExtra(Intent.EXTRA_STREAM));

        // Android's own check as the intent leaves the app: from target SDK 24 a file Uri is fatal.
        if (app.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.N) {
            StrictMode.enableDeathOnFileUriExposure();
        }
        try {
            // These are the steps an outgoing intent goes through; with death on file URI exposure
            // switched on, a file URI makes prepareToLeaveProcess throw.
            share.migrateExtraStreamToClipData(activity);
            share.prepareToLeaveProcess(activity);
        } finally {
            // Switched off in finally so later tests run without the penalty, whether or not the
            // check threw.
            StrictMode.disableDeathOnFileUriExposure();
        }
    }

    @Test
    public void shareFromTheListOpensTheShareMenu() throws InterruptedException {
        File entry = savedCreation("Ghost");
        // With share_image the reopened screen opens the share menu, with its save item, by
        // itself.
        NewPhotoActivity activity = open(entry, true);
        waitUntil(() -> ShadowPopupMenu.getLatestPopupMenu() != null);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertNotNull(popup.getMenu().findItem(R.id.action_save));
        assertTrue(shadowOf(popup).isShowing());
    }

    @Test
    public void confirmDialogDeletesTheEntry() throws InterruptedException {
        File entry = savedCreation("Ghost");
        NewPhotoActivity activity = open(entry, false);
        // The delete item is sent to the fragment directly; the positive button of the confirm
        // dialog then deletes the folder and finishes with RESULT_OK.
        activity.mEffectsFragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(entry.exists());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void shareEventLabelFollowsTheFirstMatchingAppNameOrTaskAffinity() {
        // Each row holds an app name, a task affinity and the label expected in the logged event;
        // the last row shows that a name and affinity matching no rule give more.
        String[][] cases = {
            {"Gmail", "com.google.android.gm", "mail"},
            {"Chat", "com.whatsapp", "whats_app"},
            {"Facebook", "android.task.mms", "message"},
            {"Messenger", "com.facebook.katana", "facebook_messenger"},
            {"gmail", "com.example", "more"},
        };
        for (String[] c : cases) {
            ShadowLog.clear();
            new EffectsFragment().logShareEvent(c[0], c[1], "Share Platform", "Photo");
            // The logged text joins the category, label and action that were passed, with -1 at
            // the end; c[0] names the failing row.
            assertEquals(c[0], "logEvent Share Platform / " + c[2] + " / Photo / -1",
                    ShadowLog.getLogsForTag("msg").get(0).msg);
        }
    }
}
