/*
 * Drives the lineup editor for one team in a league. It takes the league from the application
 * object and the roster, team id, day and a prior lineup from the intent, then fills the field and
 * bench lists inherited from the base class. Captain choice, conditional substitutions (swaps) and
 * the target competition sit on top of that. Every edit path (deselect, replace, bench removal,
 * suggestion, reset) clears a captain who left the field and drops swaps whose players moved.
 * Saving checks the lineup, asks whether to submit to one competition or all of them, and posts it
 * through ApiClient, while onCreate fixes the setup order.
 */
package com.torverex.fantamaster;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.flipboard.bottomsheet.BottomSheetLayout;
import com.torverex.fantamaster.playersCompare.PlayerView;

import com.loopj.android.http.JsonHttpResponseHandler;
import cz.msebera.android.httpclient.Header;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import app.ui.picker.PickerDialog;
import app.ui.picker.PickerItem;
import promo.PremiumPromptBuilder;
import promo.PromoDialog;
import com.flipboard.bottomsheet.OnSheetDismissedListener;
import toast.ToastUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * League-specific subclass that plugs its rules into the base class's hooks (role limits, bench
 * size, formations, captain mode) and works on the inherited startingPlayers, benchPlayers,
 * playersByName and selection sheet. The fields up to the competition label are static, so they
 * belong to the class and outlive a single instance.
 */
public class LineupLeagueActivity extends LineupBaseActivity {
    // data
    private static long teamId;
    /**
     * League JSON taken from MyApplication.currentLeague. Its "options" object drives most rules
     * here: swap_enabled, swap_max, playmaker, mod334, mod424, mod361, mod_captain, length_bench
     * and the per-role counts.
     */
    private static JSONObject leagueData;
    /**
     * Set from the "admin" extra. When true, the save sends currentDay instead of 0, notifications
     * and the reward popup are skipped, and the vice button is disabled.
     */
    private static boolean admin;
    /**
     * Lineup JSON from the "prevLineup" extra or from the latest loadLineup response. It holds
     * "competitions", a "lineup" object (formation, captain, swaps) and the ordered "players"
     * array.
     */
    private static JSONObject previousLineup;
    /**
     * Name of the captain among startingPlayers, or null. Every path that removes a starter clears
     * it when it matches, so a save never carries a captain who is off the field.
     */
    private static String captainName;
    /**
     * Action bar title built in setupCompetitionTitle and rewritten by the competition picker.
     */
    private TextView competitionLabel;

    // selection
    private boolean selectingCaptain = false; // true if selecting captain, false if selecting player
    /**
     * Competition ids listed by the previous lineup, or the single id 0 when it lists none.
     * loadCompetitions uses them to filter the league's competitions.
     */
    private List<Long> competitionIds = new ArrayList<>();
    /**
     * League competitions whose id is in competitionIds, kept in league order, or one fallback
     * entry with id 0 named "Punti".
     */
    private List<JSONObject> competitions = new ArrayList<>();
    /**
     * Competitions the next save submits to. Each save dialog resets it to all competitions, and
     * the "Solo" option narrows it to selectedCompetition.
     */
    private List<JSONObject> selectedCompetitions = new ArrayList<>();
    /**
     * Competition shown in the title. loadLineup requests the lineup for this competition's id.
     */
    private JSONObject selectedCompetition;
    /**
     * Confirmed swaps. Each holds player1 (a starter), player2 (a bench player) and a type code:
     * "st", "sh", "60" or "75".
     */
    private List<JSONObject> swaps = new ArrayList<>();
    /**
     * While true together with selectingMode, a pick from the player sheet goes into pendingSwap
     * instead of onto the field.
     */
    private boolean selectingSwap = false;
    /**
     * Tells replacePlayer which side of pendingSwap the pick fills: player1 when true, player2
     * when false.
     */
    private boolean swapFirstSlot = false;
    /**
     * Swap being drafted in the swap sheet. openSwapSheet replaces it with an empty object, and
     * confirm stores a copy of it in swaps.
     */
    private JSONObject pendingSwap = new JSONObject();

    // skin
    private JSONObject skinVariant = null;

    /**
     * Keeps only swaps whose player1 is still a starter and whose player2 is still on the bench.
     * For example, a swap from a starter who was just tapped off the field is dropped. The list is
     * replaced and redrawn only when something was dropped, so unrelated edits trigger no redraw.
     */
    private void removeInvalidSwaps() {
        List<JSONObject> newSwaps = new ArrayList<>();
        for (JSONObject swap : swaps) {
            if (startingPlayers.contains(swap.optString("player1")) && benchPlayers.contains(swap.optString("player2")))
                newSwaps.add(swap);
        }
        if (swaps.size() != newSwaps.size()) {
            swaps.clear();
            swaps.addAll(newSwaps);
            refreshSwapList();
        }
    }

    /**
     * Reads options.swap_max as a string with "3" as the default. A missing options object or a
     * non-numeric value also yields 3.
     */
    private int getMaxSwaps() {
        try {
            return Integer.parseInt(leagueData.getJSONObject("options").optString("swap_max", "3"));
        } catch (Exception e) {
            return 3;
        }
    }

    /**
     * Throttles the reward popup using the remote value ads_rewarded_lineup_timer, which is
     * multiplied by 3600 * 1000 and so counts in hours. Example: a timer of 24 with the popup last
     * shown 10 hours ago gives 36,000,000 ms, below 86,400,000 ms, so the result is false.
     */
    private boolean shouldShowLineupPopup() {
        try {
            long minSecondsForPopup = AnalyticsHelper.getLong("ads_rewarded_lineup_timer");
            // A timer of zero or less switches the popup off completely.
            if (minSecondsForPopup <= 0) return false;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext);
            long lastPopUpTime = prefs.getLong("LineUp_League_PopUp_Last_Shown", 0);
            // No stored time means the popup has never been shown, so it is due at once.
            if (lastPopUpTime <= 0) return true;
            long now = System.currentTimeMillis();
            // Math.abs measures a stored time that lies ahead of the clock by its distance as
            // well.
            long diff = Math.abs(now - lastPopUpTime);
            return diff >= (minSecondsForPopup * 3600 * 1000);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected void onPrevDayClicked() {
        // currentDay is set from the "day" extra. Only a day above
        // 1 has a previous day to load.
        if (currentDay - 1 > 0) {
            loadLineup(currentDay - 1);
        } else {
            ToastUtils.info(this, "Non e' stato possibile recuperare la formazione della giornata precedente").show();
        }
    }

    /**
     * Only the exact, case-sensitive string "YES" in options.swap_enabled turns swaps on. A
     * missing options object returns false.
     */
    private boolean isSwapEnabled() {
        try {
            JSONObject options = leagueData.getJSONObject("options");
            return options.optString("swap_enabled", "NO").equals("YES");
        } catch (Exception e) { }
        return false;
    }

    /**
     * Builds competitions from the previous lineup's ids. Example: the previous lineup lists [5,
     * 9] and the league has 5, 7 and 9, so competitions becomes [5, 9]. A JSON error partway
     * through keeps the entries added before it.
     */
    private void loadCompetitions() {
        try {
            competitionIds.clear();
            // isNull covers both a missing key and an explicit JSON null, so either one leads to
            // the id 0 default below.
            if (previousLineup != null && !previousLineup.isNull("competitions")) {
                JSONArray prevComp = previousLineup.getJSONArray("competitions");
                for (int i = 0; i < prevComp.length(); i++)
                    competitionIds.add(prevComp.getLong(i));
            }
            // With no listed ids, only a league competition whose id is 0 can match.
            if (competitionIds.isEmpty())
                competitionIds.add(0L);

            JSONArray currentCompetitions = leagueData.getJSONArray("competitions");
            String.format("%d", currentDay);
            String.format("%d", teamId);
            for (int i = 0; i < currentCompetitions.length(); i++) {
                JSONObject comp = currentCompetitions.getJSONObject(i);
                // contains on a List<Long> compares boxed values through equals, so getLong's
                // autoboxed result matches ids of equal value.
                if (competitionIds.contains(comp.getLong("id")))
                    competitions.add(comp);
            }
        } catch (JSONException je) { }
        // Whatever happened above, competitions gets at least one entry, so the get(0) call below
        // always finds an element.
        if (competitions.size() == 0) {
            try {
                JSONObject fallbackCompetition = new JSONObject();
                fallbackCompetition.put("id", 0L);
                fallbackCompetition.put("name", "Punti");
                competitions.add(fallbackCompetition);
            } catch (JSONException je) { }
        }

        // The first kept competition starts as the selected one, used by loadLineup and by the
        // save dialog's "Solo" option.
        selectedCompetition = competitions.get(0);
    }

    /**
     * Reads the remote JSON adv_post_send_lineup into postSaveJson and switches to its
     * "league_<id>" entry when one exists; otherwise the top-level object is used. When "enabled"
     * is true, the "image" URL is fetched with memory and disk caching and stored in lineupBitmap.
     * Any failure, such as a missing "enabled" key, clears both fields.
     */
    private void loadAdBanner() {
        try {
            postSaveJson = new JSONObject(AnalyticsHelper.getString("adv_post_send_lineup"));
            String leagueKey = String.format("league_%d", leagueData.optInt("id"));
            if (!postSaveJson.isNull(leagueKey))
                postSaveJson = postSaveJson.getJSONObject(leagueKey);
            if (postSaveJson.getBoolean("enabled")) {
                DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
                ImageLoader.getInstance().loadImage(postSaveJson.getString("image"), options, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }
                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason reason) {

                    }
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // The image arrives asynchronously and may land after the activity is
                        // destroyed, in which case the bitmap is discarded.
                        if (isDestroyed())
                            return;
                        lineupBitmap = loadedImage;
                    }
                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }

                });
            }
        } catch (Exception ex) {
            postSaveJson = null;
            lineupBitmap = null;
        }
    }

    /**
     * Picks a field skin from the remote JSON field_skin. Nothing is chosen unless skin_enabled is
     * true and the league has an id. Variants come from the league's own entry when it has any,
     * otherwise from "all". With several variants, one is drawn uniformly at random, so three
     * variants give index 0, 1 or 2 with equal odds.
     */
    private void loadSkin() {
        try {
            JSONObject skinData = new JSONObject(AnalyticsHelper.getString("field_skin"));
            JSONArray variants;
            if (skinData.isNull("skin_enabled") || !skinData.getBoolean("skin_enabled"))
                return;
            if (leagueData == null || leagueData.isNull("id"))
                return;
            String leagueKey = String.format(Locale.getDefault(), "league_%d", leagueData.getLong("id"));
            // The league-specific entry wins only when its skin_variants array is non-empty; an
            // empty array falls through to "all".
            if (!skinData.isNull(leagueKey) && skinData.getJSONObject(leagueKey).getJSONArray("skin_variants").length() > 0)
                variants = skinData.getJSONObject(leagueKey).getJSONArray("skin_variants");
            else if (!skinData.isNull("all") && skinData.getJSONObject("all").getJSONArray("skin_variants").length() > 0)
                variants = skinData.getJSONObject("all").getJSONArray("skin_variants");
            else
                return;
            if (variants.length() == 0)
                return;
            else if (variants.length() == 1) {
                skinVariant = variants.getJSONObject(0);
                return;
            } else {
                int rand = new Random().nextInt(variants.length());
                skinVariant = variants.getJSONObject(rand);
            }
        } catch (Exception e) {
        } finally {
            // The finally block runs on every exit, early returns and exceptions included, but the
            // pixel is sent only when a variant with a tracking_pixel was chosen.
            sendTrackingPixel();
        }
    }

    /**
     * Fetches the lineup for the given day and the selected competition's id while a progress
     * dialog is shown. On success, the response's "lineup" replaces previousLineup, then the
     * slots, field, bench and swap list are rebuilt in that order. On failure the server's
     * error_message is shown, or a generic message if there is none.
     */
    private void loadLineup(int day) {
        final Dialog progress = ProgressDialogs.show(this, "Formazione", "Caricamento formazione in corso...", true, false);
        try {
            ApiClient.getTeamLineups(teamId, day, selectedCompetition.getLong("id"), new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // The callback can arrive after the activity is destroyed. Returning first
                    // keeps it from touching dismissed dialogs or views.
                    if (isDestroyed())
                        return;
                    if (progress != null)
                        progress.dismiss();
                    try {
                        // previousLineup must be replaced before applyLineupFromResponse, which
                        // reads only from that field.
                        previousLineup = response.getJSONObject("lineup");
                        applyLineupFromResponse();
                        refreshAll();
                        refreshField();
                        setupBench();
                        refreshSwapList();
                    } catch (Exception ex) {
                        ToastUtils.warning(LineupLeagueActivity.this, "Non e' stato possibile recuperare la formazione", Toast.LENGTH_LONG).show();
                    }
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // A plain-text failure body goes to the JSON overload with a null body.
                    // errorResponse.getString then throws, and the generic error message is shown.
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    if (isDestroyed())
                        return;
                    if (progress != null)
                        progress.dismiss();
                    try {
                        ToastUtils.error(LineupLeagueActivity.this, errorResponse.getString("error_message"), Toast.LENGTH_LONG).show();
                    } catch (Exception ex) {
                        ToastUtils.error(LineupLeagueActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                    }
                }
            });
        } catch (JSONException je) { }
    }

    /**
     * Sends a single GET to the chosen variant's tracking_pixel URL on its own Volley queue, with
     * response caching off and the queue cache cleared before the request is added. Both the
     * success and the error callback stop the queue, so it lives for this one request. A missing
     * or empty URL sends nothing.
     */
    private void sendTrackingPixel() {
        try {
            if (skinVariant == null || skinVariant.isNull("tracking_pixel"))
                return;
            String url = skinVariant.getString("tracking_pixel");
            if (url == null || url.length() == 0)
                return;
            final RequestQueue rQueue = Volley.newRequestQueue(this);
            Request<String> request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    rQueue.stop();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    rQueue.stop();
                }
            });
            request.setShouldCache(false);
            rQueue.getCache().clear();
            rQueue.add(request);
        } catch (Exception e) { }
    }

    /**
     * Syncs an inflated swap sheet with pendingSwap. Each side shows a player card with the label
     * MODIFICA when its key is set, or the placeholder with AGGIUNGI and a gray border otherwise.
     */
    private void bindSwapSheet(final View swapView) {
        if (!pendingSwap.isNull("player1")) {
            bindPlayerCard(swapView.<PlayerView>findViewById(R.id.player1View), pendingSwap.optString("player1"));
            swapView.findViewById(R.id.player1View).setVisibility(View.VISIBLE);
            swapView.findViewById(R.id.player1Placeholder).setVisibility(View.GONE);
            ((TextView) swapView.findViewById(R.id.player1CtaButton)).setText("MODIFICA");
            swapView.findViewById(R.id.createSwapPlayer1Layout).setBackgroundColor(Color.TRANSPARENT);
        } else {
            swapView.findViewById(R.id.player1View).setVisibility(View.GONE);
            swapView.findViewById(R.id.player1Placeholder).setVisibility(View.VISIBLE);
            ((TextView) swapView.findViewById(R.id.player1CtaButton)).setText("AGGIUNGI");
            swapView.findViewById(R.id.createSwapPlayer1Layout).setBackgroundResource(R.drawable.rounded_border_gray_gray_12);
        }
        if (!pendingSwap.isNull("player2")) {
            bindPlayerCard(swapView.<PlayerView>findViewById(R.id.player2View), pendingSwap.optString("player2"));
            swapView.findViewById(R.id.player2View).setVisibility(View.VISIBLE);
            swapView.findViewById(R.id.player2Placeholder).setVisibility(View.GONE);
            ((TextView) swapView.findViewById(R.id.player2CtaButton)).setText("MODIFICA");
            swapView.findViewById(R.id.createSwapPlayer2Layout).setBackgroundColor(Color.TRANSPARENT);
        } else {
            swapView.findViewById(R.id.player2View).setVisibility(View.GONE);
            swapView.findViewById(R.id.player2Placeholder).setVisibility(View.VISIBLE);
            ((TextView) swapView.findViewById(R.id.player2CtaButton)).setText("AGGIUNGI");
            swapView.findViewById(R.id.createSwapPlayer2Layout).setBackgroundResource(R.drawable.rounded_border_gray_gray_12);
        }

        // The four type tiles are matched by position (0 st, 1 sh, 2 60, 3 75), which must stay in
        // step with the index mapping in showSwapSheet. An unset type matches no code, so no tile
        // is highlighted.
        String type = pendingSwap.optString("type");
        LinearLayout typesLayout = swapView.findViewById(R.id.swapTypesLayout);
        typesLayout.getChildAt(0).setBackgroundResource(type.equals("st") ? R.drawable.rounded_border_white_blue_12 : R.drawable.rounded_border_white_gray_12);
        typesLayout.getChildAt(1).setBackgroundResource(type.equals("sh") ? R.drawable.rounded_border_white_blue_12 : R.drawable.rounded_border_white_gray_12);
        typesLayout.getChildAt(2).setBackgroundResource(type.equals("60") ? R.drawable.rounded_border_white_blue_12 : R.drawable.rounded_border_white_gray_12);
        typesLayout.getChildAt(3).setBackgroundResource(type.equals("75") ? R.drawable.rounded_border_white_blue_12 : R.drawable.rounded_border_white_gray_12);

        Button confirmButton = swapView.findViewById(R.id.swapConfirmButton);
        // Confirm is dimmed and disabled until player1, player2 and type are all present, so an
        // incomplete swap cannot be added.
        if (pendingSwap.isNull("player1") || pendingSwap.isNull("player2") || pendingSwap.isNull("type")) {
            confirmButton.setAlpha(0.5f);
            confirmButton.setEnabled(false);
        } else {
            confirmButton.setAlpha(1.0f);
            confirmButton.setEnabled(true);
        }

    }

    /**
     * Shows notificationsOn on the toggle: background, label text and color, icon and checkmark.
     * It runs after each tap and once at the end of onCreate.
     */
    private void updateNotificationToggle() {
        if (notificationsOn) {
            notificationsLayout.setBackgroundResource(R.drawable.lineup_toggle_on_background);
            notificationsLabel.setText("NOTIFICHE ATTIVE");
            notificationsLabel.setTextColor(ContextCompat.getColor(this, R.color.emeraldgreen));
            notificationsIcon.setImageResource(R.drawable.notificationson);
            notificationsCheckmark.setVisibility(View.VISIBLE);
        } else {
            notificationsLayout.setBackgroundResource(R.drawable.lineup_toggle_off_background);
            notificationsLabel.setText("NOTIFICHE DISATTIVATE");
            notificationsLabel.setTextColor(ContextCompat.getColor(this, R.color.bluegrey));
            notificationsIcon.setImageResource(R.drawable.notificationsoff);
            notificationsCheckmark.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Rebuilds the swap rows inside swapLayout. It does nothing while the section is hidden or
     * swaps are disabled, which keeps calls from the edit paths harmless in leagues without swaps.
     */
    private void refreshSwapList() {
        LinearLayout swapContainer = findViewById(R.id.swapLayout);
        if (swapContainer.getVisibility() == View.GONE)
            return;

        if (!isSwapEnabled())
            return;

        TextView counterLbl = findViewById(R.id.swapCountLabel);
        // The counter reads, for example, "2 di 3": current swaps over the league maximum.
        counterLbl.setText(String.format("%d di %d", swaps.size(), getMaxSwaps()));
        
        List<View> toRemove = new ArrayList<>();
        for (int i = 0; i < swapContainer.getChildCount(); i++) {
            int id = swapContainer.getChildAt(i).getId();
            // The header, the empty-state block and the add button belong to the layout and must
            // survive. Every other child is a row left by an earlier pass.
            if (id == R.id.swapHeaderLayout || id == R.id.swapEmptyLayout || id == R.id.addSwapButton)
                continue;
            toRemove.add(swapContainer.getChildAt(i));
        }
        for (View view : toRemove)
            swapContainer.removeView(view);

        View addSwapButton = findViewById(R.id.addSwapButton);
        // With no swaps, the empty-state block replaces the add button; with some, the add button
        // stays only while swaps.size() is below getMaxSwaps(), so 3 of 3 hides it.
        if (swaps.isEmpty()) {
            findViewById(R.id.swapEmptyLayout).setVisibility(View.VISIBLE);
            addSwapButton.setVisibility(View.GONE);
        } else {
            findViewById(R.id.swapEmptyLayout).setVisibility(View.GONE);
            addSwapButton.setVisibility(swaps.size() < getMaxSwaps() ? View.VISIBLE : View.GONE);
            for (int i = 0; i < swaps.size(); i++) {
                final JSONObject swap = swaps.get(i);
                LinearLayout newView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.lineup_swap_cell, swapContainer, false);
                bindPlayerCard((PlayerView) newView.findViewById(R.id.player1View), swap.optString("player1"));
                bindPlayerCard((PlayerView) newView.findViewById(R.id.player2View), swap.optString("player2"));
                
                ImageView swapMinuteIcon = newView.findViewById(R.id.swapMinuteIcon);
                TextView swapMinuteLabel = newView.findViewById(R.id.swapMinuteLabel);
                SpannableString stringMinutes = null;
                String swapType = swap.optString("type");
                // The type decides the row's look and its Italian explanation. "st" applies when
                // player1 is not among the starters and shows an icon. "sh", "60" and "75" apply
                // when he has not entered by the second half, the 60th or the 75th minute, and
                // show a minute label.
                switch (swapType) {
                    case "st":
                        swapMinuteIcon.setVisibility(View.VISIBLE);
                        swapMinuteLabel.setVisibility(View.GONE);
                        ((TextView)newView.findViewById(R.id.swapExplanationLabel)).setText(String.format("Applica lo swap se %s non e' tra i titolari", swap.optString("player1").toUpperCase()));
                        break;
                    case "sh":
                        swapMinuteIcon.setVisibility(View.GONE);
                        swapMinuteLabel.setVisibility(View.VISIBLE);
                        stringMinutes = new SpannableString("<= 45'");
                        ((TextView)newView.findViewById(R.id.swapExplanationLabel)).setText(String.format("Applica lo swap se %s non scende in campo entro l'inizio del secondo tempo", swap.optString("player1").toUpperCase()));
                        break;
                    case "60":
                        swapMinuteIcon.setVisibility(View.GONE);
                        swapMinuteLabel.setVisibility(View.VISIBLE);
                        stringMinutes = new SpannableString("<= 60'");
                        ((TextView)newView.findViewById(R.id.swapExplanationLabel)).setText(String.format("Applica lo swap se %s non scende in campo entro il 60'", swap.optString("player1").toUpperCase()));
                        break;
                    case "75":
                        swapMinuteIcon.setVisibility(View.GONE);
                        swapMinuteLabel.setVisibility(View.VISIBLE);
                        stringMinutes = new SpannableString("<= 75'");
                        ((TextView)newView.findViewById(R.id.swapExplanationLabel)).setText(String.format("Applica lo swap se %s non scende in campo entro il 75'", swap.optString("player1").toUpperCase()));
                        break;
                }
                if (stringMinutes != null) {
                    // Colors only the first two characters, the "<=" sign, of the minute label.
                    stringMinutes.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.azureColor)), 0, 2, 0);
                    swapMinuteLabel.setText(stringMinutes);
                }
                newView.findViewById(R.id.removeSwapButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // JSONObject does not override equals, so this removes the row's own
                        // object, then redraws everything so the counter and the add button
                        // update.
                        swaps.remove(swap);
                        refreshSwapList();
                    }
                });
                SpannableString spannableString = new SpannableString("RIMUOVI");
                spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
                ((Button)newView.findViewById(R.id.removeSwapButton)).setText(spannableString);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Each row gets an 8dp bottom margin except the last one when the add button is
                // hidden. Example: 3 swaps with a maximum of 3 leave the third row with margin 0.
                lp.setMargins(0, 0, 0, i >= swaps.size() - 1 && addSwapButton.getVisibility() != View.VISIBLE ? 0 : DimensionUtils.dpToPx(8));
                newView.setLayoutParams(lp);
                // Inserting at childCount - 1 places each new row just before the container's last
                // child, so rows keep their order.
                swapContainer.addView(newView, swapContainer.getChildCount() - 1);
            }
        }
    }

    /**
     * Recounts bench players by role (P, D, C, T, A) for the bench summary labels. Empty slots and
     * names missing from playersByName are skipped.
     */
    @Override
    protected void onLineupChanged() {
        // update bench count
        int benchTot = 0;
        int benchGK = 0;
        int benchDF = 0;
        int benchMD = 0;
        int benchPM = 0;
        int benchAT = 0;
        for (String player : benchPlayers) {
            if (player == null)
                continue;
                JSONObject playerData = playersByName.get(player);
                if (playerData == null)
                    continue;
            // The total is counted before the role switch, so a player with an unknown or missing
            // role still adds to benchTot.
            benchTot++;
            try {
                switch (playerData.getString("role")) {
                    case "P":
                        benchGK++;
                        break;
                    case "D":
                        benchDF++;
                        break;
                    case "C":
                        benchMD++;
                        break;
                    case "T":
                        benchPM++;
                        break;
                    case "A":
                        benchAT++;
                        break;
                    default: break;
                }
            } catch (Exception ex) { }
        }
        TextView benchTotCount = findViewById(R.id.benchTotCountLabel);
        TextView benchGkCount = findViewById(R.id.benchGkCountLabel);
        TextView benchDfCount = findViewById(R.id.benchDfCountLabel);
        TextView benchMdCount = findViewById(R.id.benchMdCountLabel);
        TextView benchPmkCount = findViewById(R.id.benchPmkCountLabel);
        TextView benchAttCount = findViewById(R.id.benchAttCountLabel);
        benchTotCount.setText(String.valueOf(benchTot));
        benchGkCount.setText(String.valueOf(benchGK));
        benchDfCount.setText(String.valueOf(benchDF));
        benchMdCount.setText(String.valueOf(benchMD));
        benchPmkCount.setText(String.valueOf(benchPM));
        benchAttCount.setText(String.valueOf(benchAT));

        // show/hide the playmaker row
        try {
            JSONObject options = leagueData.getJSONObject("options");
            // The row for role T is shown only when options.playmaker is "YES" in any case, the
            // same flag that adds four-line formations.
            if (options.has("playmaker") && options.getString("playmaker").equalsIgnoreCase("YES")) {
                findViewById(R.id.benchPmkCountLayout).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.benchPmkCountLayout).setVisibility(View.GONE);
            }
        } catch (Exception ex) { }
    }

    /**
     * Adds the captain button to the base refresh, so its label follows captainName after a
     * reload.
     */
    @Override
    protected void refreshAll() {
        super.refreshAll();
        refreshCaptainButton();
    }

    @Override
    protected void onPlayerReplaced(String playerName) {
        super.onPlayerReplaced(playerName);
        // After the base replacement, a captain who is no longer a starter is cleared, and swaps
        // whose players moved are dropped.
        if (captainName != null && !startingPlayers.contains(captainName)) {
            captainName = null;
            refreshCaptainButton();
        }
        removeInvalidSwaps();
    }

    /**
     * Loads the league from MyApplication.currentLeague. The roster, teamId, day and admin flag
     * are read only when a "prevLineup" extra is present. Returns true only when the prior lineup
     * and the roster parsed and teamId is non-zero, and onCreate finishes the activity otherwise.
     */
    protected boolean readIntentExtras() {
        leagueData = MyApplication.currentLeague;
        if (leagueData == null)
            return false;

        String lineup = getIntent().getStringExtra("prevLineup");
        if (lineup != null) {
            try {
                previousLineup = new JSONObject(lineup);
            } catch (Exception e) {
                previousLineup = null;
            }
            String playersData = getIntent().getStringExtra("teamPlayers");
            if (playersData != null) {
                try {
                    teamPlayers = new JSONArray(playersData);
                } catch (Exception e) {
                    teamPlayers = null;
                }
            }
            // 0 is the default for a missing extra, and it fails the final check.
            teamId = getIntent().getLongExtra("teamId", 0);
            // The "day" extra is stored in currentDay. 0 means no day, and onCreate then works one
            // out.
            currentDay = getIntent().getIntExtra("day", 0);
            admin = getIntent().getBooleanExtra("admin", false);
        }

        return previousLineup != null && teamPlayers != null && teamId != 0;
    }

    /**
     * A removed bench player can be player2 of a swap, so the swaps are checked again.
     */
    @Override
    protected void onBenchPlayerRemoved(int slot) {
        removeInvalidSwaps();
    }

    /**
     * Starts with seven standard three-line formations and appends the optional ones. 3-3-4, 4-2-4
     * and 3-6-1 each need their own flag, and the playmaker flag adds ten four-line formations.
     * Flags compare ignoring case, and a missing options object leaves only the standard seven.
     */
    protected void loadFormations() {
        List<String> usualFormations = new ArrayList<String>(Arrays.asList("4-4-2", "3-4-3", "4-3-3", "3-5-2", "5-3-2", "4-5-1", "5-4-1"));
        formations.addAll(usualFormations);

        try {
            JSONObject options = leagueData.getJSONObject("options");
            if (options.has("mod334") && options.getString("mod334").equalsIgnoreCase("YES"))
                formations.add("3-3-4");
            if (options.has("mod424") && options.getString("mod424").equalsIgnoreCase("YES"))
                formations.add("4-2-4");
            if (options.has("mod361") && options.getString("mod361").equalsIgnoreCase("YES"))
                formations.add("3-6-1");
            if (options.has("playmaker") && options.getString("playmaker").equalsIgnoreCase("YES")) {
                formations.add("4-1-4-1");
                formations.add("4-2-2-2");
                formations.add("4-2-3-1");
                formations.add("4-3-2-1");
                formations.add("4-3-1-2");
                formations.add("4-4-1-1");
                formations.add("3-4-2-1");
                formations.add("3-4-1-2");
                formations.add("3-5-1-1");
                formations.add("5-3-1-1");
            }
        } catch (Exception e) { }
    }

    @Override
    protected void onPlayerDeselected(String playerName) {
        // The captain is matched ignoring case, so a deselected name that differs only in case
        // still clears it.
        if (playerName != null && captainName != null && playerName.equalsIgnoreCase(captainName)) {
            captainName = null;
            refreshCaptainButton();
        }
        removeInvalidSwaps();
    }

    /**
     * Swap mode takes priority over captain mode. openPlayerSelector and showAllPlayersSheet clear
     * both flags, so the base label returns.
     */
    @Override
    protected String getAddButtonLabel() {
        if (selectingSwap) {
            return "SELEZIONA PER SWAP";
        } else if (selectingCaptain) {
            return "SELEZIONA CAPITANO";
        }
        return super.getAddButtonLabel();
    }

    /**
     * Returns how many more players of a role the bench may take: the league's count for the role
     * minus the bench players who already hold it. Example: nDefenders "4" with two defenders on
     * the bench returns 2.
     */
    @Override
    protected int getMaxRoleCount(String role) {
        try {
            Map<String, String> mapRoleToOption = new HashMap<String, String>() {{
                put("P", "nGoalkeepers");
                put("D", "nDefenders");
                put("C", "nMidfielders");
                // T reads the same option as C, but only bench players whose role equals T are
                // subtracted from it.
                put("T", "nMidfielders");
                put("A", "nAttackers");
            }};
            // An unmapped role gives a null key, so getString throws and the base class's limit is
            // used, as it is for a missing options object or a non-numeric value.
            int numRole = Integer.parseInt(leagueData.getJSONObject("options").getString(mapRoleToOption.get(role)));
            for (String name : benchPlayers) {
                if (name == null)
                    continue;
                if (!playersByName.containsKey(name))
                    continue;
                JSONObject player = playersByName.get(name);
                if (player.getString("role").equalsIgnoreCase(role))
                    numRole--;
            }
            return numRole;
        } catch (Exception ex) {
            return super.getMaxRoleCount(role);
        }
    }

    /**
     * Appends benchSize null slots to benchPlayers: 11 by default, or options.length_bench when it
     * is present. A non-numeric length_bench throws before the assignment, so 11 stays. This must
     * run before applyLineupFromResponse, which writes bench entries by index.
     */
    protected void fillBenchPlaceholders() {
        // initialize the bench
        int benchSize = 11;
        try {
            JSONObject options = leagueData.getJSONObject("options");
            if (options.has("length_bench"))
                benchSize = Integer.valueOf(options.getString("length_bench"));
        } catch (Exception ex) { }
        for (int i = 0; i < benchSize; i++)
            benchPlayers.add(null);
    }

    /**
     * An empty field slot opens the regular selector, which also leaves captain and swap modes.
     */
    @Override
    public void onEmptySlotClick(int slot) {
        openPlayerSelector(slot);
    }

    /**
     * Tapping a starter empties the slot, redraws it and rechecks the save button. The captain is
     * cleared if it was that player, and swaps that started from him are dropped.
     */
    @Override
    public void onPlayerClick(int slot) {
        String oldPlayerName = startingPlayers.get(slot);
        startingPlayers.set(slot, null);
        fieldFragment.refreshSlot(slot);
        updateSaveButton();
        // equalsIgnoreCase returns false for a null argument, so with no captain set nothing is
        // cleared.
        if (oldPlayerName != null && oldPlayerName.equalsIgnoreCase(captainName)) {
            captainName = null;
            refreshCaptainButton();
        }
        removeInvalidSwaps();
    }

    /**
     * A long-press makes the slot's player the captain. The pressed view is marked directly, and
     * the old captain's slot is redrawn so bindPlayerCard removes its badge.
     */
    @Override
    public void onPlayerLongClick(PlayerView view, int slot) {
        // captain selection
        String oldCaptain = captainName;
        captainName = startingPlayers.get(slot);
        view.setCaptain(true);
        refreshCaptainButton();
        if (oldCaptain != null) {
            // indexOf returns -1 when the old captain is no longer on the field, and then there is
            // no slot to redraw.
            int oldCaptainIdx = startingPlayers.indexOf(oldCaptain);
            if (oldCaptainIdx >= 0)
                fieldFragment.refreshSlot(oldCaptainIdx);
        }
    }

    @Override
    public void bindPlayerView(PlayerView playerView, int slot) {
        // Empty slots are left unbound.
        String player = startingPlayers.get(slot);
        if (player != null)
            bindPlayerCard(playerView, player);
    }

    @Override
    public boolean isEmptySlot(int slot) {
        return startingPlayers.get(slot) == null;
    }

    /**
     * On top of the base binding, marks the captain by a name match that ignores case and passes
     * the player's "card" object to the view, or null when it is absent or malformed. Names
     * missing from playersByName get no card call at all.
     */
    @Override
    protected void bindPlayerCard(PlayerView pv, String name) {
        super.bindPlayerCard(pv, name);
        pv.setCaptain(name.equalsIgnoreCase(captainName));
        if (playersByName.containsKey(name)) {
            JSONObject player = playersByName.get(name);
            try {
                pv.setSpecialFantacard(player.isNull("card") ? null : player.getJSONObject("card"));
            } catch (JSONException je) {
                pv.setSpecialFantacard(null);
            }
        }
    }

    /**
     * Offers every starter found in playersByName as captain, in field order. The selectingCaptain
     * flag makes replacePlayer route the pick to the captain branch.
     */
    protected void startCaptainSelection() {
        selectingMode = true;
        benchMode = false;
        selectingCaptain = true;
        selectingSwap = false;
        selectablePlayers.clear();
        for (String player : startingPlayers) {
            if (player != null && playersByName.containsKey(player))
                selectablePlayers.add(player);
        }
        showPlayerSelectSheet();
    }

    /**
     * Lists the starters that can be player1 of the draft swap. Starters already used as player1
     * in a confirmed swap are skipped. Once player2 is chosen, goalkeepers pair only with
     * goalkeepers: a bench goalkeeper admits only starting goalkeepers, and an outfield player2
     * admits only outfield starters.
     */
    protected void startSwapPlayer1Selection() {
        selectingMode = true;
        benchMode = true;
        selectingCaptain = false;
        selectingSwap = true;
        swapFirstSlot = true;
        selectablePlayers.clear();
        for (String player : startingPlayers) {
            if (player != null && playersByName.containsKey(player)) {
                boolean alreadySelected = false;
                for (JSONObject swap : swaps) {
                    if (swap.optString("player1").equals(player)) {
                        alreadySelected = true;
                        break;
                    }
                }
                if (alreadySelected)
                    continue;
                if (pendingSwap.isNull("player2")) {
                    selectablePlayers.add(player);
                } else {
                    String otherPlayer = pendingSwap.optString("player2");
                    if (playersByName.containsKey(otherPlayer)) {
                        // A "P" on either side requires "P" on both. Two outfield roles of any
                        // kind may be paired.
                        if (playersByName.get(otherPlayer).optString("role").equals("P") || playersByName.get(player).optString("role").equals("P")) {
                            if (playersByName.get(otherPlayer).optString("role").equals("P") && playersByName.get(player).optString("role").equals("P"))
                                selectablePlayers.add(player);
                        } else {
                            selectablePlayers.add(player);
                        }
                    }
                }
            }
        }
        // Collections.sort is stable, so players of the same role keep their field order. A role
        // outside the list gets index -1 and sorts first.
        final List<String> roleOrder =  Arrays.asList("P", "D", "C", "T", "A");
        Collections.sort(selectablePlayers, new Comparator<String>() {
            @Override
            public int compare(String name1, String name2) {
                try {
                    String role1 = playersByName.get(name1).getString("role");
                    String role2 = playersByName.get(name2).getString("role");
                    int pos1 = roleOrder.indexOf(role1);
                    int pos2 = roleOrder.indexOf(role2);
                    if (pos1 > pos2)
                        return 1;
                    else if (pos1 < pos2)
                        return -1;
                } catch (Exception e) {
                }
                return 0;
            }
        });
        showPlayerSelectSheet();
    }

    /**
     * Mirrors the player1 selection over benchPlayers. Bench players already used as player2 are
     * skipped, the same goalkeeper pairing rule is checked against a chosen player1, and
     * swapFirstSlot is cleared so the pick fills player2.
     */
    protected void startSwapPlayer2Selection() {
        selectingMode = true;
        benchMode = true;
        selectingCaptain = false;
        selectingSwap = true;
        swapFirstSlot = false;
        selectablePlayers.clear();
        for (String player : benchPlayers) {
            if (player != null && playersByName.containsKey(player)) {
                boolean alreadySelected = false;
                for (JSONObject swap : swaps) {
                    if (swap.optString("player2").equals(player)) {
                        alreadySelected = true;
                        break;
                    }
                }
                if (alreadySelected)
                    continue;
                if (pendingSwap.isNull("player1")) {
                    selectablePlayers.add(player);
                } else {
                    String otherPlayer = pendingSwap.optString("player1");
                    if (playersByName.containsKey(otherPlayer)) {
                        if (playersByName.get(otherPlayer).optString("role").equals("P") || playersByName.get(player).optString("role").equals("P")) {
                            if (playersByName.get(otherPlayer).optString("role").equals("P") && playersByName.get(player).optString("role").equals("P"))
                                selectablePlayers.add(player);
                        } else {
                            selectablePlayers.add(player);
                        }
                    }
                }
            }
        }
        final List<String> roleOrder =  Arrays.asList("P", "D", "C", "T", "A");
        Collections.sort(selectablePlayers, new Comparator<String>() {
            @Override
            public int compare(String name1, String name2) {
                try {
                    String role1 = playersByName.get(name1).getString("role");
                    String role2 = playersByName.get(name2).getString("role");
                    int pos1 = roleOrder.indexOf(role1);
                    int pos2 = roleOrder.indexOf(role2);
                    if (pos1 > pos2)
                        return 1;
                    else if (pos1 < pos2)
                        return -1;
                } catch (Exception e) {
                }
                return 0;
            }
        });
        showPlayerSelectSheet();
    }

    /**
     * Clears captain and swap modes before the base selector opens, so its pick reaches the base
     * replacePlayer.
     */
    @Override
    protected void openPlayerSelector(int slot) {
        selectingCaptain = false;
        selectingSwap = false;
        super.openPlayerSelector(slot);
    }

    /**
     * Routes a pick from the selection sheet by mode. In swap mode it fills one side of
     * pendingSwap and reopens the swap sheet. In captain mode it sets captainName and redraws the
     * new and old captain slots. Otherwise the base class places the player.
     */
    @Override
    protected void replacePlayer(String selectedPlayer) {
        if (selectingSwap) {
            try {
                // The picker sheet is dismissed before the swap sheet is shown again in the same
                // BottomSheetLayout, so the draft reappears with the chosen side filled.
                pendingSwap.put(swapFirstSlot ? "player1" : "player2", selectedPlayer);
                bottomSheet.dismissSheet();
                showSwapSheet();
            } catch (Exception e) {
            }
        } else if (selectingCaptain) {
            // set captain
            String oldCaptain = captainName;
            captainName = selectedPlayer;

            // update ui
            int selectedPlayerIdx = startingPlayers.indexOf(selectedPlayer);
            // Only indices 0 to 10 are field slots, and the bound keeps refreshSlot within the
            // eleven starters.
            if (selectedPlayerIdx >= 0 && selectedPlayerIdx < 11)
                fieldFragment.refreshSlot(selectedPlayerIdx);
            if (oldCaptain != null) {
                int oldCaptainIdx = startingPlayers.indexOf(oldCaptain);
                if (oldCaptainIdx >= 0 && oldCaptainIdx < 11)
                    fieldFragment.refreshSlot(oldCaptainIdx);
            }

            // update layout
            refreshCaptainButton();
            bottomSheet.dismissSheet();
        } else {
            super.replacePlayer(selectedPlayer);
        }
    }

    /**
     * Leaves captain and swap modes, so a pick from the full list goes to the base replacement.
     */
    @Override
    protected void showAllPlayersSheet() {
        selectingCaptain = false;
        selectingSwap = false;
        super.showAllPlayersSheet();
    }

    /**
     * The captain and the swaps refer to placed players, so both are cleared before the base reset
     * empties the slots.
     */
    @Override
    protected void resetToDefaultFormation() {
        captainName = null;
        swaps.clear();
        super.resetToDefaultFormation();
    }

    /**
     * Same clearing as the default reset, followed by a swap redraw so the empty state shows.
     */
    @Override
    protected void resetLineup() {
        captainName = null;
        swaps.clear();
        super.resetLineup();
        refreshSwapList();
    }

    /**
     * The suggestion replaces the starters, so the captain is cleared first. Afterwards only swaps
     * whose two players still sit on the right sides are kept.
     */
    @Override
    protected void suggestBestLineup() {
        captainName = null;
        super.suggestBestLineup();
        removeInvalidSwaps();
    }

    /**
     * Copies previousLineup into the slots: formation and captain from "lineup", players by
     * position from "players", and swaps from "lineup.swaps". Indices 0 to 10 go to
     * startingPlayers, and index i from 11 up goes to bench slot i - 11 while that slot exists. A
     * missing lineup, or any JSON error, falls back to the default formation.
     */
    protected void applyLineupFromResponse() {
        if (previousLineup == null) {
            resetToDefaultFormation();
            return;
        }

        if (previousLineup.isNull("lineup")) {
            resetToDefaultFormation();
            return;
        }

        try {
            JSONObject lineup = previousLineup.getJSONObject("lineup");
            formation = lineup.getString("formation");
            if (!lineup.isNull("captain"))
                captainName = lineup.getString("captain");
            else
                captainName = null;
            JSONArray players = previousLineup.getJSONArray("players");
            for (int i = 0; i < players.length(); i++) {
                if (i < 11)
                    startingPlayers.set(i, players.getJSONObject(i).getString("player"));
                else if (benchPlayers.size() > (i - 11))
                    benchPlayers.set(i - 11, players.getJSONObject(i).getString("player"));
            }
            // Bench slots beyond the loaded players are emptied. Example: an 11-slot bench with 15
            // players fills bench slots 0 to 3 and sets 4 to 10 to null.
            if (players.length() < benchPlayers.size() + 11) {
                for (int i = Math.max(players.length(), 11); i < benchPlayers.size() + 11; i++) {
                    benchPlayers.set(i - 11, null);
                }
            }
            // Swaps are replaced, not merged, so switching competition or day shows only the
            // loaded swaps.
            swaps.clear();
            if (!lineup.isNull("swaps")) {
                JSONArray loadedSwaps = lineup.getJSONArray("swaps");
                for (int i = 0; i < loadedSwaps.length(); i++) {
                    swaps.add(loadedSwaps.getJSONObject(i));
                }
            }
        } catch (Exception e) {
            resetToDefaultFormation();
        }
    }

    /**
     * Every new swap starts from an empty draft, so a cancelled draft never carries into the next
     * one.
     */
    protected void openSwapSheet() {
        pendingSwap = new JSONObject();
        showSwapSheet();
    }

    /**
     * In swap mode, after the base shows the picker, a two-stage dismiss listener is attached. The
     * first dismissal only installs the second listener. At the second dismissal, the swap sheet
     * is reopened if the activity is still choosing a swap side and that side is still empty.
     */
    @Override
    protected void showPlayerSelectSheet() {
        super.showPlayerSelectSheet();
        if (!selectablePlayers.isEmpty() && selectingMode && selectingSwap) {
            if (bottomSheet != null)
                bottomSheet.addOnSheetDismissedListener(new OnSheetDismissedListener() {
                    @Override
                    public void onDismissed(BottomSheetLayout bottomSheetLayout) {
                        bottomSheetLayout.removeOnSheetDismissedListener(this);
                        bottomSheetLayout.addOnSheetDismissedListener(new OnSheetDismissedListener() {
                            @Override
                            public void onDismissed(BottomSheetLayout bottomSheetLayout) {
                                bottomSheetLayout.removeOnSheetDismissedListener(this);
                                if (selectingMode && selectingSwap) {
                                    if (swapFirstSlot && pendingSwap.isNull("player1"))
                                        showSwapSheet();
                                    else if (!swapFirstSlot && pendingSwap.isNull("player2"))
                                        showSwapSheet();
                                }
                            }
                        });
                    }
                });
        }
    }

    /**
     * Inflates create_swap_view into the shared BottomSheetLayout with a 600dp peek height, taking
     * the full height on screens shorter than 700dp. It wires close and cancel to dismiss, the
     * type tiles to set pendingSwap.type, each side to start a selection or clear itself, and
     * confirm to store the swap. It ends with bindSwapSheet so the view shows the current draft.
     */
    protected void showSwapSheet() {
        bottomSheet = (BottomSheetLayout) findViewById(R.id.bottomsheet);
        bottomSheet.setPeekSheetTranslation(DimensionUtils.dpToPx(600));
        final View swapView = LayoutInflater.from(this).inflate(R.layout.create_swap_view, bottomSheet, false);
        // on short screens the sheet takes the full height
        if (DimensionUtils.getScreenHeightDp() < 700) {
            ViewGroup.LayoutParams layoutParams = swapView.getLayoutParams();
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            swapView.setLayoutParams(layoutParams);
        }
        bottomSheet.showWithSheetView(swapView);

        SpannableString label45 = new SpannableString("<= 45'");
        label45.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.azureColor)), 0, 2, 0);
        ((TextView) swapView.findViewById(R.id.swapType45Label)).setText(label45);
        SpannableString label60 = new SpannableString("<= 60'");
        label60.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.azureColor)), 0, 2, 0);
        ((TextView) swapView.findViewById(R.id.swapType60Label)).setText(label60);
        SpannableString label75 = new SpannableString("<= 75'");
        label75.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.azureColor)), 0, 2, 0);
        ((TextView) swapView.findViewById(R.id.swapType75Label)).setText(label75);

        swapView.findViewById(R.id.swapCloseButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheet.dismissSheet();
            }
        });
        swapView.findViewById(R.id.swapCancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheet.dismissSheet();
            }
        });

        LinearLayout typesLayout = swapView.findViewById(R.id.swapTypesLayout);
        for (int i = 0; i < typesLayout.getChildCount(); i++) {
            // Tile index 0 to 3 maps to "st", "sh", "60" and "75", the same order bindSwapSheet
            // highlights.
            final int typeIndex = i;
            typesLayout.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        switch (typeIndex) {
                            case 0:
                                pendingSwap.put("type", "st");
                                break;
                            case 1:
                                pendingSwap.put("type", "sh");
                                break;
                            case 2:
                                pendingSwap.put("type", "60");
                                break;
                            case 3:
                                pendingSwap.put("type", "75");
                                break;
                        }
                        bindSwapSheet(swapView);
                    } catch (Exception e) { }
                }
            });
        }

        swapView.findViewById(R.id.swapConfirmButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    bottomSheet.dismissSheet();
                    // A copy parsed from the JSON text keeps the stored swap independent of later
                    // puts and removes on pendingSwap.
                    swaps.add(new JSONObject(pendingSwap.toString()));
                    refreshSwapList();
                } catch (Exception e) { }
            }
        });
        swapView.findViewById(R.id.createSwapPlayer1Layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping a filled side clears it instead of reselecting. A second tap then opens
                // the selector for that side.
                if (pendingSwap.isNull("player1")) {
                    startSwapPlayer1Selection();
                } else {
                    pendingSwap.remove("player1");
                    bindSwapSheet(swapView);
                }
            }
        });
        swapView.findViewById(R.id.createSwapPlayer2Layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pendingSwap.isNull("player2")) {
                    startSwapPlayer2Selection();
                } else {
                    pendingSwap.remove("player2");
                    bindSwapSheet(swapView);
                }
            }
        });
        bindSwapSheet(swapView);
    }

    @Override
    public String getFormation() {
        return formation;
    }

    /**
     * Captain mode follows options.mod_captain: it is on when the key is present and not "NO" in
     * any case. It shows the captain button in onCreate and makes a captain required to save.
     */
    @Override
    public boolean isDragEnabled() {
        try {
            JSONObject options = leagueData.getJSONObject("options");
            return options.has("mod_captain") && !options.getString("mod_captain").equalsIgnoreCase("NO");
        } catch (Exception e) { }
        return false;
    }

    /**
     * Opens the competition choice before saving. The "Solo" option narrows selectedCompetitions
     * to the current competition, the "all" option restores every loaded competition, and each tap
     * recolors both choices green or gray. Save dismisses the dialog and calls saveLineup, which
     * reads selectedCompetitions.
     */
    @Override
    protected void onSaveClicked() {
        // Reset on every open, so pressing save without tapping an option submits to all loaded
        // competitions.
        selectedCompetitions.clear();
        selectedCompetitions.addAll(competitions);

        // show custom dialog
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.save_team_lineup_competitions);
        final LinearLayout oneImageLayout = (LinearLayout) dialog.findViewById(R.id.oneCompetitionImageLayout);
        final LinearLayout oneLabelLayout = (LinearLayout) dialog.findViewById(R.id.oneCompetitionLabelLayout);
        final LinearLayout allImageLayout = (LinearLayout) dialog.findViewById(R.id.allCompetitionsImageLayout);
        final LinearLayout allLabelLayout = (LinearLayout) dialog.findViewById(R.id.allCompetitionsLabelLayout);
        final ImageView oneImage = (ImageView) dialog.findViewById(R.id.oneCompetitionImage);
        final ImageView allImage = (ImageView) dialog.findViewById(R.id.allCompetitionsImage);
        final TextView oneLabel = (TextView) dialog.findViewById(R.id.oneCompetitionLabel);
        final TextView allLabel = (TextView) dialog.findViewById(R.id.allCompetitionsLabel);
        Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);
        Button saveButton = (Button) dialog.findViewById(R.id.saveButton);

        // fonts
        oneLabel.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
        allLabel.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
        try {
            oneLabel.setText(String.format("Solo %s", selectedCompetition.getString("name")));
        } catch (JSONException je) {
            // A selected competition without a name falls back to the label "Solo punti".
            oneLabel.setText("Solo punti");
        }

        cancelButton.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        saveButton.setTypeface(MyApplication.getTypeface("AkrobatBold"));

        View.OnClickListener oneOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedCompetitions.clear();
                selectedCompetitions.add(selectedCompetition);
                oneImage.setColorFilter(ContextCompat.getColor(LineupLeagueActivity.this, R.color.emeraldgreen), android.graphics.PorterDuff.Mode.SRC_IN);
                oneLabel.setTextColor(ContextCompat.getColor(LineupLeagueActivity.this, R.color.emeraldgreen));
                allImage.setColorFilter(ContextCompat.getColor(LineupLeagueActivity.this, R.color.bluegrey), android.graphics.PorterDuff.Mode.SRC_IN);
                allLabel.setTextColor(ContextCompat.getColor(LineupLeagueActivity.this, R.color.bluegrey));
            }
        };
        oneImageLayout.setClickable(true);
        oneLabelLayout.setClickable(true);
        oneImageLayout.setOnClickListener(oneOnClick);
        oneLabelLayout.setOnClickListener(oneOnClick);
        View.OnClickListener allOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedCompetitions.clear();
                selectedCompetitions.addAll(competitions);
                oneImage.setColorFilter(ContextCompat.getColor(LineupLeagueActivity.this, R.color.bluegrey), android.graphics.PorterDuff.Mode.SRC_IN);
                oneLabel.setTextColor(ContextCompat.getColor(LineupLeagueActivity.this, R.color.bluegrey));
                allImage.setColorFilter(ContextCompat.getColor(LineupLeagueActivity.this, R.color.emeraldgreen), android.graphics.PorterDuff.Mode.SRC_IN);
                allLabel.setTextColor(ContextCompat.getColor(LineupLeagueActivity.this, R.color.emeraldgreen));
            }
        };
        allImageLayout.setClickable(true);
        allLabelLayout.setClickable(true);
        allImageLayout.setOnClickListener(allOnClick);
        allLabelLayout.setOnClickListener(allOnClick);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                // save lineup
                saveLineup();
            }
        });

        TextView competitionTitle = (TextView) dialog.findViewById(R.id.competitionTitle);
        competitionTitle.setTypeface(MyApplication.getTypeface("AkrobatBold"));

        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Builds the bench picker for one slot: roster players not already on the field or bench whose
     * role still has room. Each role starts from its league count, or 11 when missing or
     * non-numeric, and loses one per bench player of that role. Example: nGoalkeepers "2" with two
     * bench goalkeepers leaves available_P at 0, so no goalkeeper is offered.
     */
    @Override
    protected void onEmptyBenchSlotClicked(int slot) {
        selectingSwap = false;
        selectingCaptain = false;
        selectingMode = true;
        benchMode = true;
        selectedSlot = slot;
        selectablePlayers.clear();
        // The set may hold null from empty slots, but roster names come from getString and are
        // never null, so that entry never matches.
        Set<String> takenPlayers = new HashSet<>();
        takenPlayers.addAll(startingPlayers);
        takenPlayers.addAll(benchPlayers);

        // number available for each role
        int available_P;
        int available_D;
        int available_C;
        int available_T;
        int available_A;
        try {
            JSONObject options = leagueData.getJSONObject("options");
            available_P = Integer.parseInt(options.optString("nGoalkeepers", "11"));
            available_D = Integer.parseInt(options.optString("nDefenders", "11"));
            available_C = Integer.parseInt(options.optString("nMidfielders", "11"));
            // T starts from the midfielder count, like C, but is decremented only by bench players
            // whose role is T.
            available_T = available_C;
            available_A = Integer.parseInt(options.optString("nAttackers", "11"));
        } catch (JSONException | NumberFormatException je) {
            available_P = available_D = available_C = available_T = available_A = 11;
        }

        try {
            // make sure that there are not too many players selected with the same role
            for (String player : benchPlayers) {
                if (player != null && playersByName.containsKey(player)) {
                    JSONObject playerObject = playersByName.get(player);
                    String role = playerObject.getString("role");
                    switch (role) {
                        case "P": {
                            available_P--;
                            break;
                        }
                        case "D": {
                            available_D--;
                            break;
                        }
                        case "C": {
                            available_C--;
                            break;
                        }
                        case "T": {
                            available_T--;
                            break;
                        }
                        case "A": {
                            available_A--;
                            break;
                        }
                    }
                }
            }
            // add to selectable players
            for (int i = 0; i < teamPlayers.length(); i++) {
                JSONObject player = teamPlayers.getJSONObject(i);
                String playerName = player.getString("player");
                if (takenPlayers.contains(playerName))
                    continue;
                // Roles other than P, D, C, T and A are never offered.
                switch (player.getString("role")) {
                    case "P": {
                        if (available_P > 0)
                            selectablePlayers.add(playerName);
                        break;
                    }
                    case "D": {
                        if (available_D > 0)
                            selectablePlayers.add(playerName);
                        break;
                    }
                    case "C": {
                        if (available_C > 0)
                            selectablePlayers.add(playerName);
                        break;
                    }
                    case "T": {
                        if (available_T > 0)
                            selectablePlayers.add(playerName);
                        break;
                    }
                    case "A": {
                        if (available_A > 0)
                            selectablePlayers.add(playerName);
                        break;
                    }
                }
            }
            final List<String> roleOrder =  Arrays.asList("P", "D", "C", "T", "A");
            Collections.sort(selectablePlayers, new Comparator<String>() {
                @Override
                public int compare(String name1, String name2) {
                    try {
                        String role1 = playersByName.get(name1).getString("role");
                        String role2 = playersByName.get(name2).getString("role");
                        int pos1 = roleOrder.indexOf(role1);
                        int pos2 = roleOrder.indexOf(role2);
                        if (pos1 > pos2)
                            return 1;
                        else if (pos1 < pos2)
                            return -1;
                    } catch (Exception e) {
                    }
                    return 0;
                }
            });
            showPlayerSelectSheet();
        } catch (Exception e) {
        }
    }

    @Override
    protected String getInterstitialAdUnit() {
        return MyApplication.resolveAdUnit(super.getInterstitialAdUnit());
    }

    /**
     * Setup runs in a fixed order. Extras come first, and the activity finishes if they fail. Both
     * slot lists are sized before the loaded lineup is written into them by index, and formations,
     * skin and competitions are read from the league before the lineup is applied and drawn.
     * Captain, swap, notification and ad features are then switched on from league options, admin
     * status and purchases.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // read intent extras
        if (!readIntentExtras()) {
            finish();
            return;
        }

        // fill bench
        if (currentDay == 0)
            currentDay = Math.min(38, TeamRepository.getLastDay(2025) + 1);
        fillEmptySlots();
        fillBenchPlaceholders();

        // load stuff
        loadFormations();
        loadSkin();
        loadCompetitions();
        indexPlayers();
        applyLineupFromResponse();
        initFieldViews();
        refreshAll();
        refreshField();

        // The captain row appears only in captain mode. It accepts drops through the bench
        // container's drag listener, and its button opens the captain picker.
        if (isDragEnabled()) {
            RelativeLayout captainLayout = findViewById(R.id.captainLayout);
            captainLayout.setVisibility(View.VISIBLE);
            captainLayout.setOnDragListener(benchContainerDragListener);
            Button captainButton = findViewById(R.id.captainButton);
            captainButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startCaptainSelection();
                }
            });
        }
        // skinVariant stays null when loadSkin picked nothing.
        applyFieldBranding(skinVariant);

        // Both the empty-state button and the add button open a fresh swap draft.
        if (isSwapEnabled()) {
            canScrollToTop = true;
            findViewById(R.id.swapLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.createSwapButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openSwapSheet();
                }
            });
            findViewById(R.id.addSwapButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openSwapSheet();
                }
            });
            SpannableString spannableString = new SpannableString("AGGIUNGI SWAP");
            spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
            ((Button)findViewById(R.id.addSwapButton)).setText(spannableString);
            refreshSwapList();
        } else {
            canScrollToTop = false;
            findViewById(R.id.swapLayout).setVisibility(View.GONE);
        }

        setupButtons();
        setupCompetitionTitle();

        // For admins the vice button is disabled, loses its click listener and is dimmed.
        if (admin) {
            Button viceButton = (Button) findViewById(R.id.viceAllButton);
            viceButton.setEnabled(false);
            viceButton.setOnClickListener(null);
            viceButton.setAlpha(0.5f);
        }

        // Notifications start off. Only paid users who are not admins read the stored preference,
        // which defaults to true when unset.
        notificationsOn = false;
        if (!admin) {
            if (MyApplication.hasAnyPaidPack())
                notificationsOn = PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext).getBoolean("lineup_enable_notifications", true);

            notificationsLayout.setClickable(true);
            notificationsLayout.setAlpha(1.0f);
            notificationsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Free users tapping the toggle are sent to the purchase flow, and the toggle
                    // keeps its state.
                    if (!MyApplication.hasAnyPaidPack()) {
                        MyApplication.openInAppPurchase(LineupLeagueActivity.this);
                        return;
                    }
                    notificationsOn = !notificationsOn;
                    updateNotificationToggle();
                    if (notificationsOn)
                        ToastUtils.success(LineupLeagueActivity.this, "Notifiche Formazione Attivate").show();
                    else
                        ToastUtils.info(LineupLeagueActivity.this, "Notifiche Formazione Disattivate").show();
                    // The choice is stored under lineup_enable_notifications and read back on the
                    // next start.
                    PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext).edit().putBoolean("lineup_enable_notifications", notificationsOn).apply();
                }
            });
        } else {
            notificationsLayout.setClickable(false);
            notificationsLayout.setAlpha(0.5f);
        }
        updateNotificationToggle();
        loadAdBanner();
        // Runs last, once the views exist. It shows the reward popup, preloads the interstitial
        // through onRewardSkipped, or does nothing for paid or unlocked users.
        maybeShowAdPopup();
    }

    /**
     * Loads and shows the rewarded video with placement "Lineup". Completion stores the time under
     * lastShownAd and sets paywallPassed. An error falls back to onRewardSkipped, which preloads
     * the interstitial. Both callbacks ignore a destroyed activity.
     */
    private void loadRewardedVideoAd() {
        try {
            RewardedAdManager.getInstance().loadAndShow(this, "Lineup", new RewardedAdManager.RewardCallback() {
                @Override public void onComplete() {
                    if (isDestroyed())
                        return;
                    AnalyticsHelper.logEvent("LineupVideoAdReward");
                    // record rewarding
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putLong("lastShownAd", System.currentTimeMillis()).apply();
                    paywallPassed = true;
                }
                @Override public void onError(int i) {
                    if (isDestroyed())
                        return;
                    AnalyticsHelper.logEvent("LineupVideoAdFailed");
                    onRewardSkipped();
                }
            }, new RewardedAdManager.VideoListener() {
                @Override public void onLoaded() { }
                @Override public void onFailed() { }
                @Override public void onShown() {
                    AnalyticsHelper.logEvent("LineupVideoAdShown");
                }
                @Override public void onHidden() { }
            });
        } catch (Exception e) { }
    }

    /**
     * Stores the current time under the key that shouldShowLineupPopup reads, which restarts the
     * throttle window.
     */
    private void saveLastPopupTime() {
        try {
            long now = System.currentTimeMillis();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("LineUp_League_PopUp_Last_Shown", now).apply();
        } catch (Exception e) { }
    }

    /**
     * Checks the ad path in order. A remote switch that is off, or an admin user, preloads the
     * interstitial. A paid pack or the unlocked "Lineup" feature sets paywallPassed with no ads. A
     * throttle window still running preloads the interstitial. Otherwise the promo dialog offers a
     * rewarded video, and refusing it also preloads the interstitial.
     */
    private void maybeShowAdPopup() {
        try {
            if (!AnalyticsHelper.getBoolean("ads_rewarded_lineup_show")) {
                onRewardSkipped();
                return;
            }
            if (admin) {
                onRewardSkipped();
                return;
            }
            if (MyApplication.hasAnyPaidPack() || FeatureAccess.getInstance().isUnlocked("Lineup")) {
                paywallPassed = true;
                return;
            }
            if (!shouldShowLineupPopup()) {
                onRewardSkipped();
                return;
            }
            PremiumPromptBuilder builder = new PremiumPromptBuilder("SBLOCCA GRATIS\nTUTTE LE\nFUNZIONALITÀ PREMIUM");
            builder.setSubtitle("Ottieni Gratis la Formazione Consigliata");
            builder.setMessage("Fatti consigliare la Formazione Migliore dal nostro algoritmo e Accedi Gratis a tutte le Statistiche Avanzate");
            builder.setPrimaryButtonText("GUARDA VIDEO E SBLOCCA");
            builder.setSeparatorText("OPPURE");
            builder.setSecondaryButtonText("NO, NON VOGLIO VINCERE");
            PromoDialog dialog = new PromoDialog(LineupLeagueActivity.this, builder, new PromoDialog.PremiumPromptListener() {
                @Override
                public void onPrimaryClick() {
                    AnalyticsHelper.logEvent("LineupVideoAdAccepted");
                    loadRewardedVideoAd();
                }
                @Override
                public void onSecondaryClick() {
                    AnalyticsHelper.logEvent("LineupVideoAdRefused");
                    onRewardSkipped();
                }
            });
            dialog.show();
            AnalyticsHelper.logEvent("LineupVideoPopupShown");
            // The time is saved as soon as the dialog is shown, whatever the user picks, so the
            // throttle counts from this showing.
            saveLastPopupTime();
        } catch (Exception ex) { }
    }

    /**
     * Builds the action bar title in code: the selected competition's name (ellipsized at 200dp,
     * "Punti" if absent) followed by a dropdown arrow. Tapping the row opens the competition
     * picker. Any exception, such as a missing action bar, is swallowed and no custom title is
     * set.
     */
    protected void setupCompetitionTitle() {
        try {

            LinearLayout competitionLabelLayout = new LinearLayout(this);
            competitionLabelLayout.setOrientation(LinearLayout.HORIZONTAL);
            competitionLabelLayout.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            competitionLabelLayout.setLayoutParams(lp);
            competitionLabel = new TextView(this);
            lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 0, DimensionUtils.dpToPx(8), 0);
            competitionLabel.setLayoutParams(lp);
            competitionLabel.setText(selectedCompetition.optString("name", "Punti"));
            competitionLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            competitionLabel.setTextColor(ContextCompat.getColor(this, R.color.darktext));
            competitionLabel.setMaxLines(1);
            competitionLabel.setEllipsize(TextUtils.TruncateAt.END);
            competitionLabel.setMaxWidth(DimensionUtils.dpToPx(200));
            competitionLabel.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            int imageSize = DimensionUtils.dpToPx(18);
            ImageView imageView = new ImageView(this);
            imageView.setLayoutParams(new LinearLayout.LayoutParams(imageSize, imageSize));
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setImageResource(R.drawable.baseline_arrow_drop_down_white_18);
            imageView.setColorFilter(ContextCompat.getColor(LineupLeagueActivity.this, R.color.darktext), android.graphics.PorterDuff.Mode.SRC_IN);
            competitionLabelLayout.addView(competitionLabel);
            competitionLabelLayout.addView(imageView);

            competitionLabelLayout.setClickable(true);
            competitionLabelLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showCompetitionPicker();
                }
            });

            getSupportActionBar().setCustomView(competitionLabelLayout);

        } catch (Exception e) { }
    }

    /**
     * Lists the competitions with an icon by type: "p" and "o" share one, "c", "f" and "h" each
     * have their own, and other types get none. Each item is built with its list index, and the
     * click handler reads the clicked id back as that index. A competition without "type" makes
     * getString throw, and the picker is not shown.
     */
    private void showCompetitionPicker() {
        try {
            PickerItem[] pickerItems = new PickerItem[competitions.size()];
            final PickerDialog dialog = new PickerDialog(this, "Seleziona Competizione");
            for (int i = 0; i < competitions.size(); i++) {
                int icon = 0;
                switch (competitions.get(i).getString("type")) {
                    case "p":
                    case "o":
                        icon = R.drawable.cmp_punti;
                        break;
                    case "c":
                        icon = R.drawable.cmp_gironi;
                        break;
                    case "f":
                        icon = R.drawable.cmp_campionato;
                        break;
                    case "h":
                        icon = R.drawable.cmp_playoff;
                        break;
                }
                if (icon != 0)
                    pickerItems[i] = new PickerItem(i, competitions.get(i).getString("name"), ContextCompat.getDrawable(this, icon));
                else
                    pickerItems[i] = new PickerItem(i, competitions.get(i).getString("name"), null);
            }
            dialog.addItems(pickerItems);
            dialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        int compIndex = (int)id;
                        // Switching competition updates the title and reloads the lineup of
                        // currentDay for the new competition id.
                        selectedCompetition = competitions.get(compIndex);
                        competitionLabel.setText(selectedCompetition.getString("name"));
                        loadLineup(currentDay);
                    } catch (Exception e) { }
                }
            });
            dialog.show();

        } catch (Exception e) { }
    }

    /**
     * Checks the lineup, then posts it. An empty field slot, a player missing from playersByName,
     * a missing captain in captain mode or too many swaps stops the save with a message. Starters
     * are sent with their role and bench players with the role prefixed by "S", so a bench
     * defender becomes "SD".
     */
    private void saveLineup() {
        if (startingPlayers.contains(null)) {
            ToastUtils.info(this, "Non e' possibile salvare una formazione incompleta").show();
            return;
        }

        try {
            List<ContentValues> players = new ArrayList<>();
            for (String startingPlayer : startingPlayers) {
                JSONObject playerData = playersByName.get(startingPlayer);
                if (playerData == null) {
                    ToastUtils.info(this, "Non puoi inviare una formazione che contiene giocatori non presenti in rosa").show();
                    return;
                }
                ContentValues cv = new ContentValues();
                cv.put("player", startingPlayer);
                cv.put("role", playerData.getString("role"));
                players.add(cv);
            }

            for (String benchPlayer : benchPlayers) {
                if (benchPlayer == null)
                    continue;
                JSONObject playerData = playersByName.get(benchPlayer);
                if (playerData == null) {
                    ToastUtils.info(this, "Non puoi inviare una formazione che contiene giocatori non presenti in rosa").show();
                    return;
                }
                ContentValues cv = new ContentValues();
                cv.put("player", benchPlayer);
                cv.put("role", "S" + playerData.getString("role"));
                players.add(cv);
            }

            if (isDragEnabled() && captainName == null) {
                ToastUtils.info(this, "E' necessario selezionare il capitano prima di poter salvare la formazione").show();
                return;
            }

            // swaps.size() is checked against getMaxSwaps() only when swaps are enabled, and a
            // disabled league sends null swaps anyway.
            if (isSwapEnabled() && swaps.size() > getMaxSwaps()) {
                ToastUtils.info(this, String.format("Secondo le opzioni della tua Lega non puoi utilizzare piu' di %d swap", getMaxSwaps())).show();
                return;
            }

            // This local list hides the field of the same name. It is filled from
            // selectedCompetitions and becomes [0] when no id could be read.
            List<Long> competitionIds = new ArrayList<>();
            for (JSONObject comp : selectedCompetitions)
                try {
                    competitionIds.add(comp.getLong("id"));
                } catch (JSONException je) { }
            if (competitionIds.size() == 0)
                competitionIds.add(0L);

            // Null leaves the notification setting out for admins and free users; only paid
            // non-admins send their toggle.
            Boolean notifications = null;
            if (MyApplication.hasAnyPaidPack() && !admin)
                notifications = notificationsOn;

            final Dialog progress = ProgressDialogs.show(this, "Formazione", "Salvataggio formazione in corso...", true, false);
            // The day sent is currentDay for admins and 0 otherwise. The captain is sent only if
            // still a starter, and swaps only when enabled.
            ApiClient.saveTeamLineup(teamId, admin ? currentDay : 0, formation, competitionIds, startingPlayers.contains(captainName) ? captainName : null, players, notifications, isSwapEnabled() ? swaps : null, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (isDestroyed())
                        return;
                    progress.dismiss();
                    // adsEnabled turns on only after a successful save, just before the post-save
                    // dialog opens.
                    adsEnabled = true;
                    LineupLeagueActivity.this.showPostSaveDialog();
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    if (isDestroyed())
                        return;
                    progress.dismiss();
                    try {
                        ToastUtils.error(LineupLeagueActivity.this, errorResponse.getString("error_message"), Toast.LENGTH_LONG).show();
                    } catch (Exception ex) {
                        ToastUtils.error(LineupLeagueActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                    }
                }
            });

            // Logged as soon as the request is queued, before any response arrives.
            AnalyticsHelper.logEvent("SavedLeagueLineup");
        } catch (Exception e) { }
    }

    /**
     * Without a rewarded video the exit interstitial is preloaded.
     */
    protected void onRewardSkipped() {
        loadInterstitialAd();
    }

    /**
     * Lays out the bench grid for the lineup just applied.
     */
    private void initFieldViews() {
        setupBench();
    }

    /**
     * Shows the captain's name in capitals, or "NESSUNO" when there is none.
     */
    protected void refreshCaptainButton() {
        Button captainButton = findViewById(R.id.captainButton);
        captainButton.setText(captainName != null ? captainName.toUpperCase() : "NESSUNO");
    }

    @Override
    public boolean isInteractive() {
        return true;
    }
}
