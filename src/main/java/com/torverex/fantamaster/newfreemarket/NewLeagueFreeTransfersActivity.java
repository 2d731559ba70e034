/*
 * Runs a free-market transfer screen for the user's team in the current league. It finds the team
 * by session email, fetches the roster and then the transfer limits, and lets the user build a
 * sale list through a players dialog and a purchase list through a picker activity. Each change
 * goes through refreshAll, which recomputes the projected budget and role counts and redraws the
 * lists and save button. Saving re-checks budget, role quotas and duplicates, posts buys and
 * sells, reloads the league teams into the shared league object and closes. The player panels
 * appear only when the league market is open and in LIBERO mode.
 */
package com.torverex.fantamaster.newfreemarket;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.torverex.fantamaster.AnalyticsHelper;
import com.torverex.fantamaster.ApiClient;
import com.torverex.fantamaster.DimensionUtils;
import com.torverex.fantamaster.LeagueBudgetsActivity;
import com.torverex.fantamaster.LeagueTeamPlayersActivity;
import com.torverex.fantamaster.MyApplication;
import com.torverex.fantamaster.MyBaseActivity;
import com.torverex.fantamaster.ProgressDialogs;
import com.torverex.fantamaster.R;
import com.torverex.fantamaster.SessionManager;
import com.torverex.fantamaster.TeamRepository;
import com.torverex.fantamaster.newfreemarket.FreeMarketMyPlayersDialog;
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult;
import com.loopj.android.http.JsonHttpResponseHandler;
import cz.msebera.android.httpclient.Header;
import toast.ToastUtils;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the dialog's ReleaseListener so that the sale dialog can hand back its chosen players
 * through onPlayersReleased, which replaces the sale list and redraws the screen.
 */
public class NewLeagueFreeTransfersActivity extends MyBaseActivity implements FreeMarketMyPlayersDialog.ReleaseListener {
    /**
     * Static, so it is shared by every instance of this screen. onCreate assigns it the same
     * object as MyApplication.currentLeague, so the teams array that confirmTransfers puts here is
     * also seen through that application field.
     */
    private static JSONObject leagueData;
    /**
     * The league team whose owner email matches the session email. Its "id" keys every server call
     * and its "budget" is the starting point of every budget projection.
     */
    private JSONObject myTeam;
    /**
     * The roster returned by the server, sorted by sortPlayers. Entries are read by "name",
     * "player", "role" and "value"; it is cleared and refilled on each successful roster load.
     */
    private List<JSONObject> teamPlayers;
    /**
     * Players marked for sale. isPlayerOnSale matches them against the roster by "name", while
     * rendering and submission read their "player" key.
     */
    private List<JSONObject> sellingPlayers;
    /**
     * Players chosen for purchase, replaced whole each time the picker returns. Their "name" is
     * sent to the server and their "value" is subtracted from the budget.
     */
    private List<JSONObject> buyingPlayers;
    /**
     * The "limits" object of the last limits response, or null when the response had none;
     * updateLimitsText reads its "ops_count" and "ops_max".
     */
    private JSONObject transferLimits;
    private BottomSheetLayout bottomSheet;
    private RelativeLayout bottomLayout;
    private LinearLayout saveButton;
    private TextView saveText;
    private LinearLayout teamLayout = null;
    private TextView teamText = null;
    private Dialog loadingDialog = null;
    private LinearLayout statusLayout = null;
    private View statusBadge = null;
    private TextView statusText = null;
    private LinearLayout rolesLayout = null;
    private TextView budgetText = null;
    private TextView limitsText = null;
    private LinearLayout playersLayout = null;
    private LinearLayout playersOutSummary = null;
    private LinearLayout playersInSummary = null;
    private LinearLayout playersOutContainer = null;
    private LinearLayout playersInContainer = null;
    private LinearLayout emptyLayout = null;
    private ImageView marketEmptyImage = null;
    private TextView emptyStatusText = null;
    private TextView emptyMessageText = null;
    /**
     * Projected budget after all pending sales and purchases, written by computeBudget. A negative
     * value disables the save button and is also passed on to the picker and the sale dialog.
     */
    private int budget = 0;
    /**
     * Set when the limits screen is opened or a limits broadcast arrives; onResume reloads the
     * limits once and clears it.
     */
    private boolean limitsChanged = false;
    /**
     * Registered as a field initializer because AndroidX requires result launchers to be
     * registered before the activity reaches the started state. openBuyPlayers launches the picker
     * through it.
     */
    private ActivityResultLauncher<Intent> selectPlayersLauncher = registerForActivityResult(new StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            // Any result other than OK, such as leaving the picker with back, keeps the current
            // purchase list unchanged.
            if (result.getResultCode() != RESULT_OK) {
                return;
            }
            NewLeagueFreeTransfersActivity.this.onPlayersSelected(result.getData());
        }
    });

    /**
     * Order matters: refreshBudget sets the budget field before updateSaveButton reads it, and
     * updateMarketState redraws both player columns from the current lists.
     */
    private void refreshAll() {
        try {
            refreshBudget();
            updateMarketState();
            updateSaveButton();
        } catch (Exception ignored) {}
    }

    /**
     * Rebuilds the role counter row from scratch. Passing null or an empty list only clears it,
     * which computeBudget uses to remove stale cards before recomputing.
     */
    private void showRoleCards(List<JSONObject> roleCards) {
        try {
            rolesLayout.removeAllViews();
            if (roleCards == null) {
                return;
            }
            if (roleCards.isEmpty()) {
                return;
            }
            for (int i = 0; i < roleCards.size(); i++) {
                JSONObject roleCard = roleCards.get(i);
                // Null or key-less cards are skipped so a malformed entry does not produce an
                // empty card.
                if (roleCard == null) {
                    continue;
                }
                if (roleCard.length() == 0) {
                    continue;
                }
                // Inflated with attachToRoot false so the card takes the parent's layout params
                // but is added explicitly below, after its colours are set.
                View cardView = LayoutInflater.from(this).inflate(R.layout.free_market_role_card_layout, rolesLayout, false);
                View layoutMain = (LinearLayout) cardView.findViewById(R.id.layoutMain);
                TextView textRole = (TextView) cardView.findViewById(R.id.textRole);
                TextView textValue = (TextView) cardView.findViewById(R.id.textValue);
                String role = roleCard.optString("role", "");
                textRole.setText(role.toUpperCase());
                // Each of the five roles P, D, C, T and A has its own card and label background,
                // compared ignoring case; any other role, including an empty one, gets the "n"
                // backgrounds.
                if (role.equalsIgnoreCase("P")) {
                    layoutMain.setBackgroundResource(R.drawable.new_free_market_role_p_card_background);
                    textRole.setBackgroundResource(R.drawable.new_free_market_role_p_text_background);
                } else if (role.equalsIgnoreCase("D")) {
                    layoutMain.setBackgroundResource(R.drawable.new_free_market_role_d_card_background);
                    textRole.setBackgroundResource(R.drawable.new_free_market_role_d_text_background);
                } else if (role.equalsIgnoreCase("C")) {
                    layoutMain.setBackgroundResource(R.drawable.new_free_market_role_c_card_background);
                    textRole.setBackgroundResource(R.drawable.new_free_market_role_c_text_background);
                } else if (role.equalsIgnoreCase("T")) {
                    layoutMain.setBackgroundResource(R.drawable.new_free_market_role_t_card_background);
                    textRole.setBackgroundResource(R.drawable.new_free_market_role_t_text_background);
                } else if (role.equalsIgnoreCase("A")) {
                    layoutMain.setBackgroundResource(R.drawable.new_free_market_role_a_card_background);
                    textRole.setBackgroundResource(R.drawable.new_free_market_role_a_text_background);
                } else {
                    layoutMain.setBackgroundResource(R.drawable.new_free_market_role_n_card_background);
                    textRole.setBackgroundResource(R.drawable.new_free_market_role_n_text_background);
                }
                // A card without "value" shows a single space.
                textValue.setText(roleCard.optString("value", " "));
                rolesLayout.addView(cardView);
                // A 10dp transparent spacer goes between consecutive cards and none after the
                // last, so five cards produce four spacers.
                if (i < roleCards.size() - 1) {
                    View spacer = new View(this);
                    spacer.setBackgroundColor(Color.TRANSPARENT);
                    spacer.setLayoutParams(new LinearLayout.LayoutParams(DimensionUtils.dpToPx(10), ViewGroup.LayoutParams.MATCH_PARENT));
                    rolesLayout.addView(spacer);
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Maps roles to sort keys P=0, D=1, C=2, T=3, A=4 for sortByRole. An unknown role, or a null
     * role whose exception is caught, also gets 0 and so sorts together with goalkeepers.
     */
    private int roleOrder(String role) {
        try {
            if (role.equalsIgnoreCase("P")) {
                return 0;
            }
            if (role.equalsIgnoreCase("D")) {
                return 1;
            }
            if (role.equalsIgnoreCase("C")) {
                return 2;
            }
            if (role.equalsIgnoreCase("T")) {
                return 3;
            }
            if (role.equalsIgnoreCase("A")) {
                return 4;
            }
        } catch (Exception ignored) {}
        return 0;
    }

    /**
     * Scans the league's "teams" array for the first team whose "team_user_email" equals the
     * session email ignoring case. With no match myTeam keeps its previous value, which is why
     * onCreate sets it to null first; a missing "teams" array is only logged.
     */
    private void findMyTeam() {
        try {
            JSONArray teamsData = leagueData.getJSONArray("teams");
            for (int i = 0; i < teamsData.length(); i++) {
                JSONObject team = teamsData.getJSONObject(i);
                if (team.optString("team_user_email", "").equalsIgnoreCase(SessionManager.getInstance().getEmail())) {
                    myTeam = team;
                    return;
                }
            }
        } catch (JSONException e) {
            Log.e("LeagueTransfers", "Error: " + e.getMessage());
        }
    }

    /**
     * Save is enabled only when the projected budget is zero or more and at least one sale or
     * purchase is pending; for example a budget of -4 or two empty lists both give the grey,
     * non-clickable look.
     */
    private void updateSaveButton() {
        try {
            boolean enabled = true;
            if (budget < 0) {
                enabled = false;
            }
            if (buyingPlayers.isEmpty() && sellingPlayers.isEmpty()) {
                enabled = false;
            }
            if (enabled) {
                saveText.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
                saveButton.setBackgroundResource(R.drawable.home_green_button_background);
                saveButton.setClickable(true);
            } else {
                saveText.setTextColor(ContextCompat.getColor(this, R.color.white));
                saveButton.setBackgroundResource(R.drawable.home_disabled_button_background);
                saveButton.setClickable(false);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Hides the whole bottom bar with the save button whenever the market is closed or not in
     * LIBERO mode.
     */
    private void updateBottomVisibility() {
        try {
            if (isMarketUnavailable()) {
                bottomLayout.setVisibility(View.GONE);
            } else {
                bottomLayout.setVisibility(View.VISIBLE);
            }
        } catch (Exception ignored) {}
    }

    /**
     * True only when options.market_mode equals "LIBERO" ignoring case. A missing "options" object
     * or "market_mode" key throws inside the try and falls through to false.
     */
    private boolean isFreeMarketMode() {
        try {
            JSONObject options = leagueData.getJSONObject("options");
            if (options == null) {
                return false;
            }
            String marketType = options.getString("market_mode");
            return marketType.equalsIgnoreCase("LIBERO");
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * The market counts as open only when "is_market_open" is "YES" in any case; a missing key
     * reads as empty and a missing "options" object throws, and both end as closed.
     */
    private boolean isMarketClosed() {
        try {
            JSONObject options = leagueData.getJSONObject("options");
            if (options == null) {
                return true;
            }
            String marketState = options.optString("is_market_open", "");
            return !marketState.equalsIgnoreCase("YES");
        } catch (Exception ignored) {}
        return true;
    }

    /**
     * First step of the load chain: shows a progress dialog, fetches the team's players, and on
     * success hands on to loadLimits, which performs the screen's first full refresh.
     */
    private void loadTeamPlayers() {
        try {
            loadingDialog = ProgressDialogs.show(this, "MERCATO", "Caricamento in corso...", true, false);
            JsonHttpResponseHandler handler = new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // A plain-text failure is routed to the JSON variant with a null body, so
                    // errorResponse.getString throws there and the generic error toast is shown
                    // instead of a server message.
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // Callbacks can arrive after the user left the screen, so a destroyed activity
                    // ignores them rather than touching dismissed dialogs and views.
                    if (NewLeagueFreeTransfersActivity.this.isDestroyed()) {
                        return;
                    }
                    loadingDialog.dismiss();
                    try {
                        ToastUtils.error(NewLeagueFreeTransfersActivity.this, errorResponse.getString("error_message"), Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        ToastUtils.error(NewLeagueFreeTransfersActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (NewLeagueFreeTransfersActivity.this.isDestroyed()) {
                        return;
                    }
                    loadingDialog.dismiss();
                    // All three lists are cleared, so any sale or purchase selected before a
                    // reload is dropped along with the old roster.
                    teamPlayers.clear();
                    sellingPlayers.clear();
                    buyingPlayers.clear();
                    try {
                        JSONArray players = response.getJSONArray("players");
                        for (int i = 0; i < players.length(); i++) {
                            JSONObject player = players.getJSONObject(i);
                            teamPlayers.add(player);
                        }
                        // Sorts the roster so sale and roster views list players in role order;
                        // see sortPlayers for the exact order.
                        sortPlayers(teamPlayers);
                    } catch (JSONException e) {
                        Log.e("TeamPlayers", e.getMessage());
                    }
                    // Called even when parsing "players" failed, so limits still load and the
                    // screen refreshes with whatever roster entries were added before the error.
                    loadLimits();
                }
            };
            // The team id is read after the handler is built but before the request is sent; a
            // missing "id" throws into the outer catch and no request is made.
            long teamId = myTeam.getLong("id");
            ApiClient.getTeamPlayersInfo(teamId, handler);
        } catch (Exception ignored) {}
    }

    /**
     * Second step of the load chain, also run from onResume after the limits may have changed. It
     * fetches the team's transfer limits and then refreshes the whole screen.
     */
    private void loadLimits() {
        try {
            // When called from loadTeamPlayers the previous dialog has already been dismissed, so
            // a new one is shown; a dialog still visible is reused instead of stacking a second
            // one.
            if (loadingDialog == null || !loadingDialog.isShowing()) {
                loadingDialog = ProgressDialogs.show(this, "MERCATO", "Caricamento in corso...", true, false);
            }
            JsonHttpResponseHandler handler = new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    if (NewLeagueFreeTransfersActivity.this.isDestroyed()) {
                        return;
                    }
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    try {
                        ToastUtils.error(NewLeagueFreeTransfersActivity.this, errorResponse.getString("error_message"), Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        ToastUtils.error(NewLeagueFreeTransfersActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (NewLeagueFreeTransfersActivity.this.isDestroyed()) {
                        return;
                    }
                    try {
                        // Storing null when "limits" is absent makes updateLimitsText show
                        // "ILLIMITATI" rather than keep an older limits object.
                        transferLimits = response.has("limits") ? response.getJSONObject("limits") : null;
                    } catch (JSONException e) {
                        Log.e("Free Transfers Limits", e.getMessage());
                    }
                    // The refresh runs before the dialog is dismissed so the user does not see the
                    // half-updated screen behind it.
                    refreshAll();
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                }
            };
            final long teamId = myTeam.getLong("id");
            ApiClient.getTeamFreeTransfers(teamId, handler);
        } catch (Exception ignored) {}
    }

    /**
     * Combines the two option checks: closed takes the first branch, otherwise the result depends
     * on LIBERO mode. Submission, the bottom bar and the panel choice all rely on it.
     */
    private boolean isMarketUnavailable() {
        if (isMarketClosed()) {
            return true;
        }
        return !isFreeMarketMode();
    }

    /**
     * Matches a roster player against the sale list by "name" ignoring case. A null or empty name
     * is never on sale, so roster entries without a name always count toward their role instead of
     * giving a refund.
     */
    private boolean isPlayerOnSale(String playerName) {
        try {
            if (playerName != null && !playerName.isEmpty()) {
                if (sellingPlayers.isEmpty()) {
                    return false;
                }
                for (int i = 0; i < sellingPlayers.size(); i++) {
                    JSONObject player = sellingPlayers.get(i);
                    String sellingName = player.optString("name", "");
                    if (playerName.equalsIgnoreCase(sellingName)) {
                        return true;
                    }
                }
            }
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * Replaces the purchase list with the picker's "selected_players" JSON array string. Missing
     * data, a missing key, unparsable JSON or an empty array all leave the purchase list empty.
     */
    private void onPlayersSelected(Intent data) {
        try {
            buyingPlayers.clear();
            buyingPlayers = new ArrayList<>();
            if (data == null) {
                return;
            }
            if (data.getExtras() == null) {
                return;
            }
            if (!data.getExtras().containsKey("selected_players")) {
                return;
            }
            // The picker returns its selection as a JSON array string under the same
            // "selected_players" key that openBuyPlayers used to pass the prior selection in.
            JSONArray selectedPlayers = new JSONArray(data.getExtras().getString("selected_players", ""));
            if (selectedPlayers.length() <= 0) {
                return;
            }
            for (int i = 0; i < selectedPlayers.length(); i++) {
                JSONObject playerObject = selectedPlayers.getJSONObject(i);
                buyingPlayers.add(playerObject);
            }
            // Purchases are ordered P, D, C, T, A by roleOrder; players with the same role keep
            // the order the picker returned.
            sortByRole(buyingPlayers);
        } catch (Exception ignored) {
        } finally {
            // Runs on every path, including the early returns, so clearing the list is reflected
            // on screen even when the result carries nothing.
            refreshAll();
        }
    }

    /**
     * The index comes from the row's click listener set in renderBuyingPlayers. Re-rendering right
     * after the removal rebuilds every listener, so indices stay aligned with the shortened list;
     * an out-of-range index is ignored and the screen still refreshes.
     */
    private void removeBuyingPlayer(int index) {
        try {
            buyingPlayers.remove(index);
        } catch (Exception ignored) {
        } finally {
            refreshBudget();
            renderBuyingPlayers();
            updateSaveButton();
        }
    }

    /**
     * Same pattern as removeBuyingPlayer for the sale list; the budget refresh removes that
     * player's refund from the projection.
     */
    private void removeSellingPlayer(int index) {
        try {
            sellingPlayers.remove(index);
        } catch (Exception ignored) {
        } finally {
            refreshBudget();
            renderSellingPlayers();
            updateSaveButton();
        }
    }

    /**
     * Sorts the roster in place. The resulting order is P, D, C, T, A, with same-role players
     * ordered by their "player" name.
     */
    private void sortPlayers(List<JSONObject> list) {
        try {
            Collections.sort(list, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject o1, JSONObject o2) {
                    try {
                        String role1 = o1.getString("role");
                        String role2 = o2.getString("role");
                        // Two T players are ordered by "player" name, for example two T entries
                        // with names "B" and "A" give "A" first.
                        if (role1.equalsIgnoreCase("T") && role2.equalsIgnoreCase("T")) {
                            String name1 = o1.getString("player");
                            String name2 = o2.getString("player");
                            return name1.compareTo(name2);
                        }
                        // T is placed before A and after every other role, which puts playmakers
                        // between midfielders and attackers.
                        if (role1.equalsIgnoreCase("T")) {
                            return role2.equalsIgnoreCase("A") ? -1 : 1;
                        }
                        if (role2.equalsIgnoreCase("T")) {
                            return role1.equalsIgnoreCase("A") ? 1 : -1;
                        }
                        if (role1.equalsIgnoreCase(role2)) {
                            String name1 = o1.getString("player");
                            String name2 = o2.getString("player");
                            return name1.compareTo(name2);
                        }
                        // Other roles sort in reverse character order: "P" compared with "D" gives
                        // a positive compareTo, negated to negative, so P comes before D; the same
                        // rule yields P, D, C, A.
                        return role1.compareTo(role2) * -1;
                    } catch (JSONException ignored) {}
                    // An entry missing "role" or "player" compares as equal to the other one.
                    return 0;
                }
            });
        } catch (Exception ignored) {}
    }

    /**
     * Validates and posts the pending transfers. Checks run in order: something to do, market open
     * in LIBERO mode, options present, budget not negative, exact role quotas when team limits are
     * on, and no purchase already in the roster; only the first failing check is reported.
     */
    private void submitTransfers() {
        try {
            boolean hasOperations = true;
            if (sellingPlayers.isEmpty() && buyingPlayers.isEmpty()) {
                hasOperations = false;
            }
            if (!hasOperations) {
                showMessage("Non hai effettuato nessuna cessione e nessun acquisto");
                return;
            }
            if (isMarketUnavailable()) {
                showMessage("Il mercato è attualmente CHIUSO o non è impostato su LIBERO");
                return;
            }
            // Without league options there is nothing to validate against, so submission stops
            // without a message.
            if (!leagueData.has("options") || leagueData.isNull("options")) {
                return;
            }
            // The budget is recomputed here from the team's stored budget rather than taken from
            // the budget field, so the check does not depend on when the last refresh ran.
            int runningBudget = myTeam.optInt("budget", 0);
            JSONObject options = leagueData.getJSONObject("options");
            // A missing percentage defaults to 100, meaning a sold player refunds the full base
            // value.
            int freePercent = Integer.valueOf(options.optString("free_percentage", "100"));
            String freeValueMode = leagueData.getJSONObject("options").optString("free_value", "COSTO");
            // Team limits and the playmaker role default to off; the per-role quotas default to 3,
            // 8, 8, 4 and 6 when their options are absent.
            boolean hasTeamLimits = options.optString("teamLimits", "NO").equalsIgnoreCase("YES");
            boolean hasPlaymaker = options.optString("playmaker", "NO").equalsIgnoreCase("YES");
            int maxGoalkeepers = Integer.valueOf(options.optString("teamGoalkeepers", "3"));
            int maxDefenders = Integer.valueOf(options.optString("teamDefenders", "8"));
            int maxMidfielders = Integer.valueOf(options.optString("teamMidfielders", "8"));
            int maxPlaymakers = Integer.valueOf(options.optString("teamPlaymakers", "4"));
            int maxAttackers = Integer.valueOf(options.optString("teamAttackers", "6"));
            int goalkeepers = 0;
            int defenders = 0;
            int midfielders = 0;
            int playmakers = 0;
            int attackers = 0;
            // Players on sale add their refund and are skipped for role counting, so a sale frees
            // its role slot; players not on sale are counted by role.
            for (JSONObject player : teamPlayers) {
                String playerName = player.optString("name", "");
                if (isPlayerOnSale(playerName)) {
                    int refund = 0;
                    if (freeValueMode.equalsIgnoreCase("COSTO")) {
                        refund = player.getInt("value");
                    } else {
                        String playerFullName = player.getString("player");
                        ContentValues values = TeamRepository.getPlayerRowByName(playerFullName);
                        try {
                            refund = values.getAsInteger("value");
                        } catch (Exception ignored) {
                            refund = player.getInt("value");
                        }
                    }
                    // Float division then truncation: value 15 at 50 percent gives 7.5, stored as
                    // 7; value 20 at 80 percent gives exactly 16.
                    int refundValue = (int) (refund * freePercent / 100f);
                    runningBudget += refundValue;
                    continue;
                }
                String role = player.getString("role");
                if (role.equals("P")) {
                    goalkeepers++;
                } else if (role.equals("D")) {
                    defenders++;
                } else if (role.equals("C")) {
                    midfielders++;
                } else if (role.equals("T")) {
                    playmakers++;
                } else if (role.equals("A")) {
                    attackers++;
                }
            }
            // Each purchase fills a role slot and costs its "value", which counts as 0 when
            // absent.
            for (JSONObject player : buyingPlayers) {
                String role = player.getString("role");
                if (role.equals("P")) {
                    goalkeepers++;
                } else if (role.equals("D")) {
                    defenders++;
                } else if (role.equals("C")) {
                    midfielders++;
                } else if (role.equals("T")) {
                    playmakers++;
                } else if (role.equals("A")) {
                    attackers++;
                }
                int price = player.optInt("value", 0);
                runningBudget -= price;
            }
            // Example: budget 10, one sale of value 20 at 80 percent adds 16 for 26, one purchase
            // at 30 leaves -4, so the budget message is shown and nothing is sent.
            boolean hasBudget = true;
            if (runningBudget < 0) {
                hasBudget = false;
            }
            if (!hasBudget) {
                showMessage("Hai superato il budget a disposizione");
                return;
            }
            // With team limits on, each role must match its quota exactly, not merely reach it;
            // for example 4 goalkeepers against a quota of 3 are rejected with the goalkeeper
            // message.
            boolean hasGoalkeeperLimit = goalkeepers == maxGoalkeepers;
            if (hasTeamLimits && !hasGoalkeeperLimit) {
                showMessage(String.format("Devi avere %d portieri", maxGoalkeepers));
            } else {
                boolean hasDefenderLimit = defenders == maxDefenders;
                if (hasTeamLimits && !hasDefenderLimit) {
                    showMessage(String.format("Devi avere %d difensori", maxDefenders));
                } else {
                    boolean hasMidfieldLimit = midfielders == maxMidfielders;
                    if (hasTeamLimits && !hasMidfieldLimit) {
                        showMessage(String.format("Devi avere %d centrocampisti", maxMidfielders));
                    } else {
                        boolean hasAttackerLimit = attackers == maxAttackers;
                        if (hasTeamLimits && !hasAttackerLimit) {
                            showMessage(String.format("Devi avere %d attaccanti", maxAttackers));
                        } else if (!hasTeamLimits || !hasPlaymaker || playmakers == maxPlaymakers) {
                            List<String> players = new ArrayList<>();
                            List<String> buys = new ArrayList<>();
                            List<String> sells = new ArrayList<>();
                            // The roster and sales are sent by their "player" key and purchases by
                            // their "name" key.
                            for (JSONObject playerObject : teamPlayers) {
                                players.add(playerObject.getString("player"));
                            }
                            for (JSONObject playerObject : sellingPlayers) {
                                sells.add(playerObject.getString("player"));
                            }
                            for (JSONObject playerObject : buyingPlayers) {
                                buys.add(playerObject.getString("name"));
                            }
                            // Any purchase whose name also appears among the roster's "player"
                            // names blocks the whole submission.
                            Set<String> intersection = new HashSet<>();
                            intersection.addAll(buys);
                            Set<String> playerSet = new HashSet<>();
                            playerSet.addAll(players);
                            intersection.retainAll(playerSet);
                            if (intersection.size() > 0) {
                                showMessage("Non e' possibile acquistare un giocatore che e' gia' in squadra");
                                return;
                            }
                            // Kept in a final local so the response callbacks can dismiss this
                            // particular dialog.
                            final Dialog dialog = ProgressDialogs.show(this, "MERCATO LIBERO", "Operazione in corso...", true, false);
                            JsonHttpResponseHandler handler = new JsonHttpResponseHandler() {
                                @Override
                                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                    if (NewLeagueFreeTransfersActivity.this.isDestroyed()) {
                                        return;
                                    }
                                    dialog.dismiss();
                                    try {
                                        ToastUtils.error(NewLeagueFreeTransfersActivity.this, errorResponse.getString("error_message"), Toast.LENGTH_LONG).show();
                                    } catch (Exception e) {
                                        ToastUtils.error(NewLeagueFreeTransfersActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                                    }
                                }

                                @Override
                                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                    if (NewLeagueFreeTransfersActivity.this.isDestroyed()) {
                                        return;
                                    }
                                    dialog.dismiss();
                                    // After the server accepts the transfers, the league teams are
                                    // reloaded so the shared league object shows the new rosters
                                    // and budgets.
                                    confirmTransfers();
                                }
                            };
                            final long teamId = myTeam.getLong("id");
                            ApiClient.updateFreeTransfers(teamId, buys, sells, handler);
                        } else {
                            showMessage(String.format("Devi avere %d trequartisti", maxPlaymakers));
                        }
                    }
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * hidden makes the status badge INVISIBLE, keeping its space in the layout; completed picks
     * the green "COMPLETA" or red "INCOMPLETA" styling.
     */
    private void updateStatus(boolean hidden, boolean completed) {
        try {
            statusLayout.setBackgroundResource(completed ? R.drawable.new_free_transfers_status_positive_background : R.drawable.new_free_transfers_status_negative_background);
            statusBadge.setBackgroundResource(completed ? R.drawable.new_free_transfers_status_completed : R.drawable.new_free_transfers_status_not_completed);
            statusText.setTextColor(ContextCompat.getColor(this, completed ? R.color.newGuidaGreenColor : R.color.newGuidaDarkRedColor));
            statusText.setText(completed ? "COMPLETA" : "INCOMPLETA");
            statusLayout.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
        } catch (Exception ignored) {}
    }

    private void openBudgets() {
        try {
            startActivity(new Intent(this, LeagueBudgetsActivity.class));
        } catch (Exception ignored) {}
    }

    private void openHistory() {
        try {
            startActivity(new Intent(this, NewLeagueFreeTransfersHistoryActivity.class));
        } catch (Exception ignored) {}
    }

    /**
     * The flag is set whenever the limits screen is opened, whether or not anything is changed
     * there, so onResume reloads the limits on return.
     */
    private void openLimits() {
        try {
            startActivity(new Intent(this, NewLeagueFreeTransfersLimitsActivity.class));
            limitsChanged = true;
        } catch (Exception ignored) {}
    }

    /**
     * The team is passed as its JSON text under "team" for the roster screen to read.
     */
    private void openTeamPlayers() {
        try {
            Intent intent = new Intent(this, LeagueTeamPlayersActivity.class);
            intent.putExtra("team", myTeam.toString());
            startActivity(intent);
        } catch (Exception ignored) {}
    }

    /**
     * Opens a bottom sheet with cancel, budgets, history and limits entries. The sheet view is
     * inflated anew each time, and every entry closes the sheet before acting.
     */
    private void showSettingsSheet() {
        try {
            if(bottomSheet == null) {
                bottomSheet = (BottomSheetLayout)  findViewById(R.id.bottomSheet);
            }
            // The sheet first appears partially, peeking 330dp up from the bottom.
            bottomSheet.setPeekSheetTranslation(DimensionUtils.dpToPx(330));
            View bottomSheetView = LayoutInflater.from(this).inflate(R.layout.new_league_free_transfers_settings,bottomSheet, false);
            bottomSheet.showWithSheetView(bottomSheetView);

            TextView cancelButton = (TextView) bottomSheetView.findViewById(R.id.text_cancel);
            cancelButton.setText(Html.fromHtml("<u>ANNULLA</u>", Html.FROM_HTML_MODE_COMPACT));
            cancelButton.setClickable(true);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bottomSheet.dismissSheet();
                }
            });

            RelativeLayout budgetLayout = (RelativeLayout)bottomSheetView.findViewById(R.id.layout_budget);
            budgetLayout.setClickable(true);
            budgetLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bottomSheet.dismissSheet();
                    openBudgets();
                }
            });

            RelativeLayout historyLayout = (RelativeLayout)bottomSheetView.findViewById(R.id.layout_history);
            historyLayout.setClickable(true);
            historyLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bottomSheet.dismissSheet();
                    openHistory();
                }
            });

            RelativeLayout limitsLayout = (RelativeLayout)bottomSheetView.findViewById(R.id.layout_limits);
            limitsLayout.setClickable(true);
            limitsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bottomSheet.dismissSheet();
                    openLimits();
                }
            });
        }catch(Exception e){}
    }

    /**
     * Opens the purchase picker with the projected budget, the current roster and the current
     * purchases; the list extras are left out when their list is empty. The result returns through
     * selectPlayersLauncher to onPlayersSelected.
     */
    private void openBuyPlayers() {
        try {
            Intent intent = new Intent(this, NewLeagueFreeTransfersPlayersActivity.class);
            // This is the projected budget, already counting pending sales and purchases, so it
            // may be negative.
            intent.putExtra("budget", budget);
            if (!teamPlayers.isEmpty()) {
                JSONArray owned = new JSONArray();
                for (JSONObject element : teamPlayers) {
                    owned.put(element);
                }
                intent.putExtra("team_players", owned.toString());
            }
            if (!buyingPlayers.isEmpty()) {
                JSONArray selected = new JSONArray();
                for (JSONObject element : buyingPlayers) {
                    selected.put(element);
                }
                intent.putExtra("selected_players", selected.toString());
            }
            selectPlayersLauncher.launch(intent);
        } catch (Exception ignored) {}
    }

    /**
     * Shows the sale dialog with the roster, the current sale list and the projected budget. This
     * activity is passed as the ReleaseListener, so the chosen players come back through
     * onPlayersReleased.
     */
    private void openSellPlayers() {
        try {
            new FreeMarketMyPlayersDialog(
                    NewLeagueFreeTransfersActivity.this,
                    teamPlayers,
                    sellingPlayers,
                    budget,
                    NewLeagueFreeTransfersActivity.this
            ).show();
        } catch(Exception ignored){}
    }

    /**
     * Validation problems are shown as warning toasts; server errors elsewhere use error toasts.
     */
    private void showMessage(String message) {
        try {
            ToastUtils.warning(this, message).show();
        } catch (Exception ignored) {}
    }

    /**
     * Sorts in place by roleOrder. Collections.sort is stable, so players with the same role keep
     * their incoming order.
     */
    private void sortByRole(List<JSONObject> list) {
        try {
            Collections.sort(list, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject o1, JSONObject o2) {
                    try {
                        String role1 = o1.optString("role", "");
                        String role2 = o2.optString("role", "");
                        int order1 = roleOrder(role1);
                        int order2 = roleOrder(role2);
                        return Integer.valueOf(order1).compareTo(order2);
                    } catch(Exception e){}
                    return 0;
                }
            });
        } catch(Exception e){}
    }

    /**
     * Updates the limits label first, then recomputes budget, role cards and status.
     */
    private void refreshBudget() {
        try {
            updateLimitsText();
            computeBudget();
        } catch (Exception ignored) {}
    }

    /**
     * Projects the budget and role counts for the pending transfers and redraws the role cards and
     * status badge. It mirrors the arithmetic in submitTransfers but only displays the result, and
     * treats a role as complete when its count reaches the quota.
     */
    private void computeBudget() {
        try {
            budget = 0;
            // Clears the cards before any early exit, so a league without options shows no role
            // cards.
            showRoleCards(null);
            if (myTeam != null) {
                budget = myTeam.optInt("budget", 0);
            }
            // Without options the finally block still shows the team's unmodified budget.
            if (!leagueData.has("options") || leagueData.isNull("options")) {
                return;
            }
            JSONObject options = leagueData.getJSONObject("options");
            int freePercent = Integer.valueOf(options.optString("free_percentage", "100"));
            String freeValueMode = options.optString("free_value", "COSTO");
            boolean hasTeamLimits = options.optString("teamLimits", "").equalsIgnoreCase("YES");
            boolean hasPlaymaker = options.optString("playmaker", "").equalsIgnoreCase("YES");
            int maxGoalkeepers = Integer.valueOf(options.optString("teamGoalkeepers", "3"));
            int maxDefenders = Integer.valueOf(options.optString("teamDefenders", "8"));
            int maxMidfielders = Integer.valueOf(options.optString("teamMidfielders", "8"));
            int maxPlaymakers = Integer.valueOf(options.optString("teamPlaymakers", "4"));
            int maxAttackers = Integer.valueOf(options.optString("teamAttackers", "6"));
            int goalkeepers = 0;
            int defenders = 0;
            int midfielders = 0;
            int playmakers = 0;
            int attackers = 0;
            // Same refund rule as submission: a sold player adds its truncated refund and does not
            // count toward its role.
            for (JSONObject player : teamPlayers) {
                String playerName = player.optString("name", "");
                if (isPlayerOnSale(playerName)) {
                    int refund;
                    if (freeValueMode.equalsIgnoreCase("COSTO")) {
                        refund = player.optInt("value", 0);
                    } else {
                        String playerFullName = player.getString("player");
                        ContentValues values = TeamRepository.getPlayerRowByName(playerFullName);
                        try {
                            refund = values.getAsInteger("value");
                        } catch (Exception ignored) {
                            refund = player.optInt("value", 0);
                        }
                    }
                    // Example: "COSTO" mode, value 25, free_percentage 60 gives 25 * 60 / 100 =
                    // 15.0, so 15 is added.
                    int refundValue = (int) (refund * freePercent / 100f);
                    budget += refundValue;
                    continue;
                }
                String role = player.optString("role", "");
                if (role.equalsIgnoreCase("P")) {
                    goalkeepers++;
                } else if (role.equalsIgnoreCase("D")) {
                    defenders++;
                } else if (role.equalsIgnoreCase("C")) {
                    midfielders++;
                } else if (role.equalsIgnoreCase("T")) {
                    playmakers++;
                } else if (role.equalsIgnoreCase("A")) {
                    attackers++;
                }
            }
            for (JSONObject player : buyingPlayers) {
                String playerRole = player.optString("role", "");
                if (playerRole.equalsIgnoreCase("P")) {
                    goalkeepers++;
                } else if (playerRole.equalsIgnoreCase("D")) {
                    defenders++;
                } else if (playerRole.equalsIgnoreCase("C")) {
                    midfielders++;
                } else if (playerRole.equalsIgnoreCase("T")) {
                    playmakers++;
                } else if (playerRole.equalsIgnoreCase("A")) {
                    attackers++;
                }
                int price = player.optInt("value", 0);
                budget -= price;
            }
            // Each role must reach at least its quota, checked P, D, C, A in turn, and playmakers
            // only when that role is enabled; for example 3/3, 8/8, 7/8 stops at midfielders and
            // reports incomplete.
            boolean isReady = goalkeepers >= maxGoalkeepers;
            if (isReady) {
                isReady = defenders >= maxDefenders;
            }
            if (isReady) {
                isReady = midfielders >= maxMidfielders;
            }
            if (isReady) {
                isReady = attackers >= maxAttackers;
            }
            if (isReady && hasPlaymaker) {
                isReady = playmakers >= maxPlaymakers;
            }
            // The completion badge is hidden when the league has no team limits, since there is no
            // quota to complete.
            updateStatus(hasTeamLimits ? false : true, isReady);
            List<JSONObject> roleCards = new ArrayList<>();
            // Without team limits each card shows only the count, for example "3/-"; the T card
            // appears only when the playmaker role is enabled.
            if (!hasTeamLimits) {
                JSONObject goalkeeperCard = new JSONObject();
                goalkeeperCard.put("role", "P");
                goalkeeperCard.put("value", String.format("%d/-", goalkeepers));
                roleCards.add(goalkeeperCard);
                JSONObject defenderCard = new JSONObject();
                defenderCard.put("role", "D");
                defenderCard.put("value", String.format("%d/-", defenders));
                roleCards.add(defenderCard);
                JSONObject midfieldCard = new JSONObject();
                midfieldCard.put("role", "C");
                midfieldCard.put("value", String.format("%d/-", midfielders));
                roleCards.add(midfieldCard);
                if (hasPlaymaker) {
                    JSONObject playmakerCard = new JSONObject();
                    playmakerCard.put("role", "T");
                    playmakerCard.put("value", String.format("%d/-", playmakers));
                    roleCards.add(playmakerCard);
                }
                JSONObject attackerCard = new JSONObject();
                attackerCard.put("role", "A");
                attackerCard.put("value", String.format("%d/-", attackers));
                roleCards.add(attackerCard);
            } else {
                JSONObject goalkeeperCard = new JSONObject();
                goalkeeperCard.put("role", "P");
                goalkeeperCard.put("value", String.format("%d/%d", goalkeepers, maxGoalkeepers));
                roleCards.add(goalkeeperCard);
                JSONObject defenderCard = new JSONObject();
                defenderCard.put("role", "D");
                defenderCard.put("value", String.format("%d/%d", defenders, maxDefenders));
                roleCards.add(defenderCard);
                JSONObject midfieldCard = new JSONObject();
                midfieldCard.put("role", "C");
                midfieldCard.put("value", String.format("%d/%d", midfielders, maxMidfielders));
                roleCards.add(midfieldCard);
                if (hasPlaymaker) {
                    JSONObject playmakerCard = new JSONObject();
                    playmakerCard.put("role", "T");
                    playmakerCard.put("value", String.format("%d/%d", playmakers, maxPlaymakers));
                    roleCards.add(playmakerCard);
                }
                JSONObject attackerCard = new JSONObject();
                attackerCard.put("role", "A");
                attackerCard.put("value", String.format("%d/%d", attackers, maxAttackers));
                roleCards.add(attackerCard);
            }
            showRoleCards(roleCards);
        } catch (Exception ignored) {
        } finally {
            // Runs on every path, so the budget label always reflects whatever the budget field
            // held when the method stopped.
            budgetText.setText(String.format("%d M", budget));
        }
    }

    /**
     * Shows "count/max" when both "ops_count" and "ops_max" are present and not negative, for
     * example 2 of 5 gives "2/5"; a missing or empty limits object, or either value missing or
     * negative, shows "ILLIMITATI".
     */
    private void updateLimitsText() {
        try {
            String label = "ILLIMITATI";
            boolean hasLimits = transferLimits != null && transferLimits.length() != 0;
            if (!hasLimits) {
                limitsText.setText("ILLIMITATI");
            } else {
                int opsMax = transferLimits.optInt("ops_max", -1);
                int opsCount = transferLimits.optInt("ops_count", -1);
                if (opsMax < 0) {
                    label = "ILLIMITATI";
                } else if (opsCount < 0) {
                    label = "ILLIMITATI";
                } else {
                    label = String.format("%d/%d", opsCount, opsMax);
                }
                limitsText.setText(label);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Either shows the sale and purchase columns or replaces them with an explanation panel, using
     * the same availability rule as submission.
     */
    private void updateMarketState() {
        try {
            if (isMarketUnavailable()) {
                playersLayout.setVisibility(View.GONE);
                // When the league is both closed and not in LIBERO mode, the not-LIBERO message is
                // the one shown.
                if (!isFreeMarketMode()) {
                    marketEmptyImage.setImageResource(R.drawable.new_fm_empty_2);
                    emptyStatusText.setText("Non risulta attivo nessun mercato libero".toUpperCase());
                    emptyMessageText.setText("Il mercato non è attualmente impostato in modalità LIBERO, è necessario che uno degli admin aggiorni le Impostazioni della Lega.");
                } else {
                    marketEmptyImage.setImageResource(R.drawable.new_fm_empty_1);
                    emptyStatusText.setText("il mercato risulta essere chiuso".toUpperCase());
                    emptyMessageText.setText("Il mercato è attualmente chiuso, è necessario che uno degli admin lo apra nelle Impostazioni della Lega.");
                }
                emptyLayout.setVisibility(View.VISIBLE);
                return;
            }
            emptyLayout.setVisibility(View.GONE);
            renderSellingPlayers();
            renderBuyingPlayers();
            playersLayout.setVisibility(View.VISIBLE);
        } catch (Exception ignored) {}
    }

    /**
     * Rebuilds the purchase column: summary first, then a placeholder row for an empty list or one
     * row per purchase with a delete button.
     */
    private void renderBuyingPlayers() {
        try {
            renderBuySummary();
            if (playersInContainer.getChildCount() > 0) {
                playersInContainer.removeAllViews();
            }
            if (buyingPlayers.isEmpty()) {
                View emptyView = LayoutInflater.from(this).inflate(R.layout.free_market_empty_players_layout, playersInContainer, false);
                TextView textView = (TextView) emptyView.findViewById(R.id.textEmpty);
                textView.setText("nessun giocatore\npresente in acquisto".toUpperCase());
                playersInContainer.addView(emptyView);
                return;
            }
            for (int i = 0; i < buyingPlayers.size(); i++) {
                JSONObject player = buyingPlayers.get(i);
                View playerView = LayoutInflater.from(this).inflate(R.layout.new_free_market_players_layout, playersInContainer, false);
                // The purchase column hides the row's right spacer and the sale column hides the
                // left one.
                playerView.findViewById(R.id.spacerRight).setVisibility(View.GONE);
                View layoutDelete = (RelativeLayout) playerView.findViewById(R.id.layoutDelete);
                TextView roleText = (TextView) playerView.findViewById(R.id.textRole);
                TextView nameText = (TextView) playerView.findViewById(R.id.textName);
                ImageView iconImage = (ImageView) playerView.findViewById(R.id.teamImage);
                TextView teamText = (TextView) playerView.findViewById(R.id.textTeam);
                TextView valueText = (TextView) playerView.findViewById(R.id.textValue);
                // Text fields are blanked before filling so a failure while reading the player
                // leaves empty fields.
                roleText.setText("");
                nameText.setText("");
                teamText.setText("");
                valueText.setText("");
                String name = player.optString("name", "");
                String role = player.optString("role", "");
                String team = player.optString("team", "");
                // Purchases show their plain price; the sale column shows the refund instead.
                int rawValue = player.optInt("value", 0);
                roleText.setText(role);
                nameText.setText(name);
                // At most the first three characters of the team are shown.
                teamText.setText(team.substring(0, Math.min(3, team.length())).toUpperCase());
                valueText.setText(String.format("%d M", rawValue));
                MyApplication.loadTeamLogo(iconImage, team);
                int roleIndex = -1;
                // A one-character string's hash code is its character code, and each case confirms
                // the role with equals, so only the exact uppercase letters P, D, C, T and A map
                // to an index.
                switch (role.hashCode()) {
                    case 65:
                        if (role.equals("A")) {
                            roleIndex = 4;
                        }
                        break;
                    case 68:
                        if (role.equals("D")) {
                            roleIndex = 1;
                        }
                        break;
                    case 67:
                        if (role.equals("C")) {
                            roleIndex = 2;
                        }
                        break;
                    case 80:
                        if (role.equals("P")) {
                            roleIndex = 0;
                        }
                        break;
                    case 84:
                        if (role.equals("T")) {
                            roleIndex = 3;
                        }
                        break;
                    default:
                        roleIndex = -1;
                        break;
                }
                // Index -1, such as a lowercase or unknown role, keeps the layout's own role
                // background.
                switch (roleIndex) {
                    case 0:
                        roleText.setBackgroundResource(R.drawable.guida_gk_small_background);
                        break;
                    case 1:
                        roleText.setBackgroundResource(R.drawable.guida_df_small_background);
                        break;
                    case 2:
                        roleText.setBackgroundResource(R.drawable.guida_md_small_background);
                        break;
                    case 3:
                        roleText.setBackgroundResource(R.drawable.guida_pm_small_background);
                        break;
                    case 4:
                        roleText.setBackgroundResource(R.drawable.guida_at_small_background);
                        break;
                    default:
                        break;
                }
                layoutDelete.setClickable(true);
                // The position is copied into a final local so each delete listener removes its
                // own row's position.
                final int index = i;
                layoutDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        removeBuyingPlayer(index);
                    }
                });
                playersInContainer.addView(playerView);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Rebuilds the purchase header with the count, the summed prices and a COMPRA button that
     * opens the picker.
     */
    private void renderBuySummary() {
        try {
            if (playersInSummary.getChildCount() > 0) {
                playersInSummary.removeAllViews();
            }
            View summaryView = LayoutInflater.from(this).inflate(R.layout.fm_new_players_summary_layout, playersInSummary, false);
            summaryView.findViewById(R.id.spacerRight).setVisibility(View.GONE);
            TextView titleText = (TextView) summaryView.findViewById(R.id.textTitle);
            TextView totalText = (TextView) summaryView.findViewById(R.id.textTotal);
            TextView labelText = (TextView) summaryView.findViewById(R.id.textSpesa);
            TextView valueText = (TextView) summaryView.findViewById(R.id.textValue);
            View actionButton = (LinearLayout) summaryView.findViewById(R.id.buttonAction);
            TextView actionText = (TextView) summaryView.findViewById(R.id.textAction);
            int total = 0;
            try {
                // Prices missing a "value" count as 0; for example purchases of 12 and 30 show "2"
                // and "42 M".
                if (!buyingPlayers.isEmpty()) {
                    for (JSONObject player : buyingPlayers) {
                        int price = player.optInt("value", 0);
                        total += price;
                    }
                }
            } catch (Exception ignored) {}
            titleText.setText("IN ACQUISTO");
            labelText.setText("SPESA TOT");
            totalText.setText(String.format("%d", buyingPlayers.size()));
            valueText.setText(String.format("%d M", total));
            totalText.setTextColor(ContextCompat.getColor(this, R.color.newGuidaGreenColor));
            totalText.setBackgroundResource(R.drawable.new_free_transfers_budget_positive_background);
            actionText.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
            actionText.setText("COMPRA");
            actionButton.setBackgroundResource(R.drawable.fm_new_buy_button_background);
            actionButton.setClickable(true);
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openBuyPlayers();
                }
            });
            playersInSummary.addView(summaryView);
        } catch (Exception ignored) {}
    }

    /**
     * Rebuilds the sale column like renderBuyingPlayers, but labels each row by its "player" key
     * and shows the refund rather than the stored value.
     */
    private void renderSellingPlayers() {
        try {
            renderSellSummary();
            if (playersOutContainer.getChildCount() > 0) {
                playersOutContainer.removeAllViews();
            }
            if (sellingPlayers.isEmpty()) {
                View emptyView = LayoutInflater.from(this).inflate(R.layout.free_market_empty_players_layout, playersOutContainer, false);
                TextView textView = (TextView) emptyView.findViewById(R.id.textEmpty);
                textView.setText("nessun giocatore\npresente in vendita".toUpperCase());
                playersOutContainer.addView(emptyView);
                return;
            }
            for (int i = 0; i < sellingPlayers.size(); i++) {
                JSONObject player = sellingPlayers.get(i);
                View playerView = LayoutInflater.from(this).inflate(R.layout.new_free_market_players_layout, playersOutContainer, false);
                playerView.findViewById(R.id.spacerLeft).setVisibility(View.GONE);
                View layoutDelete = (RelativeLayout) playerView.findViewById(R.id.layoutDelete);
                TextView roleText = (TextView) playerView.findViewById(R.id.textRole);
                TextView nameText = (TextView) playerView.findViewById(R.id.textName);
                ImageView iconImage = (ImageView) playerView.findViewById(R.id.teamImage);
                TextView teamText = (TextView) playerView.findViewById(R.id.textTeam);
                TextView valueText = (TextView) playerView.findViewById(R.id.textValue);
                roleText.setText("");
                nameText.setText("");
                teamText.setText("");
                valueText.setText("");
                String name = player.optString("player", "");
                String role = player.optString("role", "");
                String team = player.optString("team", "");
                int rawValue = player.optInt("value", 0);
                // Starts from the stored value so that, if options are missing or a lookup fails,
                // the row falls back to the full value instead of a computed refund.
                int refundValue = rawValue;
                try {
                    JSONObject options = leagueData.getJSONObject("options");
                    int freePercent = Integer.valueOf(options.optString("free_percentage", "100"));
                    String freeValueMode = options.optString("free_value", "COSTO");
                    int refundBase = 0;
                    if (freeValueMode.equalsIgnoreCase("COSTO")) {
                        refundBase = player.optInt("value", 0);
                    } else {
                        String playerFullName = player.getString("player");
                        ContentValues values = TeamRepository.getPlayerRowByName(playerFullName);
                        try {
                            refundBase = values.getAsInteger("value");
                        } catch (Exception ignored) {
                            refundBase = player.optInt("value", 0);
                        }
                    }
                    // Same truncated refund as computeBudget, so the row values add up to the sale
                    // summary total.
                    refundValue = (int) (refundBase * freePercent / 100f);
                } catch (Exception ignored) {
                    refundValue = player.optInt("value", 0);
                }
                roleText.setText(role);
                nameText.setText(name);
                // At most the first three characters of the team, as in the purchase rows.
                teamText.setText(team.substring(0, Math.min(3, team.length())).toUpperCase());
                valueText.setText(String.format("%d M", refundValue));
                MyApplication.loadTeamLogo(iconImage, team);
                int roleIndex = -1;
                switch (role.hashCode()) {
                    case 65:
                        if (role.equals("A")) {
                            roleIndex = 4;
                        }
                        break;
                    case 68:
                        if (role.equals("D")) {
                            roleIndex = 1;
                        }
                        break;
                    case 67:
                        if (role.equals("C")) {
                            roleIndex = 2;
                        }
                        break;
                    case 80:
                        if (role.equals("P")) {
                            roleIndex = 0;
                        }
                        break;
                    case 84:
                        if (role.equals("T")) {
                            roleIndex = 3;
                        }
                        break;
                    default:
                        roleIndex = -1;
                        break;
                }
                switch (roleIndex) {
                    case 0:
                        roleText.setBackgroundResource(R.drawable.guida_gk_small_background);
                        break;
                    case 1:
                        roleText.setBackgroundResource(R.drawable.guida_df_small_background);
                        break;
                    case 2:
                        roleText.setBackgroundResource(R.drawable.guida_md_small_background);
                        break;
                    case 3:
                        roleText.setBackgroundResource(R.drawable.guida_pm_small_background);
                        break;
                    case 4:
                        roleText.setBackgroundResource(R.drawable.guida_at_small_background);
                        break;
                    default:
                        break;
                }
                layoutDelete.setClickable(true);
                final int index = i;
                layoutDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        removeSellingPlayer(index);
                    }
                });
                playersOutContainer.addView(playerView);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Rebuilds the sale header with the count, the summed refunds and a VENDI button that opens
     * the sale dialog; totals use the same refund rule as the rows.
     */
    private void renderSellSummary() {
        try {
            if (playersOutSummary.getChildCount() > 0) {
                playersOutSummary.removeAllViews();
            }
            View summaryView = LayoutInflater.from(this).inflate(R.layout.fm_new_players_summary_layout, playersOutSummary, false);
            summaryView.findViewById(R.id.spacerLeft).setVisibility(View.GONE);
            TextView titleText = (TextView) summaryView.findViewById(R.id.textTitle);
            TextView totalText = (TextView) summaryView.findViewById(R.id.textTotal);
            TextView labelText = (TextView) summaryView.findViewById(R.id.textSpesa);
            TextView valueText = (TextView) summaryView.findViewById(R.id.textValue);
            View actionButton = (LinearLayout) summaryView.findViewById(R.id.buttonAction);
            TextView actionText = (TextView) summaryView.findViewById(R.id.textAction);
            int total = 0;
            try {
                if (!sellingPlayers.isEmpty()) {
                    JSONObject options = leagueData.getJSONObject("options");
                    int freePercent = Integer.valueOf(options.optString("free_percentage", "100"));
                    String freeValueMode = options.optString("free_value", "COSTO");
                    for (JSONObject player : sellingPlayers) {
                        int refundBase;
                        if (freeValueMode.equalsIgnoreCase("COSTO")) {
                            refundBase = player.optInt("value", 0);
                        } else {
                            String playerFullName = player.getString("player");
                            ContentValues values = TeamRepository.getPlayerRowByName(playerFullName);
                            try {
                                refundBase = values.getAsInteger("value");
                            } catch (Exception ignored) {
                                refundBase = player.optInt("value", 0);
                            }
                        }
                        int refundValue = (int) (refundBase * freePercent / 100f);
                        total += refundValue;
                    }
                }
            } catch (Exception ignored) {}
            titleText.setText("IN VENDITA");
            labelText.setText("INCASSO TOT");
            totalText.setText(String.format("%d", sellingPlayers.size()));
            valueText.setText(String.format("%d M", total));
            totalText.setTextColor(ContextCompat.getColor(this, R.color.newGuidaDarkRedColor));
            totalText.setBackgroundResource(R.drawable.new_free_transfers_budget_negative_background);
            actionText.setTextColor(ContextCompat.getColor(this, R.color.newGuidaDarkRedColor));
            actionText.setText("VENDI");
            actionButton.setBackgroundResource(R.drawable.fm_new_sell_button_background);
            actionButton.setClickable(true);
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openSellPlayers();
                }
            });
            playersOutSummary.addView(summaryView);
        } catch (Exception ignored) {}
    }

    /**
     * Final step after a successful save: reloads the league's teams, stores them in the shared
     * league object, subscribes to the league topic and closes the screen.
     */
    private void confirmTransfers() {
        try {

            final Dialog dialog = ProgressDialogs.show(NewLeagueFreeTransfersActivity.this, "MERCATO LIBERO", "Caricamento in corso...", true, false);
            JsonHttpResponseHandler handlerTeams = new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    if (NewLeagueFreeTransfersActivity.this.isDestroyed())
                        return;
                    dialog.dismiss();
                    try {
                        ToastUtils.error(NewLeagueFreeTransfersActivity.this, errorResponse.getString("error_message"), Toast.LENGTH_LONG).show();
                    } catch (Exception ex) {
                        ToastUtils.error(NewLeagueFreeTransfersActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (NewLeagueFreeTransfersActivity.this.isDestroyed())
                        return;
                    dialog.dismiss();
                    // Mettiamo tutto in leagueData
                    JSONArray teamsArray = null;
                    try {
                        teamsArray = response.getJSONArray("teams");
                        // Writing into the shared league object lets onResume's findMyTeam and the
                        // screens using currentLeague read the new budgets without another
                        // request.
                        leagueData.put("teams", teamsArray);
                        ToastUtils.success(NewLeagueFreeTransfersActivity.this, "Operazione eseguita con successo", Toast.LENGTH_LONG).show();
                    } catch (JSONException ex) {
                        ToastUtils.error(NewLeagueFreeTransfersActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                        // On a response without "teams" the screen stays open with its lists, even
                        // though the transfers were already accepted by the earlier request.
                        return;
                    }
                    try {
                        // Subscription failures are ignored so they cannot stop the screen from
                        // closing.
                        MyApplication.subscribeLeagueTopic(leagueData.getLong("id"));
                    } catch (Exception e) {
                    }
                    finish();
                }
            };
            long leagueId = leagueData.getLong("id");
            ApiClient.getLeagueTeams(leagueId, handlerTeams);
        } catch(Exception e){}
    }

    /**
     * Replaces the sale list with the dialog's full selection; a null selection leaves the current
     * list unchanged.
     */
    @Override
    public void onPlayersReleased(List<JSONObject> players) {
        if (players == null) {
            return;
        }
        try {
            sellingPlayers.clear();
            sellingPlayers = new ArrayList<>();
            // Sorts the list received from the dialog in place before copying it, so the caller's
            // list is reordered too.
            sortByRole(players);
            sellingPlayers.addAll(players);
            refreshAll();
        } catch (Exception ignored) {}
    }

    /**
     * Unregistering first keeps a repeated call from registering the same receiver twice on the
     * local broadcast manager.
     */
    protected void registerLimitsReceiver() {
        try {
            unregisterLimitsReceiver();
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
            IntentFilter intents = new IntentFilter();
            intents.addAction("freeTransfersLimitsChanged");
            manager.registerReceiver(limitsReceiver, intents);
        } catch(Exception e){}
    }

    /**
     * Only marks the limits as stale; the reload happens in onResume so no request starts while
     * the screen is in the background.
     */
    private BroadcastReceiver limitsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if(intent.getAction().equalsIgnoreCase("freeTransfersLimitsChanged")){
                    limitsChanged = true;
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * Leaves at once when nothing is pending; otherwise asks for confirmation, because unsaved
     * sales and purchases are lost on exit.
     */
    @Override
    public void onBackPressed() {
        try {
            // Dismissing the sheet consumes the back press, so the exit logic below does not run.
            if (bottomSheet != null && bottomSheet.isSheetShowing()) {
                bottomSheet.dismissSheet();
                return;
            }
            if(sellingPlayers.isEmpty() && buyingPlayers.isEmpty()) {
                finish();
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("sei sicuro di voler uscire?".toUpperCase());
            builder.setMessage("Se non hai ancora salvato le impostazioni da te selezionate, una volta uscito dalla pagina non saranno salvate");
            builder.setPositiveButton("VOGLIO USCIRE", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
            builder.setNegativeButton("ANNULLA", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            final AlertDialog dialog = builder.create();
            // The buttons are tinted in the show listener because AlertDialog.getButton returns
            // null until the dialog has been shown.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    try {
                        TextView btnPos = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        TextView btnNeg = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                        TextView btnNeu = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                        if (btnPos != null) btnPos.setTextColor(Color.parseColor("#090c65"));
                        if (btnNeg != null) btnNeg.setTextColor(Color.parseColor("#FF0040"));
                        if (btnNeu != null) btnNeu.setTextColor(Color.parseColor("#090c65"));
                    } catch (Exception e) {
                    }
                }
            });
            dialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Sets up the screen and starts the load chain. It leaves at once when there is no current
     * league or the user has no team in it, before any list or view field is set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_new_league_free_transfers);
            // Every later read of the league goes through this static field, which refers to the
            // same object as the application's current league.
            leagueData = MyApplication.currentLeague;
            if (leagueData == null) {
                finish();
                return;
            }
            // Reset before the lookup so a match surviving from another instance cannot pass the
            // not-found check.
            myTeam = null;
            findMyTeam();
            if (myTeam == null) {
                ToastUtils.warning(this, "Squadra non trovata").show();
                finish();
                return;
            }
            teamPlayers = new ArrayList<>();
            sellingPlayers = new ArrayList<>();
            buyingPlayers = new ArrayList<>();
            bottomSheet = (BottomSheetLayout) findViewById(R.id.bottomSheet);
            teamLayout = (LinearLayout) findViewById(R.id.layoutTeam);
            teamText = (TextView) findViewById(R.id.textTeam);
            bottomLayout = (RelativeLayout) findViewById(R.id.layout_bottom);
            saveButton = (LinearLayout) findViewById(R.id.button_save);
            saveText = (TextView) findViewById(R.id.text_save);
            statusLayout = (LinearLayout) findViewById(R.id.layoutStatus);
            statusBadge = findViewById(R.id.viewStatusBadge);
            rolesLayout = (LinearLayout) findViewById(R.id.rolesLayout);
            statusText = (TextView) findViewById(R.id.textStatus);
            budgetText = (TextView) findViewById(R.id.textBudget);
            limitsText = (TextView) findViewById(R.id.textLimits);
            playersLayout = (LinearLayout) findViewById(R.id.layoutPlayers);
            playersOutSummary = (LinearLayout) findViewById(R.id.layoutPlayersOutSummaryContainer);
            playersInSummary = (LinearLayout) findViewById(R.id.layoutPlayersInSummaryContainer);
            playersOutContainer = (LinearLayout) findViewById(R.id.layoutPlayersOutContainer);
            playersInContainer = (LinearLayout) findViewById(R.id.layoutPlayersInContainer);
            emptyLayout = (LinearLayout) findViewById(R.id.layoutEmpty);
            marketEmptyImage = (ImageView) findViewById(R.id.imageMarketEmpty);
            emptyStatusText = (TextView) findViewById(R.id.textEmptyStatus);
            emptyMessageText = (TextView) findViewById(R.id.textEmptyMessage);
            // Until loading finishes, the status is hidden and the budget and limits labels hold a
            // single space.
            statusLayout.setVisibility(View.INVISIBLE);
            statusText.setText("");
            budgetText.setText(" ");
            limitsText.setText(" ");
            playersLayout.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
            emptyStatusText.setText("");
            emptyMessageText.setText("");
            teamText.setText(Html.fromHtml("<u>VEDI LA TUA ROSA</u>", Html.FROM_HTML_MODE_COMPACT));
            teamLayout.setClickable(true);
            teamLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openTeamPlayers();
                }
            });
            saveButton.setClickable(true);
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submitTransfers();
                }
            });
            // The lists are still empty here, so this first call shows the save button disabled.
            updateSaveButton();
            updateBottomVisibility();
            // Starts roster then limits loading; the first full refresh happens when the limits
            // response arrives.
            loadTeamPlayers();
            registerLimitsReceiver();
            try {
                ((MyApplication) getApplication()).maybeShowInterstitial(this);
            } catch (Exception ignored) {
            }
            AnalyticsHelper.noop();
            AnalyticsHelper.logEvent("NewLeagueFreeTransfersActivity");
        } catch (Exception e){}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.new_free_transfers, menu);
        return true;
    }

    /**
     * The receiver is unregistered before the base class tears down the activity.
     */
    @Override
    public void onDestroy() {
        try {
            unregisterLimitsReceiver();
        } catch(Exception e){}
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try{
            int id = item.getItemId();
            if (id == R.id.action_settings) {
                showSettingsSheet();
                return true;
            }
            // The toolbar's up arrow goes through onBackPressed so it gets the same open-sheet and
            // unsaved-changes handling.
            if (id == android.R.id.home) {
                onBackPressed();
                return true;
            }
        }catch(Exception e){}
        return super.onOptionsItemSelected(item);
    }

    /**
     * Also runs right after onCreate, before the roster has loaded, so the first refresh works on
     * empty lists.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            // Re-reads the team from the league object, whose "teams" array may have been
            // replaced, so the starting budget stays current.
            findMyTeam();
            refreshAll();
            if (limitsChanged) {
                limitsChanged = false;
                loadLimits();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Errors from unregistering a receiver that is not registered are swallowed, which lets
     * registerLimitsReceiver call this unconditionally.
     */
    protected void unregisterLimitsReceiver() {
        try {
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
            manager.unregisterReceiver(limitsReceiver);
        }catch(Exception e){}
    }
}
