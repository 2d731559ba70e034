/*
 * Shows a guide card for one player looked up by name: role, ratings drawn both as text and as
 * two-slice pie charts, set-piece flags, averages, skill badges and an article link. The player's
 * membership in user-made lists and a single free-text note are edited through bottom sheets; list
 * changes go to MyApplication.saveSharedLists and the note goes to default shared preferences. The
 * lineup index is filled from a cached scores response and then from the network, and the
 * networkLoaded flag stops a late cache answer from overwriting newer data. When one sheet must
 * open another after it closes, a dismissal listener is stored in the package-level
 * bottomSheetListener field and the sheet that gets opened removes it again.
 */
package com.torverex.fantamaster.guida;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cache.CacheManager;
import cache.CacheReadCallback;
import cache.CacheWriteCallback;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieEntry;
import com.makeramen.roundedimageview.RoundedImageView;
import com.torverex.fantamaster.AnalyticsHelper;
import com.torverex.fantamaster.ApiClient;
import com.torverex.fantamaster.DimensionUtils;
import com.torverex.fantamaster.FantaNewsNativeActivity;
import com.torverex.fantamaster.MyApplication;
import com.torverex.fantamaster.MyBaseActivity;
import com.torverex.fantamaster.ProgressDialogs;
import com.torverex.fantamaster.R;
import com.torverex.fantamaster.TeamRepository;
import com.torverex.fantamaster.newstats.NewStatsDetailActivity;

import app.guide.BadgeView;
import cz.msebera.android.httpclient.Header;
import com.loopj.android.http.JsonHttpResponseHandler;
import ui.sheet.BottomSheetHelper;
import ui.sheet.Option;
import toast.ToastUtils;
import dialogs.ConfirmDialog;
import dialogs.MessageDialog;
import com.flipboard.bottomsheet.OnSheetDismissedListener;

import de.hdodenhof.circleimageview.CircleImageView;

import me.grantland.widget.AutofitHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GuidaPlayerActivity extends MyBaseActivity {

    /**
     * Static, so it outlives this instance: a later launch without a "player" extra reuses the
     * last player shown in the same process. Only a null value here makes onCreate end the
     * activity.
     */
    private static String playerName;
    /**
     * Also static. onCreateOptionsMenu sets it from the "activity" extra and keeps the old value
     * when a later intent has no such extra, so the source of an earlier launch can still hide the
     * stats item.
     */
    private static String sourceActivity;
    /**
     * Row returned by TeamRepository.findPlayerByName. Its keys (role, fullrole, skills, value,
     * the ratings, the set-piece flags, article and others) feed most of the sections built in
     * onCreate and its helpers.
     */
    private ContentValues playerData;

    // Lists
    BottomSheetLayout bottomSheet;
    /**
     * Holds the dismissal listener registered by ReopenCreateListCallback or
     * ReopenNoteEditCallback. It is package-private so those classes can store it here, and
     * showCreateListDialog and showEditNoteDialog read it to unregister it before showing their
     * own sheet.
     */
    OnSheetDismissedListener bottomSheetListener;
    /**
     * Shows a text-input sheet whose confirmed text becomes a new list holding only this player.
     * The stored reopen listener is removed first; if it stayed registered on the layout it would
     * be called again when this sheet is dismissed.
     */
    final void showCreateListDialog(final String playerName) {
        BottomSheetHelper helper = new BottomSheetHelper(bottomSheet);
        if (bottomSheetListener != null) {
            bottomSheet.removeOnSheetDismissedListener(bottomSheetListener);
        }
        helper.showTextInputWithoutValue(this, "Crea una nuova lista", "Crea lista", "Annulla", new BottomSheetHelper.ClickCallback() {
            @Override
            public void onClick() {
                bottomSheet.dismissSheet();
            }
        }, new BottomSheetHelper.TextCallback() {
            @Override
            public void onClick(String s) {
                bottomSheet.dismissSheet();
                // Each list is a map with a random UUID string id, the typed name, a
                // Date.toString() creation stamp and a mutable set of player names.
                // showAddToListDialog and the adapter find lists by that id.
                Map<String, Object> newList = new HashMap<>();
                try {
                    newList.put("id", UUID.randomUUID().toString());
                    newList.put("name", s);
                    newList.put("created", new Date().toString());
                    Set<String> players = new HashSet<>();
                    players.add(playerName);
                    newList.put("players", players);
                    // The list and the counter change in memory before notifyDataSetChanged and
                    // saveLists, so the adapter and the saved data both include the new list. If
                    // any step throws, the empty catch below skips the rest, the save included.
                    lists.add(newList);
                    // A missing counter entry starts at 1 and an existing one goes up by one. For
                    // example, no entry becomes 1 and an entry of 2 becomes 3.
                    if (playerCounters.containsKey(playerName)) {
                        playerCounters.put(playerName, playerCounters.get(playerName) + 1);
                    }
                    else {
                        playerCounters.put(playerName, 1);
                    }
                    // The success message is shown before the adapter refresh and the save; it
                    // does not depend on whether they succeed.
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    new MessageDialog(GuidaPlayerActivity.this,
                            "Lista Creata\ncon successo",
                            R.drawable.offerta_successo)
                            .show(ft, "Alert");
                    listsAdapter.notifyDataSetChanged();
                    saveLists();
                }
                catch (Exception e) {
                }
            }
        });
    }

    /**
     * Writes the whole in-memory state each time: the lists under "lists" and the per-player
     * counts under "player_counters".
     */
    private void saveLists() {
        Map<String, Object> sharedLists = new HashMap<>();
        sharedLists.put("lists", lists);
        sharedLists.put("player_counters", playerCounters);
        MyApplication.saveSharedLists(sharedLists);
    }

    /**
     * Offers every list as an option, ticked when the player is already in it. With no lists at
     * all it goes straight to the create-list sheet instead. The "Crea nuova lista" button is
     * handled by ReopenCreateListCallback.
     */
    private void showAddToListDialog(final String playerName) {
        BottomSheetHelper helper = new BottomSheetHelper(bottomSheet);
        final ArrayList<Option> list = new ArrayList<>();
        for (Map<String, Object> map : lists) {
            // The option value is the list id, which is used on confirmation to find the list
            // again; the label is the list name.
            Set<String> players = (Set<String>) map.get("players");
            list.add(new Option((String) map.get("name"), (String) map.get("id"), players.contains(playerName)));
        }
        if (list.isEmpty()) {
            showCreateListDialog(playerName);
            return;
        }
        helper.showMultiSelection(this, "Aggiungi alle liste", "Crea nuova lista", list,
                new BottomSheetHelper.ClickCallback() {
                    @Override
                    public void onClick() {
                        bottomSheet.dismissSheet();
                    }
                },
                new BottomSheetHelper.SelectionCallback() {
                    @Override
                    public void onSelectionConfirmed(ArrayList<Option> options) {
                        // Only options that changed alter the data. Unticked and present removes
                        // the player, ticked and absent adds it, and any other case is left alone.
                        // Example: the player is in list A only; unticking A and ticking B removes
                        // the player from A (count 1 to 0) and adds it to B (count 0 to 1).
                        for (Option o : options) {
                            for (Map<String, Object> map : lists) {
                                if (((String) map.get("id")).equals(o.getValue())) {
                                    Set<String> players = (Set<String>) map.get("players");
                                    if (!o.isSelected() && players.contains(playerName)) {
                                        players.remove(playerName);
                                        // The counter is decremented only when an entry exists, so
                                        // a removal with no entry changes no count.
                                        if (playerCounters.containsKey(playerName)) {
                                            playerCounters.put(playerName, playerCounters.get(playerName) - 1);
                                        }
                                    }
                                    else if (o.isSelected() && !players.contains(playerName)) {
                                        players.add(playerName);
                                        if (playerCounters.containsKey(playerName)) {
                                            playerCounters.put(playerName, playerCounters.get(playerName) + 1);
                                        }
                                        else {
                                            playerCounters.put(playerName, 1);
                                        }
                                    }
                                }
                            }
                        }
                        // Rows are refreshed and data saved once, after all options have been
                        // processed, and only then does the sheet close.
                        listsAdapter.notifyDataSetChanged();
                        saveLists();
                        bottomSheet.dismissSheet();
                    }
                }, new ReopenCreateListCallback(this, playerName));
    }

    /**
     * With no stored note, an empty one, or edit set, this goes straight to the editor. Otherwise
     * it shows the note read-only. Its first callback offers deletion behind a confirm dialog, and
     * the second callback is a ReopenNoteEditCallback for editing.
     */
    private void showNoteOptions(String playerName, String note, boolean edit) {
        // Looked up again; this is the same layout view that onCreate stores in the field.
        bottomSheet = findViewById(R.id.bottomSheet);
        if (note == null || "".equalsIgnoreCase(note) || edit) {
            showEditNoteDialog(playerName, note);
        }
        else {
            BottomSheetHelper helper = new BottomSheetHelper(bottomSheet);
            helper.showGuideText(this, "Nota", note, new BottomSheetHelper.ClickCallback() {
                @Override
                public void onClick() {
                    bottomSheet.dismissSheet();
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    new ConfirmDialog(GuidaPlayerActivity.this,
                            "Sei sicuro di voler\neliminare la nota?",
                            "Annulla",
                            "Conferma",
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                }
                            },
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                                    new MessageDialog(GuidaPlayerActivity.this,
                                            "Nota eliminata\ncon successo",
                                            R.drawable.offerta_successo)
                                            .show(ft, "Alert");
                                    // Deleting stores an empty string under the player's
                                    // "guida_notes_" key instead of removing the key. The note
                                    // button then goes back to "Scrivi Nota" with no icon, which
                                    // matches what the editor shows for empty text.
                                    PreferenceManager.getDefaultSharedPreferences(GuidaPlayerActivity.this).edit().putString("guida_notes_" + playerName, "").apply();
                                    ((Button)findViewById(R.id.noteButton)).setText("Scrivi Nota");
                                    ((Button)findViewById(R.id.noteButton)).setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
                                }
                            }).show(ft, "fma");
                }
            }, new ReopenNoteEditCallback(this, playerName, note));
        }
    }

    /**
     * Package-private so EditNoteSheetListener can call it. It first unregisters the stored
     * listener, so the EditNoteSheetListener that may have called it is not run again when this
     * editor is dismissed.
     */
    final void showEditNoteDialog(final String playerName, String note) {
        bottomSheet = findViewById(R.id.bottomSheet);
        if (bottomSheetListener != null) {
            bottomSheet.removeOnSheetDismissedListener(bottomSheetListener);
        }
        BottomSheetHelper helper = new BottomSheetHelper(bottomSheet);
        helper.showNote(this, "Modifica Nota", note, new BottomSheetHelper.ClickCallback() {
            @Override
            public void onClick() {
                bottomSheet.dismissSheet();
            }
        }, new BottomSheetHelper.TextCallback() {
            @Override
            public void onClick(String s) {
                bottomSheet.dismissSheet();
                // Confirmation closes the sheet and shows the success message before anything is
                // saved.
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                new MessageDialog(GuidaPlayerActivity.this,
                        "Nota modificata\ncon successo",
                        R.drawable.offerta_successo)
                        .show(ft, "Alert");
                // Saves the text as typed, empty text included. The button then shows "1 Nota"
                // with the notes icon, or "Scrivi Nota" with no icon when the text is empty.
                // setCompoundDrawablePadding takes pixels, so the gap is 8 px.
                PreferenceManager.getDefaultSharedPreferences(GuidaPlayerActivity.this).edit().putString("guida_notes_" + playerName, s).apply();
                ((Button)findViewById(R.id.noteButton)).setText(s.equals("") ? "Scrivi Nota" : "1 Nota");
                ((Button)findViewById(R.id.noteButton))
                        .setCompoundDrawablesWithIntrinsicBounds(s.equals("") ? 0 : R.drawable.mini_notes, 0, 0, 0);
                ((Button)findViewById(R.id.noteButton)).setCompoundDrawablePadding(8);
            }
        });
    }

    /**
     * Hides the insights button when the player has no article. Otherwise it wires a click handler
     * only when the URL has the expected article host and a path that is not empty and not "/". A
     * URL that fails this check leaves the button visible with no click listener.
     */
    private void setupInsightsButton() {
        Button insightsButton = (Button)findViewById(R.id.insights);
        insightsButton.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        final String article = playerData.getAsString("article");
        if (article == null) {
            insightsButton.setVisibility(View.GONE);
        }
        else {
            // Uri.parse does no validation, so the host and path are checked explicitly. For
            // example, a URL with no host or with path "/" returns here.
            Uri uri = Uri.parse(article);
            if (uri == null || uri.getHost() == null || !uri.getHost().equalsIgnoreCase("www.articles.example")
                    || uri.getPath() == null || uri.getPath().isEmpty() || uri.getPath().equalsIgnoreCase("/")) {
                return;
            }
            // Only the path is sent to ApiClient.getNewsPostBySlug; the full article URL is kept
            // for the fallback and for the contentUrl extra.
            final String articlePath = uri.getPath();
            insightsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The progress dialog stays open until one of the response handlers below
                    // dismisses it.
                    final Dialog dialog = ProgressDialogs.show(GuidaPlayerActivity.this, "NEWS", "Caricamento in corso...", true, false);
                    ApiClient.getNewsPostBySlug(articlePath, new JsonHttpResponseHandler() {
                        // JsonHttpResponseHandler calls a different onFailure overload depending
                        // on whether the error body parsed as a JSON object, as a JSON array or
                        // not at all. All three overloads here show the same toast.
                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject response) {
                            // Skips all UI work when the activity was destroyed while the request
                            // was in flight.
                            if (isDestroyed()) return;
                            dialog.dismiss();
                            ToastUtils.error(GuidaPlayerActivity.this,
                                    "Errore durante il caricamento dell'articolo")
                                    .show();
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                            if (isDestroyed()) return;
                            dialog.dismiss();
                            try {
                                // A non-empty array opens FantaNewsNativeActivity, with a url
                                // built from the first post's id and the original link as
                                // contentUrl. An empty array opens the link with an external
                                // ACTION_VIEW intent instead.
                                if (response.length() > 0) {
                                    JSONObject postJson = response.getJSONObject(0);
                                    Intent i = new Intent(GuidaPlayerActivity.this, FantaNewsNativeActivity.class);
                                    i.putExtra("url", ApiClient.getNewsPostUrl(postJson.getInt("id")));
                                    i.putExtra("contentUrl", article);
                                    startActivity(i);
                                }
                                else {
                                    Intent i = new Intent(Intent.ACTION_VIEW,
                                            Uri.parse(article));
                                    startActivity(i);
                                }
                            }
                            catch (Exception e) {
                                ToastUtils.error(GuidaPlayerActivity.this,
                                        "Errore durante il caricamento dell'articolo")
                                        .show();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable error, JSONArray response) {
                            if (isDestroyed()) return;
                            dialog.dismiss();
                            ToastUtils.error(GuidaPlayerActivity.this,
                                    "Errore durante il caricamento dell'articolo")
                                    .show();
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String response, Throwable error) {
                            if (isDestroyed()) return;
                            dialog.dismiss();
                            ToastUtils.error(GuidaPlayerActivity.this,
                                    "Errore durante il caricamento dell'articolo")
                                    .show();
                        }
                    });
                    // Logged on every click, before the request finishes and whatever its result.
                    AnalyticsHelper.logEvent("GuidaPlayerArticleClick");
                }
            });
        }
    }

    /**
     * Lays out badges two per row, each row a horizontal container 35 dp high. The first row
     * starts with the value badge, and skills from the comma-separated "skills" field fill the
     * slots in order. Example: "a,b,c" gives rows [value, a] and [b, c]; "a,b" gives [value, a]
     * and [b].
     */
    private void setupSkills() {
        ViewGroup linear = findViewById(R.id.skillsLinear);
        LinearLayout skillContainer = new LinearLayout(this);
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DimensionUtils.dpToPx(35));
        skillContainer.setOrientation(LinearLayout.HORIZONTAL);
        skillContainer.setLayoutParams(linearParams);
        skillContainer.setGravity(Gravity.CENTER);
        skillContainer.addView(new BadgeView(this, "APPETIBILITÀ", playerData.getAsString("value")));
        // Without a skills entry, the else branch adds only the value-badge row.
        if (playerData.get("skills") != null) {
            String skills = playerData.getAsString("skills");
            if (skills != null) {
                // split keeps the text between commas unchanged, so spaces next to commas stay in
                // the labels. An empty string splits into one empty item, which gives one empty
                // badge.
                List<String> skillList = Arrays.asList(skills.split(","));
                for (int i = 0; i < skillList.size(); i++) {
                    String skill = skillList.get(i);
                    // Even indexes complete the current row and attach it. At i = 0 that is the
                    // value row; later it is the row opened at i - 1.
                    if (i % 2 == 0) {
                        // Even
                        skillContainer.addView(new BadgeView(this, skill));
                        linear.addView(skillContainer);
                    }
                    else {
                        // Odd
                        skillContainer = new LinearLayout(this);
                        skillContainer.addView(new BadgeView(this, skill));
                        linearParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DimensionUtils.dpToPx(35));
                        skillContainer.setOrientation(LinearLayout.HORIZONTAL);
                        skillContainer.setLayoutParams(linearParams);
                        skillContainer.setGravity(Gravity.CENTER);
                        if (i == skillList.size() - 1) {
                            linear.addView(skillContainer);
                        }
                    }
                }
            }
        }
        else {
            linear.addView(skillContainer);
        }
    }

    // Lists
    private List<Map<String, Object>> lists;
    /**
     * Maps a player name to the number of lists holding it. It moves together with every add or
     * remove on a list's players set, next to lists, whose maps carry id, name, created and
     * players.
     */
    private Map<String, Integer> playerCounters;
    /**
     * Created in setupListsView and notified after each list change.
     */
    private ListsAdapter listsAdapter;

    /**
     * Takes the lists and counters from MyApplication.getSharedLists and then builds the
     * RecyclerView. lists must be set before the adapter is first asked for its item count.
     */
    private void loadListsData() {
        Map<String, Object> sharedLists = MyApplication.getSharedLists();
        lists = (List<Map<String, Object>>) sharedLists.get("lists");
        playerCounters = (Map<String, Integer>) sharedLists.get("counter");

        setupListsView();
    }

    /**
     * Vertical list whose rows come from ListsAdapter, which shows only the lists holding this
     * player.
     */
    private void setupListsView() {
        RecyclerView listsRecycler = (RecyclerView)findViewById(R.id.listsRecycler);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        listsRecycler.setLayoutManager(layoutManager);
        listsAdapter = new ListsAdapter();
        listsRecycler.setAdapter(listsAdapter);
    }

    /**
     * Finds this player's entry by case-insensitive name and shows its index, coloured by value: 5
     * emerald, 4 light green, 3 dark yellow, 2 light red, 1 red. Any other value found keeps the
     * view's current colour. With no match the index falls back to "1" in red.
     */
    private void updatePlayerIndex(JSONArray players) {
        int index = -1;
        for (int i = 0; i < players.length(); i++) {
            try {
                JSONObject playerJson = players.getJSONObject(i);
                String player = playerJson.getString("player");
                if (player.equalsIgnoreCase(playerName)) {
                    index = playerJson.getInt("index");
                    break;
                }
            } catch (JSONException ignored) {
            }
        }
        TextView indexTextView = findViewById(R.id.playerLineupIndex);
        if (index >= 0) {
            indexTextView.setText(String.format("%d", index));
            switch (index) {
                case 5:
                    indexTextView.setTextColor(ContextCompat.getColor(this, R.color.emeraldgreen));
                    break;
                case 4:
                    indexTextView.setTextColor(ContextCompat.getColor(this, android.R.color.holo_green_light));
                    break;
                case 3:
                    indexTextView.setTextColor(ContextCompat.getColor(this, R.color.darkyellow));
                    break;
                case 2:
                    indexTextView.setTextColor(ContextCompat.getColor(this, R.color.lightred));
                    break;
                case 1:
                    indexTextView.setTextColor(ContextCompat.getColor(this, R.color.red));
                    break;
            }
        }
        else {
            indexTextView.setText("1");
            indexTextView.setTextColor(ContextCompat.getColor(this, R.color.red));
        }
    }

    /**
     * One row per list holding the player, plus a last "Aggiungi a lista" row that opens the
     * add-to-list sheet. getItemCount rebuilds mEntries on each call and onBindViewHolder reads
     * that snapshot. Example: the player is in 2 of 3 lists, so the count is 3; positions 0 and 1
     * show list names and position 2 is the add row.
     */
    private class ListsAdapter extends RecyclerView.Adapter<ListsAdapter.ListViewHolder> {

        /**
         * Caches the row's views and sets their fonts once for each created row.
         */
        public class ListViewHolder extends RecyclerView.ViewHolder {
            public ViewGroup container;
            public TextView nameText;
            public Button removeButton;
            public LinearLayout listLayout;

            public ListViewHolder(View view) {
                super(view);
                container = (ViewGroup)view;
                nameText = view.findViewById(R.id.listName);
                removeButton = view.findViewById(R.id.removeButton);
                listLayout = view.findViewById(R.id.listLinear);
                nameText.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                removeButton.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
            }
        }

        /**
         * Lists holding the player, as filtered during the last getItemCount call.
         */
        ArrayList<Map<String, Object>> mEntries;

        public ListsAdapter() {
            mEntries = new ArrayList<>();
        }

        @Override
        public int getItemViewType(int position) {
            // A single view type is used; onBindViewHolder tells the add row apart by its
            // position.
            return 0;
        }

        @Override
        public ListViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.guida_list_row, viewGroup, false);
            return new ListViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(ListViewHolder holder, int position) {
            // A position equal to the entry count is the extra last row.
            if (mEntries.size() == position) {
                holder.nameText.setText("Aggiungi a lista");
                holder.nameText.setTextColor(ContextCompat.getColor(GuidaPlayerActivity.this, R.color.lightblue));
                holder.removeButton.setVisibility(View.GONE);
                holder.listLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showAddToListDialog(playerName);
                    }
                });
            }
            else {
                final Map<String, Object> item = mEntries.get(position);
                holder.nameText.setText((String) item.get("name"));
                holder.nameText.setTextColor(ContextCompat.getColor(GuidaPlayerActivity.this, R.color.colorPrimary));
                holder.removeButton.setVisibility(View.VISIBLE);
                // Removes the player from the list with this row's id, decrements the counter if
                // an entry exists, refreshes and saves. The row then disappears because the next
                // getItemCount no longer includes that list.
                holder.removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Stops at the first list whose id matches.
                        for (Map<String, Object> map : lists) {
                            if (!map.get("id").equals(item.get("id"))) {
                                continue;
                            }
                            Set<String> players = (Set<String>) map.get("players");
                            players.remove(playerName);
                            if (playerCounters.containsKey(playerName)) {
                                playerCounters.put(playerName, playerCounters.get(playerName) - 1);
                            }
                            listsAdapter.notifyDataSetChanged();
                            break;
                        }
                        // Saves even when no list matched the id.
                        saveLists();
                    }
                });
            }
        }

        /**
         * RecyclerView calls this whenever it needs the size, so rebuilding here keeps mEntries in
         * step with lists after each notifyDataSetChanged.
         */
        @Override
        public int getItemCount() {
            // Filter lists for player
            this.mEntries = new ArrayList<>();
            for (Map<String, Object> map : lists) {
                Set<String> players = (Set<String>) map.get("players");
                if (players.contains(playerName)) {
                    mEntries.add(map);
                }
            }
            // The extra one is the trailing add row, so the count is never below 1.
            return mEntries.size() + 1;
        }
    }

    /**
     * Draws a ring with hole radius 75 split into two slices, value and maxValue - value, with no
     * labels, legend or touch. Example: value 3 with maxValue 5 colours 60% of the ring in the
     * given colour and 40% in blue-grey.
     */
    private void setupPieChart(PieChart chart, int value, int maxValue, int color) {
        chart.setDescription(null);
        chart.setContentDescription("");
        chart.setNoDataText("");
        chart.setTransparentCircleRadius(0);
        chart.setHoleRadius(75);
        chart.getLegend().setEnabled(false);
        chart.setUsePercentValues(true);
        chart.setDrawEntryLabels(false);

        List<PieEntry> entries = new ArrayList<>();
        entries.add(new PieEntry(value, "Value"));
        entries.add(new PieEntry(maxValue - value, "Value"));

        PieDataSet dataSet = new PieDataSet(entries, "Dataset");
        dataSet.setDrawValues(false);
        dataSet.setColors(ContextCompat.getColor(GuidaPlayerActivity.this, color),
                ContextCompat.getColor(GuidaPlayerActivity.this, R.color.bluegrey));
        PieData data = new PieData(dataSet);
        chart.setData(data);
        chart.setTouchEnabled(false);
        chart.invalidate();
    }

    /**
     * Per-player stats keyed by player name. When it is null or empty, onCreateOptionsMenu hides
     * the stats item.
     */
    private Map<String, ContentValues> playersScores;
    /**
     * Set only after a network response has parsed, and false for each new instance. If the
     * network reply fails to parse, a later cache answer is still applied.
     */
    private boolean networkLoaded;

    /**
     * Resolves the player name from the intent extra or, failing that, from the static value left
     * by an earlier launch. It then loads the player's row and ends the activity if either is
     * missing, then fills each section. The later steps read playerData directly, which is why the
     * checks return early.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guida_player);

        bottomSheet = findViewById(R.id.bottomSheet);

        String playerExtra = getIntent().getStringExtra("player");
        // The static name is overwritten only when the extra is present.
        if (playerExtra != null) playerName = playerExtra;

        if (playerName == null) {
            finish();
            return;
        }

        playerData = TeamRepository.findPlayerByName(playerName);
        if (playerData == null) {
            // Uses the application context because the activity finishes right after.
            ToastUtils.error(MyApplication.appContext, "Errore durante il recupero delle informazioni. Contattare il supporto", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        setTitle(playerName);
        ((TextView)findViewById(R.id.header1)).setTypeface(MyApplication.getTypeface("AkrobatBold"));
        ((TextView)findViewById(R.id.header2)).setTypeface(MyApplication.getTypeface("AkrobatBold"));
        ((TextView)findViewById(R.id.header3)).setTypeface(MyApplication.getTypeface("AkrobatBold"));
        ((TextView)findViewById(R.id.header4)).setTypeface(MyApplication.getTypeface("AkrobatBold"));

        ((TextView)findViewById(R.id.budget)).setTypeface(MyApplication.getTypeface("AkrobatBold"));
        ((TextView)findViewById(R.id.noteButton)).setTypeface(MyApplication.getTypeface("AkrobatBold"));
        ((TextView)findViewById(R.id.listButton)).setTypeface(MyApplication.getTypeface("AkrobatExtraBold"));

        TextView nameTextView = (TextView)findViewById(R.id.playerName);
        RoundedImageView teamImageView = (RoundedImageView)findViewById(R.id.teamImage);
        CircleImageView playerImageView = (CircleImageView)findViewById(R.id.playerImage);
        TextView playerRole = (TextView)findViewById(R.id.playerRole);
        TextView playerFullRole = (TextView)findViewById(R.id.playerFullRole);
        TextView playerFullRole2 = (TextView)findViewById(R.id.playerFullRole2);
        TextView playerLabelTextView = (TextView)findViewById(R.id.playerLabel);

        nameTextView.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        playerRole.setTypeface(MyApplication.getTypeface("AkrobatExtraBold"));
        playerFullRole.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        playerFullRole2.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        playerLabelTextView.setTypeface(MyApplication.getTypeface("AkrobatBold"));

        nameTextView.setText(playerName);
        MyApplication.loadPlayerImage(playerImageView, playerName, playerData.getAsString("team"), true);
        String role = playerData.getAsString("role");
        playerRole.setText(role);
        // The role letter picks the border colour for both images and the role badge background.
        // Any other letter leaves the layout defaults.
        switch (role) {
            case "A":
                playerImageView.setBorderColor(ContextCompat.getColor(this, R.color.attacker));
                teamImageView.setBorderColor(ContextCompat.getColor(this, R.color.attacker));
                playerRole.setBackgroundResource(R.drawable.at_small_background);
                break;
            case "C":
                playerImageView.setBorderColor(ContextCompat.getColor(this, R.color.midfielder));
                teamImageView.setBorderColor(ContextCompat.getColor(this, R.color.midfielder));
                playerRole.setBackgroundResource(R.drawable.md_small_background);
                break;
            case "D":
                playerImageView.setBorderColor(ContextCompat.getColor(this, R.color.defender));
                teamImageView.setBorderColor(ContextCompat.getColor(this, R.color.defender));
                playerRole.setBackgroundResource(R.drawable.df_small_background);
                break;
            case "P":
                playerImageView.setBorderColor(ContextCompat.getColor(this, R.color.goalkeeper));
                teamImageView.setBorderColor(ContextCompat.getColor(this, R.color.goalkeeper));
                playerRole.setBackgroundResource(R.drawable.gk_small_background);
                break;
        }

        String fullRole = playerData.getAsString("fullrole");
        // Splits on '-' or ','. For example, "DC-TS" gives two labels, and "P" gives one label and
        // hides the second view. Codes are trimmed before matching, so "DC, TS" gives the same
        // result. At most two are shown, and an unknown code leaves that view's text unchanged.
        String[] roles = fullRole.split("[-,]");

        TextView[] playerFullRoles = { playerFullRole, playerFullRole2 };
        if (roles.length < 2) {
            playerFullRole2.setVisibility(View.GONE);
        }

        for (int i = 0; i < Math.min(2, roles.length); i++) {
            // The size is set on each shown label before AutofitHelper wraps it, and the helper
            // then resizes the text to fit the view.
            playerFullRoles[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            switch (roles[i].trim()) {
                case "P":
                    playerFullRoles[i].setText("Portiere");
                    break;
                case "DC":
                    playerFullRoles[i].setText("Difensore Centrale");
                    break;
                case "TS":
                    playerFullRoles[i].setText("Terzino Sinistro");
                    break;
                case "TD":
                    playerFullRoles[i].setText("Terzino Destro");
                    break;
                case "AD":
                    playerFullRoles[i].setText("Attaccante destro");
                    break;
                case "CC":
                    playerFullRoles[i].setText("Centrocampista Centrale");
                    break;
                case "PC":
                    playerFullRoles[i].setText("Punta centrale");
                    break;
                case "REG":
                    playerFullRoles[i].setText("Regista");
                    break;
                case "MEZ":
                    playerFullRoles[i].setText("Mezzala");
                    break;
                case "MED":
                    playerFullRoles[i].setText("Mediano");
                    break;
                case "ALD":
                    playerFullRoles[i].setText("Ala destra");
                    break;
                case "ALS":
                    playerFullRoles[i].setText("Ala sinistra");
                    break;
                case "AS":
                    playerFullRoles[i].setText("Attaccante sinistro");
                    break;
                case "TC":
                    playerFullRoles[i].setText("Trequartista");
                    break;
                case "MP":
                    playerFullRoles[i].setText("Mezzapunta");
                    break;
            }
            AutofitHelper.create(playerFullRoles[i]);
        }

        TextView playerLineupIndex = findViewById(R.id.playerLineupIndex);
        playerLineupIndex.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        TextView playerLineupIndexLabel = findViewById(R.id.playerLineupIndexLabel);
        playerLineupIndexLabel.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
        TextView playerValueLabel = findViewById(R.id.playerValueLabel);
        playerValueLabel.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
        TextView fantamediaLabel = findViewById(R.id.fantamediaLabel);
        fantamediaLabel.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
        TextView mediaLabel = findViewById(R.id.mediaLabel);
        mediaLabel.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));

        playerLabelTextView.setText(playerData.getAsString("label"));
        MyApplication.loadTeamLogo(teamImageView, playerData.getAsString("team"));

        TextView playerDescription = (TextView)findViewById(R.id.playerDescription);
        TextView playerSuggestedValue = (TextView)findViewById(R.id.playerSuggestedValue);
        playerDescription.setTypeface(MyApplication.getTypeface("AkrobatRegular"));
        playerSuggestedValue.setTypeface(MyApplication.getTypeface("AkrobatBold"));

        playerDescription.setText(playerData.getAsString("desc"));
        // getAsInteger returns null for a missing key, which string concatenation prints as
        // "null".
        playerSuggestedValue.setText("Prezzo suggerito: " + playerData.getAsInteger("budget"));

        ((TextView)findViewById(R.id.playerPenaltiesLabel)).setTypeface(MyApplication.getTypeface("AkrobatBold"));
        ((TextView)findViewById(R.id.playerKicksLabel)).setTypeface(MyApplication.getTypeface("AkrobatBold"));
        ((TextView)findViewById(R.id.playerCornersLabel)).setTypeface(MyApplication.getTypeface("AkrobatBold"));

        CircleImageView playerPenalties = (CircleImageView)findViewById(R.id.playerPenalties);
        CircleImageView playerKicks = (CircleImageView)findViewById(R.id.playerKicks);
        CircleImageView playerCorners = (CircleImageView)findViewById(R.id.playerCorners);
        // Each set-piece flag gives a green check when it is "SI" in any case, and a red cross for
        // any other value.
        playerPenalties.setCircleBackgroundColorResource(playerData.getAsString("penalties").equalsIgnoreCase("SI") ? R.color.emeraldgreen : R.color.red);
        playerPenalties.setImageResource(playerData.getAsString("penalties").equalsIgnoreCase("SI") ? R.drawable.ic_done_white_48dp : R.drawable.ic_close_white_48dp);
        playerKicks.setCircleBackgroundColorResource(playerData.getAsString("kicks").equalsIgnoreCase("SI") ? R.color.emeraldgreen : R.color.red);
        playerKicks.setImageResource(playerData.getAsString("kicks").equalsIgnoreCase("SI") ? R.drawable.ic_done_white_48dp : R.drawable.ic_close_white_48dp);
        playerCorners.setCircleBackgroundColorResource(playerData.getAsString("corners").equalsIgnoreCase("SI") ? R.color.emeraldgreen : R.color.red);
        playerCorners.setImageResource(playerData.getAsString("corners").equalsIgnoreCase("SI") ? R.drawable.ic_done_white_48dp : R.drawable.ic_close_white_48dp);

        TextView playerMedia = (TextView)findViewById(R.id.playerMedia);
        TextView playerFantamedia = (TextView)findViewById(R.id.playerFantamedia);
        playerMedia.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        playerFantamedia.setTypeface(MyApplication.getTypeface("AkrobatBold"));

        // Stats are requested for this player only and then read back by name.
        playersScores = TeamRepository.getGazzettaPlayerStats(Arrays.asList(playerData));
        if (playersScores != null && playersScores.size() > 0) {
            ContentValues player = playersScores.get(playerName);
            // %.2f uses the default locale: 6.5 shows as 6.50, or as 6,50 where the decimal
            // separator is a comma.
            playerMedia.setText(String.format("%.2f", player.getAsFloat("markavg")));
            playerFantamedia.setText(String.format("%.2f", player.getAsFloat("fmarkavg")));
        }
        else {
            // "SV" replaces both averages when no stats came back.
            playerMedia.setText("SV");
            playerFantamedia.setText("SV");
        }

        TextView playerValue = (TextView)findViewById(R.id.playerValue);
        playerValue.setTypeface(MyApplication.getTypeface("AkrobatBold"));

        ContentValues playerRow = TeamRepository.getPlayerRowByName(playerName);
        if (playerRow != null && playerRow.size() > 0) {
            // The float is truncated, not rounded, so 12.7 shows as 12.
            playerValue.setText(String.valueOf(playerRow.getAsFloat("value").intValue()));
        }
        else {
            // "ND" is shown when the repository has no row for this name.
            playerValue.setText("ND");
        }

        TextView affidabilita = (TextView)findViewById(R.id.affidabilitaValue);
        TextView titolarita = (TextView)findViewById(R.id.titolaritaValue);
        TextView disciplina = (TextView)findViewById(R.id.disciplinaValue);
        TextView infortuni = (TextView)findViewById(R.id.infortuniValue);
        TextView goals = (TextView)findViewById(R.id.golValue);
        TextView assists = (TextView)findViewById(R.id.assistValue);
        TextView voti = (TextView)findViewById(R.id.votiValue);

        affidabilita.setTypeface(MyApplication.getTypeface("AkrobatExtraBold"));
        titolarita.setTypeface(MyApplication.getTypeface("AkrobatExtraBold"));
        disciplina.setTypeface(MyApplication.getTypeface("AkrobatExtraBold"));
        infortuni.setTypeface(MyApplication.getTypeface("AkrobatExtraBold"));
        goals.setTypeface(MyApplication.getTypeface("AkrobatExtraBold"));
        assists.setTypeface(MyApplication.getTypeface("AkrobatExtraBold"));
        voti.setTypeface(MyApplication.getTypeface("AkrobatExtraBold"));

        ((TextView)findViewById(R.id.affidabilitaLabel)).setTypeface(MyApplication.getTypeface("AkrobatBold"));
        ((TextView)findViewById(R.id.titolaritaLabel)).setTypeface(MyApplication.getTypeface("AkrobatBold"));
        ((TextView)findViewById(R.id.disciplinaLabel)).setTypeface(MyApplication.getTypeface("AkrobatBold"));
        ((TextView)findViewById(R.id.infortuniLabel)).setTypeface(MyApplication.getTypeface("AkrobatBold"));
        ((TextView)findViewById(R.id.golLabel)).setTypeface(MyApplication.getTypeface("AkrobatBold"));
        ((TextView)findViewById(R.id.assistLabel)).setTypeface(MyApplication.getTypeface("AkrobatBold"));
        ((TextView)findViewById(R.id.votiLabel)).setTypeface(MyApplication.getTypeface("AkrobatBold"));


        // These keys must all be present, because each getAsInteger result is unboxed into an int.
        int regular = playerData.getAsInteger("regular");
        int discipline = playerData.getAsInteger("discipline");
        int value = playerData.getAsInteger("value");
        int reliability = playerData.getAsInteger("reliability");
        int infortunio = playerData.getAsInteger("injuries");
        int gol = playerData.getAsInteger("goals");
        int assist = playerData.getAsInteger("assists");
        int voto = playerData.getAsInteger("marks");

        // Scores out of 5 (regular, goals, assists, marks) are shown as they are and turn green
        // from 4 up.
        titolarita.setText(regular + "/5");
        titolarita.setTextColor(ContextCompat.getColor(this, regular >= 4 ? R.color.emeraldgreen : R.color.red));
        // Discipline is inverted onto a 3-point scale with 0 mapped to 1: 1 gives 3/3, 2 gives
        // 2/3, 3 gives 1/3 and 0 gives 1/3. It is green only for 1 or 2.
        disciplina.setText((discipline == 0 ? 1 : 4 - discipline) + "/3");
        disciplina.setTextColor(ContextCompat.getColor(this, (discipline != 0 && discipline <= 2 ? R.color.emeraldgreen : R.color.red)));
        // Reliability and injuries are also shown as 4 minus the raw value, so 1 gives 3/3 and 3
        // gives 1/3. They are green when the raw value is 2 or less.
        affidabilita.setText((4 - reliability) + "/3");
        affidabilita.setTextColor(ContextCompat.getColor(this, reliability <= 2 ? R.color.emeraldgreen : R.color.red));
        infortuni.setText((4 - infortunio) + "/3");
        infortuni.setTextColor(ContextCompat.getColor(this, infortunio <= 2 ? R.color.emeraldgreen : R.color.red));
        goals.setText(gol + "/5");
        goals.setTextColor(ContextCompat.getColor(this, gol >= 4 ? R.color.emeraldgreen : R.color.red));
        assists.setText(assist + "/5");
        assists.setTextColor(ContextCompat.getColor(this, assist >= 4 ? R.color.emeraldgreen : R.color.red));
        voti.setText(voto + "/5");
        voti.setTextColor(ContextCompat.getColor(this, voto >= 4 ? R.color.emeraldgreen : R.color.red));


        PieChart titolaritaChart = (PieChart)findViewById(R.id.titolaritaChart);
        PieChart affidabilitaChart = (PieChart)findViewById(R.id.affidabilitaChart);
        PieChart disciplinaChart = (PieChart)findViewById(R.id.disciplinaChart);
        PieChart infortuniChart = (PieChart)findViewById(R.id.infortuniChart);
        PieChart golChart = (PieChart)findViewById(R.id.golChart);
        PieChart assistChart = (PieChart)findViewById(R.id.assistChart);
        PieChart votiChart = (PieChart)findViewById(R.id.votiChart);

        // Each chart uses the same number, maximum and colour as its text, so the ring and the
        // label agree.
        setupPieChart(titolaritaChart, regular, 5, regular >= 4 ? R.color.emeraldgreen : R.color.red);
        setupPieChart(disciplinaChart, (discipline == 0 ? 1 : 4 - discipline), 3, (discipline != 0 && discipline <= 2 ? R.color.emeraldgreen : R.color.red));
        setupPieChart(affidabilitaChart, 4 - reliability, 3, reliability <= 2 ? R.color.emeraldgreen : R.color.red);
        setupPieChart(infortuniChart, 4 - infortunio, 3, infortunio <= 2 ? R.color.emeraldgreen : R.color.red);
        setupPieChart(golChart, gol, 5, gol >= 4 ? R.color.emeraldgreen : R.color.red);
        setupPieChart(assistChart, assist, 5, assist >= 4 ? R.color.emeraldgreen : R.color.red);
        setupPieChart(votiChart, voto, 5, voto >= 4 ? R.color.emeraldgreen : R.color.red);

        // Cached scores fill the index quickly, then the network request refreshes it. Both are
        // async; a cache read answering after the network is ignored.
        try {
            // The cache is checked with contains before reading. Any exception from the cache
            // calls is caught here, so the network request below still runs.
            if (CacheManager.contains("players_scores")) {
                Log.d("PlayersScores", "Found cached players scores");
                CacheManager.getAsync("players_scores", String.class, new CacheReadCallback<String>() {
                    @Override
                    public void onSuccess(String data) {
                        // Network data has already been shown, so the older cached copy is
                        // dropped.
                        if (networkLoaded) {
                            return;
                        }
                        try {
                            JSONObject playersScoresResponse = new JSONObject(data);
                            updatePlayerIndex(playersScoresResponse.getJSONArray("players"));
                        }
                        catch (JSONException e) {
                            Log.e("PlayersScores", "Error parsing cache");
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        Log.e("PlayersScores", "Error access cache");
                    }
                });
            }
        }
        catch (Exception e) {
            Log.e("PlayersScores", "Error access cache");
        }

        // Runs whatever the cache did. Its failure handler is empty, so on error the index keeps
        // whatever the cache set, or the layout's own text.
        ApiClient.getPlayersScores(new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.d("PlayersScores", "Players scores " + statusCode);
                try {
                    updatePlayerIndex(response.getJSONArray("players"));
                    // The flag is set after the index is updated. The raw response is then cached
                    // as a string for the cache path above on a later onCreate.
                    networkLoaded = true;
                    CacheManager.putAsync("players_scores", response.toString(), new CacheWriteCallback() {
                        @Override
                        public void onSuccess() {
                            Log.d("PlayersScores", "Cached players scores");
                        }

                        @Override
                        public void onFailure(Exception e) {
                            Log.d("PlayersScores", "Failed caching players scores: " + e.getMessage());
                        }
                    });
                }
                catch (JSONException e) {
                    Log.e("PlayersScores", "Error parsing response");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject response) {
            }
        });

        AnalyticsHelper.noop();
        AnalyticsHelper.logEvent("GuidaPlayer");

        // Runs after the playerData checks; setupSkills and setupInsightsButton read playerData,
        // and the lists adapter filters by playerName.
        loadListsData();
        setupSkills();
        setupInsightsButton();

        // The button shows "1 Nota" with the notes icon when a non-empty note exists, and "Scrivi
        // Nota" with no icon otherwise, which is the same rule the editor applies after saving.
        String notes = MyApplication.getGuideNotes(playerName);
        ((Button)findViewById(R.id.noteButton)).setText(notes != null && !notes.equals("") ? "1 Nota" : "Scrivi Nota");
        ((Button)findViewById(R.id.noteButton))
                .setCompoundDrawablesWithIntrinsicBounds(notes == null || notes.equals("") ? 0 : R.drawable.mini_notes, 0, 0, 0);
        ((Button)findViewById(R.id.noteButton)).setCompoundDrawablePadding(8);
    }

    /**
     * Click handler that takes the clicked View. It passes edit as false, so an existing note is
     * shown read-only first.
     */
    public void onAddNote(View view) {
        String notes = MyApplication.getGuideNotes(playerName);
        showNoteOptions(playerName, notes, false);
    }

    /**
     * Click handler that opens the add-to-list sheet, which falls back to list creation when no
     * lists exist.
     */
    public void onAddToList(View view) {
        showAddToListDialog(playerName);
    }

    /**
     * Item 0 is the first item of R.menu.guida_player. It is hidden when playersScores is null or
     * empty. Otherwise it is hidden when the source, taken from the extra or kept from an earlier
     * launch, equals "player_profile" ignoring case.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.guida_player, menu);
        if (playersScores == null || playersScores.size() == 0) {
            menu.getItem(0).setVisible(false);
        }
        else {
            // Check if activity was player profile and hide button if it was
            String source = getIntent().getStringExtra("activity");
            if (source != null) {
                sourceActivity = source;
            }
            if (sourceActivity != null && sourceActivity.equalsIgnoreCase("player_profile")) {
                menu.getItem(0).setVisible(false);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        else if (id == R.id.action_stats) {
            // Opens the stats screen for the same player and marks "guida" as its source.
            Intent intent = new Intent(this, NewStatsDetailActivity.class);
            intent.putExtra("player", playerName);
            intent.putExtra("activity", "guida");
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * The info handlers map to legend ids: 1 malus, 2 minutes played, 3 yield, 4 injuries, 5
     * goals, 6 assists, 7 average mark.
     */
    public void infoGoal(View item) {
        showLegend(5);
    }

    public void infoAssist(View item) {
        showLegend(6);
    }

    public void infoInjuries(View item) {
        showLegend(4);
    }

    public void infoRegular(View item) {
        showLegend(2);
    }

    public void infoMedia(View item) {
        showLegend(7);
    }

    public void infoYield(View item) {
        showLegend(3);
    }

    public void infoMalus(View item) {
        showLegend(1);
    }

    /**
     * Builds a one-entry message for the id. An unknown id leaves it empty, so the dialog shows
     * only the title and the OK button.
     */
    public void showLegend(int id) {
        String message = "";
        switch (id) {
            case 5:
                message += "Gol: la capacita' del calciatore di andare in rete e fornire bonus da +3.\n";
                break;
            case 6:
                message += "Assist: la capacita' del calciatore di servire assist ai compagni e fornire bonus da +1.\n";
                break;
            case 2:
                message += "Minutaggio: la probabilità che il calciatore giochi titolare.\n";
                break;
            case 3:
                message += "Rendimento: una misura dell'indice di affidabilita' del calciatore, ovvero della sua capacita' di garantire un punteggio alla squadra.";
                break;
            case 1:
                message += "Malus: la correttezza del calciatore e la sua capacità di evitare cartellini, ovvero malus.\n";
                break;
            case 4:
                message += "Infortuni: la resistenza del calciatori agli infortuni.\n";
                break;
            case 7:
                message += "Media Voto: la previsione della media voto (bonus e malus esclusi) del calciatore durante l'intera stagione.";
                break;
        }
        final AlertDialog dialog = new AlertDialog.Builder(this).setTitle("LEGENDA")
                .setCancelable(true)
                .setPositiveButton("OK", null)
                .setMessage(message)
                .create();
        // Button colours are applied in onShow because AlertDialog returns its buttons only after
        // the dialog has been created and shown. The null checks cover the negative and neutral
        // buttons, which this dialog never sets.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {

                try {
                    Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                    Button neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                    if (positiveButton != null) {
                        positiveButton.setTextColor(Color.parseColor("#090c65"));
                    }
                    if (negativeButton != null) {
                        negativeButton.setTextColor(Color.parseColor("#FF0040"));
                    }
                    if (neutralButton != null) {
                        neutralButton.setTextColor(Color.parseColor("#090c65"));
                    }
                }
                catch (Exception e) {
                }

            }
        });
        dialog.show();

    }
}
