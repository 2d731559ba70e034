/*
 * Shows one league's ranking for a chosen round as a paged list, with a second "fantasfiga" mode
 * that opens only after a purchase or a rewarded video. onCreate reads the intent extras, takes
 * the league from MyApplication.currentLeague, indexes its teams, finds the user's team by email,
 * collects the rounds that have a ranking, picks one and calls loadRanking. loadRanking asks
 * ApiClient for one page at a time and appends the rows to the shared rankings list that
 * RankingAdapter binds; page, mode, minPoints, maxPoints and live shape each request. Changing the
 * round, mode, filter or unlock state sets page back to 1, so the next response replaces the list
 * instead of extending it.
 */
package com.torverex.fantamaster;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.jaygoo.widget.RangeSeekBar;

import recycler.LoadMoreAdapter;
import com.loopj.android.http.JsonHttpResponseHandler;
import cz.msebera.android.httpclient.Header;
import com.nostra13.universalimageloader.core.ImageLoader;
import app.ui.picker.PickerDialog;
import app.ui.picker.PickerItem;
import app.widget.RangeSeekBarListener;
import toast.ToastUtils;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.grantland.widget.AutofitTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state lives in instance fields except league and fantaSfigaUnlocked. Those two are static,
 * so they outlast one instance of this activity and are shared by any instance created later in
 * the same process.
 */
public class LeagueRankingActivity extends MyBaseActivity {

    // Data related attributes
    private static JSONObject league;
    /**
     * Set to true only by the rewarded video callbacks. Because the field is static, a reward
     * unlocks the second mode for every later instance until the process ends.
     * isFantaSfigaUnlocked combines it with the purchase flag by OR.
     */
    private static boolean fantaSfigaUnlocked = false;

    /**
     * Shown only for page 1 loads. It is dismissed when a response or failure arrives, and onPause
     * dismisses it and clears the field, so a response that arrives later finds it null and skips
     * the dismiss.
     */
    private Dialog loadingDialog;

    /**
     * First team in the league's "teams" array whose trimmed team_user_email equals the session
     * email, ignoring case. It stays null when nothing matches, and then the special-league round
     * filter in onCreate is skipped.
     */
    private JSONObject myTeam;
    /**
     * The "myteam" object from the latest page 1 response, or null when that key is null.
     * updateMyPosition reads it to build the "my position" line.
     */
    private JSONObject myRanking;
    /**
     * Rows of the selected round, in server order, one JSONObject per team. Only a page 1 response
     * clears it, so the old rows stay visible while a reload is in flight; later pages append.
     */
    private List<JSONObject> rankings;
    /**
     * League teams keyed by their "id". It is built once in onCreate, and each ranking row is
     * joined to it through its own "id" to get the team name, logo and colours.
     */
    private Map<Long, JSONObject> teamsById;
    /**
     * Every round with with_ranking true, across all competitions, in competition order and then
     * round order. Each one carries a "competition_name" tag, and the picker uses each position in
     * this list as that item's id.
     */
    private List<JSONObject> rankingRounds;
    /**
     * The round whose ranking is shown. Its id goes into every request, and its ranking_type,
     * with_total_points and type decide how rows bind and whether the second mode is offered.
     */
    private JSONObject selectedRound;
    /**
     * Lower and upper bounds of the range filter, sent with each request. Both at 0 means no
     * filter; the badge card stays hidden whenever either one is 0.
     */
    private int minPoints = 0;
    private int maxPoints = 0;
    /**
     * Read from shared preferences by a field initializer, so rows bind with the saved choice from
     * the very first bind. It defaults to true when nothing was saved or the read fails.
     */
    private boolean expanded = loadExpandedPreference();
    /**
     * 1-based number of the next page to request. Page 1 replaces the rows; a higher page appends
     * after the rows already loaded.
     */
    private int page = 1;
    /**
     * Set only from the "live" intent extra. When true, rows show the live second row, the second
     * mode is never allowed, and the calendar menu item is hidden.
     */
    private boolean live = false;
    /**
     * Set from the "competition" intent extra when it is not -1. It makes onCreate pick the first
     * round whose "competition" field matches, ahead of the saved round preference.
     */
    private Long competitionId = null;
    /**
     * Every round change through the picker sets this back to standard; only reloadOrSwitchMode
     * sets fantasfiga, and only once the feature is unlocked.
     */
    private RankingMode mode = RankingMode.standard;

    /**
     * onResume uses these two together: the first resume records the purchase flag in wasUnlocked,
     * and each later resume reloads from page 1 when the flag has changed since then, for example
     * after coming back from the purchase flow.
     */
    private boolean firstResume = true;
    private boolean wasUnlocked = false;

    /**
     * standard is selected by monthlyButton and fantasfiga by yearlyButton. loadRanking sends
     * yearly=true only in fantasfiga mode.
     */
    public enum RankingMode {
        standard,
        fantasfiga
    }

    // UI attributes
    private RecyclerView rankingList;
    private RankingAdapter rankingAdapter;
    private TextView titleText;
    private CardView badgeDaysCard;
    private BottomSheetLayout bottomSheet;
    private LeagueRankingFSHeaderView headerView;
    /**
     * The tab row and both buttons stay null until onCreate finds them; updateHeader checks
     * tabLayout for null before touching it.
     */
    private LinearLayout tabLayout = null;
    private Button monthlyButton = null;
    private Button yearlyButton = null;

    /**
     * Kept in a field so that onRequestPermissionsResult can still write and share the same
     * capture after a permission request interrupts shareRanking.
     */
    private Bitmap shareBitmap;

    /**
     * Binds rankings into rows built from league_ranking_fs_new_cell. It reports rankings.size()
     * as the data count and uses view type 1 for every data row; loading rows come from
     * onCreateLoadingViewHolder and are left unbound here.
     */
    private class RankingAdapter extends LoadMoreAdapter<RankingAdapter.RankingViewHolder> {

        public class RankingViewHolder extends RecyclerView.ViewHolder {

            public RankingViewHolder(View itemView) {
                super(itemView);
            }
        }

        public class LoadingViewHolder extends RecyclerView.ViewHolder {

            public LoadingViewHolder(View view) {
                super(view);
            }
        }

        /**
         * Inflates the row shown while another page is loading. Binding skips it entirely.
         */
        @Override
        public LoadingViewHolder onCreateLoadingViewHolder(ViewGroup parent) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.ranking_loading_cell, parent, false);
            return new LoadingViewHolder(view);
        }

        @Override
        public RankingViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.league_ranking_fs_new_cell, parent, false);
            return new RankingViewHolder(view);
        }

        /**
         * Each bind first puts every view back to a default visibility, size, text and background,
         * because recycled holders keep what the last row set on them. Any exception ends binding
         * early and leaves the defaults in place, and the base class bind still runs afterwards.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            try {
                if (holder instanceof LoadingViewHolder) {
                    return;
                }

                // Common data
                String rankingType = selectedRound.optString("ranking_type", "");
                // Round settings are read on every bind, so after a round change the next bind
                // follows the new round without rebuilding the adapter.
                boolean withTotalPoints = selectedRound.optBoolean("with_total_points", false);
                boolean isFantaSfigaAllowed = isFantaSfigaAllowed();
                boolean isFsUnlocked = isFantaSfigaUnlocked();

                View view = holder.itemView;

                // Find views
                LinearLayout layoutMain = (LinearLayout) view.findViewById(R.id.layout_main);

                AutofitTextView teamPos = (AutofitTextView) view.findViewById(R.id.teamPos);
                ImageView teamLogo = (ImageView) view.findViewById(R.id.teamLogo);
                TextView labelName = (TextView) view.findViewById(R.id.labelName);

                AutofitTextView textPtFs = (AutofitTextView) view.findViewById(R.id.text_pt_fs);
                AutofitTextView textPtTot = (AutofitTextView) view.findViewById(R.id.text_pt_tot);
                AutofitTextView textPt = (AutofitTextView) view.findViewById(R.id.text_pt);

                ImageView imageLock = (ImageView) view.findViewById(R.id.image_lock);
                ImageView imageArrow = (ImageView) view.findViewById(R.id.image_arrow);

                // Default visibility
                imageLock.setVisibility(View.GONE);
                // Both icons start hidden; only the fantasfiga branches below and the pfs binders
                // make them visible again.
                imageArrow.setVisibility(View.GONE);

                // Default text sizes
                teamPos.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                // Sizes are set in dip on every bind, so any size change made to a reused cell is
                // undone.
                textPtFs.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                textPtTot.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                textPt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

                RelativeLayout layoutPtFs = (RelativeLayout) view.findViewById(R.id.layout_pt_fs);
                RelativeLayout layoutPtTot = (RelativeLayout) view.findViewById(R.id.layout_pt_tot);

                RelativeLayout layoutSecondRow = (RelativeLayout) view.findViewById(R.id.layout_second_row);
                RelativeLayout layoutSecondRowLive = (RelativeLayout) view.findViewById(R.id.layout_second_row_live);

                // Default gone rows
                layoutSecondRow.setVisibility(View.GONE);
                // Second rows and the pfs column start hidden; the expanded/live check and the
                // mode branch below turn on only what applies.
                layoutSecondRowLive.setVisibility(View.GONE);
                layoutPtFs.setVisibility(View.GONE);

                // Default background
                setRowBackground(position, layoutMain);

                // Default texts
                teamPos.setText("");
                // Texts are cleared so that, if the row data throws part way, no values from the
                // holder's previous row remain on screen.
                labelName.setText("");
                textPtFs.setText("");
                textPtTot.setText("");
                textPt.setText("");

                // Default logo
                teamLogo.setImageDrawable(null);

                // Load ranking
                JSONObject ranking = rankings.get(position);

                // Position
                int rankPosition = ranking.optInt("position", 0);
                // A row with no "position" shows 0. The number is formatted with the default
                // locale.
                teamPos.setText(String.format(Locale.getDefault(), "%d", rankPosition));

                // Team info
                Long teamId = ranking.getLong("id");
                // getLong throws when the row has no "id", which ends this bind through the outer
                // catch. A row whose id is not among the league teams keeps an empty name and no
                // logo.
                JSONObject team = teamsById.get(teamId);
                if (team != null) {
                    labelName.setText(team.optString("team_name", ""));

                    // A team with a logo URL loads it through ImageLoader. Otherwise a default
                    // logo is drawn from the team colours, and each colour falls back separately
                    // to "000000" or "FFFFFF" when it is null.
                    if (!team.isNull("team_logo")) {
                        teamLogo.setImageDrawable(null);
                        ImageLoader.getInstance().displayImage(
                                team.getString("team_logo"),
                                teamLogo,
                                AppUtils.DISPLAY_OPTIONS
                        );
                    } else {
                        String primaryColor = "000000";
                        String secondaryColor = "FFFFFF";

                        if (!team.isNull("primary_color")) {
                            primaryColor = team.getString("primary_color");
                        }

                        if (!team.isNull("secondary_color")) {
                            secondaryColor = team.getString("secondary_color");
                        }

                        // The stored colours have no leading "#", so one is added: "FF0000"
                        // becomes "#FF0000". A value that Color.parseColor rejects throws and ends
                        // the bind through the outer catch.
                        MyApplication.setDefaultTeamLogo(
                                teamLogo,
                                Color.parseColor("#" + primaryColor),
                                Color.parseColor("#" + secondaryColor)
                        );
                    }
                }

                // Fanta sfiga
                if (mode == RankingMode.standard &&
                        isFantaSfigaAllowed) {

                    // In standard mode on an eligible round the pfs column is always shown. While
                    // locked it shows the lock icon and bindPfsDelta leaves it blank; once
                    // unlocked it shows the pfs value and its arrow.
                    layoutPtFs.setVisibility(View.VISIBLE);

                    if (isFsUnlocked) {
                        imageLock.setVisibility(View.GONE);

                    } else {
                        imageLock.setVisibility(View.VISIBLE);
                    }

                    bindPfsDelta(
                            textPtFs,
                            imageArrow,
                            ranking,
                            isFantaSfigaAllowed,
                            isFsUnlocked
                    );

                } else if (mode == RankingMode.fantasfiga) {
                    // In fantasfiga mode the column shows the signed pfs_var change instead of the
                    // pfs value, and the lock icon is hidden.
                    layoutPtFs.setVisibility(View.VISIBLE);
                    imageLock.setVisibility(View.GONE);

                    bindPfsVariation(textPtFs, imageArrow, ranking);
                }

                // Pt tot
                if (withTotalPoints) {
                    // The total column follows the round's with_total_points flag; bindTotalPoints
                    // also leaves the text blank when the flag is off.
                    layoutPtTot.setVisibility(View.VISIBLE);
                } else {
                    layoutPtTot.setVisibility(View.GONE);
                }

                // Pt
                bindPoints(textPt, ranking);
                // The rankingType argument is passed but not read by bindTotalPoints.
                bindTotalPoints(textPtTot, ranking, rankingType, withTotalPoints);

                // Second row
                bindStats(view, rankingType, ranking, withTotalPoints);

                // expanded decides whether any second row shows; live decides which of the two.
                // Both rows stay hidden when collapsed, even though bindStats has already filled
                // them.
                if (expanded) {
                    if (live) {
                        layoutSecondRow.setVisibility(View.GONE);
                        layoutSecondRowLive.setVisibility(View.VISIBLE);

                    } else {
                        layoutSecondRow.setVisibility(View.VISIBLE);
                        layoutSecondRowLive.setVisibility(View.GONE);
                    }

                } else {
                    layoutSecondRow.setVisibility(View.GONE);
                    layoutSecondRowLive.setVisibility(View.GONE);
                }

            } catch (Exception ignored) { }

            super.onBindViewHolder(holder, position);
        }

        /**
         * Even positions (0, 2, 4 and so on) get the first background and odd positions the
         * second, so the stripes follow list positions, not team ranks.
         */
        private void setRowBackground(int position, LinearLayout layout) {
            try {
                if (position % 2 == 0) {
                    layout.setBackgroundResource(R.drawable.background_fanta_sfiga_cell);
                } else {
                    layout.setBackgroundResource(R.drawable.background_fanta_sfiga_cell_2);
                }

            } catch (Exception ignored) { }
        }

        /**
         * Shows pfs with one decimal and compares it with points. Equal values give a bluegrey
         * arrow rotated 180; points above pfs give an fmgreen arrow rotated 180; points below pfs
         * give a red arrow at 0. Example: points 62.5 and pfs 60 show "60.0" with a green arrow.
         * The decimal separator follows the default locale.
         */
        private void bindPfsDelta(
                TextView textPtFs,
                ImageView imageArrow,
                JSONObject ranking,
                boolean fsAllowed,
                boolean fsUnlocked
        ) {

            try {
                // A single space and a hidden arrow are what remain when the row is null, the
                // round is not eligible, or the feature is locked.
                textPtFs.setText(" ");
                imageArrow.setVisibility(View.GONE);

                if (ranking == null) return;
                if (!fsAllowed || !fsUnlocked) return;

                double points = ranking.optDouble("points", 0);
                double pfs = ranking.optDouble("pfs", 0);

                textPtFs.setText(String.format("%.1f", pfs));

                // An exact double comparison: the blue-grey case applies only when both values are
                // identical.
                if (points == pfs) {
                    imageArrow.setRotation(180);
                    imageArrow.setImageTintList(
                            ColorStateList.valueOf(
                                    ContextCompat.getColor(LeagueRankingActivity.this, R.color.bluegrey)
                            )
                    );

                } else if (points > pfs) {
                    imageArrow.setRotation(180);
                    imageArrow.setImageTintList(
                            ColorStateList.valueOf(
                                    ContextCompat.getColor(LeagueRankingActivity.this, R.color.fmgreen)
                            )
                    );

                } else {
                    imageArrow.setRotation(0);
                    imageArrow.setImageTintList(
                            ColorStateList.valueOf(
                                    ContextCompat.getColor(LeagueRankingActivity.this, R.color.red)
                            )
                    );
                }

                imageArrow.setVisibility(View.VISIBLE);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * In fantasfiga mode this column shows pfs with one decimal. In standard mode whole
         * numbers drop the fraction, so 42.0 shows "42" and 42.5 shows "42.5". A row missing
         * "points" shows "0".
         */
        private void bindPoints(TextView textPt, JSONObject ranking) {
            try {
                textPt.setText(" ");

                if (ranking == null) return;

                if (mode == RankingMode.fantasfiga) {
                    // In modalità FS mostriamo i PFS (non i punti normali)
                    double pfs = ranking.optDouble("pfs", 0);
                    textPt.setText(String.format("%.1f", pfs));
                    return;
                }

                // MODALITÀ STANDARD
                double points = ranking.optDouble("points", 0);

                // Math.round returns a long, so this is true only for whole values; the int cast
                // that follows then keeps the full value for scores within int range.
                if (points == Math.round(points)) {
                    textPt.setText(String.valueOf((int) points));
                } else {
                    textPt.setText(String.format("%.1f", points));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Shows the integer pfs_var. 0 shows "=" with no arrow, 3 shows "+3" with a green arrow
         * rotated 180, and -2 shows "-2" with a red arrow at 0. A missing value counts as 0.
         */
        private void bindPfsVariation(TextView textPfsVar, ImageView imageArrowVar, JSONObject ranking) {
            try {
                textPfsVar.setText(" ");
                imageArrowVar.setVisibility(View.GONE);

                if (ranking == null) return;

                int variation = ranking.optInt("pfs_var", 0);

                if (variation == 0) {
                    textPfsVar.setText("=");

                } else if (variation > 0) {
                    textPfsVar.setText(String.format("+%d", variation));
                    imageArrowVar.setRotation(180);
                    imageArrowVar.setImageTintList(
                            ColorStateList.valueOf(
                                    ContextCompat.getColor(
                                            LeagueRankingActivity.this,
                                            R.color.fmgreen
                                    )
                            )
                    );
                    imageArrowVar.setVisibility(View.VISIBLE);

                } else {
                    textPfsVar.setText(String.format("%d", variation));
                    imageArrowVar.setRotation(0);
                    imageArrowVar.setImageTintList(
                            ColorStateList.valueOf(
                                    ContextCompat.getColor(
                                            LeagueRankingActivity.this,
                                            R.color.red
                                    )
                            )
                    );
                    imageArrowVar.setVisibility(View.VISIBLE);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Uses the same whole-number rule as bindPoints for total_points, so 120.0 shows "120" and
         * 120.5 shows "120.5". The text stays blank when the round has no total points.
         */
        private void bindTotalPoints(
                TextView textPtTot,
                JSONObject ranking,
                String rankingType,
                boolean withTotalPoints
        ) {

            try {
                textPtTot.setText(" ");

                if (ranking == null) return;
                if (!withTotalPoints) return;

                double totalPoints = ranking.optDouble("total_points", 0);

                if (totalPoints == Math.round(totalPoints)) {
                    textPtTot.setText(String.valueOf((int) totalPoints));
                } else {
                    textPtTot.setText(String.format("%.1f", totalPoints));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Only one of the two second-row layouts is filled for a row, chosen by live; the other
         * keeps whatever it held before.
         */
        private void bindStats(
                View view,
                String rankingType,
                JSONObject ranking,
                boolean withTotalPoints
        ) {

            try {
                if (live) {
                    bindLiveStats(view, rankingType, ranking, withTotalPoints);

                } else {
                    bindStandardStats(view, rankingType, ranking, withTotalPoints);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * live_score shows "-" when missing or null, "0" when exactly zero, and one decimal in the
         * default locale otherwise. On "games" rankings it also shows the home-away score, e.g. "2
         * - 1", or "-" when either side is missing.
         */
        private void bindLiveStats(
                View view,
                String rankingType,
                JSONObject ranking,
                boolean withTotalPoints
        ) {

            try {
                RelativeLayout layoutResultLive = (RelativeLayout) view.findViewById(R.id.layout_result_live);

                TextView textResultLive = (TextView) view.findViewById(R.id.text_result_live);
                TextView textPtLive = (TextView) view.findViewById(R.id.text_pt_live);

                // Default
                textResultLive.setText("");
                textPtLive.setText("");
                // The colour goes back to colorPrimary on every bind, because only a "W" or "L"
                // result sets a different colour below.
                textResultLive.setTextColor(ContextCompat.getColor(LeagueRankingActivity.this, R.color.colorPrimary));

                Double livePoints = null;
                if (ranking.has("live_score") && !ranking.isNull("live_score")) {
                    livePoints = ranking.getDouble("live_score");
                }

                if (livePoints == null) {
                    textPtLive.setText("-");

                } else if (livePoints == 0) {
                    textPtLive.setText("0");

                } else {
                    textPtLive.setText(String.format(Locale.getDefault(), "%.1f", livePoints));
                }

                // The ranking type is compared ignoring case, so "GAMES" also shows the result
                // block.
                if (rankingType.equalsIgnoreCase("games")) {
                    layoutResultLive.setVisibility(View.VISIBLE);

                    Integer liveHome = null;
                    if (ranking.has("live_score_home") && !ranking.isNull("live_score_home")) {
                        liveHome = ranking.getInt("live_score_home");
                    }

                    Integer liveAway = null;
                    if (ranking.has("live_score_away") && !ranking.isNull("live_score_away")) {
                        liveAway = ranking.getInt("live_score_away");
                    }

                    String result = "";

                    if (ranking.has("live_result") && !ranking.isNull("live_result")) {
                        result = ranking.optString("live_result", "");
                    }

                    if (liveHome == null || liveAway == null) {
                        textResultLive.setText("-");

                    } else {
                        textResultLive.setText(String.format(Locale.getDefault(), "%d - %d", liveHome, liveAway));
                    }

                    // Any other live_result, including an empty one, keeps the default colour set
                    // above.
                    if (result.equalsIgnoreCase("W")) {
                        textResultLive.setTextColor(ContextCompat.getColor(LeagueRankingActivity.this, R.color.emeraldgreen));

                    } else if (result.equalsIgnoreCase("L")) {
                        textResultLive.setTextColor(ContextCompat.getColor(LeagueRankingActivity.this, R.color.redSubstitution));
                    }

                } else {
                    layoutResultLive.setVisibility(View.GONE);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * "games" rankings show games played, wins, draws, losses, goals for and against, and
         * bonus and penalty; other types show only bonus and penalty. Zero or negative counts show
         * "0".
         */
        private void bindStandardStats(
                View view,
                String rankingType,
                JSONObject ranking,
                boolean withTotalPoints
        ) {

            try {
                RelativeLayout layoutPg = (RelativeLayout) view.findViewById(R.id.layout_pg);
                LinearLayout layoutWdl = (LinearLayout) view.findViewById(R.id.layout_wdl);

                RelativeLayout layoutGs = (RelativeLayout) view.findViewById(R.id.layout_gs);
                RelativeLayout layoutGf = (RelativeLayout) view.findViewById(R.id.layout_gf);

                RelativeLayout layoutPtPlus = (RelativeLayout) view.findViewById(R.id.layout_pt_plus);
                RelativeLayout layoutPtMinus = (RelativeLayout) view.findViewById(R.id.layout_pt_minus);

                TextView textPg = (TextView) view.findViewById(R.id.text_pg);
                TextView textWin = (TextView) view.findViewById(R.id.text_win);
                TextView textDraw = (TextView) view.findViewById(R.id.text_draw);
                TextView textLoss = (TextView) view.findViewById(R.id.text_loss);

                TextView textGf = (TextView) view.findViewById(R.id.text_gf);
                TextView textGs = (TextView) view.findViewById(R.id.text_gs);

                TextView textPtPlus = (TextView) view.findViewById(R.id.text_pt_plus);
                TextView textPtMinus = (TextView) view.findViewById(R.id.text_pt_minus);

                // Default texts
                textPg.setText("");
                textWin.setText("");
                textDraw.setText("");
                textLoss.setText("");
                textGf.setText("");
                textGs.setText("");
                textPtPlus.setText("");
                textPtMinus.setText("");

                textPtPlus.setTextColor(ContextCompat.getColor(LeagueRankingActivity.this, R.color.colorPrimary));
                textPtMinus.setTextColor(ContextCompat.getColor(LeagueRankingActivity.this, R.color.colorPrimary));

                if (rankingType.equalsIgnoreCase("games")) {
                    layoutPg.setVisibility(View.VISIBLE);
                    layoutWdl.setVisibility(View.VISIBLE);

                    layoutGs.setVisibility(View.VISIBLE);
                    layoutGf.setVisibility(View.VISIBLE);

                    layoutPtPlus.setVisibility(View.VISIBLE);
                    layoutPtMinus.setVisibility(View.VISIBLE);

                    // A penalty of 3 shows "-3" in red; 0 or less shows "0" in grey.
                    int minusPoints = ranking.optInt("penalty", 0);
                    textPtMinus.setText(minusPoints <= 0 ? "0" : String.format("-%d", minusPoints));

                    if (minusPoints > 0) {
                        textPtMinus.setTextColor(ContextCompat.getColor(LeagueRankingActivity.this, R.color.redSubstitution));
                    } else {
                        textPtMinus.setTextColor(ContextCompat.getColor(LeagueRankingActivity.this, R.color.grayScoreColor));
                    }

                    // A bonus of 1.5 shows "1.5" in green using the default locale; 0 or less
                    // shows "0" in grey.
                    double plusPoints = ranking.optDouble("bonus", 0);
                    textPtPlus.setText(plusPoints <= 0 ? "0" : String.format("%.1f", plusPoints));

                    if (plusPoints > 0) {
                        textPtPlus.setTextColor(ContextCompat.getColor(LeagueRankingActivity.this, R.color.emeraldgreen));
                    } else {
                        textPtPlus.setTextColor(ContextCompat.getColor(LeagueRankingActivity.this, R.color.grayScoreColor));
                    }

                    int goalsAgainst = ranking.optInt("gotgoals", 0);
                    textGs.setText(goalsAgainst <= 0 ? "0" : String.format("%d", goalsAgainst));

                    int goalsFor = ranking.optInt("goals", 0);
                    textGf.setText(goalsFor <= 0 ? "0" : String.format("%d", goalsFor));

                    int losses = ranking.optInt("losses", 0);
                    textLoss.setText(losses <= 0 ? "0" : String.format("%d", losses));

                    int draws = ranking.optInt("draws", 0);
                    textDraw.setText(draws <= 0 ? "0" : String.format("%d", draws));

                    int wins = ranking.optInt("wins", 0);
                    textWin.setText(wins <= 0 ? "0" : String.format("%d", wins));

                    // Games played is derived, not read from the row: 10 wins, 5 draws and 3
                    // losses show "18". Negative counts would take part in the sum even though
                    // they display as "0".
                    int gamesPlayed = losses + draws + wins;
                    textPg.setText(String.format("%d", gamesPlayed));

                } else {
                    layoutPg.setVisibility(View.GONE);
                    layoutWdl.setVisibility(View.GONE);

                    layoutGs.setVisibility(View.GONE);
                    layoutGf.setVisibility(View.GONE);

                    layoutPtPlus.setVisibility(View.VISIBLE);
                    layoutPtMinus.setVisibility(View.VISIBLE);

                    int minusPoints = ranking.optInt("penalty", 0);
                    textPtMinus.setText(minusPoints <= 0 ? "0" : String.format("-%d", minusPoints));

                    if (minusPoints > 0) {
                        textPtMinus.setTextColor(ContextCompat.getColor(LeagueRankingActivity.this, R.color.redSubstitution));
                    } else {
                        textPtMinus.setTextColor(ContextCompat.getColor(LeagueRankingActivity.this, R.color.grayScoreColor));
                    }

                    double plusPoints = ranking.optDouble("bonus", 0);
                    textPtPlus.setText(plusPoints <= 0 ? "0" : String.format("%.1f", plusPoints));

                    if (plusPoints > 0) {
                        textPtPlus.setTextColor(ContextCompat.getColor(LeagueRankingActivity.this, R.color.emeraldgreen));
                    } else {
                        textPtPlus.setTextColor(ContextCompat.getColor(LeagueRankingActivity.this, R.color.grayScoreColor));
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Counts only data rows; loading rows are not part of this number.
         */
        @Override
        public int getDataItemCount() {
            return rankings.size();
        }

        @Override
        public int getDataItemViewType(int position) {
            // A single data view type, so onCreateItemViewHolder always inflates the same cell.
            return 1;
        }
    }

    /**
     * Moves to the next page before loading. loadRanking then computes its offset from the current
     * row count, so the new rows are appended after those already shown.
     */
    private LoadMoreAdapter.LoadMoreListener loadMoreListener = new LoadMoreAdapter.LoadMoreListener() {
        @Override
        public void onLoadMore() {
            page++;
            loadRanking();
        }
    };

    /**
     * readIntentExtras runs first because live and competitionId decide which round is picked and
     * how it loads. The league check, team index and round list must all be ready before
     * setupTitleBar and setupViews, since both read selectedRound.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_league_ranking);

        readIntentExtras(getIntent());

        bottomSheet = findViewById(R.id.bottomSheet);

        badgeDaysCard = (CardView) findViewById(R.id.badgeDays);
        // Tapping the filter badge reopens the range sheet with the current bounds.
        badgeDaysCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRangeFilter();
            }
        });
        // The badge's close button clears both bounds, hides the badge and reloads from page 1 at
        // the top of the list.
        badgeDaysCard.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                minPoints = 0;
                maxPoints = 0;

                badgeDaysCard.setVisibility(View.GONE);

                // Refresh
                page = 1;
                rankingList.getLayoutManager().scrollToPosition(0);
                loadRanking();
            }
        });

        tabLayout = (LinearLayout) findViewById(R.id.tabLayout);

        monthlyButton = (Button) findViewById(R.id.button_monthly);
        monthlyButton.setClickable(true);
        monthlyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The monthly tab always maps to standard mode; the yearly tab may open the
                // purchase sheet instead of switching.
                reloadOrSwitchMode(RankingMode.standard);
            }
        });

        yearlyButton = (Button) findViewById(R.id.button_yearly);
        yearlyButton.setClickable(true);
        yearlyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadOrSwitchMode(RankingMode.fantasfiga);
            }
        });

        // Load league
        LeagueRankingActivity.league = MyApplication.currentLeague;
        // Without a current league there is nothing to rank, so the activity closes before any
        // request is made. The button listeners set above stay attached to views of the closing
        // activity.
        if (league == null) {
            finish();
            return;
        }

        // Find myTeam
        teamsById = new HashMap<>();
        // A JSONException stops the scan partway; teams read before it stay in teamsById, and
        // myTeam stays null if the match had not been reached yet.
        try {
            String myEmail = SessionManager.getInstance().getEmail().trim();
            JSONArray teams = league.getJSONArray("teams");
            for (int i = 0; i < teams.length(); i++) {
                JSONObject team = teams.getJSONObject(i);
                teamsById.put(team.getLong("id"), team);

                // Only the first matching team is kept; later teams with the same email are still
                // indexed but never become myTeam.
                if (myTeam == null && team.optString("team_user_email", "").trim().equalsIgnoreCase(myEmail)) {
                    myTeam = team;
                }
            }
        } catch (JSONException ignored) { }

        // Init rankings
        rankings = new ArrayList<>();

        // Collect the rounds with a ranking
        rankingRounds = new ArrayList<>();

        // A missing key such as "with_ranking", "rounds" or "special" throws and ends the whole
        // scan, keeping the rounds added so far.
        try {
            JSONArray competitions = league.getJSONArray("competitions");
            for (int i = 0; i < competitions.length(); i++) {

                JSONArray rounds = competitions.getJSONObject(i).getJSONArray("rounds");
                for (int j = 0; j < rounds.length(); j++) {
                    JSONObject round = rounds.getJSONObject(j);

                    if (round.getBoolean("with_ranking")) {
                        boolean add = true;

                        // When special is 1, the round has a teams list and myTeam is known, the
                        // round is kept only if that list holds myTeam's id as a string. Otherwise
                        // every round with a ranking is kept.
                        if (league.getInt("special") == 1 && !round.isNull("teams") && myTeam != null) {
                            add = false;
                            JSONArray allowedTeams = round.getJSONArray("teams");
                            String myTeamId = String.valueOf(myTeam.getLong("id"));
                            for (int k = 0; k < allowedTeams.length(); k++) {
                                if (allowedTeams.getString(k).equals(myTeamId)) {
                                    add = true;
                                    break;
                                }
                            }
                        }

                        if (add) {
                            // org.json returns the stored objects, so this tag is written into the
                            // league JSON itself; roundLabel reads it later.
                            round.put("competition_name", competitions.getJSONObject(i).getString("name"));
                            rankingRounds.add(round);
                        }
                    }
                }
            }
        } catch (JSONException ignored) { }

        try {
            // With a competition extra, the first round whose "competition" equals it is chosen;
            // rounds without that field are skipped. If none matches, the first round is used.
            if (competitionId != null) {
                for (JSONObject round : rankingRounds) {
                    if (!round.has("competition") ||
                            round.isNull("competition") ||
                            round.getLong("competition") != competitionId) {
                        continue;
                    }

                    selectedRound = round;
                    break;
                }

                if (selectedRound == null) {
                    // An empty round list makes get(0) throw IndexOutOfBoundsException, which the
                    // catch below turns into finish().
                    selectedRound = rankingRounds.get(0);
                }

            } else {
                // Get last selected competition, else select first
                JSONObject selected = null;
                // The per-league preference key stores a round id, the same value saved by the
                // picker. 0 means nothing was saved; an id no longer in the list falls back to the
                // first round.
                String key = String.format("ranking_%d_competition", league.getLong("id"));
                Long idCompetition = PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext).getLong(key, 0L);
                if (idCompetition != 0) {
                    for (JSONObject round : rankingRounds) {
                        if (round.getLong("id") == idCompetition) {
                            selected = round;
                            break;
                        }
                    }
                }

                if (selected != null) {
                    selectedRound = selected;

                } else {
                    selectedRound = rankingRounds.get(0);
                }
            }

        } catch (JSONException | IndexOutOfBoundsException e) {
            finish();
            return;
        }

        // setupViews ends with updateHeader, which needs headerView and tabLayout, so it must run
        // after those are found. loadRanking runs last because it reads selectedRound and the
        // list.
        setupTitleBar();
        setupViews();

        updateModeButtons();
        loadRanking();

        // Ad calls are each wrapped on their own so that a failure in either one never stops the
        // screen from loading.
        try {
            ((MyApplication) getApplication()).maybeShowInterstitial(this);
        } catch (Exception ignored) { }

        try {
            ((MyApplication) getApplication()).loadThumbnailAd(this);
        } catch (Exception ignored) { }

        AnalyticsHelper.noop();
        AnalyticsHelper.logEvent("LeagueRanking");
    }

    /**
     * Builds one picker item per round, using its index as the item id, with an icon by round type
     * and a prefix when the league's myteam_id appears in the round's teams. It does nothing while
     * a bottom sheet is showing.
     */
    private void showCompetitionPicker() {
        try {
            if (bottomSheet != null && bottomSheet.isSheetShowing()) {
                return;
            }

            // myteam_id is read from the league object here, not from myTeam, and a missing value
            // becomes "0".
            String myTeamId = String.format("%d", league.optLong("myteam_id", 0));

            PickerDialog pickerDialog = new PickerDialog(this, "Seleziona Competizione");
            PickerItem[] pickerItems = new PickerItem[rankingRounds.size()];
            for (int i = 0; i < rankingRounds.size(); i++) {

                // Set icon based on round type
                int iconRes = 0;

                // Types outside these cases leave iconRes at 0, and the item is added without an
                // icon. A round with no "type" throws, and the picker is not shown.
                switch (rankingRounds.get(i).getString("type")) {
                    case "p":
                    case "o":
                        iconRes = R.drawable.cmp_punti;
                        break;

                    case "g":
                        iconRes = R.drawable.cmp_campionato;
                        break;

                    case "c1":
                    case "c2":
                    case "c4":
                        iconRes = R.drawable.cmp_gironi;
                        break;

                    case "d":
                    case "s":
                        iconRes = R.drawable.cmp_playoff;
                        break;
                }

                // Check if my team takes part in the round
                boolean teamInRound = false;
                // Team ids are compared as strings ignoring case; a round with no or a null teams
                // list is treated as not containing the team.
                if (rankingRounds.get(i).has("teams") && !rankingRounds.get(i).isNull("teams")) {
                    for (int j = 0; j < rankingRounds.get(i).getJSONArray("teams").length(); j++) {
                        if (rankingRounds.get(i).getJSONArray("teams").optString(j, "").equalsIgnoreCase(myTeamId)) {
                            teamInRound = true;
                            break;
                        }
                    }
                }

                String prefix = "";
                if (teamInRound) {
                    prefix = "\u26BD ";
                }

                String label = roundLabel(rankingRounds.get(i));

                if (iconRes != 0) {
                    pickerItems[i] = new PickerItem(i, prefix.concat(label), ContextCompat.getDrawable(this, iconRes));

                } else {
                    pickerItems[i] = new PickerItem(i, prefix.concat(label), null);
                }
            }

            pickerDialog.addItems(pickerItems);
            // The click id is used as an index into rankingRounds. Choosing a round clears the
            // filter, saves the round id as the league's default, returns to page 1 at the top,
            // forces standard mode and reloads.
            pickerDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        selectedRound = rankingRounds.get((int) id);
                        titleText.setText(roundLabel(selectedRound));

                        // Reset min and max
                        minPoints = 0;
                        // Bounds from the previous round are not carried over, so the badge is
                        // hidden as well just below.
                        maxPoints = 0;

                        // Save as default
                        String key = String.format("ranking_%d_competition", league.getLong("id"));
                        PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext).edit()
                                .putLong(key, selectedRound.getLong("id"))
                                .apply();

                        // Refresh
                        page = 1;
                        rankingList.getLayoutManager().scrollToPosition(0);

                        badgeDaysCard.setVisibility(View.GONE);
                        // The new round may not be eligible for the second mode, so standard is
                        // restored before loading; the header is refreshed when the page 1
                        // response arrives.
                        mode = RankingMode.standard;
                        updateModeButtons();
                        loadRanking();

                    } catch (JSONException ignored) { }
                }
            });

            pickerDialog.show();

        } catch (Exception e) {
            Log.e("ERROR", e.getLocalizedMessage());
        }
    }

    /**
     * Asking for fantasfiga while locked opens the purchase sheet and leaves the mode unchanged.
     * Any other call sets the mode and reloads from page 1, even when the mode is the same.
     */
    private void reloadOrSwitchMode(RankingMode newMode) {
        try {
            if (newMode == RankingMode.fantasfiga && !isFantaSfigaUnlocked()) {
                showPurchaseSheet();
                return;
            }

            mode = newMode;
            updateModeButtons();
            reloadRanking();

        } catch (Exception ignored) { }
    }

    /**
     * The selected tab is marked selected, made non-clickable and given white text; the other tab
     * is clickable with colorPrimary text, so the current mode cannot be tapped again.
     */
    private void updateModeButtons() {
        try {
            if (mode == RankingMode.standard) {
                monthlyButton.setSelected(true);
                monthlyButton.setClickable(false);

                yearlyButton.setSelected(false);
                yearlyButton.setClickable(true);

                yearlyButton.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
                monthlyButton.setTextColor(ContextCompat.getColor(this, R.color.white));

            } else {
                yearlyButton.setSelected(true);
                yearlyButton.setClickable(false);

                monthlyButton.setSelected(false);
                monthlyButton.setClickable(true);

                yearlyButton.setTextColor(ContextCompat.getColor(this, R.color.white));
                monthlyButton.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
            }

        } catch (Exception ignored) { }
    }

    /**
     * Replaces the action bar content with the round name, limited to one line, 200dp wide and
     * ellipsized at the end, followed by a drop-down arrow. Tapping the whole row opens the round
     * picker. A missing action bar is caught and leaves the default bar.
     */
    private void setupTitleBar() {
        try {
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            layout.setLayoutParams(layoutParams);

            titleText = new TextView(this);
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );

            titleParams.setMargins(
                    0, 0,
                    DimensionUtils.dpToPx(8), 0
            );

            titleText.setLayoutParams(titleParams);
            titleText.setText(roundLabel(selectedRound));
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            titleText.setTextColor(Color.WHITE);
            titleText.setMaxLines(1);
            titleText.setEllipsize(TextUtils.TruncateAt.END);
            titleText.setMaxWidth(DimensionUtils.dpToPx(200));
            titleText.setTypeface(MyApplication.getTypeface("AkrobatBold"));

            int arrowSize = DimensionUtils.dpToPx(18);

            ImageView arrowDown = new ImageView(this);
            arrowDown.setLayoutParams(new LinearLayout.LayoutParams(arrowSize, arrowSize));
            arrowDown.setScaleType(ImageView.ScaleType.FIT_XY);
            arrowDown.setImageResource(R.drawable.baseline_arrow_drop_down_white_18);
            arrowDown.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

            layout.addView(titleText);
            layout.addView(arrowDown);

            layout.setClickable(true);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCompetitionPicker();
                }
            });

            getSupportActionBar().setCustomView(layout);
        } catch (Exception ignored) { }

    }

    /**
     * The header's help and fantasfiga actions open the help and purchase sheets. The list gets
     * the adapter and the load-more listener before updateHeader sets the header up for the first
     * round.
     */
    private void setupViews() {
        headerView = (LeagueRankingFSHeaderView) findViewById(R.id.headerView);
        headerView.listener = new LeagueRankingFSHeaderView.FSHeaderListener() {
            @Override
            public void onHelpClick() {
                try {
                    showHelpSheet();
                } catch (Exception ignored) { }
            }

            @Override
            public void onFsClick() {
                try {
                    showPurchaseSheet();
                } catch (Exception ignored) { }
            }
        };

        rankingList = findViewById(R.id.rankingList);

        rankingAdapter = new RankingAdapter();
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        rankingList.setLayoutManager(layoutManager);
        rankingList.setHasFixedSize(true);

        rankingAdapter.setLoadMoreListener(loadMoreListener);
        rankingList.setAdapter(rankingAdapter);

        updateHeader();
    }

    /**
     * Group rounds (c1, c2, c4) that carry competition_name add it in brackets, so a round "A" in
     * competition "Cup" reads "A (Cup)". Other rounds show their name alone. A missing name or
     * type throws to the caller.
     */
    private String roundLabel(JSONObject round) throws JSONException {
        if (round.has("competition_name") &&
                Arrays.asList("c1", "c2", "c4").contains(round.getString("type"))) {

            return String.format("%s (%s)",
                    round.getString("name"),
                    round.getString("competition_name"));

        } else {
            return round.getString("name");
        }
    }

    /**
     * Static because a field initializer calls it before onCreate; it reads through
     * MyApplication.appContext, not this activity. It returns true when the key is absent or the
     * read fails.
     */
    private static boolean loadExpandedPreference() {
        boolean expanded = true;

        try {
            SharedPreferences prefs =
                    PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext);

            expanded = prefs.getBoolean("league_ranking_expanded", true);

        } catch (Exception ignored) { }

        return expanded;
    }

    /**
     * Titles set through setTitle are ignored; the only title shown is the custom titleText built
     * in setupTitleBar.
     */
    @Override
    public void setTitle(CharSequence title) { }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.league_ranking, menu);
        return true;
    }

    /**
     * The home button goes through onBackPressed, so it closes this activity the same way the back
     * key does.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        if (id == R.id.share) {
            shareRanking();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The loading dialog is released when the activity pauses. A page 1 load started after a
     * resume shows a new one.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * live changes only when the "live" key is present; a "competition" value of -1, which is also
     * the read default, leaves competitionId null. Any error leaves both at their defaults.
     */
    private void readIntentExtras(Intent intent) {
        try {
            Bundle pending = intent.getExtras();

            if (pending == null) {
                return;
            }

            if (pending.containsKey("live")) {
                live = pending.getBoolean("live", false);
            }

            if (pending.containsKey("competition")) {
                long pendingId = pending.getLong("competition", -1);
                if (pendingId != -1) {
                    competitionId = pendingId;
                }
            }

        } catch (Exception ignored) { }
    }
    /**
     * True when MyApplication reports a purchase or a rewarded video has set the static flag in
     * this process; any exception counts as locked.
     */
    private boolean isFantaSfigaUnlocked() {
        try {
            if (MyApplication.isFantaSfigaPurchased()) {
                return true;
            }

            return LeagueRankingActivity.fantaSfigaUnlocked;

        } catch (Exception ignored) { }

        return false;
    }


    /**
     * Only rounds of type g, c1, c2 or c4 are eligible, and never in live mode; a null or empty
     * round, or a missing type, gives false. A round of type "p" therefore never offers the second
     * mode.
     */
    private boolean isFantaSfigaAllowed() {
        try {
            if (live) {
                return false;
            }

            if (selectedRound == null || selectedRound.length() == 0) {
                return false;
            }

            String type = selectedRound.optString("type", "");
            if (type.isEmpty()) {
                return false;
            }

            List<String> types = Arrays.asList("g", "c1", "c2", "c4");

            return types.contains(type);

        } catch (Exception ignored) { }

        return false;
    }

    /**
     * Reads a per-league flag whose key is built from the league id, using -1 when the id is
     * missing. markModalShown writes the same key.
     */
    private boolean wasModalShown() {
        try {
            String key = String.format("league_%d_fs_modal_shown", league.optLong("id", -1));

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext);

            return prefs.getBoolean(key, false);

        } catch (Exception ignored) { }

        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // The first resume only records the purchase state. A later resume with a different
            // state, for example after a purchase completed elsewhere, reloads from page 1 so rows
            // and header pick up the change.
            if (firstResume) {
                wasUnlocked = MyApplication.isFantaSfigaPurchased();

            } else if (wasUnlocked != MyApplication.isFantaSfigaPurchased()) {
                wasUnlocked = MyApplication.isFantaSfigaPurchased();
                reloadRanking();
            }

        } catch (Exception ignored) {

        } finally {
            // Cleared in finally so that even a failing first check still lets later resumes
            // compare against wasUnlocked.
            firstResume = false;
        }
    }

    /**
     * Requests one page for the selected round with the current filter, live flag and mode. Page 1
     * shows a loading dialog and later replaces all rows; other pages append. A league or round
     * without an id closes the activity.
     */
    private void loadRanking() {
        if (page == 1) {
            loadingDialog = ProgressDialogs.show(this, "Classifica", "Caricamento in corso...", true, false);
        }

        // Later pages start where the list ends: after a first page of 100 rows, page 2 uses
        // offset 100.
        final int offset = (page == 1) ? 0 : rankings.size();

        try {
            final long leagueId = league.getLong("id");
            final long roundId = selectedRound.getLong("id");

            boolean fantaSfigaAllowed = isFantaSfigaAllowed();
            boolean fsUnlocked = isFantaSfigaUnlocked();

            // The fantasfiga flag is sent only when the round is eligible and the feature is
            // unlocked; yearly follows the mode alone.
            boolean useFantaSfiga = fantaSfigaAllowed && fsUnlocked;
            boolean yearly = (mode == RankingMode.fantasfiga);

            ApiClient.getRankings(
                    leagueId,
                    roundId,
                    minPoints,
                    maxPoints,
                    page,
                    live,
                    useFantaSfiga,
                    yearly,
                    new JsonHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            // The response can arrive after the activity is destroyed; it is then
                            // ignored so no views are touched.
                            if (isDestroyed()) {
                                return;
                            }

                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                            }

                            try {
                                // Clearing happens only when page 1 data arrives, so a failed
                                // reload keeps the previous rows on screen.
                                if (page == 1) {
                                    rankings.clear();

                                    if (!response.isNull("myteam")) {
                                        myRanking = response.getJSONObject("myteam");

                                    } else {
                                        myRanking = null;
                                    }

                                    // updateMyPosition throws if the round has no "ranking_type"
                                    // while points are present, which falls into the catch below
                                    // and shows the generic error toast.
                                    updateMyPosition();
                                }

                                final JSONArray rankingsArray = response.getJSONArray("rankings");
                                for (int i = 0; i < rankingsArray.length(); i++) {
                                    rankings.add(rankingsArray.getJSONObject(i));
                                }

                                // Page 1 refreshes the whole list and the header. Later pages
                                // announce only the new range, e.g. offset 100 with 100 new rows
                                // adds items 100 to 199.
                                if (page == 1) {
                                    rankingAdapter.notifyDataSetChanged();
                                    updateHeader();

                                } else {
                                    rankingAdapter.notifyItemsAdded(offset, rankings.size() - offset);
                                }

                                // More pages are expected only when this response added at least
                                // 100 rows; a page of 37 rows ends paging. For page 1 the offset
                                // is 0, so this is simply the row count.
                                rankingAdapter.setHasMore((rankings.size() - offset) >= 100);

                                // Checked after every successful page, so the modal can appear
                                // once played games are present among the loaded rows.
                                checkFantaSfigaModal();

                            } catch (JSONException e) {
                                e.printStackTrace();
                                ToastUtils.normal(LeagueRankingActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            // A plain-text failure is passed on with a null JSON body; reading
                            // error_message from null then throws, and the generic message is
                            // shown.
                            onFailure(statusCode, headers, throwable, (JSONObject) null);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            if (isDestroyed()) {
                                return;
                            }

                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                            }

                            try {
                                // The server's error_message is shown when present; a missing key
                                // or body falls back to the generic toast below.
                                ToastUtils.normal(LeagueRankingActivity.this, errorResponse.getString("error_message"), Toast.LENGTH_LONG).show();

                            } catch (Exception e) {
                                ToastUtils.normal(LeagueRankingActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
            );

        } catch (JSONException e) {
            finish();
        }
    }

    /**
     * Shows a one-time prompt whose underlined link closes it and opens the purchase sheet. The
     * flag is written in finally, so even a prompt that failed to build is not attempted again for
     * this league.
     */
    private void showFantaSfigaDialog() {
        try {
            final Dialog dialog = new Dialog(this, R.style.RoundedCornersDialog);
            dialog.setContentView(R.layout.league_ranking_fanta_sfiga);
            dialog.setCancelable(true);

            TextView textView = (TextView) dialog.findViewById(R.id.text_view_ranking);
            textView.setText(Html.fromHtml("<u>VISUALIZZA NELLA CLASSIFICA</u>", Html.FROM_HTML_MODE_COMPACT));
            textView.setClickable(true);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    showPurchaseSheet();
                }
            });

            dialog.show();

        } catch (Exception ignored) {

        } finally {
            markModalShown();
        }
    }

    /**
     * Marks the prompt as shown for this league, using the same key that wasModalShown reads.
     */
    private void markModalShown() {
        try {
            String key = String.format("league_%d_fs_modal_shown", league.optLong("id", -1));

            PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext)
                    .edit()
                    .putBoolean(key, true)
                    .apply();

        } catch (Exception ignored) { }
    }

    /**
     * The prompt needs all four checks to pass. The played-games check scans only the rows loaded
     * so far, so on page 1 it sees just the first page.
     */
    private void checkFantaSfigaModal() {
        try {
            // 1) Deve essere un campionato (gironi/campionato)
            if (!isFantaSfigaAllowed()) {
                return;
            }

            // 2) L'utente non deve avere FantaSfiga sbloccato
            if (isFantaSfigaUnlocked()) {
                return;
            }

            // 3) Almeno un match giocato nella lega
            boolean hasPlayed = false;

            // Null or empty rows are skipped; one row with a win, draw or loss is enough to pass.
            for (JSONObject team : rankings) {
                if (team == null || team.length() == 0) {
                    continue;
                }

                final int draws = team.optInt("draws", 0);
                final int losses = team.optInt("losses", 0);
                final int wins = team.optInt("wins", 0);

                if ((wins + draws + losses) > 0) {
                    hasPlayed = true;
                    break;
                }
            }

            if (!hasPlayed) {
                return;
            }

            // 4) Mai mostrato prima in questa lega
            if (wasModalShown()) {
                return;
            }

            showFantaSfigaDialog();

        } catch (Exception ignored) { }
    }

    /**
     * Builds the "my position" line from myRanking; a missing ranking or position shows "-". Games
     * rankings print points as an int, e.g. "3º (45 punti)"; other types print the double, e.g.
     * "45.5" or "45.0". Missing JSON data throws to the caller.
     */
    private void updateMyPosition() throws JSONException {
        final TextView team = (TextView) findViewById(R.id.teamText);
        String text;

        if (myRanking == null) {
            text = "La mia posizione: " + "-";

        } else {
            if (!myRanking.isNull("position")) {
                text = "La mia posizione: " + myRanking.getInt("position") + "º";

            } else {
                text = "La mia posizione: " + "-";
            }

            if (!myRanking.isNull("points")) {
                if (selectedRound.getString("ranking_type").equalsIgnoreCase("games")) {
                    text += " (" + myRanking.getInt("points") + " punti)";

                } else {
                    text += " (" + myRanking.getDouble("points") + " punti)";
                }
            }
        }

        team.setText(text);
    }

    /**
     * The tab row is visible only for eligible rounds. The header is set up with the mode,
     * eligibility, unlock state and whether totals are shown.
     */
    private void updateHeader() {
        try {
            if (tabLayout != null) {
                boolean allowed = isFantaSfigaAllowed();

                if (allowed) {
                    tabLayout.setVisibility(View.VISIBLE);

                } else {
                    tabLayout.setVisibility(View.GONE);
                }
            }

            boolean withTotalPoints = selectedRound.optBoolean("with_total_points", false);
            headerView.configure(
                    mode,
                    isFantaSfigaAllowed(),
                    isFantaSfigaUnlocked(),
                    withTotalPoints
            );

        } catch (Exception ignored) { }
    }

    /**
     * Returns to page 1 and the top of the list before loading, so the reply replaces the rows
     * instead of being appended.
     */
    private void reloadRanking() {
        try {
            page = 1;
            rankingList.getLayoutManager().scrollToPosition(0);
            loadRanking();

        } catch (Exception ignored) { }
    }

    /**
     * Looks up the sheet layout again and shows the help content with the sheet peeking 540dp
     * high.
     */
    private void showHelpSheet() {
        try {
            bottomSheet = (BottomSheetLayout) findViewById(R.id.bottomSheet);

            LayoutInflater inflater = LayoutInflater.from(this);
            View sheetView = inflater.inflate(R.layout.league_ranking_help_fanta_sfiga, bottomSheet, false);
            bottomSheet.showWithSheetView(sheetView);

            bottomSheet.setPeekSheetTranslation(DimensionUtils.dpToPx(540));

        } catch (Exception ignored) { }
    }

    /**
     * Offers two routes, purchase or rewarded video; each closes the sheet before starting its
     * flow.
     */
    private void showPurchaseSheet() {
        try {
            bottomSheet = (BottomSheetLayout) findViewById(R.id.bottomSheet);

            LayoutInflater inflater = LayoutInflater.from(this);
            final View sheetView = inflater.inflate(R.layout.league_ranking_bottom_fanta_sfiga, bottomSheet, false);
            bottomSheet.showWithSheetView(sheetView);

            bottomSheet.setPeekSheetTranslation(DimensionUtils.dpToPx(540));

            Button purchaseButton = (Button) sheetView.findViewById(R.id.button_purchase);
            purchaseButton.setClickable(true);
            purchaseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bottomSheet.dismissSheet();
                    purchaseFantaSfiga();
                }
            });

            TextView watchAdTextView = (TextView) sheetView.findViewById(R.id.text_video_fs);
            watchAdTextView.setText(Html.fromHtml("<u>VISUALIZZA DOPO LA VISIONE DEI VIDEO</u>", Html.FROM_HTML_MODE_COMPACT));
            watchAdTextView.setClickable(true);
            watchAdTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bottomSheet.dismissSheet();
                    watchAdForFantaSfiga();
                }
            });

        } catch (Exception ignored) { }
    }

    /**
     * This only starts the purchase flow; a completed purchase is picked up when onResume sees the
     * changed purchase flag and reloads.
     */
    private void purchaseFantaSfiga() {
        try {
            MyApplication.startFantaSfigaPurchase(this);

        } catch (Exception ignored) { }
    }

    /**
     * Completion, and every error code except 2, sets the static unlock flag and reloads from page
     * 1. updateHeader runs before the flag is set, and the header is brought up to date again when
     * the reload's page 1 response arrives.
     */
    private void watchAdForFantaSfiga() {
        try {
            RewardedAdManager.getInstance().showRewardedVideo(this, "FantaSfiga", new RewardedAdManager.RewardCallback() {
                @Override
                public void onComplete() {
                    Log.d("Ads", "Earned reward for FantaSfiga");
                    updateHeader();
                    LeagueRankingActivity.fantaSfigaUnlocked = true;
                    reloadRanking();
                }

                @Override
                public void onError(int errorCode) {
                    if (errorCode != 2) {
                        updateHeader();
                        LeagueRankingActivity.fantaSfigaUnlocked = true;
                        reloadRanking();
                    }
                }
            });

        } catch (Exception ignored) { }
    }

    /**
     * Captures the list as a bitmap, makes sure the storage permissions are granted, writes a PNG
     * to a capture target and opens a share chooser for it. If permissions are missing it requests
     * them under code 999 and stops; onRequestPermissionsResult completes the share.
     */
    private void shareRanking() {
        try {
            shareBitmap = AppUtils.captureRecyclerView(rankingList);
            if (shareBitmap == null) {
                ToastUtils.error(this, "Errore durante la creazione dell'immagine").show();
                return;
            }

            final String[] permissions = DimensionUtils.getMissingPermissions(
                    this,
                    new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.WRITE_EXTERNAL_STORAGE}
            );

            if (permissions.length > 0) {
                ActivityCompat.requestPermissions(this, permissions, 999);
                return;
            }

            CaptureTarget sharedFile = AppUtils.createPngCaptureTarget(this, "FANTAMASTER");
            // The stream is closed in finally, so the file handle is released even if compress or
            // flush throws.
            OutputStream out = new FileOutputStream(sharedFile.getFile());

            boolean result;
            try {
                // For PNG, Android ignores the quality value of 80, since the format is lossless.
                result = shareBitmap.compress(Bitmap.CompressFormat.PNG, 80, out);
                out.flush();
            } finally {
                out.close();
            }

            if (result) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                // The PNG is shared through the capture target's Uri.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(Intent.EXTRA_STREAM, sharedFile.getUri());
                intent.setType("image/png");
                startActivity(Intent.createChooser(intent, "Condividi"));

            } else {
                ToastUtils.error(this, "Errore durante il salvataggio dell'immagine").show();
            }

        } catch (Exception ex) {
            Log.e("LeagueRanking", "Error: " + ex.getMessage());
        }
    }

    /**
     * Handles only request code 999, only when a bitmap is waiting and the first permission was
     * granted; it repeats the write-and-share steps of shareRanking with the stored capture.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (shareBitmap == null) {
            return;
        }

        if (requestCode == 999 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            try {
                CaptureTarget sharedFile = AppUtils.createPngCaptureTarget(this, "FANTAMASTER");
                OutputStream out = new FileOutputStream(sharedFile.getFile());

                boolean result;
                try {
                    result = shareBitmap.compress(Bitmap.CompressFormat.PNG, 80, out);
                    out.flush();
                } finally {
                    out.close();
                }

                if (result) {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra(Intent.EXTRA_STREAM, sharedFile.getUri());
                    intent.setType("image/png");
                    startActivity(Intent.createChooser(intent, "Condividi"));

                } else {
                    ToastUtils.error(this, "Errore durante il salvataggio dell'immagine").show();
                }

            } catch (Exception ex) {
                Log.e("LeagueRanking", "Error: " + ex.getMessage());
            }
        }
    }

    /**
     * Saves the expand state under the same key that loadExpandedPreference reads, so the next
     * instance opens in the same state.
     */
    private void saveExpandedPreference() {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext);
            prefs.edit()
                    .putBoolean("league_ranking_expanded", expanded)
                    .apply();

        } catch (Exception ignored) { }
    }

    /**
     * Both action views are looked up by the same unfoldButton id. Collapsed shows a white
     * background with a colorPrimary icon, and expanded the reverse. A toggle saves the choice,
     * rebinds every row and refreshes the header. The calendar item opens the range filter and is
     * hidden in live mode.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem unfoldItem = menu.findItem(R.id.unfold);
        final ImageButton unfoldButton = (ImageButton) ((FrameLayout) unfoldItem.getActionView()).findViewById(R.id.unfoldButton);

        if (!expanded) {
            unfoldButton.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
            unfoldButton.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorPrimary)));

        } else {
            unfoldButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorPrimary)));
            unfoldButton.setImageTintList(ColorStateList.valueOf(Color.WHITE));
        }

        unfoldButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                expanded = !expanded;
                saveExpandedPreference();
                rankingAdapter.notifyDataSetChanged();
                updateHeader();

                if (!expanded) {
                    unfoldButton.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
                    unfoldButton.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(LeagueRankingActivity.this, R.color.colorPrimary)));

                } else {
                    unfoldButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(LeagueRankingActivity.this, R.color.colorPrimary)));
                    unfoldButton.setImageTintList(ColorStateList.valueOf(Color.WHITE));
                }
            }
        });

        final MenuItem item = menu.findItem(R.id.calendar);
        final ImageButton button = (ImageButton) ((FrameLayout) item.getActionView()).findViewById(R.id.unfoldButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRangeFilter();
            }
        });

        item.setVisible(!live);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Opens the range sheet starting at the current bounds, or at 1 and 38 when none are set.
     * Moving the slider updates minPoints and maxPoints and the badge at once, but only Reset or
     * OK loads new rows.
     */
    private void showRangeFilter() {
        bottomSheet = (BottomSheetLayout) findViewById(R.id.bottomSheet);

        LayoutInflater inflater = LayoutInflater.from(this);
        View sheetView = inflater.inflate(R.layout.league_ranking_range_filter, bottomSheet, false);
        bottomSheet.showWithSheetView(sheetView);

        bottomSheet.setPeekSheetTranslation(DimensionUtils.dpToPx(500));

        final RangeSeekBar seekBar = (RangeSeekBar) sheetView.findViewById(R.id.valueRange);

        seekBar.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
        seekBar.setIndicatorTextDecimalFormat("0");

        int lowerValue = (minPoints > 0) ? minPoints : 1;
        int upperValue = (maxPoints > 0) ? maxPoints : 38;

        seekBar.setProgress(lowerValue, upperValue);
        seekBar.invalidate();
        seekBar.setOnRangeChangedListener(new RangeSeekBarListener() {
            @Override
            public void onRangeChanged(RangeSeekBar view, float min, float max, boolean fromUser) {
                // Slider values are rounded to whole numbers, so 3.6 becomes 4. A bound that
                // rounds to 0 hides the badge, and that state is sent as no filter.
                minPoints = Math.round(min);
                maxPoints = Math.round(max);

                if (minPoints == 0 || maxPoints == 0) {
                    badgeDaysCard.setVisibility(View.GONE);

                } else {
                    TextView minPointsView = (TextView) badgeDaysCard.findViewById(R.id.from);
                    TextView maxPointsView = (TextView) badgeDaysCard.findViewById(R.id.to);

                    // Each bound is shown on the badge with "a" appended, e.g. 4 shows "4a".
                    minPointsView.setText(minPoints + "a");
                    maxPointsView.setText(maxPoints + "a");

                    badgeDaysCard.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onStartTouch(RangeSeekBar view, boolean b) { }

            @Override
            public void onStopTouch(RangeSeekBar view, boolean b) { }
        });

        Button buttonReset = (Button) sheetView.findViewById(R.id.reset);
        buttonReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheet.dismissSheet();
                // Reset clears both bounds, hides the badge and reloads from page 1 without
                // scrolling the list.
                minPoints = 0;
                maxPoints = 0;

                badgeDaysCard.setVisibility(View.GONE);

                // Refresh
                page = 1;
                loadRanking();
            }
        });

        Button buttonOk = (Button) sheetView.findViewById(R.id.okButton);
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheet.dismissSheet();
                // Refresh
                page = 1;
                // OK keeps the bounds the slider set and reloads from page 1 at the top of the
                // list.
                rankingList.getLayoutManager().scrollToPosition(0);
                loadRanking();
            }
        });
    }
}
