/*
 * Lists the players of the league held in MyApplication.currentLeague and lets that league's admin
 * override a player's role or restore the original one. onCreate builds the two tabs, the search
 * box and the list, then loadPlayers fetches the roster into players. Every change to the data or
 * the view state (a fetched roster, search text, a tab change, a changed or restored role) goes
 * through applyFilters, which rebuilds filteredPlayers from players, sorts it by name and redraws
 * the list. Tapping a row opens either the role picker or a restore confirmation, and both check
 * that the signed-in email matches the league's admin_email. A successful server call updates the
 * shared player JSONObject in place and filters again instead of reloading the roster.
 */
package com.torverex.fantamaster;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.JsonHttpResponseHandler;
import cz.msebera.android.httpclient.Header;
import app.ui.picker.PickerDialog;
import app.ui.picker.PickerItem;
import toast.ToastUtils;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.google.android.material.tabs.TabLayout;

import de.hdodenhof.circleimageview.CircleImageView;

import me.grantland.widget.AutofitHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeagueCustomRolesNewActivity extends MyBaseActivity {

    /**
     * Set from MyApplication.currentLeague in onCreate. Because it is static, every instance of
     * this activity shares it and each new onCreate overwrites it. Each network call reads its
     * "id", and the admin checks read its "admin_email".
     */
    private static JSONObject league = null;
    /**
     * One field shared by loadPlayers, changeRole and restoreRole. Each callback dismisses
     * whatever dialog the field holds when the response arrives, and skips the dismiss when it is
     * null.
     */
    private Dialog loadingDialog = null;
    private BottomSheetLayout bottomSheet = null;

    /**
     * Full roster in server order, replaced on each successful load. Its JSONObjects are also the
     * ones changed in place when a role is set or restored.
     */
    private List<JSONObject> players = new ArrayList<>();
    /**
     * Holds the same JSONObject references as players, so a put("role") on a row's player shows in
     * both lists. The adapter reads this list directly.
     */
    private List<JSONObject> filteredPlayers = new ArrayList<>();
    private SearchView searchView = null;
    private TabLayout roleTabLayout = null;
    private TextView emptyView = null;
    private RecyclerView recyclerView = null;
    private RoleAdapter adapter = null;

    /**
     * With withLoadingDialog false, loadingDialog is set to null so the callbacks below have no
     * dialog to dismiss. If league has no "id", getLong throws before any request is sent and the
     * outer catch ends the method.
     */
    private void loadPlayers(final boolean withLoadingDialog) {
        try {
            if (withLoadingDialog) {
                loadingDialog = ProgressDialogs.show(LeagueCustomRolesNewActivity.this, "GESTIONE RUOLI", "Caricamento in corso...", true, false);
            } else {
                loadingDialog = null;
            }

            ApiClient.getCustomRoles(league.getLong("id"), new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // The failure overload for a plain-string body forwards here with a null
                    // errorResponse, so both kinds of failure share one path. The null makes
                    // getString throw below, which selects the generic message.
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // The response can arrive after the activity is destroyed. Returning here
                    // avoids dismissing a dialog or showing a toast for an activity that is gone.
                    if (isDestroyed()) return;

                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    try {
                        // Uses the server's "error_message" when present. Any exception, such as a
                        // null body or a missing key, falls back to the generic message.
                        ToastUtils.error(LeagueCustomRolesNewActivity.this, errorResponse.getString("error_message"), Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        ToastUtils.error(LeagueCustomRolesNewActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (isDestroyed()) return;

                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    try {
                        // Clearing first makes a reload replace the roster instead of appending to
                        // it. If "players" is missing, the list stays empty. If an element fails
                        // to parse, the list keeps the elements read before it and applyFilters is
                        // skipped.
                        players.clear();
                        JSONArray playersJson = response.getJSONArray("players");
                        for (int i = 0; i < playersJson.length(); i++) {
                            players.add(playersJson.getJSONObject(i));
                        }
                        // Rebuilds the visible list using the tab and query currently selected, so
                        // a reload keeps the user's filter.
                        applyFilters();
                    } catch (JSONException e) {
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Returns silently unless a user is logged in and their email matches admin_email, ignoring
     * case and surrounding whitespace. A league without admin_email makes getString throw, and the
     * outer catch ends the method.
     */
    private void showRolePicker(final JSONObject player, int position) {
        try {
            // Only the league admin may change roles
            String managerEmail = league.getString("admin_email").trim();
            if (!SessionManager.getInstance().isLoggedIn() || !SessionManager.getInstance().getEmail().trim().equalsIgnoreCase(managerEmail)) {
                return;
            }

            // Only the value "YES", in any case, enables the T option. If the league has no
            // "options" object, getJSONObject throws and no picker is shown.
            String playmakerCodiceRuolo = league.getJSONObject("options").optString("playmaker", "NO");
            final String playerName = player.optString("name", "");
            // The name is the key sent to the server by changeRole, so a player without one cannot
            // be changed.
            if (playerName.isEmpty()) {
                return;
            }

            // Targets depend on the original role: D gives C; C gives D, T if the playmaker option
            // is on, then A; T gives C and A; A gives C and T if it is on. For example, original
            // "C" with playmaker "yes" yields D, T, A in that order.
            String originalRole = player.optString("original_role", "");
            final List<RoleOption> options = new ArrayList<>();

            if (originalRole.equalsIgnoreCase("D")) {
                options.add(new RoleOption("C", "Centrocampista", R.color.midfielder));
            } else if (originalRole.equalsIgnoreCase("C")) {
                options.add(new RoleOption("D", "Difensore", R.color.defender));
                if (playmakerCodiceRuolo.equalsIgnoreCase("YES")) {
                    options.add(new RoleOption("T", "Trequartista", R.color.playmaker));
                }
                options.add(new RoleOption("A", "Attaccante", R.color.attacker));
            } else if (originalRole.equalsIgnoreCase("T")) {
                options.add(new RoleOption("C", "Centrocampista", R.color.midfielder));
                options.add(new RoleOption("A", "Attaccante", R.color.attacker));
            } else if (originalRole.equalsIgnoreCase("A")) {
                options.add(new RoleOption("C", "Centrocampista", R.color.midfielder));
                if (playmakerCodiceRuolo.equalsIgnoreCase("YES")) {
                    options.add(new RoleOption("T", "Trequartista", R.color.playmaker));
                }
            }

            // Reached for original role P, for an empty original role and for any other code,
            // since none of the branches above add an option for them.
            if (options.isEmpty()) {
                ToastUtils.warning(LeagueCustomRolesNewActivity.this, "Non e' possibile personalizzare il ruolo di questo giocatore", Toast.LENGTH_SHORT).show();
                return;
            }

            PickerDialog pickerDialog = new PickerDialog(LeagueCustomRolesNewActivity.this, playerName.toUpperCase());
            // Each PickerItem is built with its index in options as its first argument. The
            // listener below casts id back to an index into that same list.
            PickerItem[] pickerItems = new PickerItem[options.size()];
            for (int i = 0; i < options.size(); i++) {
                pickerItems[i] = new PickerItem(i, options.get(i).getLabel(), MyApplication.getRoleBadge(ContextCompat.getColor(LeagueCustomRolesNewActivity.this, options.get(i).getColorRes()), options.get(i).getCode()));
            }
            pickerDialog.addItems(pickerItems);
            pickerDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int selectedPosition, long id) {
                    try {
                        RoleOption selected = options.get((int) id);
                        // Passes the captured playerName, the same value the guard above checked,
                        // together with the chosen role code.
                        changeRole(player, playerName, selected.getCode());
                    } catch (Exception e) {
                    }
                }
            });
            pickerDialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Handles three cases. Tab 0 with an empty query shows everyone. Tab 0 with a query keeps the
     * names that contain it, ignoring case. Any other tab keeps the players whose role differs
     * from original_role, ignoring case, narrowed by the query when one is typed. For example,
     * with query "ro" on tab 1, "Rossi" (role A, original C) is kept and "Romano" (C, C) is
     * dropped.
     */
    private void applyFilters() {
        try {
            filteredPlayers.clear();
            String query = searchView.getQuery().toString();
            if (roleTabLayout.getSelectedTabPosition() == 0 && (query == null || query.isEmpty())) {
                filteredPlayers.addAll(players);
            } else {
                int selectedTab = roleTabLayout.getSelectedTabPosition();
                // A player missing name, role or original_role throws here and ends the loop.
                // filteredPlayers then keeps only the players added before it, and it is still
                // sorted and shown.
                try {
                    if (selectedTab == 0) {
                        String lowerQuery = query.toLowerCase();
                        for (JSONObject player : players) {
                            if (player.getString("name").toLowerCase().contains(lowerQuery)) {
                                filteredPlayers.add(player);
                            }
                        }
                    } else {
                        String lowerQuery = null;
                        if (query != null && !query.isEmpty()) {
                            lowerQuery = query.toLowerCase();
                        }
                        // Custom tab: only players whose role differs from the original one
                        for (JSONObject player : players) {
                            if (player.getString("role").equalsIgnoreCase(player.getString("original_role"))) {
                                continue;
                            }
                            String lowerName = player.getString("name").toLowerCase();
                            if (lowerQuery != null && !lowerName.contains(lowerQuery)) {
                                continue;
                            }
                            filteredPlayers.add(player);
                        }
                    }
                } catch (JSONException e) {
                }
            }
            // String.compareTo is case-sensitive, so uppercase letters sort before lowercase
            // ("Zeta" before "alfa"). A missing name compares as equal, which leaves the order of
            // that pair unchanged.
            Collections.sort(filteredPlayers, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject first, JSONObject second) {
                    try {
                        return first.getString("name").compareTo(second.getString("name"));
                    } catch (JSONException e) {
                        return 0;
                    }
                }
            });
            refreshList();
        } catch (Exception e) {
        }
    }

    /**
     * Item ids are positions (see getItemId). Fixed size means adapter changes do not make the
     * RecyclerView relayout its own bounds.
     */
    private void setupRecyclerView() {
        try {
            recyclerView = (RecyclerView) findViewById(R.id.list);
            recyclerView.setHasFixedSize(true);
            recyclerView.setVerticalScrollBarEnabled(false);
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(layoutManager);
            adapter = new RoleAdapter();
            adapter.setHasStableIds(true);
            recyclerView.setAdapter(adapter);
        } catch (Exception e) {
            Log.e("error", e.getLocalizedMessage());
        }
    }

    /**
     * Tints the search icon, and ignores any failure in finding it. Both typing and submitting
     * re-filter, so the list updates on every keystroke. Returning true marks the event as
     * handled.
     */
    private void setupSearch() {
        try {
            searchView = (SearchView) findViewById(R.id.searchView);
            try {
                ((ImageView) searchView.findViewById(R.id.search_button)).setColorFilter(ContextCompat.getColor(LeagueCustomRolesNewActivity.this, R.color.colorPrimary));
            } catch (Exception e) {
            }
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String query) {
                    applyFilters();
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    applyFilters();
                    return true;
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Uses the same admin check as showRolePicker. Only the SI button calls restoreRole. Because
     * the dialog is cancelable, back or a tap outside closes it with no request.
     */
    private void showRestoreDialog(final JSONObject player, int position) {
        try {
            String managerEmail = league.getString("admin_email").trim();
            if (!SessionManager.getInstance().isLoggedIn() || !SessionManager.getInstance().getEmail().trim().equalsIgnoreCase(managerEmail)) {
                return;
            }

            final AlertDialog restoreDialog = new AlertDialog.Builder(LeagueCustomRolesNewActivity.this)
                    .setTitle("RIPRISTINA RUOLO")
                    .setMessage("Sei sicuro di voler ripristinare il ruolo?")
                    .setCancelable(true)
                    .setPositiveButton("SI", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            restoreRole(player);
                        }
                    })
                    .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }).create();

            // AlertDialog buttons are available only once the dialog is shown, so they are
            // coloured in the show listener. Each button is null-checked, since getButton can
            // return null.
            restoreDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    try {
                        TextView btnPositive = restoreDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        TextView btnNegative = restoreDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                        TextView btnNeutral = restoreDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                        if (btnPositive != null) {
                            btnPositive.setTextColor(ContextCompat.getColor(LeagueCustomRolesNewActivity.this, R.color.colorPrimary));
                        }
                        if (btnNegative != null) {
                            btnNegative.setTextColor(ContextCompat.getColor(LeagueCustomRolesNewActivity.this, R.color.red));
                        }
                        if (btnNeutral != null) {
                            btnNeutral.setTextColor(ContextCompat.getColor(LeagueCustomRolesNewActivity.this, R.color.bluegrey));
                        }
                    } catch (Exception e) {
                    }
                }
            });
            restoreDialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Scrolls to the top before notifyDataSetChanged so a new filter result starts from the first
     * row. The empty view is shown exactly when filteredPlayers is null or empty.
     */
    private void refreshList() {
        try {
            if (adapter != null) {
                scrollToTop();
                adapter.notifyDataSetChanged();
            }
            int visibility = (filteredPlayers == null || filteredPlayers.isEmpty()) ? View.VISIBLE : View.GONE;
            emptyView.setVisibility(visibility);
        } catch (Exception e) {
        }
    }

    private void scrollToTop() {
        try {
            recyclerView.smoothScrollToPosition(0);
        } catch (Exception e) {
        }
    }

    /**
     * Sends the league id, the player name and the new role code. On success only the local "role"
     * changes, with no reload. For example, a player with role C and original C who is given A now
     * has role A, appears on the second tab, and a tap on the row now opens the restore dialog. On
     * failure the role is left as it was.
     */
    private void changeRole(final JSONObject player, String playerName, final String newRole) {
        try {
            loadingDialog = ProgressDialogs.show(LeagueCustomRolesNewActivity.this, "MODIFICA RUOLO", "Operazione in corso...", true, false);
            ApiClient.setCustomRole(league.getLong("id"), playerName, newRole, new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    if (isDestroyed()) return;

                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    try {
                        ToastUtils.error(LeagueCustomRolesNewActivity.this, errorResponse.getString("error_message"), Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        ToastUtils.error(LeagueCustomRolesNewActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (isDestroyed()) return;

                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    ToastUtils.success(LeagueCustomRolesNewActivity.this, "Ruolo modificato con successo", Toast.LENGTH_SHORT).show();
                    try {
                        // This is the same object held in players and filteredPlayers, so
                        // applyFilters below sees the new role at once.
                        player.put("role", newRole);
                    } catch (JSONException e) {
                    }
                    applyFilters();
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * The server resets by league id and player name. On success, role is copied from
     * original_role, so the player drops out of the second tab and the row goes back to opening
     * the picker.
     */
    private void restoreRole(final JSONObject player) {
        try {
            if (player.optString("name", "").isEmpty()) {
                return;
            }

            loadingDialog = ProgressDialogs.show(LeagueCustomRolesNewActivity.this, "RIPRISTINA RUOLO", "Operazione in corso...", true, false);
            ApiClient.resetCustomRole(league.getLong("id"), player.getString("name"), new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    if (isDestroyed()) return;

                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }

                    try {
                        ToastUtils.error(LeagueCustomRolesNewActivity.this, errorResponse.getString("error_message"), Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        ToastUtils.error(LeagueCustomRolesNewActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (isDestroyed()) return;

                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    ToastUtils.success(LeagueCustomRolesNewActivity.this, "Ruolo ripristinato con successo", Toast.LENGTH_SHORT).show();
                    try {
                        // If original_role is missing, the exception is swallowed and role keeps
                        // its custom value. applyFilters still runs.
                        player.put("role", player.getString("original_role"));
                    } catch (JSONException e) {
                    }
                    applyFilters();
                }
            });
        } catch (Exception e) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_league_custom_roles_new);

        // Without a current league there is nothing to load or check the admin against, so the
        // activity closes at once.
        league = MyApplication.currentLeague;
        if (league == null) {
            finish();
            return;
        }

        emptyView = (TextView) findViewById(R.id.noPlayerFound);
        emptyView.setVisibility(View.GONE);
        bottomSheet = (BottomSheetLayout) findViewById(R.id.bottomSheet);

        roleTabLayout = (TabLayout) findViewById(R.id.roleTabLayout);
        // The order of the tabs matters: applyFilters treats index 0 as "all" and any other index
        // as the customized view.
        roleTabLayout.addTab(roleTabLayout.newTab().setText("Tutti".toUpperCase()));
        roleTabLayout.addTab(roleTabLayout.newTab().setText("Personalizzati".toUpperCase()));
        // The selection happens before the listener is attached, so it triggers no applyFilters
        // call before the search box and the adapter exist.
        roleTabLayout.getTabAt(0).select();
        roleTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                applyFilters();
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                applyFilters();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }
        });

        // This order matters because applyFilters reads searchView and roleTabLayout and
        // refreshList uses adapter and recyclerView. All of these must exist before the first
        // response from loadPlayers arrives.
        setupSearch();
        setupRecyclerView();
        loadPlayers(true);
        // Any failure while showing the interstitial is ignored so that it cannot stop the screen
        // from opening.
        try {
            ((MyApplication) getApplication()).maybeShowInterstitial(LeagueCustomRolesNewActivity.this);
        } catch (Exception e) {
        }
        AnalyticsHelper.noop();
        AnalyticsHelper.logEvent("LeagueCustomRoles");
    }

    /**
     * Adapter over filteredPlayers with one row type. Each row is a RoleViewHolder.
     */
    private class RoleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final int viewType = 1;

        private RoleAdapter() {
        }

        /**
         * Returns null for an empty list or an index out of range. bind treats null as a row that
         * stays cleared.
         */
        private JSONObject getItem(int position) {
            try {
                if (filteredPlayers != null && !filteredPlayers.isEmpty()) {
                    return filteredPlayers.get(position);
                }
                return null;
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public int getItemCount() {
            try {
                if (filteredPlayers == null) return 0;
                return filteredPlayers.size();
            } catch (Exception e) {
                return 0;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            try {
                int itemType = getItemViewType(position);
                RoleViewHolder roleHolder = (RoleViewHolder) holder;
                roleHolder.bind(getItem(position), position);
            } catch (Exception e) {
                Log.e("dsds", e.getLocalizedMessage());
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            try {
                // attachToRoot is false because the RecyclerView attaches the row itself.
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.player_custom_role_new_item, parent, false);
                return new RoleViewHolder(v);
            } catch (Exception e) {
                Log.e("dsds", e.getLocalizedMessage());
                return null;
            }
        }

        /**
         * With stable ids enabled, the id is just the position, so a row's id changes whenever
         * filtering reorders the list. notifyDataSetChanged then rebinds every row.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Holds the views of one row. bind resets them on every call because holders are recycled
         * between players.
         */
        public class RoleViewHolder extends RecyclerView.ViewHolder {
            private RelativeLayout rowLayout = null;
            private CircleImageView playerImage = null;
            private TextView roleView = null;
            private TextView originalRoleView = null;
            private TextView nameView = null;
            private ImageView teamImageView = null;
            private TextView teamLabel = null;
            private TextView valueView = null;
            private ImageView arrowView = null;

            public RoleViewHolder(View v) {
                super(v);
                rowLayout = (RelativeLayout) v.findViewById(R.id.layoutMain);
                playerImage = (CircleImageView) v.findViewById(R.id.playerImage);
                roleView = (TextView) v.findViewById(R.id.playerRole);
                originalRoleView = (TextView) v.findViewById(R.id.playerOriginalRole);
                nameView = (TextView) v.findViewById(R.id.playerName);
                AutofitHelper.create(nameView);
                teamImageView = (ImageView) v.findViewById(R.id.teamImage);
                teamLabel = (TextView) v.findViewById(R.id.teamLabel);
                valueView = (TextView) v.findViewById(R.id.textValue);
                arrowView = (ImageView) v.findViewById(R.id.arrowRight);
                // Set once per holder, since the border colour does not depend on the player.
                playerImage.setBorderColor(ContextCompat.getColor(LeagueCustomRolesNewActivity.this, R.color.palegray));
            }

            /**
             * Resets the value text of the row. Called from bind after the other fields are set.
             */
            private void clearValue(JSONObject player) {
                try {
                    valueView.setText("");
                    if (player == null || player.length() == 0) {
                        return;
                    }
                } catch (Exception e) {
                }
            }

            /**
             * Without this reset, a recycled row could keep the previous player's click listener,
             * badges or arrow. roleView becomes INVISIBLE, which keeps its layout space, while the
             * original-role badge and the arrow become GONE.
             */
            private void clearViews() {
                try {
                    rowLayout.setClickable(false);
                    rowLayout.setOnClickListener(null);
                    playerImage.setImageDrawable(null);
                    roleView.setText("");
                    roleView.setVisibility(View.INVISIBLE);
                    nameView.setText("");
                    teamImageView.setImageDrawable(null);
                    teamLabel.setText("");
                    valueView.setText("");
                    originalRoleView.setText("");
                    originalRoleView.setVisibility(View.GONE);
                    arrowView.setVisibility(View.GONE);
                } catch (Exception e) {
                }
            }

            /**
             * Clears the row first, then fills in name, role badges, team image and label, and the
             * click action. A null or empty player leaves a blank row that cannot be clicked.
             */
            public void bind(final JSONObject player, final int position) {
                try {
                    clearViews();
                    if (player == null || player.length() == 0) {
                        return;
                    }

                    final String name = player.optString("name", "");
                    nameView.setText(name.toUpperCase());

                    final String role = player.optString("role", "");
                    final String originalRole = player.optString("original_role", "");
                    roleView.setText(role);
                    // Only the exact uppercase codes P, D, C, T and A make the role badge visible.
                    // Any other value, including "c", keeps its text but stays invisible.
                    switch (role) {
                        case "P":
                            roleView.setBackgroundResource(R.drawable.gk_small_background_rounded);
                            roleView.setVisibility(View.VISIBLE);
                            break;
                        case "D":
                            roleView.setBackgroundResource(R.drawable.df_small_background_rounded);
                            roleView.setVisibility(View.VISIBLE);
                            break;
                        case "C":
                            roleView.setBackgroundResource(R.drawable.md_small_background_rounded);
                            roleView.setVisibility(View.VISIBLE);
                            break;
                        case "T":
                            roleView.setBackgroundResource(R.drawable.tr_small_background_rounded);
                            roleView.setVisibility(View.VISIBLE);
                            break;
                        case "A":
                            roleView.setBackgroundResource(R.drawable.at_small_background_rounded);
                            roleView.setVisibility(View.VISIBLE);
                            break;
                    }

                    originalRoleView.setText(originalRole);
                    // Only the background is set here. Whether this badge shows is decided below
                    // by comparing it with role.
                    switch (originalRole) {
                        case "P":
                            originalRoleView.setBackgroundResource(R.drawable.gk_small_background_rounded);
                            break;
                        case "D":
                            originalRoleView.setBackgroundResource(R.drawable.df_small_background_rounded);
                            break;
                        case "C":
                            originalRoleView.setBackgroundResource(R.drawable.md_small_background_rounded);
                            break;
                        case "T":
                            originalRoleView.setBackgroundResource(R.drawable.tr_small_background_rounded);
                            break;
                        case "A":
                            originalRoleView.setBackgroundResource(R.drawable.at_small_background_rounded);
                            break;
                    }

                    // The original badge and the arrow show only when original_role is non-empty
                    // and differs from role, ignoring case. For example, role "A" with original
                    // "C" shows both; "c" with "C" shows neither.
                    if (originalRole.isEmpty() || originalRole.equalsIgnoreCase(role)) {
                        originalRoleView.setVisibility(View.GONE);
                        arrowView.setVisibility(View.GONE);
                    } else {
                        originalRoleView.setVisibility(View.VISIBLE);
                        arrowView.setVisibility(View.VISIBLE);
                    }

                    MyApplication.loadPlayerImage(playerImage, name, player.optString("team", ""), true);
                    MyApplication.loadTeamLogo(teamImageView, player.optString("team", ""));
                    // The label is the first three characters of team. A shorter team is shown
                    // whole.
                    teamLabel.setText(player.optString("team", "").substring(0, Math.min(3, player.optString("team", "").length())).toUpperCase());
                    clearValue(player);

                    rowLayout.setClickable(true);
                    // A player whose role still equals the original, ignoring case, gets the
                    // picker. Any other player gets the restore dialog, so a customized role must
                    // be restored before a different one can be chosen.
                    rowLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (role.equalsIgnoreCase(originalRole)) {
                                showRolePicker(player, position);
                            } else {
                                showRestoreDialog(player, position);
                            }
                        }
                    });
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Holds one role a player can be moved to. code is sent to the server and used on the badge,
     * label is shown in the picker, and colorRes is a colour resource id resolved with
     * ContextCompat.getColor.
     */
    private class RoleOption {
        private String code;
        private String label;
        private int colorRes;

        public RoleOption(String code, String label, int colorRes) {
            this.code = code;
            this.label = label;
            this.colorRes = colorRes;
        }

        public int getColorRes() {
            return colorRes;
        }

        public String getLabel() {
            return label;
        }

        public String getCode() {
            return code;
        }
    }
}
