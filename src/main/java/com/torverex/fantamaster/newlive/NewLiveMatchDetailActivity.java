/*
 * Shows the live detail of one football match, chosen from a horizontal strip of matches that the
 * launching Intent passes in as JSON strings together with player roles and marks. onCreate parses
 * those extras, finds the selected match, derives its events and odds, and wires two
 * RecyclerViews: the strip through MatchSelectorAdapter and the detail list through DetailAdapter.
 * Votes and commentaries are built on the first onResume, and commentaries arrive asynchronously
 * through ApiClient. The detail list starts with network, match and tab header rows, plus a
 * sponsored poll row while a question or result is present, and then the rows of the current
 * section. Picking another match or tab, voting in the poll or closing its result installs a new
 * DetailAdapter, so every row is bound again from the activity's shared fields.
 */
package com.torverex.fantamaster.newlive;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amazon.admob_adapter.APSAdMobCustomBannerEvent;
import com.amazon.admob_adapter.APSAdMobCustomEvent;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.amazon.device.ads.DTBAdUtil;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.ads.MaxAdView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;
import com.makeramen.roundedimageview.RoundedImageView;
import com.torverex.fantamaster.AnalyticsHelper;
import com.torverex.fantamaster.ApiClient;
import com.torverex.fantamaster.AssistsActivity;
import com.torverex.fantamaster.DimensionUtils;
import com.torverex.fantamaster.LoginNewActivity;
import com.torverex.fantamaster.MyApplication;
import com.torverex.fantamaster.MyBaseActivity;
import com.torverex.fantamaster.MyTabLayout;
import com.torverex.fantamaster.ProgressDialogs;
import com.torverex.fantamaster.R;
import com.torverex.fantamaster.SessionManager;
import com.torverex.fantamaster.newstats.NewStatsDetailActivity;
import com.torverex.fantamaster.utils.oddschart.OddsBarLineChartView;

import cz.msebera.android.httpclient.Header;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import toast.ToastUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewLiveMatchDetailActivity extends MyBaseActivity {

    /**
     * Selects which list fills the detail rows below the headers; switchSection sets it from the
     * tab row, and getItemCount, getItemViewType and the empty-row texts all branch on it.
     */
    private enum MatchSection {
        events,
        votes,
        commentaries,
        odds
    }

    /**
     * State of the sponsored poll row as derived by resolveOddsState: result takes precedence over
     * question, and none means the row is not shown at all.
     */
    private enum OddsState {
        question,
        result,
        none
    }

    /**
     * Every match from the "games" extra, in Intent order; its indices are the strip positions and
     * the range of selectedIndex.
     */
    private List<JSONObject> games = null;
    /**
     * The match on screen; it starts as the parsed "game" extra and is later replaced by an
     * element of games, which is what the commentaries callback compares by reference.
     */
    private JSONObject game = null;
    /**
     * Events of game without the F and ST types, newest first, rebuilt by loadEvents whenever the
     * match changes.
     */
    private List<JSONObject> events = null;
    /**
     * Commentary items of game, with empty JSONObjects inserted as ad placeholders; only the
     * loadCommentaries callback fills it.
     */
    private List<JSONObject> commentaries = null;
    /**
     * Rows of the votes section, each holding "home" and "away" objects or JSONObject.NULL, plus
     * one key-less object between starters and bench.
     */
    private List<JSONObject> votes = null;
    /**
     * Bookmaker objects taken from the first entry of odds_info.odds of the current game.
     */
    private List<JSONObject> odds = null;
    /**
     * Poll question of the current game; its "id" and "options" drive postPrediction and
     * OddsQuestionHolder.
     */
    private JSONObject question = null;
    /**
     * Poll result returned by savePrediction; while it is non-empty the poll row shows the chart
     * instead of the question.
     */
    private JSONObject result = null;
    /**
     * Maps player names to mark strings from the "marks" extra; buildLineupRows reads it with
     * optString, so a player without a mark gets "".
     */
    private JSONObject marks = null;
    /**
     * Maps player names to role strings from the "roles" extra; used for badges, border colours
     * and to decide whether openPlayerStats proceeds.
     */
    private JSONObject roles = null;
    /**
     * Index in games of the match on screen; it stays 0 when no entry of games has the same home
     * and away names as game.
     */
    private int selectedIndex = 0;
    /**
     * Makes onResume run its setup only once per activity instance; cleared in onResume's finally
     * block.
     */
    private boolean firstResume = true;
    /**
     * Starts on events, the section whose tab TabsHolder.bind selects on first display.
     */
    private MatchSection section = MatchSection.events;

    /**
     * The vertical detail list, kept so refreshDetailAdapter can install a fresh adapter on it.
     */
    private RecyclerView matchList = null;
    private MatchSelectorAdapter matchSelectorAdapter = null;
    /**
     * Replaced on every refresh, so holders must never cache it.
     */
    private DetailAdapter detailAdapter = null;

    /**
     * Width and height sent with the APS bid for the AppLovin rectangle; 300 by 250 is the same
     * size as AdSize.MEDIUM_RECTANGLE used on the AdMob path.
     */
    private int adWidth = 300;
    private int adHeight = 250;
    /**
     * A single AdMob view for the whole activity: created by the first AdHolder.bind, moved
     * between ad rows afterwards and destroyed in onDestroy.
     */
    private AdView bannerAdView;
    /**
     * A single AppLovin MAX view used instead of bannerAdView while
     * MyApplication.isApplovinBoxEnabled() is true, with the same sharing and lifetime rules.
     */
    private MaxAdView applovinAdView;

    /**
     * Universal Image Loader options for bookmaker logos; memory and disk caching avoid fetching a
     * logo again each time an odds row is rebound.
     */
    private final DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
        .cacheInMemory(true)
        .cacheOnDisk(true)
        .build();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The steps below depend on their order: the lists exist before readIntentExtras adds to
        // games, findSelectedIndex needs both games and game, and loadOdds and loadEvents run
        // before setupLists so the first DetailAdapter already counts the poll row and the events.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_live_match_detail);
        setTitle("");
        // Creates the lists up front so no later step has to null-check them; readIntentExtras
        // appends to games directly.
        if (games == null) games = new ArrayList<>();
        if (events == null) events = new ArrayList<>();
        if (commentaries == null) commentaries = new ArrayList<>();
        if (votes == null) votes = new ArrayList<>();
        if (odds == null) odds = new ArrayList<>();
        // One catch wraps all extras, so a malformed string stops parsing of every extra after it.
        readIntentExtras(getIntent());
        findSelectedIndex();
        updateTitle();
        // loadOdds also sets question, which decides whether the poll row is counted by the
        // adapter created in setupLists.
        loadOdds();
        loadEvents();
        setupLists();
        // Each ad helper call sits in its own try so a failure in one cannot abort onCreate or
        // skip the analytics event.
        try { ((MyApplication)getApplication()).maybeShowInterstitial(this); } catch (Exception e) { }
        try { ((MyApplication)getApplication()).loadThumbnailAd(this); } catch (Exception e) { }
        AnalyticsHelper.noop();
        AnalyticsHelper.logEvent("LiveGame");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.live_match_new, menu);
        // Assumes the first item of the menu resource has an icon; mutate gives that drawable its
        // own state so the white SRC_IN tint does not spread to other users of the same resource.
        Drawable d = menu.getItem(0).getIcon();
        d.mutate();
        d.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Assists opens AssistsActivity, share builds the text in shareMatch, and the home arrow
        // goes through onBackPressed so it also reports RESULT_CANCELED.
        int id = item.getItemId();
        if (id == R.id.action_league_assists) {
            startActivity(new Intent(NewLiveMatchDetailActivity.this, AssistsActivity.class));
            return true;
        } else if (id == R.id.action_share) {
            shareMatch();
            return true;
        } else if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Both ad views are created lazily in AdHolder.bind and at most one path runs, so either
        // may still be null here.
        if (bannerAdView != null)
            bannerAdView.destroy();
        if (applovinAdView != null)
            applovinAdView.destroy();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Returning early still runs the finally, so from the second resume onward nothing
            // below is repeated, which keeps a return from another activity from reloading
            // commentaries or rebuilding votes.
            if (!firstResume) return;
            scrollToSelected();
            loadCommentaries();
            // votes is filled after the first DetailAdapter exists; its rows appear once the votes
            // tab is chosen, because switchSection installs a new adapter that counts them.
            buildVotes();
        } catch (Exception e) {
        } finally {
            firstResume = false;
        }
    }

    @Override
    public void onBackPressed() {
        // The caller always receives RESULT_CANCELED, whatever happened on this screen.
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Extras arrive as JSON strings parsed in the order roles, game, marks, games; a parse error
     * ends the method, so later extras are left unset and games may be partly filled.
     */
    private void readIntentExtras(Intent intent) {
        try {
            String rolesString = intent.getStringExtra("roles");
            if (rolesString != null) {
                roles = new JSONObject(rolesString);
            }
            String gameString = intent.getStringExtra("game");
            if (gameString != null) {
                game = new JSONObject(gameString);
            }
            String marksString = intent.getStringExtra("marks");
            if (marksString != null) {
                marks = new JSONObject(marksString);
            }
            List<String> jsonGames = intent.getStringArrayListExtra("games");
            if (jsonGames != null) {
                for (String g : jsonGames) {
                    JSONObject oGame = new JSONObject(g);
                    games.add(oGame);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Finds game within games by comparing home and away names without case, taking the first hit.
     * Example: game "Alpha"-"Bravo" against games ["Delta"-"Echo", "ALPHA"-"BRAVO"] gives 1.
     */
    private void findSelectedIndex() {
        try {
            if (games == null || games.isEmpty()) return;
            // Without a parsed game there is nothing to match, and selectedIndex keeps its default
            // 0.
            if (game == null || game.length() == 0) return;
            String sHomeName = game.optString("home_name", "");
            String sAwayName = game.optString("away_name", "");
            for (int i = 0; i < games.size(); i++) {
                JSONObject oGame = games.get(i);
                if (oGame == null || oGame.length() == 0) continue;
                String sHome = oGame.optString("home_name", "");
                String sAway = oGame.optString("away_name", "");
                if (sHomeName.equalsIgnoreCase(sHome) && sAwayName.equalsIgnoreCase(sAway)) {
                    selectedIndex = i;
                    return;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Must run after setupLists, because it reads the strip's layout manager that setupLists
     * installs.
     */
    private void scrollToSelected() {
        try {
            // Indices 0 to 3 leave the strip at its initial position; only later ones are scrolled
            // to.
            if (selectedIndex <= 3) return;
            RecyclerView matchesList = findViewById(R.id.matchesList);
            RecyclerView.LayoutManager layoutManager = matchesList.getLayoutManager();
            layoutManager.scrollToPosition(selectedIndex);
        } catch (Exception e) {
        }
    }

    /**
     * Builds the title from the first three letters of each team, uppercased. Example: "Alpha" and
     * "Bravo" give "ALP - BRA".
     */
    private void updateTitle() {
        String sTitle = "";
        try {
            if (game == null || game.length() == 0) {
                return;
            }
            String sHome = game.optString("home_name", "");
            String sAway = game.optString("away_name", "");
            if (sHome.isEmpty() || sAway.isEmpty()) return;
            // A name shorter than three characters makes substring throw; the catch then leaves
            // sTitle empty.
            sTitle = String.format(Locale.getDefault(), "%s - %s", sHome.substring(0, 3).toUpperCase(), sAway.substring(0, 3).toUpperCase());
        } catch (Exception e) {
        } finally {
            // In finally so the title is always reset, to "" when game or a name is missing, which
            // clears any title of a previously shown match.
            setTitle(sTitle);
        }
    }

    /**
     * Strip and detail list each get a LinearLayoutManager, horizontal for the strip and vertical
     * for the detail list, and an adapter that reads the activity fields directly instead of
     * holding copies.
     */
    private void setupLists() {
        try {
            // Horizontal, not reversed: strip position i shows games.get(i).
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(NewLiveMatchDetailActivity.this, LinearLayoutManager.HORIZONTAL, false);
            RecyclerView matchesList = findViewById(R.id.matchesList);
            matchesList.setHasFixedSize(true);
            matchesList.setVerticalScrollBarEnabled(false);
            matchesList.setHorizontalScrollBarEnabled(false);
            matchesList.setLayoutManager(layoutManager);
            matchesList.setScrollbarFadingEnabled(true);
            matchesList.setVisibility(View.VISIBLE);
            matchSelectorAdapter = new MatchSelectorAdapter();
            matchesList.setAdapter(matchSelectorAdapter);

            matchList = findViewById(R.id.matchList);
            matchList.setHasFixedSize(true);
            matchList.setVerticalScrollBarEnabled(false);
            matchList.setLayoutManager(new LinearLayoutManager(NewLiveMatchDetailActivity.this));
            matchList.setScrollbarFadingEnabled(true);
            matchList.setVisibility(View.VISIBLE);
            detailAdapter = new DetailAdapter();
            matchList.setAdapter(detailAdapter);
        } catch (Exception e) {
        }
    }

    /**
     * True only when game has a non-empty "events" array; a value that is not an array makes
     * getJSONArray throw and the result stays false. Unlike the events field, this counts F and ST
     * events too.
     */
    private boolean hasEvents() {
        boolean hasEvents = false;
        try {
            // isNull is true for both a missing key and an explicit JSON null.
            if (game == null || game.length() == 0 || game.isNull("events")) return false;
            JSONArray events = game.getJSONArray("events");
            if (events == null || events.length() == 0) return false;
            hasEvents = true;
            return hasEvents;
        } catch (Exception e) {
        }
        return hasEvents;
    }

    /**
     * Rebuilds events from game.events, skipping types F and ST without case and inserting each
     * kept event at the front. Example: raw [G, YC, F] gives [YC, G], newest first.
     */
    private void loadEvents() {
        try {
            // Reset before any early return, so a match without events shows an empty list instead
            // of the previous match's events.
            events = new ArrayList<>();
            if (game == null || game.length() == 0 || game.isNull("events")) return;
            JSONArray events = game.getJSONArray("events");
            if (events == null || events.length() == 0) return;
            for (int i = 0; i < events.length(); i++) {
                JSONObject event = events.getJSONObject(i);
                if (event == null || event.length() == 0) continue;
                String sType = event.optString("type", "");
                // Any other type, including an empty or missing one, is kept.
                if (!sType.equalsIgnoreCase("F") && !sType.equalsIgnoreCase("ST")) {
                    // The local JSONArray shadows the field, hence the explicit this.
                    this.events.add(0, event);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Builds the votes rows: starters from home_lineups and away_lineups are all kept, while bench
     * players are kept only when they came on. A missing lineup or bench key makes getJSONArray
     * throw, the error is logged and votes stays empty, which the adapter shows as one
     * empty-message row.
     */
    private void buildVotes() {
        try {
            votes = new ArrayList<>();
            if (game == null || game.length() == 0) return;

            // true marks starters: every player gets a row and substitutions match only where the
            // player went out.
            JSONArray jHome = game.getJSONArray("home_lineups");
            jHome = buildLineupRows(jHome, true, "H");

            JSONArray jAway = game.getJSONArray("away_lineups");
            jAway = buildLineupRows(jAway, true, "A");

            JSONArray jHomeBench = game.getJSONArray("home_bench");
            jHomeBench = buildLineupRows(jHomeBench, false, "H");

            JSONArray jAwayBench = game.getJSONArray("away_bench");
            jAwayBench = buildLineupRows(jAwayBench, false, "A");

            // Pads the shorter starter column with JSONObject.NULL so each row pairs index i of
            // both sides. Example: 11 home and 10 away starters append one NULL to away, giving 11
            // rows whose last away cell is hidden.
            if (jHome.length() > jAway.length()) {
                int length = jHome.length() - jAway.length();
                for (int i = 0; i < length; i++) {
                    jAway.put(JSONObject.NULL);
                }
            } else if (jAway.length() > jHome.length()) {
                int length = jAway.length() - jHome.length();
                for (int i = 0; i < length; i++) {
                    jHome.put(JSONObject.NULL);
                }
            }

            // Bench columns are padded separately, so bench rows start together after the
            // separator whatever the starter lengths were.
            if (jHomeBench.length() > jAwayBench.length()) {
                int length = jHomeBench.length() - jAwayBench.length();
                for (int i = 0; i < length; i++) {
                    jAwayBench.put(JSONObject.NULL);
                }
            } else if (jAwayBench.length() > jHomeBench.length()) {
                int length = jAwayBench.length() - jHomeBench.length();
                for (int i = 0; i < length; i++) {
                    jHomeBench.put(JSONObject.NULL);
                }
            }

            // Both starter arrays now have the same length, so jHome.length() drives the loop for
            // both sides.
            for (int i = 0; i < jHome.length(); i++) {
                JSONObject jRow = new JSONObject();
                jRow.put("home", jHome.isNull(i) ? JSONObject.NULL : jHome.getJSONObject(i));
                jRow.put("away", jAway.isNull(i) ? JSONObject.NULL : jAway.getJSONObject(i));
                votes.add(jRow);
            }

            // After padding both bench arrays have equal length, so zero means neither side had a
            // substitute who came on and no separator is added.
            if (jHomeBench.length() == 0) return;

            // an empty row separates starters from substitutes
            JSONObject jRow = new JSONObject();
            // The key-less object is what getItemViewType turns into TYPE_GROUP, bound with the
            // "Subentrati" title.
            votes.add(jRow);

            for (int i = 0; i < jHomeBench.length(); i++) {
                jRow = new JSONObject();
                jRow.put("home", jHomeBench.isNull(i) ? JSONObject.NULL : jHomeBench.getJSONObject(i));
                jRow.put("away", jAwayBench.isNull(i) ? JSONObject.NULL : jAwayBench.getJSONObject(i));
                votes.add(jRow);
            }
        } catch (Exception e) {
            Log.e("Live", "Error: " + e.getMessage());
        }
    }

    /**
     * Turns player names into vote objects carrying player, side type ("H" or "A"), role from
     * roles, mark from marks and the player's events. With bFull every player is kept; otherwise
     * only players for whom collectPlayerEvents found something.
     */
    private JSONArray buildLineupRows(JSONArray lineups, boolean bFull, String sType) {
        JSONArray jVotes = null;
        try {
            jVotes = new JSONArray();
            // An absent lineup yields an empty array, which buildVotes pads like any shorter side.
            if (lineups == null || lineups.length() == 0) return jVotes;
            for (int i = 0; i < lineups.length(); i++) {
                String sPlayer = lineups.getString(i);
                JSONObject jVote = new JSONObject();
                jVote.put("player", sPlayer);
                jVote.put("type", sType);
                // When roles or marks is null, optString throws at the first player and the catch
                // returns the array built so far, here empty.
                jVote.put("role", roles.optString(sPlayer, ""));
                jVote.put("vote", marks.optString(sPlayer, ""));

                // bFull is also passed as the starter flag, which changes how substitution events
                // are matched.
                JSONArray jEvents = collectPlayerEvents(sPlayer, bFull);
                // For bench players collectPlayerEvents returns an empty array unless the player
                // came on, so this filter keeps only used substitutes.
                if (bFull) {
                    jVote.put("events", jEvents);
                    jVotes.put(jVote);
                } else if (jEvents.length() > 0){
                    jVote.put("events", jEvents);
                    jVotes.put(jVote);
                }
            }
        } catch (Exception e) {
        }
        return jVotes;
    }

    /**
     * Gathers the events of game that concern sPlayer, comparing names without case. Type S
     * matches a starter only on "out", and a bench player on "in" or "out", with only an "in" hit
     * setting bSub. Other types match on "player" or "details". Example: bench player X with [S in
     * X, G player X] gets both; bench player Y named only as "out" gets nothing.
     */
    private JSONArray collectPlayerEvents(String sPlayer, boolean bStarter) {
        JSONArray events = null;
        try {
            events = new JSONArray();
            if (game == null || game.length() == 0 || game.isNull("events")) return events;
            JSONArray jEvents = game.getJSONArray("events");
            if (jEvents == null || jEvents.length() == 0) return events;
            boolean bSub = false;
            for (int i = 0; i < jEvents.length(); i++) {
                JSONObject jEvent = jEvents.getJSONObject(i);
                if (jEvent == null || jEvent.length() == 0) continue;
                String sType = jEvent.optString("type", "");
                // Substitutions are checked first because their names sit in "in" and "out", not
                // in "player".
                if (sType.equalsIgnoreCase("S")) {
                    if (bStarter) {
                        String sOut = jEvent.optString("out", "");
                        if (sOut.equalsIgnoreCase(sPlayer)) {
                            events.put(jEvent);
                        }
                    } else {
                        String sIn = jEvent.optString("in", "");
                        if (sIn.equalsIgnoreCase(sPlayer)) {
                            events.put(jEvent);
                            bSub = true;
                        } else {
                            String sOut = jEvent.optString("out", "");
                            if (sOut.equalsIgnoreCase(sPlayer)) {
                                events.put(jEvent);
                            }
                        }
                    }
                } else {
                    // Matching "details" also catches a player named in another event's detail
                    // field, which renderEvents later shows as an assist for goals.
                    String sPlayEvent = jEvent.optString("player", "");
                    String sDetails = jEvent.optString("details", "");
                    if (sPlayEvent.equalsIgnoreCase(sPlayer) || sDetails.equalsIgnoreCase(sPlayer)) {
                        events.put(jEvent);
                    }
                }
            }
            // bench players who never came on get no events
            if (!bStarter) {
                if (!bSub) {
                    events = new JSONArray();
                }
            }
        } catch (Exception e) {
        }
        return events;
    }

    /**
     * Shares the score and every G, PEN and OG event as minute, apostrophe, player and team. Any
     * missing field makes getString throw, and the catch then cancels the whole share, not just
     * that event.
     */
    private void shareMatch() {
        try {
            if (game == null || game.length() == 0) return;
            // Header line: "Live", both team names, then the score as home:away, followed by a
            // blank line.
            String sMessage = "Live " + game.getString("home_name") + " " + game.getString("away_name") + " " + game.getString("home_score") + ":" + game.getString("away_score") + "\n\n";
            JSONArray jEvents = game.getJSONArray("events");
            for (int i = 0; i < jEvents.length(); i++) {
                JSONObject jEvent = jEvents.getJSONObject(i);
                if (jEvent.getString("type").equalsIgnoreCase("G") || jEvent.getString("type").equalsIgnoreCase("PEN") || jEvent.getString("type").equalsIgnoreCase("OG")) {
                    // Side "H" maps to the home name; any other side value to the away name.
                    String sTeam = jEvent.getString("side").equalsIgnoreCase("H") ? game.getString("home_name") : game.getString("away_name");
                    sMessage += jEvent.getString("minute") + "'" + jEvent.getString("player") + " ("+ sTeam + ")" + "\n";
                }
            }
            sMessage += "\nvia Golazo Android http://www.golazo.example";
            final Intent intentShare = new Intent();
            intentShare.setAction(Intent.ACTION_SEND);
            intentShare.putExtra(Intent.EXTRA_TEXT, sMessage);
            intentShare.setType("text/plain");
            // The text is offered through the system chooser and also handed to
            // MyApplication.copyShareText.
            startActivity(Intent.createChooser(intentShare, "Condividi"));
            MyApplication.copyShareText(sMessage, this);
        } catch (Exception e) {

        }
    }

    /**
     * Fills odds from the bookmakers of the first entry in odds_info.odds; later entries are
     * ignored. question, the sponsored poll, is odds_info.question; a missing odds_info key throws
     * and leaves question null and odds empty.
     */
    private void loadOdds() {
        try {
            question = null;
            odds = new ArrayList<>();
            if (game == null || game.length() == 0) return;
            JSONObject joddsInfo = game.getJSONObject("odds_info");
            if (joddsInfo == null || joddsInfo.length() == 0) return;
            // optJSONObject returns null for an absent or non-object question, which
            // resolveOddsState treats as no poll.
            question = joddsInfo.optJSONObject("question");
            JSONArray jOdds = joddsInfo.getJSONArray("odds");
            if (jOdds == null || jOdds.length() == 0) return;
            // Only the first odds entry is read; its bookmakers are copied in order, so list
            // position is the order the server sent.
            JSONObject jItem = jOdds.getJSONObject(0);
            JSONArray jBookmakers = jItem.optJSONArray("bookmakers");
            if (jBookmakers != null && jBookmakers.length() > 0) {
                for (int i = 0; i < jBookmakers.length(); i++) {
                    JSONObject jBookmaker = jBookmakers.getJSONObject(i);
                    odds.add(jBookmaker);
                }
            }
        } catch (Exception e) {
            Log.e("Odds", e.getLocalizedMessage());
        }
    }

    /**
     * Empty objects count as absent; a non-empty result wins, so after a vote the row shows the
     * chart even though question is still set.
     */
    private OddsState resolveOddsState() {
        OddsState state = OddsState.none;
        try {
            // JSONObject.length counts keys, so an object with no keys is treated like null.
            if (result != null && result.length() > 0) {
                state = OddsState.result;
            } else if (question != null && question.length() > 0) {
                state = OddsState.question;
            }
        } catch (Exception e) {
            Log.e("Odds", e.getLocalizedMessage());
        }
        return state;
    }

    /**
     * Despite reading the odds state, this ignores the odds list: it only reports whether the poll
     * row exists. getItemCount, getItemViewType and all index helpers call it, so setting question
     * or result shifts every list position by one.
     */
    private boolean hasOdds() {
        boolean hasOdds = false;
        try {
            if (resolveOddsState() != OddsState.none) {
                hasOdds = true;
            }
        } catch (Exception e) {
            Log.e("Odds", e.getLocalizedMessage());
        }
        return hasOdds;
    }

    /**
     * When logged out this opens LoginNewActivity, shows a toast and returns false at once; it
     * does not wait for the login result, so the user has to vote again afterwards.
     */
    private boolean requireLogin() {
        boolean loggedIn = SessionManager.getInstance().isLoggedIn();
        if (!loggedIn)
        {
            startActivity(new Intent(NewLiveMatchDetailActivity.this, LoginNewActivity.class));
            ToastUtils.normal(NewLiveMatchDetailActivity.this, "Per votare è necessario eseguire il login", Toast.LENGTH_SHORT).show();
        }
        return loggedIn;
    }

    /**
     * Posts the chosen poll option once the user is logged in and both question and option carry
     * an "id". The question id is sent as a string and the option id as an int, -1 when it is not
     * a number.
     */
    private void postPrediction(JSONObject jOption) {
        try {
            if (!requireLogin()) return;
            if (question == null || question.length() == 0 || question.isNull("id")) return;
            if (jOption == null || jOption.length() == 0 || jOption.isNull("id")) return;

            // optString converts a numeric id to its text form.
            String sQuestionId = question.optString("id", "");
            Integer iOptionId = jOption.optInt("id", -1);
            // Shown before the request and dismissed in each branch of the handler that runs while
            // the activity is alive.
            final Dialog progressDialog = ProgressDialogs.show(NewLiveMatchDetailActivity.this, "LIVE", "Operazione in corso...", true, false);
            ApiClient.savePrediction(sQuestionId, iOptionId, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // A response after destruction returns before touching views or result.
                    if (isDestroyed()) return;
                    Log.d("Live", "Odds Sponsored Live POST" + statusCode);
                    try {
                        // A response without "result" clears result, so the poll row keeps showing
                        // the question, and an error toast follows.
                        if (response == null || response.length() == 0 || response.isNull("result")) {
                            result = null;
                            progressDialog.dismiss();
                            ToastUtils.error(NewLiveMatchDetailActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                            return;
                        }
                        result = response.getJSONObject("result");
                        // A new adapter is needed because the poll row's layout, question or
                        // result, is chosen when its holder is created.
                        refreshDetailAdapter();
                        progressDialog.dismiss();
                    } catch (JSONException e) {
                        Log.e("Live", "Error parsing response");
                        progressDialog.dismiss();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // Forwards the plain-text failure to the JSON overload so both failure kinds
                    // clear result, dismiss the dialog and show the same toast.
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    Log.e("Live", "Error post predictions");
                    result = null;
                    progressDialog.dismiss();
                    ToastUtils.error(NewLiveMatchDetailActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * Requests commentaries for the current game by team names. The callback replaces commentaries
     * with the response, adding ad placeholders, and rebuilds the list only when the commentaries
     * tab is showing.
     */
    private void loadCommentaries() {
        try {
            if (game == null || game.length() == 0) return;
            String sHome = game.optString("home_name", "");
            String sAway = game.optString("away_name", "");
            if (sHome.isEmpty() || sAway.isEmpty()) return;
            // Captured so a response that arrives after another match was selected is dropped; the
            // reference comparison works because selection assigns elements of games to game.
            final JSONObject requestGame = game;
            ApiClient.getCommentaries(sHome, sAway, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // Both checks guard shared state: a destroyed activity must not touch views,
                    // and a stale response must not fill the new match's list.
                    if (isDestroyed() || requestGame != game) return;
                    Log.d("Live", "Commenti Live " + statusCode);
                    try {
                        // A response without "comments" throws here before clear, so the current
                        // list is left untouched and only the error is logged.
                        JSONArray jComments = response.getJSONArray("comments");
                        // Clears the list object currently held in the field; loadSelectedMatch
                        // already replaced it for a newly selected match.
                        commentaries.clear();
                        for (int i = 0; i < jComments.length(); i++) {
                            // empty entries are rendered as in-feed ad slots
                            if (!MyApplication.hasFeature("remove_ads_2025")) {
                                // Adds a placeholder before source items 3, 14, 25 and so on.
                                // Example: 15 comments give c0, c1, c2, ad, c3 to c13, ad, c14, 17
                                // entries.
                                if (i == 3 || (i - 3) % 11 == 0) {
                                    commentaries.add(new JSONObject());
                                }
                            }
                            JSONObject jComment = jComments.getJSONObject(i);
                            commentaries.add(jComment);
                        }
                        // On other tabs the new items show up the next time the adapter is
                        // rebuilt.
                        if (section == MatchSection.commentaries) {
                            refreshDetailAdapter();
                        }
                    } catch (JSONException e) {
                        Log.e("Live", "Error parsing response");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    Log.e("Live", "Error getting commentaries");
                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * Entry point from a strip click; the index is stored first because loadSelectedMatch and the
     * strip highlight both read it.
     */
    private void selectMatch(int position) {
        try {
            selectedIndex = position;
            loadSelectedMatch();
        } catch (Exception e) {
        }
    }

    /**
     * Called by the tab listener; stores the section and rebuilds the adapter, since the row count
     * and row types depend on it.
     */
    private void switchSection(MatchSection section) {
        try {
           this.section = section;
           refreshDetailAdapter();
        } catch (Exception e) {
        }
    }

    /**
     * Opens NewStatsDetailActivity for a player of a vote row, passing only the name. A player
     * without an entry in roles is ignored, so with no roles extra no row opens stats.
     */
    private void openPlayerStats(JSONObject jEvent) {
        try {
            if (jEvent == null || jEvent.length() == 0) return;
            String sName = jEvent.optString("player", "");
            if (sName == null || sName.isEmpty()) return;
            String sRole = getRole(sName);
            // A role is required even though it is not passed on; it acts as the test that the
            // player is known.
            if (sRole == null || sRole.isEmpty()) return;
            Intent intent = new Intent(NewLiveMatchDetailActivity.this, NewStatsDetailActivity.class);
            intent.putExtra("name", sName);
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Installs a new adapter instead of notifying the old one, so every row is bound again through
     * getItemViewType and onCreateViewHolder, including the poll row whose layout depends on the
     * state at creation time.
     */
    private void refreshDetailAdapter() {
        try {
            detailAdapter = new DetailAdapter();
            matchList.setAdapter(detailAdapter);
        } catch (Exception e) {
        }
    }

    /**
     * Makes games[selectedIndex] current and rebuilds all derived data in order: events, votes,
     * title, poll, commentaries, strip highlight and detail list. An index past the end makes
     * games.get throw, leaving game and its derived data as they were.
     */
    private void loadSelectedMatch() {
        try {
            // Clamps a negative index to the first match.
            if (selectedIndex < 0) {
                selectedIndex = 0;
            }
            // From here on game is the element of games itself, which the commentaries callback
            // compares by reference.
            game = games.get(selectedIndex);
            loadEvents();
            buildVotes();
            updateTitle();
            question = null;
            // result is cleared here because loadOdds resets only question and odds; without this
            // a previous match's poll result would still be shown.
            result = null;
            loadOdds();
            // A new empty list, so the old match's comments do not show while the request is
            // pending and a late response for the old match clears nothing.
            commentaries = new ArrayList<>();
            // Moves the strip highlight to the new selectedIndex.
            refreshMatchSelector();
            loadCommentaries();
            // Last, so the new adapter counts rows from the fully rebuilt data.
            refreshDetailAdapter();
        } catch (Exception e) {
        }
    }

    /**
     * Looks a name up in roles, giving "" when roles is absent or has no entry.
     */
    private String getRole(String sName) {
        String sRole = "";
        try {
            if (roles == null || roles.length() == 0) return sRole;
            sRole = roles.optString(sName, "");
        } catch (Exception e) {

        }
        return sRole;
    }

    /**
     * The catch covers a call before setupLists created the strip adapter.
     */
    private void refreshMatchSelector() {
        try {
            matchSelectorAdapter.refresh();
        } catch (Exception e) {

        }
    }

    /**
     * Adapter of the horizontal match strip: one item per entry of games, highlighted when its
     * position equals selectedIndex.
     */
    private class MatchSelectorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public MatchSelectorAdapter() {
        }

        @Override
        public int getItemCount() {
            // games is created in onCreate before this adapter exists, so it is never null here.
            return games.size();
        }

        public void refresh() {
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            try {
                 LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                 View view;
                 view = inflater.inflate(R.layout.new_live_match_selector_view, parent, false);
                 holder = new MatchSelectorHolder(view);
            } catch (Exception e) {
            }
            // Returns null only if inflation fails.
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            try {
                ((MatchSelectorHolder)holder).bind(games.get(position), position);
            } catch (Exception e) {

            }
        }

        /**
         * Holds one strip item: two team logos and abbreviations inside a frame whose background
         * marks selection.
         */
        public class MatchSelectorHolder extends RecyclerView.ViewHolder {
            private View spacerStart = null;
            private RelativeLayout mainView = null;
            private RelativeLayout layoutHome = null;
            private RelativeLayout layoutAway = null;
            private ImageView imageHome = null;
            private ImageView imageAway = null;
            private TextView textHome = null;
            private TextView textAway = null;
            public MatchSelectorHolder(@NonNull View itemView) {
                super(itemView);
                spacerStart = itemView.findViewById(R.id.spacerStart);
                mainView = itemView.findViewById(R.id.mainView);
                layoutHome = itemView.findViewById(R.id.layoutHome);
                layoutAway = itemView.findViewById(R.id.layoutAway);
                imageHome = itemView.findViewById(R.id.imageHome);
                imageAway = itemView.findViewById(R.id.imageAway);
                textHome = itemView.findViewById(R.id.textHome);
                textAway = itemView.findViewById(R.id.textAway);
            }

            /**
             * Clears everything first because holders are recycled across positions and a game
             * without names would otherwise keep old text and logos.
             */
            private void resetViews() {
                try {
                    spacerStart.setVisibility(View.VISIBLE);
                    applySelection(false);
                    imageHome.setImageDrawable(null);
                    imageAway.setImageDrawable(null);
                    textHome.setText("");
                    textAway.setText("");
                } catch (Exception e) {

                }
            }

            /**
             * Two fixed styles: selected backgrounds with white text, or default backgrounds with
             * bluegrey text.
             */
            private void applySelection(boolean bSelection) {
                try {
                    if (bSelection) {
                        mainView.setBackgroundResource(R.drawable.background_new_live_match_selector_selected);
                        layoutHome.setBackgroundResource(R.drawable.background_new_live_match_logo_selected);
                        layoutAway.setBackgroundResource(R.drawable.background_new_live_match_logo_selected);
                        textHome.setTextColor(ContextCompat.getColor(NewLiveMatchDetailActivity.this, R.color.white));
                        textAway.setTextColor(ContextCompat.getColor(NewLiveMatchDetailActivity.this, R.color.white));
                    } else {
                        mainView.setBackgroundResource(R.drawable.background_new_live_match_selector);
                        layoutHome.setBackgroundResource(R.drawable.background_new_live_match_logo);
                        layoutAway.setBackgroundResource(R.drawable.background_new_live_match_logo);
                        textHome.setTextColor(ContextCompat.getColor(NewLiveMatchDetailActivity.this, R.color.bluegrey));
                        textAway.setTextColor(ContextCompat.getColor(NewLiveMatchDetailActivity.this, R.color.bluegrey));
                    }
                } catch (Exception e) {

                }
            }

            /**
             * Binds one game; the click listener captures this position, so a click always selects
             * the game shown when it was bound.
             */
            public void bind(JSONObject jGame, int position) {
                boolean bSelected = false;
                try {
                    resetViews();
                    // Computed before any possible throw below, so the finally applies the right
                    // style even when binding stops early.
                    bSelected = position == selectedIndex;
                    itemView.setClickable(true);
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // selectMatch reloads the match and notifies this adapter, which moves
                            // the highlight.
                            selectMatch(position);
                        }
                    });
                    float scale = NewLiveMatchDetailActivity.this.getResources().getDisplayMetrics().density;
                    // The start spacer is shown only on the first item, giving the strip a leading
                    // inset.
                    if (position == 0) {
                        spacerStart.setVisibility(View.VISIBLE);
                    } else {
                        spacerStart.setVisibility(View.GONE);
                    }
                    if (jGame == null || jGame.length() == 0) return;
                    String sHome = jGame.optString("home_name", "");
                    if (!sHome.isEmpty()) {
                        // Names shorter than three characters make substring throw; the rest of
                        // the item stays blank but the finally still applies the selection style.
                        textHome.setText(sHome.substring(0, 3).toUpperCase());
                        MyApplication.loadTeamLogo(imageHome, sHome);
                    }
                    String sAway = jGame.optString("away_name", "");
                    if (!sAway.isEmpty()) {
                        textAway.setText(sAway.substring(0, 3).toUpperCase());
                        MyApplication.loadTeamLogo(imageAway, sAway);
                    }
                } catch (Exception e) {
               } finally {
                    // In finally so the selection style is set on every path.
                    applySelection(bSelected);
                }
            }
        }
    }

    /**
     * Adapter of the detail list, reading section, game, events, votes, commentaries, odds,
     * question and result from the activity at bind time. Row 0 shows the network and row 1 the
     * match; with a poll row present it is row 2 and the tabs move to row 3. Remaining rows come
     * from the section's list, or one empty-message row when that list is empty.
     */
    public class DetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * View type ids; RecyclerView pools holders by these values, so they only need to be
         * distinct.
         */
        private final int TYPE_NETWORK = 0;
        private final int TYPE_MATCH = 1;
        private final int TYPE_ODDS_PROMO = 2;
        private final int TYPE_TABS = 3;
        private final int TYPE_EVENT = 4;
        private final int TYPE_COMMENTARY = 5;
        private final int TYPE_AD = 6;
        private final int TYPE_EMPTY = 10;
        private final int TYPE_VOTE = 20;
        private final int TYPE_GROUP = 30;
        private final int TYPE_ODD = 70;

        @Override
        public int getItemCount() {
            // Every section adds its list size, or one row when the list is empty, to the same
            // three or four header rows.
            if (section == MatchSection.events) {
                // Three header rows, one more for the promo, then the list size or a single empty
                // row. Example: 5 events and no promo give 8 rows, 9 with a promo. The events
                // section tests the raw array through hasEvents and the filtered events list.
                int iCount = 3;
                if (hasOdds()) iCount++;
                if (!hasEvents() || events.isEmpty()) iCount++;
                else iCount += events.size();
                return iCount;
            }
            else if (section == MatchSection.votes) {
                // Example: 11 starter rows, a separator and 3 bench rows give 15 list rows, so 18
                // in total, or 19 with the poll row.
                int iCount = 3;
                if (hasOdds()) iCount++;
                if (votes == null || votes.isEmpty()) iCount++;
                else iCount += votes.size();
                return iCount;
            }
            else if (section == MatchSection.commentaries) {
                int iCount = 3;
                if (hasOdds()) iCount++;
                if (commentaries == null || commentaries.isEmpty()) iCount++;
                else iCount += commentaries.size();
                return iCount;
            }
            else if (section == MatchSection.odds) {
                int iCount = 3;
                if (hasOdds()) iCount++;
                if (odds == null || odds.isEmpty()) iCount++;
                else iCount += odds.size();
                return iCount;
            }
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            // Header positions are fixed; only row 2 changes type with the poll row.
            if (position == 0) {
                return TYPE_NETWORK;
            }
            else if (position == 1) {
                return TYPE_MATCH;
            } else if (position == 2) {
                // With a poll row it takes position 2 and the tabs move down one.
                if (hasOdds()) return TYPE_ODDS_PROMO;
                else return TYPE_TABS;
            }
            else if (position == 3) {
                // Without a poll row position 3 falls through and becomes the first list row of
                // the section.
                if (hasOdds()) return TYPE_TABS;
            }

            // Uses the same emptiness test as getItemCount, so the single extra row is the
            // empty-message row.
            if (section == MatchSection.events) {
                if (!hasEvents() || events.isEmpty()) {
                    return TYPE_EMPTY;
                }
                else {
                    return TYPE_EVENT;
                }
            }
            else if (section == MatchSection.votes) {
                if (votes == null || votes.isEmpty()) {
                    return TYPE_EMPTY;
                }
                // A row without keys is the starters and bench separator added by buildVotes.
                JSONObject jRow = votes.get(voteIndex(position));
                if (jRow == null || jRow.length() == 0) {
                    return TYPE_GROUP;
                }
                else {
                    return TYPE_VOTE;
                }
            }
            else if (section == MatchSection.commentaries) {
                if (commentaries == null || commentaries.isEmpty()) {
                    return TYPE_EMPTY;
                }
                // An empty object is an ad placeholder inserted by loadCommentaries.
                JSONObject jCommentary = commentaries.get(commentIndex(position));
                if (jCommentary == null || jCommentary.length() == 0) {
                    return TYPE_AD;
                }
                else {
                    return TYPE_COMMENTARY;
                }
            }
            else {
                // Any section other than the three above uses the odds list.
                if (odds == null || odds.isEmpty()) {
                    return TYPE_EMPTY;
                }
                return TYPE_ODD;
            }
        }

        // list rows start after the header rows (network, match, tabs and optionally odds promo)
        private int eventIndex(int position) {
            // Example: with a poll row position 4 maps to index 0; without it position 3 does.
            int index = position - 3;
            if (hasOdds()) index--;
            return index;
        }

        /**
         * Same arithmetic as eventIndex; keeping the four helpers equal keeps every section
         * aligned with the header count.
         */
        private int voteIndex(int position) {
            int index = position - 3;
            if (hasOdds()) index--;
            return index;
        }

        private int commentIndex(int position) {
            int index = position - 3;
            if (hasOdds()) index--;
            return index;
        }

        private int oddsIndex(int position) {
            int index = position - 3;
            if (hasOdds()) index--;
            return index;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            try {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                View view;
                // Both poll states share TYPE_ODDS_PROMO, so the layout is picked from the state
                // at creation; this stays consistent only because the adapter is replaced whenever
                // question or result changes.
                if (viewType == TYPE_ODDS_PROMO) {
                    OddsState state = resolveOddsState();
                    if (state == OddsState.question) {
                        view = inflater.inflate(R.layout.new_live_match_detail_sponsored_odds_question_view, parent, false);
                        holder = new OddsQuestionHolder(view);
                    } else if (state == OddsState.result) {
                        view = inflater.inflate(R.layout.new_live_match_detail_sponsored_odds_result_view, parent, false);
                        holder = new OddsResultHolder(view);
                    }
                } else if (viewType == TYPE_MATCH) {
                    view = inflater.inflate(R.layout.new_live_match_detail_view, parent, false);
                    holder = new MatchHeaderHolder(view);
                } else if (viewType == TYPE_TABS) {
                    view = inflater.inflate(R.layout.new_live_match_detail_selector_view, parent, false);
                    holder = new TabsHolder(view);
                } else if (viewType == TYPE_EVENT) {
                    view = inflater.inflate(R.layout.new_live_match_detail_event_view, parent, false);
                    holder = new EventHolder(view);
                } else if (viewType == TYPE_EMPTY) {
                    view = inflater.inflate(R.layout.new_live_match_detail_empty_view, parent, false);
                    holder = new EmptyHolder(view);
                } else if (viewType == TYPE_COMMENTARY) {
                    view = inflater.inflate(R.layout.new_live_match_detail_commentary_view, parent, false);
                    holder = new CommentaryHolder(view);
                } else if (viewType == TYPE_AD) {
                    // Ad rows inflate a layout whose container receives the activity's shared ad
                    // view in AdHolder.bind.
                    view = inflater.inflate(R.layout.livescores_infeed, parent, false);
                    holder = new NewLiveMatchDetailActivity.DetailAdapter.AdHolder(view);
                } else if (viewType == TYPE_VOTE) {
                    view = inflater.inflate(R.layout.new_live_match_detail_vote_view, parent, false);
                    holder = new VoteHolder(view);
                } else if (viewType == TYPE_GROUP) {
                    view = inflater.inflate(R.layout.new_live_match_detail_group_view, parent, false);
                    holder = new GroupHolder(view);
                } else if (viewType == TYPE_ODD) {
                    view = inflater.inflate(R.layout.new_live_match_detail_odd_view, parent, false);
                    holder = new OddsHolder(view);
                } else if (viewType == TYPE_NETWORK) {
                    view = inflater.inflate(R.layout.new_live_match_detail_network_view, parent, false);
                    holder = new NetworkHolder(view);
                }
            } catch (Exception e) {
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            try {
                // The type is recomputed from the position and the casts follow it; a holder of
                // another class throws ClassCastException, which the catch swallows, leaving the
                // row unbound.
                int type = getItemViewType(position);
                if (type == TYPE_MATCH) {
                    ((MatchHeaderHolder) holder).bind(game);
                } else if (type == TYPE_ODDS_PROMO) {
                    // Resolved again here; within one adapter's lifetime it equals the state used
                    // at creation.
                    OddsState oddsState = resolveOddsState();
                    if (oddsState == OddsState.question) {
                        ((OddsQuestionHolder) holder).bind(question);
                    } else if (oddsState == OddsState.result) {
                        ((OddsResultHolder) holder).bind(question, result);
                    }
                } else if (type == TYPE_TABS) {
                    ((TabsHolder) holder).bind();
                } else if (type == TYPE_EMPTY) {
                    // Texts depend on the section; events and commentaries share the same title
                    // and message.
                    String sTitle = "";
                    String sMessage = "";
                    if (section == MatchSection.events) {
                        sTitle = "La partita deve ancora cominciare";
                        sMessage = "Al momento non abbiamo eventi da mostrarti.\nRiprova più tardi.";
                    } else if (section == MatchSection.votes) {
                        sTitle = "Formazioni non ancora ufficializzate";
                        sMessage = "Le formazioni ufficiali non sono ancora state comunicate";
                    } else if (section == MatchSection.commentaries) {
                        sTitle = "La partita deve ancora cominciare";
                        sMessage = "Al momento non abbiamo eventi da mostrarti.\nRiprova più tardi.";
                    } else if (section == MatchSection.odds) {
                        sTitle = "Nessuna quota";
                        sMessage = "Al momento non abbiamo quote da mostrarti.\nRiprova più tardi.";
                    }
                    ((EmptyHolder) holder).bind(sTitle, sMessage);
                }
                else if (type == TYPE_EVENT) {
                    ((EventHolder) holder).bind(events.get(eventIndex(position)));
                }
                else if (type == TYPE_COMMENTARY) {
                    ((CommentaryHolder) holder).bind(commentaries.get(commentIndex(position)));
                }
                else if (type == TYPE_AD) {
                    ((AdHolder) holder).bind();
                }
                else if (type == TYPE_GROUP) {
                    ((GroupHolder) holder).bind("Subentrati");
                }
                else if (type == TYPE_VOTE) {
                    ((VoteHolder) holder).bind(votes.get(voteIndex(position)));
                }
                else if (type == TYPE_ODD) {
                    // The first bookmaker gets the title and the last the logos strip; a single
                    // bookmaker gets both. Example: 3 bookmakers put the title on index 0 and the
                    // logos on index 2.
                    int index = oddsIndex(position);
                    boolean bTitle = index == 0;
                    boolean bLogos = index == odds.size() - 1;
                    ((OddsHolder) holder).bind(odds.get(index), bTitle, bLogos);
                }
                else if (type == TYPE_NETWORK) {
                    ((NetworkHolder) holder).bind(game);
                }
            } catch (Exception e) {

            }
        }

        /**
         * Top row showing where the match is broadcast, from game.tv, with an optional link.
         */
        public class NetworkHolder extends RecyclerView.ViewHolder {
            private TextView networkText = null;
            private ImageView networkIcon = null;

            public NetworkHolder(@NonNull View itemView) {
                super(itemView);
                networkText = itemView.findViewById(R.id.textNetwork);
                networkIcon = itemView.findViewById(R.id.tvIcon);
            }

            /**
             * Clears the click handler so a recycled holder cannot keep opening a previous match's
             * link.
             */
            private void reset() {
                try {
                    networkText.setText("");
                    networkIcon.setImageDrawable(null);
                    itemView.setClickable(false);
                    itemView.setOnClickListener(null);
                } catch (Exception e) {

                }
            }

            public void bind(JSONObject jItem) {
                try {
                    reset();

                    // Without a tv object the row shows the generic television icon, no text and
                    // no click.
                    if (jItem == null || jItem.length() == 0 || jItem.isNull("tv")) {
                        networkIcon.setImageResource(R.drawable.television);
                        return;
                    }

                    // getJSONObject throws when tv is not an object; the catch leaves the reset
                    // state.
                    JSONObject jTv = jItem.getJSONObject("tv");
                    String sNetwork = jTv.optString("network", "");
                    // Two recognised network names get their own logos; any other value gets the
                    // generic icon but its name still appears in the text.
                    if (sNetwork.equalsIgnoreCase("sky")) {
                        networkIcon.setImageResource(R.drawable.sky_logo);
                    } else if (sNetwork.equalsIgnoreCase("dazn")) {
                        networkIcon.setImageResource(R.drawable.dazn_logo);
                    } else {
                        networkIcon.setImageResource(R.drawable.television);
                    }
                    if (!sNetwork.isEmpty()) {
                        // Example: network "abc" shows "Guarda su ABC".
                        networkText.setText(String.format(Locale.getDefault(), "Guarda su %s", sNetwork.toUpperCase()));
                    }
                    String sLink = jTv.optString("link", "");
                    // Only a row with a link becomes clickable.
                    if (sLink.isEmpty()) return;
                    itemView.setClickable(true);
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // Any failure to parse or open the link shows a toast instead of
                                // leaving the screen.
                                Intent netIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sLink));
                                startActivity(netIntent);
                            } catch (Exception e) {
                                ToastUtils.normal(NewLiveMatchDetailActivity.this, "Impossibile aprire l'url").show();
                            }
                        }
                    });
                } catch (Exception e) {

                }
            }
        }

        /**
         * Hosts the activity's single ad view in whichever ad row is bound last, creating and
         * loading it on first use.
         */
        public class AdHolder extends RecyclerView.ViewHolder {
            private LinearLayout container = null;

            public AdHolder(View v) {
                super(v);
                container = itemView.findViewById(R.id.boxParentView);
            }

            /**
             * A View can have only one parent and addView throws IllegalStateException otherwise,
             * so the shared view is detached from its previous row first.
             */
            private void detachFromParent(View view) {
                if (view != null && view.getParent() instanceof ViewGroup) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
            }

            /**
             * Emptied on every bind so the row holds at most the one ad view added below.
             */
            private void clearContainer() {
                try {
                    container.removeAllViews();
                } catch (Exception e) {

                }
            }

            /**
             * Exactly one branch runs: create AdMob view, create AppLovin view, or move the
             * existing one; only creation leads to a load request.
             */
            public void bind() {
                try {
                    clearContainer();
                    boolean bReused = false;
                    // First bind on the AdMob path creates a medium rectangle view in this row;
                    // bReused stays false, so it is loaded below.
                    if (bannerAdView == null && !MyApplication.isApplovinBoxEnabled()) {
                        bannerAdView = new AdView(NewLiveMatchDetailActivity.this);
                        bannerAdView.setAdUnitId("YOUR_ADMOB_AD_UNIT_ID");
                        bannerAdView.setAdSize(AdSize.MEDIUM_RECTANGLE);
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        bannerAdView.setLayoutParams(layoutParams);
                        container.addView(bannerAdView);

                    } else if (applovinAdView == null && MyApplication.isApplovinBoxEnabled()) {
                        applovinAdView = new MaxAdView("YOUR_MAX_AD_UNIT_ID", MaxAdFormat.MREC, NewLiveMatchDetailActivity.this);
                        applovinAdView.setLocalExtraParameter("google_content_url", "https://www.golazo.example/voti-live/");
                        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                        applovinAdView.setLayoutParams(layoutParams);
                        applovinAdView.setBackgroundColor(ContextCompat.getColor(NewLiveMatchDetailActivity.this, R.color.white));
                        container.addView(applovinAdView);
                    } else {
                        // The shared view may still sit in another ad row, so it is detached from
                        // there first.
                        try {
                            // Reuse follows the current flag; if isApplovinBoxEnabled changes
                            // after one view was created, the other is still null and the catch
                            // ignores the failed add.
                            if (MyApplication.isApplovinBoxEnabled()) {
                                detachFromParent(applovinAdView);
                                container.addView(applovinAdView);
                            } else {
                                detachFromParent(bannerAdView);
                                container.addView(bannerAdView);
                            }
                        } catch (Exception e) {

                        }
                        // Marks the view as already loaded so no second load request is sent.
                        bReused = true;
                    }
                    // With the remove_ads_2025 feature the view is hidden but kept;
                    // loadCommentaries adds no placeholders in that case either, so ad rows
                    // normally do not exist.
                    if (MyApplication.hasFeature("remove_ads_2025")) {
                        if (MyApplication.isApplovinBoxEnabled()) {
                            applovinAdView.setVisibility(View.GONE);
                        } else {
                            bannerAdView.setVisibility(View.GONE);
                        }
                    } else {
                        if (MyApplication.isApplovinBoxEnabled()) {
                            applovinAdView.setVisibility(View.VISIBLE);
                        } else {
                            bannerAdView.setVisibility(View.VISIBLE);
                        }
                        // Only a freshly created view is loaded.
                        if (!bReused) {
                            if (MyApplication.isApplovinBoxEnabled()) {
                                // Create a DTBAdSize with the Amazon Publisher Services slot UUID, specifying the width and height of the banner ad.
                                DTBAdSize dtbAdSize = new DTBAdSize(adWidth, adHeight, "YOUR_APS_MREC_SLOT_UUID");
                                DTBAdRequest apsBannerAdRequest = new DTBAdRequest(MyApplication.getAmazonNetworkInfo());
                                apsBannerAdRequest.setSizes(dtbAdSize);
                                // Make an Amazon Publisher Services request to get the bid information.
                                apsBannerAdRequest.loadAd(new DTBAdCallback() {

                                    // Both callbacks end with applovinAdView.loadAd(): a bid is
                                    // passed as amazon_ad_response and a failure as
                                    // amazon_ad_error, so the MAX request goes out either way.
                                    @Override
                                    public void onSuccess(DTBAdResponse dtbAdResponse) {
                                        try {
                                            // Set the bids into the AppLovin ad.
                                            applovinAdView.setLocalExtraParameter("amazon_ad_response", dtbAdResponse);
                                            applovinAdView.setRevenueListener(AnalyticsHelper.revenueListener);
                                            applovinAdView.loadAd();
                                        } catch (Exception e) {

                                        }
                                    }

                                    @Override
                                    public void onFailure(@NonNull AdError adError) {
                                        try {
                                            Log.e("AdError", "Oops banner ad load has failed: " + adError.getMessage());
                                            applovinAdView.setLocalExtraParameter("amazon_ad_error", adError);
                                            applovinAdView.setRevenueListener(AnalyticsHelper.revenueListener);
                                            applovinAdView.loadAd();
                                        } catch (Exception e) {

                                        }
                                    }
                                });
                            } else {
                                // The APS bundle for a 300 by 250 slot is attached to the AdMob
                                // request both as network extras and as custom event extras.
                                Bundle apsBannerAdRequest = DTBAdUtil.createAdMobBannerRequestBundle("YOUR_APS_ADMOB_SLOT_UUID", 300, 250);
                                // The content URL is passed with the request for targeting.
                                AdRequest adRequest = new AdRequest.Builder()
                                        .addNetworkExtrasBundle(APSAdMobCustomEvent.class, apsBannerAdRequest)
                                        .addCustomEventExtrasBundle(APSAdMobCustomBannerEvent.class, apsBannerAdRequest)
                                        .setContentUrl("https://www.golazo.example/voti-live/")
                                        .build();

                                // Make an ad request
                                bannerAdView.loadAd(adRequest);
                            }
                        }
                    }
                } catch (Exception e) {

                }
            }
        }

        /**
         * Second row: team names, logos, score and match status of the current game.
         */
        public class MatchHeaderHolder extends RecyclerView.ViewHolder {
            private ImageView homeImage = null;
            private ImageView awayImage = null;
            private TextView homeName = null;
            private TextView awayName = null;
            private TextView score = null;
            private TextView time = null;

            public MatchHeaderHolder(@NonNull View itemView) {
                super(itemView);

                homeImage = itemView.findViewById(R.id.imgHome);
                awayImage = itemView.findViewById(R.id.imgAway);
                homeName = itemView.findViewById(R.id.textHome);
                awayName = itemView.findViewById(R.id.textAway);
                score = itemView.findViewById(R.id.textScore);
                time = itemView.findViewById(R.id.textTime);
            }

            /**
             * Live means the last raw event exists and its type is not F.
             */
            private boolean isLive(JSONArray events) {
                boolean bLive = false;
                try {
                    if (events == null || events.length() == 0) return bLive;
                    JSONObject lastEvent = events.getJSONObject(events.length() - 1);
                    if (lastEvent == null || lastEvent.length() == 0 || lastEvent.isNull("type")) return bLive;
                    String sType = lastEvent.optString("type", "");
                    // An empty type also counts as live here.
                    bLive = !sType.equalsIgnoreCase("F");
                } catch (Exception e) {
                    return false;
                }
                return bLive;
            }

            private void reset() {
                try {
                    homeImage.setImageDrawable(null);
                    awayImage.setImageDrawable(null);
                    homeName.setText("");
                    awayName.setText("");
                    score.setText("");
                    time.setText("");
                } catch (Exception e) {

                }
            }

            /**
             * Maps the time field to a label: "FT" gives TERMINATA, "HT" gives INTERVALLO;
             * otherwise a last event of type F gives TERMINATA, an empty last event or no events
             * give DA GIOCARE, and any other last event shows the raw minute as live. Example:
             * time "67" with last event G shows "67" in azure bold.
             */
            private void setStatus(String sMinute, JSONArray events) {
                try {
                    if (sMinute == null || sMinute.isEmpty()) return;
                    boolean bLive = false;
                    // Comparisons ignore case, so "ft" also counts as finished.
                    boolean bResult = sMinute.equalsIgnoreCase("FT");
                    boolean bInterval = false;
                    boolean bNotStarted = false;
                    if (!bResult) {
                        if (sMinute.equalsIgnoreCase("HT")) {
                            bInterval = true;
                            sMinute = "INTERVALLO";
                        } else {
                            // The last raw event decides, so the time field alone cannot mark a
                            // match as live.
                            if (events != null && events.length() > 0) {
                                JSONObject lastEvent = events.getJSONObject(events.length()-1);
                                if (lastEvent != null && lastEvent.length() > 0) {
                                    String sType = lastEvent.optString("type", "");
                                    if (sType.equalsIgnoreCase("F")) {
                                        bResult = true;
                                        sMinute = "TERMINATA";
                                    }
                                } else {
                                    bNotStarted = true;
                                    sMinute = "DA GIOCARE";
                                }
                            } else {
                                bNotStarted = true;
                                sMinute = "DA GIOCARE";
                            }
                        }
                    } else {
                        sMinute = "TERMINATA";
                    }

                    // Only the raw-minute case is live; finished, interval and not-started share
                    // the grey badge style.
                    bLive = !bResult && !bInterval && !bNotStarted;
                    time.setText(sMinute);
                    if (bLive) {
                        time.setTextColor(ContextCompat.getColor(NewLiveMatchDetailActivity.this, R.color.azureColor));
                        time.setBackgroundColor(Color.TRANSPARENT);
                        time.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                    }
                    else {
                        time.setTextColor(ContextCompat.getColor(NewLiveMatchDetailActivity.this, R.color.darktext));
                        time.setBackgroundColor(ContextCompat.getColor(NewLiveMatchDetailActivity.this, R.color.liveUserRatingGray));
                        time.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
                    }
                } catch (Exception e) {

                }
            }

            /**
             * Binds game; the events array is needed for both the live flag and the status label.
             */
            public void bind(JSONObject jItem) {
                try {
                    reset();
                    if (jItem == null || jItem.length() == 0) return;
                    String sHomeName = jItem.optString("home_name", "");
                    if (!sHomeName.isEmpty()) {
                        homeName.setText(sHomeName.toUpperCase());
                        MyApplication.loadTeamLogo(homeImage, sHomeName);
                    }
                    String sAwayName = jItem.optString("away_name", "");
                    if (!sAwayName.isEmpty()) {
                        awayName.setText(sAwayName.toUpperCase());
                        MyApplication.loadTeamLogo(awayImage, sAwayName);
                    }
                    // Throws when events is missing or null; the catch then leaves status and
                    // score blank after names and logos were set.
                    JSONArray events = jItem.getJSONArray("events");
                    final boolean bLive = isLive(events);

                    String sMinute = jItem.optString("time", "");
                    setStatus(sMinute, events);

                    // Missing scores show as 0.
                    String sHomeScore = jItem.optString("home_score", "0");
                    String sAwayScore = jItem.optString("away_score", "0");
                    score.setText(String.format(Locale.getDefault(), "%s - %s", sHomeScore, sAwayScore));
                    // Score colours follow isLive, not setStatus: with time "HT" and a last event
                    // other than F the score is styled live while the time label uses the grey
                    // style.
                    if (bLive) {
                        score.setTextColor(ContextCompat.getColor(NewLiveMatchDetailActivity.this, R.color.azureColor));
                        score.setBackgroundColor(ContextCompat.getColor(NewLiveMatchDetailActivity.this, R.color.azureBaseColor));
                    }
                    else {
                        score.setTextColor(ContextCompat.getColor(NewLiveMatchDetailActivity.this, R.color.darktext));
                        score.setBackgroundColor(Color.TRANSPARENT);
                    }
                } catch (Exception e) {

                }
            }
        }

        /**
         * Poll question row: the question text and up to three tappable options.
         */
        public class OddsQuestionHolder extends RecyclerView.ViewHolder {
            private TextView titleView = null;
            private TextView option1View = null;
            private TextView option2View = null;
            private TextView option3View = null;

            public OddsQuestionHolder(@NonNull View itemView) {
                super(itemView);

                titleView = itemView.findViewById(R.id.textOddsTitle);
                option1View = itemView.findViewById(R.id.textOption1);
                option2View = itemView.findViewById(R.id.textOption2);
                option3View = itemView.findViewById(R.id.textOption3);
            }

            /**
             * Hides the options and drops their listeners so a question with fewer options shows
             * no leftovers from a recycled holder.
             */
            private void reset() {
                try {
                    titleView.setText("");
                    option1View.setText("");
                    option2View.setText("");
                    option3View.setText("");

                    option1View.setVisibility(View.GONE);
                    option2View.setVisibility(View.GONE);
                    option3View.setVisibility(View.GONE);

                    option1View.setClickable(true);
                    option1View.setOnClickListener(null);

                    option2View.setClickable(true);
                    option2View.setOnClickListener(null);

                    option3View.setClickable(true);
                    option3View.setOnClickListener(null);
                } catch (Exception e) {

                }
            }

            public void bind(JSONObject jItem) {
                try {
                    reset();
                    // Without a question the row stays blank.
                    if (jItem == null || jItem.length() == 0) return;
                    titleView.setText(jItem.optString("question", ""));
                    if (jItem.isNull("options")) return;
                    JSONArray jOptions = jItem.getJSONArray("options");
                    if (jOptions == null || jOptions.length() == 0) return;
                    // Options fill the three views in order and each click posts its own option
                    // object. Example: two options show the first two views and return before the
                    // third.
                    option1View.setText(jOptions.getJSONObject(0).optString("text", ""));
                    option1View.setClickable(true);
                    option1View.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                postPrediction(jOptions.getJSONObject(0));
                            } catch (Exception e) {

                            }
                        }
                    });
                    option1View.setVisibility(View.VISIBLE);
                    // The length checks stop at the last option, so extra options beyond three are
                    // not shown.
                    if (jOptions.length() <= 1) return;
                    option2View.setText(jOptions.getJSONObject(1).optString("text", ""));
                    option2View.setClickable(true);
                    option2View.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                postPrediction(jOptions.getJSONObject(1));
                            } catch (Exception e) {

                            }
                        }
                    });
                    option2View.setVisibility(View.VISIBLE);
                    if (jOptions.length() <= 2) return;
                    option3View.setText(jOptions.getJSONObject(2).optString("text", ""));
                    option3View.setClickable(true);
                    option3View.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                postPrediction(jOptions.getJSONObject(2));
                            } catch (Exception e) {

                            }
                        }
                    });
                    option3View.setVisibility(View.VISIBLE);
                } catch (Exception e) {

                }
            }
        }

        /**
         * Poll result row: question text, a chart of vote counts and up to three bookmaker rows.
         */
        public class OddsResultHolder extends RecyclerView.ViewHolder {
            private TextView titleView = null;
            private TextView closeButton = null;
            private OddsBarLineChartView chartView = null;
            private LinearLayout bettersLayout = null;

            public OddsResultHolder(@NonNull View itemView) {
                super(itemView);

                titleView = itemView.findViewById(R.id.textOddsTitle);
                closeButton = itemView.findViewById(R.id.textOddsClose);
                closeButton.setClickable(true);
                // Closing clears question and result, so hasOdds turns false, the new adapter
                // drops this row and every list row moves up one position.
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // question is cleared too, otherwise the row would come back in its
                        // question state.
                        question = null;
                        result = null;
                        refreshDetailAdapter();
                    }
                });
                chartView = itemView.findViewById(R.id.chartView);
                bettersLayout = itemView.findViewById(R.id.layoutBetters);
            }

            /**
             * Adds a LiveOddsView for each of the first three bookmakers in odds. Example: 5
             * bookmakers give 3 views, titled on the first and with logos on the last.
             */
            private void renderBetters() {
                try {
                    bettersLayout.removeAllViews();
                    if (odds == null || odds.isEmpty()) return;
                    List<JSONObject> odds = new ArrayList<>();
                    // The local list shadows the field, so the field is reached through
                    // NewLiveMatchDetailActivity.this.
                    if (NewLiveMatchDetailActivity.this.odds.size() < 3) {
                        odds.addAll(NewLiveMatchDetailActivity.this.odds);
                    } else {
                        for (int i = 0; i < 3; i++) {
                            odds.add(NewLiveMatchDetailActivity.this.odds.get(i));
                        }
                    }
                    for (int i = 0; i < odds.size(); i++) {
                        boolean bTitle = i == 0;
                        // With fewer than three bookmakers the last one present carries the logos.
                        boolean bLogos = i == odds.size() - 1;
                        LiveOddsView liveOddsView = new LiveOddsView(NewLiveMatchDetailActivity.this);
                        liveOddsView.bindOdds(odds.get(i), bTitle, bLogos, true);
                        // oddsHeight returns dp for the chosen title and logos combination,
                        // converted to pixels for the layout params.
                        int height = LiveOddsView.oddsHeight(bTitle, bLogos);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DimensionUtils.dpToPx(height));
                        liveOddsView.setLayoutParams(params);
                        bettersLayout.addView(liveOddsView);
                    }
                } catch (Exception e) {

                }
            }

            private void reset() {
                try {
                    titleView.setText("");
                    chartView.clearChart();
                    bettersLayout.removeAllViews();
                } catch (Exception e) {

                }
            }

            /**
             * The parameters shadow the activity fields of the same names; bind uses the values
             * passed by onBindViewHolder.
             */
            public void bind(JSONObject question, JSONObject result) {
                try {
                    reset();
                    if (question != null) {
                        titleView.setText(question.optString("question", ""));
                    }
                    // Without options the chart stays cleared, but the finally still renders the
                    // bookmakers.
                    if (result == null || result.length() == 0 || result.isNull("options")) return;
                    // A missing total becomes 0 and is passed to the chart unchanged.
                    int totalVotes = result.optInt("total", 0);
                    JSONArray options = result.getJSONArray("options");
                    if (options == null || options.length() == 0) return;
                    List<Integer> votes = new ArrayList<>();
                    for (int i = 0; i < options.length(); i++) {
                        // Options without a count are skipped, so the list passed to the chart can
                        // be shorter than options.
                        if (options.getJSONObject(i).isNull("count")) continue;
                        int voteCount = options.getJSONObject(i).getInt("count");
                        votes.add(voteCount);
                    }
                    // Counts are handed over raw; drawing is left to OddsBarLineChartView.
                    chartView.drawOdds(totalVotes, votes);
                } catch (Exception e) {
                } finally {
                    // In finally so bookmakers appear even when the result is incomplete.
                    renderBetters();
                }
            }
        }

        /**
         * Tab row mapping its three tabs to sections; rebuilt on every bind because each refresh
         * creates a new holder.
         */
        public class TabsHolder extends RecyclerView.ViewHolder {
            private MyTabLayout tabLayout = null;

            /**
             * Tabs 0, 1 and 2 switch to events, votes and commentaries.
             */
            private TabLayout.OnTabSelectedListener listener = new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    try {
                        int index = tab.getPosition();
                        // switchSection installs a new adapter, so this holder is discarded right
                        // after the callback.
                        if (index == 0) {
                            switchSection(MatchSection.events);
                        } else if (index == 1) {
                            switchSection(MatchSection.votes);
                        } else if (index == 2) {
                            switchSection(MatchSection.commentaries);
                        }
                    } catch (Exception e) {

                    }
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            };

            /**
             * The listener is attached here and then removed and re-added around every bind.
             */
            public TabsHolder(@NonNull View itemView) {
                super(itemView);

                tabLayout = itemView.findViewById(R.id.tabLayout);
                tabLayout.setTabMode(TabLayout.MODE_FIXED);
                // Fixed mode gives the tabs equal widths.
                tabLayout.addOnTabSelectedListener(listener);
            }

            /**
             * Removes the listener so adding tabs with a selection in bind does not call
             * onTabSelected, which would rebuild the adapter and bind this row again.
             */
            private void reset() {
                try {
                    tabLayout.removeAllTabs();
                    tabLayout.removeOnTabSelectedListener(listener);
                } catch (Exception e) {

                }
            }

            /**
             * Recreates the three tabs, selecting the one for the current section, then restores
             * the listener.
             */
            public void bind() {
                try {
                    reset();
                    TabLayout.Tab first = tabLayout.newTab();
                    first.setText("EVENTI");
                    TabLayout.Tab second = tabLayout.newTab();
                    second.setText("VOTI");
                    TabLayout.Tab third = tabLayout.newTab();
                    third.setText("CRONACA");
                    // The setSelected argument marks the tab of the current section without going
                    // through the listener.
                    tabLayout.addTab(first, section == MatchSection.events);
                    tabLayout.addTab(second, section == MatchSection.votes);
                    tabLayout.addTab(third, section == MatchSection.commentaries);
                    // Attached only after the tabs exist, so only user taps reach switchSection.
                    tabLayout.addOnTabSelectedListener(listener);
                } catch (Exception e) {

                }
            }
        }

        /**
         * One event per row, drawn on the home or away half with minute, icon, player, role and
         * detail.
         */
        public class EventHolder extends RecyclerView.ViewHolder {
            private RelativeLayout homeLayout = null;
            private TextView minutesHome = null;
            private ImageView eventImageHome = null;
            private CircleImageView playerImageHome = null;
            private TextView roleHome = null;
            private TextView playerHome = null;
            private TextView detailsHome = null;
            private RelativeLayout awayLayout = null;
            private TextView minutesAway = null;
            private ImageView eventImageAway = null;
            private CircleImageView playerImageAway = null;
            private TextView roleAway = null;
            private TextView playerAway = null;
            private TextView detailsAway = null;

            public EventHolder(@NonNull View itemView) {
                super(itemView);

                homeLayout = itemView.findViewById(R.id.homeLayout);
                minutesHome = itemView.findViewById(R.id.textMinutesHome);
                eventImageHome = itemView.findViewById(R.id.eventImageHome);
                playerImageHome = itemView.findViewById(R.id.playerImageHome);
                roleHome = itemView.findViewById(R.id.labelRoleHome);
                playerHome = itemView.findViewById(R.id.textPlayerHome);
                detailsHome = itemView.findViewById(R.id.textDetailsHome);

                awayLayout = itemView.findViewById(R.id.awayLayout);
                minutesAway = itemView.findViewById(R.id.textMinutesAway);
                eventImageAway = itemView.findViewById(R.id.eventImageAway);
                playerImageAway = itemView.findViewById(R.id.playerImageAway);
                roleAway = itemView.findViewById(R.id.labelRoleAway);
                playerAway = itemView.findViewById(R.id.textPlayerAway);
                detailsAway = itemView.findViewById(R.id.textDetailsAway);
            }

            /**
             * Only side "H" counts as home; a missing or different side goes to the away half.
             */
            private boolean isHomeSide(JSONObject event) {
                boolean bHome = false;
                try {
                    if (event == null || event.length() == 0 || event.isNull("side")) {
                        return bHome;
                    }
                    String sSide = event.optString("side", "");
                    bHome = sSide.equalsIgnoreCase("H");
                } catch (Exception e) {

                }
                return bHome;
            }

            private String getRole(String sPlayer) {
                String sRole = "";
                try {
                    if (roles == null || roles.length() == 0) return sRole;
                    sRole = roles.optString(sPlayer, "");
                } catch (Exception e) {

                }
                return sRole;
            }

            /**
             * Both halves become INVISIBLE rather than GONE, so they keep their space and the
             * shown half stays in its column.
             */
            private void reset() {
                try {
                    // The bind methods make only the used half visible again.
                    homeLayout.setVisibility(View.INVISIBLE);
                    minutesHome.setText("");
                    eventImageHome.setImageDrawable(null);
                    roleHome.setText("");
                    roleHome.setVisibility(View.INVISIBLE);
                    playerHome.setText("");
                    detailsHome.setText("");
                    detailsHome.setVisibility(View.GONE);
                    playerImageHome.setImageResource(R.drawable.player);
                    playerImageHome.setBorderColor(ContextCompat.getColor(NewLiveMatchDetailActivity.this, R.color.palegray2));

                    awayLayout.setVisibility(View.INVISIBLE);
                    minutesAway.setText("");
                    eventImageAway.setImageDrawable(null);
                    roleAway.setText("");
                    roleAway.setVisibility(View.INVISIBLE);
                    playerAway.setText("");
                    detailsAway.setText("");
                    detailsAway.setVisibility(View.GONE);
                    playerImageAway.setImageResource(R.drawable.player);
                    playerImageAway.setBorderColor(ContextCompat.getColor(NewLiveMatchDetailActivity.this, R.color.palegray2));
                } catch (Exception e) {
                }
            }

            /**
             * Fills the home half; the away version below does the same with the away views.
             */
            private void bindHome(JSONObject jEvent) {
                try {
                    minutesHome.setText(String.format(Locale.getDefault(), "%s'", jEvent.optString("minute", "")));
                    String sType = jEvent.optString("type", "");
                    if (!sType.isEmpty()) {
                        MyApplication.loadEventIcon(eventImageHome, sType);
                    }
                    String sPlayer;
                    String sDetails;
                    // For a substitution the incoming player is the main name and the outgoing
                    // player the detail line.
                    if (sType.equalsIgnoreCase("S")) {
                        sPlayer = jEvent.optString("in", "");
                        sDetails = jEvent.optString("out", "");
                    } else {
                        sPlayer = jEvent.optString("player", "");
                        sDetails = jEvent.optString("details", "");
                    }
                    String sRole = "";
                    // The picture and role lookup depend on the name; an event without one keeps
                    // the default picture.
                    if (!sPlayer.isEmpty()) {
                        playerHome.setText(sPlayer);
                        MyApplication.loadPlayerImage(playerImageHome, sPlayer, null, false);
                        sRole = getRole(sPlayer);
                    }
                    // A role gives the badge and the border colour; without one the grey border
                    // and hidden badge from reset stay.
                    if (!sRole.isEmpty()) {
                        roleHome.setText(sRole);
                        final int colorResource = MyApplication.getRoleColor(sRole);
                        playerImageHome.setBorderColor(ContextCompat.getColor(NewLiveMatchDetailActivity.this, colorResource));
                        roleHome.setBackgroundResource(MyApplication.getRoleBadgeBackground(sRole));
                        roleHome.setVisibility(View.VISIBLE);
                    }
                    if (!sDetails.isEmpty()) {
                        detailsHome.setText(sDetails);
                        detailsHome.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {

                } finally {
                    // In finally so the half is shown even when a step above fails.
                    homeLayout.setVisibility(View.VISIBLE);
                }
            }

            /**
             * Mirror of bindHome for the away half.
             */
            private void bindAway(JSONObject jEvent) {
                try {
                    minutesAway.setText(String.format(Locale.getDefault(), "%s'", jEvent.optString("minute", "")));
                    String sType = jEvent.optString("type", "");
                    if (!sType.isEmpty()) {
                        MyApplication.loadEventIcon(eventImageAway, sType);
                    }
                    String sPlayer;
                    String sDetails;
                    if (sType.equalsIgnoreCase("S")) {
                        sPlayer = jEvent.optString("in", "");
                        sDetails = jEvent.optString("out", "");
                    } else {
                        sPlayer = jEvent.optString("player", "");
                        sDetails = jEvent.optString("details", "");
                    }
                    String sRole = "";
                    if (!sPlayer.isEmpty()) {
                        playerAway.setText(sPlayer);
                        MyApplication.loadPlayerImage(playerImageAway, sPlayer, null, false);
                        sRole = getRole(sPlayer);
                    }
                    if (!sRole.isEmpty()) {
                        roleAway.setText(sRole);
                        final int colorResource = MyApplication.getRoleColor(sRole);
                        playerImageAway.setBorderColor(ContextCompat.getColor(NewLiveMatchDetailActivity.this, colorResource));
                        roleAway.setBackgroundResource(MyApplication.getRoleBadgeBackground(sRole));
                        roleAway.setVisibility(View.VISIBLE);
                    }
                    if (!sDetails.isEmpty()) {
                        detailsAway.setText(sDetails);
                        detailsAway.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {

                } finally {
                    awayLayout.setVisibility(View.VISIBLE);
                }
            }

            /**
             * Empty events stay blank: both halves remain invisible after reset.
             */
            public void bind(JSONObject jItem) {
                try {
                    reset();
                    if (jItem == null || jItem.length() == 0) return;
                    // Exactly one half is filled per row.
                    if (isHomeSide(jItem)) {
                        bindHome(jItem);
                    } else {
                        bindAway(jItem);
                    }
                } catch (Exception e) {
                }
            }
        }

        /**
         * Single row shown when the current section's list is empty; its texts come from
         * onBindViewHolder.
         */
        public class EmptyHolder extends RecyclerView.ViewHolder {
            private TextView titleView = null;
            private TextView messageView = null;

            public EmptyHolder(@NonNull View itemView) {
                super(itemView);
                titleView = itemView.findViewById(R.id.textTitle);
                messageView = itemView.findViewById(R.id.textMessage);
            }

            private void reset() {
                try {
                    titleView.setText("");
                    messageView.setText("");
                } catch (Exception e) {
                }
            }

            /**
             * reset runs first so a failing setText never shows stale text.
             */
            public void bind(String sTitle, String sMessage) {
                try {
                    reset();
                    titleView.setText(sTitle);
                    messageView.setText(sMessage);
                } catch (Exception e) {

                }
            }
        }

        /**
         * Commentary row: time, text and an icon chosen from the commentary type.
         */
        public class CommentaryHolder extends RecyclerView.ViewHolder {
            private TextView minutes = null;
            private TextView comment = null;
            private ImageView eventImage = null;

            public CommentaryHolder(@NonNull View itemView) {
                super(itemView);
                minutes = itemView.findViewById(R.id.textMinutes);
                eventImage = itemView.findViewById(R.id.eventImage);
                comment = itemView.findViewById(R.id.textComment);
            }

            /**
             * Defaults are "-" for the minute and a blank comment, kept when the item lacks them.
             */
            private void reset() {
                try {
                    minutes.setText("-");
                    eventImage.setImageDrawable(null);
                    comment.setText(" ");
                } catch (Exception e) {
                }
            }

            public void bind(JSONObject jItem) {
                try {
                    reset();
                    String sMinutes = jItem.optString("time", "");
                    if (!sMinutes.isEmpty()) minutes.setText(sMinutes);
                    // A missing comment shows a single space.
                    comment.setText(jItem.optString("comment", " "));
                    String sType = jItem.optString("type", "");
                    // Maps commentary types to the event icon codes used elsewhere; these
                    // comparisons ignore case.
                    if (sType.equalsIgnoreCase("yellow card")) {
                        MyApplication.loadEventIcon(eventImage, "YC");
                    } else if (sType.equalsIgnoreCase("red card")) {
                        MyApplication.loadEventIcon(eventImage, "RC");
                    } else if (sType.equalsIgnoreCase("goal")) {
                        MyApplication.loadEventIcon(eventImage, "G");

                    } else if (sType.equalsIgnoreCase("substitution")) {
                        MyApplication.loadEventIcon(eventImage, "OUT");

                    } else if (sType.equalsIgnoreCase("miss")) {
                        MyApplication.loadEventIcon(eventImage, "MP");
                    } else if (sType.equalsIgnoreCase("attempt blocked")
                        || sType.equalsIgnoreCase("attempt saved")) {
                        MyApplication.loadEventIcon(eventImage, "SP");
                    } else if (sType.equalsIgnoreCase("free kick won" )) {
                        MyApplication.loadEventIcon(eventImage, "ASS");
                    } else if (sType.equalsIgnoreCase("corner")) {
                        MyApplication.loadEventIcon(eventImage, "corner");
                    } else if (sType.startsWith("start") || sType.startsWith("end")
                        || sType.equalsIgnoreCase("offside")
                        ) {
                        // The "start" and "end" prefixes are compared with case, unlike the other
                        // types; "offside" shares the same icon.
                        MyApplication.loadEventIcon(eventImage, "PEN");
                    }
                    else {
                        // Any other type shows the chronometer icon.
                        eventImage.setImageResource(R.drawable.chronometer);
                    }
                } catch (Exception e) {
                }
            }
        }

        /**
         * One votes row: a home and an away player with role, mark and event icons, or the
         * separator's neighbours.
         */
        public class VoteHolder extends RecyclerView.ViewHolder {
            private RelativeLayout homeLayout = null;
            private CircleImageView homeImage = null;
            private TextView homeRole = null;
            private TextView homeName = null;
            private TextView homeVote = null;
            private RelativeLayout awayLayout = null;
            private CircleImageView awayImage = null;
            private TextView awayRole = null;
            private TextView awayName = null;
            private TextView awayVote = null;
            private LinearLayout homeEvents = null;
            private LinearLayout awayEvents = null;

            public VoteHolder(@NonNull View itemView) {
                super(itemView);
                homeLayout = itemView.findViewById(R.id.layoutHome);
                homeImage = itemView.findViewById(R.id.playerImageHome);
                homeRole = itemView.findViewById(R.id.labelRoleHome);
                homeName = itemView.findViewById(R.id.textPlayerHome);
                homeVote = itemView.findViewById(R.id.textVoteHome);

                awayLayout = itemView.findViewById(R.id.layoutAway);
                awayImage = itemView.findViewById(R.id.playerImageAway);
                awayRole = itemView.findViewById(R.id.labelRoleAway);
                awayName = itemView.findViewById(R.id.textPlayerAway);
                awayVote = itemView.findViewById(R.id.textVoteAway);

                homeEvents = itemView.findViewById(R.id.layoutEventsHome);
                awayEvents = itemView.findViewById(R.id.layoutEventsAway);
            }

            /**
             * Same lookup as the activity's getRole, reading the shared roles.
             */
            private String getRole(String sPlayer) {
                String sRole = "";
                try {
                    if (roles == null || roles.length() == 0) return sRole;
                    sRole = roles.optString(sPlayer, "");
                } catch (Exception e) {

                }
                return sRole;
            }

            /**
             * Hides both halves, drops their clicks and clears event icons, since recycled holders
             * may carry another row's players.
             */
            private void reset() {
                try {
                    homeLayout.setVisibility(View.INVISIBLE);
                    homeLayout.setClickable(false);
                    homeLayout.setOnClickListener(null);
                    homeRole.setText("");
                    homeRole.setVisibility(View.INVISIBLE);
                    homeName.setText("");
                    homeImage.setImageResource(R.drawable.player);
                    homeImage.setBorderColor(ContextCompat.getColor(NewLiveMatchDetailActivity.this, R.color.palegray2));
                    homeVote.setText("");
                    awayLayout.setVisibility(View.INVISIBLE);
                    awayLayout.setClickable(false);
                    awayLayout.setOnClickListener(null);
                    awayRole.setText("");
                    awayRole.setVisibility(View.INVISIBLE);
                    awayName.setText("");
                    awayImage.setImageResource(R.drawable.player);
                    awayImage.setBorderColor(ContextCompat.getColor(NewLiveMatchDetailActivity.this, R.color.palegray2));
                    awayVote.setText("");
                    homeEvents.removeAllViews();
                    awayEvents.removeAllViews();
                } catch (Exception e) {

                }
            }

            /**
             * Adds one 15 dp icon per event that concerns sPlayer and returns how many were added.
             * Home icons get their 4 dp margin on the right, away icons on the left.
             */
            private int renderEvents(JSONArray events, String sPlayer, LinearLayout container, boolean home) {
                int renderedEvents = 0;
                try {
                    container.removeAllViews();
                    // Nothing is rendered without events or a player name, and 0 is returned.
                    if (events == null || events.length() == 0 || sPlayer == null || sPlayer.isEmpty()) return renderedEvents;
                    float scale = NewLiveMatchDetailActivity.this.getResources().getDisplayMetrics().density;
                    // Density turns dp into pixels. Example: density 2.0 gives 30 px icons and 8
                    // px margins.
                    int mWidth = (int) (15 * scale);
                    int mHeight = (int) (15 * scale);
                    int mMargin = (int) (4 * scale);
                    for (int i = 0; i < events.length(); i++) {
                        JSONObject jEvent = events.optJSONObject(i);
                        if (jEvent == null || jEvent.length() == 0) continue;
                        String sType = jEvent.optString("type", "");
                        String sName = jEvent.optString("player", "");
                        String sDetail = jEvent.optString("details", "");
                        ImageView im = new ImageView(NewLiveMatchDetailActivity.this);
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(mWidth, mHeight);
                        // The margin side differs so icons are spaced on opposite sides for the
                        // two halves.
                        if (home) {
                            lp.setMargins(0, 0, mMargin, 0);
                        } else {
                            lp.setMargins(mMargin, 0, 0, 0);
                        }
                        im.setLayoutParams(lp);
                        String sIcon = null;
                        // A substitution shows IN or OUT depending on which field names the
                        // player; another event shows its own type when the player is named, and a
                        // goal naming the player in "details" shows the ASS icon.
                        if (sType.equalsIgnoreCase("S")) {
                            String sIn = jEvent.optString("in", "");
                            String sOut = jEvent.optString("out", "");
                            if (sIn.equalsIgnoreCase(sPlayer)) {
                                sIcon = MyApplication.loadEventIcon(im, "IN");
                            } else if (sOut.equalsIgnoreCase(sPlayer)){
                                sIcon = MyApplication.loadEventIcon(im, "OUT");
                            }
                        } else {
                            // Events where the player appears only in details, other than goals,
                            // add no icon.
                            if (sName.equalsIgnoreCase(sPlayer)) {
                                sIcon = MyApplication.loadEventIcon(im, sType);
                            }
                            else if (sType.equalsIgnoreCase("G"))
                                if (sDetail.equalsIgnoreCase(sPlayer)) {
                                    sIcon = MyApplication.loadEventIcon(im, "ASS");
                                }
                        }
                        // loadEventIcon's return value decides; an empty or null code leaves the
                        // ImageView out of the row.
                        if (sIcon != null && !sIcon.isEmpty()) {
                            container.addView(im);
                            renderedEvents++;
                        }
                    }
                } catch (Exception e) {
                }
                return renderedEvents;
            }

            /**
             * Sets the mark text and colour and renders the events. "0" shows SV in grey; "" shows
             * 6 in green; other text is parsed after turning a comma into a dot. A null mark shows
             * SV when icons were rendered, else nothing.
             */
            private void setVote(String sMark, JSONArray jEvents, String sPlayer, TextView vote, LinearLayout container, boolean home) {
                try {
                    int renderedEvents = renderEvents(jEvents, sPlayer, container, home);
                    if (sMark != null) {
                        // Compared as text, so "0,0" is parsed as a number instead.
                        if (sMark.equalsIgnoreCase("0")) {
                            vote.setText("SV");
                            vote.setTextColor(Color.parseColor("#99A3B5"));
                        }
                        else if (sMark.isEmpty()) {
                            // A player without a mark is shown with 6 in green.
                            vote.setText("6");
                            vote.setTextColor(Color.parseColor("#04A464"));
                        }
                        else {
                            // Example: "6,5" becomes 6.5; unparsable text throws and the catch
                            // leaves the mark blank from reset.
                            Float fVoto = Float.parseFloat(sMark.replace(",", "."));
                            // Whole values print without decimals, e.g. "7" shows 7; others use
                            // one decimal in the device locale, so 6.5 may appear as 6,5.
                            if (fVoto == Math.round(fVoto)) {
                                vote.setText(String.format(Locale.getDefault(), "%d", fVoto.intValue()));
                            } else {
                                vote.setText(String.format(Locale.getDefault(), "%.1f", fVoto));
                            }
                            // 6 or more is green; below 6 is red.
                            if (fVoto >= 6) vote.setTextColor(Color.parseColor("#04A464"));
                            else  vote.setTextColor(Color.parseColor("#B6164E"));
                        }
                    } else if (renderedEvents > 0) {
                        // Reached only when the "vote" key is absent, since optString with a null
                        // default returns null only then.
                        vote.setText("SV");
                        vote.setTextColor(Color.parseColor("#99A3B5"));
                    }
                    else {
                        vote.setText("");
                    }
                } catch (Exception e) {
                }
            }

            /**
             * Fills the home half of a vote row; a NULL or empty side keeps it hidden.
             */
            private void bindHome(JSONObject jVote) {
                // The away counterpart works the same way.
                if (jVote == null || jVote.length() == 0) {
                    homeLayout.setVisibility(View.INVISIBLE);
                    return;
                }
                try {
                    String sName = jVote.optString("player", "");
                    String sRole = "";
                    if (!sName.isEmpty()) {
                        homeName.setText(sName);
                        MyApplication.loadPlayerImage(homeImage, sName, null, false);
                        sRole = getRole(sName);
                    }
                    if (!sRole.isEmpty()) {
                        homeRole.setText(sRole);
                        final int colorResource = MyApplication.getRoleColor(sRole);
                        homeImage.setBorderColor(ContextCompat.getColor(NewLiveMatchDetailActivity.this, colorResource));
                        homeRole.setBackgroundResource(MyApplication.getRoleBadgeBackground(sRole));
                        homeRole.setVisibility(View.VISIBLE);
                    }
                    // A vote object without events gets an empty array, so only the mark is shown.
                    setVote(jVote.optString("vote", null), jVote.isNull("events") ? new JSONArray() : jVote.getJSONArray("events"), sName, homeVote, homeEvents, true);
                    homeLayout.setClickable(true);
                    // The click passes the whole vote object; openPlayerStats reads its "player"
                    // and needs a known role.
                    homeLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openPlayerStats(jVote);
                        }
                    });
                } catch (Exception e) {
                    Log.e("vote", e.getLocalizedMessage());
                } finally {
                    // In finally so a filled side is shown even when a step above fails.
                    homeLayout.setVisibility(View.VISIBLE);
                }
            }

            /**
             * Mirror of bindHome for the away side.
             */
            private void bindAway(JSONObject jVote) {
                if (jVote == null || jVote.length() == 0) {
                    awayLayout.setVisibility(View.INVISIBLE);
                    return;
                }
                try {
                    String sName = jVote.optString("player", "");
                    String sRole = "";
                    if (!sName.isEmpty()) {
                        awayName.setText(sName);
                        MyApplication.loadPlayerImage(awayImage, sName, null, false);
                        sRole = getRole(sName);
                    }
                    if (!sRole.isEmpty()) {
                        awayRole.setText(sRole);
                        final int colorResource = MyApplication.getRoleColor(sRole);
                        awayImage.setBorderColor(ContextCompat.getColor(NewLiveMatchDetailActivity.this, colorResource));
                        awayRole.setBackgroundResource(MyApplication.getRoleBadgeBackground(sRole));
                        awayRole.setVisibility(View.VISIBLE);
                    }
                    setVote(jVote.optString("vote", null), jVote.isNull("events") ? new JSONArray() : jVote.getJSONArray("events"), sName, awayVote, awayEvents, false);
                    awayLayout.setClickable(true);
                    awayLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openPlayerStats(jVote);
                        }
                    });
                } catch (Exception e) {
                } finally {
                    awayLayout.setVisibility(View.VISIBLE);
                }
            }

            /**
             * The separator row never reaches here; getItemViewType sends it to GroupHolder.
             */
            public void bind(JSONObject jItem) {
                try {
                    reset();
                    if (jItem == null || jItem.length() == 0) return;
                    // JSONObject.NULL cells from buildVotes become null, which hides that half.
                    bindHome(jItem.isNull("home") ? null : jItem.getJSONObject("home"));
                    bindAway(jItem.isNull("away") ? null : jItem.getJSONObject("away"));
                } catch (Exception e) {
                }
            }
        }
        
        /**
         * Separator row between starters and bench players.
         */
        public class GroupHolder extends RecyclerView.ViewHolder {
            private TextView titleView = null;

            public GroupHolder(@NonNull View itemView) {
                super(itemView);
                titleView = itemView.findViewById(R.id.textTitle);
            }

            private void reset() {
                try {
                    titleView.setText("");
                } catch (Exception e) {
                }
            }

            /**
             * Title comes from onBindViewHolder.
             */
            public void bind(String sTitle) {
                try {
                    reset();
                    titleView.setText(sTitle);
                } catch (Exception e) {
                }
            }
        }

        /**
         * One bookmaker row: logo, up to three odds slots with the best one highlighted, optional
         * title and logos strip.
         */
        public class OddsHolder extends RecyclerView.ViewHolder {
            private RoundedImageView logoView = null;
            private LinearLayout option1Layout = null;
            private LinearLayout option2Layout = null;
            private LinearLayout option3Layout = null;
            private TextView titleView = null;
            private TextView odd1Name = null;
            private TextView odd1Value = null;
            private TextView oddXName = null;
            private TextView oddXValue = null;
            private TextView odd2Name = null;
            private TextView odd2Value = null;
            private RelativeLayout logosLayout = null;

            public OddsHolder(@NonNull View itemView) {
                super(itemView);
                logoView = itemView.findViewById(R.id.imageOddsLogo);
                titleView = itemView.findViewById(R.id.textOddsTitle);
                odd1Name = itemView.findViewById(R.id.textOdds1Title);
                odd1Value = itemView.findViewById(R.id.textOdds1Value);
                oddXName = itemView.findViewById(R.id.textOddsXTitle);
                oddXValue = itemView.findViewById(R.id.textOddsXValue);
                odd2Name = itemView.findViewById(R.id.textOdds2Title);
                odd2Value = itemView.findViewById(R.id.textOdds2Value);
                logosLayout = itemView.findViewById(R.id.layoutOddsLogos);
                option1Layout = itemView.findViewById(R.id.layoutOption1);
                option2Layout = itemView.findViewById(R.id.layoutOption2);
                option3Layout = itemView.findViewById(R.id.layoutOption3);
            }

            /**
             * A best slot gets azure text and the highlighted background; others get dark text and
             * the default background.
             */
            private void applyBest(boolean bBest, LinearLayout layout, TextView title, TextView value) {
                try {
                    if (!bBest) {
                        title.setTextColor(ContextCompat.getColor(NewLiveMatchDetailActivity.this, R.color.darktext));
                        value.setTextColor(ContextCompat.getColor(NewLiveMatchDetailActivity.this, R.color.darktext));
                        layout.setBackgroundResource(R.drawable.new_live_odds_background);
                    } else {
                        title.setTextColor(ContextCompat.getColor(NewLiveMatchDetailActivity.this, R.color.azureColor));
                        value.setTextColor(ContextCompat.getColor(NewLiveMatchDetailActivity.this, R.color.azureColor));
                        layout.setBackgroundResource(R.drawable.new_live_odds_background_best);
                    }
                } catch (Exception e) {
                }
            }

            /**
             * Restores default colours and drops all clicks so a recycled row does not keep
             * another bookmaker's highlight or link.
             */
            private void reset() {
                try {
                    titleView.setVisibility(View.GONE);
                    logosLayout.setVisibility(View.GONE);

                    logoView.setImageDrawable(null);
                    logoView.setClickable(false);
                    logoView.setOnClickListener(null);

                    odd1Name.setText("");
                    odd1Value.setText("");
                    oddXName.setText("");
                    oddXValue.setText("");
                    odd2Name.setText("");
                    odd2Value.setText("");

                    odd1Name.setTextColor(ContextCompat.getColor(NewLiveMatchDetailActivity.this, R.color.darktext));
                    odd1Value.setTextColor(ContextCompat.getColor(NewLiveMatchDetailActivity.this, R.color.darktext));
                    option1Layout.setBackgroundResource(R.drawable.new_live_odds_background);

                    oddXName.setTextColor(ContextCompat.getColor(NewLiveMatchDetailActivity.this, R.color.darktext));
                    oddXValue.setTextColor(ContextCompat.getColor(NewLiveMatchDetailActivity.this, R.color.darktext));
                    option2Layout.setBackgroundResource(R.drawable.new_live_odds_background);

                    odd2Name.setTextColor(ContextCompat.getColor(NewLiveMatchDetailActivity.this, R.color.darktext));
                    odd2Value.setTextColor(ContextCompat.getColor(NewLiveMatchDetailActivity.this, R.color.darktext));
                    option3Layout.setBackgroundResource(R.drawable.new_live_odds_background);

                    option1Layout.setClickable(false);
                    option1Layout.setOnClickListener(null);

                    option2Layout.setClickable(false);
                    option2Layout.setOnClickListener(null);

                    option3Layout.setClickable(false);
                    option3Layout.setOnClickListener(null);
                } catch (Exception e) {

                }
            }

            /**
             * bTitle and bLogos come from the row's place in the odds list, set by
             * onBindViewHolder.
             */
            public void bind(JSONObject jItem, boolean bTitle, boolean bLogos) {
                try {
                    reset();
                    // Set before the data check, so even a bookmaker without data keeps the title
                    // and logos strip in the right rows.
                    titleView.setVisibility(bTitle ? View.VISIBLE : View.GONE);
                    logosLayout.setVisibility(bLogos ? View.VISIBLE : View.GONE);
                    if (jItem == null || jItem.length() == 0) return;

                    // The same link serves the logo and all three slots; with an empty link the
                    // listeners are still set but do nothing.
                    String sLink = jItem.optString("link", "");
                    String sLogo = jItem.optString("image", "");
                    if (!sLogo.isEmpty()) {
                        // Loading runs through the shared Universal Image Loader instance with the
                        // activity's cached options.
                        ImageLoader.getInstance().displayImage(sLogo, logoView, imageOptions);
                        logoView.setClickable(true);
                        logoView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    if (sLink.isEmpty()) return;
                                    AnalyticsHelper.logEventWithParam("BookmakerOddsClicked", "LiveMatchOdds");
                                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(sLink));
                                    startActivity(i);
                                } catch (ActivityNotFoundException e) {
                                    ToastUtils.normal(NewLiveMatchDetailActivity.this, "Errore aprendo il link.").show();
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                    // The first three entries fill slots 1, X and 2 in order; with fewer entries
                    // the later slots stay blank, unhighlighted and not clickable.
                    JSONArray odds = jItem.optJSONArray("odds");
                    if (odds == null || odds.length() == 0) return;

                    odd1Name.setText(odds.getJSONObject(0).optString("name", ""));
                    odd1Value.setText(odds.getJSONObject(0).optString("value", ""));
                    // A missing "best" flag counts as false.
                    applyBest(odds.getJSONObject(0).optBoolean("best", false), option1Layout, odd1Name, odd1Value);
                    option1Layout.setClickable(true);
                    option1Layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // Each tap logs the click first and then opens the link; only a
                                // missing handler activity is caught and shown as a toast.
                                if (sLink.isEmpty()) return;
                                AnalyticsHelper.logEventWithParam("BookmakerOddsClicked", "LiveMatchOdds");
                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(sLink));
                                startActivity(i);
                            } catch (ActivityNotFoundException e) {
                                ToastUtils.normal(NewLiveMatchDetailActivity.this, "Errore aprendo il link.").show();
                                e.printStackTrace();
                            }
                        }
                    });
                    // Second slot only when at least two odds are present.
                    if (odds.length() >= 2) {
                        oddXName.setText(odds.getJSONObject(1).optString("name", ""));
                        oddXValue.setText(odds.getJSONObject(1).optString("value", ""));
                        applyBest(odds.getJSONObject(1).optBoolean("best", false), option2Layout, oddXName, oddXValue);
                        option2Layout.setClickable(true);
                        option2Layout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    if (sLink.isEmpty()) return;
                                    AnalyticsHelper.logEventWithParam("BookmakerOddsClicked", "LiveMatchOdds");
                                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(sLink));
                                    startActivity(i);
                                } catch (ActivityNotFoundException e) {
                                    ToastUtils.normal(NewLiveMatchDetailActivity.this, "Errore aprendo il link.").show();
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                    // Third slot only when at least three odds are present; further entries are
                    // not shown.
                    if (odds.length() >= 3) {
                        odd2Name.setText(odds.getJSONObject(2).optString("name", ""));
                        odd2Value.setText(odds.getJSONObject(2).optString("value", ""));
                        applyBest(odds.getJSONObject(2).optBoolean("best", false), option3Layout, odd2Name, odd2Value);
                        option3Layout.setClickable(true);
                        option3Layout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    if (sLink.isEmpty()) return;
                                    AnalyticsHelper.logEventWithParam("BookmakerOddsClicked", "LiveMatchOdds");
                                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(sLink));
                                    startActivity(i);
                                } catch (ActivityNotFoundException e) {
                                    ToastUtils.normal(NewLiveMatchDetailActivity.this, "Errore aprendo il link.").show();
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                } catch (Exception e) {

                }
            }
        }
    }
}
