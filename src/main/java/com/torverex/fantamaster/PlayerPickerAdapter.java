/*
 * Builds each row of the lineup's player picker from the picker's ContentValues list. Text comes
 * from the player's own values, the opponent from the static lineupsByTeam map keyed by team, and
 * the average from the activity's playersFirstSource map keyed by name. The row's stats tap either
 * forwards to the unlock button or starts stats loading for that player, depending on whether that
 * button is visible at tap time.
 */
package com.torverex.fantamaster;

import android.content.ContentValues;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * Rows of the lineup's player picker: picture, name, role, next opponent, the average mark of the
 * first vote source, and a stats button. While stats are locked (the picker's unlock button is
 * shown) the row's button leads to the unlock button instead of the stats.
 */
class PlayerPickerAdapter extends ArrayAdapter<ContentValues> {
    final CreateTeamLineupActivity activity;
    final int layoutId;
    final List<ContentValues> players;
    final List<ContentValues> allPlayers;
    final Button statsButton;

    PlayerPickerAdapter(Context context, CreateTeamLineupActivity activity, int layoutId, List<ContentValues> players, List<ContentValues> allPlayers, Button statsButton) {
        super(context, layoutId, players);
        this.activity = activity;
        this.layoutId = layoutId;
        this.players = players;
        this.allPlayers = allPlayers;
        this.statsButton = statsButton;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is refilled in full, with every view below set on each call, so no
        // earlier player's data stays visible.
        View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(layoutId, parent, false);
        final ContentValues player = players.get(position);
        final String name = player.getAsString("name");
        String team = player.getAsString("team");

        TextView nameView = (TextView) row.findViewById(R.id.playerName);
        TextView roleView = (TextView) row.findViewById(R.id.playerRole);
        TextView opponentView = (TextView) row.findViewById(R.id.playerOpponent);
        TextView averageView = (TextView) row.findViewById(R.id.playerAverage);
        ImageView imageView = (ImageView) row.findViewById(R.id.playerImage);
        View statsView = row.findViewById(R.id.playerStats);

        nameView.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        nameView.setText(name);
        roleView.setText(player.getAsString("role"));

        Map<String, String> match = CreateTeamLineupActivity.lineupsByTeam.get(team);
        // Without an entry for the team, the team name fills the opponent slot. With one, type
        // HOME gives "vs X" and any other type gives "@ X".
        if (match != null)
            opponentView.setText(("HOME".equals(match.get("type")) ? "vs " : "@ ") + match.get("opponent"));
        else
            opponentView.setText(team);

        ContentValues stats = activity.playersFirstSource != null ? activity.playersFirstSource.get(name) : null;
        // A missing stats map, a player missing from it or a missing fmarkavg value all show "-".
        // A value of 6.5 is shown with two decimals, formatted in the default locale.
        averageView.setText(stats != null && stats.getAsDouble("fmarkavg") != null ? String.format("%.2f", stats.getAsDouble("fmarkavg")) : "-");

        MyApplication.loadPlayerImage(imageView, name, team, true);

        statsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Visibility is read at tap time, not at bind time, so an unlock made after the
                // row was drawn takes effect without rebinding.
                if (statsButton.getVisibility() == View.VISIBLE)
                    statsButton.performClick();
                else
                    CreateTeamLineupActivity.startStatsLoading(activity, name);
            }
        });
        return row;
    }
}
