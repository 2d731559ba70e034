/*
 * Shows one league team's roster as a sectioned list: a header card with images, coaches, budget
 * and stats, then one section per role key, and lets permitted users edit, save, share and inspect
 * it. onCreate takes the league from MyApplication and the team JSON from the intent, may insert
 * the "T" role, builds one adapter section per role and calls loadPlayers. setPlayers then fills
 * playersByRole, which every section reads live on each bind. Edits come back through
 * onActivityResult (request 2) and confirmRemovePlayer, with the editable flag showing delete
 * icons and the buttons bar. Saving runs confirmSaveRoster, then askUpdateBudget when needed, then
 * savePlayers, which reloads from the server.
 */
package com.torverex.fantamaster;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.torverex.fantamaster.newstats.NewStatsDetailActivity;
import com.torverex.fantamaster.playersCompare.PlayerView;

import cz.msebera.android.httpclient.Header;
import io.github.luizgrp.sectionedrecyclerviewadapter.Section;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;
import app.ui.picker.PickerDialog;
import app.ui.picker.PickerItem;
import toast.ToastUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses MyBaseActivity for canShowSponsorBanner and getSupportActionBar. setTitle is overridden as
 * a no-op near the end, so calls to setTitle never change the bar, which carries the view built by
 * setupTitleMenu instead.
 */
public class LeagueTeamPlayersActivity extends MyBaseActivity {

    /**
     * Static, so it is shared by every instance of this activity. onCreate overwrites it with
     * MyApplication.currentLeague, and the permission checks, menu, budget option and second-coach
     * picker all read it.
     */
    private static JSONObject league;
    /**
     * Static and shared like league. It is parsed from the "team" intent extra in onCreate and
     * replaced wholesale by the customize result (request 1). It is also changed in place:
     * savePlayers writes "budget" and the coach picker writes "second_coach".
     */
    private static JSONObject team;
    /**
     * Caches both in memory and on disk; used for the logo, shirt and coach picture in bindHeader.
     */
    private static final DisplayImageOptions imageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();

    /**
     * The "stats" object from the last successful loadPlayers. It is null until then, and
     * bindHeader shows "-" for average and latest score while it is null.
     */
    private JSONObject teamStats;
    /**
     * Null until onCreate builds it, which is why every refresh helper checks for null first.
     */
    private SectionedRecyclerViewAdapter adapter;
    /**
     * Order here sets the section order and the order in which players are sent to stats,
     * top/flop, save and share. onCreate may insert "T" before the last entry, giving P, D, C, T,
     * A.
     */
    private List<String> roles = new ArrayList<>(Arrays.asList("P","D","C","A"));
    /**
     * Keys must match roles: setPlayers silently drops players whose role has no key here, so "T"
     * players appear only when onCreate has added that key. The lists are cleared and refilled in
     * place, never replaced, so RoleAdapter always reads the current ones.
     */
    private Map<String, List<JSONObject>> playersByRole = new HashMap<String,List<JSONObject>>() {{
        put("P",new ArrayList<>());
        put("D",new ArrayList<>());
        put("C",new ArrayList<>());
        put("A",new ArrayList<>());
    }};
    /**
     * Controls delete-icon visibility in each cell and the buttons bar. enableEditing and a return
     * from player selection set it; the cancel button and a successful save clear it.
     */
    private boolean editable = false;

    /**
     * Opens the top/flop screen with a role-ordered list of name, team and role for each player,
     * but only when each of the four base roles meets its minimum count. Any "T" players are
     * passed along but their count is not checked.
     */
    private void openTopFlop() {

        int nPortieri = playersByRole.get("P").size();
        int nDifensori = playersByRole.get("D").size();
        int nCentrocampisti = playersByRole.get("C").size();
        int nAttaccanti = playersByRole.get("A").size();

        // Minimums are 1, 5, 5 and 3. For example, 1 P, 4 D, 8 C and 3 A fails on the defenders,
        // so only the warning toast appears and nothing opens.
        if (nPortieri < 1 || nDifensori < 5 || nCentrocampisti < 5 || nAttaccanti < 3) {
            ToastUtils.warning(this, "Non ci sono abbastanza calciatori in rosa per calcolare Top e Flop").show();
            return;
        }

        // A player missing "player", "team" or "role" makes getString throw, and the empty catch
        // then drops the whole launch with no message.
        try {
            ArrayList<ContentValues> playersArray = new ArrayList<>();
            for (String role : roles) {
                if (playersByRole.containsKey(role)) {
                    List<JSONObject> currentPlayers = playersByRole.get(role);
                    for (JSONObject player : currentPlayers) {
                        ContentValues values = new ContentValues();
                        values.put("name",player.getString("player"));
                        values.put("team",player.getString("team"));
                        values.put("role",player.getString("role"));
                        playersArray.add(values);
                    }
                }
            }

            Intent intent = new Intent(this, TeamTopFlopActivity.class);
            // ContentValues is Parcelable, which is what allows the list to travel under the
            // "players" extra.
            intent.putParcelableArrayListExtra("players", playersArray);
            startActivity(intent);
        }
        catch (Exception e) {}

    }

    /**
     * Rebinds every section, header included. It is used when editable changes so each cell
     * re-evaluates its delete icon.
     */
    private void refreshList() {
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * Rebinds only the single item of the "HEADER" section, for changes to the team JSON (second
     * coach, customize result) that leave the player lists untouched.
     */
    private void refreshHeader() {
        if (adapter != null)
            adapter.getAdapterForSection("HEADER").notifyItemChanged(0);
    }

    /**
     * Same full rebind as refreshList, used after new data arrives from the server.
     */
    private void refreshPlayers() {
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * Uploads the whole local roster (name, role, value per player, in roles order) plus an
     * optional new budget; null means no budget change. On success it leaves edit mode, stores the
     * budget, reloads the roster from the server and notifies other screens via "reload_league".
     */
    private void savePlayers(final Integer newBudget) throws JSONException {
        List<ContentValues> selectedPlayers = new ArrayList<>();
        for (String role : roles)
            if (playersByRole.containsKey(role))
                for (JSONObject player : playersByRole.get(role)) {
                    ContentValues values = new ContentValues();
                    values.put("name", player.getString("player"));
                    values.put("role", player.getString("role"));
                    // getInt throws for a player without "value", which aborts before any dialog
                    // or request and propagates to the caller's catch.
                    values.put("value", player.getInt("value"));
                    selectedPlayers.add(values);
                }
        // The progress dialog is dismissed by whichever callback fires, unless the activity is
        // already destroyed by then.
        final Dialog progress = ProgressDialogs.show(this,"SALVA ROSA","Salvataggio in corso...",true,false);
        ApiClient.saveTeamPlayers(team.getLong("id"), selectedPlayers, newBudget, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Routes text failures into the JSON handler with a null body.
                // errorResponse.getString then throws, and the catch shows the generic message, so
                // both failure kinds share one toast path.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                // Returning early keeps callbacks from touching views or dialogs of a destroyed
                // activity.
                if (isDestroyed()) return;
                if (progress != null) progress.dismiss();
                try {
                    ToastUtils.normal(LeagueTeamPlayersActivity.this, errorResponse.getString("error_message"), Toast.LENGTH_LONG).show();
                }
                catch (Exception exc) {
                    ToastUtils.normal(LeagueTeamPlayersActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                }
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (isDestroyed()) return;
                if (progress != null) progress.dismiss();
                try {
                    editable = false;
                    findViewById(R.id.buttonsLayout).setVisibility(View.GONE);
                    // The server's budget wins when present. Example: the server returns 120 while
                    // newBudget was 100, so team budget becomes 120. With no server budget and
                    // newBudget 100 it becomes 100. With neither, it is left unchanged.
                    if (response.has("budget") && !response.isNull("budget")) {
                        int budget = response.optInt("budget");
                        team.put("budget", budget);
                    }
                    else if (newBudget != null)
                        team.put("budget", (int)newBudget);
                    // Redraws right away so the new budget shows and delete icons hide, before
                    // loadPlayers replaces the local lists with the server's copy.
                    refreshPlayers();
                    loadPlayers();
                    // Sent last so listeners reload only after the team JSON holds the new budget.
                    broadcastAction("reload_league");
                }
                catch (Exception ignored) {}
            }
        });
    }

    /**
     * Offers three outcomes: SI saves and sets the budget to the given value, NO saves with the
     * budget unchanged, and ANNULLA saves nothing.
     */
    private void askUpdateBudget(final int budget) throws JSONException {
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("AGGIORNA BUDGET")
                .setMessage(String.format("Vuoi anche aggiornare il budget della squadra a %d?",budget))
                .setPositiveButton("SI", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        try {
                            savePlayers(budget);
                        }
                        catch (Exception ignored) {}
                    }
                })
                .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        try {
                            savePlayers(null);
                        }
                        catch (Exception ignored) {}
                    }
                })
                .setNeutralButton("ANNULLA", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        // Button colours are set once the dialog is showing, since AlertDialog buttons are only
        // reliably available from getButton at that point.
        dialog.setOnShowListener( new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                try {
                    TextView yesButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    TextView noButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                    TextView cancelButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                    if (yesButton != null) yesButton.setTextColor(ContextCompat.getColor(LeagueTeamPlayersActivity.this,R.color.colorPrimary));
                    if (noButton != null) noButton.setTextColor(ContextCompat.getColor(LeagueTeamPlayersActivity.this,R.color.bluegrey));
                    if (cancelButton != null) cancelButton.setTextColor(ContextCompat.getColor(LeagueTeamPlayersActivity.this,R.color.red));
                }
                catch (Exception ignored) {}
            }
        });
        dialog.show();
    }

    /**
     * Returns true for the league admin (case-insensitive email match). Otherwise it returns true
     * only when the league option allow_squad_editing is "YES" (default "NO") and the user's
     * trimmed email equals the team's trimmed team_user_email. Any exception, such as a null
     * session email or missing key, yields false.
     */
    private boolean canEditRoster() {
        try {
            if (SessionManager.getInstance().getEmail().equalsIgnoreCase(league.getString("admin_email")))
                return true;
            if (league.getJSONObject("options").optString("allow_squad_editing","NO").equalsIgnoreCase("YES"))
                if (SessionManager.getInstance().getEmail().trim().equalsIgnoreCase(team.getString("team_user_email").trim()))
                    return true;
        }
        catch (Exception e) {}
        return false;
    }

    /**
     * Fills the header card from the static team and teamStats. Missing colours default to 000000
     * and FFFFFF and emblem_type to 1; these feed the generated logo and shirt used when no image
     * URL exists. Color.parseColor throws IllegalArgumentException on a malformed colour, and
     * HeaderAdapter catches it, leaving the rest of the header unbound.
     */
    private void bindHeader(View parent) throws JSONException {
        if (team == null) return;
        ImageView shirtImage = (ImageView)parent.findViewById(R.id.teamShirtImage);
        ImageView logoImage = (ImageView)parent.findViewById(R.id.teamLogoImage);
        ImageView coachImage = (ImageView)parent.findViewById(R.id.coachPicImage);
        ImageView coachBadge = (ImageView)parent.findViewById(R.id.coachBadgeIcon);
        TextView teamLabel = (TextView)parent.findViewById(R.id.teamNameLabel);
        TextView coachLabel = (TextView)parent.findViewById(R.id.coachNameLabel);
        Button customizeButton = (Button)parent.findViewById(R.id.customizeTeamButton);
        Button showPalmaresButton = (Button)parent.findViewById(R.id.showPalmaresButton);
        TextView firstLabel = (TextView)parent.findViewById(R.id.firstLabel);
        TextView secondLabel = (TextView)parent.findViewById(R.id.secondLabel);
        TextView thirdLabel = (TextView)parent.findViewById(R.id.thirdLabel);
        int emblem_type = team.isNull("emblem_type") ? 1 : team.getInt("emblem_type");
        String primary_color = team.isNull("primary_color") ? "000000" : team.getString("primary_color");
        String secondary_color = team.isNull("secondary_color") ? "FFFFFF" : team.getString("secondary_color");
        // Stored colours lack the '#', so it is prefixed here. For example, "1A2B3C" becomes
        // "#1A2B3C".
        int primary_color_int = Color.parseColor("#" + primary_color);
        int secondary_color_int = Color.parseColor("#" + secondary_color);
        coachLabel.setText("");
        String firstCoach = team.isNull("coach") ? "-" : team.getString("coach");
        // A null second_coach or one with an empty name shows just the first coach, or "-" when
        // "coach" is null. Otherwise both names are joined with " & ": coach "X" and second "Y"
        // give "X & Y" when first_coach is 1, and "Y & X" for any other value.
        if (team.isNull("second_coach") || team.getJSONObject("second_coach").optString("name","").isEmpty())
            coachLabel.setText(firstCoach);
        else {
            String secondCoach = team.getJSONObject("second_coach").getString("name");
            if (team.optInt("first_coach",0) == 1) // the first coach is listed first
                coachLabel.setText(String.format(Locale.getDefault(),"%s & %s",firstCoach,secondCoach));
            else
                coachLabel.setText(String.format(Locale.getDefault(),"%s & %s",secondCoach,firstCoach));
        }
        // A team with quit == 1 gets an emoji prefix before its name; otherwise the prefix is
        // empty.
        String teamNamePrefix = (team.optInt("quit",0) == 1 ? "👋 " : "");
        teamLabel.setText(teamNamePrefix.concat(team.optString("team_name","")));

        if (!team.isNull("team_logo") && !team.getString("team_logo").isEmpty()) {
            // Clearing first stops a recycled header from showing the previous image while the new
            // one loads asynchronously.
            logoImage.setImageDrawable(null);
            ImageLoader.getInstance().displayImage(team.getString("team_logo"), logoImage, imageOptions);
        }
        else
            MyApplication.setDefaultTeamLogo(logoImage, primary_color_int, secondary_color_int);

        if (!team.isNull("shirt") && !team.getJSONObject("shirt").isNull("shirt_url") && !team.getJSONObject("shirt").getString("shirt_url").isEmpty()) {
            shirtImage.setImageDrawable(null);
            ImageLoader.getInstance().displayImage(team.getJSONObject("shirt").getString("shirt_url"), shirtImage, imageOptions);
        }
        else
            MyApplication.setDefaultTeamShirt(shirtImage, emblem_type, primary_color_int, secondary_color_int);

        if (!team.isNull("coach_pic") && !team.getString("coach_pic").isEmpty()) {
            coachImage.setImageDrawable(null);
            ImageLoader.getInstance().displayImage(team.getString("coach_pic"), coachImage, imageOptions);
        }
        else
            coachImage.setImageResource(R.drawable.player);

        // Premium teams get a green border and a visible badge. Others get a white border, and the
        // badge is hidden with INVISIBLE, which keeps its layout space.
        if (team.optBoolean("premium",false)) {
            ((RoundedImageView)coachImage).setBorderColor(ContextCompat.getColor(this, R.color.fmgreen));
            coachBadge.setVisibility(View.VISIBLE);
        }
        else {
            ((RoundedImageView) coachImage).setBorderColor(Color.WHITE);
            coachBadge.setVisibility(View.INVISIBLE);
        }

        // LABELS
        int budget = team.isNull("budget") ? 0 : team.getInt("budget");
        firstLabel.setText(String.format(Locale.ITALY,"%d",budget));
        if (teamStats != null) {
            // Average uses the Italian locale with two decimals, so 68.5 shows "68,50"; a null
            // value shows "-".
            String avg = teamStats.isNull("avg") ? "-" : String.format(Locale.ITALY,"%.2f",teamStats.getDouble("avg"));
            String latestScore = teamStats.isNull("latest_score") ? "-" : teamStats.getString("latest_score");
            secondLabel.setText(avg);
            thirdLabel.setText(latestScore);
        }
        else {
            secondLabel.setText("-");
            thirdLabel.setText("-");
        }

        // Listeners are reattached on every bind, so a recycled header always points at this
        // activity's handlers.
        customizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openCustomizeTeam();
            }
        });

        showPalmaresButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openCoachPalmares();
            }
        });
    }

    /**
     * Fills one roster cell. A null player or negative position returns at once and leaves
     * whatever the recycled view showed before. RoleAdapter passes those values when a position
     * falls outside the role's list.
     */
    private void bindPlayerCell(View parent, final JSONObject player, final String role, final int position) throws JSONException {
        if (player == null || role == null || position < 0)
            return;
        final PlayerView playerView = (PlayerView)parent.findViewById(R.id.playerCard);
        playerView.hideProgressBar();
        playerView.setBottomLeftLabel("M");
        playerView.setBottomRightLabel("FM");
        playerView.setPlayerRole(player.getString("role"));
        playerView.setPlayerName(player.getString("player"));
        playerView.setPlayerPictureForPlayer(player.getString("player"));
        playerView.setTeam(player.getString("team"));
        boolean transferred = player.optBoolean("transferred");
        boolean injured = false;
        boolean banned = false;
        boolean doubt = false;
        JSONArray stats = null;
        if (!player.isNull("info")) {
            JSONObject player_info = player.getJSONObject("info");
            injured = player_info.optBoolean("injured",false);
            banned = player_info.optBoolean("banned",false);
            doubt = player_info.optBoolean("injured_doubt",false);
            // Both averages must be present to be shown. An avg of exactly 0.0 puts "SV" in both
            // slots even when favg is non-zero. Otherwise values use one Italian decimal, so 6.54
            // shows "6,5".
            if (!player_info.isNull("avg") && !player_info.isNull("favg")) {
                double avg = player_info.getDouble("avg");
                double favg = player_info.getDouble("favg");
                playerView.setBottomLeftValue(avg!=0.0 ? String.format(Locale.ITALY,"%.1f",avg) : "SV");
                playerView.setBottomRightValue(avg!=0.0 ? String.format(Locale.ITALY,"%.1f",favg) : "SV");
            }
            else {
                playerView.setBottomLeftValue("-");
                playerView.setBottomRightValue("-");
            }
            if (!player_info.isNull("stats"))
                stats = player_info.getJSONArray("stats");
        }
        else {
            playerView.setBottomLeftValue("-");
            playerView.setBottomRightValue("-");
        }
        // Only one banner is shown, in order of precedence: transferred, injured, banned, in
        // doubt. With none of these the banner is hidden.
        if (transferred)
            playerView.setIsPlayerTransferred(true);
        else if (injured)
            playerView.setIsPlayerInjured(true);
        else if (banned)
            playerView.setIsPlayerBanned(true);
        else if (doubt)
            playerView.setIsPlayerInDoubt(true);
        else
            playerView.hideBanner();
        playerView.setSpecialFantacard(player.isNull("card") ? null : player.getJSONObject("card"));

        // Set values
        int value = player.optInt("value",0);
        // Missing values count as 0, so value 15 with current_value 22 shows "15 / 22", and a bare
        // player added from selection shows its value over 0.
        int current_value = player.optInt("current_value",0);
        TextView valueLabel = (TextView)parent.findViewById(R.id.valueLabel1);
        valueLabel.setText(String.format(Locale.ITALY,"%d / %d",value,current_value));

        TextView titleLabel2 = (TextView)parent.findViewById(R.id.titleLabel2);
        TextView valueLabel2 = (TextView)parent.findViewById(R.id.valueLabel2);
        // The first three entries of info.stats fill rows 2–4 in order. With only one entry, rows
        // 3 and 4 show "-" via bindStatRow's null branch.
        JSONObject stats_0 = stats != null && stats.length() > 0 ? stats.getJSONObject(0) : null;
        bindStatRow(titleLabel2,valueLabel2,stats_0);

        TextView titleLabel3 = (TextView)parent.findViewById(R.id.titleLabel3);
        TextView valueLabel3 = (TextView)parent.findViewById(R.id.valueLabel3);
        JSONObject stats_1 = stats != null && stats.length() > 1 ? stats.getJSONObject(1) : null;
        bindStatRow(titleLabel3,valueLabel3,stats_1);

        TextView titleLabel4 = (TextView)parent.findViewById(R.id.titleLabel4);
        TextView valueLabel4 = (TextView)parent.findViewById(R.id.valueLabel4);
        JSONObject stats_2 = stats != null && stats.length() > 2 ? stats.getJSONObject(2) : null;
        bindStatRow(titleLabel4,valueLabel4,stats_2);

        // Tapping the card opens the stats detail for this player name, with "team" passed as the
        // originating screen.
        parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(LeagueTeamPlayersActivity.this,NewStatsDetailActivity.class);
                    intent.putExtra("player",player.getString("player"));
                    intent.putExtra("activity","team");
                    startActivity(intent);
                }
                catch (Exception e) {}
            }
        });

        ImageView deleteButton = (ImageView)parent.findViewById(R.id.deleteButton);
        // Visibility is read at bind time, which is why editing changes are followed by
        // refreshList.
        deleteButton.setVisibility(editable ? View.VISIBLE : View.GONE);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    confirmRemovePlayer(player);
                }
                catch (Exception e) {}
            }
        });
    }

    /**
     * Sets the section title, the live player count and the role colour. An unrecognised role gets
     * a transparent background and an empty title, so the label reads " (n)". Three players under
     * "A" give "Attaccanti (3)".
     */
    private void bindSectionHeader(View parent, String role) {
        if (role == null)
            return;
        int playersCount = playersByRole.containsKey(role) ? playersByRole.get(role).size() : 0;
        String title = "";
        switch (role) {
            case "P":
                title = "Portieri";
                parent.setBackgroundResource(R.color.goalkeeper);
                break;
            case "D":
                title = "Difensori";
                parent.setBackgroundResource(R.color.defender);
                break;
            case "C":
                title = "Centrocampisti";
                parent.setBackgroundResource(R.color.midfielder);
                break;
            case "T":
                title = "Trequartisti";
                parent.setBackgroundResource(R.color.playmaker);
                break;
            case "A":
                title = "Attaccanti";
                parent.setBackgroundResource(R.color.attacker);
                break;
            default:
                parent.setBackgroundColor(Color.TRANSPARENT);
                break;
        }
        TextView label = (TextView)parent.findViewById(R.id.roleLabel);
        label.setText(String.format("%s (%d)",title,playersCount));
    }

    /**
     * Shows a stat's upper-cased name and its value as text. A null stat or one missing either key
     * puts "-" in both labels.
     */
    private void bindStatRow(TextView titleLabel, TextView valueLabel, JSONObject stat) {
        if (stat == null) {
            titleLabel.setText("-");
            valueLabel.setText("-");
            return;
        }
        try {
            titleLabel.setText(stat.getString("name").toUpperCase());
            valueLabel.setText(stat.getString("value"));
        }
        catch (JSONException e) {
            titleLabel.setText("-");
            valueLabel.setText("-");
        }
    }

    /**
     * Edit mode needs canEditRoster. Turning it on shows the save/add/cancel bar and rebinds so
     * delete icons appear. Denied users get a warning and the flag stays as it was.
     */
    private void enableEditing() {
        if (canEditRoster()) {
            editable = true;
            findViewById(R.id.buttonsLayout).setVisibility(View.VISIBLE);
            refreshList();
        }
        else
            ToastUtils.warning(this,"Non hai i permessi necessari per modificare questa rosa").show();
    }

    /**
     * Picks whom to chat with from coach_id and second_coach.id. No valid id does nothing, a
     * single valid id opens that chat directly, and two ids show a list where index 0 is the first
     * coach and 1 the second. secondCoachName is null only when second_coach is null, and then
     * secondCoachId is 0, so the list is never built with it.
     */
    private void showContactDialog() {
        try {
            final long coachId = team.optLong("coach_id",0);
            final String coachName = team.optString("coach","");
            final long secondCoachId;
            final String secondCoachName;
            if (!team.isNull("second_coach")) {
                JSONObject second_coach = team.getJSONObject("second_coach");
                secondCoachId = second_coach.optLong("id",0);
                secondCoachName = second_coach.optString("name", "");
            }
            else {
                secondCoachId = 0;
                secondCoachName = null;
            }
            // Ids of 0 or below count as absent, matching openChat's own guard.
            if (coachId <= 0 && secondCoachId <= 0) return;
            if (coachId > 0 && secondCoachId <= 0) {
                openChat(coachId,coachName);
                return;
            }
            else if (coachId <= 0 && secondCoachId > 0) {
                openChat(secondCoachId,secondCoachName);
                return;
            }
            // Not cancelable, so only a list item or "Annulla" closes it.
            final AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle("Chi vuoi contattare?")
                    .setItems(new CharSequence[]{coachName, secondCoachName}, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int which) {
                            try {
                                if (which == 0)
                                    openChat(coachId,coachName);
                                else
                                    openChat(secondCoachId,secondCoachName);
                            }
                            catch (Exception ignored) {}
                            finally {
                                dialog.dismiss();
                            }
                        }
                    })
                    .setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setCancelable(false)
                    .create();
            dialog.setOnShowListener( new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface arg0) {
                    try {
                        TextView firstButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        TextView thirdButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                        TextView secondButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                        if (firstButton != null) firstButton.setTextColor(Color.parseColor("#090c65"));
                        if (thirdButton != null) thirdButton.setTextColor(Color.parseColor("#FF0040"));
                        if (secondButton != null) secondButton.setTextColor(Color.parseColor("#090c65"));
                    }
                    catch (Exception e) {}
                }
            });
            dialog.show();
        }
        catch (Exception ignored) {}
    }

    /**
     * Opens the second-coach picker for the league super admin, or for the team's user only when
     * first_coach is 1. For example, a matching team_user_email with first_coach 0 is refused.
     * This uses super_admin_email, not the admin_email that canEditRoster checks.
     */
    private void requestEditTeam() {
        try {
            if (league != null && team != null) {
                String superAdminEmail = league.isNull("super_admin_email") ? "" : league.getString("super_admin_email");
                String teamUserEmail = team.isNull("team_user_email") ? "" : team.getString("team_user_email");
                int firstCoach = team.isNull("first_coach") ? 0 : team.getInt("first_coach");
                String email = SessionManager.getInstance().getEmail() != null ? SessionManager.getInstance().getEmail() : "";

                if (!superAdminEmail.equalsIgnoreCase(email) && (!teamUserEmail.equalsIgnoreCase(email) || firstCoach != 1)) {
                    ToastUtils.error(this,"Solo il super admin della lega o il fantallenatore di questa squadra sono autorizzati a fare questa modifica").show();
                    return;
                }
                chooseSecondCoach();
            }
        }
        catch (Exception ignored) {}
    }

    /**
     * True when the team has a positive coach_id or a non-empty second_coach with a positive id.
     * The options menu uses it to decide whether to offer chat.
     */
    private boolean hasCoach() {
        try {
            if (team == null)
                return false;
            if (team.optLong("coach_id",0) > 0)
                return true;
            if (team.isNull("second_coach"))
                return false;
            JSONObject secondCoach = team.getJSONObject("second_coach");
            if (secondCoach.length() > 0 && !secondCoach.isNull("id") && secondCoach.optLong("id",0) > 0)
                return true;
        }
        catch (Exception ignored) {}
        return false;
    }

    /**
     * Any failure, such as a null session email or a missing admin_email, counts as not admin.
     */
    private boolean isAdmin() {
        try {
            return SessionManager.getInstance().getEmail().equalsIgnoreCase(league.getString("admin_email"));
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Defaults to true on a null team or an exception, which hides the chat item in
     * onCreateOptionsMenu. Both emails are trimmed, and a missing one is treated as "".
     */
    private boolean isOwnTeam() {
        try {
            if (team == null)
                return true;
            String email = SessionManager.getInstance().getEmail() == null ? "" : SessionManager.getInstance().getEmail();
            String teamUserEmail = team.isNull("team_user_email") ? "" : team.getString("team_user_email");
            return email.trim().equalsIgnoreCase(teamUserEmail.trim());
        }
        catch (Exception e) {
            return true;
        }
    }

    /**
     * Fetches the team's players and stats by team id. On success both "players" and "stats" must
     * be present. A missing "stats" throws before setPlayers runs, so the current lists and
     * teamStats stay unchanged. The callbacks run after the call returns, so callers continue
     * before data arrives.
     */
    private void loadPlayers() throws JSONException {
        final Dialog progress = ProgressDialogs.show(this,"GIOCATORI","Caricamento in corso...",true,false);
        ApiClient.getTeamPlayers(team.getLong("id"), new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                if (isDestroyed()) return;
                if (progress != null) progress.dismiss();
                try {
                    ToastUtils.normal(LeagueTeamPlayersActivity.this, errorResponse.getString("error_message"), Toast.LENGTH_LONG).show();
                }
                catch (Exception exc) {
                    ToastUtils.normal(LeagueTeamPlayersActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                }
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (isDestroyed()) return;
                if (progress != null) progress.dismiss();
                try {
                    // Both keys are read before anything is assigned, so a malformed response
                    // changes nothing.
                    JSONArray players = response.getJSONArray("players");
                    JSONObject stats = response.getJSONObject("stats");
                    setPlayers(players);
                    teamStats = stats;
                    refreshPlayers();
                }
                catch (JSONException ignored) {}
            }
        });
    }

    /**
     * The id travels as a string extra. A null or empty name is sent as "" so the extra is always
     * present.
     */
    private void openChat(long recipientId, String recipientName) {
        if (recipientId <= 0) return;
        try {
            Intent intent = new Intent(LeagueTeamPlayersActivity.this, ChatActivity.class);
            intent.putExtra("type", "private");
            intent.putExtra("recipientId", String.valueOf(recipientId));
            if (recipientName != null && !recipientName.isEmpty())
                intent.putExtra("recipientName", recipientName);
            else
                intent.putExtra("recipientName", "");
            startActivity(intent);
        }
        catch (Exception ignored) {}
    }

    /**
     * Rebuilds playersByRole from a JSON array. Lists are cleared in place, players are bucketed
     * by "role" (unknown roles skipped), then each list is sorted by "value", highest first.
     * Collections.sort is stable, so equal values keep array order. Values 10, 25 and 3 end up as
     * 25, 10, 3.
     */
    private void setPlayers(JSONArray players) throws JSONException {
        for (List<JSONObject> value : playersByRole.values())
            value.clear();
        for (int i = 0; i < players.length(); i++) {
            JSONObject player = players.getJSONObject(i);
            String role = player.getString("role");
            if (!playersByRole.containsKey(role)) continue;
            List<JSONObject> currentPlayers = playersByRole.get(role);
            currentPlayers.add(player);
        }
        Comparator<JSONObject> playersComparator = new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject playerA, JSONObject playerB) {
                try {
                    int valueA = playerA.getInt("value");
                    int valueB = playerB.getInt("value");
                    int comparison = Integer.compare(valueA,valueB);
                    // Negating Integer.compare gives descending order. Its result is -1, 0 or 1,
                    // so negation cannot overflow.
                    return comparison * -1;
                }
                catch (Exception e) {
                    return 0;
                }
            }
        };
        for (List<JSONObject> value : playersByRole.values())
            Collections.sort(value, playersComparator);
    }

    /**
     * After confirmation it removes the player from local state only; nothing reaches the server
     * until savePlayers. indexOf relies on equals, and JSONObject does not override it, so this
     * finds the exact object bound to the cell.
     */
    private void confirmRemovePlayer(final JSONObject player) throws JSONException {
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("RIMUOVI GIOCATORE")
                .setMessage("Sei sicuro di voler rimuovere " + player.getString("player") + "?")
                .setPositiveButton("SI", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        try {
                            String role = player.getString("role");
                            int roleIndex = roles.indexOf(role);
                            // Guards against a role not in roles or playersByRole, for example a
                            // stale cell after a reload.
                            if (roleIndex < 0 || roleIndex >= roles.size() || !playersByRole.containsKey(role))
                                return;
                            List<JSONObject> players = playersByRole.get(role);
                            int index = players.indexOf(player);
                            if (index < 0 || index >= players.size())
                                return;
                            players.remove(index);
                            // The position passed is within the role's section, matching the list
                            // index, because RoleAdapter counts items straight from that list.
                            if (adapter != null)
                                adapter.getAdapterForSection(role).notifyItemRemoved(index);
                        }
                        catch (Exception ignored) {}
                    }
                })
                .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        dialog.setOnShowListener( new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                try {
                    TextView yesButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    TextView noButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                    if (yesButton != null) yesButton.setTextColor(ContextCompat.getColor(LeagueTeamPlayersActivity.this,R.color.colorPrimary));
                    if (noButton != null) noButton.setTextColor(ContextCompat.getColor(LeagueTeamPlayersActivity.this,R.color.red));
                }
                catch (Exception ignored) {}
            }
        });
        dialog.show();
    }

    /**
     * Counts all players for the confirmation text and decides whether to offer a budget update.
     * It is offered only to the admin, only when the league's default_budget is positive and the
     * team's budget still equals it. The proposal is that default minus the sum of player values.
     */
    private void confirmSaveRoster() {
        int playersCount = 0;
        for (List<JSONObject> rolePlayers : playersByRole.values())
            playersCount += rolePlayers.size();
        boolean budgetOption = false;
        int remainingBudget = 0;
        try {
            int currentBudget = team.getInt("budget");
            // default_budget is stored as a string. A non-numeric value throws
            // NumberFormatException, the outer catch swallows it, and the budget option stays off.
            int originalBudget = Integer.parseInt(league.getJSONObject("options").getString("default_budget"));
            if (isAdmin() && originalBudget > 0 && currentBudget == originalBudget) {
                budgetOption = true;
                remainingBudget = originalBudget;
                // a player without a value leaves the budget computed so far
                try {
                    // Example: default 500 and values 200, 150 and 100 give a remaining budget of
                    // 50, which is offered.
                    for (List<JSONObject> rolePlayers : playersByRole.values())
                        for (JSONObject player : rolePlayers)
                            remainingBudget -= player.getInt("value");
                }
                catch (Exception ignored) {}
            }
        }
        catch (Exception e) {}
        final boolean showBudgetOption = budgetOption;
        final int newBudget = remainingBudget;
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("SALVA ROSA")
                .setMessage("Stai salvando una rosa di " + playersCount + " giocatori. Sei sicuro di voler continuare?")
                .setPositiveButton("SI", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        try {
                            // A negative remainder, when values exceed the default, skips the
                            // question and saves without a budget.
                            if (showBudgetOption && newBudget >= 0)
                                askUpdateBudget(newBudget);
                            else
                                savePlayers(null);
                        }
                        catch (Exception ignored) {
                            ToastUtils.error(LeagueTeamPlayersActivity.this,"Errore durante il salvataggio della rosa").show();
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
        dialog.setOnShowListener( new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                try {
                    TextView yesButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    TextView noButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                    if (yesButton != null) yesButton.setTextColor(ContextCompat.getColor(LeagueTeamPlayersActivity.this,R.color.colorPrimary));
                    if (noButton != null) noButton.setTextColor(ContextCompat.getColor(LeagueTeamPlayersActivity.this,R.color.red));
                }
                catch (Exception ignored) {}
            }
        });
        dialog.show();
    }

    /**
     * Sends an app-local broadcast whose action is the given string. Other screens registered for
     * "reload_league" react after saves and second-coach changes.
     */
    private void broadcastAction(String action) {
        try {
            if (isDestroyed()) return;
            Intent intent = new Intent(action);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
        catch (Exception e) {}
    }

    /**
     * Builds a centred "Menu" label with a drop-down arrow as the action bar's custom view.
     * Tapping it opens showMenu. Any failure, such as a missing support action bar, is swallowed
     * and leaves the bar as it was.
     */
    private void setupTitleMenu() {
        try {
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layout.setLayoutParams(layoutParams);

            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            titleParams.setMargins(0,0, DimensionUtils.dpToPx(8),0);
            TextView title = new TextView(this);
            title.setLayoutParams(titleParams);
            title.setText("Menu");
            title.setTextSize(TypedValue.COMPLEX_UNIT_DIP,20.0f);
            title.setTextColor(Color.WHITE);
            title.setMaxLines(1);
            title.setEllipsize(TextUtils.TruncateAt.END);
            // Max width, one line and end ellipsis keep the label from pushing the arrow
            // off-screen.
            title.setMaxWidth(DimensionUtils.dpToPx(200));
            title.setTypeface(MyApplication.getTypeface("AkrobatBold"));

            int iconSize = DimensionUtils.dpToPx(18);
            LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(iconSize,iconSize);
            ImageView arrow = new ImageView(this);
            arrow.setLayoutParams(arrowParams);
            arrow.setScaleType(ImageView.ScaleType.FIT_XY);
            arrow.setImageResource(R.drawable.baseline_arrow_drop_down_white_18);
            arrow.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

            layout.addView(title);
            layout.addView(arrow);

            layout.setClickable(true);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showMenu();
                }
            });

            getSupportActionBar().setCustomView(layout);
        }
        catch (Exception e) {}
    }

    /**
     * Shares a rendered roster image. Missing permissions are requested first and the method
     * returns; onRequestPermissionsResult calls it again after a grant. The renderer draws from
     * team, roles and playersByRole, and its callback writes a JPEG into the external cache dir
     * and opens a share chooser. Every failure dismisses the progress dialog and, inside the
     * callback, shows an error toast.
     */
    private void shareRosterImage() {
        String[] permissions = DimensionUtils.getMissingPermissions(this,new String[] {
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        });
        if (permissions.length > 0) {
            ActivityCompat.requestPermissions(this,permissions,0);
            return;
        }

        final Dialog progress = ProgressDialogs.show(this,"Condivisione rosa","Creazione immagine in corso...",true,false);
        try {
            RosterImageRenderer renderer = new RosterImageRenderer(this,team,roles,playersByRole);
            renderer.captureWhenReady(new RosterImageRenderer.ScreenshotCallback() {
                @Override
                public void onCaptured(Bitmap bitmap) {
                    try {
                        if (bitmap == null) {
                            if (progress != null) progress.dismiss();
                            ToastUtils.error(LeagueTeamPlayersActivity.this,"Errore durante la creazione dell'immagine").show();
                            return;
                        }
                        // A random UUID name keeps each share from overwriting an image another
                        // app may still be reading.
                        File file = new File(LeagueTeamPlayersActivity.this.getExternalCacheDir(), UUID.randomUUID()+".jpg");
                        // createNewFile returns false when the file already exists or cannot be
                        // made, and either case aborts with an error.
                        if (!file.createNewFile() || !file.exists() || !file.canWrite()) {
                            if (progress != null) progress.dismiss();
                            ToastUtils.error(LeagueTeamPlayersActivity.this,"Errore durante il salvataggio dell'immagine").show();
                            return;
                        }
                        OutputStream stream = new FileOutputStream(file);
                        boolean success;
                        // The stream is closed in finally, so it is released even when compress or
                        // flush throws.
                        try {
                            // Quality 80 on the 0–100 JPEG scale.
                            success = bitmap.compress(Bitmap.CompressFormat.JPEG,80,stream);
                            stream.flush();
                        }
                        finally {
                            stream.close();
                        }
                        if (!success) {
                            if (progress != null) progress.dismiss();
                            ToastUtils.error(LeagueTeamPlayersActivity.this,"Errore durante il salvataggio dell'immagine").show();
                            return;
                        }
                        if (progress != null) progress.dismiss();

                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // The read grant lets the receiving app open the content URI without any
                        // storage permission of its own.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // The authority must match a FileProvider declared with the package name
                        // as its authority and covering the external cache path.
                        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(LeagueTeamPlayersActivity.this, getApplicationContext().getPackageName(), file));
                        intent.setType("image/jpeg");
                        startActivity(Intent.createChooser(intent,"Condividi"));
                    }
                    catch (Exception e) {
                        if (progress != null) progress.dismiss();
                        ToastUtils.error(LeagueTeamPlayersActivity.this,"Errore durante la creazione dell'immagine").show();
                    }
                }
            });
        }
        catch (Exception e) {
            if (progress != null)
                progress.dismiss();
        }
    }

    /**
     * Offers image or text sharing. The handler dispatches on the item id rather than the list
     * position, relying on the ids that createTextItems assigns.
     */
    private void showShareDialog() {
        PickerDialog picker = new PickerDialog(this,"CONDIVIDI ROSA");
        picker.addItems(PickerDialog.createTextItems(new CharSequence[]{"Immagine", "Testo"},0));
        picker.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (id == 0)
                    shareRosterImage();
                else if (id == 1)
                    shareRosterText();
            }
        });
        picker.show();
    }

    /**
     * Builds one line per player in roles order, shaped "role - name (team)", for example "A - X
     * (Y)". It opens a text share chooser with the team name as title, passes the same text to
     * MyApplication.copyShareText and logs an analytics event. Any missing key aborts silently.
     */
    private void shareRosterText() {
        try {
            StringBuilder partialShareText = new StringBuilder();
            for (String role : roles) {
                if (playersByRole.containsKey(role)) {
                    List<JSONObject> currentPlayers = playersByRole.get(role);
                    for (JSONObject player : currentPlayers) {
                        partialShareText.append(player.getString("role")).append(" - ").append(player.getString("name")).append(" (").append(player.getString("team")).append(")\n");
                    }
                }
            }
            String teamText = partialShareText.toString();
            String shareText = "Squadra: " + team.getString("team_name") + ":\n\n" + teamText + "\nvia LeagueApp https://www.leagueapp.example";
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent,"Condividi"));
            MyApplication.copyShareText(shareText, this);
            AnalyticsHelper.logEvent("SharedLeagueTeamPlayers");
        }
        catch (Exception e) {}
    }

    /**
     * Only the team's user, by trimmed case-insensitive email, may customise. The result arrives
     * as request 1 in onActivityResult, which replaces team from the returned "team" extra.
     */
    private void openCustomizeTeam() {
        try {
            if (!SessionManager.getInstance().getEmail().trim().equalsIgnoreCase(team.getString("team_user_email").trim())) {
                ToastUtils.warning(this,"Solo il fantallenatore di questa squadra e' autorizzato a personalizzarla").show();
                return;
            }
            Intent myIntent = new Intent(LeagueTeamPlayersActivity.this, LeagueCustomizeLogoActivity.class);
            startActivityForResult(myIntent,1);
        }
        catch (Exception ignored) {}
    }

    /**
     * Opens CoachPicker with the league, team id and current second coach. When it reports a
     * change, the listener writes it into team, then rebinds the header, subscribes to the
     * league's topic and broadcasts "reload_league".
     */
    private void chooseSecondCoach() {
        try {
            Long teamId = team != null && !team.isNull("id") ? team.getLong("id") : null;
            JSONObject currentSecondCoach = !team.isNull("second_coach") ? team.getJSONObject("second_coach") : null;
            CoachPicker coachPicker = new CoachPicker(this);
            coachPicker.setListener(new CoachPicker.SecondCoachListener() {
                @Override
                public void onSecondCoachChanged(JSONObject secondCoach) {
                    try {
                        // Removal is stored as JSONObject.NULL rather than deleting the key, and
                        // isNull is true in both cases, so every second_coach check treats it as
                        // absent.
                        if (secondCoach == null)
                            team.put("second_coach",JSONObject.NULL);
                        else
                            team.put("second_coach",secondCoach);
                    }
                    catch (Exception ignored) {}
                    finally {
                        // In finally, so the header and listeners refresh even when the put fails.
                        try {
                            refreshHeader();
                            MyApplication.subscribeLeagueTopic(league.getLong("id"));
                            broadcastAction("reload_league");
                        }
                        catch (Exception e) {}
                    }
                }
            });
            coachPicker.setData(league, teamId, currentSecondCoach, team);
        }
        catch (Exception e) {
            Log.e("LeagueTeam",e.getLocalizedMessage());
        }
    }

    /**
     * Builds the menu with fixed ids 0–5. The switch dispatches on id, so hiding "Modifica Rosa"
     * for users who cannot edit shifts positions without changing actions.
     */
    private void showMenu() {
        boolean canEdit = canEditRoster();

        // Six slots with the edit entry, five without.
        PickerItem[] items = new PickerItem[canEdit ? 6 : 5];
        int jump = 0;
        if (canEdit)
            items[jump++] = new PickerItem(0, "Modifica Rosa", null);
        items[jump++] = new PickerItem(1, "Statistiche", null);
        items[jump++] = new PickerItem(2, "Top & Flop", null);
        items[jump++] = new PickerItem(3, "Personalizza Squadra", null);
        items[jump++] = new PickerItem(4, "Gestione FantaSocio", null);
        // The last slot takes jump unincremented: index 5 with the edit entry and 4 without,
        // filling the array exactly.
        items[jump] = new PickerItem(5, "Condividi Rosa", null);

        final PickerDialog picker = new PickerDialog(this,"Menu");
        picker.addItems(items);
        picker.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch ((int)id) {
                    case 0:
                        enableEditing();
                        break;
                    case 1:
                        openStats();
                        break;
                    case 2:
                        openTopFlop();
                        break;
                    case 3:
                        openCustomizeTeam();
                        break;
                    case 4:
                        requestEditTeam();
                        break;
                    case 5:
                        showShareDialog();
                        break;
                }
            }
        });
        picker.show();
    }

    /**
     * Needs a non-null coach_id. Otherwise a warning says the team has no coach.
     */
    private void openCoachPalmares() {
        if (team == null || !team.has("coach_id") || team.isNull("coach_id")) {
            ToastUtils.warning(this,"Questa squadra non appartiene a nessun fantallenatore").show();
            return;
        }
        try {
            Intent intent = new Intent(this, UserPalmaresNewActivity.class);
            intent.putExtra("user",team.getLong("coach_id"));
            startActivity(intent);
        }
        catch (Exception ignored) {}
    }

    /**
     * Opens multi-selection with the current roster as a map keyed by player name. Both "name" and
     * "player" hold that name, so two players with the same name collapse into one entry.
     * "customValues" is "YES", and the result returns as request 2.
     */
    private void openPlayerSelection() {
        try {
            Map<String, ContentValues> selectedPlayers = new HashMap<>();
            for (String role : roles)
                if (playersByRole.containsKey(role))
                    for (JSONObject player : playersByRole.get(role)) {
                        String name = player.getString("player");
                        ContentValues values = new ContentValues();
                        values.put("name",name);
                        values.put("player",name);
                        values.put("team",player.getString("team"));
                        values.put("role",player.getString("role"));
                        values.put("value",player.getInt("value"));
                        selectedPlayers.put(name, values);
                    }
            Intent i = new Intent(LeagueTeamPlayersActivity.this, LeaguePlayersMultiSelectionActivity.class);
            i.putExtra("selectedPlayers", (Serializable)selectedPlayers);
            i.putExtra("customValues","YES");
            startActivityForResult(i,2);
        }
        catch (Exception ignored) {}
    }

    /**
     * Same role-ordered name/team/role list as openTopFlop, with no minimum counts.
     */
    private void openStats() {
        try {
            ArrayList<ContentValues> players = new ArrayList<>();
            for (String role : roles) {
                if (playersByRole.containsKey(role)) {
                    List<JSONObject> currentPlayers = playersByRole.get(role);
                    for (JSONObject player : currentPlayers) {
                        ContentValues values = new ContentValues();
                        values.put("name",player.getString("player"));
                        values.put("team",player.getString("team"));
                        values.put("role",player.getString("role"));
                        players.add(values);
                    }
                }
            }
            Intent intent = new Intent(this, TeamStatsNewActivity.class);
            intent.putParcelableArrayListExtra("players", players);
            startActivity(intent);
        }
        catch (Exception ignored) {}
    }

    /**
     * Request 2 always re-enters edit mode, even on cancel. On RESULT_OK the roster is rebuilt
     * from the returned map. Names already present reuse their JSON, keeping info, stats and card,
     * with only "value" updated; new names get bare objects without "info", so their cells show
     * "-". Players absent from the map are dropped. Request 1 swaps in the customised team and
     * rebinds the header.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        if (requestCode == 2) { // SELEZIONE CALCIATORI
            editable = true;
            findViewById(R.id.buttonsLayout).setVisibility(View.VISIBLE);
            if (resultCode == RESULT_OK)
                try {
                    // Indexed by "player" because the selection map's "player" field holds the
                    // same name.
                    Map<String, JSONObject> playersByName = new HashMap<>();
                    for (List<JSONObject> rolePlayers : playersByRole.values())
                        for (JSONObject player : rolePlayers)
                            playersByName.put(player.getString("player"), player);
                    Map<String, ContentValues> selectedPlayers = (Map)data.getSerializableExtra("selectedPlayers");
                    JSONArray newArray = new JSONArray();
                    for (ContentValues values : selectedPlayers.values()) {
                        String name = values.getAsString("player");
                        if (playersByName.containsKey(name)) {
                            JSONObject existingPlayer = playersByName.get(name);
                            // Mutates the existing object in place, so the old list entries change
                            // too before setPlayers clears and rebuilds the lists.
                            existingPlayer.put("value",values.getAsInteger("value"));
                            newArray.put(existingPlayer);
                        }
                        else {
                            JSONObject newPlayer = new JSONObject();
                            newPlayer.put("player", values.getAsString("player"));
                            newPlayer.put("name", values.getAsString("name"));
                            newPlayer.put("role", values.getAsString("role"));
                            newPlayer.put("team", values.getAsString("team"));
                            newPlayer.put("value", values.getAsInteger("value"));
                            newArray.put(newPlayer);
                        }
                    }
                    // Re-sorts by value, so edited values reorder the sections.
                    setPlayers(newArray);
                }
                catch (Exception ignored) {}
            // Runs even on cancel, so the delete icons turned on above actually appear.
            refreshList();
        }
        else if (requestCode == 1) { // CUSTOMIZE TEAM
            if (resultCode == RESULT_OK) {
                try {
                    team = new JSONObject(data.getStringExtra("team"));
                    refreshHeader();
                }
                catch (Exception ignored) {}
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Aborts with finish when there is no current league or the "team" extra is missing or
     * unparsable. Role setup must finish before the adapter is built, because one section per role
     * is added only once here. The buttons bar drives edits: cancel discards local changes by
     * reloading, add opens selection, save opens confirmation.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_league_team_players);
        league = MyApplication.currentLeague;
        if (league == null) {
            finish();
            return;
        }
        String teamString = getIntent().getStringExtra("team");
        if (teamString != null)
            try {
                team = new JSONObject(teamString);
            } catch (JSONException e) {
                team = null;
            }
        if (team == null) {
            finish();
            return;
        }

        try {
            if (league.getJSONObject("options").optString("playmaker","NO").equalsIgnoreCase("YES")) {
                // Inserts before the last role: P, D, C, A becomes P, D, C, T, A, and "T" gets its
                // own list so setPlayers keeps those players.
                roles.add(roles.size() - 1, "T");
                playersByRole.put("T", new ArrayList<>());
            }
        }
        catch (JSONException e) {}

        setupTitleMenu();

        RecyclerView listView = (RecyclerView)findViewById(R.id.playersList);
        adapter = new SectionedRecyclerViewAdapter();
        // Added first so the header is the top row. The "HEADER" tag is what refreshHeader looks
        // up.
        adapter.addSection("HEADER", new HeaderAdapter());
        for (String role : roles)
            adapter.addSection(role, new RoleAdapter(role));
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        listView.setLayoutManager(llm);
        listView.setAdapter(adapter);

        try {
            // Called after the adapter exists, so the refresh on success has something to update.
            loadPlayers();
        }
        catch (JSONException e) {}

        findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Cancel leaves edit mode first, then reloads from the server, discarding
                    // local additions, removals and value changes.
                    editable = false;
                    findViewById(R.id.buttonsLayout).setVisibility(View.GONE);
                    refreshList();
                    loadPlayers();
                }
                catch (Exception ignored) {}
            }
        });
        findViewById(R.id.addButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPlayerSelection();
            }
        });
        findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmSaveRoster();
            }
        });
        try {
            MyApplication application = ((MyApplication) getApplication());
            application.maybeShowInterstitial(this);
        }
        catch (Exception ignored) {}
        try {
            if (canShowSponsorBanner()) {
                MyApplication application = ((MyApplication) getApplication());
                application.loadThumbnailAd(this);
            }
        }
        catch (Exception ignored) {}
        AnalyticsHelper.logEvent("LeagueTeamPlayers");
        // The default result is "cancelled"; nothing in this class sets a different result.
        setResult(RESULT_CANCELED);
    }

    /**
     * The first menu item is treated as the chat entry. It is hidden when chat is disabled for
     * this league, shown only for another user's team that has a coach, and hidden otherwise.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.league_team_players, menu);
        MenuItem contactItem = menu.getItem(0);
        if (league != null && MyApplication.isChatDisabled(league.optLong("id")))
            contactItem.setVisible(false);
        else if (!isOwnTeam() && hasCoach())
            contactItem.setVisible(true);
        else
            contactItem.setVisible(false);
        return true;
    }

    /**
     * Home finishes the activity, and the chat action goes through showContactDialog's coach
     * resolution.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }
        else if (itemId == R.id.action_chat) {
            showContactDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The request code is not checked, and only the first grant result decides between retrying
     * the image share and showing an error.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            shareRosterImage();
        else
            ToastUtils.error(this,"Permessi non abilitati").show();
    }

    @Override
    public void setTitle(CharSequence title) {}

    /**
     * A single-item section with no section header; its one item is bound by bindHeader.
     */
    private class HeaderAdapter extends Section {

        public HeaderAdapter() {
            super(SectionParameters.builder().itemResourceId(R.layout.league_team_players_info_header).build());
        }

        @Override
        public int getContentItemsTotal() {
            // Exactly one row, the header card.
            return 1;
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder h, int position) {
            try {
                bindHeader(h.itemView);
            }
            catch (JSONException | IllegalArgumentException e) {}
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view) {
            return new HeaderViewHolder(view);
        }
    }

    /**
     * One per role. It shows a coloured title header and one cell per player, with counts read
     * live from playersByRole so in-place list changes and notifyItemRemoved stay consistent.
     */
    private class RoleAdapter extends Section {
        private String role;

        public RoleAdapter(String role) {
            super(SectionParameters.builder().itemResourceId(R.layout.league_team_players_cell).headerResourceId(R.layout.league_team_players_header).build());
            this.role = role;
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder h) {
            bindSectionHeader(h.itemView,role);
        }

        @Override
        public int getContentItemsTotal() {
            return playersByRole.containsKey(role) ? playersByRole.get(role).size() : 0;
        }

        /**
         * A position beyond the list, possible if the list shrank before rebinding, passes a null
         * player so bindPlayerCell returns without binding.
         */
        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder h, int position) {
            try {
                if (playersByRole.containsKey(role)) {
                    List<JSONObject> currentPlayers = playersByRole.get(role);
                    if (position < currentPlayers.size())
                        bindPlayerCell(h.itemView, currentPlayers.get(position), role, position);
                    else
                        bindPlayerCell(h.itemView, null, role, -1);
                }
                else
                    bindPlayerCell(h.itemView, null, role, -1);
            }
            catch (Exception e) {}

        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new SectionViewHolder(view);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view) {
            return new PlayerViewHolder(view);
        }
    }

    /**
     * Plain holders: the bind methods look up child views by id on itemView each time instead of
     * caching them here.
     */
    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    private class SectionViewHolder extends RecyclerView.ViewHolder {
        public SectionViewHolder(View itemView) {
            super(itemView);
        }
    }

    private class PlayerViewHolder extends RecyclerView.ViewHolder {
        public PlayerViewHolder(View itemView) {
            super(itemView);
        }
    }
}
