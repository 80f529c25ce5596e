package com.android.support.exitpage;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

import ly.appt.home.DatabaseHandler;
import unnamed.ExitPageAdapter;

import org.json.JSONObject;

/**
 * Exit page: the sections of the first tab of the latest stored ad data, then two answers that
 * the caller (request 19999) handles: 29999 leaves the app, 39999 rates it. Back just returns.
 */
public class ExitActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lib_exit_activity_exit);

        // Row 0 is the top space and the last row the extra space; each section in between keeps
        // its app array under "key" plus its row.
        ArrayList<String> titles = new ArrayList<String>();
        HashMap<String, String> sectionItems = new HashMap<String, String>();
        titles.add("");
        try {
            JSONObject tabs = new JSONObject("" + new DatabaseHandler(this).getAllResponses().get(0));
            JSONObject sections = tabs.getJSONObject(tabs.names().getString(0));
            for (int i = 0; i < sections.length(); i++) {
                String name = sections.names().getString(i);
                sectionItems.put("key" + titles.size(), sections.getJSONArray(name).toString());
                titles.add(name);
            }
        } catch (Exception e) {
            // No stored ad data yet (no download so far) leaves just the two spaces.
            e.printStackTrace();
        }
        titles.add("");

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.exit_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new ExitPageAdapter(this, titles, sectionItems));

        findViewById(R.id.exit_yes_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(29999);
                finish();
            }
        });
        findViewById(R.id.exit_rate_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(39999);
                finish();
            }
        });
    }
}
