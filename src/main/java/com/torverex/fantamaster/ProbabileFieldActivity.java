/*
 * Screen that shows a predicted lineup on a field fragment, picked with two tab rows: one for the
 * source and one for home or away. onCreate parses the JSON passed in the intent into a static
 * field, builds both tab rows and draws the first field. Each later tab change calls updateField,
 * which reads the selected source and side from the JSON, writes the formation, players, uncertain
 * players and team name into the fragment's arguments, and calls populateGrid. The share item
 * renders the current field to a bitmap, saves it to the media store and offers it to other apps.
 */
package com.torverex.fantamaster;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProbabileFieldActivity extends MyBaseActivity {

    /**
     * Static, so all instances share it and it outlives this one. When a launch carries no
     * probInfo extra, the value from an earlier launch stays in use.
     */
    private static JSONObject probableInfo;
    /**
     * Indexed by source tab position, so its order must match the order in which onCreate adds the
     * source tabs. For example, position 0 reads the gazzetta entry and position 3 reads the sky
     * entry.
     */
    private static final String[] sources = new String[]{"gazzetta", "fantagazzetta", "corriere", "sky"};

    private void updateField() {
        if(probableInfo == null) {
            Log.e("ProbabileField", "No Probabile Info");
            return;
        }
        try {
            FieldFragment fieldFragment = (FieldFragment) (getSupportFragmentManager().findFragmentById(R.id.fieldFragment));
            TabLayout teamTabLayout = (TabLayout) findViewById(R.id.teamTabLayout);
            TabLayout sourceTabLayout = (TabLayout) findViewById(R.id.sourceTabLayout);
            // Expects one object per source key, each holding home_ and away_ keys for the
            // formation, lineup and details. A missing key throws JSONException, which is logged,
            // and the field is left as it was.
            JSONObject sourceInfo = probableInfo.getJSONObject(sources[sourceTabLayout.getSelectedTabPosition()]);
            // Team tab position 0 means the home side and any other position means the away side.
            // The same test picks every home_ or away_ key below.
            String mod = sourceInfo.getString(teamTabLayout.getSelectedTabPosition() == 0 ? "home_mod" : "away_mod");
            JSONArray lineup = sourceInfo.getJSONArray(teamTabLayout.getSelectedTabPosition() == 0 ? "home_lineup" : "away_lineup");
            ArrayList<String> players = new ArrayList<>();
            for(int i = 0; i < lineup.length(); i++) {
                players.add(lineup.getString(i));
            }
            JSONArray uncertainList;
            String uncertains = "";
            if(teamTabLayout.getSelectedTabPosition() == 0) {
                uncertainList = sourceInfo.getJSONObject("home_details").getJSONArray("uncertain_list");
            } else {
                uncertainList = sourceInfo.getJSONObject("away_details").getJSONArray("uncertain_list");
            }
            // Uncertain players from every group are joined into one string with a semicolon after
            // each name, skipping names already present.
            for(int i = 0; i < uncertainList.length(); i++) {
                JSONArray uncertain = uncertainList.getJSONObject(i).getJSONArray("players");
                for(int j = 0; j < uncertain.length(); j++) {
                    String pl = uncertain.getString(j);
                    // Adding a leading semicolon puts a separator on both sides of every stored
                    // name, so only whole names match. With uncertains "A;B;", the name "A" is
                    // found in ";A;B;" and skipped, while "AB" is not found and is appended,
                    // giving "A;B;AB;".
                    if(!(";" + uncertains).contains(";" + pl + ";")) {
                        uncertains += pl + ";";
                    }
                }
            }
            // The arguments are changed in place on the existing fragment, so it must have been
            // created with a non-null arguments bundle. Otherwise a NullPointerException escapes,
            // since only JSONException is caught here.
            Bundle args = fieldFragment.getArguments();
            args.putInt("parent", 0);
            args.putString("formation", mod);
            args.putStringArrayList("players", players);
            args.putString("uncertains", uncertains);
            args.putString("team", teamTabLayout.getSelectedTabPosition() == 0 ? probableInfo.getString("home") : probableInfo.getString("away"));
            // populateGrid is called only after every argument key has been written.
            fieldFragment.populateGrid();
        } catch (JSONException e) {
            Log.e("ProbabileField", "Error updating field");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_probabile_field);
        try {
            // A missing extra or unparsable JSON leaves probableInfo as it was, so it is null only
            // if no earlier launch set it.
            String info = getIntent().getStringExtra("probInfo");
            if(info != null)
                probableInfo = new JSONObject(info);
        } catch (JSONException e) {
            Log.e("ProbabileField", "Error parsing info");
        }
        // With no data there is nothing to show, so the activity closes before building its tabs.
        if (probableInfo == null) {
            finish();
            return;
        }
        final TabLayout sourceTabLayout = (TabLayout) findViewById(R.id.sourceTabLayout);
        // The four tabs are added in the same order as the sources array, so each tab index maps
        // directly to a source key.
        sourceTabLayout.addTab(sourceTabLayout.newTab().setText("MILANO"));
        sourceTabLayout.addTab(sourceTabLayout.newTab().setText("NAPOLI"));
        sourceTabLayout.addTab(sourceTabLayout.newTab().setText("ROMA"));
        sourceTabLayout.addTab(sourceTabLayout.newTab().setText("SKY"));
        // The first tab is selected before the listener is attached, so this selection does not
        // call updateField. The single explicit call further down draws the first field.
        sourceTabLayout.getTabAt(0).select();
        sourceTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                updateField();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        final TabLayout teamTabLayout = (TabLayout) findViewById(R.id.teamTabLayout);
        try {
            // A missing home or away name still adds a blank tab. That keeps exactly two tabs, so
            // position 0 stays home and position 1 stays away.
            teamTabLayout.addTab(teamTabLayout.newTab().setText(probableInfo.getString("home").toUpperCase()));
        } catch (JSONException e) {
            teamTabLayout.addTab(teamTabLayout.newTab().setText(""));
        }
        try {
            teamTabLayout.addTab(teamTabLayout.newTab().setText(probableInfo.getString("away").toUpperCase()));
        } catch (JSONException e) {
            teamTabLayout.addTab(teamTabLayout.newTab().setText(""));
        }
        teamTabLayout.getTabAt(0).select();
        teamTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                updateField();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // Draws the first field once both tab rows have their starting selection.
        updateField();

        // Any failure while trying to show an interstitial is swallowed, so it cannot stop the
        // screen from opening.
        try {
            ((MyApplication) getApplication()).maybeShowInterstitial(this);
        } catch (Exception ignored) {}
        AnalyticsHelper.noop();
        AnalyticsHelper.logEvent("ProbabileField");
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.share, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_share) {
            try {
                View fieldView = ((FieldFragment) (getSupportFragmentManager().findFragmentById(R.id.fieldFragment))).getView();
                // Captures the field as it is currently drawn, at its current on-screen width and
                // height.
                Bitmap bitmap = Bitmap.createBitmap(fieldView.getWidth(), fieldView.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                fieldView.draw(canvas);
                TabLayout sourceTabLayout = (TabLayout) findViewById(R.id.sourceTabLayout);
                TabLayout teamTabLayout = (TabLayout) findViewById(R.id.teamTabLayout);
                String team = teamTabLayout.getSelectedTabPosition() == 0 ? probableInfo.getString("home") : probableInfo.getString("away");
                MyApplication.createCameraFolder();
                // The image title combines the team name and the source key. insertImage returns
                // null when saving fails, and in that case no share sheet is shown.
                String path = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "Probabile Formazione " + team + " secondo " + sources[sourceTabLayout.getSelectedTabPosition()], null);
                if(path != null) {
                    Uri bmpUri = Uri.parse(path);
                    final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                    shareIntent.setType("image/png");
                    startActivity(Intent.createChooser(shareIntent, "Condividi"));
                }
            } catch (JSONException e) {
                Log.e("ProbabileField", "Error parsing");
            }
            // Logged every time the share item is picked, even when parsing or saving failed and
            // nothing was shared.
            AnalyticsHelper.logEvent("SharedProbabileField");
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
