/*
 * Shows the user's named player lists, lets the user create and delete them, and keeps them saved.
 * loadLists reads the lists from MyApplication into the lists field, and ListsAdapter renders rows
 * from that field by position. Creating a list from the bottom sheet, or deleting one through a
 * confirm dialog, follows the same order: change lists, call persistLists, call refreshLists, then
 * send a "guideChanged" local broadcast. A "listsChanged" local broadcast, registered in onCreate
 * and removed in onDestroy, reloads the lists from storage and redraws them. Choosing a row that
 * has players opens GuidaNewListPlayersActivity with that row's index.
 */
package com.torverex.fantamaster.newguida;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.torverex.fantamaster.MyApplication;
import com.torverex.fantamaster.MyBaseActivity;
import com.torverex.fantamaster.R;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import dialogs.MessageDialog;
import ui.sheet.BottomSheetHelper;
import toast.ToastUtils;

public class GuidaNewListsActivity extends MyBaseActivity {

    private BottomSheetLayout bottomSheet;

    /**
     * Both layouts are visible only when there are no lists, and they are always toggled opposite
     * to recyclerView and actionTitleView.
     */
    private RelativeLayout emptyLayout = null, buttonLayout = null;
    private RecyclerView recyclerView = null;
    private TextView actionTitleView = null;
    /**
     * Each entry is a map with the keys "id", "name", "created" and "players" (a Set<Integer>).
     * The adapter reads this list by position, so any change to it must be followed by
     * refreshLists.
     */
    private List<Map<String, Object>> lists;
    /**
     * Saved next to lists under "player_counters" on every persistLists call.
     */
    private Map<String, Integer> playerCounters;
    private ListsAdapter listAdapter = null;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Reacts only to the "listsChanged" action, compared without case. The reload and redraw are
     * posted to the UI thread because the adapter must be notified from the main thread. Any
     * exception, such as one from a null action, is silently swallowed.
     */
    private BroadcastReceiver listsChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getAction().equalsIgnoreCase("listsChanged")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                loadLists();
                                refreshLists();
                            } catch (Exception e) {
                            }
                        }
                    });
                }
            } catch (Exception e) {
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must be set and the views looked up before the calls below. loadLists,
        // setupRecyclerView and updateEmptyState all use these fields.
        setContentView(R.layout.activity_guida_lists_new);

        recyclerView = (RecyclerView) findViewById(R.id.list);
        emptyLayout = (RelativeLayout) findViewById(R.id.layoutEmpty);
        buttonLayout = (RelativeLayout) findViewById(R.id.layoutButton);

        bottomSheet = (BottomSheetLayout) findViewById(R.id.bottomSheet);
        LinearLayout buttonCreate = (LinearLayout) findViewById(R.id.button_create);
        buttonCreate.setClickable(true);
        buttonCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCreateListDialog();
            }
        });

        loadLists();
        setupRecyclerView();
        updateEmptyState();
        registerListsReceiver();
    }

    /**
     * Reuses the bottom sheet, looking it up again if the field is null. Cancel only dismisses the
     * sheet. Confirm builds a new list, appends it, and then saves, redraws and broadcasts.
     */
    private void showCreateListDialog() {
        try {
            if (bottomSheet == null) {
                bottomSheet = (BottomSheetLayout) findViewById(R.id.bottomSheet);
            }
            BottomSheetHelper bottomSheetHelper = new BottomSheetHelper(bottomSheet);
            bottomSheetHelper.showTextInputWithoutValue(this, "Crea una nuova lista", "Crea lista", "Annulla", new BottomSheetHelper.ClickCallback() {
                @Override
                public void onClick() {
                    bottomSheet.dismissSheet();
                }
            }, new BottomSheetHelper.TextCallback() {
                @Override
                public void onClick(String value) {
                    bottomSheet.dismissSheet();
                    // For example, typing "Attaccanti" gives a map with a random UUID string id,
                    // that name, the current Date.toString() as "created", and an empty HashSet.
                    // The empty set makes bindList show "Nessun giocatore".
                    Map<String, Object> newList = new HashMap<>();
                    try {
                        newList.put("id", UUID.randomUUID().toString());
                        newList.put("name", value);
                        newList.put("created", new Date().toString());
                        newList.put("players", new HashSet<Integer>());
                        // If lists is null, add throws, the catch swallows it, and nothing is
                        // shown or saved.
                        lists.add(newList);

                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        new MessageDialog(GuidaNewListsActivity.this, "Lista Creata\ncon successo", R.drawable.offerta_successo).show(ft, "Alert");
                        // The new list is saved before the "guideChanged" broadcast, so any
                        // receiver that reads shared storage already finds it.
                        persistLists();
                        refreshLists();
                        sendLocalBroadcast("guideChanged");
                    } catch (Exception e) {
                    }
                }
            });
        } catch (Exception e) {
            Log.e("CNLA", e.getLocalizedMessage());
        }
    }

    /**
     * Wraps the in-memory lists and playerCounters in one map and hands it to
     * MyApplication.saveSharedLists. A failure is swallowed, so the user gets no report that the
     * save failed.
     */
    private void persistLists() {
        try {
            Map<String, Object> json = new HashMap<>();
            json.put("lists", lists);
            json.put("player_counters", playerCounters);
            MyApplication.saveSharedLists(json);
        } catch (Exception e) {
        }
    }

    /**
     * Replaces both fields with the "lists" and "counter" entries from
     * MyApplication.getSharedLists. If reading throws before an assignment, that field keeps its
     * previous value.
     */
    private void loadLists() {
        try {
            Map<String, Object> json = MyApplication.getSharedLists();
            lists = (List<Map<String, Object>>) json.get("lists");
            playerCounters = (Map<String, Integer>) json.get("counter");
        } catch (Exception e) {
        }
    }

    /**
     * A null lists field counts as empty. With zero lists, the empty and button layouts are shown
     * and the action title and recycler are hidden. With one or more lists, the reverse happens.
     * onCreateOptionsMenu calls this again once actionTitleView exists.
     */
    private void updateEmptyState() {
        try {
            boolean empty = lists == null || lists.isEmpty();
            if (empty) {
                emptyLayout.setVisibility(View.VISIBLE);
                buttonLayout.setVisibility(View.VISIBLE);
                actionTitleView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.GONE);
            } else {
                emptyLayout.setVisibility(View.GONE);
                buttonLayout.setVisibility(View.GONE);
                actionTitleView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Stable ids are enabled, but getItemId returns the position, so a row's id is its current
     * index.
     */
    private void setupRecyclerView() {
        try {
            recyclerView.setVerticalScrollBarEnabled(false);
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(layoutManager);
            listAdapter = new ListsAdapter();
            listAdapter.setHasStableIds(true);
            recyclerView.setAdapter(listAdapter);
        } catch (Exception e) {
        }
    }

    /**
     * notifyDataSetChanged rebinds every visible row, so the click listeners capture fresh
     * positions after an insert or a removal. The null check covers a failed setupRecyclerView.
     */
    private void refreshLists() {
        try {
            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }
            updateEmptyState();
        } catch (Exception e) {

        }
    }

    private class ListsAdapter extends RecyclerView.Adapter<ListsAdapter.ListViewHolder> {
        /**
         * Returns null instead of throwing when lists is null or the position is out of range.
         * bindList then leaves the row blank.
         */
        @Nullable
        Map<String, Object> getListAt(int position) {
            try {
                return lists.get(position);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public ListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            try {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.guida_new_list_item, parent, false);
                ListViewHolder viewHolder = new ListViewHolder(itemView);
                return viewHolder;
            } catch (Exception e) {
                Log.e("GNFD", e.getLocalizedMessage());
            }
            return null;
        }

        @Override
        public void onBindViewHolder(ListViewHolder holder, int position) {
            try {
                Map<String, Object> listItem = getListAt(position);
                holder.bindList(listItem, position);
            } catch (Exception e) {
                Log.e("dsds", e.getLocalizedMessage());
            }
        }

        @Override
        public int getItemCount() {
            try {
                return lists.size();
            } catch (Exception e) {
            }
            return 0;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public class ListViewHolder extends RecyclerView.ViewHolder {

            private RelativeLayout mainLayout = null;
            private TextView nameView = null, descriptionView = null;
            private RelativeLayout removeLayout = null;

            public ListViewHolder(View itemView) {
                super(itemView);
                mainLayout = (RelativeLayout) itemView.findViewById(R.id.layoutMain);
                nameView = (TextView) itemView.findViewById(R.id.listName);
                descriptionView = (TextView) itemView.findViewById(R.id.listDescription);
                removeLayout = (RelativeLayout) itemView.findViewById(R.id.layoutRemove);
            }

            /**
             * Holders are recycled, so the text and both click listeners are cleared first.
             * Otherwise a blank or null row could keep the previous row's handlers.
             */
            public void resetViews() {
                try {
                    nameView.setText("");
                    descriptionView.setText("");

                    removeLayout.setClickable(false);
                    mainLayout.setOnClickListener(null);
                    mainLayout.setClickable(false);
                    removeLayout.setOnClickListener(null);
                } catch (Exception e) {
                }
            }

            /**
             * Fills in the name in upper case and a player count, then wires the remove and open
             * actions. Both actions use the position and size captured at bind time.
             */
            public void bindList(@Nullable final Map<String, Object> listItem, final int position) {
                try {
                    resetViews();

                    if (listItem == null) {
                        return;
                    }

                    String name = (String)listItem.get("name");
                    final Set<Integer> playerIds = (Set<Integer>)listItem.get("players");
                    final int size = playerIds.size();

                    nameView.setText(name.toUpperCase());
                    // The size picks the label: 0 gives "Nessun giocatore", 1 gives "1 Giocatore",
                    // and 3 gives "3 Giocatori".
                    descriptionView.setText((size == 0 ? "Nessun giocatore" : (size + (size == 1 ? " Giocatore" : " Giocatori"))) + "");

                    removeLayout.setClickable(true);
                    removeLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            confirmDeleteList(position);
                        }
                    });

                    mainLayout.setClickable(true);
                    mainLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                // Opens the players screen only if the list had players when it
                                // was bound. An empty list shows a long toast instead.
                                if (size > 0) {
                                    openPlayersActivity(position);
                                } else {
                                    ToastUtils.normal(GuidaNewListsActivity.this, "Nessun giocatore presente nella lista.", Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception e) {
                            }
                        }
                    });
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Reads the list name for the message and builds a cancelable dialog. "SI" removes the list at
     * that index, saves, redraws and broadcasts "guideChanged". "NO" only dismisses the dialog.
     */
    private void confirmDeleteList(final int position) {
        try {
            Map<String, Object> listItem = lists.get(position);
            String name = (String)listItem.get("name");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true);
            builder.setTitle(null);
            builder.setMessage(String.format("Sei sicuro di voler eliminare la lista %s?", name.toUpperCase()));
            builder.setPositiveButton("SI", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    try {
                        // remove(int) deletes by index, so the position captured in the row must
                        // still match lists. refreshLists keeps it in step by rebinding after each
                        // change.
                        lists.remove(position);
                        persistLists();
                        refreshLists();
                        sendLocalBroadcast("guideChanged");
                    } catch (Exception e) {
                    }
                }
            });
            builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });

            final AlertDialog dialog = builder.create();
            // The dialog's buttons exist only once it is shown, so the text colors are set in the
            // show listener. Each getButton result is null-checked because a button may be
            // missing.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    try {
                        TextView positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        TextView negative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                        TextView neutral = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                        if (positive != null) {
                            positive.setTextColor(Color.parseColor("#090c65"));
                        }
                        if (negative != null) {
                            negative.setTextColor(Color.parseColor("#FF0040"));
                        }
                        if (neutral != null) {
                            neutral.setTextColor(Color.parseColor("#090c65"));
                        }
                    } catch (Exception e) {
                    }
                }
            });

            dialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Sends nothing once the activity is destroyed. The intent carries only the action and is
     * delivered in-process through LocalBroadcastManager.
     */
    private void sendLocalBroadcast(String action) {
        try {
            if (isDestroyed()) {
                return;
            }
            Intent i = new Intent(action);
            LocalBroadcastManager.getInstance(this).sendBroadcast(i);
        } catch (Exception e) {

        }
    }

    /**
     * Passes the list's index in lists under the "positionList" extra, not its "id".
     */
    private void openPlayersActivity(int position) {
        try {
            Intent i = new Intent(this, GuidaNewListPlayersActivity.class);
            i.putExtra("positionList", position);
            startActivity(i);
        } catch (Exception e) {
        }
    }

    /**
     * Unregisters first, so calling this more than once leaves a single registration of the
     * receiver.
     */
    protected void registerListsReceiver() {
        try {
            unregisterListsReceiver();
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
            IntentFilter filter = new IntentFilter("listsChanged");
            lbm.registerReceiver(listsChangedReceiver, filter);
        } catch (Exception e) {
        }
    }

    protected void unregisterListsReceiver() {
        try {
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
            lbm.unregisterReceiver(listsChangedReceiver);
        } catch (Exception e) {
        }
    }

    /**
     * Removes the receiver before super.onDestroy, so a later "listsChanged" no longer reaches
     * this activity.
     */
    @Override
    public void onDestroy() {
        try {
            unregisterListsReceiver();
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.new_guida_lists, menu);

        // The "CREA LISTA" action view is a custom underlined title, kept in actionTitleView so
        // updateEmptyState can hide it when there are no lists. Tapping it opens the same create
        // dialog as the empty-state button.
        try {
            MenuItem item = menu.findItem(R.id.action_create_list);
            View view = item.getActionView();
            actionTitleView = view.findViewById(R.id.title_view);
            actionTitleView.setText(android.text.Html.fromHtml("<u>CREA LISTA</u>", Html.FROM_HTML_MODE_COMPACT));
            actionTitleView.setClickable(true);
            actionTitleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showCreateListDialog();
                }
            });

            // This runs again here because the menu is built after onCreate, and only now can the
            // action title's visibility be set.
            updateEmptyState();
        } catch (Exception e) {
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        // The create item and the toolbar home button are handled here, and every other item goes
        // to the superclass. Home goes through onBackPressed, which finishes the activity.
        if (id == R.id.action_create_list) {
            showCreateListDialog();
            return true;
        } else if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
