/*
 * Lets the user create, open and delete the guide's player lists, held here in the lists and
 * counters fields and written back through MyApplication after each change. loadLists reads the
 * shared store, and saveLists writes it and marks the result RESULT_OK. ListsAdapter renders
 * straight from the lists field, so every change is followed by notifyDataSetChanged and
 * updateEmptyState. Creating a list appends one with a random UUID and an empty player set.
 * Deleting a list first lowers each member's counter, never below zero, and then removes the list.
 * Opening a list passes its position to the players screen, and everything is reloaded when that
 * screen returns.
 */
package com.torverex.fantamaster.guida;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.torverex.fantamaster.MyApplication;
import com.torverex.fantamaster.MyBaseActivity;
import com.torverex.fantamaster.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import toast.ToastUtils;
import ui.sheet.BottomSheetHelper;

/**
 * The user's player lists of the first guide, as GuidaActivity stores them: each a map with "id",
 * "name", "created" and "players" (a Set of player names). A list opens in GuidaListPlayersActivity;
 * any change comes back to GuidaActivity as RESULT_OK.
 */
public class GuidaListActivity extends MyBaseActivity {

    /**
     * This is the only request this screen starts, and any result code from the players screen
     * triggers a reload.
     */
    private static final int playersRequestCode = 1;

    BottomSheetLayout bottomSheet;
    private List<Map<String, Object>> lists;
    /**
     * Maps a player name to a counter that a list delete lowers by one for each of that list's
     * players. It stays null when the store has no such entry, and deletes then skip the counter
     * step.
     */
    private Map<String, Integer> counters;
    private ListsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guida_list);
        bottomSheet = findViewById(R.id.bottomSheet);

        findViewById(R.id.button_create).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCreateListSheet();
            }
        });

        loadLists();
        adapter = new ListsAdapter();
        RecyclerView recyclerView = findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        updateEmptyState();
    }

    private void loadLists() {
        Map<String, Object> saved = MyApplication.getSharedLists();
        // lists falls back to an empty list when the store has none; counters has no fallback.
        lists = (List<Map<String, Object>>) saved.get("lists");
        counters = (Map<String, Integer>) saved.get("counter");
        if (lists == null) {
            lists = new ArrayList<>();
        }
    }

    private void saveLists() {
        Map<String, Object> saved = new HashMap<>();
        saved.put("lists", lists);
        saved.put("player_counters", counters);
        MyApplication.saveSharedLists(saved);
        // GuidaActivity reloads its lists and counters when this screen closes
        setResult(Activity.RESULT_OK, new Intent());
    }

    private void updateEmptyState() {
        // The empty layout is shown exactly when there are no lists, so every add, delete and
        // reload calls this afterwards.
        findViewById(R.id.layoutEmpty).setVisibility(lists.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void showCreateListSheet() {
        new BottomSheetHelper(bottomSheet).showTextInputWithoutValue(this, "Crea una nuova lista", "Crea lista", "Annulla",
                new BottomSheetHelper.ClickCallback() {
                    @Override
                    public void onClick() {
                        bottomSheet.dismissSheet();
                    }
                },
                new BottomSheetHelper.TextCallback() {
                    @Override
                    public void onClick(String listName) {
                        bottomSheet.dismissSheet();
                        Map<String, Object> newList = new HashMap<>();
                        // A random UUID keeps two lists with the same name distinct.
                        newList.put("id", UUID.randomUUID().toString());
                        newList.put("name", listName);
                        // Stored as Date.toString text in the device's default time zone, not as a
                        // timestamp.
                        newList.put("created", new Date().toString());
                        // A new list starts with no players, so its creation changes no counter.
                        newList.put("players", new HashSet<String>());
                        lists.add(newList);
                        // The list is saved before the views are refreshed, so the store and the
                        // screen agree even if the refresh is skipped.
                        saveLists();
                        adapter.notifyDataSetChanged();
                        updateEmptyState();
                    }
                });
    }

    /**
     * Removes the list and takes one membership off the counter of each of its players.
     */
    private void confirmDeleteList(final int position) {
        // The list is captured when the dialog opens, and the position is used again when the user
        // confirms.
        final Map<String, Object> list = lists.get(position);
        new AlertDialog.Builder(this)
                .setMessage(String.format("Sei sicuro di voler eliminare la lista %s?", ((String) list.get("name")).toUpperCase()))
                .setPositiveButton("SI", (dialog, which) -> {
                    if (counters != null) {
                        // Only players already in counters are touched, and Math.max keeps a
                        // counter from going negative; for example, 1 becomes 0, and 0 stays 0.
                        for (String player : (Set<String>) list.get("players")) {
                            if (counters.containsKey(player)) {
                                counters.put(player, Math.max(0, counters.get(player) - 1));
                            }
                        }
                    }
                    // The list is removed by the position taken when the dialog opened.
                    lists.remove(position);
                    saveLists();
                    adapter.notifyDataSetChanged();
                    updateEmptyState();
                })
                .setNegativeButton("NO", null)
                .show();
    }

    private void openList(int position) {
        // An empty list is not opened; a toast is shown instead.
        if (((Set<String>) lists.get(position).get("players")).isEmpty()) {
            ToastUtils.normal(this, "Nessun giocatore presente nella lista.", Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, GuidaListPlayersActivity.class);
        // The players screen gets the list's index in lists, not its "id".
        intent.putExtra("positionList", position);
        startActivityForResult(intent, playersRequestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The players screen may have taken players off the list
        if (requestCode == playersRequestCode) {
            // RESULT_OK is set whatever the players screen returned, so GuidaActivity always
            // reloads.
            setResult(Activity.RESULT_OK, new Intent());
            // The store is read again because the players screen may have saved changes to it.
            loadLists();
            adapter.notifyDataSetChanged();
            updateEmptyState();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class ListsAdapter extends RecyclerView.Adapter<ListsAdapter.ListViewHolder> {

        @Override
        public ListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ListViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.guida_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(ListViewHolder holder, int position) {
            Map<String, Object> list = lists.get(position);
            // The row text follows the player count: 0 gives "Nessun giocatore", 1 gives "1
            // Giocatore", and 5 gives "5 Giocatori".
            int size = ((Set<String>) list.get("players")).size();
            holder.nameView.setText(((String) list.get("name")).toUpperCase());
            holder.descriptionView.setText(size == 0 ? "Nessun giocatore" : size + (size == 1 ? " Giocatore" : " Giocatori"));
            // The position is read when the row is clicked, not when it is bound, so rows shifted
            // by a delete still open or remove the right list.
            holder.itemView.setOnClickListener(v -> openList(holder.getAdapterPosition()));
            holder.removeView.setOnClickListener(v -> confirmDeleteList(holder.getAdapterPosition()));
        }

        @Override
        public int getItemCount() {
            return lists.size();
        }

        class ListViewHolder extends RecyclerView.ViewHolder {
            TextView nameView;
            TextView descriptionView;
            View removeView;

            ListViewHolder(View itemView) {
                super(itemView);
                nameView = itemView.findViewById(R.id.listName);
                descriptionView = itemView.findViewById(R.id.listDescription);
                removeView = itemView.findViewById(R.id.layoutRemove);
                // The typeface is set once for each holder and is kept when the holder is bound
                // again.
                nameView.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            }
        }
    }
}
