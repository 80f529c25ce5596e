/*
 * Robolectric tests of the home screen. HomeLauncher brings up MainActivity with saved creation
 * folders, and the tests then work the chooser, the creation list, the star rating row and each
 * photo's menu. The list's views are read as static fields of PhotoListFragment, and its adapter
 * through the fragment found by tag. Adapter row 0 is the rating row and creations follow from row
 * 1, newest first. Dialogs and popup menus are reached through Robolectric's latest-shown shadows.
 */
package ly.appt.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.artstudio.livemonstercamera.R;

import java.io.File;
import java.time.Duration;

import ly.appt.ALAppController;
import ly.appt.datamanager.DataManager;
import ly.appt.newphoto.NewPhotoActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @Rule
    public HomeLauncher launcher = new HomeLauncher();

    /**
     * Creation folder names: NEWER carries the later date and is expected above OLDER.
     */
    private static final String OLDER = "2020-01-01_10-00-00_11";
    private static final String NEWER = "2021-06-30_18-45-10_42";

    /**
     * Fetched anew on each call, so a test sees whichever adapter the fragment holds at that
     * moment.
     */
    private static PhotoListAdapter adapter(MainActivity activity) {
        return ((PhotoListFragment) activity.getFragmentManager().findFragmentByTag("PhotoListFragment")).mAdapter;
    }

    /**
     * Joins the texts of the five star buttons in order; a rating of 2 gives ★★☆☆☆.
     */
    private static String stars(View row) {
        String s = "";
        for (int id : new int[]{R.id.star1Button, R.id.star2Button, R.id.star3Button, R.id.star4Button, R.id.star5Button}) {
            s += ((Button) row.findViewById(id)).getText();
        }
        return s;
    }

    @Test
    public void homeListShowsCreationsNewestFirstBehindTheChooser() throws Exception {
        MainActivity activity = launcher.launch(OLDER, NEWER);
        // After launch the chooser shows while the loaded list stays invisible until the creation
        // button is clicked.
        assertEquals(View.VISIBLE, PhotoListFragment.newMainLayout.getVisibility());
        assertEquals(View.INVISIBLE, PhotoListFragment.mListView.getVisibility());

        PhotoListFragment.btn_creation.performClick();
        assertEquals(View.VISIBLE, PhotoListFragment.mListView.getVisibility());
        PhotoListAdapter adapter = adapter(activity);
        assertEquals(NEWER, adapter.getItem(1).getName());
        assertEquals(OLDER, adapter.getItem(2).getName());
        // A row built from a null convertView loads its thumbnail in the background, so the test
        // waits for the drawable instead of asserting at once.
        final ImageView thumbnail = (ImageView) adapter.getView(1, null, PhotoListFragment.mListView)
                .findViewById(R.id.imageview_row_photo);
        HomeLauncher.waitFor(() -> thumbnail.getDrawable() != null);

        // Back hides the list again; the gallery button starts a new photo from the gallery.
        activity.onBackPressed();
        // The chooser comes back only after the main looper runs, so it is awaited.
        HomeLauncher.waitFor(() -> PhotoListFragment.newMainLayout.getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, PhotoListFragment.mListView.getVisibility());
        PhotoListFragment.btn_gallary.performClick();
        assertEquals(NewPhotoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Besides starting NewPhotoActivity, the gallery click sets the static
        // ALAppController.shouldLaunchPhotoGallery.
        assertTrue(ALAppController.shouldLaunchPhotoGallery);
    }

    @Test
    public void starTapKeepsTheRatingAndAsksForFeedbackOrReview() throws Exception {
        MainActivity activity = launcher.launch(OLDER);
        PhotoListAdapter adapter = adapter(activity);
        View row = adapter.getView(0, null, PhotoListFragment.mListView);

        // Two stars fill two buttons and show the dialog titled with the oh_no string.
        row.findViewById(R.id.star2Button).performClick();
        assertEquals("★★☆☆☆", stars(row));
        assertEquals(activity.getString(R.string.oh_no), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // Dismissed so that the next getLatestAlertDialog returns the dialog from the next tap.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // Four stars show the spread_love dialog instead. Its positive button opens the store page
        // of the app's own package.
        row.findViewById(R.id.star4Button).performClick();
        AlertDialog review = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.spread_love), shadowOf(review).getTitle());
        review.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets any work the click posted run before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=" + activity.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());

        // The rating is kept: a new rating row shows it again.
        assertEquals(4, PreferenceManager.getDefaultSharedPreferences(activity).getInt(ALAppController.STAR_RATING_PREFERENCE, 0));
        // A new row from getView shows four stars again, from the stored preference.
        assertEquals("★★★★☆", stars(adapter.getView(0, null, PhotoListFragment.mListView)));
    }

    /**
     * Opens the three-dot popup of the row at position and calls its item listener with the item
     * of the given id, as a tap on that item would.
     */
    private static void photoMenu(MainActivity activity, int position, int action) {
        View row = adapter(activity).getView(position, null, PhotoListFragment.mListView);
        row.findViewById(R.id.threeDotButton).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(action));
    }

    @Test
    public void photoMenuDeleteTakesTheRowAwayAndStartsANewPhotoWhenNoneIsLeft() throws Exception {
        MainActivity activity = launcher.launch(OLDER, NEWER);
        PhotoListFragment.btn_creation.performClick();
        // Position 2 is OLDER, the list being newest first.
        photoMenu(activity, 2, R.id.action_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        File folder = new File(Environment.getExternalStorageDirectory(), "images/" + OLDER);
        // Gone from storage first. The list then drops to two rows: the rating row and NEWER.
        assertFalse(folder.exists());
        HomeLauncher.waitFor(() -> adapter(activity).getCount() == 2);
        assertEquals(NEWER, adapter(activity).getItem(1).getName());
        // A second of looper time with one creation left must not start anything for a result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());

        // Deleting the last creation, now at position 1, must lead MainActivity to start
        // NewPhotoActivity for a result with request code 5.
        photoMenu(activity, 1, R.id.action_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HomeLauncher.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(5, next.requestCode);
        assertEquals(NewPhotoActivity.class.getName(), next.intent.getComponent().getClassName());
    }

    @Test
    public void photoMenuEditShowsTheCreationSavedAnew() throws Exception {
        MainActivity activity = launcher.launch(OLDER, NEWER);
        PhotoListFragment.btn_creation.performClick();
        // Edit on position 1 (NEWER) starts an activity for a result whose load_image extra is
        // that file's toString.
        photoMenu(activity, 1, R.id.action_edit);
        ShadowActivity.IntentForResult edit = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(adapter(activity).getItem(1).toString(), edit.intent.getStringExtra("load_image"));

        // The effects screen saves the edit under a new name and hands back its result.
        DataManager.saveWorkingImage(adapter(activity).getItem(1));
        shadowOf(activity).receiveResult(edit.intent, Activity.RESULT_OK, new Intent());
        // After the pause and resume cycle the list is read again; the test waits until row 1
        // points to a file that exists.
        launcher.controller.pause().resume();
        HomeLauncher.waitFor(() -> adapter(activity).getItem(1).exists());
        assertEquals(3, adapter(activity).getCount());
        // Still three rows, with OLDER still at position 2, so the saved edit appears as one
        // creation, not an extra row.
        assertEquals(OLDER, adapter(activity).getItem(2).getName());
    }

    @Test
    public void starsFillUpToTheRating() throws Exception {
        MainActivity activity = launcher.launch(OLDER);
        PhotoListAdapter adapter = adapter(activity);
        View row = adapter.getView(0, null, PhotoListFragment.mListView);
        // A new row with no rating stored shows all stars empty.
        assertEquals("☆☆☆☆☆", stars(row));
        String[] filled = {"☆☆☆☆☆", "★☆☆☆☆", "★★☆☆☆", "★★★☆☆", "★★★★☆", "★★★★★"};
        // Counts down from 5 to 0 on one row, so each setStar must also empty stars the call
        // before filled. filled[rating] is the expected text; for example, 3 gives ★★★☆☆.
        for (int rating = 5; rating >= 0; rating--) {
            adapter.setStar(row, rating);
            assertEquals(filled[rating], stars(row));
        }
    }

    @Test
    public void ratingEventIsLoggedOncePerVersion() throws Exception {
        MainActivity activity = launcher.launch(OLDER);
        View row = adapter(activity).getView(0, null, PhotoListFragment.mListView);
        // Two taps under one app version log the rating event only once.
        row.findViewById(R.id.star5Button).performClick();
        row.findViewById(R.id.star1Button).performClick();
        assertEquals(1, ratingEvents());

        // Changes the package's versionName in place, so the next tap counts as a new version and
        // logs again.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionName = "2.0";
        row.findViewById(R.id.star3Button).performClick();
        assertEquals(2, ratingEvents());
    }

    private static long ratingEvents() {
        // Counts log lines under the msg tag that start with the event text over the whole test,
        // so the count grows from 1 to 2.
        return ShadowLog.getLogsForTag("msg").stream().filter(l -> l.msg.startsWith("logEvent In-app Rating")).count();
    }
}
