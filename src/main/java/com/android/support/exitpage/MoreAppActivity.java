/*
 * Builds the list behind one exit-page section header: the JSON array left in ExitConfig becomes
 * AppInfo rows, shown by an AppListAdapter in the ListView under the section's title. Parsing
 * happens once, in onCreate, on the main thread.
 */
package com.android.support.exitpage;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Random;

import unnamed.AppInfo;
import unnamed.AppListAdapter;
import unnamed.ExitConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every app of the section whose header was tapped, read from ExitConfig.moreAppsTitle and
 * ExitConfig.moreAppsJson; a tap on an app opens its store page.
 */
public class MoreAppActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lib_exit_activity_more_app);

        ((TextView) findViewById(R.id.more_apps_title)).setText(ExitConfig.moreAppsTitle);

        // The details are drawn from the ExitConfig tables as on the exit page.
        ArrayList<AppInfo> apps = new ArrayList<AppInfo>();
        // One unseeded Random serves every row, so each app gets its own independent pick from
        // each ExitConfig table, and the picks change every time the screen is built.
        Random random = new Random();
        try {
            // Parsing stops at the first bad element (invalid JSON or a missing field) with a
            // JSONException; apps added before it stay listed, so a bad entry shortens the list
            // instead of emptying it.
            JSONArray jArr = new JSONArray(ExitConfig.moreAppsJson);
            for (int i = 0; i < jArr.length(); i++) {
                JSONObject obj = jArr.getJSONObject(i);
                apps.add(new AppInfo(obj.getString("app_name"), obj.getString("icon_url"),
                        obj.getString("banner_url"), obj.getString("pkg_name"), obj.getString("app_desc"),
                        ExitConfig.sizeValues[random.nextInt(ExitConfig.sizeValues.length)],
                        ExitConfig.ratingValues[random.nextInt(ExitConfig.ratingValues.length)],
                        ExitConfig.downloadValues[random.nextInt(ExitConfig.downloadValues.length)],
                        ExitConfig.versionValues[random.nextInt(ExitConfig.versionValues.length)]));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ((ListView) findViewById(R.id.more_apps_list)).setAdapter(new AppListAdapter(this, apps));
    }
}
