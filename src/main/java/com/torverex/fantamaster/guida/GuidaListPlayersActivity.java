/*
 * Shows the players of one saved list, chosen by the positionList intent extra, as rows with
 * averages, a rating, a note summary and a count of the lists holding each player. It lets the
 * user change a player's rating, note and list membership through bottom sheets on the shared
 * bottomSheet. Lists and per-player counters go through MyApplication, while ratings and notes are
 * written to the default SharedPreferences. When one sheet leads to another, a listener object
 * registers sheetDismissListener, and the show method that follows removes it first.
 */
package com.torverex.fantamaster.guida;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.iarcuschin.simpleratingbar.SimpleRatingBar;
import com.makeramen.roundedimageview.RoundedImageView;
import com.torverex.fantamaster.MyApplication;
import com.torverex.fantamaster.MyBaseActivity;
import com.torverex.fantamaster.R;
import com.torverex.fantamaster.TeamRepository;

import de.hdodenhof.circleimageview.CircleImageView;

import dialogs.ConfirmDialog;
import dialogs.MessageDialog;
import com.flipboard.bottomsheet.OnSheetDismissedListener;
import me.grantland.widget.AutofitHelper;
import ui.sheet.BottomSheetHelper;
import ui.sheet.Option;
import toast.ToastUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class GuidaListPlayersActivity extends MyBaseActivity {

    /**
     * Replaced by setupRecyclerView on every loadLists call, so notifyDataSetChanged after a
     * reload reaches the newly attached adapter.
     */
    private PlayerStatsAdapter adapter;
    /**
     * Each entry holds "id" (a random UUID string), "name", "created" and "players", a set of
     * player names; membership is changed in place through that set.
     */
    private List<Map<String, Object>> lists;
    private Map<String, Object> currentList;
    /**
     * Parallel to playerValues: index i holds the stats of the i-th inserted player, which the
     * adapter relies on when it reads both by the same position.
     */
    private List<ContentValues> statsValues;
    /**
     * Keyed by player name; only players with both a repository record and stats are present, so
     * its size is the row count.
     */
    private Map<String, ContentValues> playerValues;
    /**
     * Package-private so the hand-off listeners can register a reopener on it and dismiss it; show
     * methods reassign it from the layout, except showCreateListDialog, which relies on an earlier
     * assignment.
     */
    BottomSheetLayout bottomSheet;
    OnSheetDismissedListener sheetDismissListener;
    /**
     * Number of lists that contain each player name; incremented on each add, decremented on each
     * removal, and read by the row to print the list count.
     */
    private Map<String, Integer> playerCounters;
    private SimpleRatingBar ratingBar;

    /**
     * Writes the lists and counters under "lists" and "player_counters"; the selection handler
     * calls it before loadLists, which otherwise would replace the in-memory state with the stored
     * copy and drop the changes.
     */
    private void saveState() {
        Map<String, Object> saved = new HashMap<>();
        saved.put("lists", lists);
        saved.put("player_counters", playerCounters);
        MyApplication.saveSharedLists(saved);
    }

    /**
     * Package-private and final because CreateListSheetReopener calls it after the add-to-lists
     * sheet closes; the new list starts with only playerName, and the rows are redrawn so the
     * player's list count includes it.
     */
    final void showCreateListDialog(String playerName) {
        BottomSheetHelper helper = new BottomSheetHelper(bottomSheet);
        // sheetDismissListener is assigned only by the hand-off listeners. It stays set
        // afterwards, so it is passed to removeOnSheetDismissedListener before this sheet is shown.
        if (sheetDismissListener != null) {
            // Without this, closing the text input would fire the old reopener again and bring the
            // same sheet back.
            bottomSheet.removeOnSheetDismissedListener(sheetDismissListener);
        }
        helper.showTextInputWithoutValue(this, "Crea una nuova lista", "Crea lista", "Annulla", new BottomSheetHelper.ClickCallback() {
            @Override
            public void onClick() {
                bottomSheet.dismissSheet();
            }
        }, new BottomSheetHelper.TextCallback() {
            @Override
            public void onClick(String value) {
                // The sheet is dismissed before the list is built, so a failure below only shows a
                // toast and the input is not reopened.
                bottomSheet.dismissSheet();
                Map<String, Object> newList = new HashMap<>();
                try {
                    newList.put("id", UUID.randomUUID().toString());
                    newList.put("name", value);
                    newList.put("created", new Date().toString());
                    // A fresh set holding one name; the add-to-lists selection handler later adds
                    // and removes names in it.
                    Set<String> ids = new HashSet<>();
                    ids.add(playerName);
                    newList.put("players", ids);
                    lists.add(newList);

                    // Example: a player already in two lists has counter 2 and moves to 3; a
                    // player with no entry gets 1.
                    if (playerCounters.containsKey(playerName)) {
                        int v = playerCounters.get(playerName);
                        playerCounters.put(playerName, v + 1);
                    } else {
                        playerCounters.put(playerName, 1);
                    }

                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    MessageDialog messageDialog = new MessageDialog(GuidaListPlayersActivity.this, "Lista Creata\ncon successo", R.drawable.offerta_successo);
                    messageDialog.show(ft, "Alert");

                    // Saving and redrawing come last inside the try, so they run only if every
                    // step above succeeded.
                    saveState();
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    ToastUtils.normal(GuidaListPlayersActivity.this, "Impossibile creare la lista").show();
                }
            }
        });
    }

    /**
     * Options follow lists in order, each ticked when that list already holds playerName; the
     * extra button goes to CreateListSheetListener, which dismisses this sheet so
     * CreateListSheetReopener can open the create-list input.
     */
    private void showAddToListsSheet(final String playerName) {
        // Assigned here because showCreateListDialog and the hand-off listeners use the field
        // without looking it up.
        bottomSheet = findViewById(R.id.bottomSheet);
        BottomSheetHelper helper = new BottomSheetHelper(bottomSheet);
        ArrayList<Option> options = new ArrayList<>();
        for (Map<String, Object> map : lists) {
            String name = (String) map.get("name");
            String id = (String) map.get("id");
            Set<String> ids = (Set<String>) map.get("players");
            Option option = new Option(name, id, ids.contains(playerName));
            options.add(option);
        }
        // With no lists there is nothing to tick, so the create-list input opens directly.
        if (options.isEmpty()) {
            showCreateListDialog(playerName);
            return;
        }
        helper.showMultiSelection(this, "Aggiungi alle liste", "Crea nuova lista", options, new BottomSheetHelper.ClickCallback() {
            @Override
            public void onClick() {
                bottomSheet.dismissSheet();
            }
        }, new BottomSheetHelper.SelectionCallback() {
            @Override
            public void onSelectionConfirmed(ArrayList<Option> selection) {
                // Each returned option is matched to its list by id and only a change of state
                // acts: unticking a list that holds the player removes the name and decrements,
                // ticking one that lacks it adds and increments, others are left alone. Example: a
                // player in A and B (counter 2) who unticks A and ticks C ends at 2 again.
                for (Option opt : selection) {
                    for (Map<String, Object> map : lists) {
                        String id = (String) map.get("id");
                        if (id.equals(opt.getValue())) {
                            Set<String> ids = (Set<String>) map.get("players");
                            if (!opt.isSelected() && ids.contains(playerName)) {
                                ids.remove(playerName);
                                // Removal only decrements a counter that exists; a missing one
                                // stays missing.
                                if (playerCounters.containsKey(playerName)) {
                                    int v = playerCounters.get(playerName);
                                    playerCounters.put(playerName, v - 1);
                                }
                            } else if (opt.isSelected() && !ids.contains(playerName)) {
                                ids.add(playerName);
                                if (playerCounters.containsKey(playerName)) {
                                    int v = playerCounters.get(playerName);
                                    playerCounters.put(playerName, v + 1);
                                } else {
                                    playerCounters.put(playerName, 1);
                                }
                            }
                        }
                    }
                }
                // Saved first because loadLists replaces lists and playerCounters with
                // MyApplication's stored copy; loadPlayers then rebuilds the rows of the current
                // list, which may no longer hold this player.
                saveState();
                loadLists();
                loadPlayers();
                adapter.notifyDataSetChanged();
                bottomSheet.dismissSheet();

                // Empty when no player of the current list still resolves, for example after the
                // last one was unticked from it; the activity then returns RESULT_OK and closes.
                if (playerValues.isEmpty()) {
                    ToastUtils.normal(GuidaListPlayersActivity.this, "Lista rimasta senza giocatori").show();
                    Intent intent = new Intent();
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            }
        }, new CreateListSheetListener(this, playerName));
    }

    /**
     * Only a non-empty existing note opens the viewer; a null or empty note, or isNew, goes
     * straight to the editor. In the viewer the first callback starts deletion, and
     * NoteEditListener hands off to the editor with the same note. The row always passes isNew as
     * false.
     */
    private void showNoteDialog(final String playerName, final String note, final boolean isNew) {
        bottomSheet = findViewById(R.id.bottomSheet);
        if (note == null || "".equalsIgnoreCase(note) || isNew) {
            showEditNoteSheet(playerName, note);
        } else {
            BottomSheetHelper helper = new BottomSheetHelper(bottomSheet);
            helper.showGuideText(this, "Nota", note, new BottomSheetHelper.ClickCallback() {
                @Override
                public void onClick() {
                    bottomSheet.dismissSheet();

                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    // Takes the message, the two button labels, then two listeners; the first does
                    // nothing and the second deletes the note.
                    ConfirmDialog confirmDialog = new ConfirmDialog(GuidaListPlayersActivity.this,
                            "Sei sicuro di voler\n" +
                                    "eliminare la nota?", "Annulla",
                            "Conferma", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                            MessageDialog messageDialog = new MessageDialog(GuidaListPlayersActivity.this, "Nota eliminata\ncon successo", R.drawable.offerta_successo);
                            messageDialog.show(ft, "Alert");

                            // Deletion stores an empty string rather than removing the key;
                            // showNoteDialog and the row's note summary both treat an empty note
                            // as none.
                            PreferenceManager.getDefaultSharedPreferences(GuidaListPlayersActivity.this)
                                    .edit()
                                    .putString("guida_notes_" + playerName, "")
                                    .apply();
                            adapter.notifyDataSetChanged();
                        }
                    });
                    confirmDialog.show(ft, "fma");
                }
            }, new NoteEditListener(this, playerName, note));
        }
    }

    /**
     * Opens the rating layout prefilled with the row's current value; the first change saves it
     * and closes the sheet.
     */
    private void showRatingSheet(final String playerName, float initialRating) {
        bottomSheet = findViewById(R.id.bottomSheet);
        // Clears any reopener left by a hand-off, so closing this sheet does not reopen a note or
        // list sheet.
        if (sheetDismissListener != null) {
            bottomSheet.removeOnSheetDismissedListener(sheetDismissListener);
        }
        BottomSheetHelper helper = new BottomSheetHelper(bottomSheet);
        helper.showLayout(this, R.layout.bottom_sheet_rating, 200);
        Display mDisplay = getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        mDisplay.getRealMetrics(displayMetrics);
        ratingBar = bottomSheet.findViewById(R.id.rating);
        // Set before the listener is attached, so prefilling does not count as a change.
        ratingBar.setRating(initialRating);
        ratingBar.setOnRatingBarChangeListener(new SimpleRatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(SimpleRatingBar simpleRatingBar, float rating, boolean fromUser) {
                // fromUser is not checked, so any change after the listener is attached saves and
                // closes.
                bottomSheet.dismissSheet();

                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                MessageDialog messageDialog = new MessageDialog(GuidaListPlayersActivity.this, "Voto modificato\ncon successo", R.drawable.offerta_successo);
                messageDialog.show(ft, "Alert");

                // Stored as a whole number: 3.5 becomes 3 and 4.9 becomes 4.
                PreferenceManager.getDefaultSharedPreferences(GuidaListPlayersActivity.this)
                        .edit()
                        .putInt("guida_rating_" + playerName, (int) ratingBar.getRating())
                        .apply();
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Takes the stored map's "lists" and "counter" entries as the working state, then rebuilds the
     * RecyclerView with a new adapter. Both casts are unchecked, so the entries must have the
     * shapes the rest of the class uses.
     */
    private void loadLists() {
        Map<String, Object> saved = MyApplication.getSharedLists();
        lists = (List<Map<String, Object>>) saved.get("lists");
        playerCounters = (Map<String, Integer>) saved.get("counter");
        setupRecyclerView();
    }

    /**
     * A new adapter on each call; it reads playerValues and statsValues only when counting or
     * binding, so onCreate can attach it before loadPlayers fills them.
     */
    private void setupRecyclerView() {
        RecyclerView recyclerView = findViewById(R.id.recycler_lists);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        adapter = new PlayerStatsAdapter();
        recyclerView.setAdapter(adapter);
    }

    /**
     * Package-private and final because NoteSheetReopener calls it after the note viewer closes;
     * saving writes the text as typed, and an empty string later reads as no note.
     */
    final void showEditNoteSheet(final String playerName, String note) {
        bottomSheet = findViewById(R.id.bottomSheet);
        // Without this, the reopener would open this editor again each time it is dismissed.
        if (sheetDismissListener != null) {
            bottomSheet.removeOnSheetDismissedListener(sheetDismissListener);
        }
        BottomSheetHelper helper = new BottomSheetHelper(bottomSheet);
        helper.showNote(this, "Modifica Nota", note, new BottomSheetHelper.ClickCallback() {
            @Override
            public void onClick() {
                bottomSheet.dismissSheet();
            }
        }, new BottomSheetHelper.TextCallback() {
            @Override
            public void onClick(String value) {
                bottomSheet.dismissSheet();

                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                MessageDialog messageDialog = new MessageDialog(GuidaListPlayersActivity.this, "Nota modificata\ncon successo", R.drawable.offerta_successo);
                messageDialog.show(ft, "Alert");

                PreferenceManager.getDefaultSharedPreferences(GuidaListPlayersActivity.this)
                        .edit()
                        .putString("guida_notes_" + playerName, value)
                        .apply();
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * One row layout per player; position indexes both the insertion-ordered values of
     * playerValues and statsValues.
     */
    private class PlayerStatsAdapter extends RecyclerView.Adapter<PlayerStatsAdapter.PlayerStatsViewHolder> {

        public class PlayerStatsViewHolder extends RecyclerView.ViewHolder {
            public ViewGroup container;

            public PlayerStatsViewHolder(View v) {
                super(v);
                container = (ViewGroup) v;
            }
        }

        @Override
        public int getItemViewType(int position) {
            return super.getItemViewType(position);
        }

        public PlayerStatsAdapter() {
        }

        @Override
        public PlayerStatsAdapter.PlayerStatsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.guida_stats_cell, parent, false);
            return new PlayerStatsViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final PlayerStatsViewHolder holder, final int position) {

            final View root = holder.container;
            // Copies the values into a list on each bind to reach the entry at position;
            // LinkedHashMap insertion order keeps it matched to statsValues.
            final ContentValues player = new ArrayList<>(playerValues.values()).get(position);
            final String playerName = player.getAsString("name");
            // Captured at bind time; the note button passes this value, and notifyDataSetChanged
            // after an edit rebinds the row so it picks up the new one.
            final String note = MyApplication.getGuideNotes(playerName);

            TextView pRole = root.findViewById(R.id.playerRole);
            ImageView pTeam = root.findViewById(R.id.teamImage);
            TextView pTeamText = root.findViewById(R.id.teamLabel);
            CircleImageView pImage = root.findViewById(R.id.playerImage);
            TextView pName = root.findViewById(R.id.playerName);
            TextView pFantamedia = root.findViewById(R.id.playerFantamedia);
            TextView pMedia = root.findViewById(R.id.playerMedia);
            TextView listText = root.findViewById(R.id.listLabel);
            TextView voteText = root.findViewById(R.id.votoLabel);
            TextView noteText = root.findViewById(R.id.noteLabel);
            listText.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            voteText.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            noteText.setTypeface(MyApplication.getTypeface("AkrobatBold"));

            final SimpleRatingBar simpleRatingBar = root.findViewById(R.id.playerRating);

            pRole.setTypeface(MyApplication.getTypeface("AkrobatExtraBold"));
            pTeamText.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            pName.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            pMedia.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            pFantamedia.setTypeface(MyApplication.getTypeface("AkrobatBold"));

            TextView noteSummary = root.findViewById(R.id.note);
            TextView list = root.findViewById(R.id.list);
            TextView xtraLabel = root.findViewById(R.id.patability);
            TextView xtraText = root.findViewById(R.id.skillsText);
            TextView xtraValue = root.findViewById(R.id.patabilityValue);

            RoundedImageView voteButton = root.findViewById(R.id.voteBottom);
            voteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Starts the sheet from the rating the row shows, not a fresh read of the
                    // stored one.
                    showRatingSheet(playerName, simpleRatingBar.getRating());
                }
            });

            RoundedImageView noteButton = root.findViewById(R.id.noteBottom);
            noteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showNoteDialog(playerName, note, false);
                }
            });

            RoundedImageView listButton = root.findViewById(R.id.listBottom);
            listButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAddToListsSheet(playerName);
                }
            });

            noteSummary.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            list.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            xtraLabel.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            xtraText.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            xtraValue.setTypeface(MyApplication.getTypeface("AkrobatBold"));

            xtraLabel.setText("APPETIBILITÀ");
            xtraValue.setText("" + player.getAsInteger("value"));

            // Comma-separated skills: "X,Y,Z" gives "  ・  X  ・  2 SKILLS", a single skill gives
            // only its name, and "," splits to no elements, leaving just the separator.
            String playerSkills = player.getAsString("skills");
            if (playerSkills != null) {
                List<String> skillNames = Arrays.asList(playerSkills.split(","));
                String text = skillNames.size() > 0 ? "  ・  " + skillNames.get(0) : "  ・  ";
                if (skillNames.size() > 1) {
                    text += "  ・  " + (skillNames.size() - 1) + " SKILLS";
                }
                xtraText.setText(text);
            } else {
                xtraText.setText("");
            }

            if (note != null && !note.isEmpty()) {
                noteSummary.setText("  ・  1 NOTA");
            } else {
                noteSummary.setText("");
            }

            // Counter 1 prints "  ・   IN  LISTA" and 3 prints "  ・   IN 3 LISTE"; a zero, negative
            // or missing counter clears the text.
            if (playerCounters.containsKey(playerName)) {
                int lists = playerCounters.get(playerName);
                if (lists > 0) {
                    list.setText("  ・   IN " + (lists == 1 ? " LISTA" : lists + " LISTE"));
                } else {
                    list.setText("");
                }
            } else {
                list.setText("");
            }

            TextView marks = root.findViewById(R.id.marksLabel);
            marks.setTypeface(MyApplication.getTypeface("AkrobatBold"));

            final String role = player.getAsString("role");
            pRole.setText(role);

            // Only A, C, D and P restyle the image border and role badge; any other role leaves
            // whatever a recycled row had before.
            switch (role) {
                case "A":
                    pImage.setBorderColor(ContextCompat.getColor(GuidaListPlayersActivity.this, R.color.attacker));
                    pRole.setBackgroundResource(R.drawable.at_small_background);
                    break;
                case "C":
                    pImage.setBorderColor(ContextCompat.getColor(GuidaListPlayersActivity.this, R.color.midfielder));
                    pRole.setBackgroundResource(R.drawable.md_small_background);
                    break;
                case "D":
                    pImage.setBorderColor(ContextCompat.getColor(GuidaListPlayersActivity.this, R.color.defender));
                    pRole.setBackgroundResource(R.drawable.df_small_background);
                    break;
                case "P":
                    pImage.setBorderColor(ContextCompat.getColor(GuidaListPlayersActivity.this, R.color.goalkeeper));
                    pRole.setBackgroundResource(R.drawable.gk_small_background);
                    break;
            }

            pName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18); // 18DP
            pName.setText(playerName);
            AutofitHelper.create(pName);

            simpleRatingBar.setRating(MyApplication.getGuideRating(playerName));

            // Averages get two decimals in the default locale, so 6.5 shows as 6.50 with a dot or
            // comma as the locale sets; a null stats entry shows "SV" for both.
            if (statsValues.get(position) != null) {
                pMedia.setText(String.format("%.2f", statsValues.get(position).getAsFloat("markavg")));
                pFantamedia.setText(String.format("%.2f", statsValues.get(position).getAsFloat("fmarkavg")));
            } else {
                pMedia.setText("SV");
                pFantamedia.setText("SV");
            }

            // The first three characters upper-cased, e.g. "Milan" gives "MIL"; the team name
            // needs at least three characters.
            pTeamText.setText(player.getAsString("team").substring(0, 3).toUpperCase());

            MyApplication.loadTeamLogo(pTeam, player.getAsString("team"));
            MyApplication.loadPlayerImage(pImage, playerName, player.getAsString("team"), true);

            root.setClickable(true);
            // A tap on the row opens GuidaPlayerActivity with the player's name in the "player"
            // extra.
            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(GuidaListPlayersActivity.this, GuidaPlayerActivity.class);
                    intent.putExtra("player", playerName);
                    startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return playerValues.size();
        }
    }

    /**
     * Picks the list at the positionList extra, 0 when absent, and keeps only names for which
     * TeamRepository returns both a record and stats, adding to both collections in the same step;
     * without the players table both stay empty. Row order follows the iteration order of the
     * players set.
     */
    private void loadPlayers() {
        Intent intent = getIntent();
        int positionList = intent.getIntExtra("positionList", 0);
        currentList = lists.get(positionList);
        // Insertion order keeps positions aligned with statsValues
        playerValues = new LinkedHashMap<>();
        statsValues = new ArrayList<>();
        Set<String> positions = (Set<String>) currentList.get("players");
        if (TeamRepository.hasPlayersTable()) {
            for (String name : positions) {
                ContentValues player = TeamRepository.findPlayerByName(name);
                ContentValues stats = TeamRepository.getPlayerHomeAwayStats(name, "gazzetta", 2025);
                if (stats != null && player != null) {
                    statsValues.add(stats);
                    playerValues.put(name, player);
                }
            }
        }
    }

    /**
     * The order is required: loadLists sets lists, loadPlayers reads it and sets currentList, and
     * the title reads currentList.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_guida_list_players);

        loadLists();
        loadPlayers();

        setTitle((String) currentList.get("name"));
    }

}
