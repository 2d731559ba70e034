/*
 * Flattens every lineup from the intent into one list of rows, then shows that list in a
 * RecyclerView. onCreate parses each JSON string and passes it to addLineupRows, which appends
 * rows to the shared rows list. DetailAdapter reads that list by position and uses the tag in each
 * row's first slot both as view type and to pick bindHeader, the section title, or bindPlayer. The
 * list is filled completely before the adapter is attached and is never changed afterwards.
 */
package com.torverex.fantamaster;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows league lineups, given as JSON strings in the "lineups" extra ("type" is "single" for one
 * lineup). Each lineup gets a header with its team, formation and total, then its starters and its
 * bench (players after the eleventh, or with a role starting with "S"), each with the role and the
 * fanta mark when the lineup has one.
 */
public class LeagueLineupsDetailActivity extends MyBaseActivity {

    /**
     * Row tags kept in slot 0 of each row; getItemViewType returns them as view types, so
     * onCreateViewHolder and onBindViewHolder switch on the same three values.
     */
    private static final int ROW_HEADER = 0;
    private static final int ROW_SECTION = 1;
    private static final int ROW_PLAYER = 2;

    /**
     * Slot 1 holds the lineup JSONObject for a header, the title string for a section, or the
     * player JSONObject for a player; player rows also hold the captain name or null in slot 2.
     */
    private final List<Object[]> rows = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_league_lineups_detail);

        ArrayList<String> lineups = getIntent().getStringArrayListExtra("lineups");
        // With no lineups to show, the activity finishes before any adapter is attached.
        if (lineups == null || lineups.isEmpty()) {
            finish();
            return;
        }

        for (String data : lineups) {
            // A string that is not valid JSON throws in the JSONObject constructor, before
            // addLineupRows runs, so it adds no rows and the other lineups still show.
            try {
                addLineupRows(new JSONObject(data));
            } catch (Exception e) {
            }
        }

        // The title depends only on the "type" extra, not on how many lineups parsed.
        setTitle("single".equalsIgnoreCase(getIntent().getStringExtra("type")) ? "Formazione" : "Formazioni");

        RecyclerView list = (RecyclerView) findViewById(R.id.lineupsList);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new DetailAdapter());

        AnalyticsHelper.logEvent("LeagueLineupsDetail");
    }

    /**
     * The header row is added first and always, so a lineup without players still shows its team
     * and total.
     */
    private void addLineupRows(JSONObject lineup) {
        rows.add(new Object[]{ROW_HEADER, lineup});
        JSONArray players = lineup.optJSONArray("players");
        if (players == null)
            return;
        // Makes the bench title appear once, just before the first bench player.
        boolean benchShown = false;
        rows.add(new Object[]{ROW_SECTION, "TITOLARI"});
        for (int i = 0; i < players.length(); i++) {
            JSONObject player = players.optJSONObject(i);
            if (player == null)
                continue;
            // With roles P, D and so on, index 11 starts the bench even without an S role, and a
            // role such as "SD" at index 8 starts it earlier; after that every later player stays
            // under the bench. The index also counts null entries that were skipped.
            if (!benchShown && (i >= 11 || player.optString("role").startsWith("S"))) {
                benchShown = true;
                rows.add(new Object[]{ROW_SECTION, "PANCHINA"});
            }
            // isNull is true both for a missing key and for JSON null, so in either case the
            // captain is null; each player row of a lineup carries the same captain name.
            rows.add(new Object[]{ROW_PLAYER, player, lineup.isNull("captain") ? null : lineup.optString("captain")});
        }
    }

    private class DetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemViewType(int position) {
            return (Integer) rows.get(position)[0];
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Any view type other than header or section gets the player layout.
            int layout = viewType == ROW_HEADER ? R.layout.league_lineup_detail_header
                    : viewType == ROW_SECTION ? R.layout.league_lineup_detail_section
                    : R.layout.league_lineup_detail_player;
            View v = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
            // ViewHolder is abstract, hence the empty anonymous subclass; views are looked up
            // again on every bind instead of being cached.
            return new RecyclerView.ViewHolder(v) {};
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            Object[] row = rows.get(position);
            View v = holder.itemView;
            switch ((Integer) row[0]) {
                case ROW_HEADER:
                    bindHeader(v, (JSONObject) row[1]);
                    break;
                case ROW_SECTION:
                    TextView title = (TextView) v.findViewById(R.id.sectionTitle);
                    title.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                    title.setText((String) row[1]);
                    break;
                default:
                    bindPlayer(v, (JSONObject) row[1], (String) row[2]);
            }
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }
    }

    private void bindHeader(View v, JSONObject lineup) {
        CircleImageView teamImage = (CircleImageView) v.findViewById(R.id.teamImage);
        TextView teamName = (TextView) v.findViewById(R.id.teamName);
        TextView teamFormation = (TextView) v.findViewById(R.id.teamFormation);
        TextView teamScore = (TextView) v.findViewById(R.id.teamScore);
        teamName.setTypeface(MyApplication.getTypeface("AkrobatBold"));

        JSONObject team = lineup.optJSONObject("team");
        if (team != null) {
            teamName.setText(team.optString("team_name").toUpperCase());
            // Loading a logo clears the old drawable first, so a recycled header doesn't show the
            // previous team while the image loads.
            if (!team.isNull("team_logo")) {
                teamImage.setImageDrawable(null);
                ImageLoader.getInstance().displayImage(team.optString("team_logo"), teamImage, AppUtils.DISPLAY_OPTIONS);
            } else {
                // Colors are hex digits without "#"; missing or null colors default to black and
                // white for the generated logo.
                String primary = team.isNull("primary_color") ? "000000" : team.optString("primary_color");
                String secondary = team.isNull("secondary_color") ? "FFFFFF" : team.optString("secondary_color");
                MyApplication.setDefaultTeamLogo(teamImage, Color.parseColor("#" + primary), Color.parseColor("#" + secondary));
            }
        } else {
            // With no team, a pending image load is cancelled, so a recycled view can't receive a
            // logo meant for another lineup.
            teamName.setText("");
            ImageLoader.getInstance().cancelDisplayTask(teamImage);
            teamImage.setImageDrawable(null);
        }
        teamFormation.setText(lineup.optString("formation"));
        if (lineup.isNull("total")) {
            teamScore.setText("-");
        } else {
            double score = lineup.optDouble("total");
            // For example, 72.0 shows "72" and 72.5 shows "72.5"; String.format uses the default
            // locale, so the separator may be a comma.
            teamScore.setText(score == Math.round(score) ? String.valueOf(Math.round(score)) : String.format("%.1f", score));
        }
    }

    private void bindPlayer(View v, JSONObject player, String captain) {
        TextView role = (TextView) v.findViewById(R.id.playerRole);
        TextView name = (TextView) v.findViewById(R.id.playerName);
        TextView score = (TextView) v.findViewById(R.id.playerScore);
        name.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));

        String playerRole = player.optString("role");
        // Bench roles lose their S prefix, so "SD" shows "D".
        role.setText(playerRole.startsWith("S") ? playerRole.substring(1) : playerRole);
        String playerName = player.optString("player");
        // The match ignores case; with a null captain, equalsIgnoreCase returns false and no "(C)"
        // is added.
        name.setText(playerName.equalsIgnoreCase(captain) ? playerName + " (C)" : playerName);
        score.setText(player.isNull("fmark") ? "-" : String.format("%.1f", player.optDouble("fmark")));
    }
}
