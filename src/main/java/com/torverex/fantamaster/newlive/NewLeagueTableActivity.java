/*
 * Shows a league standings table passed in as a JSON array string under the "league_table" intent
 * extra, with one object per team. onCreate parses the rows into the shared rows list and finishes
 * at once if none were parsed. Otherwise it sets up the header view and a RecyclerView whose
 * adapter reads rows by position. The unfolded flag drives both the header and the cells: the
 * menu's unfold button flips it, tells the header, and calls refreshRows so every cell rebinds
 * with either the full statistics row or just the points on the first line. An info menu item
 * opens a legend dialog, and both back and home close the screen with RESULT_CANCELED.
 */
package com.torverex.fantamaster.newlive;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torverex.fantamaster.AnalyticsHelper;
import com.torverex.fantamaster.DimensionUtils;
import com.torverex.fantamaster.LeagueRankingHeaderView;
import com.torverex.fantamaster.MyApplication;
import com.torverex.fantamaster.MyBaseActivity;
import com.torverex.fantamaster.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewLeagueTableActivity extends MyBaseActivity {

    private final String TAG = "NewLeagueTableActivity";
    /**
     * Backing list for the adapter, filled only in onCreate; the adapter keeps no copy, so any
     * change here must be followed by refreshRows.
     */
    private List<JSONObject> rows;
    /**
     * True shows the expanded statistics layout in the header and in each cell; it starts expanded
     * and is flipped only by the unfold button.
     */
    private boolean unfolded = true;
    private LeagueRankingAdapter adapter = null;
    private final DisplayImageOptions imageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
    private LeagueRankingHeaderView headerView = null;

    /**
     * Rebinds every row against the current unfolded value; a failure, such as the adapter not yet
     * created, is ignored.
     */
    private void refreshRows() {
        try { adapter.refresh(); } catch (Exception e) {}
    }

    /**
     * Back and the toolbar home button both end here, so the caller always gets RESULT_CANCELED
     * and no data intent.
     */
    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_league_table);

        // Only creates the list when it is absent; an existing list is cleared below only when a
        // table extra arrives.
        if( rows==null ) {
            rows = new ArrayList<>();
        }

        // Each array element must be a JSON object. Parsing stops at the first bad element or at
        // malformed text, keeps the rows added before that point, and only logs the error.
        String table = getIntent().getStringExtra("league_table");
        if( table != null ) {
            rows.clear();
            try {
                JSONArray ja = new JSONArray(table);
                for( int i=0; i<ja.length(); i++ ) {
                    rows.add(ja.getJSONObject(i));
                }
            } catch (JSONException e) {
                Log.e(TAG,"Error parsing JSON");
            }
        }

        // With no extra, unparseable text or an empty array, the screen closes immediately, before
        // any view lookup, so the adapter is never created.
        if( rows.size() == 0 ) { finish(); return; }

        headerView = (LeagueRankingHeaderView) findViewById(R.id.headerView);
        // The header starts with the same unfolded value the cells read, so both begin in the
        // expanded layout.
        headerView.setDataLiveRanking(unfolded);

        RecyclerView lv = (RecyclerView) findViewById(R.id.listView);
        // Declares that adapter changes do not change the list's own size, so it can skip
        // re-measuring itself on updates.
        lv.setHasFixedSize(true);
        lv.setVerticalScrollBarEnabled(false);

        RecyclerView.LayoutManager lm = new LinearLayoutManager(this);
        lv.setLayoutManager(lm);

        lv.setScrollbarFadingEnabled(true);

        lv.setVisibility(View.VISIBLE);
        adapter = new LeagueRankingAdapter();
        lv.setAdapter(adapter);

        AnalyticsHelper.noop();
        AnalyticsHelper.logEvent("LeagueTable");

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu to use in the action bar
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.league_new_table, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        if (itemId == R.id.action_info) {
            final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("LEGENDA")
                .setCancelable(true)
                .setPositiveButton("OK", null)
                .setMessage("PG: Partite Giocate\nV: Vittorie\nP: Pareggi\nS: Sconfitte\nGF: Gol Fatti\nGS: Gol Subiti\nDR: Differenza Reti")
                .create();
            // Button colors are set in onShow because AlertDialog creates its buttons only when it
            // is shown; the null checks skip any button the dialog does not provide.
            dialog.setOnShowListener( new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    try {
                        TextView positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        TextView negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                        TextView neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                        if (positiveButton != null) { positiveButton.setTextColor(Color.parseColor("#090c65")); }
                        if (negativeButton != null) { negativeButton.setTextColor(Color.parseColor("#FF0040")); }
                        if (neutralButton != null) { neutralButton.setTextColor(Color.parseColor("#090c65")); }
                    } catch (Exception e) {}
                }});
            dialog.show();
            return true;
        } else if( itemId == android.R.id.home ) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs each time the menu is prepared. It paints the unfold action's button for the current
     * unfolded value and installs a fresh click listener: a primary background with a white icon
     * when expanded, and a white background with a primary icon when collapsed. Any failure, such
     * as a missing action view, leaves the button unstyled and without a listener.
     */
    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        try {
            MenuItem unfoldItem = menu.findItem(R.id.unfold);
            FrameLayout frame = (FrameLayout) unfoldItem.getActionView();
            final ImageButton unfoldButton = (ImageButton) frame.findViewById(R.id.unfoldButton);
            if (!unfolded) {
                unfoldButton.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
                unfoldButton.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(NewLeagueTableActivity.this,R.color.colorPrimary)));
            } else {
                unfoldButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(NewLeagueTableActivity.this,R.color.colorPrimary)));
                unfoldButton.setImageTintList(ColorStateList.valueOf(Color.WHITE));
            }
            unfoldButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The toggle updates the header and the rows first, then recolors the button
                    // directly instead of waiting for the menu to be prepared again.
                    unfolded = !unfolded;
                    headerView.setDataLiveRanking(unfolded);
                    refreshRows();
                    if (!unfolded) {
                        unfoldButton.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
                        unfoldButton.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(NewLeagueTableActivity.this,R.color.colorPrimary)));
                    } else {
                        unfoldButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(NewLeagueTableActivity.this,R.color.colorPrimary)));
                        unfoldButton.setImageTintList(ColorStateList.valueOf(Color.WHITE));
                    }
                }
            });
        } catch (Exception e) {}

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Adapter over the activity's rows list; it uses a single view type and keeps no state of its
     * own.
     */
    private class LeagueRankingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public LeagueRankingAdapter() { }

        public void refresh() {
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // A bind failure is ignored, so that cell keeps whatever it showed from its last bind.
            try { ((RankingViewHolder) holder).bind(rows.get(position), position); } catch (Exception e) {}
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            RankingViewHolder holder = null;
            try {
                // Inflated with the parent for layout params but not attached, because
                // RecyclerView attaches the row itself.
                View row = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.league_ranking_new_cell, viewGroup, false);
                holder = new RankingViewHolder(row);
            } catch (Exception e) {}
            return holder;
        }

        /**
         * Holds the views of one ranking cell; cells are recycled, so bind always resets them
         * before filling in new data.
         */
        public class RankingViewHolder extends RecyclerView.ViewHolder {
            TextView positionView = null;
            ImageView logoView = null;
            TextView nameView = null;
            TextView ptFirstLine = null;
            TextView totalPtFirstLine = null;
            RelativeLayout secondRow = null;
            RelativeLayout secondRowNotLive = null;
            RelativeLayout secondRowLive = null;

            public RankingViewHolder(View v) {
                super(v);
                positionView = (TextView) v.findViewById(R.id.teamPos);
                logoView = (ImageView) v.findViewById(R.id.teamLogo);
                nameView = (TextView) v.findViewById(R.id.labelName);
                ptFirstLine = (TextView) v.findViewById(R.id.labelPtFirstLine);
                totalPtFirstLine = (TextView) v.findViewById(R.id.labelTotalPtFirstLine);
                secondRow = (RelativeLayout) v.findViewById(R.id.layoutSecondRow);
                secondRowNotLive = (RelativeLayout) v.findViewById(R.id.layoutSecondRowNotLive);
                secondRowLive = (RelativeLayout) v.findViewById(R.id.layoutSecondRowLive);
            }

            /**
             * Clears the texts and the logo, hides the first-line total and all three second-row
             * layouts, and restores the default blue on the total, so nothing carries over from a
             * row bound earlier. The row background and the position badge are not touched here;
             * bind sets them when data is present.
             */
            private void resetViews() {
                try {
                    positionView.setText("");
                    nameView.setText("");
                    logoView.setImageDrawable(null);
                    ptFirstLine.setText("");
                    ptFirstLine.setText("");
                    totalPtFirstLine.setVisibility(View.GONE);
                    secondRow.setVisibility(View.GONE);
                    secondRowNotLive.setVisibility(View.GONE);
                    secondRowLive.setVisibility(View.GONE);
                    totalPtFirstLine.setTextColor(ContextCompat.getColor(NewLeagueTableActivity.this,R.color.newRankingBlue2));
                } catch (Exception e) {}
            }

            /**
             * Looks up the statistics views in itemView and first sets each one to a placeholder,
             * a dash or empty text. When data is present, it then overwrites them with the
             * "points", "diff", "got", "scored", "loss", "draw", "win" and "played" values, and
             * any missing key shows a dash. The points column gets width dpToPx(28) when unfolded
             * and dpToPx(42) when folded.
             */
            private void bindStats(JSONObject data) {
                try {
                    TextView ptSecondLine = (TextView) itemView.findViewById(R.id.labelPg);
                    TextView ptPlus = (TextView) itemView.findViewById(R.id.labelWins);
                    TextView ptMinus = (TextView) itemView.findViewById(R.id.labelDraws);
                    TextView gfPlus = (TextView) itemView.findViewById(R.id.labelLosses);
                    TextView gfMinus = (TextView) itemView.findViewById(R.id.labelGF);
                    TextView gsPlus = (TextView) itemView.findViewById(R.id.labelGS);
                    TextView gsMinus = (TextView) itemView.findViewById(R.id.labelPtPlus);
                    TextView ptPlusNotLive = (TextView) itemView.findViewById(R.id.labelPtMinus);
                    TextView ptMinusNotLive = (TextView) itemView.findViewById(R.id.labelPtSecondLine);
                    TextView totalPtSecondLine = (TextView) itemView.findViewById(R.id.labelTotalPtSecondLine);

                    ptSecondLine.setText("");
                    ptPlus.setText("-");
                    ptMinus.setText("-");
                    gfPlus.setText("-");
                    gfMinus.setText("-");
                    gsPlus.setText("-");
                    gsMinus.setText("-");
                    ptPlusNotLive.setText("-");
                    ptMinusNotLive.setText("");
                    totalPtSecondLine.setText("-");
                    ptMinusNotLive.setVisibility(View.GONE);
                    ptSecondLine.setVisibility(View.GONE);
                    totalPtSecondLine.setTextColor(ContextCompat.getColor(NewLeagueTableActivity.this, R.color.newRankingBlue2));

                    ViewGroup.LayoutParams lparams = totalPtSecondLine.getLayoutParams();
                    lparams.width = unfolded ? DimensionUtils.dpToPx(28) : DimensionUtils.dpToPx(42);
                    totalPtSecondLine.setLayoutParams(lparams);

                    // Null data keeps the placeholders; this can happen because bind calls
                    // bindStats from its finally block whatever the data.
                    if( data != null ) {
                        String total = data.optString("points", "-");
                        totalPtSecondLine.setText(total);
                        String dr = data.optString("diff", "-");
                        ptPlusNotLive.setText(dr);
                        String gf = data.optString("got", "-");
                        gsMinus.setText(gf);
                        String gs = data.optString("scored", "-");
                        gsPlus.setText(gs);
                        String pts = data.optString("loss", "-");
                        gfMinus.setText(pts);
                        String pds = data.optString("draw", "-");
                        gfPlus.setText(pds);
                        String pvs = data.optString("win", "-");
                        ptMinus.setText(pvs);
                        String pg = data.optString("played", "-");
                        ptPlus.setText(pg);
                    }
                } catch (Exception e) {}
            }

            /**
             * Fills one cell from a team object at adapter position row. Null or empty data leaves
             * the reset state. The finally block always runs bindStats and sets the second-row
             * visibility from unfolded, even when an earlier step throws.
             */
            public void bind(JSONObject data, int row) {
                try {
                    resetViews();
                    if( data != null && data.length()>0 ) {
                        // Stripes by adapter position: row 0 is white, row 1 is palegray7, row 2
                        // is white again, and so on.
                        if( row % 2 == 0 ) { itemView.setBackgroundColor(Color.WHITE); } else { itemView.setBackgroundColor(ContextCompat.getColor(NewLeagueTableActivity.this, R.color.palegray7)); }
                        // A missing, zero or negative "pos" falls back to the one-based list
                        // position; for example, the cell at row 4 without a pos shows 5.
                        int position = data.optInt("pos", 0);
                        if (position <= 0) {
                            position = row + 1;
                        }

                        // Position and name
                        if (position == 1) {
                            // Position 1 gets the highlighted badge with white text; every other
                            // position uses the plain badge with newRankingBlue text.
                            positionView.setBackgroundResource(R.drawable.ranking_first_pos_new_background);
                            positionView.setTextColor(ContextCompat.getColor(NewLeagueTableActivity.this, R.color.white));

                        } else {
                            positionView.setBackgroundResource(R.drawable.ranking_pos_new_background);
                            positionView.setTextColor(ContextCompat.getColor(NewLeagueTableActivity.this, R.color.newRankingBlue));
                        }

                        positionView.setText(String.valueOf(position));
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) positionView.getLayoutParams();
                        // Badge size steps with the digit count. Positions of 10000 and up get
                        // text size 13 and width 30, 1000 to 9999 get 14 and width 30, and smaller
                        // positions get 16 and width 24, all 20 high. For example, pos 1234 is
                        // drawn at size 14 in the 30-wide badge.
                        if (position >= 10000) {
                            positionView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                            lp.width = DimensionUtils.dpToPx(30);
                            lp.height = DimensionUtils.dpToPx(20);
                            positionView.setLayoutParams(lp);
                        } else if (position >= 1000) {
                            positionView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                            lp.width = DimensionUtils.dpToPx(30);
                            lp.height = DimensionUtils.dpToPx(20);
                            positionView.setLayoutParams(lp);
                        } else {
                            positionView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                            lp.width = DimensionUtils.dpToPx(24);
                            lp.height = DimensionUtils.dpToPx(20);
                            positionView.setLayoutParams(lp);
                        }

                        String name = data.optString("name", "");
                        nameView.setText(name.toUpperCase());
                        // Logo
                        if (!name.isEmpty()) {
                            // The logo is looked up by team name; an empty name leaves the image
                            // cleared.
                            MyApplication.loadTeamLogo(logoView, name);
                        } else {
                            logoView.setImageDrawable(null);
                        }

                        // Points
                        String points = data.optString("points", "");
                        // The first-line total shows only in the folded layout. When unfolded, the
                        // same points appear in the second row through bindStats, while
                        // ptFirstLine stays hidden in both states.
                        totalPtFirstLine.setText(points);

                        if (unfolded) {
                            ptFirstLine.setVisibility(View.GONE);
                            totalPtFirstLine.setVisibility(View.GONE);
                        } else {
                            ptFirstLine.setVisibility(View.GONE);
                            totalPtFirstLine.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (Exception e) {
                } finally {
                    bindStats(data);
                    // The second row is shown only when unfolded, so a folded table shows just the
                    // position, logo, name and first-line total.
                    secondRow.setVisibility(unfolded ? View.VISIBLE : View.GONE);
                    secondRowNotLive.setVisibility(unfolded ? View.VISIBLE : View.GONE);
                }
            }
        }
    }

}
