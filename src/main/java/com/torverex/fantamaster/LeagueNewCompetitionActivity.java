/*
 * Runs a six-step wizard that builds a new competition for the current league and posts it to the
 * server. The int step decides what the single ListView shows, what a row tap does and which
 * header buttons are visible. The steps are type, teams, format, fixtures, group slots and match
 * days. Taps and the next button move step forward along a path that depends on competitionType,
 * and goToPreviousStep walks that path back. The tap handler, the adapter and the save path all
 * share the choices kept in the activity's fields; once the day count is checked,
 * createCompetition turns them into one JSON body with a list of rounds.
 */
package com.torverex.fantamaster;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import cz.msebera.android.httpclient.Header;
import com.loopj.android.http.JsonHttpResponseHandler;
import app.ui.picker.PickerDialog;
import toast.ToastUtils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeagueNewCompetitionActivity extends MyBaseActivity {
    /**
     * Static, so the league read in onCreate is shared by every instance of this activity. Its
     * 'teams' array feeds the team list, the slot picker and the random fill, and its 'id' is used
     * when posting.
     */
    private static JSONObject leagueData;
    /**
     * Current wizard step, 1 to 6: 1 type, 2 teams, 3 format, 4 fixtures, 5 group slots, 6 days.
     * After onCreate, each change of step is followed by updateHeader and notifyDataSetChanged, so
     * the header and the list always match it.
     */
    private int step;
    private CompetitionAdapter adapter;
    /**
     * One-letter code picked at step 1: p, f, c, h or o, in the order of the five rows of the
     * first list. It decides the step path, the validation in goToNextStep and the round types
     * written by createCompetition.
     */
    private String competitionType;
    /**
     * Set when a step 4 row is tapped (standard, asymmetric or reversed). Cleared when going back
     * from step 4, and sent as fixtures_type only when not null.
     */
    private String fixturesType;
    /**
     * Ids of the teams taking part. It starts as every league team and is toggled at step 2. The
     * values are Long, so removing with a Long argument removes by value rather than by index.
     */
    private List<Long> selectedTeams;
    /**
     * Candidate formats rebuilt by goToNextStep before step 3. Each holds npools, rounds and
     * final; cup formats also hold winners, npoolteams, lastpoolteams and ngames.
     */
    private List<ContentValues> poolConfigs;
    /**
     * Groups built at step 3, each with a 'name' and a 'teams' string holding a JSON array of full
     * team objects, or JSON null for empty slots. Because the array is kept as a string, every
     * change parses it, builds a new array and puts the string back.
     */
    private List<ContentValues> groups;
    /**
     * Match days numbered 1 to 38 that the competition will use. The set has no order;
     * createCompetition sorts a copy.
     */
    private Set<Integer> selectedDays;
    /**
     * Format tapped at step 3; read again when leaving step 5 and when building the rounds.
     */
    private ContentValues selectedConfig;
    /**
     * Number of days the chosen cup format needs. A value of 0 means showNameDialog accepts any
     * non-empty day selection.
     */
    private int expectedDays;

    /**
     * From step 2 onward, back moves inside the wizard through goToPreviousStep. Only at step 1
     * does it leave the activity.
     */
    @Override
    public void onBackPressed() {
        if (step > 1) {
            goToPreviousStep();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_league_new_competition);

        // The league must already be set globally when this screen opens. Without it nothing can
        // be listed, so the activity closes and the return stops the rest of setup from reading a
        // null league.
        leagueData = MyApplication.currentLeague;
        if (leagueData == null) {
            finish();
            return;
        }

        // Every league team starts selected, so step 2 opens with all rows checked. A JSON error
        // stops the copy early and keeps the ids read so far.
        step = 1;
        selectedTeams = new ArrayList<>();
        try{
            JSONArray teams = leagueData.getJSONArray("teams");
            for (int i=0;i<teams.length();i++) {
                selectedTeams.add(teams.getJSONObject(i).getLong("id"));
            }
        } catch (JSONException e) {
            // ignore
        }
        poolConfigs = new ArrayList<>();
        groups = new ArrayList<>();
        selectedDays = new HashSet<>();

        TextView headerTitle = (TextView)findViewById(R.id.headerTitle);
        headerTitle.setTypeface(MyApplication.getTypeface("AkrobatBold"));

        FloatingActionButton nextButton = (FloatingActionButton)findViewById(R.id.nextButton);
        FloatingActionButton saveButton = (FloatingActionButton)findViewById(R.id.saveButton);
        Button randomButton = (Button)findViewById(R.id.randomButton);
        Button selectAllButton = (Button)findViewById(R.id.selectAllButton);

        // The next button is visible only at steps 2 and 5, where goToNextStep validates before
        // moving on.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToNextStep();
            }
        });
        // The save button is visible only at step 6; showNameDialog checks the day selection
        // before it asks for a name.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNameDialog();
            }
        });
        randomButton.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        randomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fills every group slot at step 5 by drawing, without repeats, from the selected
                // teams in league order. The slots across all groups add up to the selected team
                // count: pairs for h, or pools-1 groups of npoolteams plus one of lastpoolteams
                // for c. The pool therefore empties exactly; for example, 13 teams in groups of 6
                // and 7 use all 13. Slots already filled by hand are overwritten as well.
                try {
                    List<JSONObject> teams = new ArrayList<>();
                    JSONArray allTeams = leagueData.getJSONArray("teams");
                    for (int i=0;i<allTeams.length();i++) {
                        if (selectedTeams.contains(allTeams.getJSONObject(i).getLong("id"))) {
                            teams.add(allTeams.getJSONObject(i));
                        }
                    }
                    Random r = new Random();
                    for (ContentValues e:groups) {
                        // Only the length of the current array is used; its contents are replaced.
                        JSONArray teamIds = new JSONArray(e.getAsString("teams"));
                        JSONArray newIds = new JSONArray();
                        for (int i=0;i<teamIds.length();i++) {
                            // Removing the drawn team keeps it from being drawn for another slot,
                            // and nextInt is bounded by the shrinking pool size.
                            newIds.put(teams.remove(r.nextInt(teams.size())));
                        }
                        e.put("teams", newIds.toString());
                    }
                    adapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    // ignore
                }
            }
        });
        selectAllButton.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At step 2 the button toggles: if every league team is already selected it clears
                // the list, otherwise it selects all of them.
                if (step == 2) {
                    try {
                        JSONArray teams = leagueData.getJSONArray("teams");
                        if (selectedTeams.size() == teams.length()) {
                            selectedTeams.clear();
                        } else {
                            selectedTeams.clear();
                            for (int i=0;i<teams.length();i++) {
                                selectedTeams.add(teams.getJSONObject(i).getLong("id"));
                            }
                        }
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } catch (JSONException e) {
                        // ignore
                    }
                } else if (step == 6) {
                    // The same toggle applies to the 38 days at step 6: a full set is cleared, and
                    // anything else becomes days 1 to 38.
                    if (selectedDays.size() == 38) {
                        selectedDays.clear();
                    } else {
                        selectedDays.clear();
                        for (int i=1;i<=38;i++) {
                            selectedDays.add(i);
                        }
                    }
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });

        // One adapter serves every step. Its count, view types and rows all switch on step, so a
        // change of step only needs notifyDataSetChanged.
        adapter = new CompetitionAdapter();
        ListView listView = (ListView)findViewById(R.id.newCompetitionList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap means something different at each step, and positions index the rows the
                // adapter draws for that same step.
                switch (step) {
                    case 1:
                        switch (position) {
                            // Positions match the five titles drawn for type 0 rows in getView, in
                            // the same order.
                            case 0: competitionType = "p"; break;
                            case 1: competitionType = "f"; break;
                            case 2: competitionType = "c"; break;
                            case 3: competitionType = "h"; break;
                            case 4: competitionType = "o"; break;
                        }
                        // Every competition type goes to team selection next.
                        step = 2;
                        updateHeader();
                        adapter.notifyDataSetChanged();
                        break;
                    // Toggles one team. The row position is the team's index in the league array,
                    // the same index getView uses to draw it.
                    case 2:
                        try {
                            JSONArray teams = leagueData.getJSONArray("teams");
                            // Boxed Long, so the remove below is remove(Object) and takes out the
                            // id, not the element at that index.
                            Long tid = teams.getJSONObject(position).getLong("id");
                            if (selectedTeams.contains(tid)) {
                                selectedTeams.remove(tid);
                            } else {
                                selectedTeams.add(tid);
                            }
                            adapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            // ignore
                        }
                        break;
                    case 3:
                        // Earlier groups are dropped, so going back to step 3 and choosing again
                        // starts from empty slots.
                        selectedConfig = poolConfigs.get(position);
                        groups.clear();
                        // A playoff cup pairs teams directly. With 8 selected teams this makes 4
                        // groups of two empty slots, named Scontro diretto 1 to 4.
                        if (competitionType.equalsIgnoreCase("h")) {
                            for (int i=0;i<selectedTeams.size()/2;i++) {
                                JSONArray slots = new JSONArray();
                                slots.put(JSONObject.NULL);
                                slots.put(JSONObject.NULL);
                                ContentValues group = new ContentValues();
                                group.put("name", String.format("Scontro diretto %d",i+1));
                                group.put("teams", slots.toString());
                                groups.add(group);
                            }
                        } else {
                            // A group cup makes npools groups, each with npoolteams empty slots
                            // except the last, which gets lastpoolteams. For example, 13 teams in
                            // 2 pools gives Gruppo 1 with 6 slots and Gruppo 2 with 7.
                            int pools = selectedConfig.getAsInteger("npools");
                            int poolteams = selectedConfig.getAsInteger("npoolteams");
                            int lastpoolteams = selectedConfig.getAsInteger("lastpoolteams");

                            for (int p=0;p<pools;p++) {
                                String poolName = String.format("%d", p+1);
                                if (p == pools-1) { // last pool
                                    JSONArray slots = new JSONArray();
                                    for (int t=0;t<lastpoolteams;t++) {
                                        slots.put(JSONObject.NULL);
                                    }
                                    ContentValues group = new ContentValues();
                                    group.put("name", String.format("Gruppo %s", poolName));
                                    group.put("teams", slots.toString());
                                    groups.add(group);
                                } else {
                                    JSONArray slots = new JSONArray();
                                    for (int t=0;t<poolteams;t++) {
                                        slots.put(JSONObject.NULL);
                                    }
                                    ContentValues group = new ContentValues();
                                    group.put("name", String.format("Gruppo %s", poolName));
                                    group.put("teams", slots.toString());
                                    groups.add(group);
                                }
                            }
                        }
                        // Group cups still pass through the fixtures step, while playoff cups go
                        // straight to filling slots.
                        step = competitionType.equalsIgnoreCase("c") ? 4 : 5;
                        updateHeader();
                        adapter.notifyDataSetChanged();
                        break;
                    case 4:
                        // Index order matches the three rows drawn for step 4 in getView.
                        String[] types = {"standard", "asymmetric", "reversed"};
                        fixturesType = types[position];
                        // For c, step 4 comes after the format, so slots follow. For f, it comes
                        // straight after the teams, so the days step follows with all 38 days
                        // preselected and expectedDays set to 0, which turns off the count check
                        // in showNameDialog.
                        step = competitionType.equalsIgnoreCase("c") ? 5 : 6;
                        if (!competitionType.equalsIgnoreCase("c")) {
                            selectedDays.clear();
                            for (int i = 1; i <= 38; i++) {
                                selectedDays.add(i);
                            }
                            expectedDays = 0;
                        }
                        updateHeader();
                        adapter.notifyDataSetChanged();
                        break;
                    case 5:
                        // locate the tapped slot and collect the teams already assigned to groups
                        List<Long> selectedTeams = new ArrayList<>();
                        // This local list shadows the field of the same name. It holds the ids
                        // already placed in any group, while the field, reached through
                        // LeagueNewCompetitionActivity.this, holds the teams chosen at step 2.
                        JSONArray teamIds=null;
                        ContentValues selectedGroup=null;
                        int selectedIndex = 0;
                        int currentIndex = 0;
                        boolean finded = false;
                        // The list is flat: each group contributes a header row followed by one
                        // row per slot. This walk mirrors getItemViewType, so a slot found here
                        // sits at the same position as the row that was drawn. For example, with
                        // two groups of 3 slots, position 5 is the first slot of the second group.
                        for (ContentValues g:groups) {
                            if (currentIndex == position) finded = true;
                            currentIndex++;
                            JSONArray groupTeamIds;
                            try {
                                groupTeamIds = new JSONArray(g.getAsString("teams"));
                            } catch (JSONException e) {
                                continue;
                            }
                            try {
                                for (int i=0; i<groupTeamIds.length(); i++) {
                                    // Empty slots are JSON null, so they are skipped when
                                    // collecting assigned ids.
                                    if (!groupTeamIds.isNull(i)) {
                                        selectedTeams.add(groupTeamIds.getJSONObject(i).getLong("id"));
                                    }
                                    if (currentIndex == position) {
                                        teamIds = groupTeamIds;
                                        selectedIndex = i;
                                        selectedGroup = g;
                                    }
                                    currentIndex++;
                                }
                            } catch (JSONException e) {
                                // ignore
                            }
                        }

                        // Taps on a group header do nothing. A tapped slot is filled through a
                        // picker when empty, or emptied when it already holds a team.
                        if (!finded) {
                            if (teamIds.isNull(selectedIndex)) {
                                final PickerDialog pickerDialog = new PickerDialog(LeagueNewCompetitionActivity.this, "Seleziona Squadra");
                                final List<JSONObject> availableTeams = new ArrayList<>();
                                try {
                                    JSONArray leagueTeams = leagueData.getJSONArray("teams");
                                    // A team is offered only when it was chosen at step 2 and is
                                    // not yet placed in any group. availableTeams keeps those
                                    // teams in league order, and the position tapped in the picker
                                    // indexes into it.
                                    CharSequence texts[][] = new CharSequence[leagueTeams.length()][3];
                                    for (int i=0;i<leagueTeams.length();i++) {
                                        Long tid = leagueTeams.getJSONObject(i).getLong("id");
                                        if (!(LeagueNewCompetitionActivity.this.selectedTeams.contains(tid) && !selectedTeams.contains(tid)))
                                            continue;
                                        availableTeams.add(leagueTeams.getJSONObject(i));
                                        texts[i][0]=leagueTeams.getJSONObject(i).getString("team_name");
                                        // Teams without colours are shown in black on white.
                                        texts[i][1]=leagueTeams.getJSONObject(i).isNull("primary_color") ? "000000" : leagueTeams.getJSONObject(i).getString("primary_color");
                                        texts[i][2]=leagueTeams.getJSONObject(i).isNull("secondary_color") ? "FFFFFF" : leagueTeams.getJSONObject(i).getString("secondary_color");
                                    }
                                    pickerDialog.addItems(PickerDialog.createColoredItems(texts, 0));
                                } catch (JSONException e) {
                                    Log.e("LeagueNewCompetition 1",e.getMessage());
                                }

                                // Copies for the listener, which needs final variables and runs
                                // after this tap handler has returned.
                                final JSONArray finalTeamIds = teamIds;
                                final int finalSelectedIndex = selectedIndex;
                                final ContentValues finalSelectedGroup = selectedGroup;
                                pickerDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        try {
                                            // Rebuilds the slot array with the picked team object
                                            // at the tapped index and every other entry unchanged,
                                            // then stores it as the group's new string.
                                            JSONArray newTeamIds = new JSONArray();
                                            for (int i = 0; i < finalTeamIds.length(); i++) {
                                                if (i == finalSelectedIndex) {
                                                    newTeamIds.put(availableTeams.get(position));
                                                } else if (!finalTeamIds.isNull(i)) {
                                                    newTeamIds.put(finalTeamIds.getJSONObject(i));
                                                } else {
                                                    newTeamIds.put(JSONObject.NULL);
                                                }
                                            }
                                            finalSelectedGroup.put("teams", newTeamIds.toString());
                                            adapter.notifyDataSetChanged();
                                        } catch (JSONException e) {
                                            Log.e("LeagueNewCompetition 3",e.getMessage());
                                        }
                                    }
                                });
                                pickerDialog.show();
                            } else {
                                // The slot already holds a team. The array is rebuilt with JSON
                                // null in its place, so that team shows up in the picker again.
                                try {
                                    JSONArray newTeamIds = new JSONArray();
                                    for (int i = 0; i < teamIds.length(); i++) {
                                        if (i == selectedIndex) {
                                            newTeamIds.put(JSONObject.NULL);
                                        } else if (!teamIds.isNull(i)) {
                                            newTeamIds.put(teamIds.getJSONObject(i));
                                        } else {
                                            newTeamIds.put(JSONObject.NULL);
                                        }
                                    }
                                    selectedGroup.put("teams", newTeamIds.toString());
                                    adapter.notifyDataSetChanged();
                                } catch (JSONException e) {
                                    // ignore
                                }
                            }
                        }
                        break;
                    case 6:
                        // Row position p stands for day p+1, so days run from 1 to 38.
                        if (selectedDays.contains(position+1)) {
                            selectedDays.remove(position+1);
                        } else {
                            selectedDays.add(position+1);
                        }
                        adapter.notifyDataSetChanged();
                        break;
                }
            }
        });

        // Sets the title and buttons for step 1; every later change of step calls this again.
        updateHeader();

        // Any exception from the interstitial call is swallowed, so setup is not interrupted.
        try{
            ((MyApplication)getApplication()).maybeShowInterstitial(this);
        } catch (Exception ignored) { }

        AnalyticsHelper.noop();
        AnalyticsHelper.logEvent("LeagueNewCompetition");
    }

    /**
     * Draws the list for the current step from the activity's fields on every call. The adapter
     * keeps no state of its own, and getItem and getItemId return no data because the click
     * handler works from positions only.
     */
    private class CompetitionAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // At step 5 the count is one header per group plus one row per slot. For example,
            // groups of 6 and 7 give 2 + 13 = 15 rows. A group whose string fails to parse adds
            // only its header.
            switch (step) {
                case 1: return 5;
                case 2:
                    try {
                        JSONArray teams = leagueData.getJSONArray("teams");
                        return teams.length();
                    } catch (JSONException e) {
                        return 0;
                    }
                case 3: return poolConfigs.size();
                case 4: return 3;
                case 5:
                    int count = groups.size();
                    for (ContentValues e:groups) {
                        try {
                            JSONArray teamIds = new JSONArray(e.getAsString("teams"));
                            count+=teamIds.length();
                        } catch (JSONException ex) {
                            // ignore
                        }
                    }
                    return count;
                case 6: return 38;
                default: return 0;
            }
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 6;
        }

        @Override
        public int getItemViewType(int position) {
            // Steps 3 and 4 share type 2 because both use the three-line step3 layout, and getView
            // tells them apart by step. At step 5 the same header-then-slots walk as the click
            // handler returns 3 for a header and 4 for a slot.
            switch (step) {
                case 1: return 0;
                case 2: return 1;
                case 3: return 2;
                case 4: return 2;
                case 5:
                    int currentIndex = 0;
                    for (ContentValues g : groups) {
                        if (currentIndex == position) return 3;
                        currentIndex++;
                        try {
                            JSONArray teamIds = new JSONArray(g.getAsString("teams"));
                            for (int i = 0; i < teamIds.length(); i++) {
                                if (currentIndex == position) return 4;
                                currentIndex++;
                            }
                        } catch (JSONException e) {
                            // ignore
                        }
                    }
                    return 0;
                case 6: return 5;
                default: return 0;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each type inflates its layout only when no recycled view is passed in, then binds
            // every field from the current state.
            int type = getItemViewType(position);

            if (type == 0) {
                if (convertView == null) {
                    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = vi.inflate(R.layout.league_new_competition_step1, parent, false);
                }
                TextView titleLabel = (TextView)convertView.findViewById(R.id.titleLabel);
                TextView subtitleLabel = (TextView)convertView.findViewById(R.id.subtitleLabel);

                titleLabel.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                subtitleLabel.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));

                switch (position) {
                    case 0:
                        titleLabel.setText("Somma Punti");
                        subtitleLabel.setText("Tutti contro tutti");
                        break;
                    case 1:
                        titleLabel.setText("Campionato");
                        subtitleLabel.setText("Scontri diretti tra tutte le squadre");
                        break;
                    case 2:
                        titleLabel.setText("Coppa con Gruppi");
                        subtitleLabel.setText("Gruppi + Scontri ad eliminazione diretta");
                        break;
                    case 3:
                        titleLabel.setText("Coppa con Playoff");
                        subtitleLabel.setText("Solo scontri ad eliminazione diretta");
                        break;
                    case 4:
                        titleLabel.setText("Formula 1");
                        subtitleLabel.setText("Tutti contro tutti con punteggi in stile F1");
                        break;
                    default:
                        titleLabel.setText("");
                        subtitleLabel.setText("");
                }
            } else if (type == 1) {
                if (convertView == null) {
                    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = vi.inflate(R.layout.league_new_competition_step2, parent, false);
                }
                try {
                    JSONArray teams = leagueData.getJSONArray("teams");
                    JSONObject teamData = teams.getJSONObject(position);

                    TextView titleLabel = (TextView)convertView.findViewById(R.id.titleLabel);
                    TextView subtitleLabel = (TextView)convertView.findViewById(R.id.subtitleLabel);
                    RoundedImageView selectedImageView = (RoundedImageView)convertView.findViewById(R.id.selectedImageView);

                    titleLabel.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                    subtitleLabel.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));

                    titleLabel.setText(teamData.getString("team_name"));
                    subtitleLabel.setText(teamData.getString("coach"));

                    // Selected teams show a check on the primary colour; the others show a blank
                    // white mark.
                    if (selectedTeams.contains(teamData.getLong("id"))) {
                        selectedImageView.setBackgroundResource(R.color.colorPrimary);
                        selectedImageView.setImageResource(R.drawable.ic_done_white_48dp);
                    } else {
                        selectedImageView.setBackgroundResource(R.color.white);
                        selectedImageView.setImageDrawable(null);
                    }
                } catch (JSONException e) {
                    // ignore
                }
            } else if (type == 2 && step == 3) {
                if (convertView == null) {
                    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = vi.inflate(R.layout.league_new_competition_step3, parent, false);
                }

                ContentValues config = poolConfigs.get(position);

                TextView titleLabel = (TextView)convertView.findViewById(R.id.titleLabel);
                TextView subtitleLabel = (TextView)convertView.findViewById(R.id.subtitleLabel);
                TextView subsubtitleLabel = (TextView)convertView.findViewById(R.id.subsubtitleLabel);

                titleLabel.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                subtitleLabel.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
                subsubtitleLabel.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));

                StringBuilder titleText = new StringBuilder();
                StringBuilder subtitleText = new StringBuilder();
                StringBuilder subsubtitleText = new StringBuilder();

                // Cup formats carry all keys, but playoff formats carry only npools, rounds and
                // final. The containsKey guards give 0 instead of unboxing the null that
                // getAsInteger returns for a missing key.
                int npools = config.getAsInteger("npools");
                int npoolteams = config.containsKey("npoolteams") ? config.getAsInteger("npoolteams") : 0;
                int lastpoolteams = config.containsKey("lastpoolteams") ? config.getAsInteger("lastpoolteams") : 0;
                int ngames = config.containsKey("ngames") ? config.getAsInteger("ngames") : 0;
                int winners = config.containsKey("winners") ? config.getAsInteger("winners") : 0;
                String rounds = config.getAsString("rounds");
                String finalType = config.getAsString("final");

                // For example, npools 2, npoolteams 6 and lastpoolteams 7 read '2 gruppi da 6 di
                // cui uno da 7'. An npools of 0 marks a playoff cup.
                if (npools == 0) {
                    titleText.append("Solo Playoff");
                } else if (lastpoolteams != npoolteams) {
                    titleText.append(String.format("%d gruppi da %d di cui uno da %d", npools, npoolteams, lastpoolteams));
                } else {
                    titleText.append(String.format("%d gruppi da %d", npools, npoolteams));
                }

                if (npools == 0) {
                    subtitleText.append("Nessun gruppo");
                } else if (winners == 1) {
                    subtitleText.append(String.format("Passa solo la prima dopo %d scontri", ngames));
                } else {
                    subtitleText.append(String.format("Passano le prime %d dopo %d scontri", winners, ngames));
                }

                // 'd' means two legs and anything else means a single leg, for both the rounds and
                // the final.
                if (rounds.equalsIgnoreCase("d")) {
                    subsubtitleText.append("Playoff a/r + ");
                } else {
                    subsubtitleText.append("Playoff solo andata + ");
                }
                if (finalType.equalsIgnoreCase("d")) {
                    subsubtitleText.append("Finale a/r");
                } else {
                    subsubtitleText.append("Finale solo andata");
                }

                titleLabel.setText(titleText.toString());
                subtitleLabel.setText(subtitleText.toString());
                subsubtitleLabel.setText(subsubtitleText.toString());
            } else if (type == 2 && step == 4) {
                if (convertView == null) {
                    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = vi.inflate(R.layout.league_new_competition_step3, parent, false);
                }

                TextView titleLabel = (TextView)convertView.findViewById(R.id.titleLabel);
                TextView subtitleLabel = (TextView)convertView.findViewById(R.id.subtitleLabel);
                TextView subsubtitleLabel = (TextView)convertView.findViewById(R.id.subsubtitleLabel);

                titleLabel.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                subtitleLabel.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
                subsubtitleLabel.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));

                // Same order as the types array used when a step 4 row is tapped.
                switch (position) {
                    case 0:
                        titleLabel.setText("Standard (all'italiana)");
                        subtitleLabel.setText("Gironi identici con alternanza casa/trasferta");
                        subsubtitleLabel.setText("Calendario simmetrico (come Serie A fino al 2020/21)");
                        break;
                    case 1:
                        titleLabel.setText("Asimmetrico");
                        subtitleLabel.setText("Gironi differenti con alternanza casa/trasferta");
                        subsubtitleLabel.setText("Calendario asimmetrico (come Serie A dal 2021/22)");
                        break;
                    case 2:
                        titleLabel.setText("A specchio");
                        subtitleLabel.setText("Gironi invertiti con alternanza casa/trasferta");
                        subsubtitleLabel.setText("Calendario invertito (in stile Champions League)");
                        break;
                }
            } else if (type == 3) {
                if (convertView == null) {
                    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = vi.inflate(R.layout.dark_table_header, parent, false);
                }

                TextView titleLabel = (TextView)convertView.findViewById(R.id.header_title);
                titleLabel.setTypeface(MyApplication.getTypeface("AkrobatBold"));

                // Walks header and slot rows until it reaches this header, counting the groups
                // passed. For example, position 4 with a first group of 3 slots stops at
                // groupIndex 1.
                int currentIndex = 0;
                int groupIndex = 0;
                for (ContentValues g:groups) {
                    if (currentIndex == position) break;
                    currentIndex++;
                    groupIndex++;
                    try {
                        JSONArray teamIds = new JSONArray(g.getAsString("teams"));
                        for (int i=0;i<teamIds.length();i++) {
                            currentIndex++;
                        }
                    } catch (JSONException e) {
                        // ignore
                    }
                }
                String name = groups.get(groupIndex).getAsString("name");
                titleLabel.setText(name);
            } else if (type == 4) {
                if (convertView == null) {
                    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = vi.inflate(R.layout.league_new_competition_step1, parent, false);
                }
                // currentIndex is advanced past each header before its slots, so it equals the
                // slot's row position when compared. An empty slot leaves teamData null.
                int currentIndex = 0;
                JSONObject teamData = null;
                for (ContentValues g:groups) {
                    currentIndex++;
                    try {
                        JSONArray teamIds = new JSONArray(g.getAsString("teams"));
                        boolean found = false;
                        for (int i=0;i<teamIds.length();i++) {
                            if (currentIndex == position) {
                                found = true;
                                if (!teamIds.isNull(i))
                                    teamData = teamIds.getJSONObject(i);
                                break;
                            }
                            currentIndex++;
                        }
                        if (found)
                            break;
                    } catch (JSONException e) {
                        // ignore
                    }
                }

                TextView titleLabel = (TextView)convertView.findViewById(R.id.titleLabel);
                TextView subtitleLabel = (TextView)convertView.findViewById(R.id.subtitleLabel);

                titleLabel.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                subtitleLabel.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));

                // An empty slot shows a prompt; tapping it opens the team picker.
                if (teamData == null) {
                    titleLabel.setText("Seleziona Squadra");
                    subtitleLabel.setText("");
                } else {
                    try {
                        titleLabel.setText(teamData.getString("team_name"));
                        subtitleLabel.setText(teamData.getString("coach"));
                    } catch (JSONException e) {
                        // ignore
                    }
                }
            } else if (type == 5) {
                if (convertView == null) {
                    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = vi.inflate(R.layout.league_new_competition_step2, parent, false);
                }
                TextView titleLabel = (TextView)convertView.findViewById(R.id.titleLabel);
                TextView subtitleLabel = (TextView)convertView.findViewById(R.id.subtitleLabel);
                RoundedImageView selectedImageView = (RoundedImageView)convertView.findViewById(R.id.selectedImageView);

                titleLabel.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                subtitleLabel.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));

                // The label is the day number followed by 'a Giornata', for example '3a Giornata'
                // for position 2.
                titleLabel.setText(String.format("%da Giornata", position+1));
                subtitleLabel.setText("");

                if (selectedDays.contains(position+1)) {
                    selectedImageView.setBackgroundResource(R.color.colorPrimary);
                    selectedImageView.setImageResource(R.drawable.ic_done_white_48dp);
                } else {
                    selectedImageView.setBackgroundResource(R.color.white);
                    selectedImageView.setImageDrawable(null);
                }
            }
            return convertView;
        }
    }

    /**
     * The next button shows only at steps 2 and 5, where several taps come before moving on. Steps
     * 1, 3 and 4 advance on a single row tap, and step 6 ends with the save button.
     */
    private void updateHeader() {
        TextView headerTitle = (TextView)findViewById(R.id.headerTitle);
        FloatingActionButton nextButton = (FloatingActionButton)findViewById(R.id.nextButton);
        FloatingActionButton saveButton = (FloatingActionButton)findViewById(R.id.saveButton);
        Button randomButton = (Button)findViewById(R.id.randomButton);
        Button selectAllButton = (Button)findViewById(R.id.selectAllButton);

        switch (step) {
            case 1:
                headerTitle.setText("Tipo Competizione");
                nextButton.setVisibility(View.GONE);
                saveButton.setVisibility(View.GONE);
                randomButton.setVisibility(View.GONE);
                selectAllButton.setVisibility(View.GONE);
                break;
            case 2:
                headerTitle.setText("Squadre coinvolte");
                nextButton.setVisibility(View.VISIBLE);
                saveButton.setVisibility(View.GONE);
                randomButton.setVisibility(View.GONE);
                selectAllButton.setVisibility(View.VISIBLE);
                break;
            case 3:
                headerTitle.setText("Modalita'");
                nextButton.setVisibility(View.GONE);
                saveButton.setVisibility(View.GONE);
                randomButton.setVisibility(View.GONE);
                selectAllButton.setVisibility(View.GONE);
                break;
            case 4:
                headerTitle.setText("Calendario");
                nextButton.setVisibility(View.GONE);
                saveButton.setVisibility(View.GONE);
                randomButton.setVisibility(View.GONE);
                selectAllButton.setVisibility(View.GONE);
                break;
            case 5:
                headerTitle.setText("Gruppi");
                nextButton.setVisibility(View.VISIBLE);
                saveButton.setVisibility(View.GONE);
                randomButton.setVisibility(View.VISIBLE);
                selectAllButton.setVisibility(View.GONE);
                break;
            case 6:
                headerTitle.setText("Giornate");
                nextButton.setVisibility(View.GONE);
                saveButton.setVisibility(View.VISIBLE);
                randomButton.setVisibility(View.GONE);
                selectAllButton.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Handles the next button, so it acts only at steps 2 and 5; the other steps advance from the
     * tap handler.
     */
    private void goToNextStep() {
        if (step == 2) {
            // Checks run in order: at least 2 teams, at least 4 for a group cup, and for a playoff
            // cup a power of two from 2 to 64, so every round halves evenly.
            if (selectedTeams.size() < 2) {
                ToastUtils.error(this, "Una competizione deve prevedere almeno 2 squadre").show();
            } else if (competitionType.equalsIgnoreCase("c") && selectedTeams.size() < 4) {
                ToastUtils.error(this, "Una competizione di tipo Coppa deve prevedere almeno 4 squadre").show();
            } else if (competitionType.equalsIgnoreCase("h") &&
                    selectedTeams.size() != 2 && selectedTeams.size() != 4 && selectedTeams.size() != 8 && selectedTeams.size() != 16 && selectedTeams.size() != 32 && selectedTeams.size() != 64) {
                ToastUtils.error(this, "Una competizione di tipo playoff deve prevedere un numero di partecipanti pari a 2, 4, 8, 16, 32 o 64").show();
            } else {
                // Routes by type: f goes to fixtures, c and h go to the format choice, and p and o
                // go straight to days with all 38 selected and no expected count.
                if (competitionType.equalsIgnoreCase("f")) {
                    step = 4;
                } else if (competitionType.equalsIgnoreCase("c") || competitionType.equalsIgnoreCase("h")) {
                    step = 3;
                    // Formats are rebuilt from the current team count each time, because step 2
                    // may have changed it.
                    poolConfigs.clear();
                    int teams = selectedTeams.size();
                    // A playoff cup has no groups, so only the three leg options are offered:
                    // two-legged rounds and final, two-legged rounds with a single-leg final, or
                    // single legs throughout.
                    if (competitionType.equalsIgnoreCase("h")) {
                        ContentValues vv1 = new ContentValues();
                        vv1.put("npools", 0);
                        vv1.put("rounds", "d");
                        vv1.put("final", "d");

                        ContentValues vv2 = new ContentValues();
                        vv2.put("npools", 0);
                        vv2.put("rounds", "d");
                        vv2.put("final", "s");

                        ContentValues vv3 = new ContentValues();
                        vv3.put("npools", 0);
                        vv3.put("rounds", "s");
                        vv3.put("final", "s");

                        poolConfigs.add(vv1);
                        poolConfigs.add(vv2);
                        poolConfigs.add(vv3);
                    } else {
                        // Tries pool counts 1, 2, 4 and so on. For each, teams / pools teams go in
                        // every pool and the remainder joins the last one; for example, 13 teams
                        // in 2 pools gives 6 and 7. Each ngames value from 1 to 4 then gets three
                        // leg options for each allowed number of winners.
                        int pools = 1;
                        while (true) {
                            int poolteams = teams / pools;
                            int extra = teams % pools;
                            int lastpoolteams = extra != 0 ? poolteams + extra : poolteams;
                            for (int npw = 1; npw <= 4; npw++) {
                                // One winner per pool is offered only with at least 2 pools, since
                                // a single pool with one winner would leave nothing to play off.
                                if (pools > 1) {
                                    ContentValues vv1 = new ContentValues();
                                    vv1.put("winners", 1);
                                    vv1.put("npools", pools);
                                    vv1.put("npoolteams", poolteams);
                                    vv1.put("lastpoolteams", lastpoolteams);
                                    vv1.put("ngames", npw);
                                    vv1.put("rounds", "d");
                                    vv1.put("final", "d");

                                    ContentValues vv2 = new ContentValues();
                                    vv2.put("winners", 1);
                                    vv2.put("npools", pools);
                                    vv2.put("npoolteams", poolteams);
                                    vv2.put("lastpoolteams", lastpoolteams);
                                    vv2.put("ngames", npw);
                                    vv2.put("rounds", "d");
                                    vv2.put("final", "s");

                                    ContentValues vv3 = new ContentValues();
                                    vv3.put("winners", 1);
                                    vv3.put("npools", pools);
                                    vv3.put("npoolteams", poolteams);
                                    vv3.put("lastpoolteams", lastpoolteams);
                                    vv3.put("ngames", npw);
                                    vv3.put("rounds", "s");
                                    vv3.put("final", "s");

                                    poolConfigs.add(vv1);
                                    poolConfigs.add(vv2);
                                    poolConfigs.add(vv3);
                                }

                                ContentValues vv4 = new ContentValues();
                                vv4.put("winners", 2);
                                vv4.put("npools", pools);
                                vv4.put("npoolteams", poolteams);
                                vv4.put("lastpoolteams", lastpoolteams);
                                vv4.put("ngames", npw);
                                vv4.put("rounds", "d");
                                vv4.put("final", "d");

                                ContentValues vv5 = new ContentValues();
                                vv5.put("winners", 2);
                                vv5.put("npools", pools);
                                vv5.put("npoolteams", poolteams);
                                vv5.put("lastpoolteams", lastpoolteams);
                                vv5.put("ngames", npw);
                                vv5.put("rounds", "d");
                                vv5.put("final", "s");

                                ContentValues vv6 = new ContentValues();
                                vv6.put("winners", 2);
                                vv6.put("npools", pools);
                                vv6.put("npoolteams", poolteams);
                                vv6.put("lastpoolteams", lastpoolteams);
                                vv6.put("ngames", npw);
                                vv6.put("rounds", "s");
                                vv6.put("final", "s");

                                poolConfigs.add(vv4);
                                poolConfigs.add(vv5);
                                poolConfigs.add(vv6);

                                // Four winners are offered only when both pool sizes exceed 4.
                                if (poolteams > 4 && lastpoolteams > 4) {
                                    ContentValues vv7 = new ContentValues();
                                    vv7.put("winners", 4);
                                    vv7.put("npools", pools);
                                    vv7.put("npoolteams", poolteams);
                                    vv7.put("lastpoolteams", lastpoolteams);
                                    vv7.put("ngames", npw);
                                    vv7.put("rounds", "d");
                                    vv7.put("final", "d");

                                    ContentValues vv8 = new ContentValues();
                                    vv8.put("winners", 4);
                                    vv8.put("npools", pools);
                                    vv8.put("npoolteams", poolteams);
                                    vv8.put("lastpoolteams", lastpoolteams);
                                    vv8.put("ngames", npw);
                                    vv8.put("rounds", "d");
                                    vv8.put("final", "s");

                                    ContentValues vv9 = new ContentValues();
                                    vv9.put("winners", 4);
                                    vv9.put("npools", pools);
                                    vv9.put("npoolteams", poolteams);
                                    vv9.put("lastpoolteams", lastpoolteams);
                                    vv9.put("ngames", npw);
                                    vv9.put("rounds", "s");
                                    vv9.put("final", "s");

                                    poolConfigs.add(vv7);
                                    poolConfigs.add(vv8);
                                    poolConfigs.add(vv9);
                                }
                            }

                            // Doubling stops once teams / pools drops below 3. For example, with 8
                            // teams, 1 pool gives 24 formats (winners 2 and 4, four ngames values,
                            // three leg options each). 2 pools give 24 more (winners 1 and 2). At
                            // 4 pools, 8 / 4 = 2 ends the loop, for 48 in all.
                            pools *= 2;
                            if (teams / pools < 3) break;
                        }
                    }
                } else {
                    selectedDays.clear();
                    for (int i = 1; i <= 38; i++) {
                        selectedDays.add(i);
                    }
                    expectedDays = 0;
                    step = 6;
                }
                updateHeader();
                adapter.notifyDataSetChanged();
            }
        } else if (step == 5) {
            // Every slot must hold a team before days are chosen, because createCompetition reads
            // an id from each slot.
            boolean nullFound = false;
            for (ContentValues e:groups) {
                try {
                    JSONArray teamIds = new JSONArray(e.getAsString("teams"));
                    for (int i=0;i<teamIds.length();i++) {
                        if (teamIds.isNull(i)) {
                            nullFound = true;
                            break;
                        }
                    }
                } catch (JSONException ex) {
                    // ignore
                }
                if (nullFound) break;
            }

            if (nullFound) {
                ToastUtils.error(this, "Alcuni slot non sono ancora stati assegnati").show();
                return;
            }

            // Cup days are picked by hand starting from an empty set, and the count must match
            // expectedDays.
            selectedDays.clear();

            int npools = selectedConfig.getAsInteger("npools");
            int npoolteams = selectedConfig.containsKey("npoolteams") ? selectedConfig.getAsInteger("npoolteams") : 0;
            int lastpoolteams = selectedConfig.containsKey("lastpoolteams") ? selectedConfig.getAsInteger("lastpoolteams") : 0;
            int ngames = selectedConfig.containsKey("ngames") ? selectedConfig.getAsInteger("ngames") : 0;
            int winners = selectedConfig.containsKey("winners") ? selectedConfig.getAsInteger("winners") : 0;
            String rounds = selectedConfig.getAsString("rounds");
            String finalType = selectedConfig.getAsString("final");

            // Group stage: a pool of n needs n-1 rounds per cycle when n is even and n when odd,
            // times ngames, counted for the last pool, which is the largest. Each halving down to 2
            // entrants adds 2 days for two-legged ("d") rounds or 1, and the final adds 2 or 1.
            // Example: 4 pools of 4, ngames 2, winners 2, d/s gives 3*2 + (8→4→2: 2+2) + 1 = 11.
            expectedDays = 0;
            // count is the number of teams entering the knockout: pools times winners, or every
            // selected team for a playoff cup. For example, 8 playoff teams with single-leg rounds
            // and a two-legged final need 1 + 1 + 2 = 4 days.
            int count = 0;
            if (npools > 0) {
                if (lastpoolteams % 2 == 0) {
                    expectedDays += (lastpoolteams-1) * ngames;
                } else {
                    expectedDays += lastpoolteams * ngames;
                }
                count = npools * winners;
            } else {
                count = selectedTeams.size();
            }
            while (count > 2) {
                count /= 2;
                expectedDays += rounds.equalsIgnoreCase("d") ? 2 : 1;
            }
            expectedDays += finalType.equalsIgnoreCase("d") ? 2 : 1;

            step = 6;
            updateHeader();
            adapter.notifyDataSetChanged();
        }
    }
    /**
     * Reverses the path each type takes forward. p and o jump from 6 back to 2; f goes from 6 to 4
     * and from 4 to 2; h goes from 5 to 3, skipping fixtures; c goes from 4 to 3. Every other case
     * steps back by one. Leaving step 4 clears fixturesType, so it is sent only if chosen again.
     */
    private void goToPreviousStep() {
        if ((competitionType.equalsIgnoreCase("p") || competitionType.equalsIgnoreCase("o")) && step == 6) {
            step = 2;
        } else if (competitionType.equalsIgnoreCase("f") && step == 6) {
            step = 4;
        } else if (competitionType.equalsIgnoreCase("f") && step == 4) {
            fixturesType = null;
            step = 2;
        } else if (competitionType.equalsIgnoreCase("h") && step == 5) {
            step = 3;
        } else if (step == 4) {
            fixturesType = null;
            step = 3;
        } else {
            step--;
        }
        updateHeader();
        adapter.notifyDataSetChanged();
    }

    /**
     * Guards the save: at least one day must be selected, and for cups exactly expectedDays. That
     * count equals the number of sorted days createCompetition slices into group and knockout
     * rounds. Only then is a name asked for.
     */
    private void showNameDialog() {
        if (selectedDays.size() == 0) {
            ToastUtils.error(this, "Non hai selezionato nessuna giornata").show();
            return;
        }
        if (expectedDays > 0 && selectedDays.size() != expectedDays) {
            ToastUtils.error(this, String.format("La competizione si svolge in %d giornate, ne hai selezionate %d", expectedDays, selectedDays.size())).show();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("NUOVA COMPETIZIONE");
        builder.setMessage("Inserisci il nome della nuova Competizione");

        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        final EditText input = new EditText(this);
        input.setHint("Il nome della competizione");
        input.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        input.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        input.setTextColor(ContextCompat.getColor(this, R.color.darkfmblue));
        input.setHintTextColor(ContextCompat.getColor(this, R.color.bluegrey));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(10, 10, 10, 10);
        input.setLayoutParams(lp);
        ll.addView(input);
        builder.setView(ll);

        // The name is trimmed. A blank name shows an error after the dialog has already closed, so
        // the user starts again from the save button.
        builder.setPositiveButton("SALVA", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                String name = input.getText().toString().trim();
                if (name.length() == 0) {
                    ToastUtils.error(LeagueNewCompetitionActivity.this, "Il nome della competizione non puo' essere vuoto").show();
                } else{
                    createCompetition(name);
                }
            }
        });
        builder.setNegativeButton("ANNULLA", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        final AlertDialog alert = builder.create();
        // Button colours are set once the dialog is showing, when getButton can return its
        // buttons. Any failure is ignored and leaves the default colours.
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface shownDialog) {
                try {
                    TextView positiveButton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                    TextView negativeButton = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
                    TextView neutralButton = alert.getButton(AlertDialog.BUTTON_NEUTRAL);
                    if (positiveButton != null) positiveButton.setTextColor(Color.parseColor("#090c65"));
                    if (negativeButton != null) negativeButton.setTextColor(Color.parseColor("#FF0040"));
                    if (neutralButton != null) neutralButton.setTextColor(Color.parseColor("#090c65"));
                } catch (Exception e) {
                    // ignore
                }
            }
        });
        alert.show();
    }

    /**
     * Builds one JSON body with the name, the type code, the chosen days as a comma-separated list
     * and a rounds array, plus fixtures_type when set. It then posts the body for the current
     * league id.
     */
    private void createCompetition(String name) {
        // The set has no order, so the days are copied and sorted before being joined; the rounds
        // take consecutive slices of this sorted list.
        List<Integer> days = new ArrayList<>(selectedDays);
        Collections.sort(days);

        try {
            JSONObject data = new JSONObject();
            data.put("name", name);
            data.put("type", competitionType);
            data.put("days", TextUtils.join(",", days));

            JSONArray rounds = new JSONArray();
            // Non-cup types send a single round covering all days and all selected teams. Only its
            // type differs: g for f, and the letter itself for p and o.
            if (competitionType.equalsIgnoreCase("f")) {
                JSONObject pool = new JSONObject();
                pool.put("name", name);
                pool.put("type", "g");
                pool.put("days", TextUtils.join(",", days));
                pool.put("teams", TextUtils.join(",", selectedTeams));
                rounds.put(pool);
            } else if (competitionType.equalsIgnoreCase("p")) {
                JSONObject pool = new JSONObject();
                pool.put("name", name);
                pool.put("type", "p");
                pool.put("days", TextUtils.join(",", days));
                pool.put("teams", TextUtils.join(",", selectedTeams));
                rounds.put(pool);
            } else if (competitionType.equalsIgnoreCase("o")) {
                JSONObject pool = new JSONObject();
                pool.put("name", name);
                pool.put("type", "o");
                pool.put("days", TextUtils.join(",", days));
                pool.put("teams", TextUtils.join(",", selectedTeams));
                rounds.put(pool);
            } else if (competitionType.equalsIgnoreCase("h") || competitionType.equalsIgnoreCase("c")) {
                int poolsCount = selectedConfig.getAsInteger("npools");
                int poolteamsCount = selectedConfig.containsKey("npoolteams") ? selectedConfig.getAsInteger("npoolteams") : 0;
                int lastpoolteamsCount = selectedConfig.containsKey("lastpoolteams") ? selectedConfig.getAsInteger("lastpoolteams") : 0;
                int game = selectedConfig.containsKey("ngames") ? selectedConfig.getAsInteger("ngames") : 0;
                int winners = selectedConfig.containsKey("winners") ? selectedConfig.getAsInteger("winners") : 0;
                String roundType = selectedConfig.getAsString("rounds");
                String finalType = selectedConfig.getAsString("final");

                int teams;
                int offset = 0;
                if (poolsCount > 0) {
                    // One round per group, typed 'c' plus the winner count (for example c2),
                    // listing the ids read from the team objects in its slots.
                    for (ContentValues g : groups) {
                        List<Long> t = new ArrayList<>();
                        String tss = g.getAsString("teams");
                        JSONArray teamArr = new JSONArray(tss);
                        for (int i = 0; i < teamArr.length(); i++) {
                            t.add(teamArr.getJSONObject(i).getLong("id"));
                        }

                        JSONObject pool = new JSONObject();
                        pool.put("name", g.getAsString("name"));
                        pool.put("type", String.format("c%d", winners));
                        pool.put("teams", TextUtils.join(",", t));
                        if (t.size() % 2 == 0) {
                            // All groups start on the same first group-stage days, each taking as
                            // many as its own size needs. offset moves past the days of the
                            // largest pool once below.
                            pool.put("days", TextUtils.join(",", days.subList(0, (t.size() - 1) * game)));
                        } else {
                            pool.put("days", TextUtils.join(",", days.subList(0, t.size() * game)));
                        }
                        rounds.put(pool);
                    }
                    // The knockout starts from pools times winners. offset starts after the group
                    // stage, counted from the last pool as in goToNextStep; for example, 4 pools
                    // of 4 with ngames 2 put the first knockout day at index 6.
                    teams = poolsCount * winners;
                    if (lastpoolteamsCount % 2 == 0) {
                        offset += (lastpoolteamsCount - 1) * game;
                    } else {
                        offset += lastpoolteamsCount * game;
                    }
                } else {
                    teams = selectedTeams.size();
                }
                // Each pass adds one round and halves the field until the final at 2. For example,
                // 8 teams with two-legged rounds and a single-leg final: the quarter-finals take
                // indexes 6 and 7, the semi-finals 8 and 9, and the final 10. This ends at offset
                // 11, the same total expectedDays gave.
                while (teams > 1) {
                    String stage = "";
                    // Stage names cover 64 down to 2 entrants; any other count leaves the name
                    // empty.
                    if (teams == 64) stage = "Trentaduesimi di Finale";
                    else if (teams == 32) stage = "Sedicesimi di Finale";
                    else if (teams == 16) stage = "Ottavi di Finale";
                    else if (teams == 8) stage = "Quarti di Finale";
                    else if (teams == 4) stage = "Semifinale";
                    else if (teams == 2) stage = "Finale";
                    String ts = null;
                    // Teams are listed only for a round whose size equals the whole selection, as
                    // in the first round of a playoff cup, with ids taken from the pairs in slot
                    // order. Other rounds send JSON null for teams.
                    if (teams == selectedTeams.size()) {
                        List<Long> t = new ArrayList<>();
                        for (ContentValues g : groups) {
                            String tss = g.getAsString("teams");
                            JSONArray teamArr = new JSONArray(tss);
                            for (int i = 0; i < teamArr.length(); i++) {
                                t.add(teamArr.getJSONObject(i).getLong("id"));
                            }
                        }
                        ts = TextUtils.join(",", t);
                    }

                    String ds;
                    // The final uses the final leg type and other rounds use the round leg type: 2
                    // days for 'd', 1 otherwise.
                    if (teams == 2) {
                        ds = TextUtils.join(",", days.subList(offset, finalType.equalsIgnoreCase("d") ? offset + 2 : offset + 1));
                        offset += finalType.equalsIgnoreCase("d") ? 2 : 1;
                    } else {
                        ds = TextUtils.join(",", days.subList(offset, roundType.equalsIgnoreCase("d") ? offset + 2 : offset + 1));
                        offset += roundType.equalsIgnoreCase("d") ? 2 : 1;
                    }

                    JSONObject pool = new JSONObject();
                    pool.put("name", stage);
                    pool.put("days", ds);
                    pool.put("teams", ts != null ? ts : JSONObject.NULL);
                    // The round type is the leg code itself, 'd' or 's'.
                    pool.put("type", teams == 2 ? finalType : roundType);
                    rounds.put(pool);

                    teams /= 2;
                }
            }
            data.put("rounds", rounds);

            if (fixturesType != null) {
                data.put("fixtures_type", fixturesType);
            }

            // The progress dialog stays until one of the callbacks below dismisses it.
            final Dialog progressDialog = ProgressDialogs.show(this, "NUOVA COMPETIZIONE", "Creazione in corso...", true, false);
            ApiClient.addCompetitionsJson(leagueData.getLong("id"), data, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // A callback can arrive after the activity is destroyed; it then does nothing.
                    if (isDestroyed()) return;
                    if (progressDialog != null) progressDialog.dismiss();
                    ToastUtils.success(LeagueNewCompetitionActivity.this, "Congratulazioni! Competizione creata con successo!").show();
                    // RESULT_OK lets the opening screen know a competition was created before this
                    // one closes.
                    setResult(RESULT_OK);
                    finish();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    if (isDestroyed()) return;
                    if (progressDialog != null) progressDialog.dismiss();
                    // Shows the server's error_message when the body has one. A missing body or
                    // key falls back to the generic message.
                    try {
                        ToastUtils.normal(LeagueNewCompetitionActivity.this, errorResponse.getString("error_message"), Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        ToastUtils.normal(LeagueNewCompetitionActivity.this, "Si e' verificato un errore", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    if (isDestroyed()) return;
                    if (progressDialog != null) progressDialog.dismiss();
                    ToastUtils.normal(LeagueNewCompetitionActivity.this, "Si e' verificato un errore", Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
            // An exception while building the body is only logged, and no request is sent.
            Log.e("LeagueNewCompetition",e.getMessage());
        }
    }
}
