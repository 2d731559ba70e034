/*
 * Shows an auction guide of players and teams in a two-section list, where the user can search,
 * filter by role and by numeric and yes/no ranges, sort, attach notes and group players into named
 * lists. On creation it loads season stats, teams and players from the local repository. It then
 * downloads a fresh guide database, copies it over the local file, reloads and reruns the filter,
 * which fills visibleItems on a background task. GuidaAdapter reads visibleItems, teamList,
 * listCounters and isAstaGuide straight from the activity, so changes to them are followed by
 * refreshAdapter. Note and list edits happen in bottom sheets, and the Reopen helper classes chain
 * one sheet into the next through pendingSheetAction.
 */
package com.torverex.fantamaster.newguida;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.HttpURLConnection;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.flipboard.bottomsheet.BottomSheetLayout;
import com.google.android.material.tabs.TabLayout;
import com.makeramen.roundedimageview.RoundedImageView;
import com.torverex.fantamaster.AnalyticsHelper;
import com.torverex.fantamaster.ApiClient;
import com.torverex.fantamaster.MyApplication;
import com.torverex.fantamaster.MyBaseActivity;
import com.torverex.fantamaster.MyTabLayout;
import com.torverex.fantamaster.ProgressDialogs;
import com.torverex.fantamaster.R;
import com.torverex.fantamaster.RewardedAdManager;
import com.torverex.fantamaster.TeamRepository;

import de.hdodenhof.circleimageview.CircleImageView;
import me.grantland.widget.AutofitHelper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import dialogs.ConfirmDialog;
import dialogs.MessageDialog;
import guide.SkillIcons;
import app.guide.FilterDefaults;
import app.guide.GuideDatabase;
import cz.msebera.android.httpclient.Header;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.flipboard.bottomsheet.OnSheetDismissedListener;
import promo.PremiumPromptBuilder;
import promo.PromoDialog;
import ui.sheet.BottomSheetHelper;
import ui.sheet.Option;
import toast.ToastUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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
 * The activity is the filters dialog's listener, so confirmed filter settings come back through
 * onFiltersChanged.
 */
public class GuidaNewActivity extends MyBaseActivity implements GuideFiltersDialog.OnFiltersChangedListener {

    /**
     * Every distinct skill token found across playersByName, rebuilt each time the player data is
     * reloaded.
     */
    private Set<String> skillNames = new HashSet<>();

    /**
     * The filter run in flight. Each applyFilters call cancels it before starting a new one, so
     * the latest query is the one that fills visibleItems.
     */
    private AsyncTask<Void, Void, List<ContentValues>> filterTask;
    /**
     * Progress dialog shared by onCreate, the download callbacks and applyFilters; whichever step
     * finishes the work dismisses it.
     */
    private Dialog loadingDialog;
    /**
     * Filtered and sorted players shown under the header row. It is cleared at the start of each
     * filter run and refilled in onPostExecute on the UI thread.
     */
    private List<ContentValues> visibleItems;
    /**
     * Every player row keyed by name, so a later row with the same name replaces an earlier one.
     * It is the source for filtering and for the value and skills shown in each row.
     */
    private Map<String, ContentValues> playersByName;
    /**
     * Season statistics rows, used only by the sort comparators for caps, goals, averages and
     * assists.
     */
    private List<ContentValues> playerStats;

    /**
     * Team rows shown in the second section, in the order the repository returns them.
     */
    private List<ContentValues> teamList;
    /**
     * User lists, each a map with id, name, created and a players set; rows read listCounters
     * instead of scanning these sets.
     */
    private List<Map<String, Object>> userLists;
    /**
     * Number of user lists each player belongs to, raised or lowered with every add to or remove
     * from a players set; bind reads it to show the list icon.
     */
    private Map<String, Integer> listCounters;

    /**
     * Current filter and sort settings, replaced whole when the filters dialog reports a change.
     */
    private FilterDefaults filters = new FilterDefaults();

    private MyTabLayout sectionTabs = null;
    private MyTabLayout roleTabs = null;
    private LinearLayout headerLayout = null;
    private SearchView searchView = null;
    private TextView noPlayerText = null;
    private RecyclerView listView = null;
    private GuidaAdapter adapter = null;

    /**
     * Host for every note and list sheet; each sheet method looks it up again if it is still null.
     */
    BottomSheetLayout bottomSheet;
    /**
     * Dismiss listener that opens a follow-up sheet once the current one has closed; the follow-up
     * removes it before showing, so it fires once.
     */
    OnSheetDismissedListener pendingSheetAction;

    /**
     * When true each row shows the player's value and skills; when false locked views that open
     * the premium prompt take their place. Reread on every refreshAdapter.
     */
    private boolean isAstaGuide = false;

    /**
     * Saves userLists and listCounters together as one map through the application, under the keys
     * lists and player_counters; any exception is swallowed.
     */
    private void persistLists() {
        try {
            Map<String, Object> saved = new HashMap<>();
            saved.put("lists", userLists);
            saved.put("player_counters", listCounters);
            MyApplication.saveSharedLists(saved);
        } catch (Exception e) {

        }
    }

    /**
     * Clears skillNames and adds every comma-separated token from each player's skills; null or
     * empty strings add nothing. Tokens are not trimmed, so "A, B" adds "A" and " B".
     */
    private void rebuildSkillSet() {
        try {
            skillNames.clear();
            for (ContentValues item : playersByName.values()) {
                if (item.get("skills") == null || item.getAsString("skills").isEmpty()) {
                    continue;
                }
                // Duplicates across players collapse because skillNames is a set.
                skillNames.addAll(Arrays.asList(item.getAsString("skills").split(",")));
            }
        } catch (Exception e) {

        }
    }

    /**
     * Reads the saved lists and counters back through the application; the casts are unchecked,
     * and an exception leaves both fields as they were.
     */
    private void loadLists() {
        try {
            Map<String, Object> saved = MyApplication.getSharedLists();
            userLists = (List<Map<String, Object>>) saved.get("lists");
            listCounters = (Map<String, Integer>) saved.get("counter");
        } catch (Exception e) {

        }
    }

    /**
     * Shows a text-input sheet that creates a new list already holding playerName. Any pending
     * reopen listener is detached first, otherwise it would fire again when this sheet closes and
     * reopen it.
     */
    final void showCreateListSheet(final String playerName) {
        try {
            if (bottomSheet == null) {
                bottomSheet = (BottomSheetLayout) findViewById(R.id.bottomSheet);
            }
            if (pendingSheetAction != null) {
                bottomSheet.removeOnSheetDismissedListener(pendingSheetAction);
            }
            BottomSheetHelper helper = new BottomSheetHelper(bottomSheet);
            // The first callback is the cancel button; the second receives the typed list name.
            helper.showTextInputWithoutValue(this, "Crea una nuova lista", "Crea lista", "Annulla", new BottomSheetHelper.ClickCallback() {
                @Override
                public void onClick() {
                    bottomSheet.dismissSheet();
                }
            }, new BottomSheetHelper.TextCallback() {
                @Override
                public void onClick(String text) {
                    bottomSheet.dismissSheet();
                    Map<String, Object> map = new HashMap<String, Object>();
                    try {
                        // A random UUID gives the list an id, which the selection sheet uses to
                        // match its options back to lists.
                        map.put("id", UUID.randomUUID().toString());
                        map.put("name", text);
                        // The creation time is kept as Date.toString text, not as a number.
                        map.put("created", new Date().toString());
                        Set<String> set = new HashSet<String>();
                        set.add(playerName);
                        map.put("players", set);
                        userLists.add(map);
                        // The counter changes only if the counters map exists: a player without an
                        // entry starts at 1, and one with an entry goes up by one, e.g. 2 becomes
                        // 3.
                        if (listCounters != null) {
                            if (listCounters.containsKey(playerName)) {
                                listCounters.put(playerName, listCounters.get(playerName) + 1);
                            } else {
                                listCounters.put(playerName, 1);
                            }
                        }
                        FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
                        MessageDialog dialog = new MessageDialog(GuidaNewActivity.this, "Lista Creata\ncon successo", R.drawable.offerta_successo);
                        dialog.show(fm, "Alert");
                        // Saving before refreshAdapter keeps the stored copy in step with what the
                        // row icons show.
                        persistLists();
                        refreshAdapter();
                    } catch (Exception e) {

                    }
                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * Lets the user tick or untick the lists that hold playerName, with a button to create a new
     * list. Each option carries the list name, its id as value, and whether the player is already
     * in it.
     */
    private void showAddToListSheet(final String playerName) {
        try {
            if (bottomSheet == null) {
                bottomSheet = (BottomSheetLayout) findViewById(R.id.bottomSheet);
            }
            BottomSheetHelper sheetHelper = new BottomSheetHelper(bottomSheet);
            ArrayList<Option> options = new ArrayList<Option>();
            // Each option starts selected exactly when the list's players set already contains
            // this player.
            for (Map<String, Object> listMap : userLists) {
                Set<String> set = (Set<String>) listMap.get("players");
                Option option = new Option((String) listMap.get("name"), (String) listMap.get("id"), set.contains(playerName));
                options.add(option);
            }
            // With no lists there is nothing to tick, so the create-list sheet opens directly.
            if (options.isEmpty()) {
                showCreateListSheet(playerName);
                return;
            }
            // The last callback serves the create-new-list button through ReopenListDialogClick,
            // which closes this sheet and opens the create-list sheet once it has closed.
            sheetHelper.showMultiSelection(this, "Aggiungi alle liste", "Crea nuova lista", options, new BottomSheetHelper.ClickCallback() {
                @Override
                public void onClick() {
                    bottomSheet.dismissSheet();
                }
            }, new BottomSheetHelper.SelectionCallback() {
                @Override
                public void onSelectionConfirmed(ArrayList<Option> options) {
                    // Only options whose state changed touch the data. Unticking a list that holds
                    // the player removes him and lowers his counter; ticking one that lacks him
                    // adds him and raises it. An unchanged option does nothing, so a player is
                    // never counted twice for one list.
                    for (Option option : options) {
                        // Options are matched to lists by id, so two lists with the same name stay
                        // apart.
                        for (Map<String, Object> listMap : userLists) {
                            String id = (String) listMap.get("id");
                            if (id.equals(option.getValue())) {
                                Set<String> set = (Set<String>) listMap.get("players");
                                if (!option.isSelected() && set.contains(playerName)) {
                                    set.remove(playerName);
                                    // The counter is lowered only when an entry exists, so no
                                    // entry is ever created with a negative count.
                                    if (listCounters.containsKey(playerName)) {
                                        listCounters.put(playerName, listCounters.get(playerName) - 1);
                                    }
                                } else if (option.isSelected() && !set.contains(playerName)) {
                                    set.add(playerName);
                                    if (listCounters.containsKey(playerName)) {
                                        listCounters.put(playerName, listCounters.get(playerName) + 1);
                                    } else {
                                        listCounters.put(playerName, 1);
                                    }
                                }
                            }
                        }
                    }
                    persistLists();
                    refreshAdapter();
                    // The sheet closes only after the lists are saved and the rows rebound.
                    bottomSheet.dismissSheet();
                }
            }, new ReopenListDialogClick(this, playerName));
        } catch (Exception e) {

        }
    }

    /**
     * Shows an existing note with delete and edit buttons. When there is no note, or edit is true,
     * it goes straight to the edit sheet instead.
     */
    private void showNoteSheet(final String playerName, String note, boolean edit) {
        try {
            if (bottomSheet == null) {
                bottomSheet = (BottomSheetLayout) findViewById(R.id.bottomSheet);
            }
            // An empty note counts as no note, so the editor opens rather than a blank viewer.
            if (note == null || "".equalsIgnoreCase(note) || edit) {
                showEditNoteSheet(playerName, note);
                return;
            }
            BottomSheetHelper helper = new BottomSheetHelper(bottomSheet);
            // The first callback deletes the note after a confirmation; the last,
            // ReopenNoteEditClick, swaps this viewer for the edit sheet once it has closed.
            helper.showGuideText(this, "Nota", note, new BottomSheetHelper.ClickCallback() {
                @Override
                public void onClick() {
                    bottomSheet.dismissSheet();
                    // The viewer is closed before the confirmation dialog appears.
                    FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
                    // The cancel listener does nothing, so cancelling only closes the dialog.
                    ConfirmDialog dialog = new ConfirmDialog(GuidaNewActivity.this, "Sei sicuro di voler\neliminare la nota?", "Annulla", "Conferma", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
                            MessageDialog dialog = new MessageDialog(GuidaNewActivity.this, "Nota eliminata\ncon successo", R.drawable.offerta_successo);
                            dialog.show(fm, "Alert");
                            // Deleting stores an empty string under guida_notes_ plus the player
                            // name rather than removing the key.
                            PreferenceManager.getDefaultSharedPreferences(GuidaNewActivity.this).edit().putString("guida_notes_" + playerName, "").apply();
                            refreshAdapter();
                        }
                    });
                    dialog.show(fm, "fma");
                }
            }, new ReopenNoteEditClick(this, playerName, note));
        } catch (Exception e) {

        }
    }

    /**
     * Shows an editor prefilled with note; on save it stores the text under guida_notes_ plus the
     * player name and rebinds the rows. Any pending reopen listener is detached first, so the
     * viewer that opened this editor does not reopen it on the next dismissal.
     */
    final void showEditNoteSheet(final String playerName, final String note) {
        try {
            if (bottomSheet == null) {
                bottomSheet = (BottomSheetLayout) findViewById(R.id.bottomSheet);
            }
            if (pendingSheetAction != null) {
                bottomSheet.removeOnSheetDismissedListener(pendingSheetAction);
            }
            BottomSheetHelper helper = new BottomSheetHelper(bottomSheet);
            helper.showNote(this, "Modifica Nota", note, new BottomSheetHelper.ClickCallback() {
                @Override
                public void onClick() {
                    bottomSheet.dismissSheet();
                }
            }, new BottomSheetHelper.TextCallback() {
                @Override
                public void onClick(String text) {
                    bottomSheet.dismissSheet();
                    FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
                    MessageDialog dialog = new MessageDialog(GuidaNewActivity.this, "Nota modificata\ncon successo", R.drawable.offerta_successo);
                    dialog.show(fm, "Alert");
                    // The text is stored as typed; saving empty text leaves the key holding an
                    // empty string.
                    PreferenceManager.getDefaultSharedPreferences(GuidaNewActivity.this).edit().putString("guida_notes_" + playerName, text).apply();
                    refreshAdapter();
                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * Attaches a vertical linear layout manager and the guide adapter to the list; failures are
     * only logged.
     */
    private void setupRecycler()
    {
        try {
            listView = (RecyclerView) findViewById(R.id.list);
            // Fixed size lets the list skip measuring itself again when only its contents change.
            listView.setHasFixedSize(true);
            listView.setVerticalScrollBarEnabled(false);
            // use a linear layout manager
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            listView.setLayoutManager(layoutManager);
            // specify an adapter
            adapter = new GuidaAdapter();
            // Stable ids here are plain positions, see getItemId.
            adapter.setHasStableIds(true);
            listView.setAdapter(adapter);
        } catch (Exception e) {
            Log.e("error", e.getLocalizedMessage());
        }
    }

    /**
     * Wires the search box so that every text change or submission reruns the filter without a
     * progress dialog.
     */
    private void setupSearch()
    {
        try {
            searchView = (SearchView) findViewById(R.id.searchView);
            // The icon tint has its own try, so a missing icon view does not stop the query
            // listener from being set.
            try {
                int searchImgId = R.id.search_button;
                ImageView searchIcon = (ImageView) searchView.findViewById(searchImgId);
                searchIcon.setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary));
            } catch (Exception e) {

            }
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String newText) {
                    // A pending or running filter task is cancelled before the new run;
                    // applyFilters cancels again, which has no effect on a task already cancelled.
                    if (filterTask != null && (filterTask.getStatus() == AsyncTask.Status.RUNNING || filterTask.getStatus() == AsyncTask.Status.PENDING)) {
                        filterTask.cancel(true);
                    }
                    // No progress dialog is asked for here, so typing does not flash a dialog on
                    // each key.
                    applyFilters(false);
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String newText) {
                    if (filterTask != null && (filterTask.getStatus() == AsyncTask.Status.RUNNING || filterTask.getStatus() == AsyncTask.Status.PENDING)) {
                        filterTask.cancel(true);
                    }
                    applyFilters(false);
                    return true;
                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * Builds the section tabs (players, teams) and the role tabs (all, P, D, C, A). Each first tab
     * is selected before its listener is attached, so setup neither refreshes nor filters.
     */
    private void setupTabs()
    {
        try {
            headerLayout = (LinearLayout) findViewById(R.id.layout_header);

            sectionTabs = (MyTabLayout) findViewById(R.id.sectionTabLayout);
            sectionTabs.addTab(sectionTabs.newTab().setText("GIOCATORI"));
            sectionTabs.addTab(sectionTabs.newTab().setText("SQUADRE"));
            sectionTabs.getTabAt(0).select();
            sectionTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // Only the players section shows the header with role tabs and search. The
                    // adapter's count and view types follow the selected section, so
                    // refreshAdapter swaps the whole list.
                    if (tab.getPosition() == 0) {
                        headerLayout.setVisibility(View.VISIBLE);
                    } else {
                        headerLayout.setVisibility(View.GONE);
                    }
                    refreshAdapter();
                    scrollToTop();
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });

            roleTabs = (MyTabLayout) findViewById(R.id.roleTabLayout);
            // Tab order matters: applyFilters matches the tab text as a role, and the header title
            // is chosen by tab position.
            roleTabs.addTab(roleTabs.newTab().setText("Tutti"));
            roleTabs.addTab(roleTabs.newTab().setText("P"));
            roleTabs.addTab(roleTabs.newTab().setText("D"));
            roleTabs.addTab(roleTabs.newTab().setText("C"));
            roleTabs.addTab(roleTabs.newTab().setText("A"));
            roleTabs.getTabAt(0).select();
            roleTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // A role change reruns the filter with a progress dialog.
                    applyFilters(true);
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * Section 0 is the players section; the adapter relies on this for its count, view types and
     * row mapping.
     */
    private boolean isPlayersTabSelected() {
        return sectionTabs.getSelectedTabPosition() == 0;
    }

    /**
     * Loads everything the list needs from the local repository: season stats, teams, and every
     * player keyed by name. Without a players table it returns and leaves the fields untouched,
     * and applyFilters then stops early.
     */
    private void loadGuideData() {
        try {
            if (!TeamRepository.hasPlayersTable()) {
                return;
            }
            // The current season is used unless it has no matchdays yet, i.e. getLastDay returns
            // zero or less; then the previous season's stats are loaded.
            int currentYear = 2025;
            int currentDay = TeamRepository.getLastDay(currentYear);
            if (currentDay <= 0) {
                currentYear = 2024;
            }
            // Rows from this query are looked up by name in the sort comparators, which read caps,
            // goals, markavg, fmarkavg and assists.
            playerStats = TeamRepository.getPlayerSeasonStats(currentYear, "corriere", false);
            teamList = TeamRepository.getTeamsSortedByName();
            // If stats or teams fail to load, an error toast shows and the screen closes; the
            // players map is not built in that case.
            if (playerStats == null || teamList == null) {
                ToastUtils.error(this, "Errore durante la connessione con il database", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            List<ContentValues> players = TeamRepository.getAllPlayersFull();
            playersByName = new HashMap<>();
            for (ContentValues item : players) {
                // Players sharing a name keep only the last row read.
                playersByName.put(item.getAsString("name"), item);
            }
            // Must run after playersByName is built, since it reads that map.
            rebuildSkillSet();
        } catch (Exception e) {

        }
    }

    /**
     * Opens a fixed web page with a view intent; an error toast shows if no app can open it.
     */
    private void openAdvancedTool()
    {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://leagues.example/tool/players/"));
            startActivity(i);
        } catch (Exception e) {
            ToastUtils.error(this, "Errore nell'apertura del link").show();
        }
    }

    /**
     * Rereads the premium feature flag, so a purchase or a watched video unlocks the rows, then
     * rebinds every visible row.
     */
    private void refreshAdapter() {
        try {
            isAstaGuide = MyApplication.hasFeature("guida_asta_2025");
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Smooth-scrolls to the first row; any error, such as a list not yet set up, is ignored.
     */
    private void scrollToTop() {
        try {
            listView.smoothScrollToPosition(0);
        } catch (Exception e) {

        }
    }

    /**
     * Opens the filters dialog with the current settings; the result comes back through
     * onFiltersChanged.
     */
    private void showSortDialog()
    {
        try {
            GuideFiltersDialog filtersDialog = new GuideFiltersDialog(this, filters, this);
            filtersDialog.show();
        } catch (Exception e) {

        }
    }

    private void openGoalkeepersGrid() {
        try {
            Intent intent = new Intent(this, GuidaNewGoalkeepersActivity.class);
            startActivity(intent);
        } catch (Exception e) {

        }
    }

    private void openListsScreen() {
        try {
            Intent intent = new Intent(this, GuidaNewListsActivity.class);
            startActivity(intent);
        } catch (Exception e) {

        }
    }

    /**
     * Opens the player detail screen; null or empty rows are ignored.
     */
    private void openPlayerScreen(ContentValues item) {
        try {
            if (item == null || item.size() == 0) {
                return;
            }
            Intent intent = new Intent(this, GuidaNewPlayerActivity.class);
            // Only the name is passed, as the player extra.
            intent.putExtra("player", item.getAsString("name"));
            startActivity(intent);
        } catch (Exception e) {

        }
    }

    /**
     * Starts the in-app purchase flow through the application.
     */
    private void setMasterPackActive(boolean active) {
        try {
            MyApplication.openInAppPurchaseDirect(this, active);
        } catch (Exception e) {

        }
    }

    /**
     * Premium prompt offering either the purchase flow or a rewarded video. The video path ends in
     * refreshAdapter, so the rows pick up any new access.
     */
    private void showMasterPackPromo() {
        try {
            PremiumPromptBuilder builder = new PremiumPromptBuilder("DOMINA L'ASTA");
            builder.setSubtitle("OTTIENI LA GUIDA CON IL MASTER PACK");
            builder.setMessage("Grazie al Master Pack potrai accedere alla Guida all'Asta oltre a tutte le funzionalità Premium e la rimozione della pubblicità");
            builder.setPrimaryButtonText("PROVA GRATIS IL MASTER PACK");
            builder.setSeparatorText("OPPURE");
            builder.setSecondaryButtonText("GUARDA UN VIDEO PUBBLICITARIO");
            PromoDialog dialog = new PromoDialog(this, builder, new PromoDialog.PremiumPromptListener() {
                @Override
                public void onPrimaryClick() {
                    try {
                        setMasterPackActive(true);
                    } catch (Exception e) {

                    }
                }

                @Override
                public void onSecondaryClick() {
                    try {
                        // After the video the rows are refreshed to pick up the flag, and after an
                        // error that is not a network error they are refreshed as well. Both
                        // callbacks stop if the screen was destroyed meanwhile.
                        RewardedAdManager.getInstance().showRewardedVideo(GuidaNewActivity.this, "Guida", new RewardedAdManager.RewardCallback() {
                            @Override
                            public void onComplete() {
                                if (isDestroyed()) {
                                    return;
                                }
                                refreshAdapter();
                            }

                            @Override
                            public void onError(int errorCode) {
                                if (isDestroyed()) {
                                    return;
                                }
                                if (!RewardedAdManager.isNetworkError(errorCode)) {
                                    refreshAdapter();
                                }
                            }
                        });
                    } catch (Exception e) {

                    }
                }
            });
            dialog.show();
        } catch (Exception e) {

        }
    }

    /**
     * Opens the team screen; null or empty rows are ignored.
     */
    private void openTeamScreen(ContentValues t)
    {
        try {
            if (t == null || t.size() == 0)
                return;
            Intent i = new Intent(this, GuidaNewTeamActivity.class);
            // ContentValues is Parcelable, so the whole team row goes into the intent as is.
            i.putExtra("team", t);
            startActivity(i);
        } catch (Exception e) {

        }
    }

    /**
     * Downloads the guide database to a file, replaces the local database file with it and reloads
     * the screen's data. Every callback returns early if the activity has been destroyed.
     */
    private void downloadGuideDb()
    {
        try {
            Log.d("Guida", "Updating Guida DB");
            ApiClient.getGuidaDb(new FileAsyncHttpResponseHandler(this) {
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, File object) {
                    if (isDestroyed()) {
                        return;
                    }
                    // A failed request ends the loading dialog here, since no filter run will
                    // close it.
                    if(loadingDialog != null)
                        loadingDialog.dismiss();
                    // A 404 is taken to mean the guide is not published yet and gets an
                    // informational toast instead of an error.
                    if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                        ToastUtils.info(GuidaNewActivity.this, "La Guida sara' disponibile tra qualche giorno. Grazie per la pazienza.", Toast.LENGTH_LONG).show();
                    } else {
                        ToastUtils.error(GuidaNewActivity.this, "Errore durante il download del database", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, File object) {
                    if (isDestroyed()) {
                        return;
                    }
                    // Any status other than 200 is treated as a failed download.
                    if(statusCode != HttpURLConnection.HTTP_OK){
                        if(loadingDialog != null)
                            loadingDialog.dismiss();
                        ToastUtils.error(GuidaNewActivity.this,"Errore durante il download del database", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    try {
                        // The file path is read while the database is open; the database is then
                        // closed so its file can be overwritten.
                        String path = GuideDatabase.getInstance().getReadableDatabase().getPath();
                        GuideDatabase.getInstance().close();
                        // try-with-resources closes both streams; copyStream closes them too, and
                        // a second close of a file stream has no effect.
                        try (InputStream src = new FileInputStream(object);
                             OutputStream dest = new FileOutputStream(path)) {
                            copyStream(src,dest);
                        }
                        // Reopening makes the database singleton open the new file before later
                        // queries run.
                        GuideDatabase.getInstance().getReadableDatabase();
                        // Records the time of the last successful update in the default
                        // preferences.
                        PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext).edit().putLong("last_update_guida",System.currentTimeMillis()).apply();

                        // Reloading rebuilds stats, teams, players and skills from the new file.
                        // The filter then runs with progress; if the loading dialog from onCreate
                        // is still showing, that run keeps it, shows the success toast and
                        // dismisses it.
                        loadGuideData();
                        if (playerStats != null && teamList != null) {
                            applyFilters(true);
                        }
                    } catch (Exception e) {
                        // A failure while swapping files closes the loading dialog and shows the
                        // same error as a failed download.
                        Log.e("Guida", "Exception while reading and writing new db");
                        if(loadingDialog != null)
                            loadingDialog.dismiss();
                        ToastUtils.error(GuidaNewActivity.this,"Errore durante il download del database", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } catch (Exception e) {
            // A failure to start the request also closes the loading dialog.
            if (isDestroyed()) {
                return;
            }
            if (loadingDialog != null)
                loadingDialog.dismiss();
        }
    }

    /**
     * Rebuilds visibleItems from playersByName on a background task, applying the query, the role
     * tab and every range and flag in filters, then sorting by filters.sortOrder. The query and
     * role are read on the UI thread before the task starts. showProgress decides whether a
     * progress dialog may open and whether the dialog is dismissed at the end.
     */
    private void applyFilters(final boolean showProgress)
    {
        try {
            if (filterTask != null)
                filterTask.cancel(true);
            // The scroll comes before the section check, so even on the teams section the list
            // jumps to the top.
            scrollToTop();
            // The teams section is not filtered, so visibleItems keeps its last contents there.
            if (sectionTabs.getSelectedTabPosition() != 0) return;
            // With no data loaded the run stops, but the loading dialog is still closed so the
            // screen does not stay blocked.
            if (playerStats == null || playersByName == null) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                return;
            }
            boolean keptDialog = true;
            // A new dialog opens only when progress is asked for and none is showing; when one is
            // already up, such as the download's loading dialog, it is kept and this run dismisses
            // it later.
            if ((loadingDialog == null || !loadingDialog.isShowing()) && showProgress) {
                loadingDialog = ProgressDialogs.show(this, "Guida all'Asta", "Aggiornamento Guida in corso...", true, false);
                keptDialog = false;
            }
            // the success toast is skipped when this call opened its own progress dialog
            final boolean noNewDialog = keptDialog;
            // Clearing and rebinding first empties the list while the task works, so old rows
            // never mix with new ones.
            visibleItems.clear();
            refreshAdapter();
            // The query is trimmed and lower-cased and names are lower-cased too, so matching
            // ignores case: "AB" matches any name containing "ab".
            final String text = searchView.getQuery() != null ? searchView.getQuery().toString().trim().toLowerCase() : "";

            final boolean allRoles = roleTabs.getSelectedTabPosition() == 0;
            // The role is the selected tab's text (P, D, C or A), compared ignoring case with each
            // player's role.
            final String roleName = allRoles ? null : roleTabs.getTabAt(roleTabs.getSelectedTabPosition()).getText().toString();

            filterTask = new AsyncTask<Void, Void, List<ContentValues>>() {
                @Override
                protected void onPostExecute(List<ContentValues> contentValues) {
                    // onPostExecute richiede i risultati dal doInBackground ed è eseguito nel thread UI
                    super.onPostExecute(contentValues);
                    // A cancelled task never reaches this method (AsyncTask calls onCancelled
                    // instead), so contentValues is a finished list here; it is dropped only if
                    // the screen is gone.
                    if (isDestroyed()) {
                        return;
                    }
                    visibleItems.addAll(contentValues);
                    // The no-player text shows only when no player passed the filters.
                    if (visibleItems.isEmpty()) {
                        noPlayerText.setVisibility(View.VISIBLE);
                    } else {
                        noPlayerText.setVisibility(View.GONE);
                    }
                    if (noNewDialog && showProgress) {
                        ToastUtils.success(GuidaNewActivity.this, "Guida aggiornata con successo!", Toast.LENGTH_LONG).show();
                    }
                    // The dialog is dismissed only by runs that asked for progress, so a search
                    // typed while the loading dialog is up leaves it showing.
                    if (loadingDialog != null && showProgress)
                        loadingDialog.dismiss();
                    refreshAdapter();
                }

                @Override
                protected List<ContentValues> doInBackground(Void... params) {
                    // Esegue un task in secondo piano
                    List<ContentValues> currentList = new ArrayList<>();
                    // HashMap iteration order is unspecified, and Collections.sort is stable, so
                    // players that tie in the sort keep that order.
                    for (ContentValues item : playersByName.values()) {
                        // Checking for cancellation per player lets a superseded run stop early;
                        // its null result is never delivered to onPostExecute.
                        if (filterTask.isCancelled()) {
                            return null;
                        }
                        if (!text.isEmpty() && !item.getAsString("name").toLowerCase().contains(text))
                            continue;
                        // Players whose role does not match the selected tab are skipped; with the
                        // all tab, every role passes.
                        if (!allRoles && !item.getAsString("role").equalsIgnoreCase(roleName))
                            continue;
                        // 0 maps to 1, and any other value d becomes 4 - d (1 -> 3, 3 -> 1). The
                        // result is compared with disciplineRange.
                        int discipline = item.getAsInteger("discipline");
                        if (discipline == 0) {
                            discipline = 1;
                        } else {
                            discipline = 4 - discipline;
                        }
                        if (!(filters.disciplineRange[0] <= discipline && filters.disciplineRange[1] >= discipline))
                            continue;
                        // Inverted the same way (1 -> 3) and compared with reliabilityRange.
                        int reliability = 4 - item.getAsInteger("reliability");
                        if (!(filters.reliabilityRange[0] <= reliability && filters.reliabilityRange[1] >= reliability))
                            continue;

                        // Inverted as 4 - injuries and compared with injuriesRange.
                        int injuries = 4 - item.getAsInteger("injuries");
                        if (!(filters.injuriesRange[0] <= injuries && filters.injuriesRange[1] >= injuries))
                            continue;
                        // Goals, regular, assists, marks and value are checked against inclusive
                        // ranges; for example a goalsRange of 2 to 5 keeps players with 2, 3, 4 or
                        // 5 goals.
                        if (!(filters.goalsRange[0] <= item.getAsInteger("goals") && filters.goalsRange[1] >= item.getAsInteger("goals")))
                            continue;
                        if (!(filters.regularRange[0] <= item.getAsInteger("regular") && filters.regularRange[1] >= item.getAsInteger("regular")))
                            continue;
                        if (!(filters.assistsRange[0] <= item.getAsInteger("assists") && filters.assistsRange[1] >= item.getAsInteger("assists")))
                            continue;
                        if (!(filters.marksRange[0] <= item.getAsInteger("marks") && filters.marksRange[1] >= item.getAsInteger("marks")))
                            continue;
                        if (!(filters.valueRange[0] <= item.getAsInteger("value") && filters.valueRange[1] >= item.getAsInteger("value")))
                            continue;
                        // A yes/no filter of 2 lets everyone through, 1 drops players whose value
                        // is SI, and 0 drops those whose value is NO. Any other stored value
                        // always passes. Penalties and kicks below follow the same rule.
                        if (filters.cornersFilter != 2 && (("SI".equals(item.getAsString("corners")) && filters.cornersFilter == 1) || ("NO".equals(item.getAsString("corners")) && filters.cornersFilter == 0)))
                            continue;
                        if (filters.penaltiesFilter != 2 && (("SI".equals(item.getAsString("penalties")) && filters.penaltiesFilter == 1) || ("NO".equals(item.getAsString("penalties")) && filters.penaltiesFilter == 0)))
                            continue;
                        if (filters.kicksFilter != 2 && (("SI".equals(item.getAsString("kicks")) && filters.kicksFilter == 1) || ("NO".equals(item.getAsString("kicks")) && filters.kicksFilter == 0)))
                            continue;
                        // selectedTeamNames holds team names here; an empty set means no team
                        // filter.
                        if (!filters.selectedTeamNames.isEmpty() && !filters.selectedTeamNames.contains(item.getAsString("team")))
                            continue;
                        String skills = item.getAsString("skills");
                        // A player without a skills string is dropped as soon as any skill is
                        // required.
                        if (skills == null && !filters.selectedSkills.isEmpty())
                            continue;
                        // Every entry of selectedSkills must appear in the player's skill list, so
                        // a single missing one drops him. Tokens are compared untrimmed and must
                        // match exactly.
                        if (skills != null) {
                            // With no required skills the loop below does nothing and the player
                            // passes.
                            List<String> itemSkills = Arrays.asList(skills.split(","));
                            boolean hasSkill = false;
                            for (String skill : filters.selectedSkills) {
                                if (!itemSkills.contains(skill)) {
                                    hasSkill = true;
                                    break;
                                }
                            }
                            if (hasSkill) {
                                // questa abilità non è compresa fra quelle del giocatore
                                continue;
                            }
                        }
                        currentList.add(item);
                    }
                    // Season stats are indexed by name so the comparators can reach them; a player
                    // with no stats row sorts as zero.
                    Map<String, ContentValues> mappaGioc = new HashMap<>();
                    for (ContentValues g : playerStats) {
                        mappaGioc.put(g.getAsString("name"), g);
                    }
                    Comparator<ContentValues> comparatoreGiocatori = null;
                    switch (filters.sortOrder) {
                        case "Rating":
                            // Rating sorts by value from highest to lowest by negating the
                            // ascending comparison.
                            comparatoreGiocatori = new Comparator<ContentValues>() {
                                public int compare(ContentValues p1, ContentValues p2) {
                                    return (p1.getAsInteger("value").compareTo(p2.getAsInteger("value"))) * -1;
                                }
                            };
                            break;
                        case "Presenze":
                            // The inner comparator is ascending by caps and reverseOrder flips it,
                            // so 25 caps sorts ahead of 10. Goals, averages and assists below work
                            // the same way.
                            comparatoreGiocatori = Collections.reverseOrder(new Comparator<ContentValues>() {
                                public int compare(ContentValues p1, ContentValues p2) {
                                    int pres1 = mappaGioc.containsKey(p1.getAsString("name")) ? mappaGioc.get(p1.getAsString("name")).getAsInteger("caps") : 0;
                                    int pres2 = mappaGioc.containsKey(p2.getAsString("name")) ? mappaGioc.get(p2.getAsString("name")).getAsInteger("caps") : 0;
                                    if (pres1 > pres2)
                                        return 1;
                                    if (pres2 > pres1)
                                        return -1;
                                    return 0;
                                }
                            });
                            break;
                        case "Gol":
                            comparatoreGiocatori = Collections.reverseOrder(new Comparator<ContentValues>() {
                                public int compare(ContentValues p1, ContentValues p2) {
                                    int gol1 = mappaGioc.containsKey(p1.getAsString("name")) ? mappaGioc.get(p1.getAsString("name")).getAsInteger("goals") : 0;
                                    int gol2 = mappaGioc.containsKey(p2.getAsString("name")) ? mappaGioc.get(p2.getAsString("name")).getAsInteger("goals") : 0;
                                    if (gol1 > gol2)
                                        return 1;
                                    if (gol2 > gol1)
                                        return -1;
                                    return 0;
                                }
                            });
                            break;
                        case "Nome":
                            // Name order uses String.compareTo, which is case-sensitive and orders
                            // by character code.
                            comparatoreGiocatori = new Comparator<ContentValues>() {
                                public int compare(ContentValues p1, ContentValues p2) {
                                    return (p1.getAsString("name").compareTo(p2.getAsString("name")));
                                }
                            };
                            break;
                        case "Media":
                            comparatoreGiocatori = Collections.reverseOrder(new Comparator<ContentValues>() {
                                public int compare(ContentValues p1, ContentValues p2) {
                                    float pg1 = mappaGioc.containsKey(p1.getAsString("name")) ? mappaGioc.get(p1.getAsString("name")).getAsFloat("markavg") : 0.0f;
                                    float pg2 = mappaGioc.containsKey(p2.getAsString("name")) ? mappaGioc.get(p2.getAsString("name")).getAsFloat("markavg") : 0.0f;
                                    if (pg1 > pg2)
                                        return 1;
                                    if (pg2 > pg1)
                                        return -1;
                                    return 0;
                                }
                            });
                            break;
                        case "Fantamedia":
                            comparatoreGiocatori = Collections.reverseOrder(new Comparator<ContentValues>() {
                                public int compare(ContentValues p1, ContentValues p2) {
                                    float pg1 = mappaGioc.containsKey(p1.getAsString("name")) ? mappaGioc.get(p1.getAsString("name")).getAsFloat("fmarkavg") : 0.0f;
                                    float pg2 = mappaGioc.containsKey(p2.getAsString("name")) ? mappaGioc.get(p2.getAsString("name")).getAsFloat("fmarkavg") : 0.0f;
                                    if (pg1 > pg2)
                                        return 1;
                                    if (pg2 > pg1)
                                        return -1;
                                    return 0;
                                }
                            });
                            break;
                        case "Assist":
                            comparatoreGiocatori = Collections.reverseOrder(new Comparator<ContentValues>() {
                                public int compare(ContentValues p1, ContentValues p2) {
                                    int ass1 = mappaGioc.containsKey(p1.getAsString("name")) ? mappaGioc.get(p1.getAsString("name")).getAsInteger("assists") : 0;
                                    int ass2 = mappaGioc.containsKey(p2.getAsString("name")) ? mappaGioc.get(p2.getAsString("name")).getAsInteger("assists") : 0;
                                    if (ass1 > ass2)
                                        return 1;
                                    if (ass2 > ass1)
                                        return -1;
                                    return 0;
                                }
                            });
                            break;
                        case "Voto Utente":
                            // User ratings come from the application per name and sort highest
                            // first without reverseOrder.
                            comparatoreGiocatori = new Comparator<ContentValues>() {
                                public int compare(ContentValues cv1, ContentValues cv2) {
                                    int rate1 = MyApplication.getGuideRating(cv1.getAsString("name"));
                                    int rate2 = MyApplication.getGuideRating(cv2.getAsString("name"));
                                    if (rate1 > rate2)
                                        return -1;
                                    if (rate2 > rate1)
                                        return 1;
                                    return 0;
                                }
                            };
                            break;
                    }
                    // A final cancellation check skips the sort when a newer run has replaced this
                    // one.
                    if (filterTask.isCancelled()) {
                        return null;
                    }
                    Collections.sort(currentList, comparatoreGiocatori);
                    return currentList;
                }
            };
            filterTask.execute();
        } catch (Exception e) {
            if (isDestroyed()) {
                return;
            }
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
        }
    }

    /**
     * Copies is into os in chunks of up to 1024 bytes until read reports no more data, then
     * flushes and closes both streams. An IOException reaches the caller.
     */
    private void copyStream(InputStream is, OutputStream os) throws IOException
    {
        try {
            int count = 0;
            byte[] buffer = new byte[1024];
            while ((count = is.read(buffer)) > 0)
            {
                os.write(buffer,0,count);
            }
            os.flush();
            os.close();
            is.close();
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Serves rows from the activity's fields. In the players section row 0 is a header and later
     * rows are visibleItems shifted by one; in the teams section each row is one teamList entry.
     * It holds no data of its own, so a change to those fields needs a notify call to show.
     */
    private class GuidaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * View type codes returned by getItemViewType and switched on when creating and binding
         * holders.
         */
        private final int viewTypePlayer = 1;
        private final int viewTypeTeam = 2;
        private final int viewTypeHeader = 3;

        /**
         * Views of one player row, including the swipe actions for notes and lists and the locked
         * placeholders shown without premium access.
         */
        public class PlayerViewHolder extends RecyclerView.ViewHolder {
            private RelativeLayout layoutMain = null;
            private CircleImageView playerImage = null;
            private TextView roleLabel = null;
            private TextView nameLabel = null;
            private ImageView teamImage = null;
            private TextView teamLabel = null;
            private TextView valueLabel = null;
            private RelativeLayout valueLayout = null;
            private RoundedImageView lockedValueView = null;
            private ImageView notesIcon = null;
            private ImageView listIcon = null;
            private LinearLayout lockedSkillsLayout = null;
            private LinearLayout lockedSkill1Layout = null;
            private LinearLayout lockedSkill2Layout = null;
            private TextView lockedSkillLabel = null;
            private LinearLayout skillsView = null;
            private LinearLayout skillsContainer = null;

            public PlayerViewHolder(View itemView)
            {
                super(itemView);
                layoutMain = (RelativeLayout) itemView.findViewById(R.id.layoutMain);
                playerImage = (CircleImageView) itemView.findViewById(R.id.playerImage);
                roleLabel = (TextView) itemView.findViewById(R.id.playerRole);
                nameLabel = (TextView) itemView.findViewById(R.id.playerName);
                // The name text shrinks to fit its label.
                AutofitHelper.create(nameLabel);
                teamImage = (ImageView) itemView.findViewById(R.id.teamImage);
                teamLabel = (TextView) itemView.findViewById(R.id.teamLabel);
                valueLabel = (TextView) itemView.findViewById(R.id.textValue);
                valueLayout = (RelativeLayout) itemView.findViewById(R.id.layoutValue);
                lockedValueView = (RoundedImageView) itemView.findViewById(R.id.lockedValueView);
                notesIcon = (ImageView) itemView.findViewById(R.id.iconNotes);
                listIcon = (ImageView) itemView.findViewById(R.id.iconList);
                lockedSkillsLayout = (LinearLayout) itemView.findViewById(R.id.lockedViewSkills);
                lockedSkill1Layout = (LinearLayout) itemView.findViewById(R.id.lockedSkill1View);
                lockedSkill2Layout = (LinearLayout) itemView.findViewById(R.id.lockedSkill2View);
                lockedSkillLabel = (TextView) itemView.findViewById(R.id.lockedSkillLabel);
                skillsView = (LinearLayout) itemView.findViewById(R.id.skillsView);
                skillsContainer = (LinearLayout) itemView.findViewById(R.id.skillsContainerView);
                notesAction = (LinearLayout) itemView.findViewById(R.id.layoutActionNotes);
                listsAction = (LinearLayout) itemView.findViewById(R.id.layoutActionLists);
                swipeLayout = (SwipeLayout) itemView.findViewById(R.id.swipeLayout);
                noteLabel = (TextView) itemView.findViewById(R.id.noteLabel);
                listsLabel = (TextView) itemView.findViewById(R.id.listsLabel);
            }

            private LinearLayout notesAction = null;
            private LinearLayout listsAction = null;
            private SwipeLayout swipeLayout = null;
            private TextView noteLabel = null;
            private TextView listsLabel = null;

            /**
             * Fills the skills area from a comma-separated string. Without premium access (general
             * false) it only reveals locked placeholder slots and a +n count. With access it
             * inflates a cell for each of the first two skills and a +n cell for the rest.
             */
            private void bindSkills(final String skills, boolean general)
            {
                try {
                    if (skills == null || skills.isEmpty()) {
                        return;
                    }
                    List<String> itemSkills = Arrays.asList(skills.split(","));
                    // A string made only of commas, such as ",,", splits into an empty array, so
                    // this guard protects the index reads below.
                    if (itemSkills == null || itemSkills.isEmpty()) {
                        return;
                    }
                    if (!general) {
                        lockedSkill1Layout.setVisibility(View.VISIBLE);
                        // Example: four skills show both locked slots and the label +2.
                        if (itemSkills.size() > 1) {
                            lockedSkill2Layout.setVisibility(View.VISIBLE);
                        }
                        if (itemSkills.size() > 2) {
                            lockedSkillLabel.setText(String.format("+%d", itemSkills.size() - 2));
                            lockedSkillLabel.setVisibility(View.VISIBLE);
                        }
                        // Tapping the locked skills opens the premium prompt.
                        lockedSkillsLayout.setClickable(true);
                        lockedSkillsLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                showMasterPackPromo();
                            }
                        });
                        lockedSkillsLayout.setVisibility(View.VISIBLE);
                        return;
                    }
                    // A recycled holder may still carry cells from another player, so they are
                    // removed before new ones are added.
                    skillsContainer.removeAllViews();
                    String s1 = itemSkills.get(0).trim();
                    // Empty tokens, e.g. from a leading comma, get no cell but still count toward
                    // the +n total below.
                    if (!s1.isEmpty()) {
                        View cell = LayoutInflater.from(GuidaNewActivity.this).inflate(R.layout.guida_new_skill_player_layout, skillsContainer, false);
                        ImageView img = (ImageView) cell.findViewById(R.id.imageSkill);
                        TextView txt = (TextView) cell.findViewById(R.id.textSkill);
                        img.setImageResource(SkillIcons.getSkillIcon(s1));
                        txt.setText(s1.trim().toUpperCase());
                        skillsContainer.addView(cell);
                    }
                    if (itemSkills.size() > 1) {
                        String s2 = itemSkills.get(1).trim();
                        if (!s2.isEmpty()) {
                            View cell = LayoutInflater.from(GuidaNewActivity.this).inflate(R.layout.guida_new_skill_player_layout, skillsContainer, false);
                            ImageView img = (ImageView) cell.findViewById(R.id.imageSkill);
                            TextView txt = (TextView) cell.findViewById(R.id.textSkill);
                            img.setImageResource(SkillIcons.getSkillIcon(s2));
                            txt.setText(s2.trim().toUpperCase());
                            skillsContainer.addView(cell);
                        }
                    }
                    // The +n cell hides its icon; with five skills it reads +3.
                    if (itemSkills.size() > 2) {
                        View cell = LayoutInflater.from(GuidaNewActivity.this).inflate(R.layout.guida_new_skill_player_layout, skillsContainer, false);
                        RelativeLayout imgRl = (RelativeLayout) cell.findViewById(R.id.layoutImageSkill);
                        imgRl.setVisibility(View.GONE);
                        TextView txt = (TextView) cell.findViewById(R.id.textSkill);
                        txt.setText(String.format(" +%d", itemSkills.size() - 2));
                        skillsContainer.addView(cell);
                    }
                    skillsView.setVisibility(View.VISIBLE);
                } catch (Exception e) {

                }
            }

            /**
             * Sets the swipe action labels by whether the player has a note and whether he is in a
             * list, and wires both actions to their sheets.
             */
            private void bindActions(boolean isNotes, boolean isLists, final String playerName, final String notes)
            {
                try {
                    String noteLabelText = "Inserisci nota";
                    if (isNotes) {
                        noteLabelText = "Vedi nota";
                    }
                    noteLabel.setText(noteLabelText);
                    String listsLabelText = "Aggiungi a lista";
                    if (isLists) {
                        listsLabelText = "Gestisci lista";
                    }
                    listsLabel.setText(listsLabelText);
                    notesAction.setClickable(true);
                    notesAction.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The swipe layout closes before the sheet opens, so the row does not
                            // stay swiped open behind it.
                            swipeLayout.close(true, false);
                            // edit is false, so an existing note is shown in the viewer first, and
                            // a missing one opens the editor.
                            showNoteSheet(playerName, notes, false);
                        }
                    });
                    listsAction.setClickable(true);
                    listsAction.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            swipeLayout.close(true, false);
                            showAddToListSheet(playerName);
                        }
                    });
                } catch (Exception e) {

                }
            }

            /**
             * Returns every view that bind sets only in some cases to its default, because holders
             * are reused for other players; without this, a recycled row could keep another
             * player's listener, icons or skill area.
             */
            private void resetViews() {
                try {
                    layoutMain.setClickable(false);
                    layoutMain.setOnClickListener(null);
                    playerImage.setImageDrawable(null);
                    roleLabel.setText("");
                    roleLabel.setVisibility(View.INVISIBLE);
                    nameLabel.setText("");
                    teamImage.setImageDrawable(null);
                    teamLabel.setText("");
                    valueLabel.setText("");
                    valueLayout.setVisibility(View.INVISIBLE);
                    lockedValueView.setVisibility(View.INVISIBLE);
                    lockedValueView.setClickable(false);
                    lockedValueView.setOnClickListener(null);
                    notesIcon.setVisibility(View.GONE);
                    listIcon.setVisibility(View.GONE);
                    lockedSkillsLayout.setVisibility(View.GONE);
                    lockedSkillsLayout.setClickable(false);
                    lockedSkillsLayout.setOnClickListener(null);
                    lockedSkill1Layout.setVisibility(View.GONE);
                    lockedSkill2Layout.setVisibility(View.GONE);
                    lockedSkillLabel.setText("");
                    lockedSkillLabel.setVisibility(View.GONE);
                    skillsView.setVisibility(View.GONE);
                    notesAction.setClickable(false);
                    notesAction.setOnClickListener(null);
                    listsAction.setClickable(false);
                    listsAction.setOnClickListener(null);
                } catch (Exception e) {

                }
            }

            /**
             * Binds one player row: name, role colours, images, team abbreviation, value or lock,
             * note and list icons, skills and click actions. A null or empty row leaves the holder
             * in its reset state.
             */
            public void bind(final ContentValues item, int index)
            {
                try {
                    resetViews();
                    if (item == null || item.size() == 0) {
                        return;
                    }
                    // The flag is read once per bind, so a row shows the flag as it was at its
                    // last rebind.
                    final boolean general = isAstaGuide;
                    final String playerName = item.getAsString("name");
                    final String notes = MyApplication.getGuideNotes(playerName);
                    nameLabel.setText(playerName.toUpperCase());
                    String role = item.getAsString("role");
                    roleLabel.setText(role);
                    // Roles other than A, C, D and P leave the role label hidden.
                    switch (role) {
                        case "A":
                            playerImage.setBorderColor(ContextCompat.getColor(GuidaNewActivity.this, R.color.attacker));
                            roleLabel.setBackgroundResource(R.drawable.guida_at_small_background);
                            roleLabel.setVisibility(View.VISIBLE);
                            break;
                        case "C":
                            playerImage.setBorderColor(ContextCompat.getColor(GuidaNewActivity.this, R.color.midfielder));
                            roleLabel.setBackgroundResource(R.drawable.guida_md_small_background);
                            roleLabel.setVisibility(View.VISIBLE);
                            break;
                        case "D":
                            playerImage.setBorderColor(ContextCompat.getColor(GuidaNewActivity.this, R.color.defender));
                            roleLabel.setBackgroundResource(R.drawable.guida_df_small_background);
                            roleLabel.setVisibility(View.VISIBLE);
                            break;
                        case "P":
                            playerImage.setBorderColor(ContextCompat.getColor(GuidaNewActivity.this, R.color.goalkeeper));
                            roleLabel.setBackgroundResource(R.drawable.guida_gk_small_background);
                            roleLabel.setVisibility(View.VISIBLE);
                            break;
                    }
                    MyApplication.loadPlayerImage(playerImage, playerName, item.getAsString("team"), true);
                    MyApplication.loadTeamLogo(teamImage, item.getAsString("team"));
                    // Shows the first three letters of the team, upper-cased; a team name shorter
                    // than three characters is shown whole.
                    teamLabel.setText(item.getAsString("team").substring(0, Math.min(3, item.getAsString("team").length())).toUpperCase());
                    // Without premium access the value sits behind a locked view that opens the
                    // premium prompt. INVISIBLE rather than GONE keeps the row layout the same
                    // size either way.
                    valueLayout.setVisibility(general ? View.VISIBLE : View.INVISIBLE);
                    lockedValueView.setVisibility(!general ? View.VISIBLE : View.INVISIBLE);
                    if (!general) {
                        lockedValueView.setClickable(true);
                        lockedValueView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                showMasterPackPromo();
                            }
                        });
                    }
                    // A player counts as listed only with a positive counter, so a counter that
                    // dropped to 0 hides the icon.
                    boolean isNotes = notes != null && !notes.isEmpty();
                    boolean isLists = false;
                    if (listCounters.containsKey(playerName)) {
                        Integer count = listCounters.get(playerName);
                        if (count != null && count > 0) {
                            isLists = true;
                        }
                    }
                    if (isNotes) {
                        notesIcon.setVisibility(View.VISIBLE);
                    } else {
                        notesIcon.setVisibility(View.GONE);
                    }
                    if (isLists) {
                        listIcon.setVisibility(View.VISIBLE);
                    } else {
                        listIcon.setVisibility(View.GONE);
                    }
                    // Value and skills are read from the player map by name; the filtered row came
                    // from the same map.
                    ContentValues p = playersByName.get(playerName);
                    if (p != null && p.size() > 0) {
                        valueLabel.setText(String.format("%d", p.getAsInteger("value")));
                        String s = p.getAsString("skills");
                        bindSkills(s, general);
                    }
                    layoutMain.setClickable(true);
                    layoutMain.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openPlayerScreen(item);
                        }
                    });
                    // The current note text is passed along so the note sheet can show it.
                    bindActions(isNotes, isLists, playerName, notes);
                } catch (Exception e) {

                }
            }
        }

        /**
         * Team row holder: logo, upper-cased name and a tap that opens the team screen.
         */
        public class TeamViewHolder extends RecyclerView.ViewHolder {
            private RelativeLayout layoutMain = null;
            private ImageView teamImage = null;
            private TextView teamName = null;

            public TeamViewHolder(View itemView)
            {
                super(itemView);
                layoutMain = (RelativeLayout) itemView.findViewById(R.id.layoutMain);
                teamImage = (ImageView) itemView.findViewById(R.id.teamImage);
                teamName = (TextView) itemView.findViewById(R.id.teamName);
            }

            /**
             * Clears the row and its listener before a recycled holder is bound again.
             */
            private void clearViews() {
                try {
                    teamImage.setImageDrawable(null);
                    teamName.setText("");
                    layoutMain.setClickable(false);
                    layoutMain.setOnClickListener(null);
                } catch (Exception e) {

                }
            }

            public void bind(final ContentValues item, final int index)
            {
                try {
                    clearViews();
                    if (item == null || item.size() == 0) {
                        return;
                    }
                    MyApplication.loadTeamLogo(teamImage, item.getAsString("name"));
                    teamName.setText(item.getAsString("name").toUpperCase());
                    layoutMain.setClickable(true);
                    layoutMain.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openTeamScreen(item);
                        }
                    });
                } catch (Exception e) {

                }
            }
        }

        /**
         * Header row above the players, titled after the selected role tab.
         */
        public class HeaderViewHolder extends RecyclerView.ViewHolder {
            private TextView titleText = null;

            public HeaderViewHolder(View itemView)
            {
                super(itemView);
                titleText = (TextView) itemView.findViewById(R.id.text_title);
            }

            private void clearTitle() {
                try {
                    titleText.setText("");
                } catch (Exception e) {

                }
            }

            public void bindTitle()
            {
                try {
                    clearTitle();
                    // Positions follow the role tab order: all, P, D, C, A.
                    if (roleTabs.getSelectedTabPosition() == 0) {
                        titleText.setText("tutti i giocatori".toUpperCase());
                    } else if (roleTabs.getSelectedTabPosition() == 1) {
                        titleText.setText("portieri".toUpperCase());
                    } else if (roleTabs.getSelectedTabPosition() == 2) {
                        titleText.setText("difensori".toUpperCase());
                    } else if (roleTabs.getSelectedTabPosition() == 3) {
                        titleText.setText("centrocampisti".toUpperCase());
                    } else if (roleTabs.getSelectedTabPosition() == 4) {
                        titleText.setText("attaccanti".toUpperCase());
                    }
                } catch (Exception e) {

                }
            }
        }

        /**
         * Maps an adapter position to a data row. Player rows are offset by one for the header,
         * e.g. position 1 gives visibleItems index 0; team rows map one to one. Empty lists give
         * null, which the holders treat as nothing to show.
         */
        private ContentValues getItemAt(int position) {
            try {
                if (getItemViewType(position) == viewTypePlayer) {
                    if (visibleItems == null || visibleItems.isEmpty()) {
                        return null;
                    }
                    return visibleItems.get(position - 1);
                }
                if (teamList == null || teamList.isEmpty()) {
                    return null;
                }
                return teamList.get(position);
            } catch (Exception e) {

            }
            return null;
        }

        /**
         * Players section: one header plus the filtered players, so 3 players give 4 rows and zero
         * players still give the header. Teams section: one row per team.
         */
        @Override
        public int getItemCount()
        {
            try {
                if (isPlayersTabSelected()) {
                    if (visibleItems == null)
                        return 0;
                    return visibleItems.size() + 1;
                } else {
                    if (teamList == null)
                        return 0;
                    return teamList.size();
                }
            } catch (Exception e) {

            }
            return 0;
        }

        @Override
        public int getItemViewType(int position)
        {
            // The teams section has a single view type.
            if (isPlayersTabSelected()) {
                if (position == 0) {
                    return viewTypeHeader;
                } else {
                    return viewTypePlayer;
                }
            }
            return viewTypeTeam;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            try {
                int viewType = getItemViewType(position);
                if (viewType == viewTypePlayer) {
                    PlayerViewHolder pHolder = (PlayerViewHolder) holder;
                    pHolder.bind(getItemAt(position), position);
                } else if (viewType == viewTypeHeader) {
                    HeaderViewHolder hHolder = (HeaderViewHolder) holder;
                    hHolder.bindTitle();
                } else {
                    TeamViewHolder tHolder = (TeamViewHolder) holder;
                    tHolder.bind(getItemAt(position), position);
                }
            } catch (Exception e) {
                Log.e("dsds", e.getLocalizedMessage());
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            RecyclerView.ViewHolder holder = null;
            try {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                if (viewType == viewTypePlayer) {
                    View view = inflater.inflate(R.layout.guida_new_player_item, parent, false);
                    holder = new PlayerViewHolder(view);
                } else if (viewType == viewTypeHeader) {
                    View view = inflater.inflate(R.layout.guida_new_player_header, parent, false);
                    holder = new HeaderViewHolder(view);
                } else {
                    View view = inflater.inflate(R.layout.guida_new_team_item, parent, false);
                    holder = new TeamViewHolder(view);
                }
            } catch (Exception e) {
                Log.e("dsds", e.getLocalizedMessage());
            }
            return holder;
        }

        /**
         * Ids equal positions, so an id marks a slot rather than a particular player or team.
         */
        @Override
        public long getItemId(int position)
        {
            return position;
        }
    }

    /**
     * visibleItems is created before anything can query the adapter, and local data is loaded
     * before the list, tabs and search are built. The loading dialog is then shown and the
     * download started; its success path reruns the filter, which fills the list and closes the
     * dialog.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guida_new);

        isAstaGuide = MyApplication.hasFeature("guida_asta_2025");
        visibleItems = new ArrayList<ContentValues>();
        loadLists();
        loadGuideData();
        setupRecycler();
        setupTabs();
        setupSearch();
        noPlayerText = (TextView) findViewById(R.id.noPlayerFound);
        noPlayerText.setVisibility(View.GONE);
        bottomSheet = (BottomSheetLayout) findViewById(R.id.bottomSheet);
        RelativeLayout buttonAdvancedTool = (RelativeLayout) findViewById(R.id.buttonAdvancedTool);
        buttonAdvancedTool.setClickable(true);
        buttonAdvancedTool.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                openAdvancedTool();
            }
        });

        // This dialog stays up until the download finishes or fails.
        loadingDialog = ProgressDialogs.show(this, "Guida all'asta", "Aggiornamento Guida in corso...", true, false);
        downloadGuideDb();

        // Receivers are registered last and removed again in onDestroy.
        registerReceivers();
        AnalyticsHelper.noop();
        AnalyticsHelper.logEvent("Guida");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Menu items open the goalkeeper grid, the lists screen or the filters dialog; any other
        // item goes to the base class.
        int id = item.getItemId();
        if (id == R.id.action_gk_grid) {
            openGoalkeepersGrid();
            return true;
        }
        if (id == R.id.add_list)
        {
            openListsScreen();
            return true;
        }
        if (id == R.id.ordinaPer)
        {
            showSortDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Replaces the filter settings with those from the dialog and refilters without a progress
     * dialog; a null result is ignored.
     */
    @Override
    public void onFiltersChanged(FilterDefaults defaults) {
        if (defaults == null) {
            return;
        }
        try {
            filters = defaults;
            applyFilters(false);
        } catch (Exception e) {

        }
    }

    @Override
    public void onDestroy()
    {
        try
        {
            // Receivers are removed before the base class tears the activity down.
            unregisterReceivers();
        } catch (Exception e) {

        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.guida_new, menu);
        return true;
    }

    /**
     * Unregistering first means a second call does not register the receiver twice; one receiver
     * handles both guideChanged and productPurchased.
     */
    protected void registerReceivers() {
        try {
            unregisterReceivers();
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
            IntentFilter filter = new IntentFilter("guideChanged");
            broadcastManager.registerReceiver(updateReceiver, filter);
            IntentFilter purchaseFilter = new IntentFilter("productPurchased");
            broadcastManager.registerReceiver(updateReceiver, purchaseFilter);
        } catch (Exception e) {

        }
    }

    protected void unregisterReceivers() {
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
        } catch (Exception e) {
        }
    }

    /**
     * On either broadcast the saved lists are reloaded and the filter is rerun on the UI thread,
     * so list icons and premium access follow changes made elsewhere.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // The action is checked again, ignoring case, although both filters already limit
                // delivery to these two actions.
                if(intent.getAction().equalsIgnoreCase("guideChanged") || intent.getAction().equalsIgnoreCase("productPurchased")) {
                    loadLists();
                    runOnUiThread(new Runnable() {
                        public void run()
                        {
                            try
                            {
                                // The lists are loaded again on the UI thread right before the
                                // refilter that rebinds the rows.
                                loadLists();
                                applyFilters(false);
                            } catch (Exception e) {

                            }
                        }
                    });
                }
            } catch (Exception e) {

            }
        }
    };

}
