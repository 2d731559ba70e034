/*
 * Lets the user enter a bonus or malus value for each team in each competition of the current
 * league, then ask the server to calculate scores for a chosen day. onCreate copies the league's
 * teams and competitions out of MyApplication.currentLeague and seeds two maps: every competition
 * switched on, and every team/competition value set to zero. It then builds a RecyclerView whose
 * adapter shows a day selector row, a row of competition switches, and one row per team. The row
 * views call back into onToggled and onValueChanged, which write into the shared maps; toggles
 * also re-check whether the calculate button is enabled. calculate reads those maps, keeps only
 * switched-on competitions and non-zero values, and sends them with selectedDay through
 * ApiClient.calculateScores.
 */
package com.torverex.fantamaster;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.ui.picker.PickerDialog;
import app.ui.picker.PickerItem;
import cz.msebera.android.httpclient.Header;
import com.loopj.android.http.JsonHttpResponseHandler;

/**
 * The activity itself is the listener for both switch rows and value rows, so every edit made in
 * any row lands in the maps held here.
 */
public class LeagueCustomBonusMalusNewActivity extends MyBaseActivity implements BonusMalusSwitchRow.CompetitionToggleListener, BonusMalusView.ValueChangeListener {

    /**
     * Static, so it is shared by every instance; each onCreate overwrites it with
     * MyApplication.currentLeague before anything reads it.
     */
    private static JSONObject leagueData = null;
    private int currentDay;
    private Button calculateButton;
    /**
     * Day sent to the server; starts at max(currentDay, 1) and is replaced only by a choice in the
     * day picker.
     */
    private int selectedDay;
    private List<JSONObject> competitions = new ArrayList<>();
    private List<JSONObject> teams = new ArrayList<>();
    private BonusMalusAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Keyed by team id, then competition id. Only teams present when initBonusValues ran get an
     * inner map, and onValueChanged ignores any other team.
     */
    private Map<Long, Map<Long, Float>> bonusValues = new HashMap<>();
    /**
     * Competition id to on/off. calculate and CompetitionsViewHolder.bind both treat a missing key
     * as on.
     */
    private Map<Long, Boolean> competitionStatus = new HashMap<>();


    @Override // onCreate
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_league_custom_bonus_malus_new);
        leagueData = MyApplication.currentLeague;
        // The return matters: without it the code below would dereference a null league after
        // finish() was requested.
        if (leagueData == null) {
            finish();
            return;
        }
        // The argument is passed as it stands. If the result is 0 or less, selectedDay still
        // becomes 1, but currentDay stays as returned, and both the picker and calculate refuse to
        // proceed.
        currentDay = TeamRepository.getLastDay(2025);
        selectedDay = Math.max(currentDay, 1);

        // A missing or malformed "teams" or "competitions" array closes the screen instead of
        // showing a partial list.
        try {
            teams.clear();
            JSONArray teamsArray = leagueData.getJSONArray("teams");
            for (int i = 0; i < teamsArray.length(); i++) {
                teams.add(teamsArray.getJSONObject(i));
            }

            competitions.clear();
            JSONArray competitionsArray = leagueData.getJSONArray("competitions");
            for (int i = 0; i < competitionsArray.length(); i++) {
                competitions.add(competitionsArray.getJSONObject(i));
            }
        } catch (JSONException e) {
            finish();
            return;
        }

        // Must run after both lists are filled because it iterates them. If either list is empty,
        // both maps stay empty, and the calculate button ends up disabled.
        initBonusValues();

        calculateButton = findViewById(R.id.button_calculate);
        calculateButton.setClickable(true);
        calculateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                calculate();
            }
        });
        // Placed after calculateButton is assigned, because setCalculateButtonEnabled writes to
        // it.
        refreshCalculateState();

        recyclerView = findViewById(R.id.bonusMalusList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setVerticalScrollBarEnabled(false);
        recyclerView.setVisibility(View.VISIBLE);
        adapter = new BonusMalusAdapter();
        recyclerView.setAdapter(adapter);
        // Any failure while showing the ad is swallowed so it cannot stop the screen from opening.
        try {
            ((MyApplication) this.getApplication()).maybeShowInterstitial(this);
        } catch (Exception e) {
        }
        AnalyticsHelper.noop();
        AnalyticsHelper.logEvent("LeagueCustomBonusMalus");
    }

    /**
     * Fills competitionStatus first, then gives each team a zero for every competition. A team or
     * competition without a numeric "id" throws part-way, leaving the maps only partly filled.
     */
    private void initBonusValues() {
        try {
            if (competitions == null || competitions.isEmpty() || teams == null || teams.isEmpty()) {
                return;
            }
            for (JSONObject competition: competitions) {
                Long competitionId = competition.getLong("id");
                competitionStatus.put(competitionId, true);
            }
            for (JSONObject team: teams) {
                Long teamId = team.getLong("id");
                Map<Long, Float> teamValues = new HashMap<>();
                for (JSONObject competition : competitions) {
                    Long competitionId = competition.getLong("id");
                    teamValues.put(competitionId, (float) 0);
                }
                bonusValues.put(teamId, teamValues);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns 0 whenever any layer is missing, so a row bound for an unknown team or competition
     * simply shows zero.
     */
    private float getBonusValue(Long teamId, Long competitionId) {
        float value = 0;
        try {
            if (teamId == null || competitionId == null) {
                return value;
            }
            if (bonusValues.isEmpty()) {
                return 0;
            }
            Map<Long, Float> teamValues = bonusValues.get(teamId);
            if (teamValues == null || teamValues.isEmpty()) {
                return 0;
            }
            Float storedValue = teamValues.get(competitionId);
            if (storedValue != null) {
                value = storedValue;
            }
        } catch (Exception ignored) { }
        return value;
    }

    @Override
    public void onValueChanged(Long teamId, Long competitionId, float newValue) {
        try {
            if (teamId == null || competitionId == null) {
                return;
            }
            Map<Long, Float> teamValues = bonusValues.get(teamId);
            if (teamValues == null || teamValues.isEmpty()) {
                return;
            }
            teamValues.put(competitionId, newValue);
            bonusValues.put(teamId, teamValues);
        } catch (Exception ignored) { }
    }

    @Override
    public void onToggled(Long competitionId, boolean isOn) {
        if (competitionId == null) {
            refreshCalculateState();
            return;
        }
        try {
            competitionStatus.put(competitionId, isOn);
        } catch (Exception ignored) {
        } finally {
            refreshCalculateState();
        }
    }

    /**
     * Called with position 0 after a day is picked, so only the day row is rebound.
     */
    private void refreshItem(int position) {
        try {
            if (adapter != null) {
                adapter.notifyItemChanged(position);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Enabled as soon as any competition is on. For example, with three competitions and two
     * switched off, it stays enabled; with all three off, or with an empty map, it is disabled.
     */
    private void refreshCalculateState() {
        try {
            boolean enabled = false;
            for (Map.Entry<Long, Boolean> entry: competitionStatus.entrySet()) {
                if (entry.getValue()) {
                    enabled = true;
                    break;
                }
            }
            setCalculateButtonEnabled(enabled);
        } catch (Exception ignored) {
        }
    }

    /**
     * The enabled flag and the clickable flag are set together with the colours, so the button's
     * look and its behaviour stay in step.
     */
    private void setCalculateButtonEnabled(boolean value) {
        try {
            if (value) {
                calculateButton.setEnabled(true);
                calculateButton.setClickable(true);
                calculateButton.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
                calculateButton.setBackground(ContextCompat.getDrawable(this, R.drawable.home_green_button_background));
            } else {
                calculateButton.setEnabled(false);
                calculateButton.setClickable(false);
                calculateButton.setTextColor(ContextCompat.getColor(this, R.color.white));
                calculateButton.setBackground(ContextCompat.getDrawable(this, R.drawable.home_grey_button_background));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Validation mirrors calculate. The list runs from currentDay down to the league's start_day.
     * For example, currentDay 10 and start_day 8 give 10, 9 and 8 in that order. A missing
     * start_day throws JSONException, and no picker appears.
     */
    private void showDayPicker() {
        if (currentDay <= 0) {
            toast.ToastUtils.warning(this, "Il campionato non è ancora iniziato", Toast.LENGTH_LONG).show();
            return;
        }
        try {
            int leagueStart = leagueData.getInt("start_day");
            if (currentDay < leagueStart) {
                toast.ToastUtils.warning(this, "La Lega non e' ancora iniziata", Toast.LENGTH_LONG).show();
                return;
            }
            final PickerDialog picker = new PickerDialog(this, "Seleziona Giornata");
            List<PickerItem> items = new ArrayList<>();
            for (int i = currentDay; i >= leagueStart; i--) {
                items.add(new PickerItem(i, String.format("%da Giornata", i), null));
            }
            PickerItem[] dayItems = new PickerItem[items.size()];
            items.toArray(dayItems);
            picker.addItems(dayItems);
            picker.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The day comes from the click's id argument, not from the row position. Since
                    // the list is in descending order, position 0 is the latest day.
                    selectedDay = (int) id;
                    refreshItem(0);
                }
            });
            picker.show();
        } catch (JSONException e) {
        }
    }

    /**
     * The day checks are repeated here because the button's enabled state depends only on the
     * competition switches, not on the day.
     */
    private void calculate() {
        try {
            if (currentDay <= 0) {
                toast.ToastUtils.warning(this, "Il campionato non ' ancora iniziato", Toast.LENGTH_LONG).show();
                return;
            }
            int leagueStart = leagueData.getInt("start_day");
            if (currentDay < leagueStart) {
                toast.ToastUtils.warning(this, "La Lega non e' ancora iniziata", Toast.LENGTH_LONG).show();
                return;
            }
            // A competition goes in if it is switched on or has no status entry; the same rule
            // decides the switch state shown in CompetitionsViewHolder.
            List<Long> competitionsIds = new ArrayList<>();
            for (JSONObject competition: competitions) {
                Long competitionId = competition.getLong("id");
                if (!competitionStatus.containsKey(competitionId) || competitionStatus.get(competitionId)) {
                    competitionsIds.add(competitionId);
                }
            }
            if (competitionsIds.size() <= 0) {
                toast.ToastUtils.warning(this, "È necessario selezionare almeno una competizione", Toast.LENGTH_LONG).show();
                return;
            }
            // The progress dialog is dismissed in the response callbacks.
            final Dialog dialog = ProgressDialogs.show(this, "CALCOLA GIORNATA", "Operazione in corso...", true, false);
            // Only non-zero values of the selected competitions are sent
            Map<Long, Map<Long, Float>> bonus = new HashMap<>();
            // For example, team 5 holding {1: 2.0, 2: 0, 3: -1.5}, with competition 3 switched
            // off, becomes {5: {1: 2.0}}. A team left with nothing is omitted from the request
            // entirely.
            for (Map.Entry<Long, Map<Long, Float>> entry: bonusValues.entrySet()) {
                Map<Long, Float> teamBonus = new HashMap<>();
                for (Map.Entry<Long, Float> competitionEntry: entry.getValue().entrySet()) {
                    if (competitionsIds.contains(competitionEntry.getKey()) && competitionEntry.getValue() != 0) {
                        teamBonus.put(competitionEntry.getKey(), competitionEntry.getValue());
                    }
                }
                if (!teamBonus.isEmpty()) {
                    bonus.put(entry.getKey(), teamBonus);
                }
            }
            // Sends the league id, the chosen day, the ids of the selected competitions and the
            // filtered values. The handlers below show the outcome as toasts.
            ApiClient.calculateScores(leagueData.getLong("id"), selectedDay, competitionsIds, bonus, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    dialog.dismiss();
                    toast.ToastUtils.success(LeagueCustomBonusMalusNewActivity.this, "La richiesta è stata inviata con successo. Tra pochi secondi i risultati della tua Lega saranno disponibili.", Toast.LENGTH_LONG).show();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    dialog.dismiss();
                    try {
                        String errorString = errorResponse.getString("error_message");
                        toast.ToastUtils.error(LeagueCustomBonusMalusNewActivity.this, errorString, Toast.LENGTH_LONG).show();
                    } catch (Exception ignored) {
                        toast.ToastUtils.error(LeagueCustomBonusMalusNewActivity.this, "Si è verificato un errore", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    dialog.dismiss();
                    toast.ToastUtils.error(LeagueCustomBonusMalusNewActivity.this, "Si è verificato un errore", Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Adapter positions are fixed: 0 is the day row, 1 is the competition switches, and 2 onward
     * map to teams[position - 2].
     */
    private class BonusMalusAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * The three values only need to differ from each other; getItemViewType and both dispatch
         * methods compare against them.
         */
        private final int dayViewType = 11;
        private final int competitionsViewType = 22;
        private final int teamViewType = 33;

        // The first two rows are the day selector and the competitions list
        private JSONObject getTeamAt(int position) {
            // For example, position 2 gives teams.get(0). An out-of-range index is caught and
            // returns null, which TeamViewHolder.bind renders as an empty row.
            try {
                if (teams == null || teams.isEmpty()) {
                    return null;
                }
                return teams.get(position - 2);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public int getItemCount() {
            // The two header rows are always present, so an empty team list still shows the day
            // row and the switches row.
            return teams.size() + 2;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            try {
                // The cast is chosen by the same view type that onCreateViewHolder used to build
                // the holder, so each holder's type matches its position.
                int type = getItemViewType(position);
                if (type == dayViewType) {
                    ((BonusMalusAdapter.DayViewHolder) holder).bind();
                } else if (type == competitionsViewType) {
                    ((BonusMalusAdapter.CompetitionsViewHolder) holder).bind();
                } else if (type == teamViewType) {
                    ((BonusMalusAdapter.TeamViewHolder) holder).bind(getTeamAt(position));
                }
            } catch (Exception e) {
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            RecyclerView.ViewHolder holder = null;
            try {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                if (type == dayViewType) {
                    View view = inflater.inflate(R.layout.bonus_malus_day_list_item, parent, false);
                    holder = new DayViewHolder(view);
                } else if (type == competitionsViewType) {
                    View view = inflater.inflate(R.layout.bonus_malus_competitions_list_item, parent, false);
                    holder = new CompetitionsViewHolder(view);
                } else if (type == teamViewType) {
                    View view = inflater.inflate(R.layout.bonus_malus_team_list_item, parent, false);
                    holder = new TeamViewHolder(view);
                }
            } catch (Exception e) {
            }
            return holder;
        }

        @Override
        public int getItemViewType(int position) {
            // Purely positional; it has to agree with getTeamAt's offset of 2.
            if (position == 0) {
                return dayViewType;
            } else if (position == 1) {
                return competitionsViewType;
            } else {
                return teamViewType;
            }
        }

        /**
         * Recycled holders are rebuilt from scratch on every bind. Without clear(), a previous
         * team's name, logo and competition rows would stay on screen.
         */
        public class TeamViewHolder extends RecyclerView.ViewHolder {

            private CircleImageView logoImage = null;
            private TextView nameText = null;
            private LinearLayout competitionsLayout = null;

            public TeamViewHolder(View itemView) {
                super(itemView);
                nameText = itemView.findViewById(R.id.textTitle);
                logoImage = itemView.findViewById(R.id.teamLogoImage);
                competitionsLayout = itemView.findViewById(R.id.layoutCompetitions);
            }

            private void clear() {
                try {
                    nameText.setText("");
                    logoImage.setImageDrawable(null);
                    competitionsLayout.removeAllViews();
                    competitionsLayout.setVisibility(View.GONE);
                } catch (Exception e) {
                }
            }

            public void bind(JSONObject team) {
                try {
                    clear();
                    // A null or empty team object leaves the row cleared and hidden after clear().
                    if (team == null || team.length() == 0) {
                        return;
                    }
                    nameText.setText(team.optString("team_name", " "));
                    if (!team.has("team_logo") || team.isNull("team_logo")) {
                        // Colours are stored without the leading '#', so one is prepended. A null
                        // colour falls back to white or black. An unparsable colour throws, is
                        // caught, and the row stops after the name.
                        int primaryColor = team.isNull("primary_color") ? Color.WHITE : Color.parseColor("#" + team.getString("primary_color"));
                        int secondaryColor = team.isNull("secondary_color") ? Color.BLACK : Color.parseColor("#" + team.getString("secondary_color"));
                        MyApplication.setDefaultTeamLogo(logoImage, primaryColor, secondaryColor);
                    } else {
                        // Clears the image before the asynchronous load, so a recycled row does
                        // not briefly show another team's logo.
                        logoImage.setImageDrawable(null);
                        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(team.getString("team_logo"), logoImage, AppUtils.DISPLAY_OPTIONS);
                    }
                    if (competitions == null || competitions.isEmpty()) {
                        return;
                    }
                    Long teamId = team.getLong("id");
                    for (JSONObject competition: competitions) {
                        Long competitionId = competition.getLong("id");
                        BonusMalusView row = new BonusMalusView(LeagueCustomBonusMalusNewActivity.this);
                        row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, BonusMalusView.getViewHeight()));
                        row.setTitle(competition.optString("name", ""));
                        row.setTeamId(teamId);
                        row.setCompetitionId(competitionId);
                        // Each value row carries its team and competition ids so onValueChanged
                        // knows which cell to update. It starts from the stored value, so edits
                        // survive scrolling and recycling.
                        row.setCurrentValue(getBonusValue(teamId, competitionId));
                        row.setListener(LeagueCustomBonusMalusNewActivity.this);
                        competitionsLayout.addView(row);
                    }
                    competitionsLayout.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                }
            }
        }

        /**
         * Builds one switch row per competition. Each switch is rebuilt on bind from
         * competitionStatus, so its state survives recycling.
         */
        public class CompetitionsViewHolder extends RecyclerView.ViewHolder {

            private LinearLayout competitionsLayout = null;

            public CompetitionsViewHolder(View itemView) {
                super(itemView);
                competitionsLayout = itemView.findViewById(R.id.layoutCompetitions);
            }

            private void clearCompetitions() {
                try {
                    competitionsLayout.removeAllViews();
                    competitionsLayout.setVisibility(View.GONE);
                } catch (Exception e) {
                }
            }

            public void bind() {
                try {
                    clearCompetitions();
                    if (competitions == null || competitions.isEmpty()) {
                        return;
                    }
                    for (JSONObject competition: competitions) {
                        Long competitionId = competition.getLong("id");
                        BonusMalusSwitchRow row = new BonusMalusSwitchRow(LeagueCustomBonusMalusNewActivity.this);
                        row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, BonusMalusSwitchRow.getViewHeight()));
                        row.setTitle(competition.optString("name", ""));
                        row.setCompetitionId(competitionId);
                        // A competition with no status entry is shown as on, matching the rule
                        // calculate uses.
                        row.setStatus(!competitionStatus.containsKey(competitionId) || competitionStatus.get(competitionId));
                        row.setListener(LeagueCustomBonusMalusNewActivity.this);
                        competitionsLayout.addView(row);
                    }
                    competitionsLayout.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                }
            }
        }

        /**
         * The click listener is attached once, in the constructor, and only opens the picker; bind
         * just updates the displayed text.
         */
        public class DayViewHolder extends RecyclerView.ViewHolder {

            private RelativeLayout dayLayout = null;
            private TextView dayText = null;

            public DayViewHolder(View itemView) {
                super(itemView);
                dayLayout = itemView.findViewById(R.id.layoutDay);
                dayText = itemView.findViewById(R.id.textDay);
                dayLayout.setClickable(true);
                dayLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showDayPicker();
                    }
                });
            }

            public void bind() {
                try {
                    // Reads selectedDay at bind time, which is why the picker triggers
                    // refreshItem(0) after changing it.
                    dayText.setText(String.format("%da giornata", selectedDay));
                } catch (Exception e) {
                }
            }
        }
    }
}
