/*
 * Shows the lineups of the current league for one competition and one matchday, fetched page by
 * page from the server with an optional team search. onCreate takes the league from MyApplication
 * and indexes its teams by id. It finds the user's team by email and builds the competition list,
 * with the saved choice first. It then picks a matchday through initDays and makes the first
 * loadLineups call. A day tap, a search submit or a competition pick each reset the page, clear
 * the list, refresh the adapter and reload, while the adapter's load-more callback fetches the
 * next page. A generation counter discards successful responses that belong to a superseded
 * first-page request, and tapping a row fetches the full lineup and opens
 * LeagueLineupsDetailActivity.
 */
package com.torverex.fantamaster;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.JsonHttpResponseHandler;
import cz.msebera.android.httpclient.Header;
import com.nostra13.universalimageloader.core.ImageLoader;
import recycler.LoadMoreAdapter;
import app.ui.picker.PickerDialog;
import app.ui.picker.PickerItem;
import recycler.DayAdapter;
import decoration.SpacingItemDecoration;
import toast.ToastUtils;

public class LeagueLineupsActivity extends MyBaseActivity {

    /**
     * Static, so every instance of this activity shares it; onCreate overwrites it each time from
     * MyApplication.currentLeague and finishes if that is null.
     */
    private static JSONObject leagueData;
    /**
     * The first league team whose team_user_email equals the session email, ignoring case and
     * surrounding spaces; it stays null when none matches, which turns off the special-league
     * competition filter.
     */
    private JSONObject userTeam;
    /**
     * The selected competition; after a normal onCreate it is always an element of competitions.
     */
    private JSONObject competition;
    private TextView competitionTitleView;

    private List<JSONObject> competitions = new ArrayList<>();

    /**
     * Rows from every page loaded so far, appended in arrival order; each reset clears it before
     * the next first-page request.
     */
    private List<JSONObject> lineups = new ArrayList<>();
    /**
     * Taken from the server's "hidden" flag; while true, openLineupDetail does nothing and the
     * empty-state cell explains that lineups are hidden.
     */
    private boolean lineupsHidden = false;

    /**
     * League teams keyed by their numeric id, used to resolve names and logos for rows and to
     * check that a tapped lineup's team belongs to the league.
     */
    private Map<Long, JSONObject> teamsById = new HashMap<>();

    private LineupAdapter lineupAdapter = new LineupAdapter();

    /**
     * Zero-based page number. Page 0 shows a progress dialog, starts a new request generation and
     * replaces the list; higher pages append.
     */
    private int page = 0;
    private final int pageSize = 20;
    private String searchQuery = null;
    /**
     * True while a first page is pending; the adapter hides the empty-state cell while it is set,
     * and only a successful response clears it.
     */
    private boolean loading = true;
    /**
     * Bumped on every first-page request; responses carrying an older value are ignored.
     */
    private int lineupsRequestGeneration = 0;

    /**
     * One past the last day reported by TeamRepository, capped at 38; if getLastDay returned 10
     * this is 11, and if it returned 40 this is 38.
     */
    private final int maxDay = Math.min(38, TeamRepository.getLastDay(2025)+1);
    /**
     * Starts at maxDay and is then replaced by the server's current_day, so the next initDays call
     * centres on the day the server reports.
     */
    private int currentDay = maxDay;
    /**
     * Index into days, not a day number; -1 means nothing is selected, and loadLineups then
     * refuses to run.
     */
    private int selectedDayIndex = -1;
    private List<Integer> days = new ArrayList<>();
    private DayAdapter dayAdapter = new DayAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_league_lineups);

        leagueData = MyApplication.currentLeague;
        if (leagueData==null) {
            finish();
            return;
        }

        // A JSON error stops the loop silently, leaving only the teams read so far in the map.
        teamsById.clear();
        try {
            String userEmail = SessionManager.getInstance().getEmail().trim();
            JSONArray teams = leagueData.getJSONArray("teams");
            for (int i=0; i<teams.length(); i++) {
                JSONObject teamObject = teams.getJSONObject(i);
                teamsById.put(teamObject.getLong("id"), teamObject);
                // Only the first matching team is kept even if several share the email.
                if (userTeam==null) {
                    if (teamObject.optString("team_user_email", "").trim().equalsIgnoreCase(userEmail)) {
                        userTeam = teamObject;
                    }
                }
            }
        }
        catch (JSONException ex) {}

        LinearLayoutManager daysLayoutManager = new LinearLayoutManager(this);
        daysLayoutManager.setOrientation(RecyclerView.HORIZONTAL);

        RecyclerView daysList = findViewById(R.id.daysList);
        daysList.setItemAnimator(null);
        daysList.addItemDecoration(new SpacingItemDecoration(0, 0, DimensionUtils.dpToPx(8), 0));
        daysList.setLayoutManager(daysLayoutManager);
        daysList.setAdapter(dayAdapter);
        // A day tap must call selectDay before loadLineups, because the request reads
        // days.get(selectedDayIndex).
        dayAdapter.setDayListener(new DayAdapter.DayListener() {
            @Override
            public void onDayClick(int dayIndex) {
                try {
                    selectDay(dayIndex);
                    page = 0;
                    lineupsHidden = false;
                    loading = true;
                    lineups.clear();
                    // With reset and 0,0 the adapter redraws the now-empty list at once and
                    // load-more is switched off until the first page arrives.
                    updateLineupList(true, 0, 0);
                    loadLineups();
                }
                catch (Exception ex) {}
            }
        });

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);

        RecyclerView lineupsList = findViewById(R.id.lineupsList);
        lineupsList.addItemDecoration(new SpacingItemDecoration(DimensionUtils.dpToPx(8), 0, DimensionUtils.dpToPx(12), DimensionUtils.dpToPx(12)));
        lineupsList.setLayoutManager(linearLayoutManager);
        lineupAdapter.setLoadMoreListener(loadMoreListener);
        lineupsList.setAdapter(lineupAdapter);

        SearchView searchView = findViewById(R.id.searchView);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                page = 0;
                loading = true;

                // A null argument comes from onQueryTextChange and always clears the filter; blank
                // or whitespace-only queries clear it too.
                String query = s != null ? s.trim() : null;
                if (query != null && !query.isEmpty())
                    searchQuery = query;
                else
                    searchQuery = null;

                lineups.clear();
                updateLineupList(true, 0, 0);

                loadLineups();

                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing does not change the filter. The list reloads and the filter is applied
                // only on submit; clearing the text, which is never submitted, drops the filter.
                if ((newText == null || newText.isEmpty()) && searchQuery != null)
                    onQueryTextSubmit(null);
                return true;
            }
        });

        // Search is offered only when the league has more than 20 teams, the same number as
        // pageSize.
        if (teamsById.size()<=20)
            findViewById(R.id.searchLayout).setVisibility(View.GONE);

        try {
            JSONArray competitionArray = leagueData.getJSONArray("competitions");

            // The saved competition is stored per league, for example key "lineups_42_competition"
            // for league 42; with nothing saved the id reads as 0.
            String pref_name = String.format("lineups_%d_competition", leagueData.getLong("id"));
            long pref_competition_id = androidx.preference.PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext).getLong(pref_name, 0);

            competitions.clear();
            for (int i=0; i<competitionArray.length(); i++) {
                JSONObject competitionObject = competitionArray.getJSONObject(i);
                // In special leagues with a known user team, a competition is kept if any of its
                // rounds has a null team list or lists the user's team id as a string; the break
                // after adding ensures it is added once.
                if (leagueData.getInt("special")==1 && userTeam!=null) {          // Competizione speciale, filtro quelle che mi riguardano
                    String teamId = String.valueOf(userTeam.getLong("id"));
                    JSONArray roundsArray = competitionObject.getJSONArray("rounds");
                    for (int r=0; r<roundsArray.length(); r++) {
                        JSONObject roundObject = roundsArray.getJSONObject(r);
                        // Se l'array e' null, la competizione viene inclusa
                        boolean emptyRound = roundObject.isNull("teams");

                        if (!emptyRound) {
                            JSONArray teamsArray = roundObject.getJSONArray("teams");
                            for (int t=0; t<teamsArray.length(); t++) {
                                if (teamsArray.getString(t).equals(teamId)) {
                                    // The flag is reused here to mean "include this competition",
                                    // not "round is empty".
                                    emptyRound = true;
                                    break;
                                }
                            }
                        }

                        if (emptyRound) {
                            // The saved competition goes to the front so that competitions.get(0)
                            // selects it below.
                            if (competitionObject.getLong("id")==pref_competition_id)
                                competitions.add(0, competitionObject);
                            else
                                competitions.add(competitionObject);
                            break;
                        }
                    }
                }
                else {
                    if (competitionObject.getLong("id")==pref_competition_id)
                        competitions.add(0, competitionObject);
                    else
                        competitions.add(competitionObject);
                }
            }
            // With no competitions left, get(0) throws and the catch closes the activity, as it
            // does for any malformed league data.
            competition = competitions.get(0);
            // initDays reads competition, so it must run after the assignment above.
            initDays();
        }
        catch (Exception ex) {
            finish();
            return;
        }

        setupActionBarTitle();
        updateCompetitionTitle();

        loading = true;
        loadLineups();

        // Any failure while showing an interstitial is ignored so that it cannot block the screen.
        try {   ((MyApplication)getApplication()).maybeShowInterstitial(this); } catch (Exception e) {}
        AnalyticsHelper.noop();
        AnalyticsHelper.logEvent("LeagueLineups");
    }

    /**
     * Titles set through setTitle are discarded; the action bar shows the custom view built in
     * setupActionBarTitle instead.
     */
    @Override
    public void setTitle(CharSequence title) {
    }

    /**
     * Builds a clickable title made of the competition name and a drop-down arrow that opens the
     * competition picker. The TextView is kept in competitionTitleView so updateCompetitionTitle
     * can change its text later, and any failure, such as a missing action bar, leaves the default
     * title.
     */
    private void setupActionBarTitle() {
        try {
            LinearLayout titleView = new LinearLayout(this);
            titleView.setOrientation(LinearLayout.HORIZONTAL);
            titleView.setGravity(Gravity.CENTER);
            titleView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            ));

            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            titleParams.setMargins(0,0,DimensionUtils.dpToPx(8),0);

            competitionTitleView = new TextView(this);
            competitionTitleView.setLayoutParams(titleParams);
            // Falls back to "Punti" when the competition has no name.
            competitionTitleView.setText(competition.optString("name", "Punti"));
            competitionTitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            competitionTitleView.setTextColor(Color.WHITE);
            competitionTitleView.setMaxLines(1);
            competitionTitleView.setEllipsize(TextUtils.TruncateAt.END);
            // Long names are cut to one line of at most 200dp with an ellipsis so the arrow stays
            // visible.
            competitionTitleView.setMaxWidth(DimensionUtils.dpToPx(200));
            competitionTitleView.setTypeface(MyApplication.getTypeface("AkrobatBold"));

            int logoSize = DimensionUtils.dpToPx(18);
            ImageView iconView = new ImageView(this);
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                    logoSize,
                    logoSize
            );
            iconView.setLayoutParams(iconParams);
            iconView.setScaleType(ImageView.ScaleType.FIT_XY);
            iconView.setImageResource(R.drawable.baseline_arrow_drop_down_white_18);
            iconView.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

            titleView.addView(competitionTitleView);
            titleView.addView(iconView);

            titleView.setClickable(true);
            titleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCompetitionPicker();
                }
            });

            getSupportActionBar().setCustomView(titleView);
        }
        catch (Exception ex) {}
    }

    /**
     * Lists the competitions with an icon chosen by their one-letter type and a ball prefix when
     * the user's team appears in any round. Each PickerItem id is the competition's index, which
     * the click handler uses to select it.
     */
    private void showCompetitionPicker() {
        try {
            // Uses the league's myteam_id rather than userTeam; Locale.US keeps the digits ASCII,
            // so 7 becomes "7" for the string comparison below.
            String myTeamId = String.format(Locale.US, "%d", leagueData.optLong("myteam_id", 0));

            PickerDialog pickerDialog = new PickerDialog(this, "Seleziona Competizione");
            PickerItem[] pickers = new PickerItem[competitions.size()];
            for (int i=0; i<competitions.size(); i++)
            {
                int logoId;
                String type = competitions.get(i).getString("type");
                switch (type)
                {
                    case "p":
                    case "o": logoId = R.drawable.cmp_punti;
                        break;
                    case "f": logoId = R.drawable.cmp_campionato;
                        break;
                    case "h": logoId = R.drawable.cmp_playoff;
                        break;
                    case "c": logoId = R.drawable.cmp_gironi;
                        break;
                    // An unknown type gives logoId 0, and the item is shown without an icon.
                    default: logoId = 0;
                        break;
                }

                Drawable logoDrawable = (logoId!=0) ? androidx.core.content.ContextCompat.getDrawable(this, logoId) : null;

                boolean containsMyTeam = false;
                JSONArray roundsArray = competitions.get(i).getJSONArray("rounds");
                if (roundsArray!=null && roundsArray.length()>0) {
                    for (int r=0; r<roundsArray.length(); r++) {
                        JSONObject roundObject = roundsArray.getJSONObject(r);
                        if (roundObject.has("teams") && !roundObject.isNull("teams")) {
                            for (int t=0; t<roundObject.getJSONArray("teams").length(); t++) {
                                if (roundObject.getJSONArray("teams").optString(t, "").equalsIgnoreCase(myTeamId)) {
                                    containsMyTeam = true;
                                    break;
                                }
                            }
                            if (containsMyTeam)
                                break;
                        }
                    }
                }

                String starIcon = containsMyTeam ? "\u26BD " : "";
                pickers[i] = new PickerItem(i, starIcon + competitions.get(i).getString("name"), logoDrawable);
            }
            pickerDialog.addItems(pickers);
            pickerDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // Switching competition drops any search; setQuery with submit false
                        // clears the field without firing onQueryTextSubmit.
                        searchQuery = null;
                        ((SearchView)findViewById(R.id.searchView)).setQuery(null, false);

                        page = 0;
                        loading = true;
                        lineups.clear();
                        updateLineupList(true, 0, 0);

                        // The item id is the index given to the PickerItem above, so it maps back
                        // into competitions.
                        competition = competitions.get((int)id);
                        updateCompetitionTitle();

                        // Rebuilds the day strip for the new competition and picks the day nearest
                        // currentDay before the reload.
                        initDays();

                        // Saving the choice makes onCreate put this competition first next time
                        // the league's lineups are opened.
                        String pref_name = String.format("lineups_%d_competition", leagueData.getLong("id"));
                        androidx.preference.PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext).edit().putLong(pref_name, competition.getLong("id")).apply();

                        loadLineups();
                    }
                    catch (JSONException ex) {
                    }

                }
            });
            pickerDialog.show();
        }
        catch (JSONException ex) {
            Log.e("ERROR", ex.getLocalizedMessage());
        }
    }

    /**
     * Both checks are needed because setupActionBarTitle may have failed and left
     * competitionTitleView null.
     */
    private void updateCompetitionTitle() {
        try {
            if (competitionTitleView != null) {
                if (competition != null)
                    competitionTitleView.setText(competition.getString("name"));
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Parses the competition's day strings into integers and selects one: an exact match with
     * currentDay, else the first later day, else the last day. For days [1,3,5], currentDay 3
     * selects index 1, 4 selects index 2 and 6 also selects index 2; an empty list leaves -1.
     */
    private void initDays() throws JSONException {
        // Reset first so selectDay does not deselect an index that belonged to the previous
        // competition's days.
        selectedDayIndex = -1;

        days.clear();
        JSONArray daysArray = competition.getJSONArray("days");
        for (int i=0; i<daysArray.length(); i++) {
            days.add(Integer.valueOf(daysArray.getString(i)));
        }

        dayAdapter.setDays(days);

        int dayIndex = -1;
        for (int i = 0; i< days.size(); i++) {
            // The Integer from the list is unboxed against the int, so this compares values.
            if (days.get(i)==currentDay) {
                dayIndex = i;
                break;
            }
        }
        if (dayIndex==-1) {
            for (int i = 0; i< days.size(); i++) {
                if (days.get(i)>=currentDay) {
                    dayIndex = i;
                    break;
                }
            }
        }
        if (dayIndex==-1 && days.size()>0) {
            dayIndex = days.size()-1;
        }
        selectDay(dayIndex);
    }

    /**
     * Deselects the previous index only when there was one, then highlights and scrolls to the new
     * one.
     */
    private void selectDay(int dayIndex) {
        int prevIndex = selectedDayIndex;
        selectedDayIndex = dayIndex;

        if (prevIndex>=0)
            dayAdapter.deselectItem(prevIndex);
        dayAdapter.selectItem(selectedDayIndex);

        ((RecyclerView)findViewById(R.id.daysList)).scrollToPosition(selectedDayIndex);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.share, menu);
        return true;
    }

    /**
     * Shares a plain-text summary of only the rows loaded so far, one line per team with its total
     * or a not-fielded or not-calculated note.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId == R.id.action_share) {
            try
            {
                Intent sharingIntent = new Intent();
                sharingIntent.setAction(Intent.ACTION_SEND);
                String message = "Lega " + leagueData.getString("name") + ": Formazioni\n\n";
                for (JSONObject l : lineups) {
                    message += l.getJSONObject("team").getString("team_name") + ": ";
                    if (l.isNull("lineup"))
                        message += "Non schierata\n";
                    else if (l.getJSONObject("lineup").isNull("total"))
                        message += "Punteggio non ancora calcolato\n";
                    else
                        message += String.format("%.1f",l.getJSONObject("lineup").getDouble("total")) + "\n";
                }
                message += "\nvia SquadraPro Android http://www.squadrapro.example";
                sharingIntent.putExtra(Intent.EXTRA_TEXT, message);
                sharingIntent.setType("text/plain");
                startActivity(Intent.createChooser(sharingIntent, "Condividi"));
            }
            catch (JSONException ex) {}

            // Logged even when building the message failed on malformed JSON.
            AnalyticsHelper.logEvent("SharedLeagueLineups");
            return true;
        }
        else
            return super.onOptionsItemSelected(item);
    }

    /**
     * Pages after the first show no progress dialog and keep the current request generation.
     */
    private LoadMoreAdapter.LoadMoreListener loadMoreListener = new LoadMoreAdapter.LoadMoreListener() {
        @Override
        public void onLoadMore() {
            page++;
            loadLineups();
        }
    };

    /**
     * Requests one page for the selected league, day, competition and search. Page 0 shows a
     * progress dialog and replaces the list; later pages append to it.
     */
    private void loadLineups() {
        if (selectedDayIndex<0) {
            ToastUtils.error(this, "Giornata non selezionata").show();
            return;
        }

        Dialog progress = null;
        if (page==0) {
            progress = ProgressDialogs.show(this, "Formazioni", "Caricamento formazioni in corso...", true, false);
        }
        final Dialog finalProgress = progress;

        // Captured before the request so the success handler knows which range was appended; on
        // page 0 the list was just cleared, so it is 0.
        final int prevSize = lineups.size();
        // Only first-page requests advance the generation. If day A's request carries generation 1
        // and the user taps day B (generation 2), A's late response is dropped, while later pages
        // of B keep generation 2 and still apply.
        if (page==0)
            lineupsRequestGeneration++;
        final int generation = lineupsRequestGeneration;
        try {
            ApiClient.getLineupsPage(leagueData.getLong("id"), days.get(selectedDayIndex), competition.getLong("id"), page, pageSize, searchQuery, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                    // Once the activity is destroyed its views must not be touched, so late
                    // responses are ignored.
                    if (isDestroyed())
                        return;
                    // The dialog is closed before the generation test so that a superseded request
                    // still dismisses its own dialog.
                    if (page==0) {
                        if (finalProgress != null)
                            finalProgress.dismiss();
                    }
                    if (generation != lineupsRequestGeneration)
                        return;
                    try {
                        // Stored for the next initDays call; a missing current_day falls back to
                        // maxDay.
                        currentDay = jsonObject.optInt("current_day", maxDay);
                        lineupsHidden = jsonObject.optBoolean("hidden", false);

                        JSONArray array = jsonObject.getJSONArray("lineups");
                        for (int i=0; i<array.length(); i++) {
                            lineups.add(array.getJSONObject(i));
                        }

                        // Cleared before the refresh so the adapter can show the empty-state cell
                        // when the first page has no rows.
                        loading = false;

                        // Page 0 redraws everything; later pages notify only the appended range
                        // prevSize..lineups.size().
                        updateLineupList(page==0, prevSize, lineups.size());
                    } catch (JSONException e) {
                        ToastUtils.normal(LeagueLineupsActivity.this, "Si e' verificato un errore", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // Failures with a text body are forwarded with a null error object, so the
                    // getString call below throws and the generic message is shown.
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorObject) {
                    if (isDestroyed())
                        return;
                    if (finalProgress != null)
                        finalProgress.dismiss();
                    try {
                        ToastUtils.normal(LeagueLineupsActivity.this, errorObject.getString("error_message"), Toast.LENGTH_LONG).show();
                    }
                    catch (Exception ex) {
                        ToastUtils.normal(LeagueLineupsActivity.this, "Si e' verificato un errore", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } catch (JSONException e) {
            // Missing league or competition ids leave nothing to request, so the screen closes.
            finish();
        }
    }

    /**
     * Opens the detail screen for one row. It does nothing while lineups are hidden and warns when
     * the lineup was not fielded or the team is not in the league. Otherwise it fetches the full
     * lineup, replaces its "team" with the league's team object and passes it as a one-element
     * string list with type "single".
     */
    private void openLineupDetail(@NonNull final JSONObject lineupObject) throws JSONException {
        if (lineupsHidden)
            return;

        if (lineupObject.isNull("lineup")) {
            ToastUtils.warning(this, "Formazione non schierata").show();
            return;
        }

        // The boxed Long matches the map's autoboxed keys through equals.
        final Long teamId = lineupObject.getJSONObject("team").getLong("id");
        if (!teamsById.containsKey(teamId)) {
            ToastUtils.error(this, "Squadra non presente nella Lega").show();
            return;
        }

        final JSONObject team = teamsById.get(teamId);

        final Dialog progress = ProgressDialogs.show(LeagueLineupsActivity.this, "FORMAZIONE", "Caricamento in corso...", true, false);
        ApiClient.getLeagueLineup(leagueData.getLong("id"), lineupObject.getJSONObject("lineup").getLong("id"), new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int status, Header[] headers, JSONObject jsonObject) {
                if (isDestroyed())
                    return;
                if (progress != null)
                    progress.dismiss();
                try {
                    JSONObject lineup = jsonObject.getJSONObject("lineup");
                    // Overwrites any team object in the response with the league's copy, which
                    // carries the name, logo and colours used elsewhere.
                    lineup.put("team", team);
                    ArrayList<String> data = new ArrayList<>();
                    data.add(lineup.toString());
                    Intent intent = new Intent(LeagueLineupsActivity.this, LeagueLineupsDetailActivity.class);
                    intent.putExtra("type", "single");
                    intent.putStringArrayListExtra("lineups", data);
                    startActivity(intent);
                } catch (JSONException e) {
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onFailure(int status, Header[] headers, Throwable throwable, JSONObject errorObject) {
                if (isDestroyed())
                    return;
                if (progress != null)
                    progress.dismiss();
                try {
                    ToastUtils.normal(LeagueLineupsActivity.this, errorObject.getString("error_message"), Toast.LENGTH_LONG).show();
                }
                catch (Exception ex) {
                    ToastUtils.normal(LeagueLineupsActivity.this, "Si e' verificato un errore", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Notifies the adapter and decides whether more pages exist. A page is treated as full when it
     * added at least pageSize rows: going from 20 to 40 keeps load-more on, while going from 20 to
     * 33 turns it off.
     */
    private void updateLineupList(boolean reset, int prevSize, int currSize) {
        if (reset)
            lineupAdapter.notifyDataSetChanged();
        else
            lineupAdapter.notifyItemsAdded(prevSize, currSize-prevSize);

        int addedCount = currSize-prevSize;
        if (addedCount>=pageSize)
            lineupAdapter.setHasMore(true);
        else
            lineupAdapter.setHasMore(false);

        // Only a reset scrolls back to the top; appended pages keep the scroll position.
        if (reset) {
            RecyclerView lineupsList = findViewById(R.id.lineupsList);
            lineupsList.scrollToPosition(0);
        }
    }


    /**
     * Backs the lineup list with the activity's lineups. When the list is empty, nothing is
     * loading and no search is active, it reports a single view type 2 item, the empty-state cell.
     */
    class LineupAdapter extends LoadMoreAdapter {
        @Override
        public int getDataItemCount() { return lineups.size()==0 && !loading && searchQuery==null ? 1 : lineups.size(); }

        @Override
        public int getDataItemViewType(int i) {
            if (lineups.size()==0 && !loading && searchQuery==null)
                return 2;
            else
                return 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateItemViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Type 1 is a lineup row; any other type gets the empty-state layout, whose picture
            // and text depend on lineupsHidden when the cell is created.
            View v;
            if (viewType==1)
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.league_lineup_cell, parent, false);
            else {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.new_live_match_detail_empty_view, parent, false);

                ImageView emptyViewImage = (ImageView)v.findViewById(R.id.eventImage);
                TextView textEmptyTitle = (TextView)v.findViewById(R.id.textTitle);
                TextView textEmptyMessage = (TextView)v.findViewById(R.id.textMessage);

                emptyViewImage.setImageResource(lineupsHidden ? R.drawable.empty_state_no_result : R.drawable.empty_state_no_events);
                textEmptyTitle.setText(lineupsHidden ? "Formazioni nascoste" : "Formazioni non ancora schierate");
                textEmptyMessage.setText(lineupsHidden ? "Le formazioni di questa Lega sono nascoste. Potrai vederle dopo il calcio di inizio!" : "Nessun fantallenatore ha ancora schierato la formazione");
            }

            return new LineupViewHolder(v);
        }

        @Override
        public RecyclerView.ViewHolder onCreateLoadingViewHolder(@NonNull ViewGroup parent) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.ranking_loading_cell, parent, false);
            return new LoadingViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // The loading cell needs no data.
            if (holder instanceof LineupAdapter.LoadingViewHolder) {
                return;
            }
            else if (lineups.size()>position && holder.getItemViewType()==1) {
                final JSONObject lineupObject = lineups.get(position);

                CircleImageView teamImage = holder.itemView.findViewById(R.id.teamImage);
                CircleImageView coachImage = holder.itemView.findViewById(R.id.coachImage);
                TextView textTeamName = holder.itemView.findViewById(R.id.teamName);
                TextView textCoachName = holder.itemView.findViewById(R.id.coachName);
                TextView textDate = holder.itemView.findViewById(R.id.teamDate);
                TextView textScore = holder.itemView.findViewById(R.id.teamScore);
                ImageView imageScore = holder.itemView.findViewById(R.id.teamNoScore);
                TextView textFormation = holder.itemView.findViewById(R.id.teamFormation);

                try {
                    Long teamId = lineupObject.getJSONObject("team").getLong("id");
                    if (teamsById.containsKey(teamId)) {
                        JSONObject team = teamsById.get(teamId);
                        // Name and logo come from the league's team data, not from the lineup row
                        // itself.
                        textTeamName.setText(team.getString("team_name").toUpperCase());

                        if (team.has("team_logo") && !team.isNull("team_logo") ) {
                            // The image is cleared before the asynchronous load so a recycled cell
                            // does not keep showing the previous team's logo.
                            teamImage.setImageDrawable(null);
                            ImageLoader.getInstance().displayImage(team.getString("team_logo"), teamImage, AppUtils.DISPLAY_OPTIONS);
                        }
                        else {
                            // Missing colours default to black and white, and stored values are
                            // hex without '#'; an unparsable colour throws and the outer catch
                            // leaves the cell partly bound.
                            String primary_color = team.isNull("primary_color") ? "000000" : team.getString("primary_color");
                            String secondary_color = team.isNull("secondary_color") ? "FFFFFF" : team.getString("secondary_color");
                            MyApplication.setDefaultTeamLogo(teamImage, Color.parseColor("#" + primary_color), Color.parseColor("#" + secondary_color));
                        }
                    }
                    else {
                        // A team missing from the league is shown with a blank name and no image.
                        textTeamName.setText("");
                        teamImage.setImageDrawable(null);
                    }

                    if (!lineupObject.isNull("lineup")) {
                        JSONObject lineup = lineupObject.getJSONObject("lineup");

                        if (lineup.isNull("total")) {
                            imageScore.setVisibility(View.VISIBLE);
                            textScore.setVisibility(View.GONE);
                        }
                        else {
                            imageScore.setVisibility(View.GONE);
                            textScore.setVisibility(View.VISIBLE);
                            double score = lineup.getDouble("total");
                            // Whole totals drop the decimals, so 68.0 shows "68" while 68.5 shows
                            // "68.5" (or "68,5" in some locales).
                            textScore.setText(score==Math.round(score) ? String.valueOf(Math.round(score)) : String.format("%.1f", score));
                        }

                        textFormation.setVisibility(View.VISIBLE);
                        textFormation.setText(lineup.getString("formation"));

                        textDate.setText(lineup.getString("date_time"));

                        // A null author shows "Non disponibile", author 0 shows the app logo with
                        // a fixed label, and any other author uses author_info when it is present.
                        if (lineup.isNull("author")) {
                            coachImage.setImageResource(R.drawable.player);
                            textCoachName.setText("Non disponibile");
                        }
                        else {
                            if (lineup.getLong("author")==0) {
                                coachImage.setImageResource(R.drawable.logo);
                                textCoachName.setText("SquadraPro");
                            }
                            else {
                                if (lineup.isNull("author_info")) {
                                    coachImage.setImageResource(R.drawable.player);
                                    textCoachName.setText("Non disponibile");
                                }
                                else {
                                    JSONObject coach = lineup.getJSONObject("author_info");
                                    textCoachName.setText(coach.getString("name"));
                                    if (coach.isNull("profile_pic_url"))
                                        coachImage.setImageResource(R.drawable.player);
                                    else
                                        ImageLoader.getInstance().displayImage(coach.getString("profile_pic_url"), coachImage, AppUtils.DISPLAY_OPTIONS);
                                }
                            }
                        }
                    }
                    else {
                        imageScore.setVisibility(View.GONE);
                        textScore.setVisibility(View.GONE);
                        textFormation.setVisibility(View.GONE);
                        textDate.setText("NON SCHIERATA");
                        coachImage.setImageResource(R.drawable.player);
                        textCoachName.setText("Non disponibile");
                    }

                    // Only fielded lineups open the detail screen; the listener is cleared
                    // otherwise because recycled holders keep their old listener.
                    if (!lineupObject.isNull("lineup")) {
                        holder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View view) {
                                try {
                                    openLineupDetail(lineupObject);
                                } catch (Exception ex) {
                                }
                            }
                        });
                    }
                    else {
                        holder.itemView.setOnClickListener(null);
                    }
                } catch (Exception ex) {
                }
            }

            // Reached for every holder except the loading cell, which returns earlier.
            super.onBindViewHolder(holder, position);
        }

        class LineupViewHolder extends RecyclerView.ViewHolder {
            public LineupViewHolder(@NonNull View itemView) {
                super(itemView);
            }
        }

        /**
         * The instanceof check in onBindViewHolder relies on this class being distinct from
         * LineupViewHolder.
         */
        class LoadingViewHolder extends RecyclerView.ViewHolder {
            public LoadingViewHolder(@NonNull View itemView) {
                super(itemView);
            }
        }
    }
}
