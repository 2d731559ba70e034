/*
 * Shows a league's honours roll one season at a time and lets the league admin add and delete
 * entries through the server. loadPalmares fetches the palmares array. showCurrentSeason and
 * showSeason copy the chosen season's competitions into the list that PalmaresAdapter renders, and
 * each competition lists its results as LeagueTrophyView rows. The add sheet's pickers write
 * season, competitionName, position, selectedTeamId and customTeamName; the save button validates
 * them, sends them and reloads. Edit mode, whose menu button only the admin sees, shows the bottom
 * buttons, locks the season selector and rebinds rows so trophies can call onDelete.
 */
package com.torverex.fantamaster;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.flipboard.bottomsheet.BottomSheetLayout;

import cz.msebera.android.httpclient.Header;
import com.loopj.android.http.JsonHttpResponseHandler;
import app.ui.picker.PickerDialog;
import ui.sheet.BottomSheetHelper;
import ui.sheet.Option;
import toast.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeaguePalmaresNewActivity extends MyBaseActivity implements LeagueTrophyView.TrophyDeleteListener {

    /**
     * Static so TeamClickListener can read the league's teams. It is set from
     * MyApplication.currentLeague in onCreate, and its id goes into every API call here.
     */
    static JSONObject league = null;

    private boolean editMode = false;
    private RelativeLayout seasonLayout = null;
    private TextView seasonText = null;
    private ImageView arrowDown = null;
    private BottomSheetLayout bottomSheet = null;
    private RecyclerView palmaresList = null;
    private PalmaresAdapter adapter = null;
    private LinearLayout bottomButtons = null;
    /**
     * Competitions of the season on screen. The adapter reads this list directly, so it is cleared
     * and refilled in place and then followed by refreshAdapter.
     */
    private List<JSONObject> competitions = null;
    /**
     * Last server reply, one object per season with season and competitions keys. It stays null
     * until the first load succeeds.
     */
    private JSONArray palmares = null;
    /**
     * League team objects keyed by their id, built once in onCreate and handed to each
     * LeagueTrophyView.
     */
    private Map<Long, JSONObject> teamsById = null;

    /**
     * The add-sheet choices are package-private so the picker listeners can write them. A value of
     * 0 or null means not chosen, which the save check relies on.
     */
    int season = 0;
    String competitionName = null;
    /**
     * Result place from 1 to 3. The result picker's listener names its own parameter posicion, so
     * its assignment reaches this field rather than a parameter.
     */
    private int position = 0;
    long selectedTeamId = 0;
    String customTeamName = null;

    /**
     * Resets the add-sheet choices, then inflates the sheet and wires one picker per field.
     * Nothing is sent until save passes validation, and any exception while building the sheet is
     * swallowed.
     */
    private void showAddDialog() {
        try {
            // Put default values
            season = 0;
            position = 0;
            competitionName = null;
            selectedTeamId = 0;
            customTeamName = null;

            // Returns while any sheet is open, whether the season picker or the add sheet, so two
            // sheets never stack.
            if (bottomSheet != null) {
                if (bottomSheet.isSheetShowing()) {
                    return;
                }
            }

            // Create the view from xml
            final View sheetView = LayoutInflater.from(this).inflate(R.layout.league_palmares_add_dialog, bottomSheet, false);
            bottomSheet.showWithSheetView(sheetView);
            bottomSheet.setPeekSheetTranslation(DimensionUtils.dpToPx(380));

            // Get views and set listener from the custom view
            final TextView seasonView = (TextView) sheetView.findViewById(R.id.season);
            final TextView teamView = (TextView) sheetView.findViewById(R.id.team);
            final TextView trophyView = (TextView) sheetView.findViewById(R.id.trophy);
            final TextView resultView = (TextView) sheetView.findViewById(R.id.result);
            final Button seasonButton = (Button) sheetView.findViewById(R.id.seasonButton);
            final Button teamButton = (Button) sheetView.findViewById(R.id.teamButton);
            final Button trophyButton = (Button) sheetView.findViewById(R.id.trophyButton);
            final Button resultButton = (Button) sheetView.findViewById(R.id.resultButton);
            final Button saveButton = (Button) sheetView.findViewById(R.id.saveButton);

            // The season, team and competition listeners hold this activity and the label to
            // update, and write each choice straight into the fields above.
            seasonButton.setOnClickListener(new SeasonClickListener(this, seasonView));

            teamButton.setOnClickListener(new TeamClickListener(this, teamView));

            trophyButton.setOnClickListener(new CompetitionClickListener(this, trophyView));

            resultButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PickerDialog picker = new PickerDialog(LeaguePalmaresNewActivity.this, "Seleziona Risultato");
                    // Three rows, where id 0 to 2 maps to places 1 to 3. For example, id 1 stores
                    // position 2 and shows 2° posto.
                    picker.addItems(PickerDialog.createMedalItems(LeaguePalmaresNewActivity.this, new CharSequence[]{"1\u00b0 posto", "2\u00b0 posto", "3\u00b0 posto"}, 0));
                    picker.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int posicion, long id) {
                            position = (int) id + 1;
                            resultView.setText(String.format("%d\u00b0 posto", id + 1));
                        }
                    });
                    picker.show();
                }
            });

            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // All four choices are required. The team can be either a league team id or a
                    // typed name, because the team listeners clear the other one.
                    if (season == 0 || competitionName == null || position == 0 || (selectedTeamId == 0 && customTeamName == null)) {
                        ToastUtils.normal(LeaguePalmaresNewActivity.this, "Dati non corretti").show();
                        return;
                    }
                    Dialog progress = ProgressDialogs.show(LeaguePalmaresNewActivity.this, "ALBO D'ORO", "Salvataggio in corso...", true, false);
                    try {
                        // A custom team is sent with a null team id plus its name. A league team
                        // is sent with its id and a null customTeamName.
                        ApiClient.updateLeaguePalmares(league.getLong("id"), (selectedTeamId != 0) ? selectedTeamId : null, competitionName, season, position, customTeamName, new JsonHttpResponseHandler() {
                            @Override
                            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                // Plain-text failures are routed to the JSON handler with a null
                                // body. Its getString call then throws, and the generic message is
                                // shown instead.
                                onFailure(statusCode, headers, throwable, (JSONObject) null);
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                // A reply can arrive after the activity has been destroyed, so the
                                // handler returns before touching any view or dialog.
                                if (isDestroyed()) return;
                                if (progress != null) progress.dismiss();
                                try {
                                    ToastUtils.normal(LeaguePalmaresNewActivity.this, errorResponse.getString("error_message"), Toast.LENGTH_LONG).show();
                                } catch (Exception exc) {
                                    ToastUtils.normal(LeaguePalmaresNewActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                                }
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                if (isDestroyed()) return;
                                if (progress != null) progress.dismiss();
                                // Closes the add sheet and reloads. showCurrentSeason then stays
                                // on the displayed season as long as it is still present in the
                                // new data.
                                bottomSheet.dismissSheet();
                                loadPalmares();
                            }
                        });
                    } catch (JSONException exc) {
                        // Nothing to do
                    }
                }
            });

        } catch (Exception e) {
            // Nothing to do
        }
    }

    /**
     * Rebuilding the menu makes onPrepareOptionsMenu hide or show the edit button. While editing,
     * the season selector is not clickable, and refreshAdapter rebinds every row so each
     * LeagueTrophyView gets the new editMode.
     */
    private void setEditMode(boolean edit) {
        try {
            editMode = edit;
            invalidateOptionsMenu();
            bottomButtons.setVisibility(editMode ? View.VISIBLE : View.GONE);
            seasonLayout.setClickable(!editMode);
            arrowDown.setVisibility(editMode ? View.INVISIBLE : View.VISIBLE);
            refreshAdapter();
        } catch (Exception e) {
            // Nothing to do
        }
    }

    /**
     * Deletes the result (deleteLeaguePalmares) and reloads the list on success; called
     * from onDelete.
     */
    private void savePalmaresEntry(final JSONObject result) {
        Dialog progress = ProgressDialogs.show(this, "PALMARES", "Salvataggio in corso...", true, false);
        try {
            // The entry is identified by its own integer id within the league. On success the
            // whole roll is fetched again rather than the row being removed locally.
            ApiClient.deleteLeaguePalmares(league.getLong("id"), result.getInt("id"), new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    if (isDestroyed()) return;
                    if (progress != null) progress.dismiss();
                    try {
                        ToastUtils.normal(LeaguePalmaresNewActivity.this, errorResponse.getString("error_message"), Toast.LENGTH_LONG).show();
                    } catch (Exception exc) {
                        ToastUtils.normal(LeaguePalmaresNewActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (isDestroyed()) return;
                    if (progress != null) progress.dismiss();
                    loadPalmares();
                }
            });
        } catch (JSONException exc) {
            Log.e("Palmares", "Error: " + exc.getMessage());
        }
    }

    /**
     * Finds the season whose number as text matches selection, such as "2022" for the entry
     * labelled 2022/2023, and shows the first match. With no match, or null or empty input, the
     * screen is left unchanged.
     */
    private void showSeasonByLabel(final String selection) {
        try {
            if (selection == null || selection.isEmpty()) return;
            for (int i = 0; i < palmares.length(); i++) {
                if (selection.equalsIgnoreCase(String.valueOf(palmares.getJSONObject(i).getInt("season")))) {
                    showSeason(palmares.getJSONObject(i));
                    break;
                }
            }
        } catch (Exception exc) {
        }
    }

    private void loadPalmares() {
        Dialog progress = ProgressDialogs.show(this, "ALBO D'ORO", "Caricamento in corso...", true, false);
        try {
            ApiClient.getLeaguePalmares(league.getLong("id"), new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    if (isDestroyed()) return;
                    if (progress != null) progress.dismiss();
                    try {
                        ToastUtils.normal(LeaguePalmaresNewActivity.this, errorResponse.getString("error_message"), Toast.LENGTH_LONG).show();
                    } catch (Exception exc) {
                        ToastUtils.normal(LeaguePalmaresNewActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (isDestroyed()) return;
                    if (progress != null) progress.dismiss();
                    try {
                        // Replaces the whole cached array. An empty one clears the list and shows
                        // - as the season label, so stale rows do not remain.
                        palmares = response.getJSONArray("palmares");
                        if (palmares.length() > 0) {
                            showCurrentSeason();
                        } else {
                            competitions.clear();
                            setSeasonLabel("-");
                            refreshAdapter();
                        }
                    } catch (JSONException exc) {
                        ToastUtils.normal(LeaguePalmaresNewActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                    }
                }
            });
        } catch (JSONException exc) {
            // Nothing to do
        }
    }

    private void refreshAdapter() {
        try {
            if (adapter != null) adapter.notifyDataSetChanged();
        } catch (Exception exc) {
            // Nothing to do
        }
    }

    /**
     * Fills competitions from one season object and labels it as a two-year span, so 2022 becomes
     * 2022/2023. The local season variable shadows the add-sheet field, which stays untouched.
     * refreshAdapter runs in finally, so after a JSON error partway through, the competitions
     * copied so far are still shown.
     */
    private void showSeason(final JSONObject seasonObject) {
        try {
            competitions.clear();
            int season = seasonObject.getInt("season");
            setSeasonLabel(String.format("%d/%d", season, season + 1));
            JSONArray competitionsArray = seasonObject.getJSONArray("competitions");
            for (int i = 0; i < competitionsArray.length(); i++) {
                competitions.add(competitionsArray.getJSONObject(i));
            }
        } catch (JSONException exc) {
            // Nothing to do
        } finally {
            refreshAdapter();
        }
    }

    private void showCurrentSeason() {
        try {
            if (palmares == null || palmares.length() == 0) {
                competitions.clear();
                setSeasonLabel("-");
                refreshAdapter();
                return;
            }
            // The label on screen is the key for staying on the same season across reloads. It is
            // empty on the first load.
            String currentSeason = "";
            if (seasonText.getText().toString() != null) {
                currentSeason = seasonText.getText().toString();
            }
            for (int i = 0; i < palmares.length(); i++) {
                int season = palmares.getJSONObject(i).getInt("season");
                if (String.format("%d/%d", season, season + 1).equalsIgnoreCase(currentSeason)) {
                    showSeason(palmares.getJSONObject(i));
                    return;
                }
            }
            // When no season matches the label, as on the first load, the first entry of the array
            // is shown.
            showSeason(palmares.getJSONObject(0));
        } catch (JSONException exc) {
            // Nothing to do
        }
    }

    private void setSeasonLabel(String season) {
        try {
            seasonText.setText(season);
        } catch (Exception exc) {
            // Nothing to do
        }
    }

    private void showSeasonPicker() {
        try {
            // There is nothing to choose from before a successful load or when the roll is empty.
            if (palmares == null || palmares.length() == 0) {
                ToastUtils.normal(this, "L'albo d'oro di questa Lega e' vuoto").show();
                return;
            }

            if (bottomSheet != null) {
                if (bottomSheet.isSheetShowing()) {
                    return;
                }
            }

            BottomSheetHelper bottomSheetHelper = new BottomSheetHelper(bottomSheet);

            // Create the list
            ArrayList<Option> seasonsList = new ArrayList<Option>();

            // Put all Seasons
            String currentSeason = "";
            if (seasonText.getText().toString() != null) {
                currentSeason = seasonText.getText().toString();
            }
            for (int i = 0; i < palmares.length(); i++) {
                int season = palmares.getJSONObject(i).getInt("season");
                String title = String.format("%d/%d", season, season + 1);
                // The entry matching the label on screen is marked selected. Its value is the bare
                // season number, which showSeasonByLabel compares against.
                boolean selected = title.equalsIgnoreCase(currentSeason);
                Option option = new Option(title, String.valueOf(season), selected);
                seasonsList.add(option);
            }

            bottomSheetHelper.showMultiSelectionReadOnly(this, "Seleziona Stagione", seasonsList, new BottomSheetHelper.ItemCallback() {
                @Override
                public void onItemSelected(Option selectedItem) {
                    try {
                        showSeasonByLabel(selectedItem.getValue());
                    } catch (Exception exc) {
                        // Nothing to do
                    } finally {
                        // In finally, so the sheet closes even when showing the season fails.
                        bottomSheet.dismissSheet();
                    }
                }
            });
        } catch (Exception exc) {
            // Nothing to do
        }
    }

    /**
     * Called by LeagueTrophyView rows through TrophyDeleteListener; a null result is ignored.
     */
    @Override
    public void onDelete(JSONObject result) {
        try {
            if (result != null) {
                savePalmaresEntry(result);
            }
        } catch (Exception exc) {
            // Nothing to do
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_league_palmares_new);

        // Get current league
        league = MyApplication.currentLeague;
        // Without a current league there is nothing to load, so the activity closes before any
        // view is looked up.
        if (league == null) {
            finish();
            return;
        }

        // Get views
        seasonLayout = (RelativeLayout) findViewById(R.id.seasonLayout);
        seasonText = (TextView) findViewById(R.id.textSeason);
        arrowDown = (ImageView) findViewById(R.id.arrowDown);
        // The label starts empty, which makes the first showCurrentSeason fall back to the first
        // season.
        seasonText.setText("");
        seasonLayout.setClickable(true);
        seasonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSeasonPicker();
            }
        });
        // competitions, which getItemCount reads, is created further down in this method.
        adapter = new PalmaresAdapter();
        bottomSheet = (BottomSheetLayout) findViewById(R.id.bottomsheet);
        palmaresList = (RecyclerView) findViewById(R.id.palmaresList);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        palmaresList.setLayoutManager(llm);
        palmaresList.setVerticalScrollBarEnabled(false);
        palmaresList.setVisibility(View.VISIBLE);
        palmaresList.setAdapter(adapter);
        bottomButtons = (LinearLayout) findViewById(R.id.layoutBottomButtons);
        // Stays hidden until setEditMode(true).
        bottomButtons.setVisibility(View.GONE);

        // Close button
        Button closeButton = (Button) findViewById(R.id.closeButton);
        closeButton.setClickable(true);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing ends edit mode, which hides these buttons again and turns off deleting
                // in the rows.
                setEditMode(false);
            }
        });

        // Add button
        Button addButton = (Button) findViewById(R.id.addButton);
        addButton.setClickable(true);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddDialog();
            }
        });

        // Create the Array Lists
        competitions = new ArrayList<JSONObject>();
        // Both collections are created before loadPalmares, whose success callback clears and
        // refills competitions.
        teamsById = new HashMap<Long, JSONObject>();

        // Init teams
        try {

            // Index of league teams by id, passed to every LeagueTrophyView bind. A JSON error stops
            // the loop, keeping the teams read so far.
            JSONArray leagueTeams = league.getJSONArray("teams");
            for (int i = 0; i < leagueTeams.length(); i++) {
                JSONObject team = leagueTeams.getJSONObject(i);
                teamsById.put(team.getLong("id"), team);
            }

        } catch (JSONException exc) {
            // Nothing to do
        }

        // Load palmares
        loadPalmares();

        // Show AD
        try {
            ((MyApplication)getApplication()).maybeShowInterstitial(this);
        } catch (Exception exc) {
            // Nothing to do
        }

        // Analytics
        AnalyticsHelper.noop();
        AnalyticsHelper.logEvent("LeaguePalmares");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.user_palmares_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Manage some buttons by myself
        int id = item.getItemId();
        // The home button closes the screen; any other item gets the default handling.
        if (id == android.R.id.home) {
            finish();
            return true;
        } else {
            // The system manage
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        try {
            // The edit item uses a custom action view, so the click listener goes on the inner
            // text view each time the menu is prepared.
            MenuItem actionEdit = menu.findItem(R.id.edit);
            FrameLayout rootView = (FrameLayout) actionEdit.getActionView();
            TextView editButton = (TextView) rootView.findViewById(R.id.textActionEdit);
            editButton.setClickable(true);
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setEditMode(true);
                }
            });

            // Only a logged-in user whose email matches the league's admin_email, ignoring case,
            // sees the edit button, and not while already editing. An exception, such as a missing
            // admin_email, skips the visibility update.
            if (SessionManager.getInstance().isLoggedIn() && SessionManager.getInstance().getEmail().equalsIgnoreCase(league.getString("admin_email"))) {
                // League Admin
                editButton.setVisibility(editMode ? View.INVISIBLE : View.VISIBLE);
            } else {
                // Other users
                editButton.setVisibility(View.INVISIBLE);
            }

        } catch (Exception e) {
            // Nothing to do
        }
        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * One row per competition of the shown season, each listing its results as LeagueTrophyView
     * children.
     */
    private class PalmaresAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * One competition row: its title and the container that receives one LeagueTrophyView per
         * result.
         */
        public class PalmaresViewHolder extends RecyclerView.ViewHolder {

            private TextView titleView = null;
            private LinearLayout trophiesLayout = null;

            public PalmaresViewHolder(View itemView) {
                super(itemView);
                titleView = (TextView) itemView.findViewById(R.id.textTitle);
                trophiesLayout = (LinearLayout) itemView.findViewById(R.id.listTrophies);
            }

            /**
             * Holders are reused, so each bind first removes the previous competition's trophies
             * and hides their container.
             */
            private void clearRow() {
                try {
                    titleView.setText(" ");
                    trophiesLayout.removeAllViews();
                    trophiesLayout.setVisibility(View.GONE);
                } catch (Exception exc) {
                    // Nothing to do
                }
            }

            public void bind(JSONObject competition) {
                try {
                    clearRow();

                    // A null or empty competition leaves the cleared row with a blank title.
                    if (competition == null || competition.length() == 0) {
                        return;
                    }

                    // Title
                    titleView.setText(competition.optString("competition", ""));

                    // Trophies
                    if (competition.has("results") && !competition.isNull("results")) {
                        JSONArray results = competition.getJSONArray("results");
                        // With no results the trophy container stays hidden.
                        if (results.length() == 0) return;

                        for (int i = 0; i < results.length(); i++) {
                            LeagueTrophyView trophy = new LeagueTrophyView(LeaguePalmaresNewActivity.this);
                            // Each trophy is full width and gets the fixed height that
                            // LeagueTrophyView reports.
                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LeagueTrophyView.getViewHeight());
                            trophy.setLayoutParams(lp);
                            // Every trophy gets the team lookup and the current editMode. The
                            // activity is set as listener so a delete reaches onDelete.
                            trophy.bind(results.getJSONObject(i), teamsById, editMode);
                            trophy.setListener(LeaguePalmaresNewActivity.this);
                            trophiesLayout.addView(trophy);
                        }
                        trophiesLayout.setVisibility(View.VISIBLE);
                    }
                } catch (Exception exc) {
                    // Nothing to do
                }
            }
        }

        @Override
        public int getItemCount() {
            // The size follows competitions, which holds only the season on screen.
            return competitions.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            try {
                ((PalmaresViewHolder)holder).bind(competitions.get(position));
            } catch (Exception exc) {
                // Nothing to do
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            try {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.league_palmares_new_row, parent, false);
                holder = new PalmaresViewHolder(v);
            } catch (Exception exc) {
                // Nothing to do
            }
            return holder;
        }
    }
}
