/*
 * Builds a screen where the user picks a match day, switches league competitions on or off and
 * gives each team bonus/malus points per competition, then sends a score calculation request with
 * those choices. The screen is one RecyclerView driven by a flat list of typed rows built in
 * onCreate: a day row, one row per competition, and for each team a header, a placeholder or bonus
 * rows, and an add-button footer. Picker dialogs, switches and plus/minus buttons write into three
 * pieces of activity state (selectedDay, competitionEnabled, bonusMalusByTeam) and then notify the
 * adapter of the row position they touched. The calculate menu action reads that same state and
 * posts it through ApiClient, reporting the outcome in toasts.
 */
package com.torverex.fantamaster;

import android.app.Dialog;
import android.content.ContentValues;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import decoration.SpacingItemDecoration;
import cz.msebera.android.httpclient.Header;
import com.loopj.android.http.JsonHttpResponseHandler;
import app.ui.picker.PickerDialog;
import app.ui.picker.PickerItem;
import toast.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeagueCustomBonusMalusActivity extends MyBaseActivity {

    /**
     * League JSON copied from MyApplication.currentLeague in onCreate; it must hold "id",
     * "start_day", "teams" and "competitions" for the screen and the calculate action to work.
     * Being static, it is shared by every instance of this activity.
     */
    private static JSONObject leagueData;
    /**
     * currentDay is the last day reported by TeamRepository and gates both the day picker and the
     * calculate action when it is zero or less; selectedDay is the day sent with the request and
     * shown in the day row.
     */
    private int selectedDay, currentDay;
    private List<JSONObject> competitions = new ArrayList<>();
    private List<JSONObject> teams = new ArrayList<>();
    /**
     * Team id to (competition id to bonus/malus value). A competition appears under a team as soon
     * as its row is added, with value 0, so this map doubles as the record of which competitions a
     * team already has rows for.
     */
    private Map<Long, Map<Long, Float>> bonusMalusByTeam = new HashMap<>();
    /**
     * Competition id to switch state; an absent key counts as enabled, so every competition is
     * included until its switch is turned off.
     */
    private Map<Long, Boolean> competitionEnabled = new HashMap<>();
    /**
     * Flat model behind the adapter; positions in this list are the positions passed to
     * notifyItem* calls.
     */
    private List<ListItem> rows = new ArrayList<>();

    private CustomBonusMalusAdapter adapter;

    /**
     * One row of the list: type selects the view type in getItemViewType, and payload is a String
     * for "header", null for "day", the JSONObject for competition and team
     * header/placeholder/footer rows, and a ContentValues holding "team" and "competition" as JSON
     * strings for "team_bonus_malus" rows.
     */
    private class ListItem {
        private String type;
        private Object payload;
        public ListItem(String nType, Object nPayload) { type = nType; payload = nPayload; }
        public Object getPayload() { return payload; }
        public String getType() { return type; }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_league_custom_bonus_malus);

        // Without a current league there is nothing to edit, so the activity closes before any row
        // or view is built.
        leagueData = MyApplication.currentLeague;
        if (leagueData == null) { finish(); return; }

        currentDay = TeamRepository.getLastDay(2025);
        // Never below 1, so the day row shows a real day even when currentDay is 0; the calculate
        // action is still blocked in that case by its own currentDay check.
        selectedDay = Math.max(currentDay, 1);

        try {
            teams.clear();
            JSONArray teamsArray = leagueData.getJSONArray("teams");
            for (int i = 0; i < teamsArray.length(); ++i)
                teams.add(teamsArray.getJSONObject(i));
            competitions.clear();
            JSONArray competitionsArray = leagueData.getJSONArray("competitions");
            for (int i = 0; i < competitionsArray.length(); ++i)
                competitions.add(competitionsArray.getJSONObject(i));
        } catch (JSONException e) {
            // A league missing either array cannot be shown; finishing here prevents building rows
            // from partly filled lists.
            finish(); return;
        }

        // Fixed layout: the "Giornata" header at position 0 and the day row at position 1. Later
        // insertions only happen inside team blocks, which come after both, so showDayPicker can
        // rely on position 1.
        rows.clear();
        rows.add(new ListItem("header", "Giornata"));
        rows.add(new ListItem("day", null));
        rows.add(new ListItem("header", "Competizioni"));
        for (JSONObject competition : competitions)
            rows.add(new ListItem("competition", competition));
        rows.add(new ListItem("header", "Squadre"));
        // Each team starts as a three-row block: header, a "no bonus/malus" placeholder and a
        // footer that opens the competition picker. insertTeamBonusRow later replaces the
        // placeholder or adds rows before the footer.
        for (JSONObject team : teams) {
            rows.add(new ListItem("team_header", team));
            rows.add(new ListItem("team_no_bonus_malus", team));
            rows.add(new ListItem("team_footer", team));
        }

        RecyclerView rv = findViewById(R.id.bonusMalusList);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(RecyclerView.VERTICAL);
        rv.setLayoutManager(llm);
        rv.addItemDecoration(new SpacingItemDecoration(DimensionUtils.dpToPx(1)));

        adapter = new CustomBonusMalusAdapter();
        rv.setAdapter(adapter);

        // Any exception from the interstitial call is ignored so an ad failure cannot stop the
        // screen from opening.
        try {
            ((MyApplication)getApplication()).maybeShowInterstitial(this);
        } catch (Exception ignored) {}

        AnalyticsHelper.noop();
        AnalyticsHelper.logEvent("LeagueCustomBonusMalus");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.custom_bonus_malus_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_calculate) {
            // A non-positive currentDay means no day has been played; this branch and the
            // "start_day" check below keep requests for days before the league began from being
            // sent.
            if (currentDay > 0) {
                try {
                    int startDay = leagueData.getInt("start_day");
                    if (currentDay < startDay) { ToastUtils.warning(LeagueCustomBonusMalusActivity.this, "La Lega non e' ancora iniziata", Toast.LENGTH_LONG).show(); return true; }
                    List<Long> competitionsToCalculate = new ArrayList<>();
                    for (JSONObject competition : competitions) {
                        Long competitionId = competition.getLong("id");
                        // Same default as the adapter switch: an id never toggled is treated as
                        // enabled. Example: ids 4 and 9 with only 9 switched off give a list of
                        // [4].
                        if (!competitionEnabled.containsKey(competitionId) || competitionEnabled.get(competitionId)) competitionsToCalculate.add(competitionId);
                    }
                    if (competitionsToCalculate.size() > 0) {
                        final Dialog dialog = ProgressDialogs.show(LeagueCustomBonusMalusActivity.this, "CALCOLA GIORNATA", "Operazione in corso...", true, false);
                        // Sends the whole bonusMalusByTeam map, including entries left at 0, for
                        // the selected day and the enabled competitions. Each of the three
                        // callbacks dismisses the progress dialog before showing its toast.
                        ApiClient.calculateScores(leagueData.getLong("id"), selectedDay, competitionsToCalculate, bonusMalusByTeam, new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int pStatusCode, Header[] pHeaders, JSONObject pResponse) {
                                dialog.dismiss();
                                ToastUtils.success(LeagueCustomBonusMalusActivity.this, "La richiesta e' stata inviata con successo. Tra pochi secondi i risultati della tua Lega saranno disponibili.", Toast.LENGTH_LONG).show();
                            }
                            @Override
                            public void onFailure(int pStatusCode, Header[] pHeaders, Throwable pThrowable, JSONObject pErrorResponse) {
                                dialog.dismiss();
                                // Uses the server's "error_message" when the JSON error body has
                                // one; any exception, such as a null body or a missing key, falls
                                // back to a generic message.
                                try {
                                    ToastUtils.error(LeagueCustomBonusMalusActivity.this, pErrorResponse.getString("error_message"), Toast.LENGTH_LONG).show();
                                } catch (Exception e) {
                                    ToastUtils.error(LeagueCustomBonusMalusActivity.this, "Si e' verificato un errore", Toast.LENGTH_SHORT).show();
                                }
                            }
                            @Override
                            public void onFailure(int pStatusCode, Header[] pHeaders, String pResponseString, Throwable pThrowable) {
                                dialog.dismiss();
                                ToastUtils.error(LeagueCustomBonusMalusActivity.this, "Si e' verificato un errore", Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {
                        ToastUtils.warning(LeagueCustomBonusMalusActivity.this, "E' necessario selezionare almeno una competizione", Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {}
            } else
                ToastUtils.warning(LeagueCustomBonusMalusActivity.this, "Il campionato non e' ancora iniziato", Toast.LENGTH_LONG).show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // Adds a bonus/malus row to the team's block, keeping rows ordered by competition id
    private void insertTeamBonusRow(JSONObject team, JSONObject competition) throws JSONException {
        Long teamId = team.getLong("id");
        Long competitionId = competition.getLong("id");
        // Scans the whole list for the first row of this team's block that decides the insert
        // point: the placeholder (replaced), a bonus row whose competition id is larger (inserted
        // before it), or the footer (inserted before it). Example: a team with rows for
        // competitions 3 and 7 gets 5 placed before 7 and 9 placed before the footer.
        for (int i = 0; i < rows.size(); ++i) {
            ListItem listItem = rows.get(i);
            String type = listItem.getType();
            // Only team block rows matter; headers, the day row and competition rows are skipped.
            if (!type.startsWith("team_")) continue;
            Object listItemPayload = listItem.getPayload();
            JSONObject listTeam;
            JSONObject listCompetition;
            // Header, placeholder and footer rows carry the team JSONObject directly, while bonus
            // rows carry it as a JSON string inside ContentValues, so the team id is read from
            // whichever form the payload has.
            if (listItemPayload instanceof JSONObject) listTeam = (JSONObject)listItemPayload;
            else { ContentValues customDataItem = (ContentValues)listItemPayload; listTeam = new JSONObject(customDataItem.getAsString("team")); }
            Long listTeamId = listTeam.getLong("id");
            if (listTeamId.equals(teamId)) {
                // The placeholder occupies the same position, so the row is swapped in place and
                // reported as changed rather than inserted. Nothing in this class adds the
                // placeholder back once it is removed.
                if (type.equalsIgnoreCase("team_no_bonus_malus")) {
                    rows.remove(i);
                    ContentValues customData = new ContentValues();
                    customData.put("team", team.toString());
                    customData.put("competition", competition.toString());
                    rows.add(i, new ListItem("team_bonus_malus", customData));
                    // Storing 0 right away marks this competition as used by the team, which is
                    // what makes showCompetitionPicker leave it out next time.
                    setBonusMalus(team, competition, 0f);
                    if (adapter != null)
                        adapter.notifyItemChanged(i);
                    break;
                } else if (type.equalsIgnoreCase("team_footer")) {
                    ContentValues customData = new ContentValues();
                    customData.put("team", team.toString());
                    customData.put("competition", competition.toString());
                    rows.add(i, new ListItem("team_bonus_malus", customData));
                    setBonusMalus(team, competition, 0f);
                    if (adapter != null)
                        adapter.notifyItemInserted(i);
                    break;
                } else if (type.equalsIgnoreCase("team_bonus_malus")) {
                    listCompetition = new JSONObject(((ContentValues) listItemPayload).getAsString("competition"));
                    Long listCompetitionId = listCompetition.getLong("id");
                    // Strictly larger, so the new row lands before the first competition with a
                    // higher id. Equal ids are not expected because the picker only offers
                    // competitions missing from bonusMalusByTeam.
                    if (listCompetitionId > competitionId) {
                        ContentValues customData = new ContentValues();
                        customData.put("team", team.toString());
                        customData.put("competition", competition.toString());
                        rows.add(i, new ListItem("team_bonus_malus", customData));
                        setBonusMalus(team, competition, 0f);
                        if (adapter != null)
                            adapter.notifyItemInserted(i);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Finds the bonus row matching both team id and competition id and asks the adapter to rebind
     * it, which redraws the label from bonusMalusByTeam. It does nothing if no such row exists.
     */
    private void refreshTeamBonusRow(JSONObject team, JSONObject competition) throws JSONException {
        Long teamId = team.getLong("id");
        Long competitionId = competition.getLong("id");
        for (int i = 0; i < rows.size(); ++i) {
            ListItem listItem = rows.get(i);
            String type = listItem.getType();
            if (type.equalsIgnoreCase("team_bonus_malus")) {
                ContentValues customDataItem = (ContentValues)listItem.getPayload();
                JSONObject listTeam = new JSONObject(customDataItem.getAsString("team"));
                JSONObject listCompetition = new JSONObject(customDataItem.getAsString("competition"));
                if (teamId.equals(listTeam.getLong("id")) && competitionId.equals(listCompetition.getLong("id"))) {
                    if (adapter != null) adapter.notifyItemChanged(i);
                    break;
                }
            }
        }
    }

    /**
     * Offers only the league competitions that have no entry for this team in bonusMalusByTeam.
     * Picking one adds its row through insertTeamBonusRow; when none are left, a warning toast is
     * shown instead.
     */
    private void showCompetitionPicker(final JSONObject team) {
        try {
            Long teamId = team.getLong("id");
            final List<JSONObject> availableCompetitions = new ArrayList<>();
            // A team without a map entry has no bonus rows yet, so every competition is available.
            if (bonusMalusByTeam.containsKey(teamId)) {
                Set<Long> competitionsIds = bonusMalusByTeam.get(teamId).keySet();
                for (JSONObject competition : competitions) {
                    Long competitionId = competition.getLong("id");
                    if (!competitionsIds.contains(competitionId)) availableCompetitions.add(competition);
                }
            } else {
                availableCompetitions.addAll(competitions);
            }
            if (availableCompetitions.size() > 0) {
                PickerDialog pickerDialog = new PickerDialog(LeagueCustomBonusMalusActivity.this, "Seleziona Competizione");
                PickerItem[] items = new PickerItem[availableCompetitions.size()];
                // Each PickerItem gets its index in availableCompetitions as its id, and the click
                // handler uses the reported id as that index. Types outside the switch get no
                // icon.
                for (int i = 0; i < availableCompetitions.size(); ++i) {
                    String competitionType = availableCompetitions.get(i).getString("type");
                    int competitionImageId = 0;
                    switch (competitionType) {
                        case "p": competitionImageId = R.drawable.cmp_punti; break;
                        case "o": competitionImageId = R.drawable.cmp_punti; break;
                        case "f": competitionImageId = R.drawable.cmp_campionato; break;
                        case "c": competitionImageId = R.drawable.cmp_gironi; break;
                        case "h": competitionImageId = R.drawable.cmp_playoff; break;
                    }
                    if (competitionImageId != 0)
                        items[i] = new PickerItem(i, availableCompetitions.get(i).getString("name"), ContextCompat.getDrawable(LeagueCustomBonusMalusActivity.this, competitionImageId));
                    else
                        items[i] = new PickerItem(i, availableCompetitions.get(i).getString("name"), null);
                }
                pickerDialog.addItems(items);
                pickerDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        try {
                            // availableCompetitions is final and captured, so the handler picks
                            // from the list as it was when the dialog was built.
                            JSONObject selectedCompetition = availableCompetitions.get((int) id);
                            insertTeamBonusRow(team, selectedCompetition);
                        } catch (JSONException e) {}
                    }
                });
                pickerDialog.show();
            } else
                ToastUtils.warning(LeagueCustomBonusMalusActivity.this, "Non ci sono altre competizioni disponibili", Toast.LENGTH_LONG).show();
        } catch (JSONException e) {}
    }

    /**
     * Lists the days from currentDay down to the league's "start_day", newest first, and stores
     * the picked one in selectedDay. Example: currentDay 10 and start_day 8 give the items 10, 9
     * and 8, each with its day number as id.
     */
    private void showDayPicker() {
        if (currentDay > 0) {
            try {
                int leagueStartDay = leagueData.getInt("start_day");
                if (currentDay < leagueStartDay) { ToastUtils.warning(LeagueCustomBonusMalusActivity.this, "La Lega non e' ancora iniziata", Toast.LENGTH_LONG).show(); return; }
                PickerDialog pickerDialog = new PickerDialog(LeagueCustomBonusMalusActivity.this, "Seleziona Giornata");
                List<PickerItem> items = new ArrayList<>();
                for (int day = currentDay; day >= leagueStartDay; --day)
                    items.add(new PickerItem(day, String.format("%da Giornata", day), null));
                PickerItem[] itemsArray = new PickerItem[items.size()];
                items.toArray(itemsArray);
                pickerDialog.addItems(itemsArray);
                pickerDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The item id is the day number itself, so no lookup is needed; position 1
                        // is the day row fixed in onCreate, and rebinding it shows the new day.
                        selectedDay = (int) id;
                        if (adapter != null)
                            adapter.notifyItemChanged(1);
                    }
                });
                pickerDialog.show();
            } catch (JSONException e) {}
        } else
            ToastUtils.warning(LeagueCustomBonusMalusActivity.this, "Il campionato non e' ancora iniziato", Toast.LENGTH_LONG).show();
    }

    /**
     * Creates the team's inner map on first use, then stores or overwrites the value for the
     * competition. A JSON error is only logged, leaving the map unchanged.
     */
    private void setBonusMalus(JSONObject team, JSONObject competition, float bonusMalus) {
        try {
            Long teamId = team.getLong("id");
            Long competitionId = competition.getLong("id");
            if (!bonusMalusByTeam.containsKey(teamId)) bonusMalusByTeam.put(teamId, new HashMap<Long, Float>());
            bonusMalusByTeam.get(teamId).put(competitionId, bonusMalus);
        } catch (JSONException e) {
            Log.e("CustomBonusMalus", "Error updating bonus/malus: " + e.getMessage());
        }
    }

    /**
     * Maps row types to seven view types: 0 section header, 1 day, 2 competition switch, 3 team
     * header, 4 add footer, 5 bonus/malus editor, 6 placeholder. Views that depend on the row are
     * filled in onBindViewHolder, and only fixed styling is done at creation.
     */
    private class CustomBonusMalusAdapter extends RecyclerView.Adapter<CustomBonusMalusAdapter.ItemHolder> {

        public class ItemHolder extends RecyclerView.ViewHolder {
            public ViewGroup itemContainer;
            public ItemHolder(View itemView) {
                super(itemView);
                itemContainer = (ViewGroup)itemView;
            }
        }

        @NonNull
        @Override
        public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Stays null for a view type outside 0 to 6; getItemViewType only returns values in
            // that range.
            View itemView=null;
            switch (viewType) {
                case 0:
                    itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.dark_table_header, parent, false);
                    TextView tv = itemView.findViewById(R.id.header_title);
                    tv.setPadding(DimensionUtils.dpToPx(10), 0, 0, 0);
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                    tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    tv.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                    break;
                case 1:
                    itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_bonus_malus_day, parent, false);
                    TextView dayLabel = itemView.findViewById(R.id.dayLabel);
                    dayLabel.setTypeface(MyApplication.getTypeface("AkrobatRegular"));
                    itemView.setClickable(true);
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showDayPicker();
                        }
                    });
                    break;
                case 2:
                    itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_bonus_malus_competition, parent, false);
                    TextView competitionLabel = itemView.findViewById(R.id.competitionLabel);
                    TextView typeLabel = itemView.findViewById(R.id.typeLabel);
                    competitionLabel.setTypeface(MyApplication.getTypeface("AkrobatRegular"));
                    typeLabel.setTypeface(MyApplication.getTypeface("AkrobatRegular"));
                    break;
                case 3:
                    itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.table_header, parent, false);
                    // The tv declared in case 0 is still in scope here because all cases share the
                    // switch block, so it is only assigned again.
                    tv = itemView.findViewById(R.id.header_title);
                    tv.setPadding(DimensionUtils.dpToPx(10), 0, 0, 0);
                    tv.setBackgroundColor(Color.WHITE);
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                    tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    tv.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
                    break;
                case 4:
                    itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.table_header, parent, false);
                    itemView.setClickable(true);
                    tv = itemView.findViewById(R.id.header_title);
                    tv.setPadding(DimensionUtils.dpToPx(10), 0, 0, 0);
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                    tv.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
                    // The footer text is the same for every team, so it is set once at creation;
                    // the click target depends on the team and is set in onBindViewHolder.
                    tv.setText("Aggiungi Bonus/Malus");
                    break;
                case 5:
                    itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_bonus_malus_team, parent, false);
                    competitionLabel = itemView.findViewById(R.id.competitionLabel);
                    typeLabel = itemView.findViewById(R.id.typeLabel);
                    TextView bonusMalusLabel = itemView.findViewById(R.id.bonusMalusLabel);
                    competitionLabel.setTypeface(MyApplication.getTypeface("AkrobatRegular"));
                    typeLabel.setTypeface(MyApplication.getTypeface("AkrobatRegular"));
                    bonusMalusLabel.setTypeface(MyApplication.getTypeface("AkrobatRegular"));
                    break;
                case 6:
                    itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_bonus_malus_none, parent, false);
                    TextView noLabel = itemView.findViewById(R.id.noLabel);
                    noLabel.setTypeface(MyApplication.getTypeface("AkrobatRegular"));
                    break;
            }
            return new ItemHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull ItemHolder holder, int position) {
            // Every branch reads the payload as the type that its row type implies (see ListItem);
            // a mismatch between type and payload would fail with a ClassCastException here.
            int viewType = getItemViewType(position);
            final ListItem listItem = rows.get(position);
            switch (viewType) {
                case 0:
                    ((TextView) holder.itemContainer.findViewById(R.id.header_title)).setText((String) listItem.getPayload());
                    break;
                case 1:
                    ((TextView) holder.itemContainer.findViewById(R.id.dayLabel)).setText(String.format("%da Giornata", selectedDay));
                    break;
                case 2:
                    try {
                        final JSONObject competition = (JSONObject) listItem.getPayload();
                        ((TextView) holder.itemContainer.findViewById(R.id.competitionLabel)).setText(competition.getString("name"));
                        switch (competition.getString("type")) {
                            case "p": ((TextView) holder.itemContainer.findViewById(R.id.typeLabel)).setText("Somma Punti"); break;
                            case "o": ((TextView) holder.itemContainer.findViewById(R.id.typeLabel)).setText("Formula 1"); break;
                            case "f": ((TextView) holder.itemContainer.findViewById(R.id.typeLabel)).setText("Campionato"); break;
                            case "c": ((TextView) holder.itemContainer.findViewById(R.id.typeLabel)).setText("Gironi + Playoff"); break;
                            case "h": ((TextView) holder.itemContainer.findViewById(R.id.typeLabel)).setText("Playoff"); break;
                            default: ((TextView) holder.itemContainer.findViewById(R.id.typeLabel)).setText(""); break;
                        }
                        final Long competitionId = competition.getLong("id");
                        final SwitchCompat competitionSwitch = ((SwitchCompat)holder.itemContainer.findViewById(R.id.competitionSwitch));
                        // A recycled holder still carries the listener from the competition it
                        // showed before; clearing it first keeps setChecked from writing that old
                        // competition's id into competitionEnabled.
                        competitionSwitch.setOnCheckedChangeListener(null);
                        // Shows the stored state, treating an absent id as enabled, the same rule
                        // the calculate action uses.
                        competitionSwitch.setChecked(!competitionEnabled.containsKey(competitionId) || competitionEnabled.get(competitionId));
                        competitionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                competitionEnabled.put(competitionId, isChecked);
                            }
                        });
                    } catch (JSONException e) {}
                    break;
                case 3:
                    try {
                        final JSONObject team = (JSONObject) listItem.getPayload();
                        if (team.isNull("coach") || team.getString("coach").isEmpty())
                            ((TextView) holder.itemContainer.findViewById(R.id.header_title)).setText(String.format("%s", team.getString("team_name")));
                        else
                            ((TextView) holder.itemContainer.findViewById(R.id.header_title)).setText(String.format("%s (%s)", team.getString("team_name"), team.getString("coach")));
                    } catch (JSONException e) {}
                    break;
                // The listener is replaced on every bind so a recycled footer opens the picker for
                // the team it now shows.
                case 4: {
                    final JSONObject team = (JSONObject)listItem.getPayload();
                    holder.itemContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showCompetitionPicker(team);
                        }
                    });
                    break;
                }
                case 5:
                    try {
                        ContentValues customData = (ContentValues)listItem.getPayload();
                        final JSONObject team = new JSONObject(customData.getAsString("team"));
                        final JSONObject competition = new JSONObject(customData.getAsString("competition"));
                        ((TextView)holder.itemContainer.findViewById(R.id.competitionLabel)).setText(competition.getString("name"));
                        switch (competition.getString("type")) {
                            case "p": ((TextView) holder.itemContainer.findViewById(R.id.typeLabel)).setText("Somma Punti"); break;
                            case "o": ((TextView) holder.itemContainer.findViewById(R.id.typeLabel)).setText("Formula 1"); break;
                            case "f": ((TextView) holder.itemContainer.findViewById(R.id.typeLabel)).setText("Campionato"); break;
                            case "c": ((TextView) holder.itemContainer.findViewById(R.id.typeLabel)).setText("Gironi + Playoff"); break;
                            case "h": ((TextView) holder.itemContainer.findViewById(R.id.typeLabel)).setText("Playoff"); break;
                            default: ((TextView) holder.itemContainer.findViewById(R.id.typeLabel)).setText(""); break;
                        }
                        final TextView bonusLabel = holder.itemContainer.findViewById(R.id.bonusMalusLabel);
                        // Falls back to "0" when the team or competition has no stored value, the
                        // same value insertTeamBonusRow stores on creation.
                        if (bonusMalusByTeam.containsKey(team.getLong("id"))) {
                            Map<Long, Float> teamBonusMalus = bonusMalusByTeam.get(team.getLong("id"));
                            if (teamBonusMalus.containsKey(competition.getLong("id"))) {
                                Float bonusMalus = teamBonusMalus.get(competition.getLong("id"));
                                // Positive values get a leading "+"; negatives already carry "-"
                                // from formatting, and zero gets no sign.
                                String bonusMalusText = bonusMalus > 0.0f ? "+" : "";
                                // Whole numbers are shown without decimals and others with one.
                                // Examples: 2.0 becomes "+2", 1.5 becomes "+1.5", -0.5 becomes
                                // "-0.5".
                                if (bonusMalus == Math.round(bonusMalus)) bonusMalusText += String.format("%d", bonusMalus.intValue());
                                else bonusMalusText += String.format("%.01f", bonusMalus);
                                // String.format uses the default locale, which may write a decimal
                                // comma; turning it back into a dot keeps the text readable by
                                // Float.valueOf in the buttons below.
                                bonusLabel.setText(bonusMalusText.replace(",", "."));
                                if (bonusMalus > 0f) bonusLabel.setTextColor(ContextCompat.getColor(LeagueCustomBonusMalusActivity.this, R.color.emeraldgreen));
                                else if (bonusMalus < 0f) bonusLabel.setTextColor(ContextCompat.getColor(LeagueCustomBonusMalusActivity.this, R.color.red));
                                else bonusLabel.setTextColor(ContextCompat.getColor(LeagueCustomBonusMalusActivity.this, R.color.colorPrimaryDark));
                            } else {
                                bonusLabel.setText("0");
                                bonusLabel.setTextColor(ContextCompat.getColor(LeagueCustomBonusMalusActivity.this, R.color.colorPrimaryDark));
                            }
                        } else {
                            bonusLabel.setText("0");
                            bonusLabel.setTextColor(ContextCompat.getColor(LeagueCustomBonusMalusActivity.this, R.color.colorPrimaryDark));
                        }
                        ImageButton minusButton = holder.itemContainer.findViewById(R.id.minusButton);
                        ImageButton plusButton = holder.itemContainer.findViewById(R.id.plusButton);
                        minusButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    // The current value is parsed back from the label rather than
                                    // read from the map. Example: "+1.5" parses to 1.5, minus
                                    // gives 1.0, and after the refresh the label reads "+1".
                                    Float bonusMalus = Float.valueOf(bonusLabel.getText().toString());
                                    bonusMalus -= 0.5f;
                                    setBonusMalus(team, competition, bonusMalus);
                                    // The value is stored first and the row is rebound afterwards,
                                    // because binding reads bonusMalusByTeam; in the other order
                                    // the label would show the old value.
                                    refreshTeamBonusRow(team, competition);
                                } catch (JSONException e) {}
                            }
                        });
                        plusButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    Float bonusMalus = Float.valueOf(bonusLabel.getText().toString());
                                    bonusMalus += 0.5f;
                                    setBonusMalus(team, competition, bonusMalus);
                                    refreshTeamBonusRow(team, competition);
                                } catch (JSONException e) {}
                            }
                        });
                    } catch (JSONException e) {}
                    break;
                case 6:
                    break;
            }
        }

        /**
         * "header" and any type not listed map to 0, the section header layout.
         */
        @Override
        public int getItemViewType(int position) {
            ListItem listItem = rows.get(position);
            String type = listItem.getType();
            switch (type) {
                case "day": return 1;
                case "competition": return 2;
                case "team_header": return 3;
                case "team_footer": return 4;
                case "team_bonus_malus": return 5;
                case "team_no_bonus_malus": return 6;
                default: return 0;
            }
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }

    }

}
