/*
 * Shows the fantasy-league exchange proposals that involve the user's team, or every proposal in
 * the league, in a list filtered by direction and status. onCreate finds the user's team among the
 * league's teams, builds two tab rows and the list, then fetches the team's proposals. Each fetch
 * stores its JSON on the activity, and refreshList rebuilds visibleExchanges from the stored data
 * and the selected tabs. The league-wide list is fetched only when its tab is first opened, and
 * again after a child screen reports success. ProposalAdapter renders each proposal and resolves
 * team ids through teamsById.
 */
package com.torverex.fantamaster;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.material.tabs.TabLayout;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import toast.ToastUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeagueExchangesActivity extends MyBaseActivity {
    /**
     * Set from MyApplication.currentLeague in onCreate and read for the league id, its teams and
     * its options. Being static, it is shared by every instance of this activity.
     */
    private static JSONObject leagueData;

    /**
     * Server object holding the "received" and "sent" arrays for the user's team; null until the
     * first team fetch succeeds.
     */
    private JSONObject exchangesByTeam;
    /**
     * League-wide proposals. Null means not loaded yet, which makes the third direction tab
     * trigger a fetch; onActivityResult sets it back to null to force a reload.
     */
    private List<JSONObject> allExchanges;
    /**
     * Rows currently shown. refreshList may replace it with a new filtered list, so the adapter
     * and the click listener read this field rather than the list handed to the adapter's
     * constructor.
     */
    private List<JSONObject> visibleExchanges;
    private ProposalAdapter adapter;
    private JSONObject myTeam;
    /**
     * Every league team keyed by id, so rows can turn sender and recipient ids into names and
     * colours.
     */
    private Map<Long, JSONObject> teamsById;

    /**
     * Fetches the proposals of the user's team behind a blocking progress dialog and stores them
     * in exchangesByTeam for refreshList.
     */
    private void loadTeamExchanges() {
        try {
            final Dialog progressDialog = ProgressDialogs.show(this, "SCAMBI", "Caricamento in corso...", true, false);
            ApiClient.getTeamExchanges(myTeam.getLong("id"), new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // A failure with a plain-text body is routed to the JSON handler with a null
                    // error object. There getString throws, the catch below takes over, and the
                    // generic message is shown.
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // The response can arrive after the activity is gone, and touching its dialog
                    // or showing toasts then must be avoided.
                    if (isDestroyed())
                        return;
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    try {
                        // Shows the server's error_message when the body carries one. A missing
                        // key or a null body falls through to the generic message.
                        ToastUtils.error(LeagueExchangesActivity.this, errorResponse.getString("error_message"), Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        ToastUtils.error(LeagueExchangesActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (isDestroyed())
                        return;
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    try {
                        // Only the object is kept; refreshList picks "received" or "sent" from it
                        // according to the direction tab.
                        exchangesByTeam = response.getJSONObject("exchanges");
                        refreshList();
                    } catch (JSONException e) {
                        Log.e("LeagueTransfers", "Error: " + e.getMessage());
                    }
                }
            });
        } catch (JSONException e) {
        }
    }

    /**
     * Fetches every proposal in the league and copies it into allExchanges, then refreshes the
     * list. It mirrors loadTeamExchanges except for the endpoint and how the response is stored.
     */
    private void loadLeagueExchanges() {
        try {
            final Dialog progressDialog = ProgressDialogs.show(this, "SCAMBI", "Caricamento in corso...", true, false);
            ApiClient.getExchanges(leagueData.getLong("id"), new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // Same routing as the team fetch: a null error object leads to the generic
                    // toast.
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    if (isDestroyed())
                        return;
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    try {
                        ToastUtils.error(LeagueExchangesActivity.this, errorResponse.getString("error_message"), Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        ToastUtils.error(LeagueExchangesActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (isDestroyed())
                        return;
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    try {
                        // The list is reused when it already exists, so repeated fetches replace
                        // its content instead of adding duplicates.
                        if (allExchanges == null)
                            allExchanges = new ArrayList<>();
                        else
                            allExchanges.clear();
                        // If the "exchanges" key is missing, the exception is logged and
                        // allExchanges stays empty but non-null, so switching tabs will not fetch
                        // again.
                        JSONArray exchanges = response.getJSONArray("exchanges");
                        for (int i = 0; i < exchanges.length(); i++) {
                            allExchanges.add(exchanges.getJSONObject(i));
                        }
                        refreshList();
                    } catch (JSONException e) {
                        Log.e("LeagueTransfers", "Error: " + e.getMessage());
                    }
                }
            });
        } catch (JSONException e) {
        }
    }

    /**
     * Rebuilds visibleExchanges from the selected direction tab and then filters it by the
     * selected status tab. It can be called before any data has arrived and then shows the empty
     * state.
     */
    private void refreshList() {
        TabLayout tabLayout = (TabLayout)findViewById(R.id.tabLayout);
        TabLayout tabLayoutStatus = (TabLayout)findViewById(R.id.tabLayoutStatus);
        visibleExchanges.clear();
        // Direction tab 2 shows the league-wide list. Tab 0 reads the "received" array and tab 1
        // the "sent" array of the team data.
        if (tabLayout.getSelectedTabPosition() == 2) {
            if (allExchanges != null)
                visibleExchanges.addAll(allExchanges);
        } else {
            if (exchangesByTeam != null) {
                try {
                    // A missing array is silently ignored and leaves the list empty for this
                    // direction.
                    JSONArray json = exchangesByTeam.getJSONArray(tabLayout.getSelectedTabPosition() == 0 ? "received" : "sent");
                    for (int i = 0; i < json.length(); i++) {
                        visibleExchanges.add(json.getJSONObject(i));
                    }
                } catch (JSONException e) {
                }
            }
        }

        // Status tab positions 0, 1 and 2 map to the codes "p", "a" and "r". Position 3 leaves the
        // string empty and skips filtering, so every proposal of the chosen direction is shown.
        String status = "";
        if (tabLayoutStatus.getSelectedTabPosition() == 0)
            status = "p";
        else if (tabLayoutStatus.getSelectedTabPosition() == 1)
            status = "a";
        else if (tabLayoutStatus.getSelectedTabPosition() == 2)
            status = "r";

        if (!status.isEmpty()) {
            String filterStatus = status;
            // Filtering produces a new list and assigns it to the field. The adapter and the click
            // listener both read the field, so they see the filtered rows.
            visibleExchanges = visibleExchanges.stream().filter(e -> matchesStatus(filterStatus, e)).collect(Collectors.toList());
        }

        // The adapter is null during onCreate until it is built, and refreshList can run before
        // then.
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * Compares the status code case-insensitively. A proposal without a status yields "" and so
     * matches none of the three codes.
     */
    private static boolean matchesStatus(String status, JSONObject exchange) {
        return exchange.optString("status", "").equalsIgnoreCase(status);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both the detail screen and the new-proposal screen are started with request code 0, so
        // either one returning RESULT_OK reloads the data.
        if (requestCode == 0) {
            if (resultCode != RESULT_OK)
                return;
            TabLayout tabLayout = (TabLayout)findViewById(R.id.tabLayout);
            // Moves back to the received tab. If another tab was selected, its listener also runs
            // refreshList on the data still held.
            tabLayout.getTabAt(0).select();
            // Clearing the league-wide cache makes the next visit to the third direction tab fetch
            // it again, so it reflects the change just made.
            allExchanges = null;
            loadTeamExchanges();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_league_exchanges);
        // Without a current league there is nothing to show, so the screen closes at once.
        leagueData = MyApplication.currentLeague;
        if (leagueData == null) {
            finish();
            return;
        }
        teamsById = new HashMap<>();
        // The user's team is the first team whose team_user_email matches the session email,
        // compared case-insensitively.
        myTeam = null;
        try {
            JSONArray teams = leagueData.getJSONArray("teams");
            for (int i = 0; i < teams.length(); i++) {
                JSONObject team = teams.getJSONObject(i);
                teamsById.put(team.getLong("id"), team);
                if (myTeam == null) {
                    if (team.optString("team_user_email", "").equalsIgnoreCase(SessionManager.getInstance().getEmail()))
                        myTeam = team;
                }
            }
        } catch (JSONException e) {
            // A parse error stops the loop. Teams read before it stay in teamsById, and myTeam may
            // still be null.
            Log.e("LeagueTransfers", "Error: " + e.getMessage());
        }

        // Every later step relies on myTeam's id, so the screen closes when no team matches.
        if (myTeam == null) {
            ToastUtils.error(this, "Squadra non trovata").show();
            finish();
            return;
        }

        TabLayout tabLayout = (TabLayout)findViewById(R.id.tabLayout);
        tabLayout.addTab(tabLayout.newTab().setText("RICEVUTE"));
        tabLayout.addTab(tabLayout.newTab().setText("INVIATE"));
        tabLayout.addTab(tabLayout.newTab().setText("TUTTE"));
        // The listener is attached only after the first tab is selected, so this selection does
        // not call refreshList before visibleExchanges exists.
        tabLayout.getTabAt(0).select();
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Shows what is already held at once. If the league list is missing, the fetch
                // below calls refreshList again when it completes.
                refreshList();
                if (tab.getPosition() == 2 && allExchanges == null) {
                    loadLeagueExchanges();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        TabLayout tabLayoutStatus = (TabLayout)findViewById(R.id.tabLayoutStatus);
        tabLayoutStatus.addTab(tabLayoutStatus.newTab().setText("IN ATTESA"));
        tabLayoutStatus.addTab(tabLayoutStatus.newTab().setText("ACCETTATE"));
        tabLayoutStatus.addTab(tabLayoutStatus.newTab().setText("RIFIUTATE"));
        tabLayoutStatus.addTab(tabLayoutStatus.newTab().setText("TUTTE"));
        // The default status filter is "IN ATTESA", so the screen opens on pending proposals.
        tabLayoutStatus.getTabAt(0).select();
        tabLayoutStatus.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                refreshList();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // Created after the tab listeners are attached but before any user tap can reach
        // refreshList, which clears this list.
        visibleExchanges = new ArrayList<>();

        ListView proposalsList = (ListView) findViewById(R.id.exchangeProposalsList);
        proposalsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With no proposals, position 0 is the empty-state row, and this guard keeps a tap
                // on it from opening the detail screen.
                if (visibleExchanges.size() > position) {
                    JSONObject proposal = visibleExchanges.get(position);
                    Intent intent = new Intent(LeagueExchangesActivity.this, LeagueExchangeDetailActivity.class);
                    intent.putExtra("proposal", proposal.toString());
                    // The proposal is passed as a JSON string. Request code 0 makes a successful
                    // result reload the lists in onActivityResult.
                    startActivityForResult(intent, 0);
                }
            }
        });
        adapter = new ProposalAdapter(this, R.layout.league_exchanges_cell, visibleExchanges);
        proposalsList.setAdapter(adapter);

        Button newExchangeProposal = (Button)findViewById(R.id.newExchangeProposal);
        newExchangeProposal.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        newExchangeProposal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    JSONObject options = leagueData.getJSONObject("options");
                    // Proposals are blocked when the option is missing or equals "NO" in any case.
                    // Any other value opens the proposal screen.
                    if (!options.has("exchange_open") || options.getString("exchange_open").equalsIgnoreCase("NO")) {
                        ToastUtils.warning(LeagueExchangesActivity.this, "La finestra per gli scambi e' attuamente chiusa", Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(LeagueExchangesActivity.this, LeagueNewExchangeProposalActivity.class);
                    startActivityForResult(intent, 0);
                } catch (JSONException e) {
                    // A league without an "options" object ends here with only a log line, and
                    // nothing opens.
                    Log.e("LeagueExchanges", "Error: " + e.getMessage());
                }
            }
        });

        // Only the team's proposals load at start. The league-wide list waits for its tab.
        loadTeamExchanges();

        // Any exception from the interstitial call is ignored, so a failure there cannot stop the
        // screen from opening.
        try {
            ((MyApplication) getApplication()).maybeShowInterstitial(this);
        } catch (Exception e) {

        }
        AnalyticsHelper.noop();
        AnalyticsHelper.logEvent("LeagueExchangesProposals");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow closes this screen like the back button.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Renders each proposal row, or a single empty-state row when nothing matches. Count and view
     * type come from the activity's visibleExchanges field.
     */
    private class ProposalAdapter extends ArrayAdapter<JSONObject> {

        public ProposalAdapter(Context context, int resource, List<JSONObject> items) {
            super(context, resource, items);
        }

        @Override
        public int getViewTypeCount() {
            // Two row layouts: type 0 is a proposal and type 1 is the empty state. Keeping them
            // apart stops recycled views of one kind from being used for the other.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // The type depends on whether the list is empty, not on the position, because the
            // empty state is the only row in that case.
            if (visibleExchanges.size() == 0)
                return 1;
            return 0;
        }

        /**
         * Inflates one player row into the "in" or "out" column and fills it from the player
         * object. A new view is inflated on every call, so nothing from earlier rows carries over.
         */
        private void addPlayerView(LinearLayout layout, JSONObject player, boolean isIn) {
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View customView;
            if (isIn)
                customView = vi.inflate(R.layout.league_exchanges_player_in, layout, false);
            else
                customView = vi.inflate(R.layout.league_exchanges_player_out, layout, false);

            TextView playerRole = (TextView) customView.findViewById(R.id.playerRole);
            TextView playerName = (TextView) customView.findViewById(R.id.playerName);
            ImageView playerTeamImage = (ImageView) customView.findViewById(R.id.teamImage);
            TextView playerTeamName = (TextView) customView.findViewById(R.id.teamLabel);
            CircleImageView playerImage = (CircleImageView) customView.findViewById(R.id.playerImage);

            playerRole.setTypeface(MyApplication.getTypeface("AkrobatExtraBold"));
            playerName.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            playerTeamName.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            try {
                String name = player.getString("player");
                String playerRoleString = player.getString("role");
                String team = player.getString("team");

                playerName.setText(name);
                // The team label shows the first three letters of the team name in upper case, for
                // example "milan" becomes "MIL".
                playerTeamName.setText(team.substring(0, 3).toUpperCase());
                MyApplication.loadTeamLogo(playerTeamImage, team);
                MyApplication.loadPlayerImage(playerImage, name, team, true);
                playerRole.setText(playerRoleString);
                // Each role letter selects its own badge background and photo border colour. An
                // unknown letter keeps the layout's defaults.
                switch (playerRoleString) {
                    case "A":
                        playerRole.setBackgroundResource(R.drawable.at_small_background);
                        playerImage.setBorderColor(ContextCompat.getColor(LeagueExchangesActivity.this, R.color.attacker));
                        break;
                    case "D":
                        playerRole.setBackgroundResource(R.drawable.df_small_background);
                        playerImage.setBorderColor(ContextCompat.getColor(LeagueExchangesActivity.this, R.color.defender));
                        break;
                    case "C":
                        playerRole.setBackgroundResource(R.drawable.md_small_background);
                        playerImage.setBorderColor(ContextCompat.getColor(LeagueExchangesActivity.this, R.color.midfielder));
                        break;
                    case "P":
                        playerRole.setBackgroundResource(R.drawable.gk_small_background);
                        playerImage.setBorderColor(ContextCompat.getColor(LeagueExchangesActivity.this, R.color.goalkeeper));
                        break;
                    case "T":
                        playerRole.setBackgroundResource(R.drawable.tr_small_background);
                        playerImage.setBorderColor(ContextCompat.getColor(LeagueExchangesActivity.this, R.color.playmaker));
                        break;
                }
            } catch (JSONException e) {
                // A player missing a field is shown with a neutral badge "-" and the primary
                // colour border, so the row still renders.
                playerTeamName.setText("");
                playerTeamImage.setImageDrawable(null);
                playerRole.setText("-");
                playerRole.setBackgroundResource(R.drawable.first_pos_background);
                playerImage.setBorderColor(ContextCompat.getColor(LeagueExchangesActivity.this, R.color.colorPrimary));
            }
            // Added in both the success and the error case, so every player entry takes one row in
            // its column.
            layout.addView(customView);
        }

        @Override
        public int getCount() {
            // Returns 1 for an empty list, so the list view asks for one row and getView draws the
            // empty state.
            if (visibleExchanges.size() == 0)
                return 1;
            return visibleExchanges.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;

            // Empty-state rows have no data to bind, so a recycled one is returned unchanged.
            if (getItemViewType(position) == 1) {
                if (rowView == null) {
                    LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    rowView = vi.inflate(R.layout.league_exchanges_empty_state, parent, false);
                }
                return rowView;
            }

            if (rowView == null) {
                LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = vi.inflate(R.layout.league_exchanges_cell, parent, false);
            }

            // Safe here because type 0 is returned only when visibleExchanges is not empty and
            // getCount matches its size.
            JSONObject item = visibleExchanges.get(position);

            TextView proposalDate = (TextView) rowView.findViewById(R.id.proposalDate);
            TextView proposalStatusLabel = (TextView) rowView.findViewById(R.id.proposalStatusLabel);
            ImageView proposalStatusIcon = (ImageView) rowView.findViewById(R.id.proposalStatusIcon);
            ImageView senderTeamImage = (ImageView) rowView.findViewById(R.id.senderTeamImage);
            ImageView recipientTeamImage = (ImageView) rowView.findViewById(R.id.recipientTeamImage);
            TextView senderTeamName = (TextView) rowView.findViewById(R.id.senderTeamName);
            TextView recipientTeamName = (TextView) rowView.findViewById(R.id.recipientTeamName);
            TextView cashLabel = (TextView) rowView.findViewById(R.id.cashLabel);

            LinearLayout layoutIn = (LinearLayout) rowView.findViewById(R.id.playersInLayout);
            LinearLayout layoutOut = (LinearLayout) rowView.findViewById(R.id.playersOutLayout);

            proposalDate.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            proposalStatusLabel.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            senderTeamName.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            recipientTeamName.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            cashLabel.setTypeface(MyApplication.getTypeface("AkrobatBold"));

            // Recycled rows start from neutral placeholders so a missing field never shows the
            // previous proposal's data.
            proposalDate.setText("");
            proposalStatusLabel.setText("");
            proposalStatusIcon.setBackgroundResource(0);
            senderTeamName.setText("-");
            senderTeamImage.setImageDrawable(null);
            recipientTeamName.setText("-");
            recipientTeamImage.setImageDrawable(null);
            layoutIn.removeAllViews();
            layoutOut.removeAllViews();
            cashLabel.setText("-");

            try {
                proposalDate.setText(item.getString("proposal_datetime"));
                String stringStatus = item.getString("status");
                // An unknown status code leaves the label blank and the icon cleared from the
                // reset above.
                switch (stringStatus) {
                    case "a":
                        proposalStatusIcon.setBackgroundResource(R.color.emeraldgreen);
                        proposalStatusLabel.setTextColor(ContextCompat.getColor(LeagueExchangesActivity.this, R.color.emeraldgreen));
                        proposalStatusLabel.setText("Accettata");
                        break;
                    case "p":
                        proposalStatusIcon.setBackgroundResource(R.color.orange);
                        proposalStatusLabel.setTextColor(ContextCompat.getColor(LeagueExchangesActivity.this, R.color.orange));
                        proposalStatusLabel.setText("In attesa");
                        break;
                    case "r":
                        proposalStatusIcon.setBackgroundResource(R.color.red);
                        proposalStatusLabel.setTextColor(ContextCompat.getColor(LeagueExchangesActivity.this, R.color.red));
                        proposalStatusLabel.setText("Rifiutata");
                        break;
                }

                // Ids not found in teamsById, for example from teams absent from the league data,
                // show "-" with no logo.
                if (teamsById.containsKey(item.getLong("sender"))) {
                    JSONObject team = teamsById.get(item.getLong("sender"));
                    senderTeamName.setText(team.getString("team_name"));
                    // Teams with no colours fall back to a black primary and a white secondary;
                    // the hex strings are prefixed with "#" for Color.parseColor.
                    String primaryColor = "000000";
                    if (!team.isNull("primary_color")) {
                        primaryColor = team.getString("primary_color");
                    }
                    String secondaryColor = "FFFFFF";
                    if (!team.isNull("secondary_color")) {
                        secondaryColor = team.getString("secondary_color");
                    }
                    MyApplication.setDefaultTeamLogo(senderTeamImage, Color.parseColor("#" + primaryColor), Color.parseColor("#" + secondaryColor));
                } else {
                    senderTeamName.setText("-");
                    senderTeamImage.setImageDrawable(null);
                }

                // Same lookup and colour fallback as for the sender, applied to the recipient
                // team.
                if (teamsById.containsKey(item.getLong("recipient"))) {
                    JSONObject team = teamsById.get(item.getLong("recipient"));
                    recipientTeamName.setText(team.getString("team_name"));
                    String primaryColor = "000000";
                    if (!team.isNull("primary_color")) {
                        primaryColor = team.getString("primary_color");
                    }
                    String secondaryColor = "FFFFFF";
                    if (!team.isNull("secondary_color")) {
                        secondaryColor = team.getString("secondary_color");
                    }
                    MyApplication.setDefaultTeamLogo(recipientTeamImage, Color.parseColor("#" + primaryColor), Color.parseColor("#" + secondaryColor));
                } else {
                    recipientTeamName.setText("-");
                    recipientTeamImage.setImageDrawable(null);
                }

                JSONArray in = item.getJSONArray("in");
                JSONArray out = item.getJSONArray("out");

                List<JSONObject> playersIn = new ArrayList<>();
                List<JSONObject> playersOut = new ArrayList<>();

                for (int i = 0; i < in.length(); i++) {
                    playersIn.add(in.getJSONObject(i));
                }
                for (int i = 0; i < out.length(); i++) {
                    playersOut.add(out.getJSONObject(i));
                }

                // The columns are cleared again just before filling, so each row shows only this
                // proposal's players even after the earlier reset.
                layoutIn.removeAllViews();
                layoutOut.removeAllViews();
                for (JSONObject player : playersIn) {
                    addPlayerView(layoutIn, player, true);
                }
                for (JSONObject player : playersOut) {
                    addPlayerView(layoutOut, player, false);
                }

                // No cash or zero cash shows "-". Otherwise the sign is given from the user's
                // team's point of view where possible.
                if (item.isNull("cash") || item.getInt("cash") == 0) {
                    cashLabel.setText("-");
                } else {
                    int cash = item.getInt("cash");
                    boolean isRecipient = false;
                    if (item.getLong("recipient") == myTeam.getLong("id"))
                        isRecipient = true;
                    boolean isSender = false;
                    if (item.getLong("sender") == myTeam.getLong("id"))
                        isSender = true;

                    // A proposal the user's team is not part of shows the raw sign of cash, for
                    // example -3 becomes "-3" and 5 becomes "+5".
                    if (!isRecipient && !isSender) {
                        cashLabel.setText(String.format("%s%d", cash > 0 ? "+" : "-", Math.abs(cash)));
                    } else {
                        // For the user's team, positive cash is a gain to the recipient: cash 5
                        // shows "+5" to the recipient and "-5" to the sender, and cash -3 shows
                        // "-3" to the recipient and "+3" to the sender.
                        if (cash > 0) {
                            cashLabel.setText(String.format("%s%d", isRecipient ? "+" : "-", cash));
                        } else {
                            cashLabel.setText(String.format("%s%d", isRecipient ? "-" : "+", Math.abs(cash)));
                        }
                    }
                }
            } catch (JSONException e) {
            }

            return rowView;
        }

    }

}
