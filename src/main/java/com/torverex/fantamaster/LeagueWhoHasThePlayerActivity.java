/*
 * Shows, for the current league, a player list filtered by role tab and name search, and for a
 * tapped player a bottom sheet of the league teams that own him. onCreate indexes the league's
 * teams by id, builds the tabs and the search listener, then asks the server for the players. On
 * success the response fills allPlayers, and filterPlayers copies the matching entries into
 * filteredPlayers, which backs PlayerAdapter. Tapping a row maps that player's league_teams ids
 * through teamsById into leagueTeams, which TeamAdapter shows as horizontal cards. The adapters
 * read filteredPlayers and leagueTeams directly, so these lists must be refilled before any notify
 * call.
 */
package com.torverex.fantamaster;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.google.android.material.tabs.TabLayout;
import com.makeramen.roundedimageview.RoundedImageView;

import cz.intik.overflowindicator.OverflowPagerIndicator;

import de.hdodenhof.circleimageview.CircleImageView;

import cz.msebera.android.httpclient.Header;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.loopj.android.http.JsonHttpResponseHandler;
import cz.intik.overflowindicator.SimpleSnapHelper;
import toast.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeagueWhoHasThePlayerActivity extends MyBaseActivity {

    /**
     * Set from MyApplication.currentLeague in onCreate and read later by the network callback for
     * the hide_teams option. Being static, it holds whichever league the most recently created
     * instance captured.
     */
    private static JSONObject leagueData;

    /**
     * Draws one player row from filteredPlayers, which is the same list instance handed to super,
     * so the adapter's count and the index used in getView always agree.
     */
    private class PlayerAdapter extends ArrayAdapter<JSONObject> {
        public PlayerAdapter(@NonNull Context context, int resource, @NonNull List<JSONObject> objects) {
            super(context, resource, objects);
        }

        @SuppressLint("SetTextI18n")
        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // A recycled row is reused, so every field set below must be set again, or cleared on
            // error, to avoid showing the previous player's data.
            View result = convertView;
            if (result == null) {
                LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                result = vi.inflate(R.layout.whp_cell, parent, false);
            }

            // Reads the outer list rather than getItem, which is equivalent only because onCreate
            // passes filteredPlayers itself to the constructor.
            JSONObject currentItem = filteredPlayers.get(position);

            // RECUPERA LE COMPONENTI GRAFICHE
            TextView playerRole = result.findViewById(R.id.playerRole);
            ImageView teamImage = result.findViewById(R.id.teamImage);
            TextView teamLabel = result.findViewById(R.id.teamLabel);
            CircleImageView playerImage = result.findViewById(R.id.playerImage);
            TextView playerName = result.findViewById(R.id.playerName);
            TextView playerValue = result.findViewById(R.id.playerValue);


            // SETTA I FONT GIUSTI
            playerRole.setTypeface(MyApplication.getTypeface("AkrobatExtraBold"));
            playerName.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            teamLabel.setTypeface(MyApplication.getTypeface("AkrobatBold"));

            // A missing role, name or team key jumps to the catch, which blanks the row's images
            // and texts.
            try {
                // SETTA RUOLO
                String role = currentItem.getString("role");
                playerRole.setText(role);
                // The codes match the role tabs built in onCreate. Any other value sets only the
                // text and leaves the background and border as they were.
                switch (role) {
                    case "P":
                        playerRole.setBackgroundResource(R.drawable.gk_small_background);
                        playerImage.setBorderColor(ContextCompat.getColor(LeagueWhoHasThePlayerActivity.this, R.color.goalkeeper));
                        break;
                    case "D":
                        playerRole.setBackgroundResource(R.drawable.df_small_background);
                        playerImage.setBorderColor(ContextCompat.getColor(LeagueWhoHasThePlayerActivity.this, R.color.defender));
                        break;
                    case "C":
                        playerRole.setBackgroundResource(R.drawable.md_small_background);
                        playerImage.setBorderColor(ContextCompat.getColor(LeagueWhoHasThePlayerActivity.this, R.color.midfielder));
                        break;
                    case "T":
                        playerRole.setBackgroundResource(R.drawable.tr_small_background);
                        playerImage.setBorderColor(ContextCompat.getColor(LeagueWhoHasThePlayerActivity.this, R.color.playmaker));
                        break;
                    case "A":
                        playerRole.setBackgroundResource(R.drawable.at_small_background);
                        playerImage.setBorderColor(ContextCompat.getColor(LeagueWhoHasThePlayerActivity.this, R.color.attacker));
                        break;
                }
                // SETTA NOME
                String thePlayerName = currentItem.getString("name");
                playerName.setText(thePlayerName);

                // SETTA SQUADRA
                teamLabel.setText(currentItem.getString("team").substring(0,3).toUpperCase());

                // SETTA LOGO SQUADRA
                MyApplication.loadTeamLogo(teamImage, currentItem.getString("team"));


                // SETTA LA FOTO DEL GIOCATORE
                MyApplication.loadPlayerImage(playerImage, thePlayerName, currentItem.getString("team"), false);

            } catch (JSONException e) {
                playerImage.setImageDrawable(null);
                teamImage.setImageDrawable(null);
                playerName.setText("");
                playerValue.setText("");
                playerRole.setText("");
            }




            return result;
        }
    }

    /**
     * Renders leagueTeams as cards in the bottom sheet. A new instance is created on each tap, but
     * it always reads the shared leagueTeams field.
     */
    private class TeamAdapter extends RecyclerView.Adapter<TeamAdapter.TeamViewHolder> {

        /**
         * Keeps only the root view; the child views are looked up again on every bind.
         */
        public class TeamViewHolder extends RecyclerView.ViewHolder {

            public ViewGroup itemRoot;

            public TeamViewHolder(View itemView) {
                super(itemView);
                itemRoot = (ViewGroup)itemView;
            }

        }

        @Override
        public void onBindViewHolder(@NonNull TeamViewHolder holder, int position) {
            JSONObject currentItem = leagueTeams.get(position);

            // RECUPERA LE COMPONENTI GRAFICHE
            TextView teamName = holder.itemRoot.findViewById(R.id.teamName);
            TextView playerName = holder.itemRoot.findViewById(R.id.playerName);
            RoundedImageView teamLogo = holder.itemRoot.findViewById(R.id.teamLogo);
            ImageView teamShirtLogo = holder.itemRoot.findViewById(R.id.teamShirtLogo);
            CircleImageView playerLogo = holder.itemRoot.findViewById(R.id.playerLogo);


            // SETTA I FONT GIUSTI
            teamName.setTypeface(MyApplication.getTypeface("AkrobatExtraBold"));
            playerName.setTypeface(MyApplication.getTypeface("AkrobatBold"));

            String teamPrimaryColor;
            String teamSecondaryColor;
            int teamCustomStyle;
            try {
                // A null color falls back to black or white, and the "#" prefix produces the form
                // Color.parseColor expects; for example "FF0000" becomes "#FF0000".
                teamPrimaryColor = "#" + (currentItem.isNull("primary_color") ? "000000" : currentItem.getString("primary_color"));
                teamSecondaryColor = "#" + (currentItem.isNull("secondary_color") ? "FFFFFF" : currentItem.getString("secondary_color"));
                // A null emblem_type uses style 1 when drawing the default shirt.
                teamCustomStyle = currentItem.isNull("emblem_type") ? 1 : currentItem.getInt("emblem_type");
                teamName.setText(currentItem.getString("team_name"));
                playerName.setText(currentItem.getString("coach"));

                // Setta foto player
                if (!currentItem.isNull("coach_pic")) {
                    // A coach_pic URL is loaded asynchronously by the shared ImageLoader;
                    // otherwise a placeholder drawable is set.
                    ImageLoader.getInstance().displayImage(currentItem.getString("coach_pic"), playerLogo);
                } else {
                    playerLogo.setImageResource(R.drawable.playerplaceholder);
                }

                // Setta logo squadra
                if (!currentItem.isNull("team_logo")) {
                    ImageLoader.getInstance().displayImage(currentItem.getString("team_logo"), teamLogo);
                } else {
                    // Without a team_logo URL, a default logo is drawn from the two team colors
                    // parsed above.
                    MyApplication.setDefaultTeamLogo(teamLogo, Color.parseColor(teamPrimaryColor), Color.parseColor(teamSecondaryColor));
                }

                // SETTA SHIRT SQUADRA
                if (!currentItem.isNull("shirt")) {
                    JSONObject shirtObject = currentItem.getJSONObject("shirt");
                    if (!shirtObject.isNull("shirt_url")) {
                        ImageLoader.getInstance().displayImage(shirtObject.getString("shirt_url"), teamShirtLogo);
                    } else {
                        MyApplication.setDefaultTeamShirt(teamShirtLogo, teamCustomStyle, Color.parseColor(teamPrimaryColor), Color.parseColor(teamSecondaryColor));
                    }
                } else {
                    MyApplication.setDefaultTeamShirt(teamShirtLogo, teamCustomStyle, Color.parseColor(teamPrimaryColor), Color.parseColor(teamSecondaryColor));
                }
            } catch (JSONException e) {
                // On any JSON error the card is blanked, so a recycled holder shows nothing stale.
                teamLogo.setImageDrawable(null);
                teamShirtLogo.setImageDrawable(null);
                playerLogo.setImageDrawable(null);
                playerName.setText("");
                teamName.setText("");
            }
        }

        @NonNull
        @Override
        public TeamViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflates with attachToRoot false, because the RecyclerView adds the item view
            // itself.
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.recycler_bottom_sheet_whp, parent, false);
            return new TeamViewHolder(itemView);
        }

        @Override
        public int getItemCount() {
            // Its size follows leagueTeams at call time, so refilling that list and notifying is
            // enough to refresh the cards.
            return leagueTeams.size();
        }
    }

    /**
     * Shown in onCreate before the request and dismissed in both the success and failure
     * callbacks.
     */
    private Dialog loadingDialog;
    private LeagueWhoHasThePlayerActivity.PlayerAdapter playersAdapter;
    private LeagueWhoHasThePlayerActivity.TeamAdapter teamsAdapter;
    /**
     * Holds every player from the last successful response; it stays null until onCreate creates
     * it, which filterPlayers checks.
     */
    private List<JSONObject> allPlayers;
    /**
     * Holds the subset currently shown. It is cleared and refilled in place, never reassigned,
     * because PlayerAdapter holds this instance.
     */
    private List<JSONObject> filteredPlayers;
    /**
     * Maps the league's team "id" (as a long) to its JSON, so each player's league_teams ids
     * resolve without scanning the array.
     */
    private Map<Long, JSONObject> teamsById = new HashMap<>();
    /**
     * Refilled on every player tap with the teams that own that player.
     */
    private List<JSONObject> leagueTeams = new ArrayList<>();
    /**
     * Created and registered only once, so repeated taps do not stack listeners. Its callback
     * reads the teamsAdapter field at run time, so it refreshes the latest adapter.
     */
    private BottomSheetLayout.OnSheetStateChangeListener sheetStateListener;

    /**
     * Rebuilds filteredPlayers from allPlayers using the selected tab and the search text, then
     * refreshes the list and scrolls it to the top.
     */
    private void filterPlayers() {
        // Skips calls that arrive before onCreate has created the player lists.
        if (allPlayers == null) return;

        filteredPlayers.clear();
        TabLayout roleTabLayout = findViewById(R.id.roleTabLayout);
        SearchView searchView = findViewById(R.id.searchView);
        String nameFilter = "";
        // The query is trimmed and lowercased; for example "  Ron " becomes "ron".
        if (searchView.getQuery() != null) nameFilter = searchView.getQuery().toString().trim().toLowerCase();
        String playerRole = null;
        // Tab 0 is "Tutti", so that position disables role filtering.
        boolean allRolesMode = roleTabLayout.getSelectedTabPosition() == 0;

        try {
            // The tab's text is the role letter itself, used for comparison below.
            if (!allRolesMode) playerRole = roleTabLayout.getTabAt(roleTabLayout.getSelectedTabPosition()).getText().toString();
            for (JSONObject player : allPlayers) {

                // FILTRA IN BASE AL TAB
                if (!allRolesMode && playerRole.equalsIgnoreCase("T") && !player.getBoolean("playmaker")) continue;
                // The other tabs compare the player's role code, ignoring case.
                if (!allRolesMode && !playerRole.equalsIgnoreCase("T") && !player.getString("role").equalsIgnoreCase(playerRole)) continue;

                // FILTRA IN BASE AL NOME
                if (nameFilter.length() > 0) {
                    // A case-insensitive substring match; "ron" matches "Ronaldo" and "Veron".
                    if (!player.getString("name").toLowerCase().contains(nameFilter)) continue;
                }

                filteredPlayers.add(player);

            }
        } catch (Exception e) {
            ToastUtils.error(this, "Si e' verificato un errore filtrando", Toast.LENGTH_SHORT).show();
        }
        if (playersAdapter != null) {
            playersAdapter.notifyDataSetChanged();
            ListView playersList = findViewById(R.id.playersList);
            // Scrolls back to the top, because the old position may point past the end of the
            // shorter list.
            playersList.setSelection(0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_league_who_has_the_player);

        leagueData = MyApplication.currentLeague;
        // Without a current league there is nothing to show. The return stops the rest of onCreate
        // from reading a null leagueData.
        if (leagueData == null) {
            finish();
            return;
        }

        try {
            JSONArray leagueJsonTeams = leagueData.getJSONArray("teams");
            for (int i = 0; i < leagueJsonTeams.length(); i++) {
                JSONObject team = leagueJsonTeams.getJSONObject(i);
                teamsById.put(team.getLong("id"), team);
            }
        } catch (JSONException ignored) {}


        // Aggiunge i tab
        TabLayout roleTabLayout = findViewById(R.id.roleTabLayout);
        // The tab order matters: filterPlayers treats index 0 as "all roles" and reads the other
        // tabs' text as role codes.
        roleTabLayout.addTab(roleTabLayout.newTab().setText("Tutti"));
        roleTabLayout.addTab(roleTabLayout.newTab().setText("P"));
        roleTabLayout.addTab(roleTabLayout.newTab().setText("D"));
        roleTabLayout.addTab(roleTabLayout.newTab().setText("C"));
        roleTabLayout.addTab(roleTabLayout.newTab().setText("T"));
        roleTabLayout.addTab(roleTabLayout.newTab().setText("A"));

        // Selected before the listener is added, so no filter runs during setup.
        roleTabLayout.getTabAt(0).select();

        roleTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                filterPlayers();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        SearchView searchView = findViewById(R.id.searchView);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Filtering on both submit and every text change gives live search as the user
                // types.
                filterPlayers();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                filterPlayers();
                return true;
            }
        });

        // Aggiunge i giocatori
        allPlayers = new ArrayList<>();
        filteredPlayers = new ArrayList<>();
        // The adapter gets the same filteredPlayers instance that filterPlayers mutates.
        playersAdapter = new PlayerAdapter(this, R.layout.whp_cell, filteredPlayers);
        ListView playersList = findViewById(R.id.playersList);
        playersList.setAdapter(playersAdapter);


        // Shown before the request; the flags passed here are interpreted by ProgressDialogs.
        loadingDialog = ProgressDialogs.show(this, "Chi ce l'ha?", "Caricamento in corso...", true, false);


        try {
            // A missing league id throws at this point, which the outer catch reports before
            // closing the activity.
            ApiClient.getWhoHasThePlayer(leagueData.getLong("id"), new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // A plain-text error body is routed to the JSON overload with a null object.
                    // There errorResponse.getString throws, and the generic message is shown
                    // instead.
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // The response may arrive after the activity is closed, so the callback then
                    // does nothing.
                    if (isDestroyed()) return;
                    if (loadingDialog != null) loadingDialog.dismiss();
                    try {
                        ToastUtils.error(LeagueWhoHasThePlayerActivity.this, errorResponse.getString("error_message"), Toast.LENGTH_LONG).show();
                    } catch (Exception e) {ToastUtils.error(LeagueWhoHasThePlayerActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();}
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (isDestroyed()) return;
                    if (loadingDialog != null) loadingDialog.dismiss();
                    try {
                        JSONArray playersArray = response.getJSONArray("players");

                        // Cleared first so a repeated response replaces the players instead of
                        // appending to them.
                        allPlayers.clear();
                        for (int i = 0; i < playersArray.length(); i++) {
                            JSONObject thePlayer = playersArray.getJSONObject(i);
                            allPlayers.add(thePlayer);
                        }


                        // Applies the current tab and search text to the new data and refreshes
                        // the list.
                        filterPlayers();

                        // An empty list with hide_teams set to "YES" (default "NO") explains why
                        // nothing is shown. A league without "options" instead throws, which leads
                        // to the error toast.
                        if (allPlayers.isEmpty() && leagueData.getJSONObject("options").optString("hide_teams", "NO").equalsIgnoreCase("YES")) {
                            ToastUtils.info(LeagueWhoHasThePlayerActivity.this, "Modalita' Rose Invisibili attivata", Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        ToastUtils.error(LeagueWhoHasThePlayerActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                    }
                }
            });
        } catch (JSONException e) {
            ToastUtils.error(this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // SE SI CLICCA SU UN GIOCATORE...
        playersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // NASCONDE LA TASTIERA QUANDO SI CLICCA SU UN GIOCATORE
                if (getCurrentFocus() != null) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }

                // Cleared before the sheet is rebuilt, so cards from the previous tap never mix
                // with the new ones.
                leagueTeams.clear();

                // Mostra la bottom sheet con le squadre che hanno il giocatore
                final BottomSheetLayout bottomSheet = findViewById(R.id.bottomsheet);
                // The peek height is 330 dp converted to pixels.
                bottomSheet.setPeekSheetTranslation(DimensionUtils.dpToPx(330));
                android.view.View sv = LayoutInflater.from(LeagueWhoHasThePlayerActivity.this).inflate(R.layout.bottom_sheet_whp, bottomSheet, false);
                bottomSheet.showWithSheetView(sv);
                teamsAdapter = new LeagueWhoHasThePlayerActivity.TeamAdapter();
                try {
                    // SETTA IL NOME DEL GIOCATORE
                    JSONObject clickedPlayer = filteredPlayers.get(position);
                    JSONArray leagueTeamsIds = clickedPlayer.getJSONArray("league_teams");
                    for (int i = 0; i < leagueTeamsIds.length(); i++) {
                        // Ids missing from teamsById are skipped. For example, ids [3, 7] with
                        // only team 3 known produce a single card.
                        Long teamId = leagueTeamsIds.getLong(i);
                        JSONObject team = teamsById.get(teamId);
                        if (team != null) {
                            leagueTeams.add(team);
                        }
                    }
                    String playerName = clickedPlayer.getString("name");
                    TextView title = bottomSheet.getSheetView().findViewById(R.id.titleBottomSheet);
                    title.setText("Chi ce l'ha " + playerName + "?");
                    title.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                } catch (JSONException e) {
                    ToastUtils.error(LeagueWhoHasThePlayerActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                    // Returns with the sheet already shown but its list not set up.
                    return;
                }


                // Popola la lista nella bottom sheet
                RecyclerView teamsThatHaveThePlayerRecyclerView = bottomSheet.getSheetView().findViewById(R.id.whpRecyclerView);
                LinearLayoutManager teamsLayoutManager = new LinearLayoutManager(LeagueWhoHasThePlayerActivity.this);
                // Horizontal, so the team cards scroll sideways in the sheet.
                teamsLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
                teamsThatHaveThePlayerRecyclerView.setLayoutManager(teamsLayoutManager);
                teamsThatHaveThePlayerRecyclerView.setAdapter(teamsAdapter);


                OverflowPagerIndicator pagerIndicator = bottomSheet.getSheetView().findViewById(R.id.view_pager_indicator);
                // The indicator follows the scroll position, and the snap helper, built with it,
                // settles the scroll on one card at a time.
                pagerIndicator.attachToRecyclerView(teamsThatHaveThePlayerRecyclerView);
                SimpleSnapHelper mySnapHelper = new SimpleSnapHelper(pagerIndicator);
                mySnapHelper.attachToRecyclerView(teamsThatHaveThePlayerRecyclerView);

                bottomSheet.peekSheet();
                if (sheetStateListener == null) {
                    sheetStateListener = new BottomSheetLayout.OnSheetStateChangeListener() {
                        @Override
                        public void onSheetStateChanged(BottomSheetLayout.State state) {
                            // The cards are rebound when the sheet is fully expanded.
                            if (state == BottomSheetLayout.State.EXPANDED) {
                                teamsAdapter.notifyDataSetChanged();
                            }
                        }
                    };
                    bottomSheet.addOnSheetStateChangeListener(sheetStateListener);
                }

            }
        });

        // Any failure while showing an interstitial is ignored, so the screen still opens.
        try {((MyApplication)getApplication()).maybeShowInterstitial(this);}catch (Exception e) {}
        AnalyticsHelper.noop();
        // Logs one analytics event each time this screen is created.
        AnalyticsHelper.logEvent("WhoHasThisPlayer");
    }

}
