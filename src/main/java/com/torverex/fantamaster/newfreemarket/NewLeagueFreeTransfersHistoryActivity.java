/*
 * Shows the free-transfer history of one team in the current league. onCreate takes the league
 * from MyApplication, picks the team whose user email matches the session, and builds a
 * RecyclerView whose first row is a header (team name or logo, change button, operations used out
 * of the maximum) and whose other rows are one transfer each, with players in and players out.
 * loadTransfers fills the shared transfers list and the limits object from the API and then
 * redraws the list. Choosing a different team in TeamSelectorDialog returns through
 * onTeamSelected, which clears both and reloads. The league and team must be set before the
 * adapter is created, because the header reads the league when its holder is constructed.
 */
package com.torverex.fantamaster.newfreemarket;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.JsonHttpResponseHandler;

import com.torverex.fantamaster.AnalyticsHelper;
import com.torverex.fantamaster.ApiClient;
import com.torverex.fantamaster.MyApplication;
import com.torverex.fantamaster.MyBaseActivity;
import com.torverex.fantamaster.ProgressDialogs;
import com.torverex.fantamaster.R;
import com.torverex.fantamaster.SessionManager;

import de.hdodenhof.circleimageview.CircleImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cz.msebera.android.httpclient.Header;

import toast.ToastUtils;

public class NewLeagueFreeTransfersHistoryActivity extends MyBaseActivity implements TeamSelectorDialog.OnTeamSelectedListener {

    /**
     * Static, so the value is shared by all instances; onCreate sets it from
     * MyApplication.currentLeague, and the header holder and team picker read it.
     */
    private static JSONObject league = null;

    /**
     * The team whose history is shown: set first by findMyTeam, then replaced by onTeamSelected.
     */
    private JSONObject myTeam = null;
    /**
     * Created in onCreate before the adapter; each load clears it and refills it. The adapter maps
     * row p (p > 0) to index p - 1.
     */
    private List<JSONObject> transfers = null;
    /**
     * The response's "limits" object, holding ops_count and ops_max; null until a load succeeds,
     * and set back to null on a team change.
     */
    private JSONObject limits = null;

    private RecyclerView historyList = null;
    private RecyclerAdapter adapter = null;

    /**
     * Row 0 is always the header; every later row is one transfer entry.
     */
    private class RecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final int viewTypeHeader = 0;
        private final int viewTypeItem = 1;

        public class ItemViewHolder extends RecyclerView.ViewHolder {

            private TextView dateText = null;
            private TextView budgetText = null;

            private LinearLayout inContainer = null;
            private LinearLayout inItems = null;

            private LinearLayout outContainer = null;
            private LinearLayout outItems = null;

            public ItemViewHolder(View itemView) {
                super(itemView);

                dateText = itemView.findViewById(R.id.textDate);
                budgetText = itemView.findViewById(R.id.textBudget);

                inContainer = itemView.findViewById(R.id.playersInContainerLayout);
                inItems = itemView.findViewById(R.id.playersInItemsLayout);

                outContainer = itemView.findViewById(R.id.playersOutContainerLayout);
                outItems = itemView.findViewById(R.id.playersOutItemsLayout);
            }

            /**
             * Builds one row per player into items, or hides the whole section when the list is
             * null or empty. Entries that are null or empty are skipped, so a list holding only
             * such entries still shows its container with no rows.
             */
            private void bindPlayers(List<JSONObject> playersList, LinearLayout container, LinearLayout items, boolean needsNegativeSign) {
                try {
                    if (playersList == null || playersList.isEmpty()) {
                        container.setVisibility(View.GONE);
                        return;
                    }
                    // Holders are recycled, so rows from the previously bound transfer must be
                    // removed before new ones are added.
                    items.removeAllViews();
                    for (JSONObject playerObj: playersList) {
                        if (playerObj == null || playerObj.length() == 0) continue;
                        View playerView = LayoutInflater.from(NewLeagueFreeTransfersHistoryActivity.this).inflate(R.layout.free_market_history_player_layout, items, false);
                        CircleImageView playerImage = playerView.findViewById(R.id.playerImage);

                        TextView playerRole = playerView.findViewById(R.id.playerRole);
                        TextView textBudget = playerView.findViewById(R.id.textBudget);

                        TextView playerName = playerView.findViewById(R.id.playerName);
                        ImageView teamImage = playerView.findViewById(R.id.teamImage);
                        TextView teamLabel = playerView.findViewById(R.id.teamLabel);

                        playerRole.setText("");
                        playerRole.setVisibility(View.INVISIBLE);

                        textBudget.setText("");

                        playerName.setText("");
                        teamLabel.setText("");

                        String player = playerObj.optString("player", "").trim();
                        String team = playerObj.optString("player_team", "");
                        String role = playerObj.optString("player_role", "");

                        playerName.setText(player.toUpperCase());
                        me.grantland.widget.AutofitHelper.create(playerName);

                        playerRole.setText(role);
                        // Only the roles P, D, C, T and A set a border colour and a label
                        // background; any other value leaves the role label invisible, as it was
                        // set above.
                        switch (role) {
                            case "P": {
                                playerImage.setBorderColor(androidx.core.content.ContextCompat.getColor(NewLeagueFreeTransfersHistoryActivity.this, R.color.goalkeeper));
                                playerRole.setBackgroundResource(R.drawable.guida_gk_small_background);
                                playerRole.setVisibility(View.VISIBLE);
                            }
                            break;

                            case "D": {
                                playerImage.setBorderColor(androidx.core.content.ContextCompat.getColor(NewLeagueFreeTransfersHistoryActivity.this, R.color.defender));
                                playerRole.setBackgroundResource(R.drawable.guida_df_small_background);
                                playerRole.setVisibility(View.VISIBLE);
                            }
                            break;

                            case "C": {
                                playerImage.setBorderColor(androidx.core.content.ContextCompat.getColor(NewLeagueFreeTransfersHistoryActivity.this, R.color.midfielder));
                                playerRole.setBackgroundResource(R.drawable.guida_md_small_background);
                                playerRole.setVisibility(View.VISIBLE);
                            }
                            break;

                            case "T": {
                                playerImage.setBorderColor(androidx.core.content.ContextCompat.getColor(NewLeagueFreeTransfersHistoryActivity.this, R.color.playmaker));
                                playerRole.setBackgroundResource(R.drawable.guida_pm_small_background);
                                playerRole.setVisibility(View.VISIBLE);
                            }
                            break;

                            case "A": {
                                playerImage.setBorderColor(androidx.core.content.ContextCompat.getColor(NewLeagueFreeTransfersHistoryActivity.this, R.color.attacker));
                                playerRole.setBackgroundResource(R.drawable.guida_at_small_background);
                                playerRole.setVisibility(View.VISIBLE);
                            }
                            break;
                        }

                        MyApplication.loadPlayerImage(playerImage, player, team, true);
                        MyApplication.loadTeamLogo(teamImage, team);
                        // At most the first three characters of the team name are shown.
                        teamLabel.setText(team.substring (0,Math.min(3, team.length())).toUpperCase());

                        // Incoming players are passed with needsNegativeSign true, so a budget of
                        // 12 is shown as -12 on the red background; an outgoing 12 stays 12 on
                        // green. Zero counts as non-negative and is shown green.
                        int budget = playerObj.optInt("budget", 0);
                        if (needsNegativeSign) {
                            budget = 0 - budget;
                        }
                        textBudget.setText(String.format("%d", budget));

                        if (budget < 0) {
                            textBudget.setTextColor(androidx.core.content.ContextCompat.getColor(NewLeagueFreeTransfersHistoryActivity.this, R.color.newGuidaDarkRedColor));
                            textBudget.setBackgroundResource(R.drawable.new_free_transfers_budget_negative_background);
                        }
                        else {
                            textBudget.setTextColor(androidx.core.content.ContextCompat.getColor(NewLeagueFreeTransfersHistoryActivity.this, R.color.newGuidaGreenColor));
                            textBudget.setBackgroundResource(R.drawable.new_free_transfers_budget_positive_background);
                        }
                        items.addView(playerView);
                    }
                    // The section becomes visible only after all rows are added; clearViews hid it
                    // at the start of bind.
                    items.setVisibility(View.VISIBLE);
                    container.setVisibility(View.VISIBLE);
                }
                catch (Exception ignored) {}
            }

            /**
             * Resets text and hides all four player layouts so a recycled row never shows the
             * previous transfer's players.
             */
            private void clearViews() {
                try {
                    dateText.setText("");
                    budgetText.setText("");

                    inContainer.setVisibility(View.GONE);
                    inItems.setVisibility(View.GONE);

                    outContainer.setVisibility(View.GONE);
                    outItems.setVisibility(View.GONE);
                }
                catch (Exception ignored) {}
            }

            /**
             * Clears the row first, so a null or empty transfer (such as the null that
             * getTransferAt returns) leaves a blank row.
             */
            public void bind(JSONObject transferObj) {
                try {
                    clearViews();

                    if (transferObj == null || transferObj.length() == 0) return;

                    String date = transferObj.optString("transfers_date", "");
                    int day = transferObj.optInt("day", -1);

                    // A date appears only when both the date and the day are present; for example,
                    // day 5 gives "<date> (5a giornata)".
                    if (date.isEmpty() || day == -1) {
                        dateText.setText("");
                    }
                    else {
                        dateText.setText(String.format("%s (%da giornata)", date, day));
                    }

                    int budget = transferObj.optInt("budget", 0);
                    budgetText.setText(String.format("%d", budget));

                    if (budget < 0) {
                        budgetText.setTextColor(androidx.core.content.ContextCompat.getColor(NewLeagueFreeTransfersHistoryActivity.this, R.color.newGuidaDarkRedColor));
                        budgetText.setBackgroundResource(R.drawable.new_free_transfers_budget_negative_background);
                    }
                    else {
                        budgetText.setTextColor(androidx.core.content.ContextCompat.getColor(NewLeagueFreeTransfersHistoryActivity.this, R.color.newGuidaGreenColor));
                        budgetText.setBackgroundResource(R.drawable.new_free_transfers_budget_positive_background);
                    }

                    // getJSONArray throws if either key is missing or is not an array; the catch
                    // then ends the bind with the date and budget filled but both player sections
                    // still hidden.
                    JSONArray inArray = transferObj.getJSONArray("in");
                    JSONArray outArray = transferObj.getJSONArray("out");

                    List<JSONObject> inList = new ArrayList<>();
                    List<JSONObject> outList = new ArrayList<>();

                    if (inArray != null) {
                        for (int i = 0; i < inArray.length(); i++) {
                            inList.add(inArray.getJSONObject(i));
                        }
                    }

                    if (outArray != null) {
                        for (int i = 0; i < outArray.length(); i++) {
                            outList.add(outArray.getJSONObject(i));
                        }
                    }

                    // Players in get the negative sign and players out are shown as stored.
                    bindPlayers(inList, inContainer, inItems, true);
                    bindPlayers(outList, outContainer, outItems, false);
                }
                catch (Exception ignored) {}
            }
        }

        /**
         * Header row: the selected team's name and logo, a team change link, and the text showing
         * operations used out of the maximum.
         */
        public class HeaderViewHolder extends RecyclerView.ViewHolder {

            private TextView sessionChangesText = null;
            private CircleImageView teamLogo = null;
            private TextView teamLabel = null;
            private TextView changeButton = null;

            public HeaderViewHolder(View itemView) {
                super(itemView);

                sessionChangesText = itemView.findViewById(R.id.text_session_changes);

                teamLabel = itemView.findViewById(R.id.teamLabel);
                teamLogo = itemView.findViewById(R.id.teamImage);

                changeButton = itemView.findViewById(R.id.buttonChange);
                // Html.fromHtml with FROM_HTML_MODE_COMPACT is used only to underline the label so
                // it reads as a link.
                changeButton.setText(Html.fromHtml("<u>CAMBIA</u>", Html.FROM_HTML_MODE_COMPACT));
                changeButton.setClickable(true);
                changeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openTeamPicker();
                    }
                });

                // Evaluated once, when the holder is created: a league with "public" equal to 1
                // hides the change link but keeps its space (INVISIBLE rather than GONE).
                changeButton.setVisibility(league.optInt("public", 0) == 1 ? View.INVISIBLE : View.VISIBLE);
            }

            private void clearTexts() {
                try {
                    sessionChangesText.setText("");
                    teamLabel.setText("");
                }
                catch (Exception ignored) {}
            }

            public void bind() {
                try {
                    clearTexts();

                    if (myTeam != null) {
                        teamLabel.setText(myTeam.optString("team_name", ""));

                        String logo = "";
                        // The logo counts as absent when the key is missing, holds JSON null, or
                        // holds the literal string "null".
                        if (myTeam.has("team_logo") && !myTeam.isNull("team_logo") && !myTeam.optString("team_logo", "").equalsIgnoreCase("null")) {
                            logo = myTeam.optString("team_logo", "");
                        }
                        if (!logo.isEmpty()) {
                            teamLogo.setImageDrawable(null);
                            ImageLoader.getInstance().displayImage(logo, teamLogo);
                        }
                        else {
                            teamLogo.setImageDrawable(null);
                            // Without a logo, a default badge is drawn from the team colours,
                            // which fall back to black and white when null. Color.parseColor
                            // throws on a malformed hex value, and the catch then skips the
                            // session text below, leaving it empty.
                            String primaryColor;
                            if (myTeam.isNull("primary_color")) {
                                primaryColor = "000000";
                            } else {
                                primaryColor = myTeam.getString("primary_color");
                            }
                            String secondaryColor;
                            if (myTeam.isNull("secondary_color")) {
                                secondaryColor = "FFFFFF";
                            } else {
                                secondaryColor = myTeam.getString("secondary_color");
                            }
                            MyApplication.setDefaultTeamLogo(teamLogo, Color.parseColor("#"+primaryColor), Color.parseColor("#"+secondaryColor));
                        }
                    }

                    // Examples: with no limits the text is "0/ILLIMITATI"; {ops_count: 2, ops_max:
                    // 5} gives "2/5"; an absent or null ops_max gives "2/ILLIMITATI".
                    String sessionChanges = "0";
                    String sessionChangesMax = "ILLIMITATI";

                    if (limits != null && limits.length() != 0) {
                        sessionChanges = String.format("%d", limits.optInt("ops_count", 0));
                        if (limits.has("ops_max") && !limits.isNull("ops_max")) {
                            sessionChangesMax = String.format("%d", limits.getInt("ops_max"));
                        }
                    }

                    sessionChangesText.setText(String.format("%s/%s", sessionChanges, sessionChangesMax));
                }
                catch (Exception ignored) {}
            }
        }

        /**
         * Position 3 returns transfers index 2; the header position, or an empty or null list,
         * returns null.
         */
        private JSONObject getTransferAt(int position) {
            try {
                if (getItemViewType(position) == viewTypeItem && transfers != null && !transfers.isEmpty()) {
                    return transfers.get(position - 1);
                }
            }
            catch (Exception ignored) {}
            return null;
        }

        @Override
        public int getItemCount() {
            // Starts at 1 so that the header row exists even before any transfer has loaded.
            int count = 1;
            try {
                if (transfers != null) {
                    count += transfers.size();
                }
            }
            catch (Exception ignored) {}
            return count;
        }

        /**
         * The view type decides the cast, so it must agree with the holder made in
         * onCreateViewHolder.
         */
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            try {
                if (getItemViewType(position) == viewTypeHeader) {
                    ((HeaderViewHolder) holder).bind();
                }
                else {
                    ((ItemViewHolder) holder).bind(getTransferAt(position));
                }
            } catch (Exception e) {
                Log.e("dsds", e.getLocalizedMessage());
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            try {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                if (viewType == viewTypeHeader) {
                    View view = inflater.inflate(R.layout.free_market_history_header_layout, parent, false);
                    holder = new HeaderViewHolder(view);
                }
                else {
                    View view = inflater.inflate(R.layout.free_market_history_item_layout, parent, false);
                    holder = new ItemViewHolder(view);
                }
            } catch (Exception e) {
                Log.e("dsds", e.getLocalizedMessage());
            }
            return holder;
        }

        /**
         * Uses the position as the id, which pairs with setHasStableIds(true) in onCreate; ids
         * therefore follow positions, not transfers.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Only position 0 is the header; every other position is a transfer item.
         */
        @Override
        public int getItemViewType(int position) {
            int viewType = viewTypeItem;
            try {
                if (position == 0) {
                    viewType = viewTypeHeader;
                }
            }
            catch (Exception ignored) {}
            return viewType;
        }
    }

    /**
     * Passes the league's teams and the current team's id (or -1 if it has none), with this
     * activity as the listener, so a choice returns through onTeamSelected.
     */
    private void openTeamPicker() {
        try {
            long myTeamId = myTeam.optLong("id", -1);
            JSONArray teams = league.getJSONArray("teams");
            TeamSelectorDialog teamSelector = new TeamSelectorDialog(this, teams, myTeamId, this);
            teamSelector.show();
        }
        catch (Exception ignored) {}
    }

    /**
     * Rebinds only row 0, so the header shows the found team before any transfers arrive.
     */
    private void refreshHeader() {
        try {
            if (adapter != null) {
                adapter.notifyItemChanged(0);
            }
        }
        catch (Exception ignored) {}
    }

    /**
     * Rebinds every row, including the header, so both the list and the limits text are refreshed.
     */
    private void refreshList() {
        try {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        catch (Exception ignored) {}
    }

    /**
     * Shows a modal progress dialog, then requests the transfers of myTeam's id. Both callbacks
     * return early if the activity is already destroyed, and in that case they do not dismiss the
     * dialog.
     */
    private void loadTransfers() {
        try {
            Dialog progressDialog = ProgressDialogs.show(NewLeagueFreeTransfersHistoryActivity.this, "TRASFERIMENTI", "Caricamento in corso...", true, false);
            ApiClient.getTeamFreeTransfers(myTeam.getLong("id"), new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (isDestroyed()) return;
                    progressDialog.dismiss();
                    // The list is cleared before parsing. If a JSONException occurs partway, the
                    // entries added so far stay, limits keeps its previous value, and the list is
                    // still refreshed.
                    transfers.clear();
                    try {
                        JSONArray transfersJSON = response.getJSONArray("transfers");
                        for (int i = 0; i < transfersJSON.length(); i++) {
                            transfers.add(transfersJSON.getJSONObject(i));
                        }

                        // A response without "limits" sets limits to null, so the header falls
                        // back to "0/ILLIMITATI".
                        limits = response.has("limits") ? response.getJSONObject("limits") : null;
                    }
                    catch (JSONException e) {
                        Log.e("TeamFreeTransfers", e.getMessage());
                    }

                    refreshList();

                    try {
                        // Shows an information toast only when no transfers came back and the
                        // league option hide_teams equals "YES" in any case; a missing options
                        // object is caught silently.
                        if (transfers.isEmpty() && league.getJSONObject("options").optString("hide_teams", "NO").equalsIgnoreCase("YES")) {
                            ToastUtils.info(NewLeagueFreeTransfersHistoryActivity.this, "Modalita' Rose Invisibili attivata", Toast.LENGTH_LONG).show();
                        }
                    }
                    catch (Exception ignored) {}
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // Forwards with a null JSON body, so getString in the other overload throws
                    // and the generic error message is shown.
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    if (isDestroyed()) return;
                    progressDialog.dismiss();
                    try {
                        ToastUtils.error(NewLeagueFreeTransfersHistoryActivity.this, response.getString("error_message"), Toast.LENGTH_LONG).show();
                    }
                    catch (Exception e) {
                        ToastUtils.error(NewLeagueFreeTransfersHistoryActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
        catch (Exception ignored) {}
    }

    /**
     * Matches the session email without regard to case, and the first match wins. A team lacking
     * team_user_email is skipped.
     */
    private void findMyTeam() {
        // On a JSONException myTeam keeps its prior value, which onCreate has just set to null, so
        // the activity then shows a warning and closes. A null session email never matches,
        // because equalsIgnoreCase(null) is false.
        try {
            JSONArray teams = league.getJSONArray("teams");
            for (int i = 0; i < teams.length(); i++) {
                JSONObject team = teams.getJSONObject(i);
                String teamUserEmail = team.optString("team_user_email", "");
                if (!teamUserEmail.isEmpty() && teamUserEmail.equalsIgnoreCase(SessionManager.getInstance().getEmail())) {
                    myTeam = team;
                    break;
                }
            }
        }
        catch (JSONException e) {
            Log.e("LeagueTransfers", "Error: "+e.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_new_league_free_transfers_history);
            // Nothing can be shown without a current league, so the activity closes at once.
            league = MyApplication.currentLeague;
            if (league == null) {
                finish();
                return;
            }

            // Reset so that a team left over from an earlier search cannot be reused when no team
            // matches this session.
            myTeam = null;
            findMyTeam();
            if (myTeam == null) {
                ToastUtils.warning(this, "Squadra non trovata").show();
                finish();
                return;
            }

            // Must exist before the adapter counts rows and before loadTransfers, whose success
            // callback clears it.
            transfers = new ArrayList<>();

            historyList = (RecyclerView) findViewById(R.id.list);
            historyList.setHasFixedSize(true);
            historyList.setVerticalScrollBarEnabled(false);
            historyList.setLayoutManager(new LinearLayoutManager(this));
            adapter = new RecyclerAdapter();
            adapter.setHasStableIds(true);
            historyList.setAdapter(adapter);

            historyList.setVisibility(View.VISIBLE);

            // Shows the header for the team just found while the request below is still pending.
            refreshHeader();
            loadTransfers();

            try {
                ((MyApplication) getApplication()).maybeShowInterstitial(this);
            }
            catch (Exception ignored) { }
            AnalyticsHelper.noop();
            AnalyticsHelper.logEvent("NewLeagueFreeTransfersHistoryActivity");
        }
        catch (Exception ignored) {}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // The toolbar home arrow takes the same path as the back button.
            int id = item.getItemId();
            if (id == android.R.id.home) {
                onBackPressed();
                return true;
            }
        }
        catch (Exception ignored) {}

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onTeamSelected(JSONObject team) {
        try {
            // Ignores a null or empty selection and keeps the current team.
            if (team == null || team.length() == 0) return;

            myTeam = team;

            // Clears the old team's rows and limits at once, so the list is empty and the header
            // reads "0/ILLIMITATI" while the new request runs.
            transfers.clear();
            limits = null;
            refreshList();

            loadTransfers();
        }
        catch (Exception ignored) {}
    }
}
