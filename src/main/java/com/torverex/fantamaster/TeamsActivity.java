/*
 * Lists the user's saved teams and lets them be opened, created or deleted. The activity owns the
 * teams list, which is also the adapter's backing list, so reloadTeams refills it in place and
 * notifies the adapter. That happens in onResume, which covers the first display and every return
 * from a screen started here. A long press asks for confirmation before deleting through
 * TeamRepository, and the options menu opens the rankings screen.
 */
package com.torverex.fantamaster;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import toast.ToastUtils;

public class TeamsActivity extends MyBaseActivity {
    /**
     * Backing list of the adapter; it is cleared and refilled, never replaced, so the adapter
     * keeps pointing at it.
     */
    private List<ContentValues> teams;
    private TeamAdapter adapter;

    /**
     * Needs teams and adapter from onCreate; it first runs from onResume, which comes after
     * onCreate has finished.
     */
    private void reloadTeams() {
        teams.clear();
        teams.addAll(TeamRepository.getAllTeamsWithOptions());
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teams);

        TextView warning = (TextView) findViewById(R.id.warning);
        warning.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));

        ((FloatingActionButton) findViewById(R.id.addTeamButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(TeamsActivity.this, CreateTeamActivity.class);
                intent.putExtra("newTeam", true);
                startActivity(intent);
            }
        });

        ListView listView = (ListView) findViewById(R.id.teamsList);
        // The tapped row's ContentValues goes to the team players screen whole, as teamInfo, with
        // type "teams" and newTeam false.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                Intent intent = new Intent(TeamsActivity.this, TeamPlayersActivity.class);
                intent.putExtra("type", "teams");
                intent.putExtra("newTeam", false);
                intent.putExtra("teamInfo", teams.get(index));
                startActivity(intent);
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int index, long l) {
                // The team is captured as final, so the positive button deletes the row that was
                // long-pressed.
                final ContentValues team = teams.get(index);
                final AlertDialog dialog = new AlertDialog.Builder(TeamsActivity.this)
                        .setTitle("ELIMINA SQUADRA")
                        .setCancelable(true)
                        .setMessage("Sei sicuro di voler eliminare " + team.getAsString("name") + "?")
                        .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton("SI", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                // Only a result of exactly 1 counts as success and reloads the
                                // list; any other value leaves the list unchanged and shows an
                                // error toast.
                                int result = TeamRepository.deleteTeam(team.getAsInteger("id"));

                                if (result == 1) {
                                    reloadTeams();
                                } else {
                                    ToastUtils.error(TeamsActivity.this, "Si e' verificato un errore durante la cancellazione della squadra", Toast.LENGTH_SHORT).show();
                                }

                                // Runs after every delete attempt, whether it succeeded or not.
                                MyApplication.updateNotificationTopics();
                            }
                        })
                        .create();

                // Button colors are set in onShow because getButton returns null until the dialog
                // has been shown; the null checks and the empty catch keep a missing button from
                // stopping the dialog.
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface arg0) {
                        try {
                            TextView positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

                            TextView negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);

                            TextView neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);

                            if (positiveButton != null) {
                                positiveButton.setTextColor(Color.parseColor("#090c65"));
                            }
                            if (negativeButton != null) {
                                negativeButton.setTextColor(Color.parseColor("#FF0040"));
                            }
                            if (neutralButton != null) {
                                neutralButton.setTextColor(Color.parseColor("#090c65"));
                            }
                        } catch (Exception e) {
                        }
                    }
                });

                dialog.show();

                // Returning true consumes the long press, so the normal item click does not also
                // open the team.
                return true;
            }
        });

        // The listeners above only read teams when they fire, so the list only has to exist before
        // the first tap.
        teams = new ArrayList<>();

        // getView inflates user_team_cell itself and reads rows straight from teams rather than
        // through getItem.
        adapter = new TeamAdapter(this, R.layout.user_team_cell, teams);
        listView.setAdapter(adapter);

        try {
            ((MyApplication) getApplication()).maybeShowInterstitial(this);
        } catch (Exception e) {
        }

        AnalyticsHelper.noop();
        AnalyticsHelper.logEvent("Teams");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.league_table, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The league_table menu item opens the team rankings screen; other items go to the base
        // class.
        if (item.getItemId() == R.id.action_league_table) {
            startActivity(new Intent(this, TeamRankingsActivity.class));
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here rather than in onCreate refreshes the list after returning from any
        // screen started here, including after a team is created.
        reloadTeams();
    }

    private class TeamAdapter extends ArrayAdapter<ContentValues> {

        public TeamAdapter(Context context, int resource, List<ContentValues> items) {
            super(context, resource, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses convertView when the list offers one and inflates a new row only otherwise.
            View view = convertView;
            if (view == null) {
                LayoutInflater vi;
                vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.user_team_cell, parent, false);
            }

            ContentValues team = teams.get(position);

            TextView teamName = view.findViewById(R.id.teamName);
            CircleImageView teamImage = view.findViewById(R.id.teamImage);

            teamName.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            teamName.setText(team.getAsString("name"));

            // Emblem colors are stored without the leading '#', which is added here;
            // Color.parseColor throws IllegalArgumentException for a value that is not a valid
            // color string.
            MyApplication.setDefaultTeamLogo(teamImage, Color.parseColor("#" + team.getAsString("emblemprimarycolor")), Color.parseColor("#" + team.getAsString("emblemsecondarycolor")));

            return view;
        }
    }

}
