/*
 * Screen for composing a player exchange proposal in the current league. onCreate copies
 * MyApplication.currentLeague into the static leagueData and finds the user's team by matching
 * team_user_email to the session email. It then loads the user's roster, while picking an opponent
 * through TeamSelectorClickListener and TeamSelectedListener sets selectedTeamId and reloads that
 * side. Taps on the two lists toggle players in offeredPlayers and requestedPlayers, which
 * PlayerAdapter reads to shade rows. The send menu action validates the choices, shows a summary,
 * and on confirmation calls ApiClient.createExchange with player names, a signed cash amount and
 * expirationMinutes.
 */
package com.torverex.fantamaster;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.JsonHttpResponseHandler;
import cz.msebera.android.httpclient.Header;
import toast.ToastUtils;

public class LeagueNewExchangeProposalActivity extends MyBaseActivity {
    /**
     * Static so the listener classes can read it through the class name; it is overwritten on
     * every onCreate and holds the league's "teams" array.
     */
    static JSONObject leagueData;
    /**
     * teamIds and teamNames are parallel: index i in both comes from entry i of the league's
     * "teams" array, and TeamSelectedListener indexes both with the picker's item id.
     */
    List<Long> teamIds;
    List<String> teamNames;
    /**
     * The first team whose team_user_email equals the session email, ignoring case; it stays null
     * if none matches, and then the own-roster request is skipped.
     */
    JSONObject myTeam;
    /**
     * Each selection list holds references to objects in its roster list, and contains/remove use
     * equals, which JSONObject does not override, so a selection only matches the exact instance
     * loaded; that is why reloading a roster clears its selection.
     */
    private List<JSONObject> myPlayers;
    private List<JSONObject> offeredPlayers;
    private List<JSONObject> otherPlayers;
    private List<JSONObject> requestedPlayers;
    /**
     * Each adapter is built over the matching roster list itself, so changing that list and
     * calling notifyDataSetChanged is enough to refresh the ListView.
     */
    private PlayerAdapter myPlayersAdapter;
    private PlayerAdapter otherPlayersAdapter;
    /**
     * Stays null until an opponent is picked; while it is null, loadPlayers empties the opponent
     * side instead of requesting it.
     */
    Long selectedTeamId;
    /**
     * Zero means no expiry; otherwise it holds one of the minute values set by
     * showExpirationDialog.
     */
    private int expirationMinutes = 0;

    /**
     * With myRoster true and myTeam set, it requests the user's roster; it then always handles the
     * opponent side, clearing it when no team is selected or requesting it otherwise. The progress
     * dialog is dismissed only on the opponent-side paths, so a call from onCreate, where
     * selectedTeamId is null, closes it at once while the own-roster request is still running.
     */
    final void loadPlayers(boolean myRoster) {
        Dialog loading = ProgressDialogs.show(this, "SCAMBI", "Caricamento rosa in corso...", true, false);
        if (myRoster && myTeam != null) {
            try {
                // If myTeam has no "id", getLong throws here and the empty catch below skips the
                // own-roster request entirely.
                ApiClient.getTeamPlayersInfo(myTeam.getLong("id"), new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                        // The response can arrive after the activity is gone, and touching views
                        // or showing toasts then is avoided by returning early.
                        if (isDestroyed()) {
                            return;
                        }
                        try {
                            // If response is null or lacks "error_message", the exception drops
                            // into the catch and the generic message is shown instead.
                            ToastUtils.error(LeagueNewExchangeProposalActivity.this, response.getString("error_message"), Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                            ToastUtils.error(LeagueNewExchangeProposalActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        if (isDestroyed()) {
                            return;
                        }
                        // Cleared first so the list is rebuilt rather than appended to; if parsing
                        // throws part-way, the players added so far stay in the list.
                        myPlayers.clear();
                        try {
                            JSONArray players = response.getJSONArray("players");
                            for (int i = 0; i < players.length(); ++i)
                                myPlayers.add(players.getJSONObject(i));
                            sortPlayers(myPlayers);
                        } catch (JSONException e) {
                            Log.e("TeamPlayers", e.getMessage());
                        }
                        // Old selections point at the replaced objects and would never match the
                        // new ones, so the offer is reset along with the roster.
                        offeredPlayers.clear();
                        if (myPlayersAdapter != null) {
                            myPlayersAdapter.notifyDataSetChanged();
                        }
                    }
                });
            } catch (JSONException e) {
            }
        }
        Long teamId = selectedTeamId;
        if (teamId == null) {
            if (loading != null) {
                loading.dismiss();
            }
            // With no opponent, both opponent lists are emptied and the header count is reset, so
            // stale players from a previous team cannot be requested.
            this.otherPlayers.clear();
            this.requestedPlayers.clear();
            ((TextView) this.findViewById(R.id.inExchangeHeader)).setText("(0) In cambio di");
            if (this.otherPlayersAdapter != null) {
                this.otherPlayersAdapter.notifyDataSetChanged();
            }
        } else {
            ApiClient.getTeamPlayersInfo(teamId, new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // A plain-text failure body is routed to the JSON overload with a null
                    // response, which then falls back to the generic error toast.
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    if (isDestroyed()) {
                        return;
                    }
                    if (loading != null) {
                        loading.dismiss();
                    }
                    try {
                        ToastUtils.error(LeagueNewExchangeProposalActivity.this, response.getString("error_message"), Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        ToastUtils.error(LeagueNewExchangeProposalActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (isDestroyed()) {
                        return;
                    }
                    if (loading != null) {
                        loading.dismiss();
                    }
                    otherPlayers.clear();
                    try {
                        JSONArray players = response.getJSONArray("players");
                        for (int i = 0; i < players.length(); ++i)
                            otherPlayers.add(players.getJSONObject(i));
                        sortPlayers(otherPlayers);
                    } catch (JSONException e) {
                        Log.e("TeamPlayers", e.getMessage());
                    }
                    ((TextView) findViewById(R.id.inExchangeHeader)).setText("(0) In cambio di");
                    requestedPlayers.clear();
                    if (otherPlayersAdapter != null) {
                        otherPlayersAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * Orders players by role and then by name, in place. Different non-T roles compare in reverse
     * lexicographic order, so P, D, C, A. T is placed before A and after every other role. Within
     * one role, names are compared case-sensitively in ascending order. For example, roles [A, T,
     * P, C, D] sort to P, D, C, T, A. A player missing "role" or "player" compares as equal to
     * anything, and any exception from the sort is swallowed.
     */
    private void sortPlayers(List<JSONObject> players) {
        try {
            Collections.sort(players, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject first, JSONObject second) {
                    try {
                        String firstRole = first.getString("role");
                        String secondRole = second.getString("role");
                        if (firstRole.equalsIgnoreCase("T") && secondRole.equalsIgnoreCase("T")) {
                            return first.getString("player").compareTo(second.getString("player"));
                        }
                        if (firstRole.equalsIgnoreCase("T")) {
                            // T against A gives -1, so T comes first; T against any other role
                            // gives 1, so T comes after it.
                            return secondRole.equalsIgnoreCase("A") ? -1 : 1;
                        }
                        if (secondRole.equalsIgnoreCase("T")) {
                            // This mirrors the branch above with the operands swapped, so that
                            // compare(a, b) and compare(b, a) stay opposite in sign.
                            return firstRole.equalsIgnoreCase("A") ? 1 : -1;
                        }
                        if (firstRole.equalsIgnoreCase(secondRole)) {
                            return first.getString("player").compareTo(second.getString("player"));
                        }
                        return -1 * firstRole.compareTo(secondRole);
                    } catch (JSONException e) {
                        return 0;
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Shows the expiry choices and converts the picked index to minutes: indexes 0 to 6 map to 30,
     * 60, 180, 360, 720, 1440 and 2880, and index 7 ("Nessuna Scadenza") or any other index gives
     * 0. For example, "3 Ore" is index 2, which gives 180, and updateExpirationLabel shows that as
     * 180 / 60 = "3 Ore".
     */
    private void showExpirationDialog() {
        try {
            final AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle("Scade tra")
                    .setItems(new CharSequence[]{"30 Minuti", "1 Ora", "3 Ore", "6 Ore", "12 Ore", "24 Ore", "48 Ore", "Nessuna Scadenza"}, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (which == 0) {
                                expirationMinutes = 30;
                            } else if (which == 1) {
                                expirationMinutes = 60;
                            } else if (which == 2) {
                                expirationMinutes = 180;
                            } else if (which == 3) {
                                expirationMinutes = 360;
                            } else if (which == 4) {
                                expirationMinutes = 720;
                            } else if (which == 5) {
                                expirationMinutes = 1440;
                            } else if (which == 6) {
                                expirationMinutes = 2880;
                            } else {
                                expirationMinutes = 0;
                            }
                            // The label is refreshed from the stored minutes, not from the tapped
                            // text, so it goes through the same mapping the send summary uses.
                            updateExpirationLabel();
                        }
                    })
                    .setCancelable(true)
                    .create();
            // The button coloring repeats DialogButtonColorListener's fixed scheme inline, with
            // null checks for buttons that are not there.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    try {
                        TextView positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        TextView negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                        TextView neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                        if (positiveButton != null) {
                            positiveButton.setTextColor(Color.parseColor("#090c65"));
                        }
                        if (negativeButton != null) {
                            negativeButton.setTextColor(Color.parseColor("#FF0040"));
                        }
                        if (neutralButton != null) {
                            neutralButton.setTextColor(Color.parseColor("#090c65"));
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
     * Converts expirationMinutes back into text: 0 or less gives "Nessuna Scadenza", up to 30
     * gives "30 Minuti", exactly 60 gives "1 Ora", and anything else gives whole hours, for
     * example 720 / 60 = "12 Ore". Integer division drops any leftover minutes, so a value such as
     * 90 would read "1 Ore".
     */
    private void updateExpirationLabel() {
        try {
            TextView expirationText = (TextView) findViewById(R.id.expirationEditText);
            if (expirationMinutes <= 0) {
                expirationText.setText("Nessuna Scadenza");
            } else if (expirationMinutes <= 30) {
                expirationText.setText("30 Minuti");
            } else if (expirationMinutes == 60) {
                expirationText.setText("1 Ora");
            } else {
                expirationText.setText(String.format("%d Ore", expirationMinutes / 60));
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_league_new_exchange_proposal);

        // currentLeague is the only source of teams here; without it the activity closes, and the
        // return stops the rest of setup from dereferencing null.
        leagueData = MyApplication.currentLeague;
        if (leagueData == null) {
            finish();
            return;
        }

        teamNames = new ArrayList<String>();
        teamIds = new ArrayList<Long>();
        myTeam = null;
        try {
            JSONArray teams = leagueData.getJSONArray("teams");
            for (int i = 0; i < teams.length(); ++i) {
                JSONObject team = teams.getJSONObject(i);
                // optString with a default keeps teams without an email from throwing, and the
                // null check keeps the first match if several teams share the email.
                if (myTeam == null && team.optString("team_user_email", "").equalsIgnoreCase(SessionManager.getInstance().getEmail()))
                    myTeam = team;
                teamNames.add(team.getString("team_name"));
                teamIds.add(team.getLong("id"));
            }
        } catch (JSONException e) {
            Log.e("LeagueTransfers", "Error: " + e.getMessage());
        }

        // These lists must exist before the adapters are built on them and before loadPlayers
        // runs, since the callbacks clear and fill them in place.
        myPlayers = new ArrayList<JSONObject>();
        offeredPlayers = new ArrayList<JSONObject>();
        otherPlayers = new ArrayList<JSONObject>();
        requestedPlayers = new ArrayList<JSONObject>();

        ListView myTeamList = (ListView) this.findViewById(R.id.myTeamList);
        ListView otherTeamList = (ListView) this.findViewById(R.id.otherTeamList);

        myPlayersAdapter = new PlayerAdapter(this, R.layout.player_small_cell, myPlayers);
        otherPlayersAdapter = new PlayerAdapter(this, R.layout.player_small_cell, otherPlayers);

        myTeamList.setAdapter(myPlayersAdapter);
        otherTeamList.setAdapter(otherPlayersAdapter);

        // Toggles the tapped player in or out of the offer and shades the row at once;
        // PlayerAdapter reapplies the same shading whenever rows are recycled.
        myTeamList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JSONObject player = myPlayers.get(position);
                if (offeredPlayers.contains(player)) {
                    offeredPlayers.remove(player);
                    view.setBackgroundResource(R.color.white);
                } else {
                    offeredPlayers.add(player);
                    view.setBackgroundResource(R.color.transparentgray);
                }
                ((TextView) findViewById(R.id.offerHeader)).setText(String.format("(%d) Offri", offeredPlayers.size()));
            }
        });

        // Same toggle as the user's list, but for players requested from the opponent.
        otherTeamList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JSONObject player = otherPlayers.get(position);
                if (requestedPlayers.contains(player)) {
                    requestedPlayers.remove(player);
                    view.setBackgroundResource(R.color.white);
                } else {
                    requestedPlayers.add(player);
                    view.setBackgroundResource(R.color.transparentgray);
                }
                ((TextView) findViewById(R.id.inExchangeHeader)).setText(String.format("(%d) In cambio di", requestedPlayers.size()));
            }
        });

        EditText cashText = (EditText) findViewById(R.id.cashEditText);
        TextView expirationText = (TextView) findViewById(R.id.expirationEditText);
        EditText message = (EditText) findViewById(R.id.message);
        TextView offerText = (TextView) findViewById(R.id.offerHeader);
        TextView inExchangeText = (TextView) findViewById(R.id.inExchangeHeader);
        TextView selectorText = (TextView) findViewById(R.id.selectorLabel);
        TextView teamLabel = (TextView) findViewById(R.id.teamLabel);
        CircleImageView teamImage = (CircleImageView) findViewById(R.id.teamImage);
        Button teamSelector = (Button) findViewById(R.id.selectorButton);
        cashText.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        expirationText.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        message.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        offerText.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        inExchangeText.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        selectorText.setTypeface(MyApplication.getTypeface("AkrobatRegular"));
        teamLabel.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        teamSelector.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        // The selector listener keeps references to these views so the pick handler can update the
        // label, logo and prompt.
        teamSelector.setOnClickListener(new TeamSelectorClickListener(this, teamLabel, teamImage, teamSelector, selectorText));
        // Setting this to null before the call makes loadPlayers fetch only the user's roster and
        // start with an empty opponent side.
        selectedTeamId = null;
        loadPlayers(true);

        final Button cashSelector = (Button) findViewById(R.id.cashSelector);
        cashSelector.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        // The chosen button text ("Offri" or "Chiedi") is read again at send time to decide the
        // sign of the cash amount.
        cashSelector.setOnClickListener(new OfferTypeClickListener(this, cashSelector));

        final Button expirationSelector = (Button) findViewById(R.id.expirationSelector);
        expirationSelector.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        expirationSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showExpirationDialog();
            }
        });
        // Run once so the label shows "Nessuna Scadenza" for the initial value of 0.
        updateExpirationLabel();

        // Failures while showing the interstitial are ignored so they cannot stop the screen from
        // opening.
        try {
            ((MyApplication) getApplication()).maybeShowInterstitial(this);
        } catch (Exception e) {
        }

        AnalyticsHelper.noop();
        AnalyticsHelper.logEvent("LeagueNewExchangeProposal");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.new_exchange_proposal, menu);
        return true;
    }

    /**
     * Send checks run in order (opponent chosen, at least one requested player, at least one
     * offered player), and only the first failing check is reported. Once they pass, it builds a
     * readable summary and a confirmation dialog, and the request is sent only after "SI".
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_send) {
            if (selectedTeamId == null) {
                ToastUtils.warning(LeagueNewExchangeProposalActivity.this, "Non hai selezionato nessuna squadra", Toast.LENGTH_LONG).show();
            } else if (requestedPlayers.size() == 0) {
                ToastUtils.warning(LeagueNewExchangeProposalActivity.this, "Non hai selezionato nessun giocatore della squadra avversaria", Toast.LENGTH_LONG).show();
            } else if (offeredPlayers.size() == 0) {
                ToastUtils.warning(LeagueNewExchangeProposalActivity.this, "Non hai selezionato nessun giocatore della tua squadra", Toast.LENGTH_LONG).show();
            } else {
                Button addSubButton = (Button) findViewById(R.id.cashSelector);
                EditText cashText = (EditText) findViewById(R.id.cashEditText);
                TextView selectedTeamText = (TextView) findViewById(R.id.teamLabel);
                final EditText message = (EditText) findViewById(R.id.message);
                // An empty or non-numeric cash field leaves the amount at 0, so the proposal still
                // goes out with no cash adjustment.
                int cashInt = 0;
                try {
                    cashInt = Integer.parseInt(cashText.getText().toString());
                } catch (Exception ignored) {
                }
                try {
                    String text = "Stai offrendo\n\n";
                    for (JSONObject player : offeredPlayers) {
                        text += player.getString("player") + "\n";
                    }
                    text += "\nin cambio di\n\n";
                    for (JSONObject player : requestedPlayers) {
                        text += player.getString("player") + "\n";
                    }
                    text += "\ne un conguaglio ";
                    // Text starting with "Offri" means the user pays the selected team; otherwise
                    // the adjustment is in the user's favour.
                    text += addSubButton.getText().toString().startsWith("Offri") ? "a favore di " + selectedTeamText.getText().toString() : "a tuo favore";
                    text += " di ";
                    text += cashInt;
                    text += " milioni.";
                    if (expirationMinutes <= 0) {
                        text += "\n\nLa proposta non ha nessuna scadenza";
                    } else {
                        // This repeats updateExpirationLabel's mapping so that the summary and the
                        // label agree for the same minute value.
                        text += String.format("\n\nLa proposta scade tra %s", expirationMinutes <= 30 ? "30 Minuti" : expirationMinutes == 60 ? "1 Ora" : String.format("%d Ore", expirationMinutes / 60));
                    }
                    text += "\n\nSei sicuro di voler procedere?";

                    // The sign encodes the direction: with "Offri" and 15 typed, 15 is sent; with
                    // "Chiedi", -15 is sent.
                    final int cash = addSubButton.getText().toString().startsWith("Offri") ? cashInt : -1 * cashInt;

                    final AlertDialog confirmDialog = new AlertDialog.Builder(LeagueNewExchangeProposalActivity.this)
                            .setTitle("SCAMBIO")
                            .setMessage(text)
                            .setCancelable(true)
                            .setPositiveButton("SI", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // A message that is empty after trimming is sent as null
                                    // rather than as an empty string.
                                    String messageText = message.getText().toString().trim().length() > 0 ? message.getText().toString().trim() : null;
                                    // Players are sent by their "player" name strings, not by
                                    // object or id.
                                    final List<String> offer = new ArrayList<>();
                                    final List<String> recv = new ArrayList<>();
                                    try {
                                        for (JSONObject player : offeredPlayers) {
                                            offer.add(player.getString("player"));
                                        }
                                        for (JSONObject player : requestedPlayers) {
                                            recv.add(player.getString("player"));
                                        }
                                        final Dialog progressDialog = ProgressDialogs.show(LeagueNewExchangeProposalActivity.this, "SCAMBIO", "Invio in corso...", true, false);
                                        // A JSONException from a player name or myTeam's id lands
                                        // in the empty catch below, so nothing is sent and no
                                        // progress dialog is left open, because that dialog is
                                        // created only after the names are read.
                                        ApiClient.createExchange(myTeam.getLong("id"), selectedTeamId, offer, recv, cash, expirationMinutes, messageText, new JsonHttpResponseHandler() {
                                            @Override
                                            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                                onFailure(statusCode, headers, throwable, (JSONObject) null);
                                            }

                                            @Override
                                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                                                if (isDestroyed()) {
                                                    return;
                                                }
                                                if (progressDialog != null) {
                                                    progressDialog.dismiss();
                                                }
                                                try {
                                                    ToastUtils.error(LeagueNewExchangeProposalActivity.this, response.getString("error_message"), Toast.LENGTH_LONG).show();
                                                } catch (Exception e) {
                                                    ToastUtils.error(LeagueNewExchangeProposalActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                                                }
                                            }

                                            @Override
                                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                                if (isDestroyed()) {
                                                    return;
                                                }
                                                if (progressDialog != null) {
                                                    progressDialog.dismiss();
                                                }
                                                ToastUtils.success(LeagueNewExchangeProposalActivity.this, "Proposta inviata con successo", Toast.LENGTH_LONG).show();
                                                // RESULT_OK tells the calling screen that a proposal
                                                // was created before this one closes.
                                                setResult(RESULT_OK);
                                                finish();
                                            }
                                        });
                                    } catch (JSONException e) {
                                    }
                                }
                            })
                            .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create();
                    confirmDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            try {
                                TextView positiveButton = confirmDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                                TextView negativeButton = confirmDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                                TextView neutralButton = confirmDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                                if (positiveButton != null) {
                                    positiveButton.setTextColor(Color.parseColor("#090c65"));
                                }
                                if (negativeButton != null) {
                                    negativeButton.setTextColor(Color.parseColor("#FF0040"));
                                }
                                if (neutralButton != null) {
                                    neutralButton.setTextColor(Color.parseColor("#090c65"));
                                }
                            } catch (Exception e) {
                            }
                        }
                    });
                    confirmDialog.show();
                } catch (JSONException e) {
                }

            }
            // The send item is consumed whether or not validation passed, so it never falls
            // through to the superclass.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * A single adapter class serves both lists; each instance finds its backing and selection
     * lists by comparing itself with myPlayersAdapter.
     */
    private class PlayerAdapter extends ArrayAdapter<JSONObject> {
        public PlayerAdapter(Context context, int resource, List<JSONObject> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            // Rows are recycled, so the inflated view is reused when available and every visible
            // property below is set on each call.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.player_small_cell, parent, false);
            }
            JSONObject player = (this == myPlayersAdapter ? myPlayers : otherPlayers).get(position);
            if (this == myPlayersAdapter) {
                // The background is set on both branches because a recycled row may carry the
                // shading of a different player.
                if (offeredPlayers.contains(player)) {
                    v.setBackgroundResource(R.color.transparentgray);
                } else {
                    v.setBackgroundResource(R.color.white);
                }
            } else {
                if (requestedPlayers.contains(player)) {
                    v.setBackgroundResource(R.color.transparentgray);
                } else {
                    v.setBackgroundResource(R.color.white);
                }
            }

            TextView roleText = (TextView) v.findViewById(R.id.playerRole);
            TextView labelText = (TextView) v.findViewById(R.id.playerName);
            ImageView icon = (ImageView) v.findViewById(R.id.teamImage);
            CircleImageView playerImage = (CircleImageView) v.findViewById(R.id.playerImage);
            TextView teamText = (TextView) v.findViewById(R.id.teamLabel);
            labelText.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            roleText.setTypeface(MyApplication.getTypeface("AkrobatExtraBold"));
            teamText.setTypeface(MyApplication.getTypeface("AkrobatBold"));

            try {
                labelText.setText(player.getString("player"));
                // Only the first three letters of the club name are shown, in upper case.
                teamText.setText(player.getString("team").substring(0, 3).toUpperCase());
                MyApplication.loadTeamLogo(icon, player.getString("team"));
                MyApplication.loadPlayerImage(playerImage, player.getString("player"), player.getString("team"), true);
                String roleString = player.getString("role");
                roleText.setText(roleString);
                // Each role letter picks a matching border color and badge; the role letters used
                // here are the same ones sortPlayers orders.
                switch (roleString) {
                    case "P":
                        playerImage.setBorderColor(ContextCompat.getColor(LeagueNewExchangeProposalActivity.this, R.color.goalkeeper));
                        roleText.setBackgroundResource(R.drawable.gk_small_background);
                        break;
                    case "D":
                        playerImage.setBorderColor(ContextCompat.getColor(LeagueNewExchangeProposalActivity.this, R.color.defender));
                        roleText.setBackgroundResource(R.drawable.df_small_background);
                        break;
                    case "C":
                        playerImage.setBorderColor(ContextCompat.getColor(LeagueNewExchangeProposalActivity.this, R.color.midfielder));
                        roleText.setBackgroundResource(R.drawable.md_small_background);
                        break;
                    case "T":
                        playerImage.setBorderColor(ContextCompat.getColor(LeagueNewExchangeProposalActivity.this, R.color.playmaker));
                        roleText.setBackgroundResource(R.drawable.tr_small_background);
                        break;
                    case "A":
                        playerImage.setBorderColor(ContextCompat.getColor(LeagueNewExchangeProposalActivity.this, R.color.attacker));
                        roleText.setBackgroundResource(R.drawable.at_small_background);
                        break;
                }
            } catch (JSONException e) {
                Log.e("LeagueExchanges", "Error: " + e.getMessage());
            }
            return v;
        }
    }
}
