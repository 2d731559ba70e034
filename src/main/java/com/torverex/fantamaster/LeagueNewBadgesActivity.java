/*
 * Loads a league's badges and shows them as a podium of winning teams followed by a list of each
 * day's best score. onCreate takes the current league from application state, indexes its teams by
 * id, sets up a RecyclerView with an empty adapter and then requests the badges. The response's
 * "winners" array and "days" object are parsed into TeamScore and DayEntry lists, each tied to the
 * team's JSON from the index, and handed to the adapter. The adapter puts one podium row first
 * when winners exist, followed by one row per day sorted by day number. A modal progress dialog
 * covers the request and is dismissed by the success handler, the failure handler or onPause.
 */
package com.torverex.fantamaster;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import com.nostra13.universalimageloader.core.ImageLoader;
import toast.ToastUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Needs MyApplication.currentLeague to be set before launch, and finishes at once when it is null.
 */
public class LeagueNewBadgesActivity  extends MyBaseActivity {

    private Dialog progressDialog = null;
    /**
     * Filled once by indexTeams and read by findTeam, so badge entries can show coach, team name,
     * pictures and colours that the badges response holds only as team ids.
     */
    private HashMap<Long, JSONObject> teamsById = new HashMap<>();
    private BadgeAdapter adapter = null;
    private TextView emptyView = null;
    private RecyclerView recyclerView = null;

    /**
     * Being static, it is shared by every instance of this activity and is overwritten by each
     * onCreate.
     */
    private static JSONObject leagueData = null;

    /**
     * One podium winner, with points taken from the badges response. teamData is the league's JSON
     * for that team and is null when the id is not in the index; the podium slot is then hidden.
     */
    private class TeamScore {

        private Long teamId = null;
        private Double points = null;
        private JSONObject teamData = null;

        public TeamScore(Long teamId, Double points, JSONObject teamData) {

            this.teamId = teamId;
            this.points = points;
            this.teamData = teamData;
        }

        public JSONObject getTeamData() {

            return teamData;
        }
    }

    /**
     * One day's best score: the day number parsed from its key, the raw day object holding "team"
     * and "max_score", and the team JSON found by that team id.
     */
    private class DayEntry {

        private Integer day = null;
        private JSONObject entry = null;
        private JSONObject teamInfo = null;

        public DayEntry(Integer day, JSONObject entry, JSONObject teamInfo) {

            this.day = day;
            this.entry = entry;
            this.teamInfo = teamInfo;
        }

        public Integer getDay() {
            return day;
        }

        /**
         * Maps a null day to 0 so the comparator in parseBadges never unboxes null; the one
         * constructor call shown always passes a parsed int.
         */
        public Integer getSortDay() {
            if (day == null)
                return 0;
            else
                return getDay();
        }

        public JSONObject getTeamInfo() {
            return teamInfo;
        }

        public JSONObject getEntry() {
            return entry;
        }
    }

    /**
     * Visibility depends only on dayEntries, so a response with winners but no days leaves the
     * list, and with it the podium row, hidden behind the empty text.
     */
    private void showResults(List<TeamScore> podiumTeams, List<DayEntry> dayEntries) {

        try {

            if (adapter != null) {

                adapter.setData(podiumTeams, dayEntries);
            }

            recyclerView.setVisibility(dayEntries == null || dayEntries.isEmpty() ? View.GONE : View.VISIBLE);

            emptyView.setVisibility(dayEntries == null || dayEntries.isEmpty() ? View.VISIBLE : View.GONE);

        } catch (Exception e) {
            Log.e("LeagueBadges", "Error " + e.getMessage());
        }
    }

    /**
     * Teams with a null "id" are skipped, and a duplicate id keeps the later team because put
     * replaces the earlier one. A JSON error ends the loop but keeps the teams indexed so far.
     */
    private void indexTeams() {

        try {

            if (leagueData.isNull("teams") || leagueData.getJSONArray("teams").length() == 0)
                return;

            for (int i = 0; i < leagueData.getJSONArray("teams").length(); i++) {

                JSONObject teamData = leagueData.getJSONArray("teams").getJSONObject(i);

                if (teamData.isNull("id"))
                    continue;

                Long teamId = teamData.getLong("id");

                teamsById.put(teamId, teamData);
            }

        } catch (Exception e) {
            Log.e("LeagueBadges", "Error " + e.getMessage());
        }
    }

    /**
     * Returns null for a null id, an empty index or an id the league does not contain, and callers
     * treat null as "no team details".
     */
    private JSONObject findTeam(Long teamId) {

        JSONObject teamInfo = null;

        try {

            if (teamId != null && !teamsById.isEmpty()) {

                teamInfo = teamsById.get(teamId);
            }

        } catch (Exception e) {
            Log.e("LeagueBadges", "Error " + e.getMessage());
        }

        return teamInfo;
    }

    /**
     * The dialog is shown before the league "id" is read, and the request runs asynchronously, so
     * the rest of onCreate goes on while it is pending.
     */
    private void loadBadges() {

        try {

            progressDialog = ProgressDialogs.show(this, "Trofei", "Caricamento in corso...", true, false);

            ApiClient.getLeagueBadges(leagueData.getLong("id"), new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                    try {

                        // The response can arrive after the activity is gone; returning here skips
                        // all view work, while the finally block still dismisses the dialog.
                        if (isDestroyed())
                            return;

                        JSONArray winnersData = null;
                        JSONObject daysData = null;

                        // Either "winners" or "days" may be missing under "badges", which leaves
                        // its list empty.
                        if (!response.isNull("badges")) {

                            winnersData = response.getJSONObject("badges").optJSONArray("winners");
                            daysData = response.getJSONObject("badges").optJSONObject("days");
                        }

                        // With a null "badges" both arguments are null, which yields two empty
                        // lists and shows the empty text.
                        parseBadges(winnersData, daysData);

                    } catch (JSONException e) {
                        Log.e("LeagueBadges", "Error " + e.getMessage());
                    } finally {

                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // A non-JSON error body is forwarded with a null object, so the handler below
                    // falls through to the generic message.
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

                    if (isDestroyed())
                        return;

                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    try {

                        // Uses the server's "error_message" when present; a null body or a missing
                        // key throws, and the catch shows the generic message instead.
                        ToastUtils.normal(LeagueNewBadgesActivity.this, errorResponse.getString("error_message"), Toast.LENGTH_LONG).show();

                    } catch (Exception e) {
                        ToastUtils.normal(LeagueNewBadgesActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                    }
                }
            });

        } catch (JSONException e) {
            Log.e("LeagueBadges", "Error " + e.getMessage());
        }
    }

    /**
     * Builds both lists and always hands them to showResults. Winners keep the array order and are
     * skipped when "team" or its "id" is null. Day keys that are not integers are skipped, as are
     * null or empty day objects and days without "team". For example, keys "3", "x", "1" give
     * entries for days 1 and 3, in that order after sorting.
     */
    private void parseBadges(JSONArray winnersData, JSONObject daysData) {

        final List<TeamScore> podiumTeams = new ArrayList<>();
        List<DayEntry> dayEntries = new ArrayList<>();

        try {

            if (winnersData != null && winnersData.length() > 0) {

                for (int i = 0; i < winnersData.length(); i++) {

                    JSONObject winnerData = winnersData.getJSONObject(i);

                    if (winnerData.isNull("team") || winnerData.getJSONObject("team").isNull("id"))
                        continue;

                    // getDouble("points") throws when points are missing or not numeric, which
                    // stops all further parsing, days included.
                    Long teamId = winnerData.getJSONObject("team").getLong("id");

                    TeamScore teamScore = new TeamScore(teamId,
                            winnerData.getJSONObject("team").getDouble("points"),
                            findTeam(teamId));

                    podiumTeams.add(teamScore);
                }
            }

            if (daysData != null && daysData.length() > 0) {

                int numDays = daysData.length();

                // Days are read by every numeric key, whatever gaps lie between them.
                Iterator<String> dayKeys = daysData.keys();

                while (dayKeys.hasNext()) {

                    String dayKey = dayKeys.next();
                    int i;

                    try {
                        i = Integer.parseInt(dayKey);
                    } catch (NumberFormatException e) {
                        continue;
                    }

                    if (!daysData.isNull(dayKey)) {

                        JSONObject dayData = daysData.getJSONObject(dayKey);

                        if (dayData.length() > 0 && !dayData.isNull("team")) {

                            Long teamId = dayData.getLong("team");

                            DayEntry dayEntry = new DayEntry(i, dayData, findTeam(teamId));

                            dayEntries.add(dayEntry);
                        }
                    }
                }

                // JSONObject key iteration has no guaranteed numeric order, so the entries are
                // sorted here by day number.
                Collections.sort(dayEntries, new Comparator<DayEntry>(){

                    public int compare(DayEntry day1, DayEntry day2) {

                        return day1.getSortDay().compareTo(day2.getSortDay());
                    }
                });
            }

        } catch (Exception e) {
            Log.e("LeagueBadges", "Error " + e.getMessage());
        } finally {

            // Runs even when parsing throws partway, so whatever was collected before the error is
            // still displayed.
            showResults(podiumTeams, dayEntries);
        }
    }

    /**
     * The order matters: leagueData must be set before indexTeams and loadBadges, and the views
     * and adapter must exist before the request callback reaches showResults.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_league_new_badges);

        leagueData = MyApplication.currentLeague;

        if (leagueData == null) {
            finish();
            return;
        }

        indexTeams();

        emptyView = findViewById(R.id.textEmpty);
        // The empty text stays hidden until a response arrives, so nothing is shown while loading.
        emptyView.setVisibility(View.GONE);

        recyclerView = findViewById(R.id.recyclerView);

        recyclerView.setHasFixedSize(true);

        recyclerView.setVerticalScrollBarEnabled(true);

        LinearLayoutManager llm = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(llm);

        recyclerView.setScrollbarFadingEnabled(true);

        adapter = new BadgeAdapter(this, null, null);
        recyclerView.setAdapter(adapter);

        AnalyticsHelper.noop();
        AnalyticsHelper.logEvent("LeagueBadges");

        loadBadges();

        // Any failure of the interstitial is swallowed so it cannot stop the screen from opening.
        try {
            ((MyApplication)getApplication()).maybeShowInterstitial(this);
        } catch (Exception e) { }
    }

    /**
     * Dismisses a dialog still showing and clears the field, so a later callback finds null and
     * skips its own dismiss.
     */
    @Override
    public void onPause() {

        super.onPause();

        if (progressDialog != null) {

            progressDialog.dismiss();
            progressDialog = null;
        }
    }

     /**
      * Rows are an optional podium at position 0 followed by one row per day entry.
      */
     private class BadgeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>  {

        private List<TeamScore> podiumTeams = null;
        private List<DayEntry> dayEntries = null;
        private Context context = null;
        /**
         * The podium row uses type 1; day rows use the default type from super, which is 0.
         */
        private int podiumViewType = 1;

        public BadgeAdapter(Context ctx, List<TeamScore> podiumItems, List<DayEntry> dayEntries) {
            try {
                this.context = ctx;
                this.podiumTeams = podiumItems;
                this.dayEntries = dayEntries;

            } catch (Exception e) { }
        }

         /**
          * Maps an adapter position to a dayEntries index by subtracting one when the podium row
          * exists. With 2 winners and 3 days, position 2 maps to index 1. Position 0 with a podium
          * gives index -1, whose exception is caught, and null is returned.
          */
         public DayEntry getItem(int position) {

             try {

                 if (dayEntries == null || dayEntries.size() == 0) {

                     return null;
                 }

                 int index = position;

                 // The podium row takes position 0 when there are winners
                 if (podiumTeams != null && podiumTeams.size() > 0) {
                     index = position - 1;
                 }

                 return dayEntries.get(index);

             } catch (Exception e) { }

             return null;
         }

         public void setData(List<TeamScore> podiumItems, List<DayEntry> dayEntries) {

             try {
                 this.podiumTeams = podiumItems;
                 this.dayEntries = dayEntries;

                 notifyDataSetChanged();

             } catch (Exception e) { }
         }
         
        /**
         * One row for a non-empty podium plus one per day entry; for example, 3 winners and 5 days
         * give 6 rows.
         */
        @Override
        public int getItemCount() {

            int count = 0;

            if (podiumTeams != null && podiumTeams.size() > 0) {
                count += 1;
            }

            if (dayEntries != null) {
                count+= dayEntries.size();
            }

            return count;
        }

        @Override
        public int getItemViewType(int position) {

            if (position == 0 && podiumTeams != null && podiumTeams.size() > 0) {
                return podiumViewType;
            }

            return super.getItemViewType(position);
        }

        /**
         * The view type picks the holder cast, matching what onCreateViewHolder inflated for that
         * type.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

             int type = getItemViewType(position);

             if (type == podiumViewType) {

                 PodiumHolder holder = (PodiumHolder)viewHolder;
                 holder.bind(podiumTeams);

             } else {

                 RankHolder holder = (RankHolder)viewHolder;
                 holder.bind(getItem(position));
            }
        }
         
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());

            if (i == podiumViewType) {

                View view = inflater.inflate(R.layout.badge_awards_new_cell, viewGroup, false);
                return new PodiumHolder(view);

            } else {

                View view = inflater.inflate(R.layout.best_day_score_new_cell, viewGroup, false);
                return new RankHolder(view);
            }
        }

         private class RankHolder extends RecyclerView.ViewHolder {

             TextView positionView = null;
             CircleImageView avatarView = null;
             TextView coachView = null;
             TextView teamView = null;
             TextView scoreView = null;

             public RankHolder(View view) {

                 super(view);

                 positionView = view.findViewById(R.id.textPosition);
                 avatarView = view.findViewById(R.id.imageView);
                 coachView = view.findViewById(R.id.textCoach);
                 teamView = view.findViewById(R.id.textTeam);
                 scoreView = view.findViewById(R.id.textScore);
             }

             /**
              * Every field is cleared first so a recycled row never keeps the previous day's data;
              * a null entry leaves the row blank.
              */
             public void bind(DayEntry dayEntry) {

                 try {

                     positionView.setText("");
                     avatarView.setImageDrawable(null);
                     coachView.setText("");
                     teamView.setText("");
                     scoreView.setText("");

                     if (dayEntry == null)
                         return;

                     // Day number with an "a" suffix, so day 5 is shown as "5a".
                     positionView.setText(String.format(Locale.getDefault(), "%da", dayEntry.day));

                     if (dayEntry.getEntry() == null || dayEntry.getEntry().isNull("max_score")) {
                         scoreView.setText("-");
                     } else {

                         Double maxScore = dayEntry.getEntry().getDouble("max_score");

                         // Whole scores drop the decimals and others keep one, so 72.0 is shown as
                         // "72" and 72.5 as "72.5", with the default locale's decimal separator.
                         if (maxScore % 1 == 0) {

                             scoreView.setText(String.format(Locale.getDefault(), "%.0f", maxScore));
                         } else {

                             scoreView.setText(String.format(Locale.getDefault(), "%.1f", maxScore));
                         }
                     }

                     if (dayEntry.getTeamInfo() == null || dayEntry.getTeamInfo().isNull("coach")) {
                         coachView.setText("-");
                     } else {
                         coachView.setText(dayEntry.getTeamInfo().getString("coach"));
                     }

                     if (dayEntry.getTeamInfo() == null || dayEntry.getTeamInfo().isNull("team_name")) {
                         teamView.setText("-");
                     } else {
                         teamView.setText(dayEntry.getTeamInfo().getString("team_name"));
                     }

                     // The placeholder stays when there is no team info or when a later step
                     // throws.
                     avatarView.setImageResource(R.drawable.playerplaceholder);

                     if (dayEntry.getTeamInfo() == null)
                         return;

                     // Avatar priority is coach picture, then team logo, then a generated logo in
                     // the team's colours, which default to black background and white foreground.
                     // Colours are stored without "#"; a value parseColor rejects throws, the
                     // catch below ends the bind and the placeholder stays.
                     if (!dayEntry.getTeamInfo().isNull("coach_pic")) {

                         ImageLoader.getInstance().displayImage(dayEntry.getTeamInfo().getString("coach_pic"), avatarView);
                     } else if (!dayEntry.getTeamInfo().isNull("team_logo"))  {

                         ImageLoader.getInstance().displayImage(dayEntry.getTeamInfo().getString("team_logo"), avatarView);
                     } else {

                         int bgColor = Color.BLACK;
                         int fgColor = Color.WHITE;

                         if (!dayEntry.getTeamInfo().isNull("primary_color")) {
                             bgColor =  Color.parseColor("#" + dayEntry.getTeamInfo().getString("primary_color"));
                         }

                         if (!dayEntry.getTeamInfo().isNull("secondary_color")) {
                             fgColor = Color.parseColor("#" + dayEntry.getTeamInfo().getString("secondary_color"));
                         }

                         MyApplication.setDefaultTeamLogo(avatarView, bgColor, fgColor);
                     }

                 } catch (Exception e) { }
             }
         }

         /**
          * Shows at most three winners, in fixed slots, and any winners beyond the third are not
          * displayed.
          */
         private class PodiumHolder extends RecyclerView.ViewHolder {

             View playerView1 = null;
             View playerView2 = null;
             View playerView3 = null;

             public PodiumHolder(View view) {

                 super(view);

                 playerView1 = view.findViewById(R.id.playerView1);
                 playerView2 = view.findViewById(R.id.playerView2);
                 playerView3 = view.findViewById(R.id.playerView3);
             }

             /**
              * position is 1-based and shown as "1°", "2°", "3°". A missing "coach" or "team_name"
              * throws and the catch ends the bind, leaving the remaining fields as they were.
              */
             private void bindPlayer(View playerView, int position, TeamScore teamScore) {

                 try {

                     TextView nomeTV = (TextView) playerView.findViewById(R.id.name);
                     TextView teamTV = (TextView) playerView.findViewById(R.id.team);
                     TextView positionTV = (TextView) playerView.findViewById(R.id.position);
                     TextView pointsTV = (TextView) playerView.findViewById(R.id.award);
                     ImageView playerIV = (ImageView) playerView.findViewById(R.id.imageView);

                     playerIV.setImageResource(R.drawable.playerplaceholder);

                     positionTV.setText(String.format(Locale.getDefault(), "%d°", position));

                     nomeTV.setText(teamScore.getTeamData().getString("coach"));

                     teamTV.setText(teamScore.getTeamData().getString("team_name"));

                     if (teamScore.points == null) {
                         pointsTV.setText("-");
                     } else {

                         if (teamScore.points % 1 == 0) {

                             pointsTV.setText(String.format(Locale.getDefault(), "%.0f", teamScore.points));
                         } else {

                             pointsTV.setText(String.format(Locale.getDefault(), "%.1f", teamScore.points));
                         }
                     }

                     if (!teamScore.getTeamData().isNull("coach_pic")) {

                         ImageLoader.getInstance().displayImage(teamScore.getTeamData().getString("coach_pic"), playerIV);
                     } else if (!teamScore.getTeamData().isNull("team_logo"))  {

                         ImageLoader.getInstance().displayImage(teamScore.getTeamData().getString("team_logo"), playerIV);
                     } else {

                         int bgColor = Color.BLACK;
                         int fgColor = Color.WHITE;

                         if (!teamScore.getTeamData().isNull("primary_color")) {
                             bgColor =  Color.parseColor("#" + teamScore.getTeamData().getString("primary_color"));
                         }

                         if (!teamScore.getTeamData().isNull("secondary_color")) {
                             fgColor = Color.parseColor("#" + teamScore.getTeamData().getString("secondary_color"));
                         }

                         MyApplication.setDefaultTeamLogo(playerIV, bgColor, fgColor);
                     }

                 } catch (Exception e) { }
             }

             /**
              * Invisible slots keep their layout space, so the remaining slots stay in place. On
              * screens of 320dp width or less, each slot is narrowed to 90dp; that cast needs a
              * FrameLayout parent, and any exception leaves the slot's visibility unchanged.
              */
             private void bindPlayerSlot(View slot, int position, List<TeamScore> podiumTeamList) {

                 try {

                     if (podiumTeamList == null || podiumTeamList.size() == 0) {

                        slot.setVisibility(View.INVISIBLE);
                         return;
                     }

                     // Narrow the slots on small screens
                     if (DimensionUtils.getScreenWidthDp() <= 320) {

                         FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) slot.getLayoutParams();
                         params.width = DimensionUtils.dpToPx(90);
                         slot.setLayoutParams(params);
                     }

                     if (podiumTeamList != null && podiumTeamList.size() > position) {

                         TeamScore teamScore = podiumTeamList.get(position);

                         // A winner whose id was not in the league index has no team data, so its
                         // slot is hidden rather than shown empty.
                         if (teamScore.getTeamData() != null) {

                             bindPlayer(slot, position + 1, teamScore);
                             slot.setVisibility(View.VISIBLE);

                         } else {

                             slot.setVisibility(View.INVISIBLE);
                         }

                     } else {

                         slot.setVisibility(View.INVISIBLE);
                     }

                 } catch (Exception e) { }
             }

             /**
              * Slot order follows the winners array order as received, not the points.
              */
             public void bind(List<TeamScore> podiumTeamList) {

                 bindPlayerSlot(playerView1, 0, podiumTeamList);
                 bindPlayerSlot(playerView2, 1, podiumTeamList);
                 bindPlayerSlot(playerView3, 2, podiumTeamList);
             }
         }
    }
}
