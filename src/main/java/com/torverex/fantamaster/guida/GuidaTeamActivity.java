/*
 * Shows the guide page for one team: header texts from the team's ContentValues, five lists of
 * players (uncertain pairs, suggested, discouraged, surprises and set-piece takers) and a drawing
 * of the regular lineup built column by column from the formation string. The team arrives as a
 * Parcelable extra and is kept in a static field. A later start without the extra therefore reuses
 * the last team, and the inner adapters read the team name from that same field. Each list's
 * height is set in code to fit all its rows, and the options menu opens the squad list for the
 * same team.
 */
package com.torverex.fantamaster.guida;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.makeramen.roundedimageview.RoundedImageView;
import com.torverex.fantamaster.AnalyticsHelper;
import com.torverex.fantamaster.MyApplication;
import com.torverex.fantamaster.MyBaseActivity;
import com.torverex.fantamaster.R;
import com.torverex.fantamaster.TeamRepository;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GuidaTeamActivity extends MyBaseActivity {

    /**
     * Shared by all instances and kept between launches; onCreate replaces it only when the intent
     * carries a team, and the adapters read the team name from it.
     */
    private static ContentValues team;

    /**
     * Set-piece takers from TeamRepository; each row must hold "name", "penalties", "kicks" and
     * "corners".
     */
    private List<ContentValues> specialists;
    /**
     * Each entry is a pair of names separated by "/"; UncertainAdapter reads both halves.
     */
    private List<String> uncertains;
    /**
     * Names split from comma-separated text, so they keep any surrounding spaces until
     * PlayerNameAdapter trims them.
     */
    private List<String> suggested;
    private List<String> discouraged;
    private List<String> surprises;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guida_team);

        ContentValues t = getIntent().getParcelableExtra("team");
        if (t != null) {
            team = t;
        }

        // An empty record is treated like a missing one: the activity closes before reading any
        // field.
        if (team == null || team.size() == 0) {
            finish();
            return;
        }

        final String name = team.getAsString("name");
        setTitle(name);

        ((TextView) findViewById(R.id.header1)).setTypeface(MyApplication.getTypeface("AkrobatBold"));
        ((TextView) findViewById(R.id.header2)).setTypeface(MyApplication.getTypeface("AkrobatBold"));
        ((TextView) findViewById(R.id.header3)).setTypeface(MyApplication.getTypeface("AkrobatBold"));
        ((TextView) findViewById(R.id.header4)).setTypeface(MyApplication.getTypeface("AkrobatBold"));
        ((TextView) findViewById(R.id.header5)).setTypeface(MyApplication.getTypeface("AkrobatBold"));
        ((TextView) findViewById(R.id.header6)).setTypeface(MyApplication.getTypeface("AkrobatBold"));
        ((TextView) findViewById(R.id.header7)).setTypeface(MyApplication.getTypeface("AkrobatBold"));
        ((TextView) findViewById(R.id.header8)).setTypeface(MyApplication.getTypeface("AkrobatBold"));

        TextView teamName = (TextView) findViewById(R.id.teamName);
        teamName.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        teamName.setText(name);
        ImageView image = (ImageView) findViewById(R.id.teamImage);
        // The logo is looked up by the display name, the same name later passed to every player
        // photo load.
        MyApplication.loadTeamLogo(image, name);

        TextView teamDescription = (TextView) findViewById(R.id.teamDescription);
        teamDescription.setTypeface(MyApplication.getTypeface("AkrobatRegular"));
        teamDescription.setText(team.getAsString("desc"));

        TextView teamTarget = (TextView) findViewById(R.id.teamTarget);
        teamTarget.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        // A missing target shows "-".
        teamTarget.setText(team.containsKey("target") ? team.getAsString("target") : "-");

        TextView teamCoach = (TextView) findViewById(R.id.teamCoach);
        teamCoach.setTypeface(MyApplication.getTypeface("AkrobatRegular"));
        // The coach line appears only when both coach and coach_desc exist, joined as "coach:
        // coach_desc"; otherwise it is blank.
        teamCoach.setText(team.containsKey("coach") && team.containsKey("coach_desc") ? team.getAsString("coach") + ": " + team.getAsString("coach_desc") : "");

        // Set-piece takers are fetched by team name from the repository rather than read from the
        // team record.
        specialists = TeamRepository.getPlayersWithSetPieces(name);
        // Entries are split on a hyphen or an en dash, so "A/B - C/D" gives the two pairs "A/B "
        // and " C/D". The empty-string check matters because splitting "" yields one empty entry,
        // which would draw a blank row with no "/" for UncertainAdapter to split.
        if (team.containsKey("uncertains") && !team.getAsString("uncertains").isEmpty()) {
            uncertains = Arrays.asList(team.getAsString("uncertains").split("[-–]"));
        } else {
            uncertains = new ArrayList<>();
        }

        ListView uncertainsList = (ListView) findViewById(R.id.uncertainList);
        UncertainAdapter uncertainAdapter = new UncertainAdapter(this, R.layout.guida_team_cell, uncertains);
        uncertainsList.setAdapter(uncertainAdapter);


        // Same guard as for uncertains: without it an empty string would become a single blank
        // name row.
        if (team.containsKey("suggested") && !team.getAsString("suggested").isEmpty()) {
            suggested = Arrays.asList(team.getAsString("suggested").split(","));
        } else {
            suggested = new ArrayList<>();
        }
        ListView suggestedList = (ListView) findViewById(R.id.suggestedList);
        PlayerNameAdapter suggestedAdapter = new PlayerNameAdapter(this, R.layout.guida_team_cell, suggested);
        suggestedList.setAdapter(suggestedAdapter);

        if (team.containsKey("discouraged") && !team.getAsString("discouraged").isEmpty()) {
            discouraged = Arrays.asList(team.getAsString("discouraged").split(","));
        } else {
            discouraged = new ArrayList<>();
        }

        ListView discouragedList = (ListView) findViewById(R.id.discouragedList);
        PlayerNameAdapter discouragedAdapter = new PlayerNameAdapter(this, R.layout.guida_team_cell, discouraged);
        discouragedList.setAdapter(discouragedAdapter);

        if (team.containsKey("surprises") && !team.getAsString("surprises").isEmpty()) {
            surprises = Arrays.asList(team.getAsString("surprises").split(","));
        } else {
            surprises = new ArrayList<>();
        }

        ListView surprisedList = (ListView) findViewById(R.id.surprisedList);
        PlayerNameAdapter surprisesAdapter = new PlayerNameAdapter(this, R.layout.guida_team_cell, surprises);
        surprisedList.setAdapter(surprisesAdapter);

        ListView kickersList = (ListView) findViewById(R.id.kickersList);
        SpecialistAdapter specialistsAdapter = new SpecialistAdapter(this, R.layout.guida_team_specialist_cell, specialists);
        kickersList.setAdapter(specialistsAdapter);

        // Each ListView gets an explicit height of rows × row height, 61dp per name row and 101dp
        // per specialist row, so every row is laid out at full height. At density 2.0, three
        // suggested names give 3 × 122 = 366 px.
        float d = getResources().getDisplayMetrics().density;
        float x = 61 * d;
        LinearLayout.LayoutParams uncertainsParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (uncertains.size() * x));
        uncertainsList.setLayoutParams(uncertainsParams);
        LinearLayout.LayoutParams kickersParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (101 * d * specialists.size()));
        kickersList.setLayoutParams(kickersParams);
        LinearLayout.LayoutParams suggestedParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (suggested.size() * x));
        suggestedList.setLayoutParams(suggestedParams);
        LinearLayout.LayoutParams discouragedParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (discouraged.size() * x));
        discouragedList.setLayoutParams(discouragedParams);
        LinearLayout.LayoutParams surprisesParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (surprises.size() * x));
        surprisedList.setLayoutParams(surprisesParams);

        // The formation holds hyphen-separated player counts per outfield line, such as "4-3-3".
        // At least three parts are required because split[2] is always parsed; a fourth part is
        // used when present.
        final String formation = team.getAsString("formation");
        ((TextView) findViewById(R.id.headerFormation)).setTypeface(MyApplication.getTypeface("AkrobatBold"));
        ((TextView) findViewById(R.id.headerFormation)).setText("Formazione (" + formation + ")");
        String[] split = formation.split("-");
        int s = 0;
        float w;
        // Regular starters in lineup order, goalkeeper first, separated by hyphens or commas. The
        // loop below consumes them through s, so the array needs one more name than the sum of the
        // formation counts, 11 for "4-3-3".
        String[] regulars = team.getAsString("regulars").split("[-,]");
        LinearLayout field = (LinearLayout) findViewById(R.id.fieldLayout);
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The screen width is shared by one goalkeeper column plus one column per line. Both
        // operands are ints, so the division truncates before the float assignment: 1080 px over 4
        // columns gives 270.
        w = getResources().getDisplayMetrics().widthPixels / (split.length + 1);
        // max is the largest line; each column is 250dp tall and split into max equal cells, so
        // every cell shares one height. For "4-3-3" at density 2.0, h is 500 and y is 125.
        int max = Integer.parseInt(split[0]);
        max = Math.max(max, Integer.parseInt(split[1]));
        max = Math.max(max, Integer.parseInt(split[2]));
        if (split.length > 3) {
            max = Math.max(max, Integer.parseInt(split[3]));
        }
        float h = 250 * d;
        float y = h / (float) max;

        // first column holds the goalkeeper, then one column per formation line
        for (int r = 0; r <= split.length; r++) {
            // Each column is w wide and h tall and centres its cells.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) w, (int) h);
            layoutParams.gravity = Gravity.CENTER;
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setLayoutParams(layoutParams);
            row.setGravity(Gravity.CENTER);
            if (r == 0) {
                String player = regulars[s].trim();
                // Inflated against row without attaching, so the cell gets layout params whose
                // height and width are then overwritten below.
                View cell = layoutInflater.inflate(R.layout.guida_field_cell, row, false);
                final ImageView playerImage = (ImageView) cell.findViewById(R.id.teamImage);
                final TextView playerName = (TextView) cell.findViewById(R.id.playerName);
                playerName.getLayoutParams().height = (int) (15 * d);
                cell.getLayoutParams().height = (int) y;
                cell.getLayoutParams().width = (int) w;
                // The photo is a square fitting the cell less 10dp of width and 25dp of height,
                // room for the 15dp name. With w 270, y 125 and density 2.0 that is min(250, 75) =
                // 75 px.
                int pxW = (int) (w - 10 * d);
                int pxH = (int) (y - 25 * d);
                int photoSize = Math.min(pxW, pxH);
                playerImage.getLayoutParams().height = photoSize;
                playerImage.getLayoutParams().width = photoSize;

                playerName.setText(player);
                MyApplication.loadPlayerImage(playerImage, player, name, true);
                row.addView(cell);
                // s advances once per drawn player, keeping regulars and the columns in step.
                s += 1;
            } else {
                // Column r draws the line at split[r - 1], since column 0 holds the goalkeeper.
                for (int i = 0; i < Integer.parseInt(split[r - 1]); i++) {
                    String player = regulars[s].trim();
                    View cell = layoutInflater.inflate(R.layout.guida_field_cell, row, false);
                    final ImageView playerImage = (ImageView) cell.findViewById(R.id.teamImage);
                    final TextView playerName = (TextView) cell.findViewById(R.id.playerName);
                    playerName.getLayoutParams().height = (int) (15 * d);
                    cell.getLayoutParams().height = (int) y;
                    cell.getLayoutParams().width = (int) w;
                    int pxW = (int) (w - 10 * d);
                    int pxH = (int) (y - 25 * d);
                    int photoSize = Math.min(pxW, pxH);
                    playerImage.getLayoutParams().height = photoSize;
                    playerImage.getLayoutParams().width = photoSize;

                    playerName.setText(player);
                    MyApplication.loadPlayerImage(playerImage, player, name, true);
                    row.addView(cell);
                    s += 1;
                }
            }
            // Columns are added left to right, goalkeeper first.
            field.addView(row);
        }
        AnalyticsHelper.noop();
        // Records the screen under the event name GuidaTeam.
        AnalyticsHelper.logEvent("GuidaTeam");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.guida_team, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Passes only the name string; GuidaTeamPlayersActivity reads it with getStringExtra under
        // the same "team" key.
        if (item.getItemId() == R.id.action_players) {
            Intent intent = new Intent(this, GuidaTeamPlayersActivity.class);
            intent.putExtra("team", team.getAsString("name"));
            startActivity(intent);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Draws one name per row in the two-slot cell, hiding the second slot.
     */
    private class PlayerNameAdapter extends ArrayAdapter<String> {

        public PlayerNameAdapter(@NonNull Context context, int resource, @NonNull List<String> objects) {
            super(context, resource, objects);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // A recycled row arrives as convertView, so every field is set again on each call
            // rather than only after inflating.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.guida_team_cell, parent, false);
            }
            final ImageView playerImage1 = convertView.findViewById(R.id.playerImage1);
            final ImageView playerImage2 = convertView.findViewById(R.id.playerImage2);
            final TextView playerName1 = convertView.findViewById(R.id.playerName1);
            final TextView playerName2 = convertView.findViewById(R.id.playerName2);
            playerName1.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            playerName2.setTypeface(MyApplication.getTypeface("AkrobatBold"));

            // Trimmed because splitting "A, B" on commas leaves a leading space.
            String name = getItem(position).trim();
            String team_name = team.getAsString("name");

            playerName1.setText(name);
            MyApplication.loadPlayerImage(playerImage1, name, team_name, true);
            playerImage2.setVisibility(View.GONE);
            playerName2.setVisibility(View.GONE);

            return convertView;
        }
    }

    /**
     * Draws both players of an uncertain pair side by side in the same two-slot cell.
     */
    private class UncertainAdapter extends ArrayAdapter<String> {

        public UncertainAdapter(@NonNull Context context, int resource, @NonNull List<String> objects) {
            super(context, resource, objects);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.guida_team_cell, parent, false);
            }
            final ImageView playerImage1 = convertView.findViewById(R.id.playerImage1);
            final ImageView playerImage2 = convertView.findViewById(R.id.playerImage2);
            final TextView playerName1 = convertView.findViewById(R.id.playerName1);
            final TextView playerName2 = convertView.findViewById(R.id.playerName2);
            playerName1.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            playerName2.setTypeface(MyApplication.getTypeface("AkrobatBold"));

            String uncertain = uncertains.get(position);
            String team_name = team.getAsString("name");

            // Each entry must contain a "/": split[1] is read unconditionally, and anything after
            // a second "/" is ignored.
            String[] split = uncertain.split("/");

            String name1 = split[0].trim();
            String name2 = split[1].trim();

            playerName1.setText(name1);
            playerName2.setText(name2);
            MyApplication.loadPlayerImage(playerImage1, name1, team_name, true);
            MyApplication.loadPlayerImage(playerImage2, name2, team_name, true);

            return convertView;
        }
    }

    /**
     * Shows each set-piece taker with three flags: penalties, kicks and corners.
     */
    private class SpecialistAdapter extends ArrayAdapter<ContentValues> {

        public SpecialistAdapter(@NonNull Context context, int resource, @NonNull List<ContentValues> objects) {
            super(context, resource, objects);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.guida_team_specialist_cell, parent, false);
            }
            final CircleImageView playerImage = convertView.findViewById(R.id.playerImage);
            final TextView playerName = convertView.findViewById(R.id.playerName);
            final RoundedImageView playerPenalty = convertView.findViewById(R.id.playerPenalty);
            final RoundedImageView playerKick = convertView.findViewById(R.id.playerKick);
            final RoundedImageView playerCorner = convertView.findViewById(R.id.playerCorner);

            playerName.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            ((TextView) convertView.findViewById(R.id.playerKickLabel)).setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
            ((TextView) convertView.findViewById(R.id.playerCornerLabel)).setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
            ((TextView) convertView.findViewById(R.id.playerPenaltyLabel)).setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));

            ContentValues player = specialists.get(position);
            String team_name = team.getAsString("name");
            String name = player.getAsString("name");

            playerName.setText(name);
            MyApplication.loadPlayerImage(playerImage, name, team_name, true);

            // A flag equal to "SI" in any letter case gives a green background with a check icon;
            // any other value gives red with a cross. Each of the three keys must be present,
            // since equalsIgnoreCase is called on the value.
            playerPenalty.setBackgroundResource(player.getAsString("penalties").equalsIgnoreCase("SI") ? R.color.emeraldgreen : R.color.red);
            playerPenalty.setImageResource(player.getAsString("penalties").equalsIgnoreCase("SI") ? R.drawable.ic_done_white_48dp : R.drawable.ic_close_white_48dp);
            playerKick.setBackgroundResource(player.getAsString("kicks").equalsIgnoreCase("SI") ? R.color.emeraldgreen : R.color.red);
            playerKick.setImageResource(player.getAsString("kicks").equalsIgnoreCase("SI") ? R.drawable.ic_done_white_48dp : R.drawable.ic_close_white_48dp);
            playerCorner.setBackgroundResource(player.getAsString("corners").equalsIgnoreCase("SI") ? R.color.emeraldgreen : R.color.red);
            playerCorner.setImageResource(player.getAsString("corners").equalsIgnoreCase("SI") ? R.drawable.ic_done_white_48dp : R.drawable.ic_close_white_48dp);

            return convertView;
        }
    }
}
