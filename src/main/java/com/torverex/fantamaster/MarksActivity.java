/*
 * Shows per-player marks for one round of a season, grouped under team headers, with in-feed ad
 * slots between some groups. A background task reads the round count and marks from TeamRepository
 * while holding its lock. onPostExecute then flattens the rows into the shared items list of team
 * Strings, ContentValues rows and null ad slots, which the adapter renders by type and indexes for
 * fast scrolling. Round tabs and the season, source and top/flop menu items all reload through
 * loadMarks, where refresh=true also recounts rounds and rebuilds the tabs.
 */
package com.torverex.fantamaster;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;
import com.torverex.fantamaster.newstats.NewStatsDetailActivity;

import de.hdodenhof.circleimageview.CircleImageView;
import me.grantland.widget.AutofitHelper;

import java.util.ArrayList;
import java.util.List;

public class MarksActivity extends MyBaseActivity {

    /**
     * Reads the outer items field directly; the same list is handed to super, so the adapter's
     * count and these lookups stay in step.
     */
    private class MarksAdapter extends ArrayAdapter<Object> implements SectionIndexer {

        public MarksAdapter(Context context, int textViewResourceId, List<Object> objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public int getViewTypeCount() {
            // Matches the three values getItemViewType returns (0 row, 1 header, 2 ad), so
            // ListView only recycles a convertView into a position of the same type, and getView
            // can cast it to that type's layout.
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            // null entries are ad slots, strings are team headers
            if (items.get(position) == null)
                return 2;
            else if (items.get(position) instanceof String)
                return 1;
            else
                return 0;
        }

        /**
         * Counts String headers in order and returns the index of the header numbered section;
         * e.g. for [null, "X", row, null, "Y", row], section 1 returns 4. A section past the last
         * header returns 0, the top of the list.
         */
        @Override
        public int getPositionForSection(int section) {
            int s = 0;
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i) != null && items.get(i) instanceof String) {
                    if (s == section) {
                        return i;
                    }
                    s++;
                }
            }
            return 0;
        }

        @Override
        public int getSectionForPosition(int position) {
            // Tracks the latest header seen at or before position; starting from -1 makes the
            // first header section 0, so in the example above position 5 gives 1.
            int s = -1;
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i) != null && items.get(i) instanceof String) {
                    s++;
                }
                if (position == i)
                    return s;
            }
            return 0;
        }

        @Override
        public Object[] getSections() {
            // Headers are collected in list order, so the array index of each one is the section
            // number used by the two methods above.
            ArrayList<Object> list = new ArrayList<Object>();
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i) != null && items.get(i) instanceof String) {
                    list.add(items.get(i));
                }
            }
            return list.toArray();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View v = convertView;
            int type = getItemViewType(position);

            if (type == 2) {
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.marks_infeed, parent, false);
                }

                // A single AdView is shared by every ad slot; loaded records whether it already
                // existed, so an ad request is made only when it is first created.
                boolean loaded = (adView != null);
                if (!loaded) {
                    adView = new AdView(MarksActivity.this);
                    adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
                    adView.setAdSize(AdSize.MEDIUM_RECTANGLE);

                    adView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    ((LinearLayout) v).addView(adView);
                } else {
                    // A View can have only one parent, so the shared AdView is detached from its
                    // previous slot before being added to this one; if this throws, the slot stays
                    // without the ad.
                    try {
                        if (adView.getParent() != null && adView.getParent() instanceof ViewGroup)
                            ((ViewGroup) adView.getParent()).removeView(adView);

                        ((LinearLayout) v).addView(adView);
                    } catch (Exception e) {
                    }
                }

                // With the remove-ads feature on, the ad stays hidden and no request is made.
                if (MyApplication.hasFeature("remove_ads_2025")) {
                    adView.setVisibility(View.GONE);
                } else {
                    adView.setVisibility(View.VISIBLE);
                    if (!loaded) {
                        AdRequest adRequest = new AdRequest.Builder().build();
                        adView.loadAd(adRequest);
                    }
                }
            } else if (type == 0) {
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.marks_cell, parent, false);
                }

                ContentValues elem = (ContentValues) items.get(position);

                TextView role = (TextView) v.findViewById(R.id.playerRole);
                TextView name = (TextView) v.findViewById(R.id.playerName);
                CircleImageView image = (CircleImageView) v.findViewById(R.id.playerImage);
                LinearLayout eventsLayout = (LinearLayout) v.findViewById(R.id.eventsLayout);
                TextView voto = (TextView) v.findViewById(R.id.playerVoto);
                TextView fantavoto = (TextView) v.findViewById(R.id.playerFantavoto);
                TextView votoLabel = (TextView) v.findViewById(R.id.playerVotoLabel);

                role.setTypeface(MyApplication.getTypeface("AkrobatExtraBold"));
                name.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                voto.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                fantavoto.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                votoLabel.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                name.setText(elem.getAsString("name"));
                // Sets the starting size on every bind, before AutofitHelper fits the name into
                // the cell.
                name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
                AutofitHelper.create(name);
                MyApplication.loadPlayerImage(image, elem.getAsString("name"), elem.getAsString("team"), true);

                // Role letters P, D, C and A choose the badge background and photo border colour;
                // any other letter leaves whatever a recycled view already had.
                switch(elem.getAsString("role")) {
                    case "P":
                        role.setBackgroundResource(R.drawable.gk_small_background);
                        image.setBorderColor(ContextCompat.getColor(MarksActivity.this, R.color.goalkeeper));
                        break;
                    case "D":
                        role.setBackgroundResource(R.drawable.df_small_background);
                        image.setBorderColor(ContextCompat.getColor(MarksActivity.this, R.color.defender));
                        break;
                    case "C":
                        role.setBackgroundResource(R.drawable.md_small_background);
                        image.setBorderColor(ContextCompat.getColor(MarksActivity.this, R.color.midfielder));
                        break;
                    case "A":
                        role.setBackgroundResource(R.drawable.at_small_background);
                        image.setBorderColor(ContextCompat.getColor(MarksActivity.this, R.color.attacker));
                        break;
                }

                role.setText(elem.getAsString("role"));

                Float mark = elem.getAsFloat("mark");
                // A missing or zero mark shows "SV" in both fields. Otherwise one decimal is
                // shown, e.g. 6.5 becomes "6.5", with the decimal separator of the default locale.
                if (mark == null || mark == 0) {
                    voto.setText("SV");
                    fantavoto.setText("SV");
                } else {
                    voto.setText(String.format("%.1f", mark));
                    fantavoto.setText(String.format("%.1f", elem.getAsFloat("fmark")));
                }

                // A recycled row may still hold the previous player's icons.
                eventsLayout.removeAllViews();
                float density = getResources().getDisplayMetrics().density;
                // Icons are 20dp square with a 3dp right gap; at density 3 that is 60px with a 9px
                // gap.
                int dim = (int) (20 * density);
                // eventKeys and eventIcons are parallel arrays, and index i pairs a ContentValues key with its
                // icon code. Their order sets the order of the icons.
                String eventKeys[] = new String[]{"enter", "exit", "goal", "wingoal", "drawgoal", "gotgoal", "assist", "penalty", "mpenalty", "spenalty", "owngoal", "ycard", "rcard"};
                String eventIcons[] = new String[]{"IN", "OUT", "G", "WIN", "DRAW", "GG", "ASS", "PEN", "MP", "SP", "OG", "YC", "RC"};
                // Adds one icon per counted event, in key order; e.g. goal=2 and ycard=1 give two
                // goal icons, then one yellow-card icon. A missing key counts as 0.
                for (int i = 0; i < eventKeys.length; i++) {
                    int val = 0;
                    if (elem.containsKey(eventKeys[i]))
                        val = elem.getAsInteger(eventKeys[i]);
                    if (val > 0) {
                        for (int j = 0; j < val; j++) {
                            ImageView view = new ImageView(MarksActivity.this);
                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dim, dim);
                            lp.setMargins(0, 0, (int) (3 * density), 0);
                            view.setLayoutParams(lp);
                            MyApplication.loadEventIcon(view, eventIcons[i]);
                            eventsLayout.addView(view);
                        }
                    }
                }
            } else {
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.header_team, parent, false);
                }

                String header = (String) items.get(position);
                TextView name = (TextView) v.findViewById(R.id.teamName);
                name.setTypeface(MyApplication.getTypeface("AkrobatExtraBold"));
                // The header shows the first three letters of the team in upper case, so team
                // names need at least three characters.
                name.setText(header.substring(0, 3).toUpperCase());
                MyApplication.loadTeamLogo((ImageView) v.findViewById(R.id.teamImage), header);
            }

            return v;
        }
    }

    private class MarksLoadTask extends AsyncTask<Boolean, Void, List<ContentValues>> {

        /**
         * Set in doInBackground and read in onPostExecute to decide whether the tabs are rebuilt.
         */
        private boolean refresh;

        @Override
        protected List<ContentValues> doInBackground(Boolean... params) {
            refresh = params[0];

            // The repository lock is held for the whole read and released in finally, even when a
            // query throws.
            TeamRepository.acquireLock();
            try {

            // On refresh the round count is the last stored day, plus one extra round when
            // temporary marks exist, and the newest round is selected; e.g. last day 12 with
            // temporary marks gives roundCount 13 and selectedRound 13.
            if (refresh) {
                roundCount = TeamRepository.getLastDay(season);
                hasLiveDay =  TeamRepository.hasTempMarks(season);
                if (hasLiveDay)
                	roundCount++;
                selectedRound = roundCount;
            }

            List<ContentValues> list;
            // Only the extra live round reads temporary marks, keyed by source alone; every other
            // round reads stored marks by source, season and round.
            if (hasLiveDay && selectedRound == roundCount)
                list = TeamRepository.getTempMarksWithPlayers(selectedSource);
            else 
                list = TeamRepository.getMarksByDayWithPlayers(selectedSource, season, selectedRound);

            return list;
            } finally {
                TeamRepository.releaseLock();
            }
        }

        @Override
        protected void onCancelled(List<ContentValues> result) {
            // A cancelled load only closes the dialog and leaves items as they were.
            if (loadingDialog != null)
                loadingDialog.dismiss();
        }

        @Override
        protected void onPostExecute(List<ContentValues> result) {
            if (loadingDialog != null)
                loadingDialog.dismiss();

            // Rebuilds the flat list. The rows are expected to be grouped by team, since a header
            // is added each time the team changes (ignoring case), so a team split into two runs
            // gets two headers.
            items.clear();
            String curTeam = null;
            int count = 0;
            for (int i = 0; i < result.size(); i++) {
                ContentValues elem = result.get(i);
                String team = elem.getAsString("curteam");
                // Rows without a team are skipped, as on the new marks screen.
                if (team == null || team.isEmpty()) continue;
                if (curTeam == null || !curTeam.equalsIgnoreCase(team)) {
                    // Puts an ad slot before the second team's header (count is 1 there) and
                    // before the headers of two specific teams, unless remove-ads is on; e.g.
                    // teams X, Y, Z give X, rows, null, Y, rows, Z, rows.
                    if (count == 1 || team.equalsIgnoreCase("Inter") || team.equalsIgnoreCase("Napoli")) {
                        if (!MyApplication.hasFeature("remove_ads_2025")) {
                            items.add(null);
                        }
                    }
                    items.add(team);
                    count++;
                    curTeam = team;
                }

                items.add(elem);
            }

            if (refresh) {
                TabLayout tabLayout = (TabLayout) findViewById(R.id.dayTabLayout);
                tabLayout.removeAllTabs();

                // Tabs run newest first, e.g. roundCount 13 gives "13" down to "1", so tab
                // position p means round roundCount - p, as onTabSelected computes.
                for (int i = 0; i < roundCount; i++) {
                    tabLayout.addTab(tabLayout.newTab().setText(String.valueOf(roundCount - i)));
                }

                // The flag is off while tab 0 is selected, so that selection only sets
                // selectedRound and does not start another load.
                tabListenerEnabled = false;
                if (roundCount > 0)
                    tabLayout.getTabAt(0).select();
                tabListenerEnabled = true;
            }

            marksAdapter.notifyDataSetChanged();

            ListView lv = (ListView) findViewById(R.id.marksList);
            // Jumps back to the top, since the list now holds a different round or source.
            lv.setSelection(0);
        }
    }

    /**
     * Shown by loadMarks and dismissed by the task callbacks and by onPause.
     */
    private Dialog loadingDialog;
    /**
     * Holds only the most recently started task; onDestroy cancels it.
     */
    private AsyncTask loadTask;
    private MarksAdapter marksAdapter;

    /**
     * Shared with the adapter and changed only in onPostExecute, on the UI thread.
     */
    private List<Object> items;

    /**
     * Replaced by the first four characters of the season menu item's title.
     */
    private int season = 2025;
    private int roundCount;
    /**
     * Round number shown, from 1 to roundCount; set by refresh or by tab selection.
     */
    private int selectedRound;
    /**
     * Source key sent to the repository and kept in shared preferences.
     */
    private String selectedSource;
    
    private boolean tabListenerEnabled = true;
    
    /**
     * Set only on refresh; later loads reuse it to decide whether the newest round reads temporary
     * marks.
     */
    private boolean hasLiveDay;

    /**
     * Created lazily by getView and moved between ad slots as rows are recycled.
     */
    private AdView adView;

    /**
     * Each call shows a new dialog and starts a new task; refresh also resets the round list and
     * selection to the newest round.
     */
    private void loadMarks(boolean refresh) {
        loadingDialog = ProgressDialogs.show(MarksActivity.this, "Voti", "Caricamento in corso...", true, false);
        loadTask = new MarksLoadTask().execute(refresh);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_marks);

        // The default source is written on first launch so the menu and later sessions find a
        // stored value.
        selectedSource = PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext).getString("marks_selected_source", null);
        if (selectedSource == null) {
            selectedSource = "corriere";
            PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext).edit().putString("marks_selected_source", selectedSource).apply();
        }

        TabLayout tabLayout = (TabLayout) findViewById(R.id.dayTabLayout);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // selectedRound is updated even while the listener is disabled, so the next load
                // uses the tab on screen.
                selectedRound = roundCount - tab.getPosition();
                if (tabListenerEnabled)
                    loadMarks(false);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        items = new ArrayList<>();
        marksAdapter = new MarksAdapter(this, R.layout.marks_cell, items);
        ListView lv = (ListView) findViewById(R.id.marksList);
        lv.setFastScrollEnabled(true);
        lv.setAdapter(marksAdapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only player rows open the detail screen, keyed by player name; headers and ad
                // slots ignore clicks.
                if (marksAdapter.getItemViewType(position) == 0) {
                    Intent intent = new Intent(MarksActivity.this, NewStatsDetailActivity.class);
                    intent.putExtra("player", ((ContentValues) items.get(position)).getAsString("name"));
                    startActivity(intent);
                }
            }
        });

        // The first load refreshes so the round count and tabs are built.
        loadMarks(true);

        try {
            ((MyApplication) getApplication()).maybeShowInterstitial(this);
        } catch (Exception ignored) {
        }

        AnalyticsHelper.noop();
        AnalyticsHelper.logEvent("Marks");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.marks_menu, menu);
        
        // Item 2 of the menu holds the source submenu, whose entries 0 to 2 match the source keys;
        // an unknown key checks entry 0.
        if (selectedSource != null) {
        switch (selectedSource) {
        case "fantagazzetta":
            menu.getItem(2).getSubMenu().getItem(1).setChecked(true);
            break;
        case "gazzetta":
            menu.getItem(2).getSubMenu().getItem(2).setChecked(true);
            break;
        default:
            menu.getItem(2).getSubMenu().getItem(0).setChecked(true);
            break;
    }
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so no views of the
        // destroyed screen are touched.
        if (loadTask != null)
            loadTask.cancel(true);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (item.getGroupId() == R.id.stagione) {
            item.setChecked(true);
            // The title must start with four digits, otherwise parseInt throws. A new season needs
            // a refresh to recount its rounds.
            season = Integer.parseInt(item.getTitle().toString().substring(0, 4));
            loadMarks(true);
            return true;
        } else if (item.getGroupId() == R.id.redazione) {
            item.setChecked(true);
            // A title matching no case leaves the source unchanged but still reloads.
            switch (item.getTitle().toString()) {
                case "FantaMaster":
                    selectedSource = "corriere";
                    break;
                case "Voti Redazionali":
                    selectedSource = "fantagazzetta";
                    break;
                case "Fantacampionato Gazzetta":
                    selectedSource = "gazzetta";
                    break;
            }
            // A non-refresh load keeps the current round and tabs and only changes the source.
            loadMarks(false);
            
            PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext).edit().putString("marks_selected_source", selectedSource).apply();
            
            return true;
        } else if (id == R.id.top || id == R.id.flop) {
            Intent intent = new Intent(MarksActivity.this, MarksTopFlopActivity.class);
            intent.putExtra("top", id == R.id.top);
            intent.putExtra("season", season);
            ArrayList<ContentValues> array = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                Object entry = items.get(i);
                if (entry != null && entry instanceof ContentValues) {
                    ContentValues elem = (ContentValues) entry;
                    Float mark = elem.getAsFloat("mark");
                    if (mark != null && mark > 0) {
                        array.add(elem);
                    }
                }
            }
            intent.putExtra("marks", array);
            startActivity(intent);
            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Dismissed and nulled, so a task finishing while paused skips its own dismiss.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        super.onPause();
    }

}
