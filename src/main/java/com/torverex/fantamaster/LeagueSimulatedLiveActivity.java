/*
 * Shows a fantasy-football live result, either a two-sided game or a single team, in a sectioned
 * RecyclerView, and lets the user switch between the live data passed in the launching Intent and
 * a simulated result fetched from the server. onCreate parses the Intent extras into static JSON
 * fields, builds a map of the league's teams, and adds a header section; when either lineup has
 * players it also adds starters, bench and modifier sections. Every bind method reads through
 * currentLiveData, currentHomeLive and currentAwayLive, which pick the real or the simulated
 * objects by the simulated flag. Flipping that flag and notifying the adapter therefore redraws
 * the whole list from the other data set. Before a simulation, players yet to play can be given a
 * user rating and bonus in a bottom sheet; these are kept in userRatings, shown in the rows and
 * sent with the simulation request.
 */
package com.torverex.fantamaster;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.flipboard.bottomsheet.BottomSheetLayout;
import com.flipboard.bottomsheet.OnSheetDismissedListener;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import cz.msebera.android.httpclient.Header;
import com.loopj.android.http.JsonHttpResponseHandler;

public class LeagueSimulatedLiveActivity extends MyBaseActivity {

    /**
     * These fields are static, so they are shared by every instance of the activity and outlive
     * any one of them. onCreate reassigns the ones it needs, but liveType and targetId keep an
     * earlier value when the matching Intent extra is absent.
     */
    private static JSONObject league;
    /**
     * The code tests this case-insensitively against "game" (home and away columns) and "team"
     * (one column). Any value other than "game" is laid out as a single side.
     */
    private static String liveType;
    /**
     * Set from the "target" extra, which must be non-zero for onCreate to continue; it is sent
     * as-is with the simulation request.
     */
    private static Long targetId;
    /**
     * Filled only for the "team" type from the "competition" extra, where -1 means absent; it is
     * set to null for any other type.
     */
    private static Long competitionId;
    /**
     * Real live object parsed from the "liveData" extra. The game header reads home_score and
     * away_score from it.
     */
    private static JSONObject liveData;
    /**
     * Real home side parsed from the "homeLive" extra. Its "lineup" holds the player array, its
     * "team" holds the id used to look up the teams map, and "live_score" holds the fantasy score.
     */
    private static JSONObject homeLive;
    /**
     * Real away side from the "awayLive" extra; it is required for the "game" type and null
     * otherwise.
     */
    private static JSONObject awayLive;
    /**
     * The "live" object of the last successful simulation response. The header reads
     * simulated_home_score and simulated_away_score from it.
     */
    private static JSONObject simulatedLive;
    /**
     * For "game" this is the response's home_live; for "team" it is the whole simulated live
     * object, which then plays the home side.
     */
    private static JSONObject simulatedHomeLive;
    /**
     * For "game" this is the response's away_live; it stays null for "team", so the away column is
     * hidden while simulated.
     */
    private static JSONObject simulatedAwayLive;

    /**
     * Shared options for every remote image here (logos, shirts, bonus banners, sponsor), caching
     * them both in memory and on disk.
     */
    private static final com.nostra13.universalimageloader.core.DisplayImageOptions IMAGE_OPTIONS = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
    /**
     * Banner width of 217 dp, converted to pixels once when the class loads and compared with the
     * row width in BonusBannerHolder.
     */
    private static final int BONUS_BANNER_WIDTH = DimensionUtils.dpToPx(217);
    /**
     * Event codes that get an icon in a player row. Any other code is skipped; SIN and SOUT are
     * mapped to IN and OUT before this lookup.
     */
    private static final Set<String> SUPPORTED_EVENTS = new HashSet<>(Arrays.asList(new String[]{"IN", "OUT", "G", "WIN", "DRAW", "GG", "ASS", "PEN", "MP", "SP", "OG", "YC", "RC", "RYC", "NG", "CB", "CM"}));

    /**
     * League team id to team JSON, built in onCreate. Each side's "team" field is the key; a
     * missing entry stops the header bind after the scores are shown.
     */
    private Map<Long, JSONObject> teams;
    /**
     * Selects which data set the current* accessors return. It is set to true only in
     * requestSimulation's success callback and back to false by the simulate button.
     */
    private boolean simulated = false;
    // Per player name: [rating, bonus]; an empty list means the player is counted without a vote
    private Map<String, List<Float>> userRatings = new HashMap<>();
    /**
     * Set once a rewarded video finishes, or fails for a reason other than the network. The
     * simulate button then skips the premium prompt for the rest of this instance's life.
     */
    private boolean rewardGranted = false;
    /**
     * Holds sections keyed "HEADER", "TITOLARI", "PANCHINA" and "MODIFICATORI". showPlayerSheet
     * looks the two player sections up by these exact keys.
     */
    private io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter sectionAdapter;
    /**
     * The one Lottie view kept for the header. showStadiumAnimation reuses it while it stays in
     * the same container.
     */
    private LottieAnimationView stadiumAnimation;

    /**
     * Adds a step to the bonus shown in a label and re-renders it. Empty or unparsable text counts
     * as 0. Unlike the rating, the bonus has no bounds. Example: "+1.5" with -0.5 gives 1.0, shown
     * as "+1" in green; a further -1 gives "0" in the primary colour.
     */
    private void updateBonus(TextView bonusLabel, float update) {
        float oldValue;
        if (bonusLabel.getText() != null && !bonusLabel.getText().toString().isEmpty()) {
            try {
                // Float.parseFloat accepts the leading "+" that formatSigned writes, so the label
                // can be read back after each step.
                oldValue = Float.parseFloat(bonusLabel.getText().toString());
            } catch (Exception e) {
                oldValue = 0;
            }
        }
        else
            oldValue = 0;

        // No clamping is done here, so repeated presses can drive the bonus to any positive or
        // negative value in 0.5 steps.
        float newValue = oldValue + update;
        bonusLabel.setText(formatSigned(newValue));
        // Zero uses the primary colour, positive values green and negative values red.
        // showPlayerSheet repeats this rule for the initial bonus.
        bonusLabel.setTextColor(ContextCompat.getColor(this, newValue == 0 ? R.color.colorPrimary : newValue > 0 ? R.color.emeraldgreen : R.color.red));
    }

    /**
     * Adds a step to the rating in a label, keeps the result within 4 to 8, and dims the plus or
     * minus button at the matching limit. Empty or unparsable text starts from 6. Example: "7.5"
     * with +0.5 gives 8, shown as "8", and the plus button drops to half opacity; another +0.5
     * stays at 8.
     */
    private void updateRating(final TextView ratingLabel, float update, ImageButton ratingPlusButton, ImageButton ratingMinusButton) {
        float oldValue;
        if (ratingLabel.getText() != null && !ratingLabel.getText().toString().isEmpty()) {
            try {
                oldValue = Float.parseFloat(ratingLabel.getText().toString());
            } catch (Exception e) {
                oldValue = 6;
            }
        }
        else
            oldValue = 6;

        // Ratings are kept between 4 and 8
        float newValue = Math.min(8, Math.max(4, oldValue + update));
        // Whole values print without decimals ("7"), others with one ("6.5"). The comma is swapped
        // for a dot so locales with a decimal comma still produce text that Float.parseFloat can
        // read on the next step or on apply.
        ratingLabel.setText(newValue == Math.round(newValue) ? String.format("%d", Math.round(newValue)) : String.format("%.1f", newValue).replace(",", "."));
        // Dimming is only visual: the buttons stay clickable, and the clamp above is what holds
        // the limits.
        ratingPlusButton.setAlpha(newValue >= 8 ? 0.5f : 1f);
        ratingMinusButton.setAlpha(newValue <= 4 ? 0.5f : 1f);
    }

    /**
     * Fills the two-sided header: match score, each side's fantasy score, team names, coaches,
     * logos, shirts and premium badges. It returns without touching anything if any current object
     * is null. It also returns after writing the scores if either team is missing from the teams
     * map, leaving names and images from any earlier bind.
     */
    private void bindGameHeader(View headerSection) throws JSONException {
        if (currentLiveData() == null || currentHomeLive() == null || currentAwayLive() == null)
            return;

        FrameLayout animationLayout = headerSection.findViewById(R.id.animationLayout);

        TextView scoreLabel = headerSection.findViewById(R.id.scoreLabel);
        ImageView homeShirtImage = headerSection.findViewById(R.id.homeShirtImage);
        ImageView homeTeamImage = headerSection.findViewById(R.id.homeTeamImage);
        TextView homeTeamName = headerSection.findViewById(R.id.homeTeamName);
        ImageView homeCoachBadge = headerSection.findViewById(R.id.homeCoachBadgeIcon);
        TextView homeCoachName = headerSection.findViewById(R.id.homeCoachName);
        TextView homeScoreLabel = headerSection.findViewById(R.id.homeTeamScoreLabel);
        ImageView awayShirtImage = headerSection.findViewById(R.id.awayShirtImage);
        ImageView awayTeamImage = headerSection.findViewById(R.id.awayTeamImage);
        TextView awayTeamName = headerSection.findViewById(R.id.awayTeamName);
        ImageView awayCoachBadge = headerSection.findViewById(R.id.awayCoachBadgeIcon);
        TextView awayCoachName = headerSection.findViewById(R.id.awayCoachName);
        TextView awayScoreLabel = headerSection.findViewById(R.id.awayTeamScoreLabel);

        // Starts the looping stadium background, or keeps the running one if it is already in this
        // container.
        showStadiumAnimation("header_stadium", animationLayout);

        // The match score comes from different keys in the real and the simulated data, for
        // example "2  -  1".
        if (simulated)
            scoreLabel.setText(String.format("%d  -  %d", currentLiveData().getInt("simulated_home_score"), currentLiveData().getInt("simulated_away_score")));
        else
            scoreLabel.setText(String.format("%d  -  %d", currentLiveData().getInt("home_score"), currentLiveData().getInt("away_score")));

        // Fantasy scores print with one decimal, for example 72.5 as "72.5", with a dot in every
        // locale.
        homeScoreLabel.setText(String.format("%.1f", currentHomeLive().getDouble(simulated ? "simulated_score" : "live_score")).replace(",", "."));
        awayScoreLabel.setText(String.format("%.1f", currentAwayLive().getDouble(simulated ? "simulated_score" : "live_score")).replace(",", "."));

        // Each side's "team" id selects the league team object that supplies colours and images.
        JSONObject homeTeamObj = teams.get(currentHomeLive().getLong("team"));
        JSONObject awayTeamObj = teams.get(currentAwayLive().getLong("team"));

        if (homeTeamObj == null || awayTeamObj == null)
            return;

        // Missing colours default to black primary and white secondary, and a missing emblem type
        // defaults to 1. These values are used only for the generated logo and shirt, prefixed
        // with "#" for Color.parseColor.
        String homePrimaryColor = homeTeamObj.isNull("primary_color") ? "000000" : homeTeamObj.getString("primary_color");
        String homeSecondaryColor = homeTeamObj.isNull("secondary_color") ? "FFFFFF" : homeTeamObj.getString("secondary_color");
        int homeEmblemType = homeTeamObj.isNull("emblem_type") ? 1 : homeTeamObj.getInt("emblem_type");

        String awayPrimaryColor = awayTeamObj.isNull("primary_color") ? "000000" : awayTeamObj.getString("primary_color");
        String awaySecondaryColor = awayTeamObj.isNull("secondary_color") ? "FFFFFF" : awayTeamObj.getString("secondary_color");;
        int awayEmblemType = awayTeamObj.isNull("emblem_type") ? 1 : awayTeamObj.getInt("emblem_type");;

        // The team name is shown upper-cased; the coach falls back to an empty string when absent.
        homeTeamName.setText(homeTeamObj.getString("team_name").toUpperCase());
        homeCoachName.setText(homeTeamObj.optString("coach",""));
        // A remote logo URL is used when present; otherwise a logo is drawn from the team colours.
        if(!homeTeamObj.isNull("team_logo")){
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(homeTeamObj.getString("team_logo"), homeTeamImage, IMAGE_OPTIONS);
        }else{
            MyApplication.setDefaultTeamLogo(homeTeamImage, Color.parseColor("#" + homePrimaryColor), Color.parseColor("#" + homeSecondaryColor));
        }
        // The home side uses the "shirt" object's shirt_url, or a generated shirt from the emblem
        // type and colours.
        if(!homeTeamObj.isNull("shirt") && !homeTeamObj.getJSONObject("shirt").isNull("shirt_url")){
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(homeTeamObj.getJSONObject("shirt").getString("shirt_url"), homeShirtImage, IMAGE_OPTIONS);
        }else{
            MyApplication.setDefaultTeamShirt(homeShirtImage, homeEmblemType, Color.parseColor("#" + homePrimaryColor), Color.parseColor("#" + homeSecondaryColor));
        }
        // The premium badge next to the coach appears only when "premium" is true; a missing key
        // counts as false.
        if (homeTeamObj.optBoolean("premium", false))
            homeCoachBadge.setVisibility(View.VISIBLE);
        else
            homeCoachBadge.setVisibility(View.GONE);

        awayTeamName.setText(awayTeamObj.getString("team_name").toUpperCase());
        awayCoachName.setText(awayTeamObj.optString("coach",""));
        if(!awayTeamObj.isNull("team_logo")){
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(awayTeamObj.getString("team_logo"), awayTeamImage, IMAGE_OPTIONS);
        }else{
            MyApplication.setDefaultTeamLogo(awayTeamImage, Color.parseColor("#" + awayPrimaryColor), Color.parseColor("#" + awaySecondaryColor));
        }
        // The away shirt tries "away_shirt" first, then the regular "shirt", and only then falls
        // back to a generated shirt.
        if(!awayTeamObj.isNull("away_shirt") && !awayTeamObj.getJSONObject("away_shirt").isNull("shirt_url")){
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(awayTeamObj.getJSONObject("away_shirt").getString("shirt_url"), awayShirtImage, IMAGE_OPTIONS);
        }else if(!awayTeamObj.isNull("shirt") && !awayTeamObj.getJSONObject("shirt").isNull("shirt_url")){
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(awayTeamObj.getJSONObject("shirt").getString("shirt_url"), awayShirtImage, IMAGE_OPTIONS);
        }else{
            MyApplication.setDefaultTeamShirt(awayShirtImage, awayEmblemType, Color.parseColor("#" + awayPrimaryColor), Color.parseColor("#" + awaySecondaryColor));
        }
        if (awayTeamObj.optBoolean("premium", false))
            awayCoachBadge.setVisibility(View.VISIBLE);
        else
            awayCoachBadge.setVisibility(View.GONE);
    }

    /**
     * Fills the single modifiers row. It reads the simulated objects directly rather than the
     * current* accessors, because ModsAdapter only has a row while simulated is true. It returns
     * early if no simulation has been loaded yet.
     */
    private void bindModifiers(View statsSection) throws JSONException {
        if (simulatedLive == null || simulatedHomeLive == null)
            return;

        // The modifier values sit on the side object itself. A null lineup means the side has no
        // modifiers, and its cells show "-".
        JSONObject homeMods = simulatedHomeLive.isNull("lineup") ? null : simulatedHomeLive;
        // Away modifiers apply only to the "game" type and only when a simulated away side with a
        // lineup exists.
        JSONObject awayMods = liveType.equalsIgnoreCase("game") && simulatedAwayLive != null && !simulatedAwayLive.isNull("lineup") ? simulatedAwayLive : null;

        TextView homeDef = statsSection.findViewById(R.id.homeDif);
        TextView homeMid = statsSection.findViewById(R.id.homeMid);
        TextView homeAtt = statsSection.findViewById(R.id.homeAtt);
        TextView homeCap = statsSection.findViewById(R.id.homeCap);
        TextView homeField = statsSection.findViewById(R.id.homeField);
        TextView homeCustom = statsSection.findViewById(R.id.homeCustom);

        TextView awayDef = statsSection.findViewById(R.id.awayDif);
        TextView awayMid = statsSection.findViewById(R.id.awayMid);
        TextView awayAtt = statsSection.findViewById(R.id.awayAtt);
        TextView awayCap = statsSection.findViewById(R.id.awayCap);
        TextView awayField = statsSection.findViewById(R.id.awayField);
        TextView awayCustom = statsSection.findViewById(R.id.awayCustom);

        // Each modifier is shown signed through formatSigned, and a missing key counts as 0. For
        // example, mod_defense 1.5 shows "+1.5" and a missing mod_custom shows "0".
        if (homeMods != null) {
            homeDef.setText(formatSigned(homeMods.optDouble("mod_defense", 0)));
            homeMid.setText(formatSigned(homeMods.optDouble("mod_midfield", 0)));
            homeAtt.setText(formatSigned(homeMods.optDouble("mod_attack", 0)));
            homeCap.setText(formatSigned(homeMods.optDouble("mod_captain", 0)));
            homeField.setText(formatSigned(homeMods.optDouble("home_bonus", 0)));
            homeCustom.setText(formatSigned(homeMods.optDouble("mod_custom", 0)));
        } else {
            homeDef.setText("-");
            homeMid.setText("-");
            homeAtt.setText("-");
            homeCap.setText("-");
            homeField.setText("-");
            homeCustom.setText("-");
        }

        // For the "team" type the away cells are set INVISIBLE rather than GONE, so the home
        // column keeps its width and position.
        if (liveType.equalsIgnoreCase("game")) {
            if (awayMods != null) {
                awayDef.setText(formatSigned(awayMods.optDouble("mod_defense", 0)));
                awayMid.setText(formatSigned(awayMods.optDouble("mod_midfield", 0)));
                awayAtt.setText(formatSigned(awayMods.optDouble("mod_attack", 0)));
                awayCap.setText(formatSigned(awayMods.optDouble("mod_captain", 0)));
                awayField.setText(formatSigned(awayMods.optDouble("home_bonus", 0)));
                awayCustom.setText(formatSigned(awayMods.optDouble("mod_custom", 0)));
            } else {
                awayDef.setText("-");
                awayMid.setText("-");
                awayAtt.setText("-");
                awayCap.setText("-");
                awayField.setText("-");
                awayCustom.setText("-");
            }
        } else {
            awayDef.setVisibility(View.INVISIBLE);
            awayMid.setVisibility(View.INVISIBLE);
            awayAtt.setVisibility(View.INVISIBLE);
            awayCap.setVisibility(View.INVISIBLE);
            awayField.setVisibility(View.INVISIBLE);
            awayCustom.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Binds one row, which pairs the home and away players at the same lineup index. Either player
     * may be null when one lineup is shorter. Each side goes through the same steps: name, role
     * and photo, then the mark labels, then a colour style and opacity, then one of three event
     * areas, then a click handler that opens the rating sheet.
     */
    private void bindPlayers(View playerSection, final JSONObject homePlayer, final JSONObject awayPlayer) throws JSONException {
        if (currentLiveData() == null || currentHomeLive() == null)
            return;

        RelativeLayout homePlayerLayout = playerSection.findViewById(R.id.homePlayerLayout);
        RoundedImageView homePlayerImage = playerSection.findViewById(R.id.homePlayerImage);
        TextView homeNameLabel = playerSection.findViewById(R.id.homeNameLabel);
        TextView homePlayerRole = playerSection.findViewById(R.id.homePlayerRole);
        TextView homeMarkLabel = playerSection.findViewById(R.id.homeMarkLabel);
        TextView homeFMarkLabel = playerSection.findViewById(R.id.homeFMarkLabel);
        LinearLayout homeEventsLayout = playerSection.findViewById(R.id.homeEventsLayout);
        LinearLayout homeRatingLayout = playerSection.findViewById(R.id.homeRatingLayout);
        ImageView homeBonusBannerImage = playerSection.findViewById(R.id.homeBonusBannerImage);

        RelativeLayout awayPlayerLayout = playerSection.findViewById(R.id.awayPlayerLayout);
        RoundedImageView awayPlayerImage = playerSection.findViewById(R.id.awayPlayerImage);
        TextView awayNameLabel = playerSection.findViewById(R.id.awayNameLabel);
        TextView awayPlayerRole = playerSection.findViewById(R.id.awayPlayerRole);
        TextView awayMarkLabel = playerSection.findViewById(R.id.awayMarkLabel);
        TextView awayFMarkLabel = playerSection.findViewById(R.id.awayFMarkLabel);
        LinearLayout awayEventsLayout = playerSection.findViewById(R.id.awayEventsLayout);
        LinearLayout awayRatingLayout = playerSection.findViewById(R.id.awayRatingLayout);
        ImageView awayBonusBannerImage = playerSection.findViewById(R.id.awayBonusBannerImage);

        // Hiding the children rather than the layout keeps the row's height and the other side's
        // position when one lineup runs out of players.
        for (int i = 0; i < homePlayerLayout.getChildCount(); i++)
            homePlayerLayout.getChildAt(i).setVisibility(homePlayer == null ? View.INVISIBLE : View.VISIBLE);

        for (int i = 0; i < awayPlayerLayout.getChildCount(); i++)
            awayPlayerLayout.getChildAt(i).setVisibility(awayPlayer == null ? View.INVISIBLE : View.VISIBLE);

        // Rows are recycled, so dynamic views from the previous binding are cleared here; the
        // bonus banner is shown again only if this player has one.
        homeEventsLayout.removeAllViews();
        awayEventsLayout.removeAllViews();

        homeBonusBannerImage.setVisibility(View.GONE);
        homeBonusBannerImage.setImageDrawable(null);
        awayBonusBannerImage.setVisibility(View.GONE);
        awayBonusBannerImage.setImageDrawable(null);

        if (homePlayer != null) {
            String homePlayerName = homePlayer.getString("player");
            String homePlayerRoleStr = homePlayer.getString("role");
            // Roles longer than one character keep only the characters after the first, so the
            // single letters matched below are what gets displayed.
            if (homePlayerRoleStr.length() > 1)
                homePlayerRoleStr = homePlayerRoleStr.substring(1);
            homeNameLabel.setText(homePlayerName.toUpperCase());
            homePlayerRole.setText(homePlayerRoleStr);
            MyApplication.loadPlayerImage(homePlayerImage, homePlayerName, null, false);
            // Each known role letter sets a border colour and a label background. Any other value
            // leaves whatever an earlier binding of this recycled row set.
            switch (homePlayerRoleStr) {
                case "P":
                    homePlayerImage.setBorderColor(ContextCompat.getColor(this, R.color.goalkeeper));
                    homePlayerRole.setBackgroundResource(R.drawable.lineup_gk_rect_background);
                    break;
                case "D":
                    homePlayerImage.setBorderColor(ContextCompat.getColor(this, R.color.defender));
                    homePlayerRole.setBackgroundResource(R.drawable.lineup_df_rect_background);
                    break;
                case "T":
                    homePlayerImage.setBorderColor(ContextCompat.getColor(this, R.color.playmaker));
                    homePlayerRole.setBackgroundResource(R.drawable.lineup_pk_rect_background);
                    break;
                case "C":
                    homePlayerImage.setBorderColor(ContextCompat.getColor(this, R.color.midfielder));
                    homePlayerRole.setBackgroundResource(R.drawable.lineup_md_rect_background);
                    break;
                case "A":
                    homePlayerImage.setBorderColor(ContextCompat.getColor(this, R.color.attacker));
                    homePlayerRole.setBackgroundResource(R.drawable.lineup_att_rect_bacground);
                    break;
            }
            @ColorRes int homeMarkColor;
            @ColorRes int homeNameColor;
            @ColorRes int homeFMarkColor;
            @DrawableRes int homeRatingBackground;
            @DrawableRes int homeFMarkBackground;
            // Row opacity starts fully visible; a finished match without play, or an unused
            // simulated player, lowers it to 0.5 below.
            float alpha = 1;
            // When the data carries a mark, it wins. A mark of exactly 0 shows "SV" in both
            // labels; any other mark shows it next to "fmark".
            if (!homePlayer.isNull("mark")) {
                double mark = homePlayer.getDouble("mark");
                if (mark == 0) {
                    homeMarkLabel.setText("SV");
                    homeFMarkLabel.setText("SV");
                }
                else {
                    double fmark = homePlayer.getDouble("fmark");
                    // For example, a mark of 6.0 shows "6" and 6.5 shows "6.5".
                    homeMarkLabel.setText(Math.round(mark) == mark ? String.format("%d", Math.round(mark)) : String.format("%.1f", mark).replace(",", "."));
                    homeFMarkLabel.setText(Math.round(fmark) == fmark ? String.format("%d", Math.round(fmark)) : String.format("%.1f", fmark).replace(",", "."));
                }
            }
            else {
                // Without a mark, a dash is shown during a simulation or when the player has
                // played or the match is over. Only in real mode, for a player still to play, is
                // the user's own rating used.
                if (simulated || homePlayer.getBoolean("has_played") || homePlayer.getBoolean("match_finished")) {
                    homeMarkLabel.setText("-");
                    homeFMarkLabel.setText("-");
                }
                else {
                    // Not played yet: show the user's own rating, or 6 by default
                    if (userRatings.containsKey(homePlayerName)) {
                        // An empty list stands for "no vote" and shows "SV". Otherwise the first
                        // value is the rating and the fantasy mark adds the second. For example,
                        // [6.5, 3.0] shows "6.5" and "9.5".
                        List<Float> ratings = userRatings.get(homePlayerName);
                        if (ratings == null || ratings.isEmpty()) {
                            homeMarkLabel.setText("SV");
                            homeFMarkLabel.setText("SV");
                        }
                        else {
                            float mark = ratings.get(0);
                            float fmark = mark + ratings.get(1);
                            homeMarkLabel.setText(Math.round(mark) == mark ? String.format("%d", Math.round(mark)) : String.format("%.1f", mark).replace(",", "."));
                            homeFMarkLabel.setText(Math.round(fmark) == fmark ? String.format("%d", Math.round(fmark)) : String.format("%.1f", fmark).replace(",", "."));
                        }
                    }
                    else {
                        // A player with no user entry is shown with the default 6 in both labels.
                        homeMarkLabel.setText("6");
                        homeFMarkLabel.setText("6");
                    }
                }
            }

            // The style is chosen in order: playing now gets the live style; not played splits
            // into match finished, left out of the simulation, or simulated; played splits into
            // unofficial or official marks.
            if (homePlayer.getBoolean("is_playing")) {
                homeMarkColor = R.color.colorPrimary;
                homeNameColor = R.color.darktext;
                homeFMarkColor = R.color.lightblue;
                homeRatingBackground = R.drawable.lineup_rating_live_background;
                homeFMarkBackground = 0;
            }
            else if (!homePlayer.getBoolean("has_played")) {
                // A player who never got on before the match ended is greyed out and drawn at half
                // opacity.
                if (homePlayer.getBoolean("match_finished")) {
                    homeMarkColor = R.color.bluegrey;
                    homeNameColor = R.color.bluegrey;
                    homeFMarkColor = R.color.bluegrey;
                    homeRatingBackground = R.drawable.lineup_rating_gray_background;
                    homeFMarkBackground = 0;
                    alpha = 0.5f;
                }
                else if (simulated && !homePlayer.optBoolean("simulated", false)) {
                    homeMarkColor = R.color.bluegrey;
                    homeNameColor = R.color.bluegrey;
                    homeFMarkColor = R.color.bluegrey;
                    homeRatingBackground = R.drawable.lineup_rating_gray_background;
                    homeFMarkBackground = 0;
                }
                else {
                    homeMarkColor = R.color.bluegrey;
                    homeNameColor = R.color.darktext;
                    homeFMarkColor = R.color.orangeSimulatedLive;
                    homeRatingBackground = R.drawable.lineup_rating_simulated_background;
                    homeFMarkBackground = 0;
                }
            }
            else if (!homePlayer.optBoolean("official")) {
                homeMarkColor = R.color.bluegrey;
                homeNameColor = R.color.darktext;
                homeFMarkColor = R.color.lightblue;
                homeRatingBackground = R.drawable.lineup_rating_gray_border_background;
                homeFMarkBackground = 0;
            }
            else {
                homeMarkColor = R.color.bluegrey;
                homeNameColor = R.color.darktext;
                homeFMarkColor = R.color.white;
                homeRatingBackground = R.drawable.lineup_rating_blue_border_background;
                homeFMarkBackground = R.drawable.rounded_blue_background;
            }

            // The mere presence of a "simulated" key, whatever its value, hands opacity to "used":
            // used false gives 0.5, and anything else gives 1. This also overrides the 0.5 set for
            // a finished match.
            if (homePlayer.has("simulated"))
                alpha = homePlayer.has("used") && !homePlayer.getBoolean("used") ? 0.5f : 1f;

            homeNameLabel.setTextColor(ContextCompat.getColor(this, homeNameColor));
            homeMarkLabel.setTextColor(ContextCompat.getColor(this, homeMarkColor));
            homeFMarkLabel.setTextColor(ContextCompat.getColor(this, homeFMarkColor));
            // A background resource of 0 clears any background left on the recycled label from an
            // official player.
            homeFMarkLabel.setBackgroundResource(homeFMarkBackground);
            homeRatingLayout.setBackgroundResource(homeRatingBackground);

            homePlayerLayout.setAlpha(alpha);

            // The event area shows one of three things. In real mode, a player still to play, or
            // any player flagged simulated, gets the "Voto Simulato" label. A player with a mark
            // gets bonus art, the captain icon and event icons. Everyone else gets a status text.
            if ((!simulated && !homePlayer.getBoolean("has_played") && !homePlayer.getBoolean("match_finished")) || homePlayer.optBoolean("simulated", false)) {
                TextView simulationLabel = new TextView(this);
                simulationLabel.setText("Voto Simulato");
                simulationLabel.setTextColor(ContextCompat.getColor(this, R.color.bluegrey));
                simulationLabel.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                simulationLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                simulationLabel.setLines(1);
                simulationLabel.setMaxLines(1);
                simulationLabel.setEllipsize(TextUtils.TruncateAt.END);
                simulationLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                simulationLabel.setLayoutParams(new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                homeEventsLayout.addView(simulationLabel);
            }
            else if (!homePlayer.isNull("mark")) {
                // Icons are 16 dp on small screens and 18 dp otherwise, with a 2 dp gap between
                // them.
                int eventIconSize = DimensionUtils.dpToPx(DimensionUtils.isSmallScreen() ? 16 : 18);
                int eventIconGap = DimensionUtils.dpToPx(2);
                if (!homePlayer.isNull("card")) {
                    JSONObject playerCard = homePlayer.getJSONObject("card");
                    // The display data of the player's card sits in its "model" object. If that
                    // object is absent, getJSONObject throws and the row stays partly bound,
                    // because the caller swallows the exception.
                    playerCard = playerCard.getJSONObject("model");
                    if (!playerCard.isNull("small_bonus") && !playerCard.getString("small_bonus").isEmpty()) {
                        // small_bonus is split on a literal "|" (escaped for the regex) and must
                        // give exactly two parts. The home side loads the first part as its banner
                        // image and turns the name white to sit over it.
                        String[] smallBonus = playerCard.getString("small_bonus").split("\\|");
                        if (smallBonus.length == 2) {
                            homeNameLabel.setTextColor(Color.WHITE);
                            homeBonusBannerImage.setVisibility(View.VISIBLE);
                            com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(smallBonus[0], homeBonusBannerImage, IMAGE_OPTIONS);
                        }
                    } else if (!playerCard.isNull("big_badge_color") && !playerCard.isNull("big_badge_text_color")) {
                        String cardColor = playerCard.getString("big_badge_color");
                        String textColor = playerCard.getString("big_badge_text_color");
                        String cardShort = playerCard.getString("type");
                        if (cardColor.length() == 6 && textColor.length() == 6) {
                            homeEventsLayout.addView(createBadgeCard(cardShort, cardColor, textColor, true));
                        }
                    }
                }
                // The captain icon is added before the events whenever this player's name matches
                // the lineup's "captain" field, ignoring case.
                if (!currentHomeLive().isNull("lineup") && !currentHomeLive().getJSONObject("lineup").isNull("captain") && currentHomeLive().getJSONObject("lineup").getString("captain").equalsIgnoreCase(homePlayerName)) {
                    ImageView captainImageView = new ImageView(this);
                    LinearLayout.LayoutParams imgViewParams = new LinearLayout.LayoutParams(eventIconSize, eventIconSize);
                    imgViewParams.setMargins(0, 0, eventIconGap, 0);
                    captainImageView.setLayoutParams(imgViewParams);
                    homeEventsLayout.addView(captainImageView);
                    MyApplication.loadEventIcon(captainImageView, "CAP");
                }
                JSONArray playerEvents = homePlayer.getJSONArray("events");
                for (int i = 0; i < playerEvents.length(); i++) {
                    JSONObject event = playerEvents.getJSONObject(i);
                    String eventType = event.getString("type");
                    // SIN and SOUT lose their first letter, so they become IN and OUT and share
                    // those icons and the SUPPORTED_EVENTS check.
                    eventType = eventType.equalsIgnoreCase("SIN") || eventType.equalsIgnoreCase("SOUT") ? eventType.substring(1) : eventType;
                    if (!SUPPORTED_EVENTS.contains(eventType))
                        continue;
                    ImageView eventImageView = new ImageView(this);
                    LinearLayout.LayoutParams imgViewParams = new LinearLayout.LayoutParams(eventIconSize, eventIconSize);
                    imgViewParams.setMargins(0, 0, eventIconGap, 0);
                    eventImageView.setLayoutParams(imgViewParams);
                    homeEventsLayout.addView(eventImageView);
                    MyApplication.loadEventIcon(eventImageView, eventType);
                }
            }
            else {
                // The status text reads "Non ha giocato" once the match is finished and "Non in
                // campo" otherwise.
                TextView statusLabel = new TextView(this);
                statusLabel.setText(homePlayer.getBoolean("match_finished") ? "Non ha giocato" : "Non in campo");
                statusLabel.setTextColor(ContextCompat.getColor(this, R.color.bluegrey));
                statusLabel.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                statusLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                statusLabel.setLines(1);
                statusLabel.setMaxLines(1);
                statusLabel.setEllipsize(TextUtils.TruncateAt.END);
                statusLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                statusLabel.setLayoutParams(new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                homeEventsLayout.addView(statusLabel);
            }
            // Every bound home player gets a click handler, but showPlayerSheet decides whether
            // the sheet actually opens. Exceptions from building the sheet are swallowed.
            homePlayerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        showPlayerSheet(homePlayer);
                    } catch (Exception e) {}
                }
            });
        }
        else
            homePlayerLayout.setOnClickListener(null);

        // The away column exists only when there is a current away side, which means the "game"
        // type. Otherwise the whole away layout is GONE for this row.
        if (currentAwayLive() != null) {
            if (awayPlayer != null) {
                String awayPlayerName = awayPlayer.getString("player");
                String awayPlayerRoleStr = awayPlayer.getString("role");
                if (awayPlayerRoleStr.length() > 1)
                    awayPlayerRoleStr = awayPlayerRoleStr.substring(1);
                awayNameLabel.setText(awayPlayerName.toUpperCase());
                awayPlayerRole.setText(awayPlayerRoleStr);
                MyApplication.loadPlayerImage(awayPlayerImage, awayPlayerName, null, false);
                // The away side repeats the home rules for role, marks, style and opacity; only
                // alignment, margins and the banner image part differ.
                switch (awayPlayerRoleStr) {
                    case "P":
                        awayPlayerImage.setBorderColor(ContextCompat.getColor(this, R.color.goalkeeper));
                        awayPlayerRole.setBackgroundResource(R.drawable.lineup_gk_rect_background);
                        break;
                    case "D":
                        awayPlayerImage.setBorderColor(ContextCompat.getColor(this, R.color.defender));
                        awayPlayerRole.setBackgroundResource(R.drawable.lineup_df_rect_background);
                        break;
                    case "T":
                        awayPlayerImage.setBorderColor(ContextCompat.getColor(this, R.color.playmaker));
                        awayPlayerRole.setBackgroundResource(R.drawable.lineup_pk_rect_background);
                        break;
                    case "C":
                        awayPlayerImage.setBorderColor(ContextCompat.getColor(this, R.color.midfielder));
                        awayPlayerRole.setBackgroundResource(R.drawable.lineup_md_rect_background);
                        break;
                    case "A":
                        awayPlayerImage.setBorderColor(ContextCompat.getColor(this, R.color.attacker));
                        awayPlayerRole.setBackgroundResource(R.drawable.lineup_att_rect_bacground);
                        break;
                }
                @ColorRes int awayMarkColor;
                @ColorRes int awayNameColor;
                @ColorRes int awayFMarkColor;
                @DrawableRes int awayRatingBackground;
                @DrawableRes int awayFMarkBackground;
                float alpha = 1;
                if (!awayPlayer.isNull("mark")) {
                    double mark = awayPlayer.getDouble("mark");
                    if (mark == 0) {
                        awayMarkLabel.setText("SV");
                        awayFMarkLabel.setText("SV");
                    }
                    else {
                        double fmark = awayPlayer.getDouble("fmark");
                        awayMarkLabel.setText(Math.round(mark) == mark ? String.format("%d", Math.round(mark)) : String.format("%.1f", mark).replace(",", "."));
                        awayFMarkLabel.setText(Math.round(fmark) == fmark ? String.format("%d", Math.round(fmark)) : String.format("%.1f", fmark).replace(",", "."));
                    }
                }
                else {
                    if (simulated || awayPlayer.getBoolean("has_played") || awayPlayer.getBoolean("match_finished")) {
                        awayMarkLabel.setText("-");
                        awayFMarkLabel.setText("-");
                    }
                    else {
                        if (userRatings.containsKey(awayPlayerName)) {
                            List<Float> ratings = userRatings.get(awayPlayerName);
                            if (ratings == null || ratings.isEmpty()) {
                                awayMarkLabel.setText("SV");
                                awayFMarkLabel.setText("SV");
                            }
                            else {
                                float mark = ratings.get(0);
                                float fmark = mark + ratings.get(1);
                                awayMarkLabel.setText(Math.round(mark) == mark ? String.format("%d", Math.round(mark)) : String.format("%.1f", mark).replace(",", "."));
                                awayFMarkLabel.setText(Math.round(fmark) == fmark ? String.format("%d", Math.round(fmark)) : String.format("%.1f", fmark).replace(",", "."));
                            }
                        }
                        else {
                            awayMarkLabel.setText("6");
                            awayFMarkLabel.setText("6");
                        }
                    }
                }

                if (awayPlayer.getBoolean("is_playing")) {
                    awayMarkColor = R.color.colorPrimary;
                    awayNameColor = R.color.darktext;
                    awayFMarkColor = R.color.lightblue;
                    awayRatingBackground = R.drawable.lineup_rating_live_background;
                    awayFMarkBackground = 0;
                }
                else if (!awayPlayer.getBoolean("has_played")) {
                    if (awayPlayer.getBoolean("match_finished")) {
                        awayMarkColor = R.color.bluegrey;
                        awayNameColor = R.color.bluegrey;
                        awayFMarkColor = R.color.bluegrey;
                        awayRatingBackground = R.drawable.lineup_rating_gray_background;
                        awayFMarkBackground = 0;
                        alpha = 0.5f;
                    }
                    else if (simulated && !awayPlayer.optBoolean("simulated", false)) {
                        awayMarkColor = R.color.bluegrey;
                        awayNameColor = R.color.bluegrey;
                        awayFMarkColor = R.color.bluegrey;
                        awayRatingBackground = R.drawable.lineup_rating_gray_background;
                        awayFMarkBackground = 0;
                    }
                    else {
                        awayMarkColor = R.color.bluegrey;
                        awayNameColor = R.color.darktext;
                        awayFMarkColor = R.color.orangeSimulatedLive;
                        awayRatingBackground = R.drawable.lineup_rating_simulated_background;
                        awayFMarkBackground = 0;
                    }
                }
                else if (!awayPlayer.optBoolean("official")) {
                    awayMarkColor = R.color.bluegrey;
                    awayNameColor = R.color.darktext;
                    awayFMarkColor = R.color.lightblue;
                    awayRatingBackground = R.drawable.lineup_rating_gray_border_background;
                    awayFMarkBackground = 0;
                }
                else {
                    awayMarkColor = R.color.bluegrey;
                    awayNameColor = R.color.darktext;
                    awayFMarkColor = R.color.white;
                    awayRatingBackground = R.drawable.lineup_rating_blue_border_background;
                    awayFMarkBackground = R.drawable.rounded_blue_background;
                }

                if (awayPlayer.has("simulated"))
                    alpha = awayPlayer.has("used") && !awayPlayer.getBoolean("used") ? 0.5f : 1f;

                awayNameLabel.setTextColor(ContextCompat.getColor(this,awayNameColor));
                awayMarkLabel.setTextColor(ContextCompat.getColor(this, awayMarkColor));
                awayFMarkLabel.setTextColor(ContextCompat.getColor(this, awayFMarkColor));
                awayFMarkLabel.setBackgroundResource(awayFMarkBackground);
                awayRatingLayout.setBackgroundResource(awayRatingBackground);

                awayPlayerLayout.setAlpha(alpha);

                // The away labels are right-aligned, mirroring the home side's left alignment.
                if ((!simulated && !awayPlayer.getBoolean("has_played") && !awayPlayer.getBoolean("match_finished")) || awayPlayer.optBoolean("simulated", false)) {
                    TextView simulationLabel = new TextView(this);
                    simulationLabel.setText("Voto Simulato");
                    simulationLabel.setTextColor(ContextCompat.getColor(this, R.color.bluegrey));
                    simulationLabel.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                    simulationLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                    simulationLabel.setLines(1);
                    simulationLabel.setMaxLines(1);
                    simulationLabel.setEllipsize(TextUtils.TruncateAt.END);
                    simulationLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                    simulationLabel.setLayoutParams(new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                    awayEventsLayout.addView(simulationLabel);
                }
                else if (!awayPlayer.isNull("mark")) {
                    int eventIconSize = DimensionUtils.dpToPx(DimensionUtils.isSmallScreen() ? 16 : 18);
                    int eventIconGap = DimensionUtils.dpToPx(2);
                    if (!awayPlayer.isNull("card")) {
                        JSONObject playerCard = awayPlayer.getJSONObject("card");
                        playerCard = playerCard.getJSONObject("model");
                        if (!playerCard.isNull("small_bonus") && !playerCard.getString("small_bonus").isEmpty()) {
                            String[] smallBonus = playerCard.getString("small_bonus").split("\\|");
                            // The away side loads the second part of small_bonus, while the home
                            // side loads the first.
                            if (smallBonus.length == 2) {
                                awayNameLabel.setTextColor(Color.WHITE);
                                awayBonusBannerImage.setVisibility(View.VISIBLE);
                                com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(smallBonus[1], awayBonusBannerImage, IMAGE_OPTIONS);
                            }
                        } else if (!playerCard.isNull("big_badge_color") && !playerCard.isNull("big_badge_text_color")) {
                            String cardColor = playerCard.getString("big_badge_color");
                            String textColor = playerCard.getString("big_badge_text_color");
                            String cardShort = playerCard.getString("type");
                            if (cardColor.length() == 6 && textColor.length() == 6) {
                                // padLeft false puts the badge's 2 dp margin on its left,
                                // mirroring the home badge.
                                awayEventsLayout.addView(createBadgeCard(cardShort, cardColor, textColor, false));
                            }
                        }
                    }
                    if (!currentAwayLive().isNull("lineup") && !currentAwayLive().getJSONObject("lineup").isNull("captain") && currentAwayLive().getJSONObject("lineup").getString("captain").equalsIgnoreCase(awayPlayerName)) {
                        ImageView captainImageView = new ImageView(this);
                        LinearLayout.LayoutParams imgViewParams = new LinearLayout.LayoutParams(eventIconSize, eventIconSize);
                        // The away icon gaps sit on the left of each icon, the reverse of the home
                        // side's right margins.
                        imgViewParams.setMargins(eventIconGap, 0, 0, 0);
                        captainImageView.setLayoutParams(imgViewParams);
                        awayEventsLayout.addView(captainImageView);
                        MyApplication.loadEventIcon(captainImageView, "CAP");
                    }
                    JSONArray playerEvents = awayPlayer.getJSONArray("events");
                    for (int i = 0; i < playerEvents.length(); i++) {
                        JSONObject event = playerEvents.getJSONObject(i);
                        String eventType = event.getString("type");
                        eventType = eventType.equalsIgnoreCase("SIN") || eventType.equalsIgnoreCase("SOUT") ? eventType.substring(1) : eventType;
                        if (!SUPPORTED_EVENTS.contains(eventType))
                            continue;
                        ImageView eventImageView = new ImageView(this);
                        LinearLayout.LayoutParams imgViewParams = new LinearLayout.LayoutParams(eventIconSize, eventIconSize);
                        imgViewParams.setMargins(eventIconGap, 0, 0, 0);
                        eventImageView.setLayoutParams(imgViewParams);
                        awayEventsLayout.addView(eventImageView);
                        MyApplication.loadEventIcon(eventImageView, eventType);
                    }
                }
                else {
                    TextView statusLabel = new TextView(this);
                    statusLabel.setText(awayPlayer.getBoolean("match_finished") ? "Non ha giocato" : "Non in campo");
                    statusLabel.setTextColor(ContextCompat.getColor(this, R.color.bluegrey));
                    statusLabel.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                    statusLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                    statusLabel.setLines(1);
                    statusLabel.setMaxLines(1);
                    statusLabel.setEllipsize(TextUtils.TruncateAt.END);
                    statusLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                    statusLabel.setLayoutParams(new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                    awayEventsLayout.addView(statusLabel);
                }
                awayPlayerLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            showPlayerSheet(awayPlayer);
                        } catch (Exception e) {}
                    }
                });
            }
            else
                awayPlayerLayout.setOnClickListener(null);
        }
        else
            awayPlayerLayout.setVisibility(View.GONE);
    }

    /**
     * Fills the header for the single-team type. It reuses the game header layout, switches on the
     * single-player area and hides the match score, away logo and per-side scores. Only the home
     * side's fantasy score and team details are shown.
     */
    private void bindTeamHeader(View headerSection) throws JSONException {
        if (currentLiveData() == null || currentHomeLive() == null) {
            return;
        }
        FrameLayout animationLayout = headerSection.findViewById(R.id.animationLayout);
        TextView scoreLabel = headerSection.findViewById(R.id.scoreLabel);
        ImageView homeShirtImage = headerSection.findViewById(R.id.homeShirtImage);
        ImageView homeTeamImage = headerSection.findViewById(R.id.homeTeamImage);
        TextView homeTeamName = headerSection.findViewById(R.id.homeTeamName);
        ImageView homeCoachBadge = headerSection.findViewById(R.id.homeCoachBadgeIcon);
        TextView homeCoachName = headerSection.findViewById(R.id.homeCoachName);
        TextView scoreSingleLabel = headerSection.findViewById(R.id.scoreSingleLabel);
        RelativeLayout scoreLayout = headerSection.findViewById(R.id.scoreLayout);
        RelativeLayout awayLogoLayout = headerSection.findViewById(R.id.away_logo_layout);
        RelativeLayout singlePlayerLayout = headerSection.findViewById(R.id.single_player_layout);
        TextView homeScoreLabel = headerSection.findViewById(R.id.homeTeamScoreLabel);
        TextView awayScoreLabel = headerSection.findViewById(R.id.awayTeamScoreLabel);
        // These visibility changes run before the team lookup, so the layout is in single-team
        // form even when the team is missing from the map.
        singlePlayerLayout.setVisibility(View.VISIBLE);
        scoreLayout.setVisibility(View.INVISIBLE);
        awayLogoLayout.setVisibility(View.INVISIBLE);
        homeScoreLabel.setVisibility(View.INVISIBLE);
        awayScoreLabel.setVisibility(View.INVISIBLE);
        showStadiumAnimation("header_stadium", animationLayout);
        // The single score uses the same real or simulated key choice as the game header, for
        // example 68.5 shown as "68.5".
        scoreSingleLabel.setText(String.format("%.1f", currentHomeLive().getDouble(simulated ? "simulated_score" : "live_score")).replace(",", "."));
        JSONObject homeTeamObj = teams.get(currentHomeLive().getLong("team"));
        // Without a matching league team, the name, logo, shirt and badge are left unset.
        if (homeTeamObj == null) {
            return;
        }
        homeTeamName.setText(homeTeamObj.getString("team_name").toUpperCase());
        homeCoachName.setText(homeTeamObj.optString("coach", ""));
        // The colour and emblem defaults match bindGameHeader: black, white and emblem type 1.
        String homePrimaryColor = homeTeamObj.isNull("primary_color") ? "000000" : homeTeamObj.getString("primary_color");
        String homeSecondaryColor = homeTeamObj.isNull("secondary_color") ? "FFFFFF" : homeTeamObj.getString("secondary_color");
        int homeEmblemType = homeTeamObj.isNull("emblem_type") ? 1 : homeTeamObj.getInt("emblem_type");
        if (!homeTeamObj.isNull("team_logo")) {
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(homeTeamObj.getString("team_logo"), homeTeamImage, IMAGE_OPTIONS);
        } else {
            MyApplication.setDefaultTeamLogo(homeTeamImage, Color.parseColor("#" + homePrimaryColor), Color.parseColor("#" + homeSecondaryColor));
        }
        if (!homeTeamObj.isNull("shirt") && !homeTeamObj.getJSONObject("shirt").isNull("shirt_url")) {
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(homeTeamObj.getJSONObject("shirt").getString("shirt_url"), homeShirtImage, IMAGE_OPTIONS);
        } else {
            MyApplication.setDefaultTeamShirt(homeShirtImage, homeEmblemType, Color.parseColor("#" + homePrimaryColor), Color.parseColor("#" + homeSecondaryColor));
        }
        if (homeTeamObj.optBoolean("premium", false))
            homeCoachBadge.setVisibility(View.VISIBLE);
        else
            homeCoachBadge.setVisibility(View.GONE);
    }

    /**
     * Builds a flat rounded badge with short upper-cased text, used for a card that has badge
     * colours but no small bonus. padLeft true (home) puts a 2 dp margin on the badge's right;
     * false (away) puts it on the left.
     */
    private View createBadgeCard(String cardShort, String cardColor, String textColor, boolean padLeft) {
        // Content padding is 2 dp on small screens and 4 dp otherwise, applied to the left and
        // right only.
        int sidePadding = DimensionUtils.isSmallScreen() ? DimensionUtils.dpToPx(2) : DimensionUtils.dpToPx(4);
        int rightMargin = DimensionUtils.dpToPx(2);

        CardView cardView = new CardView(this);

        // All elevation is zero and compat padding is off, so the badge draws flat with no shadow
        // inset.
        cardView.setElevation(0f);
        cardView.setCardElevation(0f);
        cardView.setMaxCardElevation(0f);

        cardView.setUseCompatPadding(false);
        cardView.setContentPadding(sidePadding, 0, sidePadding, 0);

        cardView.setPadding(0, 0, 0, 0);
        cardView.setPreventCornerOverlap(true);
        cardView.setRadius(DimensionUtils.dpToPx(4));
        // The callers only pass six-character colours, so "#" plus the value is a valid opaque
        // colour for Color.parseColor.
        cardView.setCardBackgroundColor(Color.parseColor("#" + cardColor));

        LinearLayout.LayoutParams cardViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);

        cardViewParams.setMargins(padLeft ? 0 : rightMargin, 0, padLeft ? rightMargin : 0, 0);
        cardView.setLayoutParams(cardViewParams);

        TextView cardTextView = new TextView(this);
        cardTextView.setText(cardShort.toUpperCase());
        cardTextView.setTextColor(Color.parseColor("#" + textColor));
        cardTextView.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        cardTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        cardTextView.setGravity(Gravity.CENTER);
        cardTextView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT));
        cardView.addView(cardTextView);

        return cardView;
    }

    /**
     * Formats a value with an explicit sign and at most one decimal. Zero gives "0" with no sign.
     * Positive values get "+", while negative values keep the "-" from formatting. Examples: 1.5
     * gives "+1.5", -2.0 gives "-2", and 0.75 gives "+0.8".
     */
    private String formatSigned(double value) {
        if (value == 0)
            return "0";
        else {
            String sign = value > 0 ? "+" : "";
            // Math.round returns a long; comparing it with the double tells whole values apart, so
            // they print without a decimal part.
            if (Math.round(value) == value)
                return String.format("%s%d", sign, Math.round(value));
            else
                return String.format("%s%.1f", sign, value).replace(",", ".");
        }
    }

    /**
     * These three accessors are the only place that chooses between real and simulated data; every
     * bind method and the player sections go through them.
     */
    private JSONObject currentAwayLive() {
        return simulated ? simulatedAwayLive : awayLive;
    }

    private JSONObject currentHomeLive() {
        return simulated ? simulatedHomeLive : homeLive;
    }

    private JSONObject currentLiveData() {
        return simulated ? simulatedLive : liveData;
    }

    /**
     * A plain holder for the header row; all binding happens in HeaderAdapter.
     */
    private class HeaderHolder extends RecyclerView.ViewHolder {

        public HeaderHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * A plain holder used for every section header; the sections set its label text directly on
     * its item view.
     */
    private class PlaceholderHolder extends RecyclerView.ViewHolder {

        public PlaceholderHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * The holder for player rows. At creation it gives both bonus banner images the fixed banner
     * width and picks their gravity from the available row width.
     */
    private class BonusBannerHolder extends RecyclerView.ViewHolder {

        public BonusBannerHolder(View itemView) {
            super(itemView);

            ImageView homeBonusBannerImage = itemView.findViewById(R.id.homeBonusBannerImage);
            ImageView awayBonusBannerImage = itemView.findViewById(R.id.awayBonusBannerImage);
            // The width is the full screen in pixels. For the "game" type each side gets half of
            // it.
            int deviceWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
            int itemWidth = liveType != null && liveType.equalsIgnoreCase("game") ? deviceWidth / 2 : deviceWidth;
            FrameLayout.LayoutParams homeBannerParams = new FrameLayout.LayoutParams(BONUS_BANNER_WIDTH, FrameLayout.LayoutParams.MATCH_PARENT);
            FrameLayout.LayoutParams awayBannerParams = new FrameLayout.LayoutParams(BONUS_BANNER_WIDTH, FrameLayout.LayoutParams.MATCH_PARENT);
            // If the banner is at least as wide as a side, the home banner aligns right and the
            // away banner left; otherwise the reverse. For example, with 1080 px and a game, each
            // side is 540 px; if 217 dp converts to 651 px, the home banner aligns right.
            if (BONUS_BANNER_WIDTH >= itemWidth) {
                homeBannerParams.gravity = Gravity.RIGHT;
                awayBannerParams.gravity = Gravity.LEFT;
            } else {
                homeBannerParams.gravity = Gravity.LEFT;
                awayBannerParams.gravity = Gravity.RIGHT;
            }
            homeBonusBannerImage.setLayoutParams(homeBannerParams);
            awayBonusBannerImage.setLayoutParams(awayBannerParams);
        }
    }

    /**
     * One section class serves both the starters and the bench. isStarters selects lineup indices
     * 0 to 10 or 11 and up. The longer of the two lineups sets the row count.
     */
    private class PlayersAdapter extends io.github.luizgrp.sectionedrecyclerviewadapter.Section {

        private boolean isStarters;

        public PlayersAdapter(boolean isStarters) {
            super(io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters.builder().headerResourceId(R.layout.league_lineup_players_header).itemResourceId(R.layout.league_lineup_player_cell).build());
            this.isStarters = isStarters;
        }

        @Override
        public int getContentItemsTotal() {
            try {
                // The home lineup length is 0 when there is no current home side or its lineup is
                // null.
                int homeLineupPlayers = currentHomeLive() == null || currentHomeLive().isNull("lineup") ? 0 : currentHomeLive().getJSONObject("lineup").getJSONArray("players").length();
                // The away lineup counts only for the "game" type; otherwise the home lineup alone
                // sets the size.
                int awayLineupPlayers = liveType.equalsIgnoreCase("game") && currentAwayLive() != null && !currentAwayLive().isNull("lineup") ? currentAwayLive().getJSONObject("lineup").getJSONArray("players").length() : 0;
                // For example, lineups of 14 and 12 give 14: the starters section has 11 rows and
                // the bench has 3, and the shorter side's twelfth and later rows show no away
                // player.
                int totalPlayers = Math.max(homeLineupPlayers, awayLineupPlayers);
                // The first 11 players are starters, the rest are on the bench
                return isStarters ? Math.min(11, totalPlayers) : Math.max(0, totalPlayers - 11);
            } catch (Exception e) {
                // Any JSON error, such as a lineup without a "players" array, leaves the section
                // empty.
                return 0;
            }
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View placeholderView) {
            // The section header reuses the plain placeholder holder; only its label changes.
            return new PlaceholderHolder(placeholderView);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view) {
            // Player rows use BonusBannerHolder, so banner sizing happens once per created row
            // view.
            return new BonusBannerHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder headerHolder) {
            TextView headerLabel = headerHolder.itemView.findViewById(R.id.headerLabel);
            // The header reads "Titolari" for the starters and "Panchina" for the bench.
            headerLabel.setText(isStarters ? "Titolari" : "Panchina");
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            try {
                // Bench positions are shifted past the 11 starters, so bench row 0 binds lineup
                // index 11.
                i = isStarters ? i : i + 11;
                // A side yields null when it is absent, has no lineup, or is shorter than this
                // index; bindPlayers then hides that half of the row.
                JSONObject homePlayer = currentHomeLive() == null || currentHomeLive().isNull("lineup") ? null : currentHomeLive().getJSONObject("lineup").getJSONArray("players").length() > i ? currentHomeLive().getJSONObject("lineup").getJSONArray("players").getJSONObject(i) : null;
                JSONObject awayPlayer = currentAwayLive() == null || currentAwayLive().isNull("lineup") ? null : currentAwayLive().getJSONObject("lineup").getJSONArray("players").length() > i ? currentAwayLive().getJSONObject("lineup").getJSONArray("players").getJSONObject(i) : null;
                // Exceptions from binding are swallowed, which can leave a recycled row showing
                // part of its previous content.
                bindPlayers(viewHolder.itemView, homePlayer, awayPlayer);
            } catch (Exception e) {}
        }
    }

    /**
     * The modifiers section has one row while simulated is true and none otherwise, so it appears
     * only after a successful simulation.
     */
    private class ModsAdapter extends io.github.luizgrp.sectionedrecyclerviewadapter.Section {

        public ModsAdapter() {
            super(io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters.builder().headerResourceId(R.layout.league_lineup_players_header).itemResourceId(R.layout.league_lineup_mods_cell).build());
        }

        @Override
        public int getContentItemsTotal() {
            return simulated ? 1 : 0;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View placeholderView) {
            return new PlaceholderHolder(placeholderView);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view) {
            return new ModsHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder headerHolder) {
            TextView headerLabel = headerHolder.itemView.findViewById(R.id.headerLabel);
            headerLabel.setText("Modificatori");
            // The header is hidden when not simulated, so the empty section adds nothing visible
            // to the list.
            headerHolder.itemView.setVisibility(simulated ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            try {
                // bindModifiers reads the simulated objects directly; any error leaves the row's
                // earlier text in place.
                bindModifiers(viewHolder.itemView);
            } catch (Exception e) {}
        }
    }

    /**
     * An item-only section without a header, holding the single top row. isGame picks the
     * two-sided or the single-team header binding.
     */
    private class HeaderAdapter extends io.github.luizgrp.sectionedrecyclerviewadapter.Section {

        private boolean isGame;

        public HeaderAdapter(boolean isGame) {
            super(io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters.builder().itemResourceId(R.layout.league_game_new_header).build());
            this.isGame = isGame;
        }

        @Override
        public int getContentItemsTotal() {
            // There is always exactly one header row, whatever the data.
            return 1;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view) {
            // The wrapper height is the screen width in dp divided by this constant, minus 40 and
            // then 46. For a 360 dp wide screen: 360 / 1.40288 is about 256.6, minus 86 gives
            // 170.6, which rounds to 171 dp.
            double headerHeightD = DimensionUtils.getScreenWidthDp() / 1.4028776978417266 - 40 - 46;
            LinearLayout.LayoutParams headerWrapperParams = (LinearLayout.LayoutParams) view.findViewById(R.id.headerWrapperLayout).getLayoutParams();
            // Math.toIntExact would throw only if the rounded long fell outside the int range.
            headerWrapperParams.height = DimensionUtils.dpToPx(Math.toIntExact(Math.round(headerHeightD)));
            view.findViewById(R.id.headerWrapperLayout).setLayoutParams(headerWrapperParams);
            // The sponsor is set up once, when the holder is created, not on each bind.
            setupSponsor(view);
            // The live area in the shared header layout is always shown on this screen.
            view.findViewById(R.id.liveLayout).setVisibility(View.VISIBLE);
            return new HeaderHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            try {
                // JSON errors during header binding are ignored, leaving whatever was already set.
                if (isGame)
                    bindGameHeader(viewHolder.itemView);
                else
                    bindTeamHeader(viewHolder.itemView);
            } catch (JSONException e) {}
        }
    }

    /**
     * Opens a bottom sheet where the user sets a rating (4 to 8) and a bonus for one player, or
     * marks the player as having no vote. The sheet opens only outside a simulation and only for a
     * player who is not playing, has not played and whose match is not finished. The opt defaults
     * are true, so a missing flag also blocks the sheet.
     */
    private void showPlayerSheet(final JSONObject player) throws Exception {
        // Only players still to play can get a user rating, and only outside the simulation
        if (simulated || player == null || player.optBoolean("is_playing", true) || player.optBoolean("has_played", true) || player.optBoolean("match_finished", true))
            return;
        // The player name is the key into userRatings, the same key the row binding uses to find
        // the stored rating.
        final String playerName = player.getString("player");
        final BottomSheetLayout bottomSheetLayout = findViewById(R.id.bottomsheet);
        final View sheetView = LayoutInflater.from(this).inflate(R.layout.league_simulated_live_player, bottomSheetLayout, false);
        TextView playerNameLabel = sheetView.findViewById(R.id.playerNameLabel);
        final Switch playerRatingSwitch = sheetView.findViewById(R.id.playerRatingSwitch);
        final TextView userRatingLabel = sheetView.findViewById(R.id.userRatingLabel);
        final TextView userBonusLabel = sheetView.findViewById(R.id.userBonusLabel);
        final View userRatingLayout = sheetView.findViewById(R.id.userRatingLayout);
        final View userBonusLayout = sheetView.findViewById(R.id.userBonusLayout);
        final ImageButton userRatingPlusButton = sheetView.findViewById(R.id.userRatingPlusButton);
        final ImageButton userRatingMinusButton = sheetView.findViewById(R.id.userRatingMinusButton);
        ImageButton userBonusPlusButton = sheetView.findViewById(R.id.userBonusPlusButton);
        ImageButton userBonusMinusButton = sheetView.findViewById(R.id.userBonusMinusButton);
        Button userRatingApplyButton = sheetView.findViewById(R.id.userRatingApplyButton);
        playerNameLabel.setText(playerName.toUpperCase());

        // Initial state: a stored empty list means no vote, so the switch is off, defaults show
        // and the controls are dimmed. A stored pair is shown as saved. No entry means the switch
        // is on with 6 and 0.
        if (userRatings.containsKey(playerName)) {
            List<Float> userRating = userRatings.get(playerName);
            if (userRating == null || userRating.isEmpty()) {
                // setChecked runs before the change listener is attached, so the dimming is
                // applied by hand here.
                playerRatingSwitch.setChecked(false);
                userRatingLabel.setText("6");
                userBonusLabel.setText("0");
                userRatingLayout.setAlpha(0.5f);
                userBonusLayout.setAlpha(0.5f);
            }
            else {
                float ratingLabelValue = userRating.get(0);
                // The rating renders like the row labels: whole numbers without decimals and a dot
                // as the separator, for example 7.0 as "7".
                userRatingLabel.setText(Math.round(ratingLabelValue) == ratingLabelValue ? String.format("%d", Math.round(ratingLabelValue)) : String.format("%.1f", ratingLabelValue).replace(",", "."));
                float bonusLabelValue = userRating.get(1);
                userBonusLabel.setText(formatSigned(bonusLabelValue));
                userBonusLabel.setTextColor(ContextCompat.getColor(this, bonusLabelValue == 0 ? R.color.colorPrimary : bonusLabelValue > 0 ? R.color.emeraldgreen : R.color.red));
            }
        }
        else {
            // A player without an entry starts with the switch on, so the default 6 and 0 can be
            // adjusted right away.
            playerRatingSwitch.setChecked(true);
            userRatingLabel.setText("6");
            userBonusLabel.setText("0");
        }

        // The switch only changes opacity; the label values stay as they are, so they reappear if
        // the switch is turned back on.
        playerRatingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                userRatingLayout.setAlpha(isChecked ? 1f : 0.5f);
                userBonusLayout.setAlpha(isChecked ? 1f : 0.5f);
            }
        });
        userRatingPlusButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Each step button does nothing while the switch is off, so a no-vote choice
                // cannot be edited by mistake.
                if (!playerRatingSwitch.isChecked())
                    return;
                // Ratings move in 0.5 steps within 4 to 8; see updateRating.
                updateRating(userRatingLabel, 0.5f, userRatingPlusButton, userRatingMinusButton);
            }
        });
        userRatingMinusButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (!playerRatingSwitch.isChecked())
                    return;
                updateRating(userRatingLabel, -0.5f, userRatingPlusButton, userRatingMinusButton);
            }
        });
        userBonusPlusButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (!playerRatingSwitch.isChecked())
                    return;
                // Bonuses move in 0.5 steps with no bounds; see updateBonus.
                updateBonus(userBonusLabel, 0.5f);
            }
        });
        userBonusMinusButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (!playerRatingSwitch.isChecked())
                    return;
                updateBonus(userBonusLabel, -0.5f);
            }
        });
        // Applying stores the sheet state in userRatings, redraws the player sections and closes
        // the sheet.
        userRatingApplyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty rating or bonus label closes the sheet without changing the stored
                // entry.
                if (userRatingLabel.getText() == null || userRatingLabel.getText().toString().isEmpty()) {
                    bottomSheetLayout.dismissSheet();
                    return;
                }
                if (userBonusLabel.getText() == null || userBonusLabel.getText().toString().isEmpty()) {
                    bottomSheetLayout.dismissSheet();
                    return;
                }
                // With the switch on, the labels are read back as [rating, bonus]. A parse failure
                // removes the entry, so the row falls back to the default 6. With the switch off,
                // an empty list records the no-vote choice.
                if (playerRatingSwitch.isChecked()) {
                    try {
                        float ratingLabelValue = Float.parseFloat(userRatingLabel.getText().toString());
                        float bonusLabelValue = Float.parseFloat(userBonusLabel.getText().toString());
                        userRatings.put(playerName, Arrays.asList(ratingLabelValue, bonusLabelValue));
                    } catch (Exception e) {
                        userRatings.remove(playerName);
                    }
                }
                else
                    userRatings.put(playerName, Collections.emptyList());
                // Only the two player sections are redrawn. They exist here because the sheet is
                // reachable only from player rows, which onCreate adds together with these keys.
                sectionAdapter.getAdapterForSection("TITOLARI").notifyAllItemsChanged();
                sectionAdapter.getAdapterForSection("PANCHINA").notifyAllItemsChanged();
                bottomSheetLayout.dismissSheet();
            }
        });
        // The sheet peeks at 380 dp before being dragged further.
        bottomSheetLayout.setPeekSheetTranslation(DimensionUtils.dpToPx(380));
        bottomSheetLayout.showWithSheetView(sheetView);
    }

    /**
     * Asks the server for a simulated result and, on success, switches the screen to it. The
     * request carries the league id, live type, target, competition id and the current
     * userRatings, so user ratings set before pressing simulate shape the result. A blocking
     * progress dialog stays up until a callback dismisses it.
     */
    private void requestSimulation() throws Exception {
        final Dialog progressDialog = ProgressDialogs.show(this, "SIMULAZIONE LIVE", "Caricamento in corso...", true, false);
        ApiClient.simulateLive(league.getLong("id"), liveType, targetId, competitionId, userRatings, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                // Every callback stops first if the activity is already destroyed, so no dialog,
                // toast or view work touches a dead activity.
                if (isDestroyed())
                    return;
                if (progressDialog != null)
                    progressDialog.dismiss();
                try {
                    // The server's error_message is shown when the JSON body has one; a missing
                    // body or key falls back to a generic error.
                    toast.ToastUtils.error(LeagueSimulatedLiveActivity.this, response.getString("error_message"), Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    toast.ToastUtils.error(LeagueSimulatedLiveActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (isDestroyed())
                    return;
                if (progressDialog != null)
                    progressDialog.dismiss();
                // A non-JSON failure body always gets the generic error text.
                toast.ToastUtils.error(LeagueSimulatedLiveActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (isDestroyed())
                    return;
                if (progressDialog != null)
                    progressDialog.dismiss();
                try {
                    simulatedLive = response.getJSONObject("live");
                    // For "game" the response holds both sides; for "team" the live object itself
                    // serves as the home side and there is no away side.
                    if (liveType.equalsIgnoreCase("game")) {
                        simulatedHomeLive = simulatedLive.getJSONObject("home_live");
                        simulatedAwayLive = simulatedLive.getJSONObject("away_live");
                    }
                    else {
                        simulatedHomeLive = simulatedLive;
                        simulatedAwayLive = null;
                    }
                    // The flag is set only after the simulated objects are assigned, so the
                    // accessors never return a half-filled simulated set. A parse error above
                    // leaves simulated false.
                    simulated = true;
                    Button simulateLiveButton = findViewById(R.id.simulateLiveButton);
                    // The same button now cancels the simulation; onCreate's click handler checks
                    // simulated before anything else.
                    simulateLiveButton.setText("Annulla Simulazione");
                    simulateLiveButton.setBackgroundResource(R.drawable.dark_gray_button_background);
                    simulateLiveButton.setTextColor(Color.WHITE);
                    // A full data-set refresh is needed because the modifiers section grows from 0
                    // to 1 row and every header and player row changes source.
                    sectionAdapter.notifyDataSetChanged();
                } catch (Exception e) {}
            }
        });
    }

    /**
     * Sizes and fills the sponsor image in the header from a remote JSON setting. It is hidden
     * whenever the setting is missing, disabled or fails to parse. Width is 37.95% of the screen
     * width in dp, and height is width divided by 2.3125. For 360 dp: 136.6 rounds to 137 dp wide,
     * and 59.1 rounds to 59 dp high.
     */
    private void setupSponsor(View headerSection) {
        final RoundedImageView sponsorImage = headerSection.findViewById(R.id.sponsorImage);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) sponsorImage.getLayoutParams();
        double layoutWidth = DimensionUtils.getScreenWidthDp() * 0.3795;
        double layoutRatio = 2.3125;
        layoutParams.width = DimensionUtils.dpToPx(Math.toIntExact(Math.round(layoutWidth)));
        layoutParams.height = DimensionUtils.dpToPx(Math.toIntExact(Math.round(layoutWidth / layoutRatio)));
        sponsorImage.setLayoutParams(layoutParams);
        try {
            // The setting is a JSON string read through AnalyticsHelper; an empty or null value
            // hides the image.
            String advHeaderJson = AnalyticsHelper.getString("adv_header_stadium");
            if (advHeaderJson == null || advHeaderJson.isEmpty()) {
                sponsorImage.setVisibility(View.INVISIBLE);
                return;
            }
            JSONObject advHeaderObj = new JSONObject(advHeaderJson);
            // A league-specific entry overrides the default one
            String advKey = String.format("league_%d", league.optInt("id"));
            // If the setting has a "league_<id>" entry for this league, that object is used;
            // otherwise the top-level object is the default configuration.
            JSONObject currentObj = advHeaderObj.isNull(advKey) ? advHeaderObj : advHeaderObj.getJSONObject(advKey);
            // "enabled" defaults to false, so a configuration without it hides the sponsor.
            if (!currentObj.optBoolean("enabled", false)) {
                sponsorImage.setVisibility(View.INVISIBLE);
                return;
            }
            // Corner radius and border width are given in dp and default to 0 when absent.
            sponsorImage.setCornerRadius(DimensionUtils.dpToPx(currentObj.optInt("corner_radius")));
            sponsorImage.setBorderWidth((float) DimensionUtils.dpToPx(currentObj.optInt("border_width")));
            String advBorderColorHex = currentObj.optString("border_color", "");
            // Colours are applied only when exactly six characters long. Anything else gives a
            // transparent border or no background.
            if (advBorderColorHex.length() == 6)
                sponsorImage.setBorderColor(Color.parseColor("#" + advBorderColorHex));
            else
                sponsorImage.setBorderColor(Color.TRANSPARENT);
            String advBackgroundHex = currentObj.optString("background", "");
            if (advBackgroundHex.length() == 6)
                sponsorImage.setBackgroundColor(Color.parseColor("#" + advBackgroundHex));
            else
                sponsorImage.setBackground(null);
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(currentObj.optString("image"), sponsorImage, IMAGE_OPTIONS);
            // The image is clickable only when the configuration has a "url".
            if (!currentObj.isNull("url")) {
                sponsorImage.setClickable(true);
                final JSONObject finalAdvObj = currentObj;
                sponsorImage.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // "external" defaults to true, which opens the URL with ACTION_VIEW. false
                        // opens it inside the app through FantanewsSingleActivity with "url" and
                        // "title" extras.
                        if (finalAdvObj.optBoolean("external", true)) {
                            try {
                                // If no app can handle the view intent, the failure is ignored;
                                // the click is still logged below.
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(finalAdvObj.optString("url"))));
                            } catch (Exception e) {}
                        } else {
                            Intent browserIntent = new Intent(LeagueSimulatedLiveActivity.this, FantanewsSingleActivity.class);
                            browserIntent.putExtra("url", finalAdvObj.optString("url"));
                            browserIntent.putExtra("title", "Adv");
                            startActivity(browserIntent);
                        }
                        // Each click is logged with the campaign name, or an empty string, and
                        // this activity's simple class name.
                        AnalyticsHelper.logEventWithParams("AdvHeaderLeagueGameClick", "campaign", finalAdvObj.optString("campaign", ""), "screen", LeagueSimulatedLiveActivity.this.getClass().getSimpleName());
                    }
                });
            }
            sponsorImage.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            // Any exception, such as malformed JSON, hides the sponsor rather than leaving it half
            // configured.
            sponsorImage.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows the guide web page in a bottom sheet, peeking at 500 dp. The WebView is stopped and
     * destroyed both from the close button and when the sheet is dismissed.
     */
    private void showGuide() {
        final BottomSheetLayout bottomSheetLayout = (BottomSheetLayout) findViewById(R.id.bottomsheet);
        final View sheetView = LayoutInflater.from(this).inflate(R.layout.bottom_sheet_webview, bottomSheetLayout, false);
        bottomSheetLayout.setPeekSheetTranslation(DimensionUtils.dpToPx(500));
        final WebView webView = (WebView) sheetView.findViewById(R.id.webView);
        // The dismiss listener removes itself first, so it runs once for this sheet and listeners
        // do not pile up each time the guide is opened.
        bottomSheetLayout.addOnSheetDismissedListener(new OnSheetDismissedListener() {
            @Override
            public void onDismissed(BottomSheetLayout layout) {
                layout.removeOnSheetDismissedListener(this);
                try {
                    webView.stopLoading();
                    webView.setWebChromeClient(null);
                    webView.setWebViewClient(null);
                    webView.destroy();
                } catch (Exception e) {}
            }
        });
        // The sheet is shown before the WebView is configured and loaded; the page loads while the
        // sheet is already visible.
        bottomSheetLayout.showWithSheetView(sheetView);
        webView.setWebChromeClient(new WebChromeClient() {});
        // JavaScript and DOM storage are enabled and media may autoplay without a user gesture, as
        // the guide page's own scripts need.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (isDestroyed())
                    return;
                toast.ToastUtils.error(LeagueSimulatedLiveActivity.this, "Errore durante il caricamento", Toast.LENGTH_SHORT).show();
            }
        });
        TextView guideTitle = sheetView.findViewById(R.id.guideTitle);
        guideTitle.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        guideTitle.setText("Guida");
        ImageButton closeButton = sheetView.findViewById(R.id.closeGuide);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The WebView is torn down before dismissing; the dismiss listener then repeats
                // the teardown inside its own try block.
                try {
                    webView.stopLoading();
                    webView.setWebChromeClient(null);
                    webView.setWebViewClient(null);
                    webView.destroy();
                } catch (Exception e) {}
                bottomSheetLayout.dismissSheet();
            }
        });
        String url = "https://www.league-guides.example/guide-leghe-fantacalcio/simulazione-live/";
        webView.loadUrl(url);
    }

    /**
     * Shows the static live legend layout in the shared bottom sheet, peeking at 260 dp.
     */
    private void showLegend() {
        final BottomSheetLayout bottomSheetLayout = (BottomSheetLayout) findViewById(R.id.bottomsheet);
        final View sheetView = LayoutInflater.from(this).inflate(R.layout.league_live_legend, bottomSheetLayout, false);
        bottomSheetLayout.setPeekSheetTranslation(DimensionUtils.dpToPx(260));
        bottomSheetLayout.showWithSheetView(sheetView);
    }

    /**
     * Shown when the simulate button is pressed without a paid pack, an unlocked feature or a
     * granted reward. The primary button opens the in-app purchase, and the secondary one plays a
     * rewarded video that unlocks the simulation for this instance.
     */
    private void showPremiumPrompt() {
        promo.PremiumPromptBuilder ppb = new promo.PremiumPromptBuilder("CALCOLA IL RISULTATO IN ANTICIPO");
        ppb.setSubtitle("VUOI SCOPRIRE SUBITO SE HAI VINTO?");
        ppb.setMessage("Grazie al Master Pack puoi calcolare tutti i risultati della tua lega in anticipo, senza dover aspettare la fine della giornata");
        ppb.setPrimaryButtonText("PROVA GRATIS IL MASTER PACK");
        ppb.setSeparatorText("OPPURE");
        ppb.setSecondaryButtonText("GUARDA UN VIDEO PUBBLICITARIO");
        new promo.PromoDialog(this, ppb, new promo.PromoDialog.PremiumPromptListener() {
            @Override
            public void onPrimaryClick() {
                try {
                    // Purchase-flow errors are swallowed; the prompt does not retry or report
                    // them.
                    MyApplication.openInAppPurchaseDirect(LeagueSimulatedLiveActivity.this, true);
                } catch (Exception e) {}
            }

            @Override
            public void onSecondaryClick() {
                try {
                    // The video is shown under the placement name "SimulatedLive".
                    RewardedAdManager.getInstance().showRewardedVideo(
                            LeagueSimulatedLiveActivity.this,
                            "SimulatedLive",
                            new RewardedAdManager.RewardCallback() {
                                @Override
                                public void onComplete() {
                                    if (isDestroyed()) {
                                        return;
                                    }
                                    try {
                                        // The flag is set before the request, so later presses of
                                        // the simulate button pass the gate in onCreate's click
                                        // handler without another video.
                                        rewardGranted = true;
                                        requestSimulation();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onError(int errorCode) {
                                    if (isDestroyed()) {
                                        return;
                                    }
                                    // Errors not caused by the user still unlock the simulation
                                    if (!RewardedAdManager.isNetworkError(errorCode)) {
                                        // A network error leaves rewardGranted false and sends no
                                        // request; the user can press simulate again to get the
                                        // prompt back.
                                        try {
                                            rewardGranted = true;
                                            requestSimulation();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                } catch (Exception e) {
                }
            }
        }).show();
    }

    /**
     * Puts a looping Lottie animation behind the header content of the given container. It reuses
     * the single stadiumAnimation view when it already sits in that same container. Any failure,
     * such as a missing asset, is swallowed and leaves the header without animation.
     */
    private void showStadiumAnimation(String animationName, FrameLayout animView) {
        try {
            if (stadiumAnimation != null) {
                // Returning here keeps a rebinding of the same header from restarting the
                // animation.
                if (stadiumAnimation.getParent() == animView)
                    return;
                stadiumAnimation.cancelAnimation();
                animView.removeView(stadiumAnimation);
                stadiumAnimation = null;
            }
            // The height uses the same screen-width divisor as the header wrapper, without the
            // subtractions. For 360 dp it gives about 256.6, rounded to 257 dp.
            int animViewHeight = DimensionUtils.dpToPx(Math.toIntExact(Math.round(DimensionUtils.getScreenWidthDp() / 1.4028776978417266)));
            stadiumAnimation = new LottieAnimationView(this);
            stadiumAnimation.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, animViewHeight));
            stadiumAnimation.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The asset name is built from animationName; for the header this gives
            // "animation_header_stadium.json".
            stadiumAnimation.setAnimation(String.format("animation_%s.json",  animationName));
            stadiumAnimation.setSpeed(1);
            // The animation loops forever at normal speed until cancelled when it is replaced.
            stadiumAnimation.setRepeatCount(LottieDrawable.INFINITE);
            // Index 0 puts the animation beneath the container's other children, so scores and
            // logos draw on top.
            animView.addView(stadiumAnimation, 0);
            stadiumAnimation.playAnimation();
        } catch (Exception e) {}
    }

    /**
     * Validates the inputs in order and finishes at the first one missing: current league, live
     * type, a non-zero target, liveData, homeLive, and awayLive for the "game" type. It then
     * builds the teams map, the sections and the simulate button handler.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_league_simulated_live);
        // The league comes from application state rather than the Intent; without it the screen
        // closes.
        league = MyApplication.currentLeague;
        if (league == null) {
            finish();
            return;
        }
        String type = getIntent().getStringExtra("type");
        if (type != null)
            liveType = type;
        if (liveType == null) {
            finish();
            return;
        }
        // getLongExtra returns the default 0 when the extra is missing, so 0 means keep the
        // earlier targetId; a targetId that is still null or 0 closes the screen.
        Long target = getIntent().getLongExtra("target", 0);
        if (target != 0)
            targetId = target;
        if (targetId == null || targetId == 0) {
            finish();
            return;
        }
        // Only the "team" type carries a competition id, and -1 marks it as absent. For "game" it
        // is cleared to null.
        if (liveType.equalsIgnoreCase("team")) {
            Long gameId = getIntent().getLongExtra("competition", -1);
            if (gameId != -1)
                competitionId = gameId;
        } else
            competitionId = null;
        // A missing or unparsable "liveData" extra leaves liveData null and closes the screen.
        String targetLiveData = getIntent().getStringExtra("liveData");
        if (targetLiveData != null)
            try {
                liveData = new JSONObject(targetLiveData);
            } catch (Exception e) {
                liveData = null;
            }
        if (liveData == null) {
            finish();
            return;
        }
        // homeLive is required for both types; a parse failure sets it to null, which closes the
        // screen.
        String homeLiveData = getIntent().getStringExtra("homeLive");
        if (homeLiveData != null) {
            try {
                homeLive = new JSONObject(homeLiveData);
            } catch (Exception e) {
                homeLive = null;
            }
        }
        if (homeLive == null) {
            finish();
            return;
        }
        // awayLive is required and parsed only for "game"; for other types it is cleared to null.
        if (liveType.equalsIgnoreCase("game")) {
            String awayLiveData = getIntent().getStringExtra("awayLive");
            if (awayLiveData != null) {
                try {
                    awayLive = new JSONObject(awayLiveData);
                } catch (Exception e) {
                    awayLive = null;
                }
            }
            if (awayLive == null) {
                finish();
                return;
            }
        } else
            awayLive = null;
        // Teams are keyed by "id". A JSON error stops the loop silently, leaving a partial or
        // empty map, so headers may then stop after the scores.
        teams = new HashMap<>();
        try {
            JSONArray competitionTeams = league.getJSONArray("teams");
            for (int i = 0; i < competitionTeams.length(); ++i){
                final JSONObject competitionTeam = competitionTeams.getJSONObject(i);
                teams.put(competitionTeam.getLong("id"), competitionTeam);
            }
        } catch (JSONException e) {}
        RecyclerView playersList = findViewById(R.id.playersList);
        // With no item animator, notify calls redraw rows in place without change animations.
        playersList.setItemAnimator(null);
        sectionAdapter = new io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter();
        // The header section is always added, whatever the lineups hold.
        sectionAdapter.addSection("HEADER", new HeaderAdapter(liveType.equalsIgnoreCase("game")));
        // At this point simulated is still false for a new instance, so the current* accessors
        // return the real data.
        int homeLineupCount = 0, awayLineupCount = 0;
        try {
            if (currentHomeLive() != null && !currentHomeLive().isNull("lineup"))
                homeLineupCount = currentHomeLive().getJSONObject("lineup").getJSONArray("players").length();
            if (liveType.equalsIgnoreCase("game") && currentAwayLive() != null && !currentAwayLive().isNull("lineup"))
                awayLineupCount = currentAwayLive().getJSONObject("lineup").getJSONArray("players").length();
        } catch (Exception e) {}
        // The player and modifier sections are added only when at least one lineup has players.
        // showPlayerSheet relies on TITOLARI and PANCHINA existing, which holds because the sheet
        // opens only from their rows.
        if (Math.max(homeLineupCount, awayLineupCount) > 0) {
            sectionAdapter.addSection("TITOLARI", new PlayersAdapter(true));
            sectionAdapter.addSection("PANCHINA", new PlayersAdapter(false));
            sectionAdapter.addSection("MODIFICATORI", new ModsAdapter());
        }
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        playersList.setLayoutManager(layoutManager);
        playersList.setAdapter(sectionAdapter);
        // One button toggles between requesting a simulation and cancelling it.
        final Button simulateLiveButton = findViewById(R.id.simulateLiveButton);
        simulateLiveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Cancelling only flips the flag back and restores the button. The simulated
                // objects stay in their static fields until the next successful request replaces
                // them.
                if (simulated) {
                    simulated = false;
                    simulateLiveButton.setText("Simula Risultato");
                    simulateLiveButton.setBackgroundResource(R.drawable.green_button_background);
                    simulateLiveButton.setTextColor(ContextCompat.getColor(LeagueSimulatedLiveActivity.this, R.color.darkfmblue));
                    sectionAdapter.notifyDataSetChanged();
                    return;
                }
                // The premium prompt appears unless a reward was granted in this instance, the
                // user owns any paid pack, or the "SimulatedLive" feature is unlocked.
                if(!rewardGranted && !MyApplication.hasAnyPaidPack() && !FeatureAccess.getInstance().isUnlocked("SimulatedLive")){
                    showPremiumPrompt();
                    return;
                }
                try {
                    requestSimulation();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Interstitial failures are ignored so they cannot stop the screen from opening.
        try{
            ((MyApplication) getApplication()).maybeShowInterstitial(this);
        } catch(Exception er) {}
        AnalyticsHelper.logEvent("LeagueSimulatedLive");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu provides the help and info actions handled below.
        getMenuInflater().inflate(R.menu.league_simulated_live, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home button goes back, help opens the web guide and info opens the legend;
        // other items go to the superclass.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        if (id == R.id.action_help) {
            showGuide();
            return true;
        }
        if (id == R.id.action_info) {
            showLegend();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A plain holder for the modifiers row; ModsAdapter binds it through bindModifiers.
     */
    private class ModsHolder extends RecyclerView.ViewHolder {

        public ModsHolder(View itemView) {
            super(itemView);
        }
    }
}
