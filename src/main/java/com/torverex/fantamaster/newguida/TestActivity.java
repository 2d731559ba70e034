/*
 * Lists every team returned by TeamRepository, sorted by name, as rows with the team logo and
 * upper-cased name. onCreate loads the teams, attaches TeamListAdapter, then copies them into
 * visibleTeams, the list the adapter reads, and notifies it. Rows have no click handling.
 */
package com.torverex.fantamaster.newguida;

import android.content.ContentValues;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torverex.fantamaster.MyApplication;
import com.torverex.fantamaster.MyBaseActivity;
import com.torverex.fantamaster.R;
import com.torverex.fantamaster.TeamRepository;

import java.util.ArrayList;
import java.util.List;

public class TestActivity extends MyBaseActivity {

    /**
     * Full team list from the repository; it stays empty when there is no players table.
     */
    private List<ContentValues> teams;
    /**
     * Entries the adapter actually shows; onCreate fills it with every entry of teams, so both
     * hold the same records.
     */
    private List<ContentValues> visibleTeams;
    private TeamListAdapter adapter = null;
    private RecyclerView recyclerView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);

        teams = new ArrayList<>();
        visibleTeams = new ArrayList<>();
        if(TeamRepository.hasPlayersTable()) {
            teams = TeamRepository.getTeamsSortedByName();
        }

        recyclerView = (RecyclerView) findViewById(R.id.list);
        recyclerView.setHasFixedSize(true);
        recyclerView.setVerticalScrollBarEnabled(false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new TeamListAdapter();
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);

        // The copy happens after the adapter is attached, so notifyDataSetChanged makes it draw
        // the filled list.
        visibleTeams.clear();
        visibleTeams.addAll(teams);
        adapter.notifyDataSetChanged();
    }

    private class TeamListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Returns null for an empty list or an index outside it (the exception is caught); each
         * successful lookup logs the team name under the tag "name".
         */
        private ContentValues getTeam(int index) {
            try {
                if(visibleTeams != null && ! visibleTeams.isEmpty()) {
                    ContentValues team = visibleTeams.get(index);
                    Log.d("name", team.getAsString("name"));
                    return team;
                }
            } catch (Exception ignored) {
            }
            return null;
        }

        @Override
        public int getItemCount() {
            try {
                if(visibleTeams == null)
                    return 0;
                return visibleTeams.size();
            } catch (Exception ignored) {
            }
            return 0;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder h, int position) {
            try {
                ((TeamViewHolder)h).bind(getTeam(position), position);
            } catch (Exception e) {
                Log.e("dsds", e.getLocalizedMessage());
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TeamViewHolder viewHolder = null;
            try {

                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                View view = inflater.inflate(R.layout.guida_new_team_item, parent, false);
                viewHolder = new TeamViewHolder(view);
            } catch (Exception e) {
                Log.e("dsds", e.getLocalizedMessage());
            }

            return viewHolder;
        }

        @Override
        public long getItemId(int position) {
            // The position is used as the stable id requested in onCreate; this stays consistent
            // because visibleTeams is filled only once.
            return position;
        }

        public class TeamViewHolder extends RecyclerView.ViewHolder {

            private ImageView teamImage = null;
            private TextView teamName = null;

            /**
             * Keeps only the logo and name views of the team item layout.
             */
            public TeamViewHolder(View itemView) {
                super(itemView);
                teamImage = (ImageView) itemView.findViewById(R.id.teamImage);
                teamName = (TextView) itemView.findViewById(R.id.teamName);
            }

            private void reset() {
                try {
                    teamImage.setImageDrawable(null);
                    teamName.setText("");
                } catch(Exception e) {
                    Log.e("dsds", e.getLocalizedMessage());
                }
            }

            /**
             * Starts with reset because holders are reused; a null or empty record leaves the row
             * blank. The value under "name" feeds both the logo loader and the upper-cased label.
             */
            public void bind(ContentValues team, int index) {
                try {
                    reset();
                    if(team == null || team.size() == 0)
                        return;

                    MyApplication.loadTeamLogo(teamImage, team.getAsString("name"));
                    teamName.setText(team.getAsString("name").toUpperCase());

                } catch(Exception e) {
                    Log.e("dsds", e.getLocalizedMessage());
                }
            }

        }

    }

}
