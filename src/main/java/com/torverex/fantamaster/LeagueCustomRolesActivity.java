/*
 * Lists the players of the current league with their current and original roles, and lets the
 * league admin change or restore a player's role through the API. onCreate takes the league from
 * MyApplication, wires the search box, the two tabs and the list, then calls loadPlayers. A
 * successful load fills allPlayers and calls applyFilters, which rebuilds visiblePlayers for the
 * adapter. A row click goes to editRole when the role is unchanged and to confirmRestoreRole then
 * restoreRole otherwise. Both change the player JSONObject in place and re-run applyFilters, and
 * all requests share the progressDialog field.
 */
package com.torverex.fantamaster;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.ui.picker.PickerDialog;
import app.ui.picker.PickerItem;
import decoration.SpacingItemDecoration;
import cz.msebera.android.httpclient.Header;
import com.loopj.android.http.JsonHttpResponseHandler;
import toast.ToastUtils;

public class LeagueCustomRolesActivity extends MyBaseActivity {

    /**
     * Set in onCreate from MyApplication.currentLeague and read later for "id",
     * "options.playmaker" and "admin_email". Because it is static, the latest created instance
     * decides its value.
     */
    private static JSONObject league;
    private static List<String> roleOptions = null;

    /**
     * Only one progress dialog is tracked at a time. Each response handler dismisses whatever this
     * field holds when the response arrives.
     */
    private Dialog progressDialog;

    private PlayersAdapter adapter;
    /**
     * The full server list, refilled on each successful load. Its JSONObjects are the same
     * instances that visiblePlayers holds, so a put("role") on a player shows through both lists.
     */
    private List<JSONObject> allPlayers = new ArrayList<>();
    /**
     * The filtered and sorted subset that the adapter reads by position. Only applyFilters
     * rebuilds it.
     */
    private List<JSONObject> visiblePlayers = new ArrayList<JSONObject>();


    /**
     * Offers the roles a player may move to, worked out from original_role and the league's
     * playmaker option. For example, original "C" with playmaker "YES" offers D, T and A, while
     * any other playmaker value offers D and A. It is reached only from a row whose role still
     * equals original_role.
     */
    private void editRole(final JSONObject player){
        try {
            // A league without options.playmaker throws here. The outer catch swallows that, so no
            // picker and no message appear.
            String playmaker = league.getJSONObject("options").getString("playmaker");
            final String originalCurrentRole = player.getString("original_role");
            if (originalCurrentRole.equalsIgnoreCase("P")) {
                ToastUtils.warning(LeagueCustomRolesActivity.this, "Il ruolo di questo giocatore non e' personalizzabile", Toast.LENGTH_SHORT).show();
                return;
            }
            final List<String> roles = new ArrayList<String>();
            if (originalCurrentRole.equalsIgnoreCase("D")) {
                roles.add("C");
            } else if (originalCurrentRole.equalsIgnoreCase("C")) {
                roles.add("D");
                if (playmaker.equalsIgnoreCase("YES"))
                    roles.add("T");
                roles.add("A");
            } else if (originalCurrentRole.equalsIgnoreCase("T")) {
                roles.add("C");
                roles.add("A");
            } else if (originalCurrentRole.equalsIgnoreCase("A")) {
                roles.add("C");
                if (playmaker.equalsIgnoreCase("YES"))
                    roles.add("T");
            }
            // Empty when original_role is not D, C, T or A in any letter case, for example an
            // unexpected letter. P was already turned away above with the same warning.
            if (roles.size() == 0) {
                ToastUtils.warning(LeagueCustomRolesActivity.this, "Il ruolo di questo giocatore non e' personalizzabile", Toast.LENGTH_SHORT).show();
                return;
            }

            PickerDialog roleChooser = new PickerDialog(LeagueCustomRolesActivity.this, "Modifica Ruolo");
            PickerItem[] roleItems = new PickerItem[roles.size()];
            // Each item's id is its index j in roles, which lets the click handler map the choice
            // back with roles.get(id).
            for (int j = 0; j < roles.size(); j++)
                roleItems[j] = new PickerItem(j, roles.get(j), null);

            roleChooser.addItems(roleItems);
            roleChooser.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // id is the index set when the PickerItem was built, so it picks the letter
                    // the user tapped.
                    final String newRole = roles.get((int)id);
                    progressDialog = ProgressDialogs.show(LeagueCustomRolesActivity.this, "MODIFICA RUOLO", "Operazione in corso...", true, false);
                    try {
                        ApiClient.setPlayerCustomRole(league.getLong("id"), player.getString("name"), newRole, new JsonHttpResponseHandler() {

                            @Override
                            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                // A plain-text error body is forwarded with a null JSON object.
                                // errorResponse.getString then throws, and the catch below shows
                                // the generic message.
                                onFailure(statusCode, headers, throwable, (JSONObject) null);
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                // The response can arrive after the activity is gone. Returning
                                // early avoids dismissing dialogs and showing toasts on a dead
                                // activity.
                                if (LeagueCustomRolesActivity.this.isDestroyed()) {
                                    return;
                                }
                                if (progressDialog != null) progressDialog.dismiss();
                                try {
                                    ToastUtils.error(LeagueCustomRolesActivity.this, errorResponse.getString("error_message"), Toast.LENGTH_LONG).show();
                                } catch (Exception e) {
                                    ToastUtils.error(LeagueCustomRolesActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                                }
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                if (LeagueCustomRolesActivity.this.isDestroyed()) {
                                    return;
                                }
                                if (progressDialog != null) progressDialog.dismiss();
                                ToastUtils.success(LeagueCustomRolesActivity.this, "Operazione eseguita con successo", Toast.LENGTH_SHORT).show();
                                try {
                                    // Changes the shared object so applyFilters reclassifies it.
                                    // After this the player differs from original_role, so it
                                    // appears under the second tab and its row click now leads to
                                    // restore.
                                    player.put("role", newRole);
                                } catch (JSONException ignored) {
                                }
                                applyFilters();
                            }

                        });
                    } catch (JSONException ignored) {
                    }
                }

            });
            roleChooser.show();
        } catch (JSONException ignored) {
        }
    }

    /**
     * Rebuilds visiblePlayers from the selected tab and the search text. Tab 0 keeps every player
     * whose name starts with the query, or every player when the query is empty. Any other tab
     * keeps only players whose role differs from original_role, still prefix-filtered. Matching
     * ignores case, so the query "ro" keeps "Rossi" but not "Barone".
     */
    private void applyFilters(){

        visiblePlayers.clear();

        com.google.android.material.tabs.TabLayout tabLayout = (com.google.android.material.tabs.TabLayout) findViewById(R.id.tabLayout);

        SearchView searchView = (SearchView) findViewById(R.id.searchView);
        String filterString = searchView.getQuery().toString();

        // The common case, tab 0 with no query, copies the whole list without testing each name.
        if (tabLayout.getSelectedTabPosition() == 0 && (filterString == null || filterString.isEmpty())){
            visiblePlayers.addAll(allPlayers);
        }
        else {
            int filterStrategy = tabLayout.getSelectedTabPosition();
            try {
                if (filterStrategy == 0) {
                    filterString = filterString.toLowerCase();
                    for (JSONObject p : allPlayers) {
                        if (p.getString("name").toLowerCase().startsWith(filterString)) {
                            visiblePlayers.add(p);
                        }
                    }
                } else {
                    // An empty query becomes null, which the loop below reads as "accept any
                    // name".
                    if (filterString != null && !filterString.isEmpty())
                        filterString = filterString.toLowerCase();
                    else
                        filterString = null;
                    for (JSONObject p : allPlayers) {
                        if (p.getString("role").equalsIgnoreCase(p.getString("original_role")) == false) {
                            String playerName = p.getString("name").toLowerCase();
                            if (filterString == null || playerName.startsWith(filterString)) {
                                visiblePlayers.add(p);
                            }
                        }
                    }
                }
            } catch (JSONException ignored){}
        }

        // Ordino visiblePlayers per nome
        Collections.sort(visiblePlayers, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject player1, JSONObject player2) {
                try {
                    // String.compareTo is case-sensitive, so uppercase names sort before lowercase
                    // ones. A player without a name compares equal to anything.
                    return player1.getString("name").compareTo(player2.getString("name"));
                } catch (JSONException e) {
                    return 0;
                }
            }
        });

        RecyclerView playersList = (RecyclerView) findViewById(R.id.playersList);
        // The contents were replaced, so the list jumps back to the top instead of keeping an old
        // scroll offset.
        playersList.scrollToPosition(0);
        // The adapter is notified only once onCreate has created it. A full data-set change is
        // used because the whole list was rebuilt.
        if (adapter != null) adapter.notifyDataSetChanged();

    }

    /**
     * When firstRun is true a blocking progress dialog is shown. Otherwise the field is cleared so
     * the handlers have no leftover dialog to dismiss.
     */
    private void loadPlayers(boolean firstRun) {

        if (firstRun) {
            progressDialog = ProgressDialogs.show(LeagueCustomRolesActivity.this, "GESTIONE RUOLI", "Caricamento in corso...", true, false);
        }
        else {
            progressDialog = null;
        }

        try {
            ApiClient.getLeagueCustomRoles(league.getLong("id"), new JsonHttpResponseHandler() {

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    if (LeagueCustomRolesActivity.this.isDestroyed()) {
                        return;
                    }
                    if (progressDialog != null) progressDialog.dismiss();
                    try {
                        ToastUtils.error(LeagueCustomRolesActivity.this, errorResponse.getString("error_message"), Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        ToastUtils.error(LeagueCustomRolesActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (LeagueCustomRolesActivity.this.isDestroyed()) {
                        return;
                    }
                    if (progressDialog != null) progressDialog.dismiss();
                    try {
                        // Clearing first keeps a reload from duplicating players. If "players" is
                        // missing, the list stays empty and applyFilters is skipped, so the screen
                        // keeps its previous rows.
                        allPlayers.clear();
                        JSONArray players = response.getJSONArray("players");
                        for (int i = 0; i < players.length(); i++) {
                            allPlayers.add(players.getJSONObject(i));
                        }

                        applyFilters();
                    } catch (JSONException ignored) {
                    }
                }

            });
        } catch (JSONException ignored) {
        }
    }

    /**
     * Asks for confirmation before restoring. Only the positive button goes on to restoreRole, and
     * the negative button or a cancel just closes the dialog.
     */
    private void confirmRestoreRole(final JSONObject player){
        final AlertDialog dialog = new AlertDialog.Builder(LeagueCustomRolesActivity.this)
                .setTitle("RIPRISTINA RUOLO")
                .setMessage("Sei sicuro di voler ripristinare il ruolo?")
                .setCancelable(true)
                .setPositiveButton("SI", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        restoreRole(player);
                    }
                })
                .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        // AlertDialog creates its buttons when it is shown, so the buttons are coloured in onShow
        // rather than straight after create(). No neutral button is set, which is why each button
        // is checked for null.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface shownDialog) {
                try {
                    TextView okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    TextView cancelButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                    TextView neutralButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);

                    if (okButton != null) {
                        okButton.setTextColor(androidx.core.content.ContextCompat.getColor(LeagueCustomRolesActivity.this, R.color.colorPrimary));
                    }

                    if (cancelButton != null) {
                        cancelButton.setTextColor(androidx.core.content.ContextCompat.getColor(LeagueCustomRolesActivity.this, R.color.red));
                    }

                    if (neutralButton != null) {
                        neutralButton.setTextColor(androidx.core.content.ContextCompat.getColor(LeagueCustomRolesActivity.this, R.color.bluegrey));
                    }
                } catch (Exception e) { }
            }
        });
        dialog.show();
    }

    /**
     * Asks the server to drop the player's custom role. On success it copies original_role into
     * role, so the player leaves the second tab and its row click leads to editRole again.
     */
    private void restoreRole(final JSONObject player){
        try {
            progressDialog = ProgressDialogs.show(LeagueCustomRolesActivity.this, "RIPRISTINA RUOLO", "Operazione in corso...", true, false);
            // An exception here, including a missing id or name, is swallowed by the catch below.
            // The progress dialog shown above stays on screen in that case.
            ApiClient.resetPlayerCustomRole(league.getLong("id"), player.getString("name"), new JsonHttpResponseHandler() {

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    if (LeagueCustomRolesActivity.this.isDestroyed()) {
                        return;
                    }
                    if (progressDialog != null) progressDialog.dismiss();
                    try {
                        ToastUtils.error(LeagueCustomRolesActivity.this, errorResponse.getString("error_message"), Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        ToastUtils.error(LeagueCustomRolesActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (LeagueCustomRolesActivity.this.isDestroyed()) {
                        return;
                    }
                    if (progressDialog != null) progressDialog.dismiss();
                    ToastUtils.success(LeagueCustomRolesActivity.this, "Operazione eseguita con successo", Toast.LENGTH_SHORT).show();
                    try {
                        player.put("role", player.getString("original_role"));
                    } catch (JSONException ignored){}
                    applyFilters();
                }

            });
        }
        catch (Exception e){}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is set before the league check, so finish() runs on an inflated screen.
        setContentView(R.layout.activity_league_custom_roles);

        // Without a current league, every later step that reads league would fail, so the activity
        // closes at once.
        league = MyApplication.currentLeague;
        if (league == null) {
            finish();
            return;
        }

        // roleOptions is static, so it is filled only on the first creation in the process.
        if (roleOptions == null) {
            roleOptions = new ArrayList<String>();
            roleOptions.add("P");
            roleOptions.add("D");
            roleOptions.add("C");
            roleOptions.add("T");
            roleOptions.add("A");
        }

        SearchView searchView = (SearchView) findViewById(R.id.searchView);
        // Filtering re-runs on submit and on every keystroke.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                applyFilters();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                applyFilters();
                return true;
            }
        });

        com.google.android.material.tabs.TabLayout tabLayout = (com.google.android.material.tabs.TabLayout) findViewById(R.id.tabLayout);
        tabLayout.addTab(tabLayout.newTab().setText("Tutti"));
        tabLayout.addTab(tabLayout.newTab().setText("Personalizzati"));
        // Tab 0 is selected before the listener is attached, so this doesn't trigger applyFilters.
        // The first filtering happens when loadPlayers succeeds.
        tabLayout.getTabAt(0).select();
        tabLayout.addOnTabSelectedListener(new com.google.android.material.tabs.TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(com.google.android.material.tabs.TabLayout.Tab tab) {
                applyFilters();
            }

            @Override
            public void onTabUnselected(com.google.android.material.tabs.TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(com.google.android.material.tabs.TabLayout.Tab tab) {
                // Tapping the already-selected tab also re-runs filtering.
                applyFilters();
            }
        });

        RecyclerView playersList = (RecyclerView) findViewById(R.id.playersList);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        playersList.setLayoutManager(llm);
        // Adds a 1dp gap between rows, converted to pixels for the device density.
        playersList.addItemDecoration(new SpacingItemDecoration(DimensionUtils.dpToPx(1)));

        adapter = new PlayersAdapter();
        playersList.setAdapter(adapter);

        // This is the only load, and it blocks the screen with a progress dialog until the
        // response arrives.
        loadPlayers(true);

        // Any failure while showing an interstitial is swallowed so the screen still opens.
        try {
            ((MyApplication) getApplication()).maybeShowInterstitial(this);
        } catch (Exception ignored){}

        AnalyticsHelper.noop();
        AnalyticsHelper.logEvent("LeagueCustomRoles");
    }

    /**
     * Binds rows straight from visiblePlayers, so every change to the data needs applyFilters or a
     * notify call to show.
     */
    private class PlayersAdapter extends RecyclerView.Adapter<PlayersAdapter.PlayerViewHolder> {

        public class PlayerViewHolder extends RecyclerView.ViewHolder {
            public ViewGroup rootView;

            public PlayerViewHolder(View itemView) {
                super(itemView);
                rootView = (ViewGroup) itemView;
            }
        }


        @Override
        public PlayerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Fonts are set once when a row view is created, not on every bind, because recycled
            // views keep them.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.league_custom_roles_player_cell, parent, false);
            ((TextView) view.findViewById(R.id.playerName)).setTypeface(MyApplication.getTypeface("AkrobatBold"));
            ((TextView) view.findViewById(R.id.teamLabel)).setTypeface(MyApplication.getTypeface("AkrobatBold"));
            ((TextView) view.findViewById(R.id.playerRole)).setTypeface(MyApplication.getTypeface("AkrobatBold"));
            ((TextView) view.findViewById(R.id.playerOriginalRole)).setTypeface(MyApplication.getTypeface("AkrobatBold"));
            return new PlayerViewHolder(view);
        }

        @Override
        public void onBindViewHolder(PlayerViewHolder holder, int position) {

            // position comes from getItemCount, which is the size of visiblePlayers, so it is
            // always in range at bind time.
            final JSONObject player = visiblePlayers.get(position);

            TextView playerName = (TextView) holder.rootView.findViewById(R.id.playerName);
            TextView teamLabel = (TextView) holder.rootView.findViewById(R.id.teamLabel);
            ImageView teamImage = (ImageView) holder.rootView.findViewById(R.id.teamImage);
            CircleImageView playerImage = (CircleImageView) holder.rootView.findViewById(R.id.playerImage);
            TextView playerRole = (TextView) holder.rootView.findViewById(R.id.playerRole);
            TextView playerOriginalRole = (TextView) holder.rootView.findViewById(R.id.playerOriginalRole);

            // A player missing any of these four fields leaves the recycled row showing its
            // previous contents.
            try {
                String name = player.getString("name");
                String team = player.getString("team");
                final String role = player.getString("role");
                final String originalRole = player.getString("original_role");

                playerName.setText(name);
                // Shows at most the first three letters, uppercased: "Juventus" becomes "JUV", and
                // a shorter name is shown whole.
                teamLabel.setText(team.length() > 3 ? team.substring(0, 3).toUpperCase() : team.toUpperCase());
                playerRole.setText(role);
                // This switch matches exactly, case included, unlike the equalsIgnoreCase checks
                // elsewhere. Only these five letters set a background.
                switch (role) {
                    case "P":
                        playerRole.setBackgroundResource(R.drawable.gk_small_background);
                        break;
                    case "D":
                        playerRole.setBackgroundResource(R.drawable.df_small_background);
                        break;
                    case "C":
                        playerRole.setBackgroundResource(R.drawable.md_small_background);
                        break;
                    case "T":
                        playerRole.setBackgroundResource(R.drawable.tr_small_background);
                        break;
                    case "A":
                        playerRole.setBackgroundResource(R.drawable.at_small_background);
                        break;
                }

                playerOriginalRole.setText(originalRole);
                switch (originalRole) {
                    case "P":
                        playerOriginalRole.setBackgroundResource(R.drawable.gk_small_background);
                        break;
                    case "D":
                        playerOriginalRole.setBackgroundResource(R.drawable.df_small_background);
                        break;
                    case "C":
                        playerOriginalRole.setBackgroundResource(R.drawable.md_small_background);
                        break;
                    case "T":
                        playerOriginalRole.setBackgroundResource(R.drawable.tr_small_background);
                        break;
                    case "A":
                        playerOriginalRole.setBackgroundResource(R.drawable.at_small_background);
                        break;
                }
                // When the role is unchanged, the original-role badge and the arrow are hidden.
                // INVISIBLE still keeps their space, so rows stay aligned.
                if (role.equalsIgnoreCase(originalRole)) {
                    playerOriginalRole.setVisibility(View.INVISIBLE);
                    holder.rootView.findViewById(R.id.arrowRight).setVisibility(View.INVISIBLE);
                }
                else {
                    playerOriginalRole.setVisibility(View.VISIBLE);
                    holder.rootView.findViewById(R.id.arrowRight).setVisibility(View.VISIBLE);
                }

                MyApplication.loadTeamLogo(teamImage, team);
                MyApplication.loadPlayerImage(playerImage, name, null, false);

                // Only a user whose session email matches the league's admin_email, trimmed and
                // ignoring case, gets a clickable row.
                if (SessionManager.getInstance().getEmail().trim().equalsIgnoreCase(league.getString("admin_email").trim())) {
                    holder.rootView.setClickable(true);
                    holder.rootView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // role and originalRole are captured at bind time. After an edit or
                            // restore, notifyDataSetChanged rebinds the row, so the next click
                            // sees the new values.
                            if (role.equalsIgnoreCase(originalRole)) {
                                editRole(player);
                            }
                            else {
                                confirmRestoreRole(player);
                            }
                        }
                    });
                }
                else {
                    // Rows are recycled, so the listener is cleared here. Otherwise a row bound
                    // earlier for the admin would keep its old click handler.
                    holder.rootView.setClickable(false);
                    holder.rootView.setOnClickListener(null);
                }

            } catch (JSONException ignored){}

        }

        @Override
        public int getItemCount() {
            // Matches the list that onBindViewHolder indexes, so counts and positions stay in step
            // after each applyFilters.
            return visiblePlayers.size();
        }

    }

}
