/*
 * Shows a guide of players, with a second tab for teams, built from rows read through
 * TeamRepository plus a per-player stats map keyed by name. onCreate builds the tabs, the search
 * box and the list, shows a progress dialog and starts updateGuideDb. A successful download
 * replaces the guide database file, loadGuideData fills allPlayers, teams and playerStats, and
 * refreshPlayers fills visiblePlayers. refreshPlayers filters and sorts players on an AsyncTask
 * using the one FilterDefaults instance that the filters bottom sheet edits in place. Row buttons
 * open bottom sheets that write ratings and notes to default shared preferences, or change lists
 * and counters, which saveLists stores.
 */
package com.torverex.fantamaster.guida;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.google.android.material.tabs.TabLayout;
import com.iarcuschin.simpleratingbar.SimpleRatingBar;
import com.jaygoo.widget.RangeSeekBar;
import com.makeramen.roundedimageview.RoundedImageView;
import com.torverex.fantamaster.ApiClient;
import com.torverex.fantamaster.AnalyticsHelper;
import com.torverex.fantamaster.TeamRepository;
import com.torverex.fantamaster.MyApplication;
import com.torverex.fantamaster.MyBaseActivity;
import com.torverex.fantamaster.ProgressDialogs;
import com.torverex.fantamaster.R;

import de.hdodenhof.circleimageview.CircleImageView;

import app.guide.FilterDefaults;
import app.guide.GuideDatabase;
import app.guide.MultiSelectAdapter;
import app.guide.OrderAdapter;
import app.guide.TeamsAdapter;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import cz.msebera.android.httpclient.Header;
import app.widget.RangeSeekBarListener;
import dialogs.ConfirmDialog;
import dialogs.MessageDialog;
import com.flipboard.bottomsheet.OnSheetDismissedListener;
import ui.sheet.BottomSheetHelper;
import ui.sheet.Option;
import toast.ToastUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Activity behind the guide screen. Its state lives in fields shared by the setup methods, the
 * bottom sheet callbacks and ResultsAdapter. setupPlayersList must run before loadGuideData or
 * refreshPlayers, because both call adapter and visiblePlayers without null checks.
 */
public class GuidaActivity extends MyBaseActivity {

    /**
     * Request code for the list screen opened from the menu. onActivityResult treats it the same
     * as playerRequestCode, so the two values only need to differ from other request codes this
     * activity might use.
     */
    private static int listRequestCode = 1;
    /**
     * Request code for the player detail screen started from a player row. When that screen
     * returns, onActivityResult reloads lists and counters and redraws the rows.
     */
    private static int playerRequestCode = 0;
    /**
     * Sort labels shown by OrderAdapter in the ordering tab of the filters sheet. refreshPlayers
     * switches on filters.sortOrder with exact string cases, so each label here must match one of
     * those cases character for character, accents included, or no comparator is chosen for it.
     */
    private static ArrayList<String> sortOptions = new ArrayList<String>(Arrays.asList(
            "Voto Utente",
            "Appetibilità",
            "Fantamedia",
            "Media",
            "Nome",
            "Presenze",
            "Gol",
            "Assist"));

    /**
     * This is the same list instance handed to ResultsAdapter. It holds players on tab 0 and teams
     * on tab 1. It is only ever changed in place with clear and addAll, never reassigned after
     * setupPlayersList.
     */
    private java.util.List<ContentValues> visiblePlayers;
    /**
     * Season stat rows for every player, loaded by loadGuideData. It stays null until that
     * succeeds, and refreshPlayers returns early on the players tab while it is null.
     */
    private java.util.List<ContentValues> allPlayers;
    /**
     * Team rows sorted by name. They are copied whole into visiblePlayers on the teams tab and are
     * also handed to TeamsAdapter in the filters sheet. While this is null the teams tab shows
     * nothing.
     */
    private java.util.List<ContentValues> teams;
    /**
     * Guide rows keyed by player name, built from getAllPlayersFull. If two rows share a name, the
     * later one replaces the earlier. It supplies the levels the filters test, the skills, and the
     * "value" used by the Appetibilità sort and shown in each cell.
     */
    private java.util.Map<String, ContentValues> playerStats;
    /**
     * Adapter over visiblePlayers. Every place that changes lists, counters, notes or ratings
     * calls notifyDataSetChanged on it, so the cell labels built in getView are redrawn from the
     * new state.
     */
    private ResultsAdapter adapter;
    /**
     * Single filter and sort state for this screen. The order, skill and team adapters, the
     * sliders and the radio groups all write straight into it, and refreshPlayers reads it on its
     * background thread. It lives as long as the activity, and reset() is the only way it is
     * cleared.
     */
    private FilterDefaults filters = new FilterDefaults();
    /**
     * Progress dialog shared by onCreate, refreshPlayers and the download callbacks.
     * refreshPlayers checks isShowing to decide whether it opens a new one or reuses this one,
     * which decides whether the success toast appears.
     */
    private Dialog loadingDialog;
    /**
     * Rating bar inside the rating sheet. It is set each time showRatingSheet inflates the layout,
     * and its value is read back when the user changes it.
     */
    private SimpleRatingBar ratingBar;
    /**
     * User lists as maps with "id", "name", "created" and a Set of player names under "players".
     * showCreateListSheet appends to it and showAddToListSheet edits the sets in place. Nothing is
     * stored until saveLists runs.
     */
    private java.util.List<java.util.Map<String, Object>> lists;
    /**
     * Player name mapped to the number of lists that contain that player. Both list sheets adjust
     * it together with the "players" sets, and getView turns it into the list label of each cell.
     */
    private java.util.Map<String, Integer> counters;
    /**
     * This holds the dismiss listener that chains one bottom sheet to the next. It is kept so the
     * same instance can later be passed to bottomSheet.removeOnSheetDismissedListener.
     */
    OnSheetDismissedListener pendingSheetCallback;

    /**
     * Union of every skill name found in playerStats. It is rebuilt by collectSkills and copied,
     * sorted, into the skills filter list each time the filters sheet opens.
     */
    private java.util.Set<String> skills = new java.util.HashSet<String>();
    /**
     * Most recent filter task started by refreshPlayers. It is cancelled before a new one starts,
     * and doInBackground polls it so a cancelled run stops early.
     */
    private AsyncTask<Void, Void, java.util.List<ContentValues>> searchTask;
    /**
     * Sheet container that every bottom sheet opens in. It is set in onCreate and looked up again
     * in showNoteSheet and showEditNoteSheet.
     */
    BottomSheetLayout bottomSheet;

    /**
     * Puts lists under "lists" and counters under "player_counters" in one map and hands it to
     * MyApplication.saveSharedLists. Callers run it after each change to lists or counters.
     */
    private void saveLists() {
        java.util.Map<String, Object> temp = new HashMap<String, Object>();
        temp.put("lists", lists);
        temp.put("player_counters", counters);
        MyApplication.saveSharedLists(temp);
    }

    /**
     * Collects all the possible player skills from all the players
     */
    private void collectSkills() {
        // Clearing first means a rebuilt playerStats, after a new database download, leaves no
        // skills from the old data.
        skills.clear();
        for (ContentValues entry : playerStats.values()) {
            // Rows with a null or empty skills value add nothing. The split is on bare commas with
            // no trimming, so "Tiro,Cross" adds "Tiro" and "Cross", but "Tiro, Cross" adds "Tiro"
            // and " Cross" as separate names.
            if (entry.get("skills") != null && !entry.getAsString("skills").isEmpty()) {
                skills.addAll(Arrays.asList(entry.getAsString("skills").split(",")));
            }
        }
    }

    /**
     * Loads the user lists and the player counters
     */
    private void loadLists() {
        // Both casts are unchecked. A key missing from the returned map leaves the matching field
        // null, and showCreateListSheet checks counters for null before it updates it.
        java.util.Map<String, Object> temp = MyApplication.getSharedLists();
        lists = (java.util.List<java.util.Map<String, Object>>) temp.get("lists");
        counters = (java.util.Map<String, Integer>) temp.get("counter");
    }

    /**
     * Show the dialog to create a new list which will contain only one player
     *
     * @param playerName The name of the player to add to the new list
     */
    final void showCreateListSheet(final String playerName) {

        // The helper draws into the activity's own bottomSheet, so opening this sheet replaces
        // whatever sheet content was shown before.
        BottomSheetHelper bottomSheetHelper = new BottomSheetHelper(bottomSheet);

        // When this runs from the dismissal chained in showAddToListSheet, pendingSheetCallback is
        // still set. It is passed to removeOnSheetDismissedListener before the new sheet opens.
        if (pendingSheetCallback != null)
            bottomSheet.removeOnSheetDismissedListener(pendingSheetCallback);

        // Text input sheet. The first callback only closes it. The second receives the typed name
        // and creates the list.
        bottomSheetHelper.showTextInputWithoutValue(this,"Crea una nuova lista","Crea lista","Annulla",
                new BottomSheetHelper.ClickCallback() {
                    @Override
                    public void onClick() {
                        bottomSheet.dismissSheet();
                    }
                },
                new  BottomSheetHelper.TextCallback() {
                    @Override
                    public void onClick(String listName) {

                        // The sheet closes before the list is built, so the success dialog below
                        // appears over the screen and not over the sheet.
                        bottomSheet.dismissSheet();

                        // The map uses the same keys that showAddToListSheet reads: "id" is
                        // matched against an Option value, "name" is its label, and "players" is
                        // cast to Set<String>.
                        Map<String, Object> newList = new HashMap<String, Object>();
                        try {
                            // A random UUID gives each list a distinct id, so two lists with the
                            // same typed name are still told apart when options are matched back
                            // to lists.
                            newList.put("id", UUID.randomUUID().toString());
                            newList.put("name", listName);
                            newList.put("created", new Date().toString());

                            Set<String> players = new HashSet<String>();
                            players.add(playerName);
                            newList.put("players", players);

                            // This appends to the in-memory lists only. The change is stored by
                            // the saveLists call further down.
                            lists.add(newList);
                            // The counter update is skipped while counters is null. Otherwise an
                            // absent name starts at 1 and a present one goes up by one, so a
                            // player already in 2 lists moves to 3.
                            if (counters != null) {
                                if (counters.containsKey(playerName))
                                    counters.put(playerName, counters.get(playerName) + 1);
                                else
                                    counters.put(playerName, 1);
                            }
                            // Any exception from here to the end of the block is caught and
                            // dropped without a message, so an error after lists.add leaves the
                            // new list in memory with no dialog shown.
                            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                            MessageDialog dialog = new MessageDialog(GuidaActivity.this, "Lista Creata\ncon successo", R.drawable.offerta_successo);
                            dialog.show(ft, "Alert");
                            saveLists();
                            // Redrawing updates the list label of the player's row from the
                            // changed counter.
                            adapter.notifyDataSetChanged();

                        } catch (Exception ignored) {
                        }
                    }
                });

    }

    /**
     * Open the bottomsheet to view (and change) the sort order and the players filters
     */
    private void showFiltersSheet() {

        // The tag value 1 marks the filters sheet as the one on screen. onOptionsItemSelected
        // reads it, and every button that closes this sheet sets it back to null.
        bottomSheet.showWithSheetView(LayoutInflater.from(this).inflate(R.layout.fragment_guida_filters, bottomSheet, false));
        bottomSheet.setTag(1);

        // The peek translation is set to the full real height of the display, so the sheet opens
        // fully expanded and not at a partial peek.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        bottomSheet.setPeekSheetTranslation(metrics.heightPixels);

        // Inner tabs: position 0 shows the sort list and hides the filters scroll view, and
        // position 1 does the opposite.
        final TabLayout tabLayout = (TabLayout) bottomSheet.findViewById(R.id.filtersSectionTab);
        tabLayout.addTab(tabLayout.newTab().setText("Ordinamento"));
        tabLayout.addTab(tabLayout.newTab().setText("Filtri"));
        final RecyclerView orderRecycler = (RecyclerView) bottomSheet.findViewById(R.id.orderRecycler);
        RecyclerView skillsRecycler = (RecyclerView) bottomSheet.findViewById(R.id.skillsRecycler);
        RecyclerView teamsRecycler = (RecyclerView) bottomSheet.findViewById(R.id.teamsRecycler);
        final ScrollView filtersScroll = (ScrollView) bottomSheet.findViewById(R.id.filtersScroll);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (tab.getPosition() == 0) {
                    orderRecycler.setVisibility(View.VISIBLE);
                    filtersScroll.setVisibility(View.GONE);
                } else {
                    orderRecycler.setVisibility(View.GONE);
                    filtersScroll.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // OrderAdapter receives the shared filters object, so the ordering choice goes straight
        // into the state that refreshPlayers reads.
        orderRecycler.setAdapter(new OrderAdapter(sortOptions, filters));
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        orderRecycler.setLayoutManager(llm);

        // Skills are copied from the set into a list and sorted by String's natural order, which
        // is case-sensitive, so every opening of the sheet shows them in the same order.
        java.util.ArrayList<String> skillsList = new java.util.ArrayList<String>();
        skillsList.addAll(skills);
        Collections.sort(skillsList);

        skillsRecycler.setAdapter(new MultiSelectAdapter(skillsList, filters));
        LinearLayoutManager skillsLlm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        skillsRecycler.setLayoutManager(skillsLlm);

        // Team choices are shown in a five-column grid, with the shared filters handed to the
        // adapter.
        TeamsAdapter teamsAdapter = new TeamsAdapter(teams, this, filters);
        GridLayoutManager grm = new GridLayoutManager(this, 5);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        teamsRecycler.setLayoutManager(grm);
        teamsRecycler.setAdapter(teamsAdapter);

        Button reset = (Button) bottomSheet.findViewById(R.id.resetButton);
        Button close = (Button) bottomSheet.findViewById(R.id.closeButton);
        Button show = (Button) bottomSheet.findViewById(R.id.showResults);

        close.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        reset.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        show.setTypeface(MyApplication.getTypeface("AkrobatBold"));

        // Reset clears every filter through filters.reset, refreshes with the progress dialog,
        // closes the sheet and clears the tag.
        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filters.reset();
                refreshPlayers(true);
                bottomSheet.dismissSheet();
                bottomSheet.setTag(null);
            }
        });

        // Close does not refresh the list. Slider and radio changes are already in filters, so
        // they take effect on the next refreshPlayers call, such as the next search keystroke.
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheet.dismissSheet();
                bottomSheet.setTag(null);
            }
        });

        // Applies the current filters by refreshing with the progress dialog, then closes the
        // sheet and clears the tag.
        show.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshPlayers(true);
                bottomSheet.dismissSheet();
                bottomSheet.setTag(null);
            }
        });

        ((TextView) bottomSheet.findViewById(R.id.header1)).setTypeface(MyApplication.getTypeface("AkrobatBold"));
        ((TextView) bottomSheet.findViewById(R.id.header2)).setTypeface(MyApplication.getTypeface("AkrobatBold"));
        ((TextView) bottomSheet.findViewById(R.id.header3)).setTypeface(MyApplication.getTypeface("AkrobatBold"));
        ((TextView) bottomSheet.findViewById(R.id.header4)).setTypeface(MyApplication.getTypeface("AkrobatBold"));
        ((TextView) bottomSheet.findViewById(R.id.header5)).setTypeface(MyApplication.getTypeface("AkrobatBold"));
        ((TextView) bottomSheet.findViewById(R.id.header6)).setTypeface(MyApplication.getTypeface("AkrobatBold"));
        ((TextView) bottomSheet.findViewById(R.id.header7)).setTypeface(MyApplication.getTypeface("AkrobatBold"));
        ((TextView) bottomSheet.findViewById(R.id.header8)).setTypeface(MyApplication.getTypeface("AkrobatBold"));
        ((TextView) bottomSheet.findViewById(R.id.header9)).setTypeface(MyApplication.getTypeface("AkrobatBold"));
        ((TextView) bottomSheet.findViewById(R.id.header10)).setTypeface(MyApplication.getTypeface("AkrobatBold"));
        ((TextView) bottomSheet.findViewById(R.id.header11)).setTypeface(MyApplication.getTypeface("AkrobatBold"));
        ((TextView) bottomSheet.findViewById(R.id.header12)).setTypeface(MyApplication.getTypeface("AkrobatBold"));
        ((TextView) bottomSheet.findViewById(R.id.header13)).setTypeface(MyApplication.getTypeface("AkrobatBold"));


        RangeSeekBar range1 = (RangeSeekBar) bottomSheet.findViewById(R.id.range1);
        range1.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
        range1.setIndicatorTextDecimalFormat("0");
        // The slider starts from the current filter values. Its float output is stored with
        // Math.round, so 2.5 becomes 3 and 2.4 becomes 2. This slider sets valueRange, which
        // refreshPlayers compares with "value".
        range1.setProgress(filters.valueRange[0], filters.valueRange[1]);
        // Each listener writes into filters on every change, not on button press, so the bounds
        // are already updated before Show or Close is tapped.
        range1.setOnRangeChangedListener(new RangeSeekBarListener() {
            public void onRangeChanged(RangeSeekBar view, float min, float max, boolean isFromUser) {
                filters.valueRange[0] = Math.round(min);
                filters.valueRange[1] = Math.round(max);
            }
            public void onStartTouch(RangeSeekBar view, boolean isLeft) {

            }
            public void onStopTouch(RangeSeekBar view, boolean isLeft) {

            }
        });

        RangeSeekBar range2 = (RangeSeekBar) bottomSheet.findViewById(R.id.range2);
        range2.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
        range2.setIndicatorTextDecimalFormat("0");
        // This slider sets regularRange, which refreshPlayers compares with "regular".
        range2.setProgress(filters.regularRange[0], filters.regularRange[1]);
        range2.setOnRangeChangedListener(new RangeSeekBarListener() {
            public void onRangeChanged(RangeSeekBar view, float min, float max, boolean isFromUser) {
                filters.regularRange[0] = Math.round(min);
                filters.regularRange[1] = Math.round(max);
            }
            public void onStartTouch(RangeSeekBar view, boolean isLeft) {

            }
            public void onStopTouch(RangeSeekBar view, boolean isLeft) {

            }
        });

        RangeSeekBar range3 = (RangeSeekBar) bottomSheet.findViewById(R.id.range3);
        range3.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
        range3.setIndicatorTextDecimalFormat("0");
        // This slider sets disciplineRange, which refreshPlayers compares with the derived
        // discipline score.
        range3.setProgress(filters.disciplineRange[0], filters.disciplineRange[1]);
        range3.setOnRangeChangedListener(new RangeSeekBarListener() {
            public void onRangeChanged(RangeSeekBar view, float min, float max, boolean isFromUser) {
                filters.disciplineRange[0] = Math.round(min);
                filters.disciplineRange[1] = Math.round(max);
            }
            public void onStartTouch(RangeSeekBar view, boolean isLeft) {

            }
            public void onStopTouch(RangeSeekBar view, boolean isLeft) {

            }
        });

        RangeSeekBar range4 = (RangeSeekBar) bottomSheet.findViewById(R.id.range4);
        range4.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
        range4.setIndicatorTextDecimalFormat("0");
        // This slider sets reliabilityRange, which refreshPlayers compares with 4 - reliability.
        range4.setProgress(filters.reliabilityRange[0], filters.reliabilityRange[1]);
        range4.setOnRangeChangedListener(new RangeSeekBarListener() {
            public void onRangeChanged(RangeSeekBar view, float min, float max, boolean isFromUser) {
                filters.reliabilityRange[0] = Math.round(min);
                filters.reliabilityRange[1] = Math.round(max);
            }
            public void onStartTouch(RangeSeekBar view, boolean isLeft) {

            }
            public void onStopTouch(RangeSeekBar view, boolean isLeft) {

            }
        });

        RangeSeekBar range5 = (RangeSeekBar) bottomSheet.findViewById(R.id.range5);
        range5.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
        range5.setIndicatorTextDecimalFormat("0");
        // This slider sets injuriesRange, which refreshPlayers compares with 4 - injuries.
        range5.setProgress(filters.injuriesRange[0], filters.injuriesRange[1]);
        range5.setOnRangeChangedListener(new RangeSeekBarListener() {
            public void onRangeChanged(RangeSeekBar view, float min, float max, boolean isFromUser) {
                filters.injuriesRange[0] = Math.round(min);
                filters.injuriesRange[1] = Math.round(max);
            }
            public void onStartTouch(RangeSeekBar view, boolean isLeft) {

            }
            public void onStopTouch(RangeSeekBar view, boolean isLeft) {

            }
        });

        RangeSeekBar range6 = (RangeSeekBar) bottomSheet.findViewById(R.id.range6);
        range6.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
        range6.setIndicatorTextDecimalFormat("0");
        // This slider sets goalsRange, which refreshPlayers compares with "goals".
        range6.setProgress(filters.goalsRange[0], filters.goalsRange[1]);
        range6.setOnRangeChangedListener(new RangeSeekBarListener() {
            public void onRangeChanged(RangeSeekBar view, float min, float max, boolean isFromUser) {
                filters.goalsRange[0] = Math.round(min);
                filters.goalsRange[1] = Math.round(max);
            }
            public void onStartTouch(RangeSeekBar view, boolean isLeft) {

            }
            public void onStopTouch(RangeSeekBar view, boolean isLeft) {

            }
        });

        RangeSeekBar range7 = (RangeSeekBar) bottomSheet.findViewById(R.id.range7);
        range7.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
        range7.setIndicatorTextDecimalFormat("0");
        // This slider sets assistsRange, which refreshPlayers compares with "assists".
        range7.setProgress(filters.assistsRange[0], filters.assistsRange[1]);
        range7.setOnRangeChangedListener(new RangeSeekBarListener() {
            public void onRangeChanged(RangeSeekBar view, float min, float max, boolean isFromUser) {
                filters.assistsRange[0] = Math.round(min);
                filters.assistsRange[1] = Math.round(max);
            }
            public void onStartTouch(RangeSeekBar view, boolean isLeft) {

            }
            public void onStopTouch(RangeSeekBar view, boolean isLeft) {

            }
        });

        RangeSeekBar range8 = (RangeSeekBar) bottomSheet.findViewById(R.id.range8);
        range8.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
        range8.setIndicatorTextDecimalFormat("0");
        // This slider sets marksRange, which refreshPlayers compares with "marks".
        range8.setProgress(filters.marksRange[0], filters.marksRange[1]);
        range8.setOnRangeChangedListener(new RangeSeekBarListener() {
            public void onRangeChanged(RangeSeekBar view, float min, float max, boolean isFromUser) {
                filters.marksRange[0] = Math.round(min);
                filters.marksRange[1] = Math.round(max);
            }
            public void onStartTouch(RangeSeekBar view, boolean isLeft) {

            }
            public void onStopTouch(RangeSeekBar view, boolean isLeft) {

            }
        });

        RadioGroup penaltyRadioGroup = (RadioGroup) bottomSheet.findViewById(R.id.penaltyRadioGroup);
        RadioButton si = (RadioButton) bottomSheet.findViewById(R.id.siRadioButtom);
        RadioButton no = (RadioButton) bottomSheet.findViewById(R.id.noRadioButtom);
        RadioButton in = (RadioButton) bottomSheet.findViewById(R.id.inRadioButtom);
        si.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
        no.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
        in.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));

        // penaltiesFilter drives the penalties filter: 0 is sì, 1 is no and 2 is any. Any value
        // other than 0 or 1 shows as the third button.
        if (filters.penaltiesFilter == 0) {
            // Setting the checked button before adding the listener below keeps this setup from
            // firing the listener.
            penaltyRadioGroup.check(R.id.siRadioButtom);
        } else if (filters.penaltiesFilter == 1) {
            penaltyRadioGroup.check(R.id.noRadioButtom);
        } else {
            penaltyRadioGroup.check(R.id.inRadioButtom);
        }

        // Any checked id other than the sì or no button, including the third button, is stored as
        // 2, which refreshPlayers treats as no filter.
        penaltyRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // find which radio button is selected
                if (checkedId == R.id.siRadioButtom) {
                    filters.penaltiesFilter = 0;
                } else if (checkedId == R.id.noRadioButtom) {
                    filters.penaltiesFilter = 1;
                } else {
                    filters.penaltiesFilter = 2;
                }
            }
        });


        // The si, no and in variables are reused for the kicks group's buttons, since the penalty
        // group's buttons need no more setup.
        RadioGroup kicksRadioGroup = (RadioGroup) bottomSheet.findViewById(R.id.kicksRadioGroup);
        si = (RadioButton) bottomSheet.findViewById(R.id.siKicksRadioButtom);
        no = (RadioButton) bottomSheet.findViewById(R.id.noKicksRadioButtom);
        in = (RadioButton) bottomSheet.findViewById(R.id.inKicksRadioButtom);
        si.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
        no.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
        in.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));

        // kicksFilter drives the kicks filter, with the same 0/1/2 meaning.
        if (filters.kicksFilter == 0) {
            kicksRadioGroup.check(R.id.siKicksRadioButtom);
        } else if (filters.kicksFilter == 1) {
            kicksRadioGroup.check(R.id.noKicksRadioButtom);
        } else {
            kicksRadioGroup.check(R.id.inKicksRadioButtom);
        }

        kicksRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // find which radio button is selected
                if (checkedId == R.id.siKicksRadioButtom) {
                    filters.kicksFilter = 0;
                } else if (checkedId == R.id.noKicksRadioButtom) {
                    filters.kicksFilter = 1;
                } else {
                    filters.kicksFilter = 2;
                }
            }
        });


        // Corners group, built the same way as the two groups above, with its own button ids.
        RadioGroup cornersRadioGroup = (RadioGroup) bottomSheet.findViewById(R.id.cornersRadioGroup);
        si = (RadioButton) bottomSheet.findViewById(R.id.siCornersRadioButtom);
        no = (RadioButton) bottomSheet.findViewById(R.id.noCornersRadioButtom);
        in = (RadioButton) bottomSheet.findViewById(R.id.inCornersRadioButtom);
        si.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
        no.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
        in.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));

        // cornersFilter drives the corners filter, with the same 0/1/2 meaning.
        if (filters.cornersFilter == 0) {
            cornersRadioGroup.check(R.id.siCornersRadioButtom);
        } else if (filters.cornersFilter == 1) {
            cornersRadioGroup.check(R.id.noCornersRadioButtom);
        } else {
            cornersRadioGroup.check(R.id.inCornersRadioButtom);
        }

        cornersRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // find which radio button is selected
                if (checkedId == R.id.siCornersRadioButtom) {
                    filters.cornersFilter = 0;
                } else if (checkedId == R.id.noCornersRadioButtom) {
                    filters.cornersFilter = 1;
                } else {
                    filters.cornersFilter = 2;
                }
            }
        });

        // Leaves the ordering tab selected when the sheet opens.
        tabLayout.getTabAt(0).select();
    }

    /**
     * Opens a bottom sheet to allow the user to add the appointed player in a chosen list or to add a new one
     *
     * @param playerName The name of the player to be added to the list
     */
    private void showAddToListSheet(final String playerName) {

        BottomSheetHelper bottomSheetHelper = new BottomSheetHelper(bottomSheet);

        // One Option per list: the list name as label, its id as value, and pre-checked when the
        // list already holds this player.
        ArrayList<Option> options = new ArrayList<Option>();
        for (java.util.Map<String, Object> list : lists) {

            Set<String> players = (Set<String>) list.get("players");
            Option option = new Option((String) list.get("name"), (String) list.get("id"), players.contains(playerName));
            options.add(option);
        }

        // With no lists there is nothing to choose from, so the user goes straight to creating
        // one.
        if (options.isEmpty()) {

            showCreateListSheet(playerName);
        } else {

            // Multi-selection sheet. The first callback closes it, the second gets the confirmed
            // options, and the third handles the "Crea nuova lista" button.
            bottomSheetHelper.showMultiSelection(this, "Aggiungi alle liste", "Crea nuova lista", options,
                    new BottomSheetHelper.ClickCallback() {
                        @Override
                        public void onClick() {
                            bottomSheet.dismissSheet();
                        }
                    },
                    new BottomSheetHelper.SelectionCallback() {
                        @Override
                        public void onSelectionConfirmed(ArrayList<Option> options) {

                            // Each option is matched to its list by id. Membership and counters
                            // change only where the checkbox differs from the current membership.
                            // Example: a player in list A only, with counter 1, where A is
                            // unchecked and B is checked, is removed from A (counter 0) and added
                            // to B (counter 1).
                            for (Option option : options) {

                                for (Map<String, Object> list : lists) {

                                    if (((String) list.get("id")).equals(option.getValue())) {

                                        Set<String> players = (Set<String>) list.get("players");

                                        if (!option.isSelected() && players.contains(playerName)) {

                                            players.remove(playerName);
                                            // The decrement happens only when the name has a
                                            // counter. A counter can reach 0, and getView then
                                            // shows no list label.
                                            if (counters.containsKey(playerName))
                                                counters.put(playerName, counters.get(playerName) - 1);
                                        } else if (option.isSelected() && !players.contains(playerName)) {

                                            players.add(playerName);
                                            if (counters.containsKey(playerName))
                                                counters.put(playerName, counters.get(playerName) + 1);
                                            else
                                                counters.put(playerName, 1);
                                        }
                                    }
                                }
                            }

                            // Lists and counters are stored once, after every option has been
                            // applied.
                            saveLists();

                            // Notify the adapter of the data update
                            adapter.notifyDataSetChanged();
                            bottomSheet.dismissSheet();
                        }
                    },
                    new BottomSheetHelper.ExtraClickCallback() {
                        @Override
                        public void onClick() {

                            // The create sheet must open only after this sheet has finished
                            // closing, so a dismiss listener is registered before dismissing. The
                            // listener stays registered until showCreateListSheet removes it
                            // through pendingSheetCallback.
                            pendingSheetCallback = new OnSheetDismissedListener() {
                                @Override
                                public void onDismissed(BottomSheetLayout bottomSheetLayout) {
                                    showCreateListSheet(playerName);
                                }
                            };
                            bottomSheet.addOnSheetDismissedListener(pendingSheetCallback);
                            bottomSheet.dismissSheet();
                        }
                    });
        }
    }

    /**
     * Opens a bottom sheet to read or edit the selected note
     *
     * @param playerName   Name of the player to which the note is referred
     * @param théNote      Text of the note
     * @param forceEditing If true, the note editor is opened directly
     */
    private void showNoteSheet(final String playerName, final String théNote, boolean forceEditing) {

        // The sheet container is looked up again, so this method does not depend on the field set
        // in onCreate.
        bottomSheet = (BottomSheetLayout) this.findViewById(R.id.bottomSheet);

        // A non-empty note opens the read view unless forceEditing is set. A null or empty note
        // goes straight to the editor with the same text.
        if (théNote != null && !"".equalsIgnoreCase(théNote) && !forceEditing) {

            BottomSheetHelper bottomSheetHelper = new BottomSheetHelper(bottomSheet);

            // Read view. The first callback starts the delete confirmation and the second chains
            // into the editor.
            bottomSheetHelper.showGuideText(this, "Nota", théNote,
                    new BottomSheetHelper.ClickCallback() {
                        @Override
                        public void onClick() {
                            bottomSheet.dismissSheet();
                            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                            // The cancel action of the confirmation does nothing, so the note is
                            // kept.
                            ConfirmDialog dialog = new ConfirmDialog(GuidaActivity.this, "Sei sicuro di voler\neliminare la nota?", "Annulla", "Conferma", new View.OnClickListener() {

                                @Override
                                public void onClick(View view) {
                                    //do nothing now
                                }
                            }, new View.OnClickListener() {

                                @Override
                                public void onClick(View view) {
                                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                                    MessageDialog mdialog = new MessageDialog(GuidaActivity.this, "Nota eliminata\ncon successo", R.drawable.offerta_successo);
                                    mdialog.show(ft, "Alert");
                                    SharedPreferences userPreferences = PreferenceManager.getDefaultSharedPreferences(GuidaActivity.this);
                                    // Deleting writes an empty string under the note key. getView
                                    // and showNoteSheet both treat an empty note as no note.
                                    userPreferences.edit().putString("guida_notes_" + playerName, "").apply();
                                    adapter.notifyDataSetChanged();
                                }
                            });

                            dialog.show(ft, "fma");

                        }
                    },

                    new BottomSheetHelper.TextCallback() {
                        @Override
                        public void onClick(String message) {

                            // The same chaining as in showAddToListSheet: the editor opens after
                            // this sheet is gone, and showEditNoteSheet removes the listener so it
                            // fires only once.
                            pendingSheetCallback = new OnSheetDismissedListener() {
                                @Override
                                public void onDismissed(BottomSheetLayout bottomSheetLayout) {
                                    showEditNoteSheet(playerName, théNote);
                                }
                            };
                            bottomSheet.addOnSheetDismissedListener(pendingSheetCallback);
                            bottomSheet.dismissSheet();
                        }
                    });
        } else {
            showEditNoteSheet(playerName, théNote);
        }
    }

    /**
     * Opens a bottom sheet which allows the user to vote the selected player
     *
     * @param playerName The name of the player to be voted
     * @param voto       The player vote
     */
    private void showRatingSheet(final String playerName, float voto) {

        // Removes a chaining listener left by an earlier sheet, so closing this rating sheet does
        // not reopen a create-list or note-editor sheet.
        if (pendingSheetCallback != null)
            bottomSheet.removeOnSheetDismissedListener(pendingSheetCallback);
        BottomSheetHelper bottomSheetHelper = new BottomSheetHelper(bottomSheet);

        bottomSheetHelper.showLayout(this, R.layout.bottom_sheet_rating, 200);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);

        TextView votoTitle = (TextView) bottomSheet.findViewById(R.id.votoTitle);
        votoTitle.setTypeface(MyApplication.getTypeface("AkrobatBold"));

        ratingBar = (SimpleRatingBar) bottomSheet.findViewById(R.id.rating);
        // The bar starts at the rating shown in the row. It is set before the listener is
        // attached, so opening the sheet does not save anything.
        ratingBar.setRating(voto);

        // Any rating change closes the sheet, shows the success dialog, saves and redraws, so one
        // tap on the bar completes the edit.
        ratingBar.setOnRatingBarChangeListener(new SimpleRatingBar.OnRatingBarChangeListener() {

            @Override
            public void onRatingChanged(SimpleRatingBar simpleRatingBar, float rating, boolean fromUser) {

                bottomSheet.dismissSheet();
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                MessageDialog dialog = new MessageDialog(GuidaActivity.this, "Voto modificato\ncon successo", R.drawable.offerta_successo);
                dialog.show(ft, "Alert");
                SharedPreferences userPreferences = PreferenceManager.getDefaultSharedPreferences(GuidaActivity.this);
                // The rating is cast to int, which drops the fraction, so a bar value of 3.5 is
                // stored as 3.
                userPreferences.edit().putInt("guida_rating_" + playerName, (int) ratingBar.getRating()).apply();
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Creates and manages the players list in view
     */
    private void setupPlayersList() {
        // Lists and counters are loaded before the adapter is attached, because getView reads
        // counters for every player cell.
        loadLists();
        // Creates the array adapter for view purposes with an empty list of players
        visiblePlayers = new ArrayList<ContentValues>();
        // The adapter receives this same list instance, and refreshPlayers fills it in place.
        adapter = new ResultsAdapter(GuidaActivity.this, R.layout.guida_stats_cell, visiblePlayers);
        ListView listView = (ListView) findViewById(R.id.playersList);
        listView.setAdapter(adapter);

        // Listener on cell click
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {

                // The top tab decides what a tap opens. On tab 0 the player's name goes to the
                // detail screen, with a request code so onActivityResult reloads lists. On tab 1
                // the whole team row is passed as a Parcelable extra.
                final TabLayout tabLayout = (TabLayout) findViewById(R.id.sectionTabLayout);
                if (tabLayout.getSelectedTabPosition() == 0) {
                    Intent intent = new Intent(GuidaActivity.this, GuidaPlayerActivity.class);
                    intent.putExtra("player", visiblePlayers.get(position).getAsString("name"));
                    startActivityForResult(intent, playerRequestCode);
                } else if (tabLayout.getSelectedTabPosition() == 1) {
                    Intent intent = new Intent(GuidaActivity.this, GuidaTeamActivity.class);
                    intent.putExtra("team", visiblePlayers.get(position));
                    startActivity(intent);

                } else {

                    // This branch runs only when the selected top-tab position is neither 0 nor 1.
                    // It offers the in-app purchase through a two-button dialog.
                    AlertDialog dialog = new AlertDialog.Builder(GuidaActivity.this)
                            .setTitle("GUIDA")
                            .setMessage("Non hai ancora acquistato la Guida completa ad Euro 2016.")
                            .setPositiveButton("ACQUISTA!", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    MyApplication.openInAppPurchase(GuidaActivity.this);
                                }
                            })
                            .setNegativeButton("NO, GRAZIE", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create();

                    // Button views exist only after the dialog is shown, so colouring happens in
                    // the show listener. getButton returns null for a button that was never set,
                    // such as the neutral one here, which is why each is checked. Any exception
                    // only leaves the default colours.
                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialogInterface) {
                            try {
                                TextView btnPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                                TextView btnNegative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                                TextView btnNeutral = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                                if (btnPositive != null)
                                    btnPositive.setTextColor(Color.parseColor("#090c65"));
                                if (btnNegative != null)
                                    btnNegative.setTextColor(Color.parseColor("#FF0040"));
                                if (btnNeutral != null)
                                    btnNeutral.setTextColor(Color.parseColor("#090c65"));
                            } catch (Exception ignored) {
                            }
                        }
                    });
                    dialog.show();
                }
            }
        });
    }

    /**
     * Opens a bottom sheet to edit the selected note
     *
     * @param playerName Name of the player to which the note is referred
     * @param théNote    Text of the note
     */
    final void showEditNoteSheet(final String playerName, final String théNote) {

        // The container is looked up again because this method can run from a dismiss listener
        // after showNoteSheet.
        bottomSheet = (BottomSheetLayout) this.findViewById(R.id.bottomSheet);

        // Removes the listener that chained into this editor, so closing the editor later does not
        // reopen it.
        if (pendingSheetCallback != null)
            bottomSheet.removeOnSheetDismissedListener(pendingSheetCallback);
        BottomSheetHelper bottomSheetHelper = new BottomSheetHelper(bottomSheet);

        // The editor starts from the current note text. Cancel only closes it, and Save stores the
        // typed text under "guida_notes_" plus the player name.
        bottomSheetHelper.showNote(this, "Modifica Nota", théNote,
                new BottomSheetHelper.ClickCallback() {
                    @Override
                    public void onClick() {
                        bottomSheet.dismissSheet();
                    }
                },

                new BottomSheetHelper.TextCallback() {
                    @Override
                    public void onClick(String message) {

                        bottomSheet.dismissSheet();
                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        MessageDialog dialog = new MessageDialog(GuidaActivity.this, "Nota modificata\ncon successo", R.drawable.offerta_successo);
                        dialog.show(ft, "Alert");
                        // An empty message is stored as given, so saving an empty note has the
                        // same effect as deleting it.
                        PreferenceManager.getDefaultSharedPreferences(GuidaActivity.this).edit().putString("guida_notes_" + playerName, message).apply();
                        adapter.notifyDataSetChanged();
                    }
                });
    }

    /**
     * Setup the searchView listener
     */
    private void setupSearch() {

        // Both submit and every text change cancel a running or pending filter task and refresh
        // without the progress dialog. refreshPlayers reads the query from the view, not from the
        // callback argument.
        SearchView searchView = (SearchView) findViewById(R.id.searchView);

        // Start typing listener
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String arg0) {
                if (searchTask != null && (searchTask.getStatus() == AsyncTask.Status.RUNNING || searchTask.getStatus() == AsyncTask.Status.PENDING))
                    searchTask.cancel(true);
                refreshPlayers(false);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String arg0) {
                if (searchTask != null && (searchTask.getStatus() == AsyncTask.Status.RUNNING || searchTask.getStatus() == AsyncTask.Status.PENDING))
                    searchTask.cancel(true);
                refreshPlayers(false);
                return true;
            }
        });
    }

    /**
     * Manage the first level tabs (players/teams)
     */
    private void setupTabs() {

        // Top tabs: position 0 is players and 1 is teams. refreshPlayers, the item click handler
        // and the adapter's view type all branch on this position.
        TabLayout firstLevelTabLayout = (TabLayout) findViewById(R.id.sectionTabLayout);
        firstLevelTabLayout.addTab(firstLevelTabLayout.newTab().setText("GIOCATORI"));
        firstLevelTabLayout.addTab(firstLevelTabLayout.newTab().setText("SQUADRE"));

        // Select the first tab
        firstLevelTabLayout.getTabAt(0).select();
        // The listener is added after the first tab is selected, so setting up the tabs does not
        // call refreshPlayers before the list and data exist. The first refresh comes from
        // updateGuideDb.
        firstLevelTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Role tabs and search apply only to players, so they are hidden on the teams tab,
                // which shows every team unfiltered.
                TabLayout secondLevelTabLayout = (TabLayout) findViewById(R.id.roleTabLayout);
                SearchView searchView = (SearchView) findViewById(R.id.searchView);
                if (tab.getPosition() == 0) {

                    secondLevelTabLayout.setVisibility(View.VISIBLE);
                    searchView.setVisibility(View.VISIBLE);
                } else {
                    secondLevelTabLayout.setVisibility(View.GONE);
                    searchView.setVisibility(View.GONE);
                }
                refreshPlayers(true);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // Role tab texts double as the role values. refreshPlayers compares "P", "D", "C" or "A"
        // with each player's "role" ignoring case, and tab 0 ("Tutti") turns the role test off.
        TabLayout secondLevelTabLayout = (TabLayout) findViewById(R.id.roleTabLayout);
        secondLevelTabLayout.addTab(secondLevelTabLayout.newTab().setText("Tutti"));
        secondLevelTabLayout.addTab(secondLevelTabLayout.newTab().setText("P"));
        secondLevelTabLayout.addTab(secondLevelTabLayout.newTab().setText("D"));
        secondLevelTabLayout.addTab(secondLevelTabLayout.newTab().setText("C"));
        secondLevelTabLayout.addTab(secondLevelTabLayout.newTab().setText("A"));

        // Select the first tab
        secondLevelTabLayout.getTabAt(0).select();
        secondLevelTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                refreshPlayers(true);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * Loads players, teams and guide data from the database
     */
    private void loadGuideData() {
        // Without a players table nothing is loaded, and allPlayers and teams keep their earlier
        // values, null on a first run.
        if (TeamRepository.hasPlayersTable()) {
            allPlayers = TeamRepository.getPlayerSeasonStats(2025, "gazzetta", false);
            teams = TeamRepository.getTeamsSortedByName();
            // A null from either query shows an error toast and closes the activity, since the
            // screen has nothing to show.
            if (allPlayers == null || teams == null) {
                ToastUtils.error(GuidaActivity.this, "Errore durante la connessione con il database", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            // Builds the name-to-row map. collectSkills must run after it, because it reads
            // playerStats.
            List<ContentValues> temp = TeamRepository.getAllPlayersFull();
            playerStats = new HashMap<String, ContentValues>();
            for (ContentValues entry : temp)
                playerStats.put(entry.getAsString("name"), entry);
            collectSkills();
            // Cells already on screen read playerStats for value and skills, so they are redrawn
            // with the new map.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Downloads the guide database and replaces the local copy with it
     */
    private void updateGuideDb() {
        Log.d("Guida", "Updating Guida DB");

        // The library downloads the response into a file and calls back on success or failure.
        ApiClient.getGuidaDb(new FileAsyncHttpResponseHandler(GuidaActivity.this) {
            @Override
            public void onFailure(final int statusCode, Header[] headers, Throwable error, File file) {
                // A callback can arrive after the activity is gone. Returning early keeps it from
                // touching dialogs, toasts or the database from a destroyed screen.
                if (GuidaActivity.this.isDestroyed()) {
                    return;
                }
                if (loadingDialog != null)
                    loadingDialog.dismiss();
                // HTTP 404 gets an informational toast, while every other failure gets the generic
                // download error.
                if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                    ToastUtils.info(GuidaActivity.this, "La Guida sara' disponibile tra qualche giorno. Grazie per la pazienza.", Toast.LENGTH_LONG).show();
                } else {
                    ToastUtils.error(GuidaActivity.this, "Errore durante il download del database", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                if (GuidaActivity.this.isDestroyed()) {
                    return;
                }
                // A success callback with a status other than 200 is handled like a failure: the
                // dialog is dismissed and nothing is copied.
                if (statusCode != HttpURLConnection.HTTP_OK) {
                    if (loadingDialog != null)
                        loadingDialog.dismiss();
                    ToastUtils.error(GuidaActivity.this, "Errore durante il download del database", Toast.LENGTH_SHORT).show();
                    return;
                }


                try {
                    // The path is read while the database is open, then the database is closed so
                    // the file can be overwritten, and it is reopened after the copy so later
                    // reads see the new data.
                    String dbPath = GuideDatabase.getInstance().getReadableDatabase().getPath();
                    GuideDatabase.getInstance().close();
                    // copyStream closes both streams itself. try-with-resources closes them again,
                    // which has no effect on an already closed stream.
                    try (InputStream in = new FileInputStream(file);
                         OutputStream out = new FileOutputStream(dbPath)) {
                        copyStream(in, out);
                    }
                    GuideDatabase.getInstance().getReadableDatabase();
                    // The time of the last successful replacement is stored in milliseconds under
                    // "last_update_guida".
                    PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext).edit().putLong("last_update_guida", System.currentTimeMillis()).apply();

                    loadGuideData();

                    // If loadGuideData found no players table or called finish, the fields can
                    // still be null, and the refresh is skipped.
                    if (allPlayers != null && teams != null) {
                        refreshPlayers(true);
                    }
                } catch (Exception ex) {
                    Log.e("Guida", "Exception while reading and writing new db");
                    if (loadingDialog != null)
                        loadingDialog.dismiss();
                    ToastUtils.error(GuidaActivity.this, "Errore durante il download del database", Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    /**
     * Load the players list to show to the user
     *
     * @param showProgress whether to show the progress dialog while loading
     */
    private void refreshPlayers(final boolean showProgress) {

        final TabLayout firstLevelTabLayout = (TabLayout) findViewById(R.id.sectionTabLayout);

        // Cancelling the earlier task keeps its results from being appended after this call clears
        // the list. A cancelled AsyncTask does not get onPostExecute.
        if (searchTask != null)
            searchTask.cancel(true);

            ListView listView = (ListView) findViewById(R.id.playersList);
            // Jumps the list back to the first row so a new result set is not shown scrolled down.
            listView.setSelection(0);

            if (firstLevelTabLayout.getSelectedTabPosition() == 0) {

                // Before loadGuideData succeeds there are no players to filter.
                if (allPlayers == null)
                    return;

                // showFinish stays true when a dialog is already up. Trace from updateGuideDb: the
                // onCreate dialog is showing, so no new dialog opens, fShowFinish is true, and
                // onPostExecute shows the success toast and dismisses the dialog. When this call
                // opens its own dialog, no toast follows.
                Boolean showFinish = true;
                if ((loadingDialog == null || !loadingDialog.isShowing()) && showProgress) {
                    loadingDialog = ProgressDialogs.show(this, "Guida all'Asta", "Aggiornamento Guida in corso...", true, false);
                    showFinish = false;
                }
                final Boolean fShowFinish = showFinish;

                // The old rows are cleared at once, so they disappear while the task runs instead
                // of mixing with the new results.
                visiblePlayers.clear();
                adapter.notifyDataSetChanged();

                final TabLayout secondLevelTabLayout = (TabLayout) findViewById(R.id.roleTabLayout);


                // The query is trimmed and lowercased and later matched as a substring of the
                // lowercased name, so "  Rossi " becomes "rossi" and matches "De Rossi".
                final SearchView searchView = (SearchView) findViewById(R.id.searchView);
                final String searchQuery;
                if (searchView.getQuery() != null)
                    searchQuery = searchView.getQuery().toString().trim().toLowerCase();
                else
                    searchQuery = "";

                final boolean allRoles;
                if (secondLevelTabLayout.getSelectedTabPosition() == 0) {
                    allRoles = true;
                } else {
                    allRoles = false;
                }

                // The role is taken from the selected tab's text, as explained where the role tabs
                // are built.
                final String role;
                if (!allRoles)
                    role = secondLevelTabLayout.getTabAt(secondLevelTabLayout.getSelectedTabPosition()).getText().toString();
                else
                    role = null;


                // The filtering runs off the main thread but reads allPlayers, playerStats and
                // filters directly. The filter sheet's controls write to filters on the main
                // thread while this runs.
                searchTask = new AsyncTask<Void, Void, java.util.List<ContentValues>>() {

                    @Override
                    protected java.util.List<ContentValues> doInBackground(Void... params) {

                        List<ContentValues> temp = new ArrayList<ContentValues>();

                        for (ContentValues player : allPlayers) {
                            // Polls cancellation on every player, so a superseded search stops
                            // quickly. Returning null is fine because a cancelled task never
                            // reaches onPostExecute.
                            if (searchTask.isCancelled())
                                return null;

                            if (!allRoles && !player.getAsString("role").equalsIgnoreCase(role))
                                continue;

                            if (searchQuery.length() > 0 && !player.getAsString("name").toLowerCase().contains(searchQuery))
                                continue;

                            // Players are matched to guide rows by name. A player with no guide
                            // row is logged and left out, whatever the filters are.
                            ContentValues levels = playerStats.get(player.getAsString("name"));

                            if (levels == null) {

                                Log.d("player guide null", player.toString());
                                continue;
                            } else {
                                // The discipline level is turned into a filter score: 0 becomes 1,
                                // and any other d becomes 4 - d. So 1→3, 2→2 and 3→1, which means
                                // 0 and 3 both score 1. disciplineRange bounds this score.
                                int discipline = levels.getAsInteger("discipline");
                                if (discipline == 0)
                                    discipline = 1;
                                else
                                    discipline = 4 - discipline;
                                // Bounds are inclusive: a score passes when min is at most the
                                // score and the score is at most max. With disciplineRange [2,3],
                                // a level of 1 (score 3) and of 2 (score 2) pass, while a level of
                                // 3 (score 1) is dropped.
                                if (filters.disciplineRange[0] > discipline || filters.disciplineRange[1] < discipline)
                                    continue;
                                // The score is 4 - reliability, so 1→3 and 3→1, and it is bounded
                                // by reliabilityRange.
                                int reliability = 4 - levels.getAsInteger("reliability");
                                // Example: with reliabilityRange [2,3], reliability 1 gives score
                                // 3 and passes, while reliability 3 gives score 1 and is dropped.
                                if (filters.reliabilityRange[0] > reliability || filters.reliabilityRange[1] < reliability)
                                    continue;
                                // The score is 4 - injuries, so fewer injury points give a higher
                                // score, and it is bounded by injuriesRange.
                                int injuries = 4 - levels.getAsInteger("injuries");
                                if (filters.injuriesRange[0] > injuries || filters.injuriesRange[1] < injuries)
                                    continue;
                                // Here goalsRange bounds "goals", regularRange bounds "regular",
                                // assistsRange bounds "assists", marksRange bounds "marks" and
                                // valueRange bounds "value".
                                if (filters.goalsRange[0] > levels.getAsInteger("goals") || filters.goalsRange[1] < levels.getAsInteger("goals"))
                                    continue;
                                if (filters.regularRange[0] > levels.getAsInteger("regular") || filters.regularRange[1] < levels.getAsInteger("regular"))
                                    continue;
                                if (filters.assistsRange[0] > levels.getAsInteger("assists") || filters.assistsRange[1] < levels.getAsInteger("assists"))
                                    continue;
                                if (filters.marksRange[0] > levels.getAsInteger("marks") || filters.marksRange[1] < levels.getAsInteger("marks"))
                                    continue;
                                // These comparisons are inclusive too: with valueRange [40,80], a
                                // value of 80 passes and 81 is dropped.
                                if (filters.valueRange[0] > levels.getAsInteger("value") || filters.valueRange[1] < levels.getAsInteger("value"))
                                    continue;

                                // For each tri-state field, 2 means no filter, 1 drops rows marked
                                // "SI" and 0 drops rows marked "NO". A row whose column is neither
                                // "SI" nor "NO", null included, passes every setting.
                                if (filters.cornersFilter != 2 && (("SI".equals(levels.getAsString("corners")) && filters.cornersFilter == 1) || ("NO".equals(levels.getAsString("corners")) && filters.cornersFilter == 0)))
                                    continue;
                                // Worked case: with penaltiesFilter 1, a row with "SI" is dropped
                                // and a row with "NO" passes. With penaltiesFilter 0 it is the
                                // reverse.
                                if (filters.penaltiesFilter != 2 && (("SI".equals(levels.getAsString("penalties")) && filters.penaltiesFilter == 1) || ("NO".equals(levels.getAsString("penalties")) && filters.penaltiesFilter == 0)))
                                    continue;
                                if (filters.kicksFilter != 2 && (("SI".equals(levels.getAsString("kicks")) && filters.kicksFilter == 1) || ("NO".equals(levels.getAsString("kicks")) && filters.kicksFilter == 0)))
                                    continue;
                                // filters.selectedTeamNames holds team names, compared with the
                                // player's "team". When it is empty, every team passes.
                                if (!filters.selectedTeamNames.isEmpty() && !filters.selectedTeamNames.contains(player.getAsString("team")))
                                    continue;
                                // Skills are split on bare commas here, matching the split in
                                // collectSkills, so a selected skill passes only when it equals
                                // one of the pieces exactly.
                                String mySkills = levels.getAsString("skills");
                                // filters.selectedSkills holds skill names. A player must have
                                // every selected skill to pass. A player with no skills value is
                                // dropped as soon as any skill is selected.
                                if (mySkills == null && !filters.selectedSkills.isEmpty())
                                    continue;
                                if (mySkills != null) {
                                    // Example: with "Tiro" selected, a player with "Tiro,Cross"
                                    // passes, while a player with "Cross" alone is dropped.
                                    java.util.List<String> skillsList = Arrays.asList(mySkills.split(","));
                                    Boolean anyMissing = false;
                                    for (String selectedTeam : filters.selectedSkills) {
                                        if (!skillsList.contains(selectedTeam)) {
                                            anyMissing = true;
                                            break;
                                        }
                                    }
                                    if (anyMissing)
                                        continue;
                                }
                            }
                            // Only players that pass every role, name and guide filter reach this
                            // line.
                            temp.add(player);
                        }

                        // The sort is chosen from filters.sortOrder. The stat sorts use
                        // reverseOrder so the highest goals, caps, assists or averages come first.
                        // "Nome" is ascending by a case-sensitive String compare.
                        Comparator<ContentValues> comp = null;
                        switch (filters.sortOrder) {
                            case "Presenze":
                                comp = Collections.reverseOrder(new Comparator<ContentValues>() {
                                    @Override
                                    public int compare(ContentValues lhs, ContentValues rhs) {
                                        return lhs.getAsInteger("caps").compareTo(rhs.getAsInteger("caps"));
                                    }
                                });
                                break;
                            case "Gol":
                                comp = Collections.reverseOrder(new Comparator<ContentValues>() {
                                    @Override
                                    public int compare(ContentValues lhs, ContentValues rhs) {
                                        return lhs.getAsInteger("goals").compareTo(rhs.getAsInteger("goals"));
                                    }
                                });
                                break;
                            case "Media":
                                comp = Collections.reverseOrder(new Comparator<ContentValues>() {
                                    @Override
                                    public int compare(ContentValues lhs, ContentValues rhs) {
                                        return lhs.getAsFloat("markavg").compareTo(rhs.getAsFloat("markavg"));
                                    }
                                });
                                break;
                            case "Fantamedia":
                                comp = Collections.reverseOrder(new Comparator<ContentValues>() {
                                    @Override
                                    public int compare(ContentValues lhs, ContentValues rhs) {
                                        return lhs.getAsFloat("fmarkavg").compareTo(rhs.getAsFloat("fmarkavg"));
                                    }
                                });
                                break;
                            case "Nome":
                                comp = new Comparator<ContentValues>() {
                                    @Override
                                    public int compare(ContentValues lhs, ContentValues rhs) {
                                        return lhs.getAsString("name").compareTo(rhs.getAsString("name"));
                                    }
                                };
                                break;
                            case "Voto Utente":
                                comp = new Comparator<ContentValues>() {
                                    @Override
                                    public int compare(ContentValues lhs, ContentValues rhs) {
                                        int lhsvote = MyApplication.getGuideRating(lhs.getAsString("name"));
                                        int rhsvote = MyApplication.getGuideRating(rhs.getAsString("name"));
                                        // Sorts by user rating, highest first: a player rated 5
                                        // comes before one rated 3, and equal ratings compare as
                                        // 0.
                                        return lhsvote > rhsvote ? -1 : (rhsvote > lhsvote ? 1 : 0);
                                    }
                                };
                                break;
                            // Rows with stats come before rows without. Among rows with stats, a
                            // higher "value" comes first. Every row reaching this sort already has
                            // stats, because the filter loop drops the others. "Rating" is the
                            // default sort of FilterDefaults, the value order of the new guide.
                            case "Rating":
                            case "Appetibilità":
                                comp = new Comparator<ContentValues>() {
                                    @Override
                                    public int compare(ContentValues lhs, ContentValues rhs) {
                                        String lhsname = lhs.getAsString("name");
                                        String rhsname = rhs.getAsString("name");
                                        if (playerStats.containsKey(lhsname) && playerStats.containsKey(rhsname)) {
                                            // Multiplying compareTo by -1 gives descending value:
                                            // for 70 against 50, compareTo returns 1, which
                                            // becomes -1, so the 70 comes first.
                                            return playerStats.get(lhsname).getAsInteger("value").compareTo(playerStats.get(rhsname).getAsInteger("value")) * -1;
                                        } else if (playerStats.containsKey(lhsname)) {
                                            return -1;
                                        } else if (playerStats.containsKey(rhsname)) {
                                            return 1;
                                        } else {
                                            return 0;
                                        }
                                    }
                                };
                                break;
                            case "Assist":
                                comp = Collections.reverseOrder(new Comparator<ContentValues>() {
                                    @Override
                                    public int compare(ContentValues lhs, ContentValues rhs) {
                                        return lhs.getAsInteger("assists").compareTo(rhs.getAsInteger("assists"));
                                    }
                                });
                                break;
                        }

                        // A second cancellation check skips the sort when a newer search has
                        // already replaced this one.
                        if (searchTask.isCancelled())
                            return null;

                        // Collections.sort is stable, so players that tie under the chosen
                        // comparator keep their order from allPlayers.
                        Collections.sort(temp, comp);

                        return temp;
                    }

                    // This runs on the main thread. The destroyed check stops a late task from
                    // touching views after the activity has ended.
                    @Override
                    protected void onPostExecute(java.util.List<ContentValues> result) {
                        super.onPostExecute(result);
                        if (isDestroyed()) {
                            return;
                        }
                        // The list was cleared when this task started, so appending leaves exactly
                        // this task's results.
                        visiblePlayers.addAll(result);

                        // The empty-state label shows only when no player passed the filters and
                        // hides otherwise.
                        TextView noPlayerFound = (TextView) findViewById(R.id.noPlayerFound);
                        if (visiblePlayers.isEmpty()) {
                            noPlayerFound.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                            noPlayerFound.setVisibility(View.VISIBLE);
                        } else {
                            noPlayerFound.setVisibility(View.GONE);
                        }
                        // The success toast needs both a refresh that asked for progress and a
                        // dialog that was already showing when the refresh started, as traced
                        // above.
                        if (fShowFinish && showProgress)
                            ToastUtils.success(GuidaActivity.this, "Guida aggiornata con successo!", Toast.LENGTH_LONG).show();
                        if (loadingDialog != null && showProgress)
                            loadingDialog.dismiss();
                        adapter.notifyDataSetChanged();
                    }
                };
                searchTask.execute();
        } else {
            // The teams tab has no filtering or sorting and no background task. It copies teams in
            // their loaded, name-sorted order.
            if (teams == null)
                return;

            visiblePlayers.clear();
            visiblePlayers.addAll(teams);
            adapter.notifyDataSetChanged();
        }
    }


    /**
     * Copies in 1024-byte chunks until read reports end of stream, then flushes and closes both
     * streams, so callers must not use either stream afterwards.
     */
    private void copyStream(InputStream input, OutputStream output)
            throws IOException {
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) > 0) {
            output.write(buffer, 0, bytesRead);
        }
        output.flush();
        output.close();

        input.close();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both screens can change what saveLists stored, so lists and counters are reloaded and
        // rows redrawn whatever the resultCode is.
        if (requestCode == playerRequestCode || requestCode == listRequestCode) {
            loadLists();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The call order matters. The tabs and search exist before the list, the adapter exists
        // before the download can call loadGuideData, and bottomSheet is set before any row button
        // opens a sheet.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guida);

        setupTabs();

        setupSearch();

        setupPlayersList();

        bottomSheet = (BottomSheetLayout) this.findViewById(R.id.bottomSheet);

        // This dialog is up before the download starts, and refreshPlayers(true) sees it as
        // already showing, which leads to the success toast once the list is filled.
        loadingDialog = ProgressDialogs.show(this, "Guida all'Asta", "Aggiornamento Guida in corso...", true, false);
        updateGuideDb();

        AnalyticsHelper.noop();
        AnalyticsHelper.logEvent("Guida");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.guida, menu);
        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Three menu items are handled: the goalkeepers grid, the lists screen (started for a
        // result so lists reload on return), and the filters sheet toggle. Any other id goes to
        // the superclass.
        if (id == R.id.action_gk_grid) {
            Intent intent = new Intent(this, GuidaGoalkeepersActivity.class);
            startActivity(intent);
            return true;
        } else if (id == R.id.add_list) {
            Intent intent = new Intent(this, GuidaListActivity.class);
            startActivityForResult(intent, listRequestCode);
            return true;
        } else if (id == R.id.ordinaPer) {
            // Pressing the filters item while a sheet is open always closes that sheet first.
            // Whether the filters sheet then opens depends on the tag, as described below.
            if (bottomSheet.isSheetShowing()) {
                bottomSheet.dismissSheet();
                // A non-null tag means the filters sheet is the one up, so the menu item just
                // clears the tag. A null tag means another sheet is up, and the filters sheet
                // opens after it through a one-shot listener that passes itself to removeOnSheetDismissedListener.
                if (bottomSheet.getTag() == null) {
                    bottomSheet.addOnSheetDismissedListener(new OnSheetDismissedListener() {
                        @Override
                        public void onDismissed(BottomSheetLayout bottomSheetLayout) {
                            showFiltersSheet();
                            bottomSheet.removeOnSheetDismissedListener(this);
                        }
                    });
                } else {
                    bottomSheet.setTag(null);
                }

            } else {
                showFiltersSheet();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the players (or the teams, depending on the selected tab) in the list
     */
    private class ResultsAdapter extends ArrayAdapter<ContentValues> {
        /**
         * Adapter for both tabs over the shared visiblePlayers list. getCount reads visiblePlayers
         * directly, and getView picks the cell layout from the selected top tab, not from the row
         * data.
         */
        public ResultsAdapter(Context context, int resource, java.util.List<ContentValues> players) {

            super(context, resource, players);
        }

        @Override
        public int getCount() {
            return visiblePlayers.size();
        }

        /**
         * Two view types, 0 for the player cell and 1 for the team cell. Both tab positions fall
         * inside this count.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Every row takes its type from the selected top tab, so all rows share one type at a
            // time, and a recycled view always has the layout this branch expects.
            final TabLayout firstLevelTabLayout = (TabLayout) findViewById(R.id.sectionTabLayout);
            return firstLevelTabLayout.getSelectedTabPosition();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View v;
            if (getItemViewType(position) == 0) {
                v = convertView;
                if (v == null) {

                    v = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.guida_stats_cell, parent, false);
                }

                // The note is read on every bind, so the note label and the note button reflect
                // the value saved most recently.
                final ContentValues currentPlayer = visiblePlayers.get(position);
                final String playerName = currentPlayer.getAsString("name");
                final String note = MyApplication.getGuideNotes(playerName);


                TextView rolecard = (TextView) v.findViewById(R.id.playerRole);
                final TextView list = (TextView) v.findViewById(R.id.listLabel);
                TextView voteLabel = (TextView) v.findViewById(R.id.votoLabel);
                TextView noteLabel = (TextView) v.findViewById(R.id.noteLabel);

                list.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                voteLabel.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                noteLabel.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                ImageView teamimg = (ImageView) v.findViewById(R.id.teamImage);
                TextView teamname = (TextView) v.findViewById(R.id.teamLabel);
                CircleImageView photo = (CircleImageView) v.findViewById(R.id.playerImage);
                TextView playername = (TextView) v.findViewById(R.id.playerName);
                TextView fanta = (TextView) v.findViewById(R.id.playerFantamedia);
                TextView media = (TextView) v.findViewById(R.id.playerMedia);
                final SimpleRatingBar rating = (SimpleRatingBar) v.findViewById(R.id.playerRating);
                rolecard.setTypeface(MyApplication.getTypeface("AkrobatExtraBold"));
                teamname.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                playername.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                media.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                fanta.setTypeface(MyApplication.getTypeface("AkrobatBold"));

                final TextView noteText = (TextView) v.findViewById(R.id.note);
                final TextView listText = (TextView) v.findViewById(R.id.list);
                final TextView patabilityLabel = (TextView) v.findViewById(R.id.patability);
                final TextView skillsText = (TextView) v.findViewById(R.id.skillsText);
                final TextView patabilityValue = (TextView) v.findViewById(R.id.patabilityValue);
                ImageView shoeIcon = (ImageView) v.findViewById(R.id.shoe);
                final TextView separatore = (TextView) v.findViewById(R.id.separator);

                RoundedImageView voteButton = (RoundedImageView) v.findViewById(R.id.voteBottom);
                // Click listeners are set on every bind, so a recycled cell always acts on the
                // player it now shows. The vote button passes the rating currently shown on the
                // row's bar.
                voteButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        showRatingSheet(playerName, rating.getRating());
                    }
                });

                RoundedImageView noteButton = (RoundedImageView) v.findViewById(R.id.noteBottom);
                noteButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // The note captured here is the one read at bind time. After an edit or
                        // delete, notifyDataSetChanged rebinds the cell with the new value.
                        showNoteSheet(playerName, note, false);

                    }
                });

                RoundedImageView listButton = (RoundedImageView) v.findViewById(R.id.listBottom);
                listButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        showAddToListSheet(playerName);
                    }
                });

                /*
                 * Set all the text views for the cell
                 */
                noteText.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                listText.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                patabilityLabel.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                skillsText.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                patabilityValue.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                separatore.setTypeface(MyApplication.getTypeface("AkrobatBold"));

                ContentValues levels = playerStats.get(currentPlayer.getAsString("name"));

                // The APPETIBILITÀ label and value are set only when the player has a guide row.
                if (levels != null) {
                    patabilityLabel.setText("APPETIBILITÀ");
                    patabilityValue.setText("" + playerStats.get(currentPlayer.getAsString("name")).getAsInteger("value"));
                }

                String mySkills;
                if (playerStats.get(currentPlayer.getAsString("name")) != null)
                    mySkills = playerStats.get(currentPlayer.getAsString("name")).getAsString("skills");
                else
                    mySkills = null;
                if (mySkills != null) {
                    shoeIcon.setVisibility(View.VISIBLE);
                    separatore.setVisibility(View.VISIBLE);

                    java.util.List<String> skills= Arrays.asList(mySkills.split(","));

                    // Summary of skills: "Tiro,Cross,Dribbling" shows " Tiro  ・  2 SKILLS", and
                    // "Tiro" alone shows " Tiro".
                    String skillsSummary = " ";
                    if (skills.size() > 0) {
                        skillsSummary += skills.get(0);
                    }
                    if (skills.size() > 1) {
                        skillsSummary += "  ・  " + (skills.size() - 1) + " SKILLS";
                    }
                    skillsText.setText(skillsSummary);
                } else {
                    skillsText.setText("");
                    shoeIcon.setVisibility(View.GONE);
                    separatore.setVisibility(View.GONE);
                }

                // A non-empty note adds the "1 NOTA" marker. A null or empty note, which is how a
                // deleted note is stored, shows nothing.
                if (note != null && !note.isEmpty()) {
                    noteText.setText("  ・  1 NOTA");
                } else {
                    noteText.setText("");
                }

                // A counter of 1 shows the singular "LISTA" text, a counter of 3 shows "IN 3
                // LISTE", and a counter of 0 or no entry leaves the label empty.
                if (counters.containsKey(playerName)) {
                    int counter = counters.get(playerName);
                    if (counter > 0)
                        listText.setText("  ・   IN " + (counter == 1 ? " LISTA" : counter + " LISTE"));
                    else
                        listText.setText("");
                } else
                    listText.setText("");

                TextView marksLabel = (TextView) v.findViewById(R.id.marksLabel);
                marksLabel.setTypeface(MyApplication.getTypeface("AkrobatBold"));

                // The role letters P, D, C and A choose the photo border colour and the badge
                // background.
                switch (currentPlayer.getAsString("role")) {
                    case "P":
                        photo.setBorderColor(ContextCompat.getColor(GuidaActivity.this, R.color.goalkeeper));
                        rolecard.setBackgroundResource(R.drawable.gk_small_background);
                        break;
                    case "D":
                        photo.setBorderColor(ContextCompat.getColor(GuidaActivity.this, R.color.defender));
                        rolecard.setBackgroundResource(R.drawable.df_small_background);
                        break;
                    case "C":
                        photo.setBorderColor(ContextCompat.getColor(GuidaActivity.this, R.color.midfielder));
                        rolecard.setBackgroundResource(R.drawable.md_small_background);
                        break;
                    case "A":
                        photo.setBorderColor(ContextCompat.getColor(GuidaActivity.this, R.color.attacker));
                        rolecard.setBackgroundResource(R.drawable.at_small_background);
                        break;
                }
                rolecard.setText(currentPlayer.getAsString("role"));
                // The size is reset to 18dip on every bind, so a recycled cell starts from the
                // full size before the autofit helper shrinks it for this name.
                playername.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                playername.setText(playerName);
                me.grantland.widget.AutofitHelper.create(playername);
                rating.setRating(MyApplication.getGuideRating(playerName));
                // Both averages are shown with two decimals in the default locale, so 6.5 appears
                // as "6.50", or "6,50" where the decimal separator is a comma.
                media.setText(String.format("%.2f", currentPlayer.getAsFloat("markavg")));
                fanta.setText(String.format("%.2f", currentPlayer.getAsFloat("fmarkavg")));
                // The team label is the first three letters in upper case, so "Inter" becomes
                // "INT".
                teamname.setText(currentPlayer.getAsString("team").substring(0, 3).toUpperCase());
                MyApplication.loadTeamLogo(teamimg, currentPlayer.getAsString("team"));
                MyApplication.loadPlayerImage(photo, playerName, currentPlayer.getAsString("team"), true);
            } else {
                v = convertView;
                if (v == null) {

                    // The team cell is inflated through the activity's own inflater service, and
                    // the same view is reused across binds.
                    v = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.guida_team_layout, parent, false);
                }

                final ContentValues currentTeam = visiblePlayers.get(position);

                TextView teamName = (TextView) v.findViewById(R.id.teamName);
                ImageView teamLogo = (ImageView) v.findViewById(R.id.teamImage);

                teamName.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                teamName.setText(currentTeam.getAsString("name"));
                // The logo is looked up by the team's "name", the same key that was used for the
                // team label.
                MyApplication.loadTeamLogo(teamLogo, currentTeam.getAsString("name"));
            }
            return v;
        }
    }
}
