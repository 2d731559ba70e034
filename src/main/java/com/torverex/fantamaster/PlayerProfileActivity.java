/*
 * Shows one player's profile screen: a header with photo, name, role, team, quoted value and
 * rating averages, followed by a fixed list of nine count statistics. All figures come from
 * TeamRepository.getPlayerHomeAwayStats, keyed by player name, rating source and season.
 * bindPlayerViews reloads that record into playerData, which both the header and StatsAdapter
 * read. The total/home/away buttons, the source picker and the season picker change shared fields
 * and then refresh the header or the list. The options menu also toggles the player in a favorites
 * string set kept in the default shared preferences. Advanced statistics are fetched over HTTP
 * through ApiClient and shown in a StatsDialog, but only when a feature flag is set or a rewarded
 * ad has unlocked them for this screen.
 */
package com.torverex.fantamaster;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.torverex.fantamaster.newguida.GuidaNewPlayerActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import com.loopj.android.http.JsonHttpResponseHandler;
import cz.msebera.android.httpclient.Header;
import app.ui.picker.PickerDialog;
import toast.ToastUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The header view must exist before updateTypeButtons or bindPlayerViews runs, so onCreate
 * inflates it first. The options menu items are only set once onCreateOptionsMenu has run.
 */
public class PlayerProfileActivity extends MyBaseActivity {

    /**
     * Static, so it outlives a single instance: a later launch without a "player" extra reuses the
     * last name shown, and onCreate finishes only when no name was ever given.
     */
    private static String playerName = null;
    /**
     * Static like playerName: it keeps the caller tag from an earlier launch when the new intent
     * carries none.
     */
    private static String activity = null;
    /**
     * Row loaded by bindPlayerViews for the current name, source and season; null means the player
     * has no data there, and every reader checks for that before use.
     */
    private ContentValues playerData = null;
    /**
     * Rating source key, read from the "player_selected_source" preference in onCreate and written
     * back there whenever the source picker changes it.
     */
    private String source;
    private StatsAdapter statsAdapter;
    private MenuItem favoriteItem, sourceItem, seasonItem;
    private View headerView;
    /**
     * Read by StatsAdapter.getView to choose the key suffix, and by updateTypeButtons to highlight
     * the matching button.
     */
    private int statsFilter = 0; // 0 = total, 1 = home, 2 = away
    /**
     * Set by the rewarded-ad callback; it lives only on this activity instance, so a new profile
     * screen asks again unless the feature flag is present.
     */
    private boolean advancedStatsUnlocked = false;
    /**
     * Also the last entry the season picker offers; bindPlayerViews shows the quoted value only
     * for this season.
     */
    private int season = 2025;

    /**
     * Also finishes the activity after the default back handling; the toolbar home button is
     * routed here too.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_player_profile);

        // An explicit "player" extra always replaces the static name before the null check below.
        String thePlayerName = getIntent().getStringExtra("player");
        if (thePlayerName != null) {
            playerName = thePlayerName;
        }

        // Without a name there is nothing to look up, so the screen closes before any view is
        // bound.
        if (playerName == null) {
            finish();
            return;
        }

        // On first use no source is stored, so the default key is both used and saved, and later
        // screens start from the same choice.
        source = PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext).getString("player_selected_source", null);
        if (source == null) {
            source = "corriere"; // Default
            PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext).edit().putString("player_selected_source", source).apply();
        }

        Button detailedButton = findViewById(R.id.detailedStats);
        detailedButton.setTypeface(MyApplication.getTypeface("AkrobatExtraBold"));
        detailedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The detail screen needs the numeric id from playerData, so it only opens when a
                // record was found for the current source and season.
                if (playerData != null) {
                    // Detailed stats
                    Intent intent = new Intent(PlayerProfileActivity.this, PlayerStatsActivity.class);
                    intent.putExtra("player", playerName);
                    intent.putExtra("playerId", playerData.getAsInteger("id"));
                    intent.putExtra("season", season);
                    intent.putExtra("source", source);
                    startActivity(intent);
                }
                else {
                    // Player not found
                    ToastUtils.warning(PlayerProfileActivity.this, "Statistiche non presenti", Toast.LENGTH_SHORT).show();
                }
            }
        });

        ListView statsList = findViewById(R.id.statsList);

        // Add header to list view
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated against the list for its layout parameters but not attached; addHeaderView
        // attaches it below.
        headerView = inflater.inflate(R.layout.player_profile_header, statsList, false);
        ImageView playerImage = headerView.findViewById(R.id.playerImage);
        MyApplication.loadPlayerImage(playerImage, playerName, null, true);
        TextView playerNameText = headerView.findViewById(R.id.playerName);
        playerNameText.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        playerNameText.setText(playerName);

        Button totalButton = headerView.findViewById(R.id.totalTypeButton);
        Button homeButton = headerView.findViewById(R.id.homeTypeButton);
        Button awayButton = headerView.findViewById(R.id.awayTypeButton);

        totalButton.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        homeButton.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        awayButton.setTypeface(MyApplication.getTypeface("AkrobatBold"));

        // Needs headerView, which was set just above; it colours the total button because
        // statsFilter starts at 0.
        updateTypeButtons();

        // Added before setAdapter, which older platform versions require for list header views.
        statsList.addHeaderView(headerView);
        statsList.setAdapter(statsAdapter = new StatsAdapter());

        // Runs after the adapter is set, so its notifyDataSetChanged call also fills the nine stat
        // rows with the loaded record.
        bindPlayerViews();

        // Each type button sets the filter, recolours the three buttons and redraws the rows; the
        // header figures stay unchanged because they already show total, home and away side by
        // side.
        totalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                statsFilter = 0;
                updateTypeButtons();
                statsAdapter.notifyDataSetChanged();
            }
        });

        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                statsFilter = 1;
                updateTypeButtons();
                statsAdapter.notifyDataSetChanged();
            }
        });

        awayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                statsFilter = 2;
                updateTypeButtons();
                statsAdapter.notifyDataSetChanged();
            }
        });

        // Keeps the stored caller tag when this launch has none, in the same way as playerName.
        String callerActivity = getIntent().getStringExtra("activity");
        if (callerActivity != null) {
            activity = callerActivity;
        }

        // The check ignores case, so "GUIDA" also hides the button.
        if (activity != null && activity.equalsIgnoreCase("guida")) {
            // If it has been opened from the guida, hide guide button
            headerView.findViewById(R.id.guidaButton).setVisibility(View.GONE);
        }
        else {
            // Opens the guide screen only when the guide feature is present and the players table
            // exists locally; otherwise it offers the ad/premium choice or, when only the table is
            // missing, shows a warning.
            headerView.findViewById(R.id.guidaButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Open guida
                    if (MyApplication.hasFeature("guida_asta_2025") && TeamRepository.hasPlayersTable()) {
                        // Premium
                        Intent intent = new Intent(PlayerProfileActivity.this, GuidaNewPlayerActivity.class);
                        intent.putExtra("player", playerName);
                        intent.putExtra("activity", "player_profile");
                        startActivity(intent);
                    }
                    else {
                        // With the feature present this branch is reached only because the players
                        // table is missing, which the else toast explains.
                        if (!MyApplication.hasFeature("guida_asta_2025")) {
                            // Show free/premium options
                            PickerDialog pickerDialog = new PickerDialog(PlayerProfileActivity.this, "Guida all'Asta");
                            pickerDialog.addItems(PickerDialog.createTextItems(new CharSequence[]{"Guarda Annuncio e Sblocca","Diventa Premium"}, 0));
                            pickerDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    if (id == 0) {
                                        // Free
                                        RewardedAdManager.getInstance().showRewardedVideo(PlayerProfileActivity.this, "Guida");
                                    }
                                    else {
                                        // Premium
                                        MyApplication.openInAppPurchase(PlayerProfileActivity.this);
                                    }
                                }
                            });
                            pickerDialog.show();
                        }
                        else {
                            ToastUtils.warning(PlayerProfileActivity.this, "Non hai ancora scaricato il database della Guida. Accedi alla Guida dalla homepage.", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        }

        // Checks the unlock state on each tap; a finished ad only sets the flag, so the user must
        // tap again to load the stats.
        headerView.findViewById(R.id.advancedStatsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                boolean browseEnabled = advancedStatsUnlocked || MyApplication.hasFeature("advanced_stats_2025");

                if (browseEnabled) {
                    // Open advanced stats
                    loadAdvancedStats();
                }
                else {
                    // Show free/premium options
                    PickerDialog pickerDialog = new PickerDialog(PlayerProfileActivity.this, "Statistiche");
                    pickerDialog.addItems(PickerDialog.createTextItems(new CharSequence[]{"Guarda Annuncio e Sblocca","Diventa Premium"}, 0));
                    pickerDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Id 0 is the first picker entry, the ad; any other id opens the
                            // purchase flow.
                            if (id == 0) {
                                // Free
                                RewardedAdManager.getInstance().showRewardedVideo(PlayerProfileActivity.this, "Statistiche", new RewardedAdManager.RewardCallback() {
                                    @Override
                                    public void onComplete() {
                                        Log.d("Ads", "Earned reward for Advanced Stats");
                                        advancedStatsUnlocked = true;
                                    }
                                    @Override
                                    public void onError(int code) {
                                        // Any error code other than 2 also sets the unlock flag;
                                        // code 2 leaves it locked.
                                        if (code != 2) {
                                            advancedStatsUnlocked = true;
                                        }
                                    }
                                });
                                // Logged as soon as the ad option is picked, whatever the outcome
                                // of the video.
                                AnalyticsHelper.logEvent("UnlockedAdvancedStats");
                            }
                            else {
                                // Premium
                                MyApplication.openInAppPurchase(PlayerProfileActivity.this);
                            }
                        }
                    });
                    pickerDialog.show();
                }
            }
        });

        // Any exception from the interstitial call is swallowed, so onCreate still goes on to log
        // the analytics event.
        try {
            ((MyApplication)getApplication()).maybeShowInterstitial(this);
        }
        catch (Exception ex) {}

        AnalyticsHelper.noop();
        AnalyticsHelper.logEvent("PlayerProfile");
    }

    /**
     * Reloads playerData for the current name, source and season, then restyles and fills every
     * header field; it is called again after each source or season change.
     */
    private void bindPlayerViews() {
        // A null result puts every figure into its "ND" state in the else branch below.
        playerData = TeamRepository.getPlayerHomeAwayStats(playerName, source, season);

        CircleImageView playerImage = headerView.findViewById(R.id.playerImage);
        TextView playerValue = headerView.findViewById(R.id.playerValue);
        TextView playerFantamedia = headerView.findViewById(R.id.playerFantamedia);
        TextView playerAvg = headerView.findViewById(R.id.playerMedia);
        TextView playerCaps = headerView.findViewById(R.id.playerGiocate);
        TextView playerCapsLabel = headerView.findViewById(R.id.giocateLabel);
        TextView quotazioneLabel = headerView.findViewById(R.id.quotazioneLabel);
        TextView mediaLabel = headerView.findViewById(R.id.mediaLabel);
        TextView fantamediaLabel = headerView.findViewById(R.id.fantamediaLabel);
        TextView playerFantamediaCasa = headerView.findViewById(R.id.playerFantamediaCasa);
        TextView playerMediaCasa = headerView.findViewById(R.id.playerMediaCasa);
        TextView playerFantamediaTrasferta = headerView.findViewById(R.id.playerFantamediaTrasferta);
        TextView playerMediaTrasferta = headerView.findViewById(R.id.playerMediaTrasferta);
        TextView fantamediaCasaLabel = headerView.findViewById(R.id.fantamediaCasaLabel);
        TextView mediaCasaLabel = headerView.findViewById(R.id.mediaCasaLabel);
        TextView fantamediaTrasfertaLabel = headerView.findViewById(R.id.fantamediaTrasfLabel);
        TextView mediaTrasfertaLabel = headerView.findViewById(R.id.mediaTrasfLabel);
        ImageView playerTeamImage = headerView.findViewById(R.id.teamImage);
        TextView playerTeamName = headerView.findViewById(R.id.teamLabel);
        TextView playerRole = headerView.findViewById(R.id.playerRole);

        TextView label1 = headerView.findViewById(R.id.label1);
        label1.setTypeface(MyApplication.getTypeface("AkrobatBold"));

        playerCaps.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        playerCapsLabel.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));

        ((Button)headerView.findViewById(R.id.guidaButton)).setTypeface(MyApplication.getTypeface("AkrobatExtraBold"));
        ((Button)headerView.findViewById(R.id.advancedStatsButton)).setTypeface(MyApplication.getTypeface("AkrobatExtraBold"));

        playerRole.setTypeface(MyApplication.getTypeface("AkrobatExtraBold"));
        playerTeamName.setTypeface(MyApplication.getTypeface("AkrobatBold"));

        playerValue.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        playerFantamedia.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        playerAvg.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        quotazioneLabel.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
        mediaLabel.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
        fantamediaLabel.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
        playerFantamediaCasa.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        playerMediaCasa.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        playerFantamediaTrasferta.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        playerMediaTrasferta.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        fantamediaCasaLabel.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
        mediaCasaLabel.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
        fantamediaTrasfertaLabel.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
        mediaTrasfertaLabel.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
        ((TextView)headerView.findViewById(R.id.label2)).setTypeface(MyApplication.getTypeface("AkrobatBold"));

        if (playerData != null) {
            // The quoted value exists only for the current season; older seasons show "ND".
            if (season == 2025) {
                // intValue truncates, so a stored 12.7 is shown as 12.
                playerValue.setText(String.valueOf(playerData.getAsFloat("value").intValue()));
            }
            else {
                playerValue.setText("ND");
            }

            // The role code sets the photo border colour, the badge text and its background; a
            // code outside P, D, C and A clears the badge.
            switch (playerData.getAsString("role")) {
                case "P":
                    playerImage.setBorderColor(ContextCompat.getColor(this, R.color.goalkeeper));
                    playerRole.setText("P");
                    playerRole.setBackgroundResource(R.drawable.gk_small_background);
                    break;
                case "D":
                    playerImage.setBorderColor(ContextCompat.getColor(this, R.color.defender));
                    playerRole.setText("D");
                    playerRole.setBackgroundResource(R.drawable.df_small_background);
                    break;
                case "C":
                    // From season 2016 on, a playmaker flag of 1 turns a midfielder into "C/T"
                    // with the playmaker colour and badge; earlier seasons ignore the flag.
                    playerImage.setBorderColor(ContextCompat.getColor(this, season >= 2016 &&
                            playerData.getAsInteger("playmaker") == 1 ? R.color.playmaker : R.color.midfielder));
                    playerRole.setText(season >= 2016 && playerData.getAsInteger("playmaker") == 1 ? "C/T" : "C");
                    playerRole.setBackgroundResource(season >= 2016 &&
                            playerData.getAsInteger("playmaker") == 1 ? R.drawable.tr_small_background : R.drawable.md_small_background);
                    break;
                case "A":
                    playerImage.setBorderColor(ContextCompat.getColor(this, season >= 2016 &&
                            playerData.getAsInteger("playmaker") == 1 ? R.color.playmaker : R.color.attacker));
                    playerRole.setText(season >= 2016 && playerData.getAsInteger("playmaker") == 1 ? "T/A" : "A");
                    playerRole.setBackgroundResource(season >= 2016 &&
                            playerData.getAsInteger("playmaker") == 1 ? R.drawable.tr_small_background : R.drawable.at_small_background);
                    break;
                default:
                    playerRole.setText("");
                    playerRole.setBackground(null);
                    break;
            }

            // Shows the first three letters of the team in upper case, for example "roma" becomes
            // "ROM", while the full name is used to load the logo.
            playerTeamName.setText(playerData.getAsString("team").substring(0, 3).toUpperCase());
            MyApplication.loadTeamLogo(playerTeamImage, playerData.getAsString("team"));

            // The appearances figure follows the chosen source and season, not the total/home/away
            // filter.
            playerCaps.setText(String.format("%d", playerData.getAsInteger("caps")));

            // Each average uses the same rule: a missing or zero value prints "SV", otherwise two
            // decimals, so 6.456 becomes "6.46".
            Float fmarkavg = playerData.getAsFloat("fmarkavg");
            if (fmarkavg != null && fmarkavg != 0)
                playerFantamedia.setText(String.format("%.2f", fmarkavg));
            else
                playerFantamedia.setText("SV");
            Float markavg = playerData.getAsFloat("markavg");
            if (markavg != null && markavg != 0)
                playerAvg.setText(String.format("%.2f", markavg));
            else
                playerAvg.setText("SV");
            Float fmarkavg_home = playerData.getAsFloat("fmarkavg_home");
            if (fmarkavg_home != null && fmarkavg_home != 0)
                playerFantamediaCasa.setText(String.format("%.2f", fmarkavg_home));
            else
                playerFantamediaCasa.setText("SV");
            Float markavg_home = playerData.getAsFloat("markavg_home");
            if (markavg_home != null && markavg_home != 0)
                playerMediaCasa.setText(String.format("%.2f", markavg_home));
            else
                playerMediaCasa.setText("SV");
            Float fmarkavg_away = playerData.getAsFloat("fmarkavg_away");
            if (fmarkavg_away != null && fmarkavg_away != 0)
                playerFantamediaTrasferta.setText(String.format("%.2f", fmarkavg_away));
            else
                playerFantamediaTrasferta.setText("SV");
            Float markavg_away = playerData.getAsFloat("markavg_away");
            if (markavg_away != null && markavg_away != 0)
                playerMediaTrasferta.setText(String.format("%.2f", markavg_away));
            else
                playerMediaTrasferta.setText("SV");
        }
        else {
            playerCaps.setText("ND");
            playerValue.setText("ND");
            playerFantamedia.setText("ND");
            playerAvg.setText("ND");
            playerFantamediaCasa.setText("ND");
            playerFantamediaTrasferta.setText("ND");
            playerMediaCasa.setText("ND");
            playerMediaTrasferta.setText("ND");
            playerTeamImage.setImageDrawable(null);
            playerRole.setText("");
            playerRole.setBackground(null);
        }

        // The adapter is null only on the first call from onCreate before setAdapter; otherwise
        // the rows are redrawn so they match the newly loaded record.
        if (statsAdapter != null) {
            statsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Requests stats for this single player and expects a response shaped as {"stats":
     * {playerName: {...}}}; the progress dialog stays up until either callback dismisses it.
     */
    private void loadAdvancedStats() {
        final Dialog dialog = ProgressDialogs.show(this, "STATISTICHE", "Caricamento in corso...", true, false);

        // The request is sent with a list of one name, so the response is searched only for that
        // name.
        ApiClient.getStats(Collections.singletonList(playerName), new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // A response arriving after the screen is gone is dropped without touching the
                // dialog or showing a toast.
                if (isDestroyed()) return;

                dialog.dismiss();

                try {
                    // A response without an entry for this player counts as an error, like a JSON
                    // parsing failure.
                    if (response.getJSONObject("stats").has(playerName)) {
                        try {
                            JSONObject statsJson = response.getJSONObject("stats").getJSONObject(playerName);

                            showAdvancedStats(statsJson);
                        }
                        catch (JSONException ex) {
                            ToastUtils.error(PlayerProfileActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        ToastUtils.error(PlayerProfileActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                    }
                }
                catch (JSONException ex) {
                    ToastUtils.error(PlayerProfileActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // The plain-text failure passes a null JSON response, so the error_message lookup
                // below throws and the generic message is shown.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                if (isDestroyed()) return;

                dialog.dismiss();

                try {
                    // Shows the server's error_message when the failure body has one; a null body
                    // or a missing key falls back to the generic toast.
                    ToastUtils.error(PlayerProfileActivity.this, response.getString("error_message"), Toast.LENGTH_LONG).show();
                }
                catch (Exception ex) {
                    ToastUtils.error(PlayerProfileActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                }
            }

        });
    }

    /**
     * Logs the opening, then shows the parsed stats in a dialog closed by back or an outside tap.
     */
    private void showAdvancedStats(JSONObject statsJson) {
        AnalyticsHelper.logEvent("OpenAdvancedStats");

        StatsDialog dialog = new StatsDialog(this, statsJson);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Always shows nine rows built from three parallel arrays of nine (stat key, label, icon),
     * indexed by row position and read from playerData.
     */
    private class StatsAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            // Fixed at nine to match the length of the key, label and icon arrays in getView;
            // changing one means changing all of them.
            return 9;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Rows carry no item objects, so the position serves as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when the list passes one in; otherwise it inflates a new cell.
            View cellView = convertView;
            if (cellView == null) {
                LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                cellView = inflater.inflate(R.layout.player_profile_stat_cell, parent, false);
            }

            String[] keys;
            String[] labels;
            int[] images;
            // Goalkeepers swap goals scored for goals conceded and penalties scored for penalties
            // saved; the other seven rows stay the same.
            if (playerData != null && playerData.getAsString("role").equalsIgnoreCase("P")) {
                // Different keys and icons if the player is a goalkeeper
                keys =   new String[] { "caps", "gotgoals", "assists", "ycards", "rcards", "enters", "exits", "spenalties", "mpenalties" };
                labels = new String[] { "Presenze", "Gol subiti", "Assist", "Ammonizioni", "Espulsioni", "Subentrato", "Sostituito", "Rigori parati", "Rigori sbagliati" };
                images = new int[]  { R.drawable.caps, R.drawable.gotgoal, R.drawable.assist, R.drawable.yellowcard, R.drawable.redcard, R.drawable.in, R.drawable.out, R.drawable.savedpenalty, R.drawable.missedpenalty };
            }
            else {
                keys = new String[] { "caps", "goals", "assists", "ycards", "rcards", "enters", "exits", "penalties", "mpenalties" };
                labels = new String[] { "Presenze", "Gol", "Assist", "Ammonizioni", "Espulsioni", "Subentrato", "Sostituito", "Rigori segnati", "Rigori sbagliati" };
                images = new int[]  { R.drawable.caps, R.drawable.goal, R.drawable.assist, R.drawable.yellowcard, R.drawable.redcard, R.drawable.in, R.drawable.out, R.drawable.penalty, R.drawable.missedpenalty };
            }

            ImageView icon = cellView.findViewById(R.id.statIcon);
            TextView label = cellView.findViewById(R.id.statLabel);
            TextView value = cellView.findViewById(R.id.statValue);

            label.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            value.setTypeface(MyApplication.getTypeface("AkrobatBold"));

            // The suffix picks the home or away column, for example filter 1 at position 1 reads
            // "goals_home", or "gotgoals_home" for a goalkeeper.
            String type = "";
            switch (statsFilter) {
                case 0:
                    type = "";
                    break;
                case 1:
                    type = "_home";
                    break;
                case 2:
                    type = "_away";
                    break;
                default:
                    break;
            }

            // Position is between 0 and 8 because getCount returns 9, and the list header is not
            // passed to this adapter.
            icon.setImageResource(images[position]);
            label.setText(labels[position]);
            if (playerData != null) {
                // The composed key, such as "caps_away", must exist in playerData as an integer.
                value.setText(playerData.getAsInteger(keys[position] + type).toString());
            }
            else {
                value.setText("ND");
            }

            return cellView;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.player_profile, menu);
        // The menu items are picked by position, so their order in the menu resource must be
        // favorite, source, season.
        favoriteItem = menu.getItem(0);
        sourceItem = menu.getItem(1);
        seasonItem = menu.getItem(2);

        // Prints the two-digit season span, for example 2025 gives "25/26"; no zero padding is
        // added, so 2006 gives "6/7".
        seasonItem.setTitle(String.format("%d/%d", season-2000, season-2000+1));

        // Show selected source
        if (source != null) {
            // The default label is shared with the default source key, so any unknown stored key
            // also shows "FM".
            switch (source) {
                case "corriere":
                default:
                    sourceItem.setTitle("FM");
                    break;
                case "gazzetta":
                    sourceItem.setTitle("GAZ.");
                    break;
                case "fantagazzetta":
                    sourceItem.setTitle("RED.");
                    break;
            }
        }

        // Needs favoriteItem, which was assigned just above, so the icon reflects whether this
        // player is already saved.
        updateFavoriteIcon();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item returns true; anything else goes to the superclass.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            onBackPressed();

            return true;
        }

        if (id == R.id.action_favorite) {
            // Manage favorite button
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext);
            // The key is the package name plus ".favorites", the same key that updateFavoriteIcon
            // reads.
            Set<String> favorites = prefs.getStringSet(getPackageName() + ".favorites", null);
            if (favorites == null) {
                favorites = new HashSet<>();
            }
            else {
                // Make a copy of the value: otherwise I might change the original set
                favorites = new HashSet<>(favorites);
            }

            // Tapping again toggles the player's membership in the set, which holds each name at
            // most once.
            if (favorites.contains(playerName)) {
                // Remove from favorites
                favorites.remove(playerName);

                ToastUtils.success(this, "Calciatore rimosso dai preferiti", Toast.LENGTH_SHORT).show();

                AnalyticsHelper.logEvent("RemovedFromFavorites");
            }
            else {
                // Add to favorites
                favorites.add(playerName);

                ToastUtils.success(this, "Calciatore aggiunto ai preferiti", Toast.LENGTH_SHORT).show();

                AnalyticsHelper.logEvent("AddedToFavorites");
            }

            // commit writes synchronously and returns false on failure, which is only logged; the
            // toast has already been shown either way.
            if (!prefs.edit().putStringSet(getPackageName() + ".favorites", favorites).commit()) {
                Log.e("Prefs", "Error updating favorites");
            }

            // Re-reads the saved set, so the icon matches what was stored.
            updateFavoriteIcon();

            return true;
        }

        if (id == R.id.action_source) {
            // Open source dialog
            PickerDialog pickerDialog = new PickerDialog(this, "FONTE VOTI");
            // The entry order here sets the picker ids that the switch below maps to source keys
            // and menu labels.
            pickerDialog.addItems(PickerDialog.createTextItems(new CharSequence[]{"FANTAMASTER","VOTI REDAZIONALI","FANTACAMPIONATO GAZZETTA"}, 0));
            pickerDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // An id outside 0 to 2 leaves the source unchanged but still rebinds and saves
                    // it.
                    switch ((int)id) {
                        case 0:
                            // Fantamaster
                            source = "corriere";
                            if (sourceItem != null) {
                                sourceItem.setTitle("FM");
                            }
                            break;
                        case 1:
                            // Fantagazzetta (Voti Redazionali)
                            source = "fantagazzetta";
                            if (sourceItem != null) {
                                sourceItem.setTitle("RED.");
                            }
                            break;
                        case 2:
                            // Gazzetta (Fantacampionato)
                            source = "gazzetta";
                            if (sourceItem != null) {
                                sourceItem.setTitle("GAZ.");
                            }
                            break;
                    }
                    // Reloads header and rows for the new source before the choice is saved for
                    // future screens.
                    bindPlayerViews();

                    // Save selected source to preferences
                    PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext).edit().putString("player_selected_source", source).apply();
                }
            });
            pickerDialog.show();

            return true;
        }

        // The picker lists twenty seasons, newest first, ending at the same season the field
        // starts with.
        if (id == R.id.action_season) {
            final int END_SEASON = 2025;
            // Open season dialog
            CharSequence[] items = new CharSequence[20];
            // Fills items from newest to oldest: items[0] is "2025/2026" and items[19] is
            // "2006/2007".
            for (int i = END_SEASON; i >= END_SEASON-19; i--) {
                items[END_SEASON - i] = String.format("%d/%d", i, i+1);
            }
            PickerDialog pickerDialog = new PickerDialog(this, "STAGIONE");
            pickerDialog.addItems(PickerDialog.createTextItems(items, 0));
            pickerDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    int oldSeason = season;
                    // Inverts the list order, so picker id 3 selects season 2022.
                    season = END_SEASON-(int)id;
                    bindPlayerViews();

                    // When the player has no record in the chosen season, the previous season is
                    // restored and rebound, so the screen always shows a season with data when the
                    // old one had any.
                    if (playerData == null) {
                        // Player not present, getting back to data for selected season
                        season = oldSeason;
                        bindPlayerViews();

                        ToastUtils.warning(PlayerProfileActivity.this, "Questo giocatore non e' presente nella stagione selezionata", Toast.LENGTH_LONG).show();
                    }

                    // Updates the title after any fallback, so it shows the season actually on
                    // screen.
                    seasonItem.setTitle(String.format("%d/%d", season-2000, season-2000+1));
                }
            });
            pickerDialog.show();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Updates the favorite icon
     */
    private void updateFavoriteIcon() {
        // Reads the same preference set the favorite toggle writes; a missing set means the player
        // is not a favorite.
        Set<String> favorites = PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext).getStringSet(getPackageName() + ".favorites", null);
        if (favorites != null && favorites.contains(playerName)) {
            favoriteItem.setIcon(R.drawable.ic_favorite_white_48dp);
        }
        else {
            favoriteItem.setIcon(R.drawable.ic_favorite_border_white_48dp);
        }
    }

    /**
     * Highlights the button that matches statsFilter and greys the other two; it needs headerView,
     * which onCreate inflates before the first call.
     */
    private void updateTypeButtons() {
        TextView totalButton = headerView.findViewById(R.id.totalTypeButton);
        TextView homeButton = headerView.findViewById(R.id.homeTypeButton);
        TextView awayButton = headerView.findViewById(R.id.awayTypeButton);

        totalButton.setTextColor(ContextCompat.getColor(this, statsFilter == 0 ? R.color.darkfmblue : R.color.bluegrey));
        homeButton.setTextColor(ContextCompat.getColor(this, statsFilter == 1 ? R.color.darkfmblue : R.color.bluegrey));
        awayButton.setTextColor(ContextCompat.getColor(this, statsFilter == 2 ? R.color.darkfmblue : R.color.bluegrey));
    }
}
