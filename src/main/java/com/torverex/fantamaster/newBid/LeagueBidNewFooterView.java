/*
 * Renders a bidding footer from three JSON objects that the host pushes in (the player on offer,
 * the latest server bid state, and the user's own team), and turns taps into bid requests for a
 * listener. setPlayer rebuilds which panels are shown, setServerData redraws status, price, timer,
 * pass button, button enablement and the typed-bid suggestion, and setTeam redraws budget and
 * maximum offer. The +1/+5/+10, manual-entry and pass controls all end in
 * BidActionListener.onBidAction, with "send_bid" and a "value" entry or "pass" with null params.
 * Almost every method catches and drops any exception, so a missing view or odd JSON leaves the
 * display partly updated rather than crashing.
 */
package com.torverex.fantamaster.newBid;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.torverex.fantamaster.DimensionUtils;
import com.torverex.fantamaster.MyApplication;
import com.torverex.fantamaster.R;

import java.util.HashMap;
import java.util.Map;

import spans.FontSpan;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Meant to be inflated from XML through the two-argument constructor; every view reference is
 * bound once in setup and reused by the refresh methods.
 */
public class LeagueBidNewFooterView extends LinearLayout {

    /**
     * Receives the user's actions: type "send_bid" carries an Integer under "value", and type
     * "pass" carries null params.
     */
    public interface BidActionListener {
        void onBidAction(String type, Map<String, Object> params);
    }

    /**
     * Kept only to fetch the input-method service when showing or hiding the keyboard.
     */
    private Context context = null;
    private LinearLayout budgetLayout = null;
    private RelativeLayout controlsLayout = null;
    private RelativeLayout currentBidLayout = null;
    private RelativeLayout manualBidLayout = null;
    private TextView maxOfferText = null;
    private TextView budgetText = null;
    private TextView currentBidBaseText = null;
    private TextView currentBidBaseTitleText = null;
    private TextView currentBidSecondsText = null;
    private TextView manualBidButton = null;
    private RelativeLayout manualBidLaunchButton = null;
    private RelativeLayout manualBidCloseButton = null;
    private EditText manualBidInput = null;
    private TextView manual1Button = null;
    private TextView manual5Button = null;
    private TextView manual10Button = null;
    private TextView statusText = null;
    private TextView passButton = null;

    /**
     * Read only inside refreshPanels, so changing it has no visible effect until the next
     * setPlayer call.
     */
    private boolean leagueAdmin = false;
    /**
     * A null or zero-length object both count as "no player", which hides the controls and
     * current-bid panels.
     */
    private JSONObject player = null;
    /**
     * Source of bid_style, last_bidder, last_bid, bid_start, timer_counting, timer_value,
     * allowed_bidders and teams; null makes every bid-state display fall back to "-" or empty
     * text.
     */
    private JSONObject serverData = null;
    /**
     * Supplies id, budget and max_bid; its id is compared against allowed_bidders and last_bidder
     * to decide whether this user may bid.
     */
    private JSONObject team = null;

    /**
     * When null, bid and pass taps are silently dropped.
     */
    private BidActionListener listener = null;

    /**
     * Returns 176dp when a non-empty player is set and 54dp otherwise; the admin and non-admin
     * branches give the same sizes.
     */
    public int getViewHeight() {
        if (this.leagueAdmin) {
            if (hasPlayer()) {
                return DimensionUtils.dpToPx(176);
            } else {
                return DimensionUtils.dpToPx(54);
            }
        } else {
            if (hasPlayer()) {
                return DimensionUtils.dpToPx(176);
            } else {
                return DimensionUtils.dpToPx(54);
            }
        }
    }

    public LeagueBidNewFooterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setup(context);
    }

    private void setup(final Context context) {
        try {
            this.context = context;

            // Attaching with root this makes the inflated views children of this LinearLayout, so
            // the later findViewById calls search that subtree.
            View view = LayoutInflater.from(this.context).inflate(R.layout.league_bid_footer_view, this, true);
            this.budgetLayout = view.findViewById(R.id.layout_budget);
            this.controlsLayout = view.findViewById(R.id.layout_controls);
            this.currentBidLayout = view.findViewById(R.id.layout_current_bid);
            this.manualBidLayout = view.findViewById(R.id.layout_manual_bid);
            this.maxOfferText = view.findViewById(R.id.text_max_offer);
            this.budgetText = view.findViewById(R.id.text_budget);
            this.currentBidBaseText = view.findViewById(R.id.text_current_bid_base);
            this.currentBidBaseTitleText = view.findViewById(R.id.text_current_bid_base_title);
            this.currentBidSecondsText = view.findViewById(R.id.text_current_bid_seconds);
            this.manualBidButton = view.findViewById(R.id.button_manual_bid);
            this.manualBidCloseButton = view.findViewById(R.id.button_manual_bid_close);
            this.manualBidLaunchButton = view.findViewById(R.id.button_manual_bid_launch);
            this.manualBidInput = view.findViewById(R.id.text_manual_bid);
            this.manual1Button = view.findViewById(R.id.button_manual_1);
            this.manual5Button = view.findViewById(R.id.button_manual_5);
            this.manual10Button = view.findViewById(R.id.button_manual_10);
            this.statusText = view.findViewById(R.id.text_status);
            this.passButton = view.findViewById(R.id.button_pass);

            // Clears any placeholder text from the layout so nothing stale shows before the first
            // data arrives.
            this.maxOfferText.setText("");
            this.budgetText.setText("");
            this.currentBidBaseText.setText("");
            this.currentBidSecondsText.setText("");
            this.statusText.setText("");
            this.manualBidInput.setText("");

            this.manualBidButton.setClickable(true);
            this.manualBidButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    openManualBid();
                }
            });

            this.manualBidCloseButton.setClickable(true);
            this.manualBidCloseButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    closeManualBid();
                }
            });

            this.manualBidLaunchButton.setClickable(true);
            this.manualBidLaunchButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    submitManualBid();
                }
            });

            // SEND and DONE only drop focus and hide the keyboard; they do not submit, so the
            // typed value is sent only by the launch button. Dropping focus also lets
            // refreshManualBidSuggestion overwrite the field again on the next server update.
            this.manualBidInput.setOnEditorActionListener(new TextView.OnEditorActionListener(){
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    if (actionId == EditorInfo.IME_ACTION_SEND) {
                        manualBidInput.clearFocus();
                        hideKeyboard();
                        handled = true;
                    } else if (actionId == EditorInfo.IME_ACTION_DONE) {
                        manualBidInput.clearFocus();
                        hideKeyboard();
                        handled = true;
                    }
                    return handled;
                }
            });

            this.manual1Button.setClickable(true);
            this.manual1Button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    bidPlus1();
                }
            });

            this.manual5Button.setClickable(true);
            this.manual5Button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    bidPlus5();
                }
            });

            this.manual10Button.setClickable(true);
            this.manual10Button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    bidPlus10();
                }
            });

            this.passButton.setClickable(true);
            this.passButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    pass();
                }
            });
            // Pass stays hidden until server data says the bid style is poker.
            this.setPassVisible(false);

            // Only the budget row starts visible; the finally block's refreshPanels then reapplies
            // visibility from the player state.
            this.budgetLayout.setVisibility(View.VISIBLE);
            this.controlsLayout.setVisibility(View.GONE);
            this.manualBidLayout.setVisibility(View.GONE);
            this.currentBidLayout.setVisibility(View.GONE);
        } catch (Exception ignored) {

        } finally {
            // Runs even if inflation or binding threw, so the budget and maximum-offer fields show
            // "-" in the initial empty state.
            this.refreshPanels();
        }
    }

    public void setLeagueAdmin(boolean leagueAdmin) {
        this.leagueAdmin = leagueAdmin;
    }

    public void setListener(BidActionListener listener) {
        this.listener = listener;
    }

    /**
     * Only panel visibility, budget and the current-bid texts are redrawn; button enablement waits
     * for the next setServerData.
     */
    public void setPlayer(JSONObject player) {
        this.player = player;
        this.refreshPanels();
    }

    public void setServerData(JSONObject serverData) {
        this.serverData = serverData;
        this.refreshAll();
    }

    /**
     * Redraws just budget and maximum offer; whether this team may bid is recomputed only on the
     * next setServerData, which calls canBid.
     */
    public void setTeam(JSONObject team) {
        this.team = team;
        this.refreshTeamInfo();
    }

    private void refreshPanels() {
        refreshMaxOffer();
        refreshBudget();
        if (this.leagueAdmin) {
            refreshAdminPanel();
        } else {
            refreshPlayerPanel();
        }
    }

    private void refreshTeamInfo() {
        try {
            this.refreshMaxOffer();
            this.refreshBudget();
        } catch (Exception ignored) {

        }
    }

    /**
     * Each step reads serverData independently, so the order affects only which views have been
     * updated if one throws and the rest are skipped.
     */
    private void refreshAll() {
        try {
            this.refreshStatus();
            this.refreshBaseText();
            this.refreshTimer();
            this.refreshPassVisibility();
            this.refreshBidButtons();
            this.refreshManualBidSuggestion();
        } catch (Exception ignored) {

        }
    }

    /**
     * In poker style any team listed in allowed_bidders may bid, even the last bidder; otherwise
     * the team must also not be the last bidder. For example, with allowed_bidders [3,7], team id
     * 7 and last_bidder 7, this returns true for "poker" and false for any other style.
     */
    private boolean canBid() {
        try {
            if (this.serverData == null) {
                return false;
            }
            // The comparison ignores case, so "POKER" and "Poker" also select the poker rule.
            String bidStyle = this.serverData.optString("bid_style", "");
            if (bidStyle.equalsIgnoreCase("poker")) {
                return this.isAllowedBidder();
            } else {
                // A missing last_bidder defaults to 0, which only counts as this team if the team
                // id is itself 0.
                long lastBidder = this.serverData.optLong("last_bidder", 0);
                if (!this.isCurrentTeam(lastBidder) && this.isAllowedBidder()) {
                    return true;
                } else {
                    return false;
                }
            }
        } catch (Exception ignored) {

        }
        return false;
    }

    private boolean hasPlayer() {
        try {
            if (this.player != null && this.player.length() != 0) {
                return true;
            } else {
                return false;
            }
        } catch (Exception ignored) {

        }
        return false;
    }

    /**
     * Scans allowed_bidders for the team's id and returns true on the first match; a missing or
     * empty array, a null team or null serverData all mean not allowed.
     */
    private boolean isAllowedBidder() {
        try {
            if (this.serverData == null) {
                return false;
            }
            if (this.team == null) {
                return false;
            }
            // A team without an id gets -1, so it matches only if the array itself holds -1.
            long teamId = this.team.optLong("id", -1);
            JSONArray allowedBidders = this.serverData.optJSONArray("allowed_bidders");
            if (allowedBidders == null || allowedBidders.length() == 0) {
                return false;
            }
            for(int i = 0; i < allowedBidders.length(); i++) {
                if (allowedBidders.optLong(i, 0) == teamId) {
                    return true;
                }
            }
        } catch (Exception ignored) {

        }
        return false;
    }

    /**
     * Compares the given id to the team's id, where a missing id reads as -1; with no team set
     * nothing matches.
     */
    private boolean isCurrentTeam(long teamId) {
        try {
            if (this.team == null) {
                return false;
            }
            if (this.team.optLong("id", -1) == teamId) {
                return true;
            }
        } catch (Exception ignored) {

        }
        return false;
    }

    private void refreshBidButtons() {
        try {
            // Computed once so every control is enabled or disabled together from the same state.
            boolean canBid = this.canBid();
            this.manualBidButton.setClickable(canBid);
            this.manual1Button.setClickable(canBid);
            this.manual5Button.setClickable(canBid);
            this.manual10Button.setClickable(canBid);
            this.passButton.setClickable(canBid);
            if (canBid) {
                this.manualBidButton.setTextColor(ContextCompat.getColor(this.getContext(), R.color.colorPrimary));
                this.manualBidButton.setBackgroundResource(R.drawable.live_bid_manual_rounded_background);
                this.manual1Button.setTextColor(ContextCompat.getColor(this.getContext(), R.color.colorPrimary));
                this.manual1Button.setBackgroundResource(R.drawable.live_bid_manual_1_rounded_background);
                // The +5, +10 and pass buttons keep their text colour in both states; only their
                // backgrounds switch.
                this.manual5Button.setBackgroundResource(R.drawable.live_bid_manual_5_rounded_background);
                this.manual10Button.setBackgroundResource(R.drawable.live_bid_manual_10_rounded_background);
                this.passButton.setBackgroundResource(R.drawable.live_bid_pass_rounded_background);
            } else {
                this.manualBidButton.setTextColor(ContextCompat.getColor(this.getContext(), R.color.white));
                this.manualBidButton.setBackgroundResource(R.drawable.live_bid_manual_rounded_disabled_background);
                this.manual1Button.setTextColor(ContextCompat.getColor(this.getContext(), R.color.white));
                this.manual1Button.setBackgroundResource(R.drawable.live_bid_manual_rounded_disabled_background);
                this.manual5Button.setBackgroundResource(R.drawable.live_bid_manual_rounded_disabled_background);
                this.manual10Button.setBackgroundResource(R.drawable.live_bid_manual_rounded_disabled_background);
                this.passButton.setBackgroundResource(R.drawable.live_bid_manual_rounded_disabled_background);
                // Losing the right to bid while a player is on offer collapses an open
                // manual-entry panel back to the quick controls and hides the keyboard.
                if (this.hasPlayer()) {
                    this.hideKeyboard();
                    this.manualBidLayout.setVisibility(View.GONE);
                    this.controlsLayout.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Returns the team's budget as a decimal string, or null when the team is empty, the key is
     * absent or JSON null, or getInt cannot read the value as a number; refreshBudget then shows
     * "-".
     */
    private String getBudget() {
        try {
            if (this.team == null || this.team.length() == 0) {
                return null;
            }
            if (this.team.has("budget") && !this.team.isNull("budget")) {
                return String.format("%d", this.team.getInt("budget"));
            } else {
                return null;
            }
        } catch (Exception ignored) {

        }
        return null;
    }

    /**
     * Same rules as getBudget but for max_bid, with null leading refreshMaxOffer to show "-".
     */
    private String getMaxOffer() {
        try {
            if (this.team == null || this.team.length() == 0) {
                return null;
            }
            if (this.team.has("max_bid") && !this.team.isNull("max_bid")) {
                return String.format("%d", this.team.getInt("max_bid"));
            } else {
                return null;
            }
        } catch (Exception ignored) {

        }
        return null;
    }

    private void refreshBudget() {
        try {
            String budgetString = this.getBudget();
            if (budgetString == null || budgetString.isEmpty()) {
                this.budgetText.setText("-");
            } else {
                this.budgetText.setText(budgetString);
            }
        } catch (Exception ignored) {

        }
    }

    private void refreshMaxOffer() {
        try {
            String maxOfferString = this.getMaxOffer();
            if (maxOfferString == null || maxOfferString.isEmpty()) {
                this.maxOfferText.setText("-");
            } else {
                this.maxOfferText.setText(maxOfferString);
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * A last_bidder of zero or less means no bid yet, so the title becomes "BASE" and the value
     * comes from bid_start; otherwise it shows "PUNTATA" with last_bid. For example, last_bidder 4
     * with last_bid 18 shows "PUNTATA" and 18.
     */
    private void refreshBaseText() {
        try {
            if (this.serverData == null) {
                this.currentBidBaseTitleText.setText("BASE D'ASTA");
                this.currentBidBaseText.setText("-");
                return;
            }
            long lastBidder = this.serverData.optLong("last_bidder", 0);
            if (lastBidder <= 0) {
                this.currentBidBaseTitleText.setText("BASE");
                this.currentBidBaseText.setText(String.format("%d", this.serverData.optInt("bid_start", 0)));
            } else {
                this.currentBidBaseTitleText.setText("PUNTATA");
                this.currentBidBaseText.setText(String.format("%d", this.serverData.optInt("last_bid", 0)));
            }
        } catch (Exception ignored) {

        }
    }

    private void refreshTimer() {
        try {
            if (this.serverData == null) {
                this.currentBidSecondsText.setText("-");
                return;
            }
            // The seconds are shown only while timer_counting is true; a stopped or missing timer
            // shows "-".
            if (this.serverData.optBoolean("timer_counting", false)) {
                this.currentBidSecondsText.setText(String.format("%d", this.serverData.optInt("timer_value", 0)));
            } else {
                this.currentBidSecondsText.setText("-");
            }
        } catch (Exception ignored) {

        }
    }

    private void refreshStatus() {
        try {
            // Cleared first so any early return, or an exception later in this method, leaves the
            // status empty rather than stale.
            this.statusText.setText("");
            if (this.serverData == null) {
                return;
            }
            long lastBidder = this.serverData.optLong("last_bidder", 0);
            if (lastBidder <= 0) {
                this.statusText.setText("Non \u00e8 stata effettuata alcuna puntata".toUpperCase());
            } else {
                float statusTextSize = 1.11f;
                String statusBase = "EFFETTUATA DA";
                // findTeamById never returns null, so an unknown bidder id falls back to the "-"
                // name instead of throwing.
                JSONObject lastBidderTeam = this.findTeamById(lastBidder);
                String lastBidderName = lastBidderTeam.optString("team_name", "-");
                String statusString = String.format("%s\n%s", statusBase, lastBidderName);
                SpannableString statusSpan = new SpannableString(statusString);
                int length = statusSpan.length();
                // First line is the label, the team name follows after the line break
                statusSpan.setSpan(new FontSpan(MyApplication.getTypeface("AkrobatBold")), 0, statusBase.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                statusSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this.getContext(), R.color.advancedStatsNewGrayColor)), 0, statusBase.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The name span starts one past the label to skip the line break. With the
                // 13-character label and the name "Lupi", the text is 18 characters, the label
                // covers 0–13 and the name covers 14–18.
                statusSpan.setSpan(new FontSpan(MyApplication.getTypeface("AkrobatExtraBold")), statusBase.length() + 1, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                statusSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this.getContext(), R.color.colorPrimary)), statusBase.length() + 1, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                statusSpan.setSpan(new RelativeSizeSpan(statusTextSize), statusBase.length() + 1, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                this.statusText.setText(statusSpan);
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Hides all three sections first, so any open manual-entry panel is always closed; then, if a
     * player is set, it redraws the current price and timer and shows the controls and current-bid
     * panel.
     */
    private void refreshPlayerPanel() {
        try {
            this.controlsLayout.setVisibility(View.GONE);
            this.currentBidLayout.setVisibility(View.GONE);
            this.manualBidLayout.setVisibility(View.GONE);
            if (!this.hasPlayer()) {
                this.controlsLayout.setVisibility(View.GONE);
                this.currentBidLayout.setVisibility(View.GONE);
            } else {
                this.controlsLayout.setVisibility(View.VISIBLE);
                this.refreshCurrentBid();
                this.currentBidLayout.setVisibility(View.VISIBLE);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Follows the same steps as refreshPlayerPanel, so admin and non-admin users see the same
     * panel layout.
     */
    private void refreshAdminPanel() {
        try {
            this.controlsLayout.setVisibility(View.GONE);
            this.currentBidLayout.setVisibility(View.GONE);
            this.manualBidLayout.setVisibility(View.GONE);
            if (!this.hasPlayer()) {
                this.controlsLayout.setVisibility(View.GONE);
                this.currentBidLayout.setVisibility(View.GONE);
            } else {
                this.controlsLayout.setVisibility(View.VISIBLE);
                this.refreshCurrentBid();
                this.currentBidLayout.setVisibility(View.VISIBLE);
            }
        } catch (Exception ignored) {
        }
    }

    private void refreshPassVisibility() {
        try {
            if (this.serverData == null) {
                this.setPassVisible(false);
                return;
            }
            // Only the poker style shows the pass button; any other or missing style hides it, as
            // does an exception.
            String bidStyle = this.serverData.optString("bid_style", "");
            this.setPassVisible(bidStyle.equalsIgnoreCase("poker"));
        } catch (Exception ignored) {
            this.setPassVisible(false);
        }
    }

    private void setPassVisible(boolean visible) {
        try {
            this.passButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        } catch (Exception ignored) {

        }
    }

    /**
     * Redraws only the price and timer part of the bid state, as used when the player panels are
     * rebuilt.
     */
    private void refreshCurrentBid() {
        try {
            this.refreshBaseText();
            this.refreshTimer();
        } catch (Exception ignored) {

        }
    }

    private void refreshManualBidSuggestion() {
        try {
            // While the field has focus the user may be typing, so server updates do not overwrite
            // the text.
            if (this.manualBidInput.hasFocus()) {
                return;
            }
            if (this.serverData == null) {
                this.manualBidInput.setText("");
                return;
            }
            int lastBid = this.serverData.optInt("last_bid", 0);
            int startBid = this.serverData.optInt("bid_start", 0);
            // The suggestion is one above the larger of the last bid and the start price. For
            // example, last_bid 12 with bid_start 1 gives 13, and no bids (0) with bid_start 5
            // gives 6.
            int suggestedBid = Math.max(lastBid, startBid) + 1;
            this.manualBidInput.setText(String.format("%d", suggestedBid));
        } catch (Exception ignored) {

        }
    }

    /**
     * Returns from manual entry to the quick controls without sending anything.
     */
    private void closeManualBid() {
        try {
            this.manualBidLayout.setVisibility(View.GONE);
            this.hideKeyboard();
            this.controlsLayout.setVisibility(View.VISIBLE);
        } catch (Exception ignored) {

        }
    }

    /**
     * Swaps the quick controls for the manual-entry panel and focuses the field, which also stops
     * server updates from replacing the suggestion while it is open.
     */
    private void openManualBid() {
        try {
            this.controlsLayout.setVisibility(View.GONE);
            this.manualBidLayout.setVisibility(View.VISIBLE);
            this.showKeyboard();
        } catch (Exception ignored) {

        }
    }

    /**
     * Wraps the amount in a new map under "value" and passes it on as "send_bid"; the amount is
     * not checked against budget, maximum offer or the current price.
     */
    private void sendBid(int bidAmount) {
        try {
            if (this.listener == null) {
                return;
            }

            Map<String, Object> params = new HashMap<String, Object>();
            params.put("value", bidAmount);
            this.listener.onBidAction("send_bid", params);
        } catch (Exception ignored) {

        }
    }

    private void raiseBid(int bidModifier) {
        try {
            if (this.serverData == null) {
                return;
            }

            // Taking the larger of last_bid and bid_start minus one makes the first quick bid land
            // exactly on the start price. For example, with no bids (0) and bid_start 5, +1 sends
            // max(0,4)+1 = 5; with last_bid 12, +5 sends 17.
            int currentBid = Math.max(this.serverData.optInt("last_bid", 0), this.serverData.optInt("bid_start", 0) - 1);
            this.sendBid(currentBid + bidModifier);
        } catch (Exception ignored) {

        }
    }

    /**
     * The keyboard is hidden first so a quick bid also ends any pending manual entry.
     */
    private void bidPlus1() {
        try {
            this.hideKeyboard();
            this.raiseBid(1);
        } catch (Exception ignored) {

        }
    }

    private void bidPlus5() {
        try {
            this.hideKeyboard();
            this.raiseBid(5);
        } catch (Exception ignored) {

        }
    }

    private void bidPlus10() {
        try {
            this.hideKeyboard();
            this.raiseBid(10);
        } catch (Exception ignored) {

        }
    }

    /**
     * Sends a "pass" with null params; callers of the listener must not assume a map is present.
     */
    private void pass() {
        try {
            this.hideKeyboard();
            if (this.listener == null) {
                return;
            }

            this.listener.onBidAction("pass", null);
        } catch (Exception ignored) {

        }
    }

    /**
     * Hiding the keyboard first clears focus, so later server updates may replace the field text.
     * Empty text sends nothing, and text that Integer.parseInt rejects, such as "12a" or a number
     * beyond int range, throws and is dropped silently. The manual panel stays open after sending.
     */
    private void submitManualBid() {
        try {
            this.hideKeyboard();
            if (this.manualBidInput.getText() == null) {
                return;
            }
            if (this.manualBidInput.getText().toString() == null || this.manualBidInput.getText().toString().isEmpty()) {
                return;
            }
            int manualBid = Integer.parseInt(this.manualBidInput.getText().toString());
            this.sendBid(manualBid);
        } catch (Exception ignored) {

        }
    }

    /**
     * Focus must be on the field before showSoftInput, since the input method attaches to the
     * focused view; SHOW_IMPLICIT only requests the keyboard, so the system may still decline to
     * show it.
     */
    private void showKeyboard() {
        try {
            this.manualBidInput.requestFocus();
            InputMethodManager imm = (InputMethodManager) this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(this.manualBidInput, InputMethodManager.SHOW_IMPLICIT);
        } catch (Exception ignored) {

        }
    }

    /**
     * Clears focus as well as hiding the keyboard, so the field again accepts suggested values
     * from refreshManualBidSuggestion.
     */
    private void hideKeyboard() {
        try {
            this.manualBidInput.clearFocus();
            InputMethodManager imm = (InputMethodManager) this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.manualBidInput.getWindowToken(), 0);
        } catch (Exception ignored) {

        }
    }

    /**
     * Returns the first entry in serverData.teams whose id equals teamId. A missing list, no match
     * or an exception give a new empty JSONObject, never null, so callers can call optString
     * directly.
     */
    private JSONObject findTeamById(long teamId) {
        JSONObject result = new JSONObject();
        try {
            if (this.serverData == null) {
                return result;
            }
            JSONArray teams = this.serverData.optJSONArray("teams");
            if (teams == null || teams.length() == 0) {
                return result;
            }
            for (int i = 0; i < teams.length(); i++) {
                if (teams.getJSONObject(i).optLong("id", -1) == teamId) {
                    return teams.getJSONObject(i);
                }
            }
        } catch (Exception ignored) {

        }
        return result;
    }
}
