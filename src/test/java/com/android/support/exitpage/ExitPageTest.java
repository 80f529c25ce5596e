/*
 * Robolectric tests of the exit page that back on the home chooser opens. A HomeLauncher rule runs
 * the ad server replacement and brings MainActivity to its home list. openExitPage then presses
 * back, checks the request code of the activity started for a result, and builds ExitActivity from
 * that intent. Each answer is passed back by hand through receiveResult, so every test checks both
 * sides: the exit page finishing, and the home screen acting on the result code it gets.
 */
package com.android.support.exitpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import ly.appt.home.HomeLauncher;
import ly.appt.datamanager.DataManager;
import ly.appt.home.MainActivity;
import ly.appt.home.mMainActivity;
import unnamed.ExitConfig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ExitPageTest {
    @Rule
    public HomeLauncher launcher = new HomeLauncher();

    /**
     * Kept from the latest openExitPage call so that receiveResult can match the result to the
     * request it answers; each call overwrites it.
     */
    private Intent exitIntent;

    /** Back on the home chooser: the exit page it starts (request 19999), shown. */
    private ExitActivity openExitPage(MainActivity main) {
        // Back on the chooser must start the exit page for a result, not finish the activity.
        // getNextStartedActivityForResult takes that start off the queue, so the next call sees
        // only newer starts.
        main.onBackPressed();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(19999, started.requestCode);
        exitIntent = started.intent;
        // setup runs the full create, start and resume, so the recycler and buttons exist before
        // the test clicks them.
        return Robolectric.buildActivity(ExitActivity.class, exitIntent).setup().get();
    }

    @Test
    public void exitPageAnswersRateOrLeaveTheApp() throws Exception {
        // One saved creation, so the launch waits until the home list holds two rows.
        MainActivity main = launcher.launch("2020-01-01_10-00-00_11");

        ExitActivity exit = openExitPage(main);
        // The stored ad data's exit tab: top space, its four sections, extra space.
        assertEquals(6, ((RecyclerView) exit.findViewById(R.id.exit_recycler_view)).getAdapter().getItemCount());
        // The rate button finishes the page. Its result code, passed on to MainActivity, must open
        // the store page for the app's own package and leave MainActivity open.
        exit.findViewById(R.id.exit_rate_button).performClick();
        assertTrue(exit.isFinishing());
        shadowOf(main).receiveResult(exitIntent, shadowOf(exit).getResultCode(), null);
        assertEquals("market://details?id=" + main.getPackageName(), shadowOf(main).getNextStartedActivity().getDataString());
        assertFalse(main.isFinishing());

        // A second exit page from the same MainActivity; exitIntent now refers to this new
        // request.
        exit = openExitPage(main);
        // The yes button also finishes the page, and this time its result makes MainActivity
        // finish.
        exit.findViewById(R.id.exit_yes_button).performClick();
        assertTrue(exit.isFinishing());
        shadowOf(main).receiveResult(exitIntent, shadowOf(exit).getResultCode(), null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void theOtherHomeScreenTakesTheAnswersWithoutStartingAPhoto() {
        // Set here as HomeLauncher.launch does, because mMainActivity is built without the
        // launcher.
        DataManager.mainStoragePath = Environment.getExternalStorageDirectory().toString();
        mMainActivity home = Robolectric.buildActivity(mMainActivity.class).setup().get();
        // Results go straight into onActivityResult under request 19999. Result 39999 must open
        // the store page, and 29999 must finish the activity.
        home.onActivityResult(19999, 39999, null);
        assertEquals("market://details?id=" + home.getPackageName(), shadowOf(home).getNextStartedActivity().getDataString());
        home.onActivityResult(19999, 29999, null);
        assertTrue(home.isFinishing());
        // The store page start was already taken off the queue, so null shows that the finishing
        // result started nothing, no photo screen included.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void sectionHeaderOpensMoreAppsWithThatSectionsApps() throws Exception {
        MainActivity main = launcher.launch("2020-01-01_10-00-00_11");
        ExitActivity exit = openExitPage(main);
        RecyclerView sections = (RecyclerView) exit.findViewById(R.id.exit_recycler_view);
        // The ripple layout hands its click listener to its one child, the title.
        ((ViewGroup) sections.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.header_view)).getChildAt(0).performClick();

        // The header click must fill ExitConfig with that section's title and apps and start
        // MoreAppActivity. MoreAppActivity reads them from ExitConfig, so it is built only after
        // the click.
        Intent started = shadowOf(exit).getNextStartedActivity();
        assertEquals(MoreAppActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Photo & Video", ExitConfig.moreAppsTitle);
        MoreAppActivity more = Robolectric.buildActivity(MoreAppActivity.class, started).setup().get();
        assertEquals("Photo & Video", ((TextView) more.findViewById(R.id.more_apps_title)).getText().toString());
        ListView apps = (ListView) more.findViewById(R.id.more_apps_list);
        // Three apps in that section's array, one list row each.
        assertEquals(3, apps.getAdapter().getCount());

        // A null convertView makes the adapter build a fresh row for the second app. Clicking the
        // row opens the store page of that app's package name.
        View app = apps.getAdapter().getView(1, null, apps);
        assertEquals("Vampire Cam", ((TextView) app.findViewById(R.id.app_name)).getText().toString());
        app.performClick();
        assertEquals("market://details?id=com.example.monsterapp5", shadowOf(more).getNextStartedActivity().getDataString());
    }
}
