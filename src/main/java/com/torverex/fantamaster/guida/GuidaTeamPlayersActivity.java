/*
 * Lists a team's full squad and opens a player's guide page when a row is tapped. The team name
 * comes from the "team" string extra and is kept in a static field, so a start without the extra
 * reuses the last team. Rows reuse the marks cell layout, filling name, photo and role and hiding
 * the vote views that layout also carries.
 */
package com.torverex.fantamaster.guida;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.torverex.fantamaster.MyApplication;
import com.torverex.fantamaster.MyBaseActivity;
import com.torverex.fantamaster.R;
import com.torverex.fantamaster.TeamRepository;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class GuidaTeamPlayersActivity extends MyBaseActivity {

    /**
     * Static so the last name stays available across launches; the adapter also reads it to load
     * photos.
     */
    private static String teamName = null;

    private List<ContentValues> players;

    private PlayerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guida_team_players);

        final String team = getIntent().getStringExtra("team");
        if (team != null) {
            teamName = team;
        }

        // Finishes only when no name has ever been received.
        if (teamName == null) {
            finish();
            return;
        }

        setTitle("Rosa " + teamName);

        // The same list backs the adapter and the click handler, so a tapped position maps to the
        // player drawn in that row.
        players = TeamRepository.getTeamPlayersFull(teamName);

        adapter = new PlayerAdapter(this, R.layout.marks_cell, players);
        ListView playersList = (ListView) findViewById(R.id.playersList);
        playersList.setAdapter(adapter);
        playersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(GuidaTeamPlayersActivity.this, GuidaPlayerActivity.class);
                // Only the player's name is passed on to GuidaPlayerActivity.
                intent.putExtra("player", players.get(position).getAsString("name"));
                startActivity(intent);
            }
        });
    }

    private class PlayerAdapter extends ArrayAdapter<ContentValues> {

        public PlayerAdapter(Context context, int resource, @NonNull List<ContentValues> objects) {
            super(context, resource, objects);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {

            // A recycled row arrives as convertView, which is why every visible field is set again
            // below.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.marks_cell, parent, false);
            }
            // Reads the activity's players list directly; it is the same list given to the
            // adapter.
            final ContentValues player = players.get(position);
            final TextView roleView = (TextView) convertView.findViewById(R.id.playerRole);
            final TextView playerView = (TextView) convertView.findViewById(R.id.playerName);
            final CircleImageView playerImage = (CircleImageView) convertView.findViewById(R.id.playerImage);
            final LinearLayout eventsLayout = convertView.findViewById(R.id.eventsLayout);
            final TextView votoView = (TextView) convertView.findViewById(R.id.playerVoto);
            final TextView fantavotoView = (TextView) convertView.findViewById(R.id.playerFantavoto);

            roleView.setTypeface(MyApplication.getTypeface("AkrobatExtraBold"));
            playerView.setTypeface(MyApplication.getTypeface("AkrobatBold"));

            String name = player.getAsString("name");
            playerView.setText(name);
            MyApplication.loadPlayerImage(playerImage, name, teamName, true);

            String role = player.getAsString("role");
            roleView.setText(role);

            // Role codes P, D, C and A each set a matching badge background and photo border
            // colour; only these four codes change them.
            switch (role) {
                case "P":
                    roleView.setBackgroundResource(R.drawable.gk_small_background);
                    playerImage.setBorderColor(ContextCompat.getColor(GuidaTeamPlayersActivity.this, R.color.goalkeeper));
                    break;
                case "D":
                    roleView.setBackgroundResource(R.drawable.df_small_background);
                    playerImage.setBorderColor(ContextCompat.getColor(GuidaTeamPlayersActivity.this, R.color.defender));
                    break;
                case "C":
                    roleView.setBackgroundResource(R.drawable.md_small_background);
                    playerImage.setBorderColor(ContextCompat.getColor(GuidaTeamPlayersActivity.this, R.color.midfielder));
                    break;
                case "A":
                    roleView.setBackgroundResource(R.drawable.at_small_background);
                    playerImage.setBorderColor(ContextCompat.getColor(GuidaTeamPlayersActivity.this, R.color.attacker));
                    break;
            }

            // The marks cell also holds the voto and fantavoto fields and an events row, which
            // this list does not use. They are hidden and the events row emptied on every bind, so
            // a recycled cell shows nothing left over there.
            votoView.setVisibility(View.GONE);
            fantavotoView.setVisibility(View.GONE);
            ((TextView) convertView.findViewById(R.id.playerVotoLabel)).setVisibility(View.GONE);

            eventsLayout.removeAllViews();

            return convertView;
        }
    }
}
