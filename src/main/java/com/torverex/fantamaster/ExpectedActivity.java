/*
 * Shows the probable-lineups screen for a list of matches: a horizontal strip of match chips and,
 * below it, one long vertical list describing the selected match. loadExpectedData fills lineups
 * and players, first from the cache and then from the network. updateBenchSize and loadRecentForm
 * then derive benchSize, recentForm, the bookmaker list and the poll question for the entry at
 * selectedMatch, and both adapters are notified. ExpectedAdapter turns each list position into a
 * section by arithmetic on benchSize and the uncertain-player counts, then hands it to a bind
 * method that reads lineups[selectedMatch] and its selectedLeagueId sub-object. Tapping a chip in
 * MatchesAdapter changes selectedMatch and repeats that derivation. The poll card moves between
 * its question and result states through question and questionResult, which submitPrediction and
 * the close button update.
 */
package com.torverex.fantamaster;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.torverex.fantamaster.newlive.LiveOddsView;
import com.torverex.fantamaster.newstats.NewStatsDetailActivity;
import com.torverex.fantamaster.utils.oddschart.OddsBarLineChartView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import cz.msebera.android.httpclient.Header;
import com.loopj.android.http.JsonHttpResponseHandler;

/**
 * Both inner adapters read this activity's fields directly, so any change to lineups,
 * selectedMatch or selectedLeagueId must be followed by updateBenchSize, loadRecentForm and an
 * adapter notify, as the network callback and the match click listener do.
 */
public class ExpectedActivity extends MyBaseActivity {

    /**
     * Created only when there is no cache or reading it throws; it stays null when cached data is
     * shown, which is why every dismiss checks it first.
     */
    private Dialog loadingDialog;
    /**
     * Set to true once network data has been applied; the cache read callback checks it so that a
     * late cache answer cannot overwrite fresher data.
     */
    private boolean networkLoaded;

    /**
     * One JSONObject per match. Each holds home, away, date, the optional tv and news objects, the
     * injured, in-doubt and banned arrays, the latest-results history, odds_info, and one nested
     * object per source id with lineups, bench, uncertain players, mods and has_probs. It starts
     * empty, so the list shows nothing until data arrives.
     */
    private JSONArray lineups = new JSONArray();
    /**
     * Player details keyed by the player name exactly as it appears in the lineup entries; each
     * value carries favg, mavg and a one-letter role. Names with no entry are drawn with dashes.
     */
    private JSONObject players = new JSONObject();

    /**
     * Index into lineups of the match shown in the vertical list; MatchesAdapter highlights the
     * chip at the same index.
     */
    private int selectedMatch=0;
    /**
     * Key of the per-source object read inside each match. The default "fm" is the id of the first
     * entry that initLeagues creates.
     */
    private String selectedLeagueId = "fm";
    /**
     * Whether the averages block of each lineup row is shown. It starts as the inverse of the
     * stored "expected_lineups_compressed" preference and is flipped by the action-bar button.
     */
    private boolean lineupsExpanded=true;

    /**
     * Map keys shared by every entry of leagueList.
     */
    private final static String KEY_LEAGUE_ID = "id";
    private final static String KEY_LEAGUE_NAME = "name";

    /**
     * Four source entries, each holding an id and a display name, built by initLeagues.
     */
    private ArrayList<Map<String,String>> leagueList;

    /**
     * Number of bench rows shown, equal to the longer of the two benches. The positions of every
     * section after the bench shift with it.
     */
    private int benchSize=0;
    /**
     * Image options with memory and disk caching, passed to the image loader for bookmaker logos.
     */
    private final com.nostra13.universalimageloader.core.DisplayImageOptions imageOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();

    /**
     * Sets benchSize from the selected match and source. For a home bench of 7 and an away bench
     * of 9 it gives 9 rows. If a key is missing, the exception is printed and benchSize keeps its
     * previous value.
     */
    private void updateBenchSize() {
        try {
            JSONObject lineup = lineups.getJSONObject(selectedMatch).getJSONObject(selectedLeagueId);
            JSONArray homeBench = lineup.getJSONArray("home_bench");
            JSONArray awayBench = lineup.getJSONArray("away_bench");
            benchSize = Math.max(homeBench.length(), awayBench.length());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills one half of a lineup row with the player at position in lineup. When showProbs is
     * true, each lineup entry must carry an int "prob"; an optional "index" adds a coloured badge.
     * Player averages and role come from players, not from the lineup entry.
     */
    private void bindPlayerRow(LinearLayout rowLayout, JSONArray lineup, int position, boolean showProbs) throws JSONException {
        // isNull is also true for an index past the end of the array, so the shorter bench side
        // gets an INVISIBLE row that keeps its width and leaves the other side aligned.
        if(!lineup.isNull(position)) {
            String player = lineup.getJSONObject(position).getString("player");

            TextView playerName = rowLayout.findViewById(R.id.playerName);
            TextView role = rowLayout.findViewById(R.id.role);
            ProgressBar prob= rowLayout.findViewById(R.id.playerProb);
            TextView probText= rowLayout.findViewById(R.id.prob);
            TextView fmedia= rowLayout.findViewById(R.id.fmedia);
            TextView media = rowLayout.findViewById(R.id.media);
            TextView index = rowLayout.findViewById(R.id.index);
            FrameLayout roleContainer = rowLayout.findViewById(R.id.roleContainer);
            FrameLayout indexContainer = rowLayout.findViewById(R.id.indexContainer);
            final String roleLetter;

            // Recycled rows may still hold a listener from another player, so it is cleared before
            // deciding whether this player gets one.
            rowLayout.setClickable(false);
            rowLayout.setOnClickListener(null);

            // A player missing from players gets dashes, a grey role badge and no click listener,
            // so tapping the row does nothing.
            if(players.isNull(player)){
                fmedia.setText("-");
                media.setText("-");
                roleLetter = "-";
                role.setText(roleLetter);
                role.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
                roleContainer.setBackgroundResource(R.drawable.gr_small_background);
            } else {
                role.setTextColor(Color.WHITE);
                JSONObject playerData = players.getJSONObject(player);
                Double pFavg = playerData.getDouble("favg");
                Double pMavg = playerData.getDouble("mavg");
                // An average of exactly 0 is shown as "-"; for example favg 6.25 shows "6.25" and
                // favg 0.0 shows "-".
                fmedia.setText(""+(pFavg==0?"-":pFavg));
                media.setText(""+(pMavg==0?"-":pMavg));
                roleLetter = playerData.getString("role");
                role.setText(roleLetter);
                setRoleBackground(roleContainer, roleLetter);
                rowLayout.setClickable(false);
                rowLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openPlayerStats(player, roleLetter);
                    }
                });
            }

            // The badge colour comes from the index value: 5 and 4 are green, 3 and 2 are orange,
            // and 1 or lower is red. Without an "index" key the badge is removed from the layout.
            if(!lineup.getJSONObject(position).isNull("index")){
                int indexValue = lineup.getJSONObject(position).getInt("index");
                index.setText(""+indexValue);
                if(indexValue>=4){
                    index.setTextColor(ContextCompat.getColor(this, R.color.greenSubstitution));
                    indexContainer.setBackgroundResource(R.drawable.expected_index_background_g);
                } else if(indexValue >= 2) {
                    index.setTextColor(ContextCompat.getColor(this, R.color.orangeMatch));
                    indexContainer.setBackgroundResource(R.drawable.expected_index_background_o);
                } else {
                    index.setTextColor(ContextCompat.getColor(this, R.color.redSubstitution));
                    indexContainer.setBackgroundResource(R.drawable.expected_index_background_r);
                }
                indexContainer.setVisibility(View.VISIBLE);
            } else {
                indexContainer.setVisibility(View.GONE);
            }

            playerName.setText(player.toUpperCase());

            // The probability is read only when showProbs is true, because lineups without
            // probabilities may lack the "prob" key.
            if(showProbs){
                int probValue = lineup.getJSONObject(position).getInt("prob");
                // Raised to at least 5 so the bar never looks empty: a raw 0 shows "5%" in red, 45
                // shows "45%" in orange, and 92 shows "92%" in green.
                probValue = Math.max(5,probValue);
                probText.setText(probValue+"%");
                prob.setProgress(Math.max(5,probValue));

                if(probValue>=90){
                    probText.setTextColor(ContextCompat.getColor(this, R.color.greenSubstitution));
                    prob.setProgressDrawable(ContextCompat.getDrawable(this, R.drawable.expected_player_bar));
                } else if(probValue >= 30) {
                    probText.setTextColor(ContextCompat.getColor(this, R.color.orangeMatch));
                    prob.setProgressDrawable(ContextCompat.getDrawable(this, R.drawable.expected_player_bar_o));
                } else {
                    probText.setTextColor(ContextCompat.getColor(this, R.color.redSubstitution));
                    prob.setProgressDrawable(ContextCompat.getDrawable(this, R.drawable.expected_player_bar_r));
                }
                rowLayout.findViewById(R.id.probContainer).setVisibility(View.VISIBLE);
            } else {
                rowLayout.findViewById(R.id.probContainer).setVisibility(View.GONE);
            }

            rowLayout.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE, so the row still takes its space in the row pair.
            rowLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Fills the suspended section from the match-level home_banned and away_banned arrays, which
     * are shared by every source, each entry marked with a red-card icon.
     */
    private void bindSuspended(ExpectedAdapter.ExpectedViewHolder holder) throws JSONException {
        JSONObject match = lineups.getJSONObject(selectedMatch);
        JSONArray homeSuspended = match.getJSONArray("home_banned");
        JSONArray awaySuspended = match.getJSONArray("away_banned");
        addPlayerList(holder.textualContainer1, homeSuspended,true,R.drawable.redcard);
        addPlayerList(holder.textualContainer2, awaySuspended,false,R.drawable.redcard);
        // This layout is recycled between the injured, doubtful and suspended sections, and only
        // the injured section shows the unavailable link, so it is hidden and its listener dropped
        // here.
        holder.itemView.findViewById(R.id.unavailableLayout).setVisibility(View.GONE);
        holder.itemView.findViewById(R.id.unavailableButton).setOnClickListener(null);
    }

    /**
     * Binds one uncertain-player duel. Each entry of lineup has player1, player2 and integer prob1
     * and prob2 used for both the bars and the percentage texts. Roles come from players, with "-"
     * and the grey badge when a name is unknown.
     */
    private void bindPlayerPair(final ExpectedAdapter.ExpectedViewHolder holder, JSONArray lineup, int position) throws JSONException{
        JSONObject playerObj = lineup.getJSONObject(position);
        String p1 = playerObj.getString("player1");
        String p2 = playerObj.getString("player2");
        FrameLayout roleContainer1 = holder.roleContainer1;
        FrameLayout roleContainer2 = holder.roleContainer2;

        if(!players.isNull(p1)) {
            JSONObject p = players.getJSONObject(p1);
            String role = p.getString("role");
            setRoleBackground(roleContainer1, role);
            holder.role1.setText(role);
        } else {
            holder.role1.setText("-");
            setRoleBackground(roleContainer1, "-");
        }
        if(!players.isNull(p2)) {
            JSONObject p = players.getJSONObject(p2);
            String role = p.getString("role");
            setRoleBackground(roleContainer2, role);
            holder.role2.setText(role);
        }else{
            holder.role2.setText("-");
            setRoleBackground(roleContainer2, "-");
        }
        holder.player1.setText(p1.toUpperCase());
        holder.player2.setText(p2.toUpperCase());
        holder.playerProb1.setProgress(playerObj.getInt("prob1"));
        holder.playerProb2.setProgress(playerObj.getInt("prob2"));
        holder.prob1.setText(playerObj.getInt("prob1")+"%");
        holder.prob2.setText(playerObj.getInt("prob2")+"%");
    }
    /**
     * Fills the match header: team names, optional mods, date, TV link, news card, last-results
     * dots and the poll card. It reads the match-level object for most fields and the
     * selectedLeagueId object only for home_mod and away_mod.
     */
    private void bindMatchInfo(ExpectedAdapter.ExpectedViewHolder holder) throws JSONException {
        JSONObject match = lineups.getJSONObject(selectedMatch);
        String home = match.getString("home");
        String away = match.getString("away");
        String date = match.getString("date");
        // The source ids built in initLeagues are already lowercase, so toLowerCase does not
        // change which key is read for them.
        String mod1 = match.getJSONObject(selectedLeagueId.toLowerCase()).getString("home_mod");
        String mod2 = match.getJSONObject(selectedLeagueId.toLowerCase()).getString("away_mod");
        holder.teamName1.setText(home);
        holder.teamName2.setText(away);
        // Both poll containers are hidden first; the poll block below shows at most one of them,
        // and only when its data is complete.
        holder.oddsQuestionContainer.setVisibility(View.GONE);
        holder.oddsResultContainer.setVisibility(View.GONE);
        // An empty mod string removes that view entirely instead of leaving a blank label.
        if(mod1.isEmpty()) {
            holder.mod1.setVisibility(View.GONE);
        }
        else {
            holder.mod1.setVisibility(View.VISIBLE);
            holder.mod1.setText(mod1);
        }
        if(mod2.isEmpty()) {
            holder.mod2.setVisibility(View.GONE);
        }
        else {
            holder.mod2.setVisibility(View.VISIBLE);
            holder.mod2.setText(mod2);
        }
        holder.date.setText(date);
        // A missing or null "tv" hides the link. Otherwise "sky" and "dazn" pick their own logos,
        // any other network gets a generic television icon, and the title shows the network name
        // in upper case.
        if(!match.isNull("tv")) {
            JSONObject tvInfo = match.getJSONObject("tv");
            final String link = tvInfo.getString("link");
            final String network = tvInfo.getString("network");
            if("sky".equals(network)){
                holder.linkImage.setImageResource(R.drawable.sky_logo);
            } else if("dazn".equals(network)){
                holder.linkImage.setImageResource(R.drawable.dazn_logo);
            } else {
                holder.linkImage.setImageResource(R.drawable.television);
            }
            holder.linkTitle.setText(String.format("Guarda su %s", network.toUpperCase()));
            holder.linkContainer.setVisibility(View.VISIBLE);
            // The link opens in any app that handles ACTION_VIEW; when none exists,
            // ActivityNotFoundException is caught and a toast is shown instead of crashing.
            holder.linkContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                        startActivity(browserIntent);
                    } catch (ActivityNotFoundException ex){
                        toast.ToastUtils.error(ExpectedActivity.this, "Errore aprendo il link.");
                        ex.printStackTrace();
                    }
                }
            });
        } else {
            holder.linkContainer.setVisibility(View.GONE);
        }
        // The news card needs a title and date; thumbnail and image are optional, and the tap goes
        // through openNews, which reads the same "news" object again.
        if(!match.isNull("news")) {
            JSONObject news = match.getJSONObject("news");
            String title = news.getString("title");
            String dateText = news.getString("date");
            String thumbnail = news.optString("thumbnail","");
            String image = news.optString("image","");
            holder.newsContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openNews();
                }
            });
            TextView newsTitle = holder.newsContainer.findViewById(R.id.newsTitle);
            TextView newsDate = holder.newsContainer.findViewById(R.id.newsDate);
            RoundedImageView newsImage = holder.newsContainer.findViewById(R.id.newsImage);
            newsTitle.setText(title);
            newsDate.setText(dateText);
            // Cleared before loading so a recycled header does not briefly show the previous
            // match's picture.
            newsImage.setImageDrawable(null);
            // The thumbnail is preferred; the full image is used only when the thumbnail is
            // missing or empty.
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(thumbnail.isEmpty() ? image : thumbnail, newsImage);
            holder.newsContainer.setVisibility(View.VISIBLE);
        } else {
            holder.newsContainer.setVisibility(View.GONE);
        }

        LinearLayout left = holder.itemView.findViewById(R.id.last5Left);
        LinearLayout right = holder.itemView.findViewById(R.id.last5Right);
        // Both dot rows are rebuilt on every bind, so they are emptied first to avoid piling up
        // dots from earlier binds.
        left.removeAllViews();
        right.removeAllViews();
        if(!recentForm.isEmpty()) {
            // One 10dp dot per recentForm entry on each side, in the same newest-first order, with
            // a 4dp gap on the side facing away from the centre.
            for(ContentValues cv: recentForm){
                final View lView = new View(this);
                LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(DimensionUtils.dpToPx(10),
                        DimensionUtils.dpToPx(10));
                lParams.setMargins(0,0,DimensionUtils.dpToPx(4),0);
                lView.setLayoutParams(lParams);
                final View rView = new View(this);
                LinearLayout.LayoutParams rParams = new LinearLayout.LayoutParams(DimensionUtils.dpToPx(10),
                        DimensionUtils.dpToPx(10));
                rParams.setMargins(DimensionUtils.dpToPx(4),0,0,0);
                rView.setLayoutParams(rParams);

                // W, D and L map to green, orange and red. Any other value, such as the "-" used
                // for a gameweek in which only one team played, leaves the dot with no background.
                switch(cv.getAsString("leftResult")){
                    case "W": lView.setBackgroundResource(R.drawable.expected_last_g);
                        break;
                    case "D": lView.setBackgroundResource(R.drawable.expected_last_o);
                        break;
                    case "L": lView.setBackgroundResource(R.drawable.expected_last_r);
                        break;
                }
                switch(cv.getAsString("rightResult")){
                    case "W": rView.setBackgroundResource(R.drawable.expected_last_g);
                        break;
                    case "D": rView.setBackgroundResource(R.drawable.expected_last_o);
                        break;
                    case "L": rView.setBackgroundResource(R.drawable.expected_last_r);
                        break;
                }
                left.addView(lView);
                right.addView(rView);
            }
        }

        // Poll card. Result takes precedence over question; see getBoardState.
        if(hasPollState()) {
            BoardState state = getBoardState();
            if(state == BoardState.question) {
                holder.oddsResultContainer.setVisibility(View.GONE);
                holder.oddsTitle.setText("");
                holder.option1.setText("");
                holder.option2.setText("");
                holder.option3.setText("");
                holder.option1.setVisibility(View.GONE);
                holder.option2.setVisibility(View.GONE);
                holder.option3.setVisibility(View.GONE);
                // Every option is first reset to hidden with no listener, so a recycled header
                // never keeps options or taps from an earlier poll.
                holder.option1.setClickable(true);
                holder.option1.setOnClickListener(null);
                holder.option2.setClickable(true);
                holder.option2.setOnClickListener(null);
                holder.option3.setClickable(true);
                holder.option3.setOnClickListener(null);

                // When question exists but has no "options" or an empty array, the card shows only
                // the title.
                if(question == null || question.length() == 0) {
                    return;
                }

                holder.oddsTitle.setText(question.optString("question", ""));
                if(question.isNull("options")) {
                    holder.oddsQuestionContainer.setVisibility(View.VISIBLE);
                    return;
                }
                final JSONArray options = question.getJSONArray("options");
                if(options == null || options.length() == 0) {
                    holder.oddsQuestionContainer.setVisibility(View.VISIBLE);
                    return;
                }

                // Options are bound by index: the first always, the second and third only if
                // present, and any further options are not shown. Each tap sends that option's
                // object to submitPrediction, and exceptions from the tap are ignored.
                holder.option1.setText(options.getJSONObject(0).optString("text", ""));
                holder.option1.setClickable(true);
                holder.option1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            submitPrediction(options.getJSONObject(0));
                        }
                        catch (Exception e) {}
                    }
                });
                holder.option1.setVisibility(View.VISIBLE);

                if(options.length() > 1) {
                    holder.option2.setText(options.getJSONObject(1).optString("text", ""));
                    holder.option2.setClickable(true);
                    holder.option2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                submitPrediction(options.getJSONObject(1));
                            }
                            catch (Exception e) {}
                        }
                    });
                    holder.option2.setVisibility(View.VISIBLE);
                }

                if(options.length() > 2) {
                    holder.option3.setText(options.getJSONObject(2).optString("text", ""));
                    holder.option3.setClickable(true);
                    holder.option3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                submitPrediction(options.getJSONObject(2));
                            }
                            catch (Exception e) {}
                        }
                    });
                    holder.option3.setVisibility(View.VISIBLE);
                }

                holder.oddsQuestionContainer.setVisibility(View.VISIBLE);
            }
            else if(state == BoardState.result) {
                holder.oddsQuestionContainer.setVisibility(View.GONE);
                holder.resultTitle.setText("");
                holder.oddsChart.clearChart();
                holder.bettersLayout.removeAllViews();
                holder.oddsClose.setOnClickListener(null);
                holder.oddsClose.setClickable(true);
                // Clearing both question and questionResult makes getBoardState return none on the
                // next bind, so both poll containers are hidden.
                holder.oddsClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        question = null;
                        questionResult = null;
                        refreshAdapters();
                    }
                });

                if(question != null) {
                    holder.resultTitle.setText(question.optString("question", ""));
                }

                // Without a result or its "options", only the title and the close button are bound
                // and the result container stays hidden.
                if(questionResult == null || questionResult.length() == 0 || questionResult.isNull("options")) {
                    return;
                }
                showBookmakers(holder.bettersLayout);
                int total = questionResult.optInt("total", 0);
                JSONArray options = questionResult.getJSONArray("options");
                if(options == null || options.length() == 0) {
                    return;
                }
                // Counts are collected only from options that have one; for counts 10, null and 5
                // the chart receives [10, 5] with the total read from "total", which defaults to
                // 0.
                ArrayList<Integer> values = new ArrayList<>();
                for(int j = 0; j < options.length(); j++) {
                    if(!options.getJSONObject(j).isNull("count")) {
                        values.add(options.getJSONObject(j).getInt("count"));
                    }
                }
                holder.oddsChart.drawOdds(total, values);
                holder.oddsResultContainer.setVisibility(View.VISIBLE);
            }
        }
        else {
            holder.oddsQuestionContainer.setVisibility(View.GONE);
            holder.oddsResultContainer.setVisibility(View.GONE);
        }
    }
    /**
     * Same layout as the suspended section, filled from the match-level home_indoubt and
     * away_indoubt arrays with an exclamation-mark icon.
     */
    private void bindDoubtful(ExpectedAdapter.ExpectedViewHolder holder) throws JSONException {
        JSONObject match = lineups.getJSONObject(selectedMatch);
        final JSONArray homeDoubtful = match.getJSONArray("home_indoubt");
        final JSONArray awayDoubtful = match.getJSONArray("away_indoubt");
        addPlayerList(holder.textualContainer1, homeDoubtful,true,R.drawable.ic_exclamation_mark);
        addPlayerList(holder.textualContainer2, awayDoubtful,false,R.drawable.ic_exclamation_mark);
        holder.itemView.findViewById(R.id.unavailableLayout).setVisibility(View.GONE);
        holder.itemView.findViewById(R.id.unavailableButton).setOnClickListener(null);
    }
    /**
     * Binds one recent-form row; position is the index into recentForm, already offset by the
     * caller.
     */
    private void bindLastFive(ExpectedAdapter.ExpectedViewHolder holder, int position) throws JSONException {
        ContentValues values = recentForm.get(position);
        holder.container.setBackgroundColor(Color.WHITE);
        ((TextView) holder.container.findViewById(R.id.matchLeft)).setText(values.getAsString("firstMatch"));
        ((TextView) holder.container.findViewById(R.id.matchRight)).setText(values.getAsString("secondMatch"));
        ((TextView) holder.container.findViewById(R.id.markLeft)).setText(values.getAsString("leftResult"));
        ((TextView) holder.container.findViewById(R.id.markRight)).setText(values.getAsString("rightResult"));
        // The gameweek number with an "a" suffix, so gameweek 12 is shown as "12a".
        final String gw = values.getAsString("name") + "a";
        ((TextView) holder.container.findViewById(R.id.centerTitle)).setText(gw);
        final String leftRes = values.getAsString("leftResult");
        final String rightRes = values.getAsString("rightResult");
        LinearLayout leftCont = holder.container.findViewById(R.id.containerLeft);
        LinearLayout rightCont = holder.container.findViewById(R.id.containerRight);

        // "-" marks a gameweek the team did not play and gets a grey box. Otherwise W is shown as
        // "V" in green, D as "P" in orange, and any other value as "S" in red.
        if(leftRes.equalsIgnoreCase("-")) {
            leftCont.setBackground(ContextCompat.getDrawable(ExpectedActivity.this, R.drawable.background_radius_gray));
            ((TextView) holder.container.findViewById(R.id.markLeft)).setText("-");
            ((TextView) holder.container.findViewById(R.id.markLeft)).setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
        }
        else {
            if (leftRes.equalsIgnoreCase("W")) {
                ((TextView) holder.container.findViewById(R.id.markLeft)).setText("V");
                leftCont.setBackground(ContextCompat.getDrawable(ExpectedActivity.this, R.drawable.yield_green));
            } else if (leftRes.equalsIgnoreCase("D")) {
                ((TextView) holder.container.findViewById(R.id.markLeft)).setText("P");
                leftCont.setBackground(ContextCompat.getDrawable(ExpectedActivity.this, R.drawable.yield_orange));
            } else {
                ((TextView) holder.container.findViewById(R.id.markLeft)).setText("S");
                leftCont.setBackground(ContextCompat.getDrawable(ExpectedActivity.this, R.drawable.yield_red));
            }
            ((TextView) holder.container.findViewById(R.id.markLeft)).setTextColor(Color.WHITE);
        }
        // Same mapping as the left side, applied to the away team's result.
        if(rightRes.equalsIgnoreCase("-")) {
            rightCont.setBackground(ContextCompat.getDrawable(ExpectedActivity.this, R.drawable.background_radius_gray));
            ((TextView) holder.container.findViewById(R.id.markRight)).setText("-");
            ((TextView) holder.container.findViewById(R.id.markRight)).setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
        }
        else {
            if (rightRes.equalsIgnoreCase("W")) {
                ((TextView) holder.container.findViewById(R.id.markRight)).setText("V");
                rightCont.setBackground(ContextCompat.getDrawable(ExpectedActivity.this, R.drawable.yield_green));
            } else if (rightRes.equalsIgnoreCase("D")) {
                ((TextView) holder.container.findViewById(R.id.markRight)).setText("P");
                rightCont.setBackground(ContextCompat.getDrawable(ExpectedActivity.this, R.drawable.yield_orange));
            } else {
                ((TextView) holder.container.findViewById(R.id.markRight)).setText("S");
                rightCont.setBackground(ContextCompat.getDrawable(ExpectedActivity.this, R.drawable.yield_red));
            }
            ((TextView) holder.container.findViewById(R.id.markRight)).setTextColor(Color.WHITE);
        }
    }
    /**
     * Binds one row pair of starters or bench players from the selected source object, using
     * has_probs to decide whether the probability bars appear.
     */
    private void bindLineupRow(ExpectedAdapter.ExpectedViewHolder holder, int position, boolean isBench) throws JSONException {

        // Starter rows index 0 to 10 of home_lineup and away_lineup; bench rows index up to
        // benchSize minus one, where the shorter bench turns invisible.
        JSONObject match = lineups.getJSONObject(selectedMatch).getJSONObject(selectedLeagueId);
        JSONArray homeLineup = null;
        JSONArray awayLineup = null;
        if(isBench) {
            homeLineup = match.getJSONArray("home_bench");
            awayLineup = match.getJSONArray("away_bench");
        }
        else {
            homeLineup = match.getJSONArray("home_lineup");
            awayLineup = match.getJSONArray("away_lineup");
        }
        Boolean hasProbs = match.getBoolean("has_probs");
        bindPlayerRow(holder.leftPlayer, homeLineup, position, hasProbs);
        bindPlayerRow(holder.rightPlayer, awayLineup, position, hasProbs);
        // Applied after bindPlayerRow, which does not touch infoContainer, so the expanded or
        // compressed view follows the current toggle on every rebind.
        if(lineupsExpanded) {
            holder.leftPlayer.findViewById(R.id.infoContainer).setVisibility(View.VISIBLE);
            holder.rightPlayer.findViewById(R.id.infoContainer).setVisibility(View.VISIBLE);
        } else {
            holder.leftPlayer.findViewById(R.id.infoContainer).setVisibility(View.GONE);
            holder.rightPlayer.findViewById(R.id.infoContainer).setVisibility(View.GONE);
        }
        if(hasProbs) {
            holder.leftPlayer.findViewById(R.id.probContainer).setVisibility(View.VISIBLE);
            holder.rightPlayer.findViewById(R.id.probContainer).setVisibility(View.VISIBLE);
        } else {
            holder.leftPlayer.findViewById(R.id.probContainer).setVisibility(View.GONE);
            holder.rightPlayer.findViewById(R.id.probContainer).setVisibility(View.GONE);
        }

    }

    /**
     * Role letters P, A, D, C and T each have their own badge; any other value, including "-",
     * gets the grey badge.
     */
    private void setRoleBackground(FrameLayout container, String role){
        switch (role) {
            case "P":
                container.setBackgroundResource(R.drawable.gk_small_background);
                break;
            case "A":
                container.setBackgroundResource(R.drawable.at_small_background);
                break;
            case "D":
                container.setBackgroundResource(R.drawable.df_small_background);
                break;
            case "C":
                container.setBackgroundResource(R.drawable.md_small_background);
                break;
            case "T":
                container.setBackgroundResource(R.drawable.tr_small_background);
                break;
            default:
                container.setBackgroundResource(R.drawable.gr_small_background);
                break;
        }
    }

    /**
     * Rebuilds list with one block per entry, each holding the player name with drawableId as its
     * icon and the "desc" text below. Home lists are aligned to the start and away lists to the
     * end.
     */
    private void addPlayerList(LinearLayout list, JSONArray lineup, boolean isHome, int drawableId) throws JSONException {
        // The container is reused across binds and sections, so old blocks are removed first.
        list.removeAllViews();
        // An empty array shows a single "NESSUN GIOCATORE" line aligned to the team's side instead
        // of blocks.
        if(lineup.length() == 0) {

            TextView newTextView = new TextView(this);
            newTextView.setText("NESSUN GIOCATORE");
            newTextView.setTypeface(MyApplication.getTypeface("AkrobatExtraBold"));

            newTextView.setTextColor(ContextCompat.getColor(this, R.color.bluegrey));
            newTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

            newTextView.setTextAlignment(isHome ? TextView.TEXT_ALIGNMENT_TEXT_START : TextView.TEXT_ALIGNMENT_TEXT_END);

            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            textParams.setMargins(0,DimensionUtils.dpToPx(8),0,DimensionUtils.dpToPx(8));
            newTextView.setLayoutParams(textParams);
            textParams.gravity = isHome ? Gravity.START : Gravity.END;

            list.addView(newTextView);

            return;
        }

        // Each entry must have "player" and "desc"; a missing key throws JSONException to the
        // caller, which prints it and leaves the section partly filled.
        for(int i = 0; i < lineup.length(); i++) {
            JSONObject indisponibile = lineup.getJSONObject(i);

            LinearLayout indisponibileLayout = new LinearLayout(this);
            indisponibileLayout.setGravity(Gravity.CENTER);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, 0, DimensionUtils.dpToPx(4));
            params.gravity = isHome ? Gravity.START : Gravity.END;
            indisponibileLayout.setLayoutParams(params);
            indisponibileLayout.setOrientation(LinearLayout.HORIZONTAL);

            ImageView playerIcon = new ImageView(this);
            LinearLayout.LayoutParams icoParams = new LinearLayout.LayoutParams(DimensionUtils.dpToPx(20),
                    DimensionUtils.dpToPx(20));
            // The 8dp gap sits on the side facing the name: right of the icon for home, left of it
            // for away.
            icoParams.setMargins(isHome ? 0 : DimensionUtils.dpToPx(8), 0, isHome ? DimensionUtils.dpToPx(8) : 0, 0);

            playerIcon.setLayoutParams(icoParams);
            playerIcon.setImageDrawable(ContextCompat.getDrawable(this, drawableId));

            TextView playerName = new TextView(this);
            playerName.setText(indisponibile.getString("player").toUpperCase());
            playerName.setTypeface(MyApplication.getTypeface("AkrobatExtraBold"));

            playerName.setTextColor(ContextCompat.getColor(this, R.color.darktext));
            playerName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

            playerName.setTextAlignment(isHome ? View.TEXT_ALIGNMENT_TEXT_START : View.TEXT_ALIGNMENT_TEXT_END);

            // Home puts the icon before the name and away after it, so both columns mirror around
            // the centre.
            if (isHome) {
                indisponibileLayout.addView(playerIcon);
                indisponibileLayout.addView(playerName);
            } else {
                indisponibileLayout.addView(playerName);
                indisponibileLayout.addView(playerIcon);
            }

            TextView playerMotivo = new TextView(this);
            playerMotivo.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));

            playerMotivo.setTextColor(ContextCompat.getColor(this, R.color.bluegrey));
            playerMotivo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            playerMotivo.setText(indisponibile.getString("desc"));

            playerMotivo.setTextAlignment(isHome ? View.TEXT_ALIGNMENT_TEXT_START : View.TEXT_ALIGNMENT_TEXT_END);

            LinearLayout playerLayout = new LinearLayout(this);
            LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            llParams.setMargins(0, DimensionUtils.dpToPx(8), 0, DimensionUtils.dpToPx(8));
            llParams.gravity = Gravity.CENTER;
            playerLayout.setLayoutParams(llParams);

            playerLayout.setOrientation(LinearLayout.VERTICAL);

            playerLayout.addView(indisponibileLayout);
            playerLayout.addView(playerMotivo);

            list.addView(playerLayout);
        }
    }
    /**
     * Fills the injured section and, unlike the doubtful and suspended sections, shows the
     * unavailable layout whose button opens UnavailablePlayersActivity.
     */
    private void bindInjured(ExpectedAdapter.ExpectedViewHolder holder) throws JSONException{
        JSONObject match = lineups.getJSONObject(selectedMatch);
        final JSONArray homeIndisponibili = match.getJSONArray("home_injured");
        final JSONArray awayIndisponibili = match.getJSONArray("away_injured");
        addPlayerList(holder.textualContainer1, homeIndisponibili,true,R.drawable.home_infortunati);
        addPlayerList(holder.textualContainer2, awayIndisponibili,false,R.drawable.home_infortunati);
        holder.itemView.findViewById(R.id.unavailableLayout).setVisibility(View.VISIBLE);
        holder.itemView.findViewById(R.id.unavailableButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(ExpectedActivity.this, UnavailablePlayersActivity.class));
            }
        });
    }

    /**
     * Loads all match data under the "expected" cache key, and from the network through
     * ApiClient.getLineups.
     */
    private void loadExpectedData(){

        try {
            // Cached data is shown at once. The loading dialog appears only when there is no cache
            // or reading it throws. The network request below runs either way and replaces what
            // the cache showed; a cache read answering after it is ignored.
            if (cache.CacheManager.contains("expected")) {
                cache.CacheManager.getAsync("expected", String.class, new cache.CacheReadCallback<String>() {
                    @Override
                    public void onSuccess(String cached) {
                        if (networkLoaded) {
                            return;
                        }
                        try {
                            JSONObject json = new JSONObject(cached);
                            lineups = json.getJSONArray("lineups");
                            players = json.getJSONObject("players");
                            loadRecentForm();
                            updateBenchSize();
                            matchAdapter.notifyDataSetChanged();
                            tableAdapter.notifyDataSetChanged();
                            tableInfoRecycler.scrollBy(0,0);
                        } catch (JSONException e) {
                            Log.e("Expected", "Error parsing cache");
                        }
                    }
                    @Override
                    public void onFailure(Exception e) {
                        Log.e("Expected", "Error access cache");
                    }
                });
            } else {
                loadingDialog = ProgressDialogs.show(this, "Probabili", "Caricamento in corso...", true, false);
            }
        } catch (Exception e){
            e.printStackTrace();
            loadingDialog = ProgressDialogs.show(this, "Probabili", "Caricamento in corso...", true, false);
        }
        // Runs even when cached data is being shown, so the screen ends on the network data
        // whenever the request succeeds.
        ApiClient.getLineups(new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A text failure body is sent to the JSON failure handler, so both failure kinds
                // share one path.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onFailure(int rCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Callbacks can arrive after the activity is destroyed, when touching its views or
                // showing a toast is no longer valid.
                if (isDestroyed()) return;
                if(loadingDialog!=null) loadingDialog.dismiss();
                toast.ToastUtils.error(ExpectedActivity.this, "Errore durante il caricamento", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int rCode, Header[] headers, JSONObject response) {
                if (isDestroyed()) return;
                try {
                    // The same steps as the cache callback: replace the data, derive benchSize and
                    // recentForm for the current selectedMatch, then redraw both lists.
                    lineups = response.getJSONArray("lineups");
                    players = response.getJSONObject("players");
                    updateBenchSize();
                    loadRecentForm();
                    matchAdapter.notifyDataSetChanged();
                    tableAdapter.notifyDataSetChanged();
                    tableInfoRecycler.scrollBy(0,0);
                    // Set only after the data is applied, so a cache answer arriving after this
                    // point returns early instead of replacing it.
                    networkLoaded = true;

                    // The whole response is stored as one string in the same shape the cache
                    // callback parses; write success and failure are both ignored.
                    cache.CacheManager.putAsync("expected", response.toString(), new cache.CacheWriteCallback() {
                        @Override
                        public void onSuccess() {
                        }
                        @Override
                        public void onFailure(Exception e) {
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Reached even after a parse error, so the dialog never stays open.
                if(loadingDialog!=null) loadingDialog.dismiss();
            }
        });
    }
    /**
     * Builds a short score line from the first three letters of each team name in upper case; for
     * example "Juventus", 2, 1 and "Milan" give "JUV 2-1 MIL". Each name needs at least three
     * characters, or substring throws.
     */
    private String formatMatchScore(JSONObject jMatch) throws JSONException {
        final String HT = jMatch.getString("home_team").substring(0, 3).toUpperCase();
        final String AT = jMatch.getString("away_team").substring(0, 3).toUpperCase();
        final int HS = jMatch.getInt("home_score");
        final int AS = jMatch.getInt("away_score");
        return HT + " " + HS + "-" + AS + " " + AT;
    }
    /**
     * Builds the whole match list from position arithmetic. Position 0 is the match header and 1
     * the "Probabili Titolari" title. Positions 2 to 12 are the eleven starter rows. Position 13
     * is the "Panchina" title, followed by benchSize bench rows and the "Ballottaggi" title at 14
     * plus benchSize. Then come a team header with its uncertain duels for each side that has any,
     * four titles each followed by content, and the recent-form rows.
     */
    private class ExpectedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final int oddsViewType = 777;

        private int toOddsIndex(int position) {
            return position - (1 + 13 + benchSize + 1);
        }

        /**
         * One holder class serves every section layout. Fields whose id is missing from the
         * inflated layout stay null, so each bind method must only touch the fields of its own
         * layout.
         */
        public class ExpectedViewHolder extends RecyclerView.ViewHolder {

            ViewGroup container;
            RoundedImageView team1, team2;
            TextView teamName1, teamName2, mod1, mod2, date, linkTitle;
            RelativeLayout linkContainer;
            ImageView linkImage;
            CardView newsContainer;
            LinearLayout leftPlayer, rightPlayer;
            TextView headerTitle, role1, role2, player1, player2;
            ProgressBar playerProb1, playerProb2;
            TextView prob1, prob2;
            FrameLayout roleContainer1, roleContainer2;
            ImageView teamImage;
            LinearLayout textualContainer1, textualContainer2, oddsQuestionContainer, oddsResultContainer;
            TextView oddsTitle = null;
            TextView option1 = null;
            TextView option2 = null;
            TextView option3 = null;
            TextView resultTitle = null;
            TextView oddsClose = null;
            OddsBarLineChartView oddsChart = null;
            LinearLayout bettersLayout = null;

            public ExpectedViewHolder(View itemView) {
                super(itemView);
                container = (ViewGroup) itemView;
                team1 = itemView.findViewById(R.id.team1);
                team2 = itemView.findViewById(R.id.team2);
                teamName1 = itemView.findViewById(R.id.teamName1);
                teamName2 = itemView.findViewById(R.id.teamName2);
                mod1 = itemView.findViewById(R.id.mod1);
                mod2 = itemView.findViewById(R.id.mod2);
                date = itemView.findViewById(R.id.date);
                linkTitle = itemView.findViewById(R.id.linkTitle);
                linkContainer = itemView.findViewById(R.id.linkContainer);
                linkImage = itemView.findViewById(R.id.linkImage);
                newsContainer = itemView.findViewById(R.id.newsContainer);
                leftPlayer = itemView.findViewById(R.id.leftPlayer);
                rightPlayer = itemView.findViewById(R.id.rightPlayer);
                headerTitle = itemView.findViewById(R.id.headerTitle);
                role1 = itemView.findViewById(R.id.role1);
                role2 = itemView.findViewById(R.id.role2);
                player1 = itemView.findViewById(R.id.player1);
                player2 = itemView.findViewById(R.id.player2);
                playerProb1 = itemView.findViewById(R.id.playerProb1);
                playerProb2 = itemView.findViewById(R.id.playerProb2);
                prob1 = itemView.findViewById(R.id.prob1);
                prob2 = itemView.findViewById(R.id.prob2);
                roleContainer1 = itemView.findViewById(R.id.roleContainer1);
                roleContainer2 = itemView.findViewById(R.id.roleContainer2);
                teamImage = itemView.findViewById(R.id.teamImage);
                textualContainer1 = itemView.findViewById(R.id.textualContainer1);
                textualContainer2 = itemView.findViewById(R.id.textualContainer2);
                oddsQuestionContainer = itemView.findViewById(R.id.oddsQuestionContainer);
                oddsTitle = itemView.findViewById(R.id.textOddsTitle);
                option1 = itemView.findViewById(R.id.textOption1);
                option2 = itemView.findViewById(R.id.textOption2);
                option3 = itemView.findViewById(R.id.textOption3);
                oddsResultContainer = itemView.findViewById(R.id.oddsResultContainer);
                resultTitle = itemView.findViewById(R.id.textOddsResultTitle);
                oddsClose = itemView.findViewById(R.id.textOddsClose);
                oddsChart = itemView.findViewById(R.id.chartOddsView);
                bettersLayout = itemView.findViewById(R.id.layoutBetters);
            }
        }

        public class OddsViewHolder extends RecyclerView.ViewHolder {

            private RoundedImageView oddsLogo = null;
            private LinearLayout option1Layout = null;
            private LinearLayout option2Layout = null;
            private LinearLayout option3Layout = null;
            private TextView emptyText = null;
            private TextView oddsTitle = null;
            private TextView odds1Title = null;
            private TextView odds1Value = null;
            private TextView oddsXTitle = null;
            private TextView oddsXValue = null;
            private TextView odds2Title = null;
            private TextView odds2Value = null;
            private RelativeLayout contentLayout = null;
            private RelativeLayout logosLayout = null;

            public OddsViewHolder(View itemView) {
                super(itemView);
                oddsLogo = itemView.findViewById(R.id.imageOddsLogo);
                emptyText = itemView.findViewById(R.id.textOddsEmpty);
                oddsTitle = itemView.findViewById(R.id.textOddsTitle);
                odds1Title = itemView.findViewById(R.id.textOdds1Title);
                odds1Value = itemView.findViewById(R.id.textOdds1Value);
                oddsXTitle = itemView.findViewById(R.id.textOddsXTitle);
                oddsXValue = itemView.findViewById(R.id.textOddsXValue);
                odds2Title = itemView.findViewById(R.id.textOdds2Title);
                odds2Value = itemView.findViewById(R.id.textOdds2Value);
                contentLayout = itemView.findViewById(R.id.layoutContent);
                logosLayout = itemView.findViewById(R.id.layoutOddsLogos);
                option1Layout = itemView.findViewById(R.id.layoutOption1);
                option2Layout = itemView.findViewById(R.id.layoutOption2);
                option3Layout = itemView.findViewById(R.id.layoutOption3);
            }

            private void styleOption(boolean best, LinearLayout layout, TextView title, TextView value) {
                try {
                    if(!best) {
                        title.setTextColor(ContextCompat.getColor(ExpectedActivity.this, R.color.darktext));
                        value.setTextColor(ContextCompat.getColor(ExpectedActivity.this, R.color.darktext));
                        layout.setBackgroundResource(R.drawable.new_live_odds_background);
                    }
                    else {
                        title.setTextColor(ContextCompat.getColor(ExpectedActivity.this, R.color.azureColor));
                        value.setTextColor(ContextCompat.getColor(ExpectedActivity.this, R.color.azureColor));
                        layout.setBackgroundResource(R.drawable.new_live_odds_background_best);
                    }
                }
                catch (Exception e) {}
            }

            private void resetViews() {
                try {
                    emptyText.setVisibility(View.GONE);
                    contentLayout.setVisibility(View.VISIBLE);
                    oddsTitle.setVisibility(View.GONE);
                    logosLayout.setVisibility(View.GONE);
                    oddsLogo.setImageDrawable(null);
                    oddsLogo.setClickable(false);
                    oddsLogo.setOnClickListener(null);
                    odds1Title.setText("");
                    odds1Value.setText("");
                    oddsXTitle.setText("");
                    oddsXValue.setText("");
                    odds2Title.setText("");
                    odds2Value.setText("");
                    odds1Title.setTextColor(ContextCompat.getColor(ExpectedActivity.this, R.color.darktext));
                    odds1Value.setTextColor(ContextCompat.getColor(ExpectedActivity.this, R.color.darktext));
                    option1Layout.setBackgroundResource(R.drawable.new_live_odds_background);
                    oddsXTitle.setTextColor(ContextCompat.getColor(ExpectedActivity.this, R.color.darktext));
                    oddsXValue.setTextColor(ContextCompat.getColor(ExpectedActivity.this, R.color.darktext));
                    option2Layout.setBackgroundResource(R.drawable.new_live_odds_background);
                    odds2Title.setTextColor(ContextCompat.getColor(ExpectedActivity.this, R.color.darktext));
                    odds2Value.setTextColor(ContextCompat.getColor(ExpectedActivity.this, R.color.darktext));
                    option3Layout.setBackgroundResource(R.drawable.new_live_odds_background);
                    option1Layout.setClickable(false);
                    option1Layout.setOnClickListener(null);
                    option2Layout.setClickable(false);
                    option2Layout.setOnClickListener(null);
                    option3Layout.setClickable(false);
                    option3Layout.setOnClickListener(null);
                }
                catch (Exception e) {}
            }

            public void bind(JSONObject odds, boolean isFirst, boolean isLast, boolean isEmpty) {
                try {
                    resetViews();

                    if(isEmpty) {
                        contentLayout.setVisibility(View.GONE);
                        oddsTitle.setVisibility(View.GONE);
                        logosLayout.setVisibility(View.GONE);
                        emptyText.setVisibility(View.VISIBLE);
                        return;
                    }

                    oddsTitle.setVisibility(isFirst ? View.VISIBLE : View.GONE);
                    logosLayout.setVisibility(isLast ? View.VISIBLE : View.GONE);

                    if(odds == null || odds.length() == 0) {
                        return;
                    }
                    final String link = odds.optString("link", "");
                    final String image = odds.optString("image", "");

                    if(!image.isEmpty()) {
                        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(image, oddsLogo, imageOptions);
                        oddsLogo.setClickable(true);
                        oddsLogo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    if(link.isEmpty()) return;

                                    AnalyticsHelper.logEventWithParam("BookmakerOddsClicked", "ExpectedOdds");
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                                    startActivity(browserIntent);
                                } catch (ActivityNotFoundException ex){
                                    toast.ToastUtils.error(ExpectedActivity.this, "Errore aprendo il link.");
                                    ex.printStackTrace();
                                }
                            }
                        });
                    }

                    final JSONArray options = odds.optJSONArray("odds");
                    if(options == null || options.length() == 0) {
                        return;
                    }
                    odds1Title.setText(options.getJSONObject(0).optString("name",""));
                    odds1Value.setText(options.getJSONObject(0).optString("value",""));
                    styleOption(options.getJSONObject(0).optBoolean("best",false), option1Layout, odds1Title, odds1Value);
                    option1Layout.setClickable(true);
                    option1Layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                if(link.isEmpty()) return;

                                AnalyticsHelper.logEventWithParam("BookmakerOddsClicked", "ExpectedOdds");
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                                startActivity(browserIntent);
                            } catch (ActivityNotFoundException ex){
                                toast.ToastUtils.error(ExpectedActivity.this, "Errore aprendo il link.");
                                ex.printStackTrace();
                            }
                        }
                    });

                    if(options.length() >= 2) {
                        oddsXTitle.setText(options.getJSONObject(1).optString("name",""));
                        oddsXValue.setText(options.getJSONObject(1).optString("value",""));
                        styleOption(options.getJSONObject(1).optBoolean("best",false), option2Layout, oddsXTitle, oddsXValue);
                        option2Layout.setClickable(true);
                        option2Layout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    if(link.isEmpty()) return;

                                    AnalyticsHelper.logEventWithParam("BookmakerOddsClicked", "ExpectedOdds");
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                                    startActivity(browserIntent);
                                } catch (ActivityNotFoundException ex){
                                    toast.ToastUtils.error(ExpectedActivity.this, "Errore aprendo il link.");
                                    ex.printStackTrace();
                                }
                            }
                        });
                    }

                    if(options.length() >= 3) {
                        odds2Title.setText(options.getJSONObject(2).optString("name",""));
                        odds2Value.setText(options.getJSONObject(2).optString("value",""));
                        styleOption(options.getJSONObject(2).optBoolean("best",false), option3Layout, odds2Title, odds2Value);
                        option3Layout.setClickable(true);
                        option3Layout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    if(link.isEmpty()) return;

                                    AnalyticsHelper.logEventWithParam("BookmakerOddsClicked", "ExpectedOdds");
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                                    startActivity(browserIntent);
                                } catch (ActivityNotFoundException ex){
                                    toast.ToastUtils.error(ExpectedActivity.this, "Errore aprendo il link.");
                                    ex.printStackTrace();
                                }
                            }
                        });
                    }
                }
                catch (Exception e) {}
            }
        }

        /**
         * Type constants used by getItemViewType and onCreateViewHolder. startElements,
         * End_lineups and headTitle also double as fixed positions: 1, 13 and 0.
         */
        private final int teamHeaderType = 4;
        private final int startElements = 1;
        private final int titleType = 3;

        private final int lineupType= 1;
        private final int End_lineups = 13;
        private final int bench = 2;
        private final int headTitle = 0;
        private final int comparisonType = 5;
        private final int textualType = 6;
        private final int matchRowType = 7;

        /**
         * Counts the rows described on the adapter. For a bench of 7, two home and one away
         * uncertain entries (skip = 2 + 1 + 2 headers = 5) and 5 recent-form rows, the count is 1
         * + 13 + 7 + 1 + 5 + 7 + 5 = 39.
         */
        @Override
        public int getItemCount() {
            int skip = 0;
            try {
                JSONObject match = lineups.getJSONObject(selectedMatch).getJSONObject(selectedLeagueId);
                JSONArray homeUncertain = match.getJSONArray("home_uncertain");
                JSONArray awayUncertain = match.getJSONArray("away_uncertain");
                // Each non-empty uncertain list adds its entries plus one team-header row; an
                // empty list adds nothing.
                skip = homeUncertain.length()+awayUncertain.length()+(homeUncertain.length()==0?0:1)+(awayUncertain.length()==0?0:1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Empty lineups give 0 rows, because isNull(0) is also true for an empty array. If the
            // JSON lookup above throws, skip stays 0.
            return lineups.isNull(0) ? 0 : startElements + End_lineups + benchSize + 1 + skip + 2 + 2 + 2 + 1 + recentForm.size();
        }

        /**
         * Works out the section for a position. The uncertain and trailing sections are checked
         * first, because they depend on the JSON; positions before benchSize + 15 match none of
         * those checks and fall through to the fixed layout below.
         */
        @Override
        public int getItemViewType(int position) {
            try {
                JSONObject match = lineups.getJSONObject(selectedMatch).getJSONObject(selectedLeagueId);
                JSONArray homeUncertain = match.getJSONArray("home_uncertain");
                JSONArray awayUncertain = match.getJSONArray("away_uncertain");
                // after the bench: uncertain players per team, then the unavailable/doubtful/suspended sections and the last five matches
                if(position == benchSize + 15 && (homeUncertain.length() > 0 || awayUncertain.length() > 0)) return teamHeaderType;
                // The away header gets its own check here only when home also has entries; when
                // home is empty, the away header sits at benchSize + 15 and is caught by the
                // previous check.
                if(position == benchSize + 16 + homeUncertain.length() && awayUncertain.length() > 0 && homeUncertain.length() > 0) return teamHeaderType;
                if(position > benchSize + 15 && position <= benchSize + 15 + homeUncertain.length()) return comparisonType;
                int homeHeader = homeUncertain.length() > 0 ? 1 : 0;
                int awayHeader = awayUncertain.length() > 0 ? 1 : 0;
                int awayStart = benchSize + 15 + homeHeader + homeUncertain.length();
                if(position > awayStart && position <= awayStart + awayUncertain.length()) return comparisonType;
                // First of the trailing sections. With bench 7, home 2 and away 1, the headers are
                // at 22 and 25 and the duels at 23, 24 and 26, so sections is 27. The four titles
                // are at 27, 29, 31 and 33, the three text sections at 28, 30 and 32, and
                // recent-form rows start at 34.
                int sections = awayStart + awayUncertain.length() + awayHeader;
                if(position == sections) return titleType;
                if(position == sections + 1) return textualType;
                if(position == sections + 2) return titleType;
                if(position == sections + 3) return textualType;
                if(position == sections + 4) return titleType;
                if(position == sections + 5) return textualType;
                if(position == sections + 6) return titleType;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Fixed part of the list: titles at 1, 13 and 14 plus benchSize, the header at 0,
            // starters below 13 and bench rows up to 13 plus benchSize. Anything later, such as
            // the recent-form rows, falls to matchRowType.
            if(position == startElements || position == End_lineups || position == End_lineups + 1 + benchSize) return titleType;
            if(position == headTitle) return headTitle;
            if(position < End_lineups) return lineupType;
            if(position <= End_lineups + benchSize)  return bench;

            return matchRowType;
        }

        /**
         * Repeats the position arithmetic of getItemViewType to choose what to bind, so the two
         * methods must be changed together or holders and data will not match.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int position_type = getItemViewType(position);

            if(position_type == this.oddsViewType) {
                if (bookmakers.isEmpty()) {
                    ((OddsViewHolder) holder).bind(null, false, false, true);
                }
                else {
                    int index = toOddsIndex(position);
                    boolean isFirst = index == 0;
                    boolean isLast = index == bookmakers.size() - 1;
                    ((OddsViewHolder) holder).bind(bookmakers.get(index), isFirst, isLast, false);
                }
                return;
            }

            // Every section except the odds rows is built on ExpectedViewHolder, so the cast holds
            // for all the positions handled below.
            final ExpectedViewHolder holderImpl = ((ExpectedViewHolder) holder);
            try {
                JSONObject select = lineups.getJSONObject(selectedMatch);
                JSONObject match = select.getJSONObject(selectedLeagueId);
                String home = select.getString("home");
                String away = select.getString("away");

                JSONArray awayUncertain = match.getJSONArray("away_uncertain");
                JSONArray homeUncertain = match.getJSONArray("home_uncertain");
                // A team header row only loads the club logo into teamImage.
                if(homeUncertain.length() > 0) {
                    if(position == benchSize + 15) {
                        MyApplication.loadTeamLogo(holderImpl.teamImage, home);
                        return;
                    }
                    else if (position > benchSize + 15 && position <= benchSize + 15 + homeUncertain.length()) {
                        // Index into homeUncertain: with bench 7, position 23 gives 23 - 16 - 7 =
                        // 0.
                        bindPlayerPair(holderImpl, homeUncertain, position - 16 - benchSize);
                        return;
                    }
                }
                int homeHeader = homeUncertain.length() > 0 ? 1 : 0;
                int awayHeader = awayUncertain.length() > 0 ? 1 : 0;
                if(awayUncertain.length() > 0) {
                    int awayStart = benchSize + 15 + homeHeader + homeUncertain.length();
                    if(position == awayStart) {
                        MyApplication.loadTeamLogo(holderImpl.teamImage, away);
                        return;
                    }
                    else if (position > awayStart && position <= awayStart + awayUncertain.length()) {
                        // Index into awayUncertain after the home block: with bench 7 and two home
                        // duels, position 26 gives 26 - 16 - 1 - 7 - 2 = 0. When home is empty,
                        // position benchSize + 16 gives 0.
                        bindPlayerPair(holderImpl, awayUncertain, position - 16 - homeHeader - benchSize - homeUncertain.length());
                        return;
                    }
                }

                // Same value as the sections variable in getItemViewType; the titles and sections
                // below sit at fixed offsets from it.
                int sections = benchSize + 15 + homeHeader + homeUncertain.length() + awayUncertain.length() + awayHeader;
                if(position == sections) {
                    holderImpl.headerTitle.setText("Indisponibili");
                    return;
                }
                if(position == sections + 1) {
                    bindInjured(holderImpl);
                    return;
                }
                if(position == sections + 2) {
                    holderImpl.headerTitle.setText("In dubbio");
                    return;
                }
                if(position == sections + 3) {
                    bindDoubtful(holderImpl);
                    return;
                }
                if(position == sections + 4) {
                    holderImpl.headerTitle.setText("Squalificati");
                    return;
                }
                if(position == sections + 5) {
                    bindSuspended(holderImpl);
                    return;
                }
                if(position == sections + 6) {
                    holderImpl.headerTitle.setText("Ultime 5 partite (forma)");
                    return;
                }
                if(position > sections + 6) {
                    // Index into recentForm: the first row after the "Ultime 5 partite" title is
                    // index 0.
                    bindLastFive(holderImpl, position - sections - 7);
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                // Reached only for positions before the uncertain block, which the first try-block
                // returned early from or did not match.
                if (position == End_lineups + 1 + benchSize) {
                    holderImpl.headerTitle.setText("Ballottaggi");
                } else if (position == startElements) holderImpl.headerTitle.setText("Probabili Titolari");
                else if (position == End_lineups) holderImpl.headerTitle.setText("Panchina");
                else if (position == headTitle) bindMatchInfo(holderImpl);
                else if (position < End_lineups) bindLineupRow(holderImpl, position - (startElements + 1), false);
                else if (position <= End_lineups + benchSize)
                    bindLineupRow(holderImpl, position - (End_lineups + 1), true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Inflates one layout per type; starter and bench rows share a layout and differ only in
         * which arrays bindLineupRow reads.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = null;
            if(viewType == headTitle) v = LayoutInflater.from(parent.getContext()).inflate(R.layout.header_expected, parent, false);
            if(viewType == titleType) v = LayoutInflater.from(parent.getContext()).inflate(R.layout.expected_header, parent, false);
            if(viewType == teamHeaderType) v = LayoutInflater.from(parent.getContext()).inflate(R.layout.expected_confrontation_header, parent, false);
            if(viewType == comparisonType) v = LayoutInflater.from(parent.getContext()).inflate(R.layout.expected_comparing, parent, false);
            if(viewType == textualType) v = LayoutInflater.from(parent.getContext()).inflate(R.layout.expected_textual, parent, false);
            if(viewType == matchRowType) v = LayoutInflater.from(parent.getContext()).inflate(R.layout.compare_row_match, parent, false);
            if(viewType == lineupType) v = LayoutInflater.from(parent.getContext()).inflate(R.layout.expected_players_layout, parent, false);
            if(viewType == bench) v = LayoutInflater.from(parent.getContext()).inflate(R.layout.expected_players_layout, parent, false);
            if(viewType == this.oddsViewType) {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.new_live_match_detail_odd_view, parent, false);
                return new OddsViewHolder(v);
            }

            return new ExpectedViewHolder(v);
       }
    }


    /**
     * Horizontal strip with one chip per match in lineups, showing the two team logos and
     * three-letter codes and highlighting the chip at selectedMatch.
     */
    private class MatchesAdapter extends RecyclerView.Adapter<MatchesAdapter.MatchViewHolder> {

        public class MatchViewHolder extends RecyclerView.ViewHolder {
            LinearLayout container;
            RoundedImageView team1, team2;
            TextView teamName1, teamName2;

            public MatchViewHolder(View itemView) {
                super(itemView);
                container = (LinearLayout) itemView;
                team1 = itemView.findViewById(R.id.team1);
                team2 = itemView.findViewById(R.id.team2);
                teamName1 = itemView.findViewById(R.id.teamName1);
                teamName2 = itemView.findViewById(R.id.teamName2);
            }
        }

        @Override
        public int getItemViewType(int position) {
            return super.getItemViewType(position);
        }

        @Override
        public void onBindViewHolder(MatchViewHolder holder, int position) {
            try {
                JSONObject match = lineups.getJSONObject(position);
                // The selected chip gets white text and the selected background; all others get
                // primary-colour text, so every bind resets both styles.
                if (selectedMatch == position) {
                    holder.teamName1.setTextColor(Color.WHITE);
                    holder.teamName2.setTextColor(Color.WHITE);
                    holder.container.setBackground(ContextCompat.getDrawable(ExpectedActivity.this, R.drawable.background_matches_expected_selected));
                } else {
                    holder.teamName1.setTextColor(ContextCompat.getColor(ExpectedActivity.this, R.color.colorPrimary));
                    holder.teamName2.setTextColor(ContextCompat.getColor(ExpectedActivity.this, R.color.colorPrimary));
                    holder.container.setBackground(ContextCompat.getDrawable(ExpectedActivity.this, R.drawable.background_matches_expected));
                }
                String home = match.getString("home");
                String away = match.getString("away");
                MyApplication.loadTeamLogo(holder.team1, home);
                MyApplication.loadTeamLogo(holder.team2, away);

                holder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The old and new chips are notified so both redraw with the right style;
                        // the old index is read before selectedMatch changes.
                        matchAdapter.notifyItemChanged(selectedMatch);
                        matchAdapter.notifyItemChanged(position);
                        selectedMatch = position;
                        // benchSize and recentForm, which also reloads the bookmakers and poll
                        // question, must be rebuilt for the new match before the list is redrawn,
                        // because the list's positions depend on them.
                        updateBenchSize();
                        loadRecentForm();
                        tableAdapter.notifyDataSetChanged();
                        tableInfoRecycler.scrollBy(0,0);
                    }
                });

                // Team names need at least three characters for this abbreviation, as in
                // formatMatchScore.
                holder.teamName1.setText(home.toUpperCase().substring(0,3));
                holder.teamName2.setText(away.toUpperCase().substring(0,3));

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public MatchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.expected_matches_layout, parent, false);
            return new MatchViewHolder(v);
        }

        @Override
        public int getItemCount() {
            return lineups.length();
        }
    }

    /**
     * Set in setupRecyclers; the data callbacks and click listeners use them, so setupRecyclers
     * must run before loadExpectedData.
     */
    private RecyclerView tableInfoRecycler;
    private ExpectedAdapter tableAdapter;
    private MatchesAdapter matchAdapter;

    /**
     * Order matters: the toggle state and leagues come first, the recyclers and adapters must
     * exist before loadExpectedData, whose cache callback may notify them, and the ad calls run
     * last with their exceptions ignored.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expected);

        // The stored preference records the compressed state, so it is inverted to get
        // lineupsExpanded; with no stored value, lineups start expanded.
        lineupsExpanded = !PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext).getBoolean("expected_lineups_compressed", false);
        initLeagues();
        setupRecyclers();
        loadExpectedData();
        try {
            ((MyApplication) getApplication()).maybeShowInterstitial(this);
        }catch (Exception e){

        }
        try {
            ((MyApplication) getApplication()).loadThumbnailAd(this);
        }catch (Exception e){

        }
        AnalyticsHelper.logEvent("Lineups");
    }
    /**
     * Creates the four source entries with their ids and display names; the ids are the keys of
     * the per-source objects inside each match.
     */
    private void initLeagues() {
        leagueList = new ArrayList<Map<String,String>>() {{
            add(new HashMap<String,String>() {{
                put(KEY_LEAGUE_ID,"fm");
                put(KEY_LEAGUE_NAME, "FantaMaster");
            }});
            add(new HashMap<String,String>() {{
                put(KEY_LEAGUE_ID,"mi");
                put(KEY_LEAGUE_NAME, "Milano");
            }});
            add(new HashMap<String,String>() {{
                put(KEY_LEAGUE_ID,"rm");
                put(KEY_LEAGUE_NAME, "Roma");
            }});
            add(new HashMap<String,String>() {{
                put(KEY_LEAGUE_ID,"sky");
                put(KEY_LEAGUE_NAME, "Sky");
            }});
        }};
    }
    /**
     * One row per gameweek for the selected match, built by buildRecentForm, with keys name,
     * firstMatch, secondMatch, leftResult and rightResult.
     */
    private ArrayList<ContentValues> recentForm = new ArrayList<>();
    /**
     * Bookmaker objects of the selected match, taken from the first entry of odds_info.odds.
     */
    private List<JSONObject> bookmakers = new ArrayList<>();
    /**
     * Poll of the selected match from odds_info.question; a non-empty value puts the poll card in
     * its question state.
     */
    private JSONObject question = null;
    /**
     * Vote result returned by savePrediction; a non-empty value puts the poll card in its result
     * state.
     */
    private JSONObject questionResult = null;

    /**
     * Rebuilds recentForm from the selected match's home_latest and away_latest, then resets the
     * poll and reloads the bookmakers. If a key is missing, the exception skips the rest, and
     * recentForm, question and bookmakers keep their previous values.
     */
    private void loadRecentForm() {
        try {
            final JSONObject select = lineups.getJSONObject(selectedMatch);
            final JSONArray homeHistory = select.getJSONArray("home_latest");
            final JSONArray awayHistory = select.getJSONArray("away_latest");
            ContentValues cvDefault = new ContentValues();
            cvDefault.put("match", "NON GIOCATA");
            cvDefault.put("result", "-");
            recentForm = buildRecentForm(homeHistory, awayHistory, cvDefault);
            // Changing match or reloading data drops any poll result; loadBookmakers reads the
            // match's question.
            question = null;
            questionResult = null;
            loadBookmakers();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads odds_info of the selected match: its optional question goes into question, and the
     * bookmakers of the first odds entry go into bookmakers. Exceptions are logged and leave
     * whatever was read up to that point.
     */
    private void loadBookmakers() {
        try {
            // A new empty list is assigned first, so any early return leaves no bookmakers from
            // the previous match.
            bookmakers = new ArrayList<>();
            JSONObject select = lineups.getJSONObject(selectedMatch);
            if(select == null || select.length() == 0) {
                return;
            }
            JSONObject info = select.getJSONObject("odds_info");
            if(info == null || info.length() == 0) {
                return;
            }
            // The sponsored poll of the match, shown above the odds.
            question = info.optJSONObject("question");
            JSONArray odds = info.getJSONArray("odds");
            if(odds == null || odds.length() == 0) {
                return;
            }
            // Only the first odds entry is used; a missing or empty "bookmakers" array leaves the
            // list empty.
            JSONArray bookies = odds.getJSONObject(0).optJSONArray("bookmakers");
            if(bookies != null && bookies.length() > 0) {
                for(int i = 0; i < bookies.length(); i++) {
                    bookmakers.add(bookies.getJSONObject(i));
                }
            }
        }
        catch (Exception e) {
            Log.e("Odds", e.getLocalizedMessage());
        }
    }

    /**
     * Fills layout with one LiveOddsView per bookmaker, capped at three; for example, five
     * bookmakers show the first three, with only the first marked first and only the third marked
     * last.
     */
    private void showBookmakers(LinearLayout layout) {
        try {
            layout.removeAllViews();
            if(bookmakers == null || bookmakers.isEmpty()) {
                return;
            }
            List<JSONObject> bookies = new ArrayList<>();
            if(bookmakers.size() < 3) {
                bookies.addAll(bookmakers);
            }
            else {
                for(int i = 0; i < 3; i++) {
                    bookies.add(bookmakers.get(i));
                }
            }
            for(int k = 0; k < bookies.size(); k++) {
                boolean isFirst = k == 0;
                boolean isLast = k == bookies.size() - 1;
                LiveOddsView oddsView = new LiveOddsView(this);
                oddsView.bindOdds(bookies.get(k), isFirst, isLast, false);
                // Each row's height depends on whether it is first or last, and is taken from
                // LiveOddsView so the row is sized to what it draws.
                int oddsHeight = LiveOddsView.oddsHeight(isFirst, isLast);
                oddsView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DimensionUtils.dpToPx(oddsHeight)));
                layout.addView(oddsView);
            }
        }
        catch (Exception e) {}
    }

    private ArrayList<ContentValues> buildRecentForm(JSONArray homeHistory, JSONArray awayHistory, ContentValues cvDefault) throws JSONException {
        Map<Integer,ContentValues> mapLeft = new HashMap<>();
        Map<Integer,ContentValues> mapRight = new HashMap<>();
        for(int i=0; i<homeHistory.length(); i++){
            int mw = homeHistory.getJSONObject(i).getInt("gameweek");
            ContentValues cvTmp = new ContentValues();
            cvTmp.put("match", formatMatchScore(homeHistory.getJSONObject(i)));
            cvTmp.put("result", homeHistory.getJSONObject(i).getString("result"));
            // A repeated gameweek replaces the earlier entry, so the later array element wins.
            mapLeft.put(mw, cvTmp);
        }
        for(int i=0; i<awayHistory.length(); i++){
            int mw = awayHistory.getJSONObject(i).getInt("gameweek");
            ContentValues cvTmp = new ContentValues();
            cvTmp.put("match", formatMatchScore(awayHistory.getJSONObject(i)));
            cvTmp.put("result", awayHistory.getJSONObject(i).getString("result"));
            mapRight.put(mw, cvTmp);
        }

        Set<Integer> allGameweeks = new TreeSet<>();
        allGameweeks.addAll(mapLeft.keySet());
        allGameweeks.addAll(mapRight.keySet());
        // descendingSet returns a reversed view of the TreeSet, so iteration goes from the highest
        // gameweek down.
        allGameweeks = ((TreeSet<Integer>) allGameweeks).descendingSet();

        ArrayList<ContentValues> arrayToSet = new ArrayList<>();

        for(int mw : allGameweeks) {
            // The same cvDefault object is shared by every missing side; it is only read here,
            // never changed.
            ContentValues left = mapLeft.get(mw)==null?cvDefault:mapLeft.get(mw);
            ContentValues right = mapRight.get(mw)==null?cvDefault:mapRight.get(mw);
            ContentValues cvTmp = new ContentValues();
            cvTmp.put("name", String.valueOf(mw));
            cvTmp.put("firstMatch", left.getAsString("match"));
            cvTmp.put("secondMatch", right.getAsString("match"));
            cvTmp.put("leftResult", left.getAsString("result"));
            cvTmp.put("rightResult", right.getAsString("result"));
            cvTmp.put("type", 4);
            arrayToSet.add(cvTmp);
        }
        return arrayToSet;
    }

    /**
     * Attaches a horizontal layout manager and MatchesAdapter to the match strip, and a vertical
     * one and ExpectedAdapter to the main list.
     */
    private void setupRecyclers(){
        RecyclerView matchRecycler = findViewById(R.id.matchRecycler);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(ExpectedActivity.this);
        ((LinearLayoutManager) mLayoutManager).setOrientation(RecyclerView.HORIZONTAL);
        matchRecycler.setLayoutManager(mLayoutManager);
        matchRecycler.setAdapter(matchAdapter = new MatchesAdapter());

        tableInfoRecycler = findViewById(R.id.tableInfo);
        RecyclerView.LayoutManager tLayoutManager = new LinearLayoutManager(ExpectedActivity.this);
        ((LinearLayoutManager) tLayoutManager).setOrientation(RecyclerView.VERTICAL);
        tableInfoRecycler.setLayoutManager(tLayoutManager);
        tableAdapter = new ExpectedAdapter();
        tableInfoRecycler.setAdapter(tableAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.expected_menu, menu);
        return true;
    }

    /**
     * The "unavailable" action opens the unavailable-players screen; other items go to the base
     * class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId()==R.id.unavailable){
            startActivity(new Intent(this, UnavailablePlayersActivity.class));
            return true;
        } else{
            return super.onOptionsItemSelected(item);
        }
    }
    /**
     * Styles the unfold button from lineupsExpanded: filled primary with a white icon when
     * expanded, white with a primary icon when compressed. It sets a new listener on each call.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        MenuItem item = menu.findItem(R.id.unfold);
        FrameLayout actionView = (FrameLayout) item.getActionView();
        ImageButton button = actionView.findViewById(R.id.unfoldButton);

        if(!lineupsExpanded){
            button.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
            button.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorPrimary)));
        } else{
            button.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorPrimary)));
            button.setImageTintList(ColorStateList.valueOf(Color.WHITE));
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the flag, redraws the list so each lineup row reapplies infoContainer
                // visibility, restyles the button and stores the compressed state for the next
                // launch.
                lineupsExpanded = !lineupsExpanded;
                tableAdapter.notifyDataSetChanged();
                tableInfoRecycler.scrollBy(0,0);
                if(!lineupsExpanded){
                    button.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
                    button.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(ExpectedActivity.this, R.color.colorPrimary)));
                } else{
                    button.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(ExpectedActivity.this, R.color.colorPrimary)));
                    button.setImageTintList(ColorStateList.valueOf(Color.WHITE));
                }
                PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext).edit()
                        .putBoolean("expected_lineups_compressed", !lineupsExpanded)
                        .apply();
            }
        });
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true when logged in. Otherwise it opens the login screen, shows a warning toast and
     * returns false.
     */
    private boolean checkLoggedIn() {
        if(!SessionManager.getInstance().isLoggedIn()) {
            Intent intent = new Intent(this, LoginNewActivity.class);
            startActivity(intent);
            toast.ToastUtils.warning(this, "Per votare \u00e8 necessario eseguire il login", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Sends the vote for one poll option. It needs a logged-in user, a question with an "id" and
     * an option with an "id". It shows a progress dialog until the answer arrives and, on success,
     * stores the result and redraws, which switches the poll card to its result state.
     */
    private void submitPrediction(JSONObject option) {
        try {
            if(!checkLoggedIn()) {
                return;
            }

            if(question == null || question.length() == 0 || question.isNull("id")) {
                return;
            }

            if(option == null || option.length() == 0 || option.isNull("id")) {
                return;
            }

            final String questionId = question.optString("id", "");
            // The -1 default cannot be reached here, because an option without an "id" returned
            // above.
            final Integer optionId = option.optInt("id", -1);
            final Dialog dialog = ProgressDialogs.show(ExpectedActivity.this, "Probabili", "Operazione in corso...", true, false);

            ApiClient.savePrediction(questionId, optionId, new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    Log.e("Live", "Error post predictions");
                    if (isDestroyed()) return;
                    // On failure the poll stays in its question state, so the user can vote again.
                    questionResult = null;
                    dialog.dismiss();
                    toast.ToastUtils.error(ExpectedActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (isDestroyed()) return;
                    Log.d("Expected", "Odds Sponsored Live POST" + statusCode);
                    try {
                        // A reply without a "result" object is treated like a failure.
                        if(response == null || response.length() == 0 || response.isNull("result")) {
                            questionResult = null;
                            dialog.dismiss();
                            toast.ToastUtils.error(ExpectedActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                            return;
                        }

                        questionResult = response.getJSONObject("result");
                        refreshAdapters();
                        dialog.dismiss();
                    } catch (JSONException ex) {
                        Log.e("Live", "Error parsing response");
                        dialog.dismiss();
                    }
                }
            });
        }
        catch (Exception e) {}
    }

    /**
     * Opens the selected match's news. With a non-null "api_url" it starts the native reader with
     * both the API and content URLs; otherwise it starts the single-article screen with "url" and
     * "title". Missing keys are ignored silently.
     */
    private void openNews() {
        try {
            final JSONObject match = lineups.getJSONObject(selectedMatch);
            final JSONObject news = match.getJSONObject("news");
            if (news.has("api_url") && !news.isNull("api_url")) {
                final String api_url = news.getString("api_url");
                final String url = news.getString("url");
                Intent intent = new Intent(this, FantaNewsNativeActivity.class);
                intent.putExtra("url", api_url);
                intent.putExtra("contentUrl", url);
                startActivity(intent);
            } else {
                final String url = news.getString("url");
                final String title = news.getString("title");
                Intent intent = new Intent(this, FantanewsSingleActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("title", title);
                startActivity(intent);
            }
        }
        catch (Exception e) {}
    }

    /**
     * True when the poll card should be shown, that is, when getBoardState is question or result.
     */
    private boolean hasPollState() {
        try {
            return getBoardState() != BoardState.none;
        }
        catch (Exception e) {
            Log.e("Odds", e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * questionResult is checked first, so after a vote the result wins even while question is
     * still set; with neither present, the state is none.
     */
    private BoardState getBoardState() {
        BoardState result = BoardState.none;
        try {
            if (questionResult != null && questionResult.length() > 0) {
                result = BoardState.result;
            }
            else if (question != null && question.length() > 0) {
                result = BoardState.question;
            }
        }
        catch (Exception e) {
            Log.e("Odds", e.getLocalizedMessage());
        }
        return result;
    }

    /**
     * The three states of the poll card: showing options, showing vote counts, or hidden.
     */
    private enum BoardState {
        question, result, none;
    }

    /**
     * Opens the stats detail screen by player name. Name and role must both be non-empty; only the
     * name is passed on.
     */
    private void openPlayerStats(String playerName, String role) {
        try {
            if(playerName == null || playerName.isEmpty()) return;
            if(role == null || role.isEmpty()) return;

            Intent intent = new Intent(this, NewStatsDetailActivity.class);
            intent.putExtra("name", playerName);
            startActivity(intent);
        }
        catch (Exception e) {}
    }

    /**
     * Redraws both lists; any exception is ignored.
     */
    private void refreshAdapters() {
        try {
            matchAdapter.notifyDataSetChanged();
            tableAdapter.notifyDataSetChanged();
            tableInfoRecycler.scrollBy(0, 0);
        }
        catch (Exception e) {}
    }
}
