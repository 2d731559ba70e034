/*
 * Shows the free-transfer history of one team in the current league. onCreate picks the team whose
 * team_user_email matches the session email, or the first team if none does, then draws its header
 * and calls loadTransfers, which fetches that team's transfers and limits through ApiClient. The
 * fetched rows go into the transfers field, which FreeTransferAdapter shares by reference, so
 * refilling it and calling notifyDataSetChanged redraws the ListView. Each row nests one inflated
 * view per incoming and outgoing player, and the limits object drives the count label and
 * two-slice pie in updateLimitsChart. In non-public leagues a picker lets the user switch team,
 * which repeats the header and load steps.
 */
package com.torverex.fantamaster;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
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

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import de.hdodenhof.circleimageview.CircleImageView;

import app.ui.picker.PickerDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeagueFreeTransfersHistoryActivity extends MyBaseActivity {

    /**
     * Static, so every instance of the activity shares it; onCreate overwrites it from
     * MyApplication.currentLeague each time.
     */
    private static JSONObject league;
    /**
     * Taken from the last response's limits key, or null when that key is absent; null, or a null
     * ops_max, makes updateLimitsChart show the unlimited state.
     */
    private JSONObject limits;
    /**
     * Team whose transfers are shown: its id is sent with each load, and its name and colours fill
     * the header.
     */
    private JSONObject selectedTeam;

    /**
     * The same list object the adapter was built on; loadTransfers clears and refills it in place
     * instead of replacing it, so the adapter sees the new rows.
     */
    private List<JSONObject> transfers;
    private FreeTransferAdapter adapter;

    /**
     * Shows a progress dialog, then requests the selected team's transfers asynchronously, and
     * every callback dismisses that dialog. If selectedTeam has no id, getLong throws and the
     * empty catch means no request is sent.
     */
    private void loadTransfers() {
        final Dialog dialog = ProgressDialogs.show(this, "TRASFERIMENTI", "Caricamento in corso...", true, false);
        try {
            ApiClient.getTeamFreeTransfers(selectedTeam.getLong("id"), new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // Callbacks can arrive after the activity is gone; returning early keeps them
                    // from touching a destroyed activity's dialog and views.
                    if (isDestroyed()) return;
                    dialog.dismiss();
                    try {
                        // If errorResponse is null or has no error_message, the exception is
                        // caught and the generic message is shown instead.
                        toast.ToastUtils.error(LeagueFreeTransfersHistoryActivity.this, errorResponse.getString("error_message"), Toast.LENGTH_LONG).show();
                    } catch (Exception ex) {
                        toast.ToastUtils.error(LeagueFreeTransfersHistoryActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    if (isDestroyed()) return;
                    dialog.dismiss();
                    toast.ToastUtils.error(LeagueFreeTransfersHistoryActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                    if (isDestroyed()) return;
                    dialog.dismiss();

                    // Clearing happens before parsing, so a malformed response leaves the list
                    // empty or holding only the transfers parsed before the failing element.
                    transfers.clear();
                    try {
                        JSONArray transfersJSON = json.getJSONArray("transfers");
                        for(int i=0; i < transfersJSON.length(); i++) {
                            transfers.add(transfersJSON.getJSONObject(i));
                        }
                        // Reached only if every transfer parsed; a JSONException earlier keeps the
                        // previous limits, for example those of the team shown before a switch.
                        limits = json.has("limits") ? json.getJSONObject("limits") : null;
                    } catch (JSONException ex) {
                        Log.e("TeamFreeTransfers", ex.getMessage());
                    }

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                    // Runs even when parsing failed, so the chart always reflects whatever limits
                    // now holds.
                    updateLimitsChart();

                    try {
                        // An empty history in a league whose options.hide_teams is YES
                        // (case-insensitive, default NO) shows a warning toast; a missing options
                        // object is swallowed by the catch.
                        if (transfers.isEmpty() && league.getJSONObject("options").optString("hide_teams", "NO").equalsIgnoreCase("YES")) {
                            toast.ToastUtils.warning(LeagueFreeTransfersHistoryActivity.this, "Modalita' Rose Invisibili attivata", Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception ex) {}
                }
            });
        } catch (JSONException ex) {}
    }

    /**
     * Sets the label fonts, then shows either used/maximum operations with a pie, or the unlimited
     * text with the chart hidden.
     */
    private void updateLimitsChart() {
        TextView exchangesLimitsLabel = (TextView)findViewById(R.id.exchangesLimitsLabel);
        TextView exchangesLimitsValue = (TextView)findViewById(R.id.exchangesLimitsValue);

        PieChart chart = (PieChart)findViewById(R.id.exchangesLimitsChart);

        exchangesLimitsLabel.setTypeface(MyApplication.getTypeface("AkrobatRegular"));
        exchangesLimitsValue.setTypeface(MyApplication.getTypeface("AkrobatBold"));

        // A missing limits object and a null ops_max both mean there is no cap.
        if (limits != null && !limits.isNull("ops_max")) {
            try {
                // For example, ops_count 3 and ops_max 5 gives the text 3/5.
                exchangesLimitsValue.setText(String.format("%d/%d", limits.getInt("ops_count"), limits.getInt("ops_max")));

                // Pie chart for limits
                chart.setVisibility(View.VISIBLE);
                chart.setDescription(null);
                chart.setContentDescription("");
                chart.setNoDataText("");
                chart.setTransparentCircleRadius(0);
                // An 80% hole with no transparent ring, legend, entry labels or values turns the
                // pie into a thin progress ring.
                chart.setHoleRadius(80.f);
                chart.getLegend().setEnabled(false);
                chart.setUsePercentValues(true);
                chart.setDrawEntryLabels(false);
                List<PieEntry> entries = new ArrayList<>();
                entries.add(new PieEntry(limits.getInt("ops_count"), "Value"));
                // The second slice is the remaining allowance, clamped at zero: 3 of 5 gives
                // slices 3 and 2, while an over-limit 6 of 5 gives 6 and 0 instead of a negative
                // entry.
                entries.add(new PieEntry(Math.max(0, limits.getInt("ops_max") - limits.getInt("ops_count")), "Value"));
                PieDataSet dataSet = new PieDataSet(entries, "Dataset");
                dataSet.setDrawValues(false);
                // Colours apply in entry order: orange for used operations, bluegrey for the
                // remainder.
                dataSet.setColors(androidx.core.content.ContextCompat.getColor(this, R.color.orange), androidx.core.content.ContextCompat.getColor(this, R.color.bluegrey));
                chart.setData(new PieData(dataSet));
                // Disabling touch keeps the ring static, since it only displays a ratio.
                chart.setTouchEnabled(false);
                chart.invalidate();
            } catch (JSONException ex) {}
        } else  {
            exchangesLimitsValue.setText("Illimitati");
            // INVISIBLE keeps the chart's space in the layout, unlike GONE.
            chart.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Fills the header from selectedTeam. Label and image are only made visible after the name and
     * colours have been read, so a team without team_name leaves them as they were.
     */
    private void updateTeamHeader() {
        TextView teamLabel = (TextView)findViewById(R.id.teamLabel);
        CircleImageView teamImage = (CircleImageView)findViewById(R.id.teamImage);

        try {
            teamLabel.setText(selectedTeam.getString("team_name"));
            // Null colours fall back to 000000 and FFFFFF; the # prefix is added below because
            // Color.parseColor needs it.
            String primaryColor = selectedTeam.isNull("primary_color") ? "000000" : selectedTeam.getString("primary_color");
            String secondaryColor = selectedTeam.isNull("secondary_color") ? "FFFFFF" : selectedTeam.getString("secondary_color");
            MyApplication.setDefaultTeamLogo(teamImage, Color.parseColor("#"+primaryColor), Color.parseColor("#"+secondaryColor));
            teamLabel.setVisibility(View.VISIBLE);
            teamImage.setVisibility(View.VISIBLE);
        } catch (JSONException ex) {}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_league_free_transfers_history);

        // Without a current league there is nothing to show, so the activity closes before any
        // code reads the league.
        league = MyApplication.currentLeague;
        if( league == null) {
            this.finish();
            return;
        }

        transfers = new ArrayList<>();
        // The adapter wraps this same list, which loadTransfers later refills.
        adapter = new FreeTransferAdapter(this, R.layout.free_transfers_cell, transfers);
        ((ListView)findViewById(R.id.freeTransferPlayersList)).setAdapter(adapter);

        try {
            JSONArray teamsJSON = league.getJSONArray("teams");
            for(int i=0; i < teamsJSON.length(); i++) {
                JSONObject team = teamsJSON.getJSONObject(i);
                // optString avoids an exception for teams without an email field, and the match
                // ignores case; the first matching team wins.
                if( team.optString("team_user_email").equalsIgnoreCase(SessionManager.getInstance().getEmail()) ) {
                    selectedTeam = team;
                    break;
                }
            }
            if( selectedTeam == null ) {
                // Fallback when no team belongs to the user. With an empty teams array this throws
                // and is logged, and the null check below then closes the activity.
                selectedTeam = league.getJSONArray( "teams" ).getJSONObject( 0 );
            }
        } catch (JSONException e) {
            Log.e("LeagueTransfers", "Error: "+e.getMessage());
        }
        if( selectedTeam == null ) {
            this.finish();
            return;
        }

        TextView selectorLabel = (TextView)findViewById(R.id.selectorLabel);
        TextView teamLabel = (TextView)findViewById(R.id.teamLabel);
        CircleImageView teamImage = (CircleImageView)findViewById(R.id.teamImage);
        Button selectorButton = (Button)findViewById(R.id.selectorButton);

        selectorLabel.setTypeface(MyApplication.getTypeface("AkrobatRegular"));
        teamLabel.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        selectorButton.setTypeface(MyApplication.getTypeface("AkrobatBold"));

        try {
            // Public leagues (public == 1) hide the switcher, so only the default team can be
            // viewed; if public is missing, the catch leaves the button visible with no listener.
            if( league.getInt("public") == 1 ) {
                selectorButton.setVisibility(View.INVISIBLE);
            } else {
                selectorButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            JSONArray teamsJSON = league.getJSONArray("teams");
                            // Each row holds name, primary colour and secondary colour, with the
                            // same defaults as the header.
                            CharSequence[][] items = new CharSequence[teamsJSON.length()][3];
                            for (int i = 0; i < teamsJSON.length(); i++) {
                                items[i][0] = teamsJSON.getJSONObject(i).getString("team_name");
                                items[i][1] = teamsJSON.getJSONObject(i).isNull("primary_color") ? "000000" : teamsJSON.getJSONObject(i).getString("primary_color");
                                items[i][2] = teamsJSON.getJSONObject(i).isNull("secondary_color") ? "FFFFFF" : teamsJSON.getJSONObject(i).getString("secondary_color");
                            }
                            PickerDialog teamPicker = new PickerDialog(LeagueFreeTransfersHistoryActivity.this, "Seleziona Squadra");
                            teamPicker.addItems(PickerDialog.createColoredItems(items, 0));
                            teamPicker.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    try {
                                        // The clicked item's id indexes the teams array directly,
                                        // so ids must follow the order the items were built in.
                                        selectedTeam = league.getJSONArray("teams").getJSONObject((int) id);
                                        // The header changes at once, while the new transfers
                                        // arrive later in loadTransfers' callback.
                                        updateTeamHeader();
                                        loadTransfers();
                                    } catch (JSONException ex) {
                                        Log.e("LeagueTransfers", "Error: "+ex.getMessage());
                                    }
                                }
                            });
                            teamPicker.show();
                        } catch (JSONException ex) {
                            Log.e("LeagueTransfers", "Error: " + ex.getMessage());
                        }
                    }
                });
            }
        } catch (JSONException e) {}
        // The first header draw and load run only after the team has been resolved and the
        // switcher wired.
        updateTeamHeader();

        loadTransfers();

        // Any exception from the interstitial call is swallowed so it cannot stop the screen from
        // opening.
        try {
            ((MyApplication)getApplication()).maybeShowInterstitial(this);
        } catch (Exception ex) {}
        AnalyticsHelper.noop();
        AnalyticsHelper.logEvent("LeagueFreeTransfersHistory");
    }

    /**
     * Builds one card per transfer. getView reads the activity's transfers list directly rather
     * than the adapter's own item accessor, which works because both refer to the same list.
     */
    private class FreeTransferAdapter extends ArrayAdapter<JSONObject> {
        public FreeTransferAdapter(Context context, int resource, List<JSONObject> objects) {
            super(context, resource, objects);
        }

        /**
         * Inflates the in or out player layout without attaching it, fills it and appends it to
         * viewGroup. The append is the last step in the try block, so a player with a missing
         * field is left out of the row.
         */
        private void addPlayerView( LinearLayout viewGroup, JSONObject player, boolean playerIn ) {
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View cellLayout;
            if (playerIn) {
                cellLayout = inflater.inflate(R.layout.league_ft_player_in, viewGroup, false);
            } else {
                cellLayout = inflater.inflate(R.layout.league_ft_player_out, viewGroup, false);
            }

            TextView playerRole  = (TextView)cellLayout.findViewById(R.id.playerRole);
            TextView playerName  = (TextView)cellLayout.findViewById(R.id.playerName);
            ImageView teamImage  = (ImageView)cellLayout.findViewById(R.id.teamImage);
            TextView teamLabel   = (TextView)cellLayout.findViewById(R.id.teamLabel);
            CircleImageView playerImage  = (CircleImageView)cellLayout.findViewById(R.id.playerImage);
            TextView budgetLabel = (TextView)cellLayout.findViewById(R.id.budgetLabel);

            playerRole.setTypeface(    MyApplication.getTypeface("AkrobatExtraBold"));
            playerName.setTypeface(     MyApplication.getTypeface("AkrobatBold"));
            teamLabel.setTypeface(     MyApplication.getTypeface("AkrobatBold"));
            budgetLabel.setTypeface(   MyApplication.getTypeface("AkrobatBold"));

            try {
                String pName = player.getString("player");
                playerName.setText(pName);
                Integer budget = player.getInt("budget");
                // Type i shows the budget in red and any other type shows it in emerald green; the
                // number printed is the same.
                if( player.getString("type").equalsIgnoreCase("i") ) {
                    budgetLabel.setTextColor(androidx.core.content.ContextCompat.getColor(LeagueFreeTransfersHistoryActivity.this, R.color.red));
                    budgetLabel.setText(String.format("%d", budget));
                } else {
                    budgetLabel.setTextColor(androidx.core.content.ContextCompat.getColor(LeagueFreeTransfersHistoryActivity.this, R.color.emeraldgreen));
                    budgetLabel.setText(String.format("%d", budget));
                }
                // Without a role or a team the row shows placeholders and replaces the budget with
                // a dash in the primary colour.
                if( player.isNull("player_role") || player.isNull("player_team") ) {
                    teamLabel.setText("");
                    teamImage.setImageDrawable(null);
                    playerRole.setText("-");
                    playerRole.setBackgroundResource(R.drawable.first_pos_background);
                    playerImage.setBorderColor(androidx.core.content.ContextCompat.getColor(LeagueFreeTransfersHistoryActivity.this, R.color.colorPrimary));
                    budgetLabel.setTextColor(androidx.core.content.ContextCompat.getColor(LeagueFreeTransfersHistoryActivity.this, R.color.colorPrimary));
                    budgetLabel.setText("-");
                } else {
                    String pRole = player.getString("player_role");
                    String team = player.getString("player_team");
                    // The short label is the team name's first three letters in upper case, e.g.
                    // juventus becomes JUV.
                    teamLabel.setText(team.substring(0, 3).toUpperCase());
                    MyApplication.loadTeamLogo(teamImage, team);
                    MyApplication.loadPlayerImage(playerImage, pName, team, false);
                    playerRole.setText(pRole);
                    // Roles P, D, C, T and A each set a matching badge and border colour; any
                    // other role keeps the freshly inflated layout's defaults.
                    switch (pRole) {
                        case "P":
                            playerRole.setBackgroundResource(R.drawable.gk_small_background);
                            playerImage.setBorderColor(androidx.core.content.ContextCompat.getColor(LeagueFreeTransfersHistoryActivity.this, R.color.goalkeeper));
                            break;
                        case "D":
                            playerRole.setBackgroundResource(R.drawable.df_small_background);
                            playerImage.setBorderColor(androidx.core.content.ContextCompat.getColor(LeagueFreeTransfersHistoryActivity.this, R.color.defender));
                            break;
                        case "C":
                            playerRole.setBackgroundResource(R.drawable.md_small_background);
                            playerImage.setBorderColor(androidx.core.content.ContextCompat.getColor(LeagueFreeTransfersHistoryActivity.this, R.color.midfielder));
                            break;
                        case "T":
                            playerRole.setBackgroundResource(R.drawable.tr_small_background);
                            playerImage.setBorderColor(androidx.core.content.ContextCompat.getColor(LeagueFreeTransfersHistoryActivity.this, R.color.playmaker));
                            break;
                        case "A":
                            playerRole.setBackgroundResource(R.drawable.at_small_background);
                            playerImage.setBorderColor(androidx.core.content.ContextCompat.getColor(LeagueFreeTransfersHistoryActivity.this, R.color.attacker));
                            break;
                    }
                }
                viewGroup.addView(cellLayout);
            } catch (JSONException ex) {}
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                // A new cell is inflated only when the ListView has no recycled view to reuse.
                convertView = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.free_transfers_cell, parent, false);
            }
            JSONObject transfer = transfers.get(position);
            TextView transferDate = (TextView)convertView.findViewById(R.id.transferDate);
            TextView transferBudget = (TextView)convertView.findViewById(R.id.transferBudget);
            TextView inLabel = (TextView)convertView.findViewById(R.id.inLabel);
            TextView outLabel = (TextView)convertView.findViewById(R.id.outLabel);
            LinearLayout playersInLayout = (LinearLayout)convertView.findViewById(R.id.playersInLayout);
            LinearLayout playersOutLayout = (LinearLayout)convertView.findViewById(R.id.playersOutLayout);

            transferDate.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            transferBudget.setTypeface(MyApplication.getTypeface("AkrobatBold"));

            inLabel.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            outLabel.setTypeface(MyApplication.getTypeface("AkrobatBold"));

            try {
                // For example, day 12 yields the suffix (12a giornata) after the date text.
                transferDate.setText(String.format("%s (%da giornata)", transfer.getString("transfers_date"), transfer.getInt("day")));
                Integer budget = transfer.getInt("budget");
                // Zero and positive budgets get a leading plus in green, while negatives print
                // their own minus sign in red: 15 shows +15 and -20 shows -20.
                if( budget >= 0 ) {
                    transferBudget.setTextColor(androidx.core.content.ContextCompat.getColor(LeagueFreeTransfersHistoryActivity.this, R.color.emeraldgreen));
                    transferBudget.setText(String.format("+%d", budget));
                } else {
                    transferBudget.setTextColor(androidx.core.content.ContextCompat.getColor(LeagueFreeTransfersHistoryActivity.this, R.color.red));
                    transferBudget.setText(String.valueOf(budget));
                }

                // Both the in and out arrays must be present, otherwise the catch skips all the
                // player rendering below.
                JSONArray playersInJSON = transfer.getJSONArray("in");
                JSONArray playersOutJSON = transfer.getJSONArray("out");
                List<JSONObject> playersIn = new ArrayList<>();
                List<JSONObject> playersOut = new ArrayList<>();
                for (int i = 0; i < playersInJSON.length(); i++) {
                    playersIn.add(playersInJSON.getJSONObject(i));
                }
                for (int i = 0; i < playersOutJSON.length(); i++) {
                    playersOut.add(playersOutJSON.getJSONObject(i));
                }

                // Players in/out
                playersInLayout.removeAllViews();
                playersOutLayout.removeAllViews();
                // Both containers were just emptied because a recycled convertView still holds the
                // previous transfer's player views; each loop then appends one child per player.
                for (JSONObject player : playersIn) {
                    addPlayerView(playersInLayout, player, true);
                }
                for (JSONObject player : playersOut) {
                    addPlayerView(playersOutLayout, player, false);
                }

            } catch (JSONException ex) {}

            return convertView;
        }
    }
}
