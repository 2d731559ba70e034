/*
 * Displays a league standings table, passed in as a JSON array string extra named league_table,
 * with one cell per row. onCreate parses the extra into the static tableRows list, closes the
 * screen if no rows are available, and binds a TableAdapter to that list. The options menu offers
 * an info action that opens a dialog explaining the abbreviations used in each cell's details
 * line.
 */
package com.torverex.fantamaster;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.core.content.ContextCompat;

public class LeagueTableActivity extends MyBaseActivity {

    private TableAdapter tableAdapter;

    /**
     * Static, so rows outlive this activity instance; when a later launch has no league_table
     * extra, the rows from the previous launch are shown again.
     */
    private static List<JSONObject> tableRows;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_league_table);

        if (tableRows == null) tableRows = new ArrayList<>();

        String leagueTableJSON = getIntent().getStringExtra("league_table");

        if (leagueTableJSON != null) {

            // Cleared only when a new extra arrives; if parsing fails midway, the rows already
            // added are kept and shown, for example the first five of a table whose sixth entry is
            // not an object.
            tableRows.clear();

            try {
                JSONArray leagueTable = new JSONArray(leagueTableJSON);
                for (int j = 0; j < leagueTable.length(); j++) {
                    JSONObject row = leagueTable.getJSONObject(j);
                    tableRows.add(row);
                }
            } catch (JSONException jsone) {
                Log.e("LeagueTable", "Error parsing JSON");
            }

        }

        // Closes when nothing was parsed and no earlier rows remain, such as an empty array or a
        // first launch without the extra.
        if (tableRows.size() == 0) {
            finish();
            return;
        }

        ListView teamList = findViewById(R.id.teamList);
        teamList.setAdapter(tableAdapter = new TableAdapter(this, R.layout.league_table_single, tableRows));

        AnalyticsHelper.noop();
        AnalyticsHelper.logEvent("LeagueTable");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.info, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_info) {
            final AlertDialog dialog = new AlertDialog.Builder(LeagueTableActivity.this)
                    .setTitle("LEGENDA")
                    .setCancelable(true)
                    .setPositiveButton("OK", null)
                    .setMessage("G: Giocate\nV: Vittorie\nP: Pareggi\nS: Sconfitte\nGF: Gol fatti\nGS: Gol subiti\nDR: Differenza reti")
                    .create();

            // Colours the buttons once shown, since getButton returns them only after show; only
            // the positive button exists here, so the other two are null and skipped.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface shownDialog) {
                    try {
                        TextView buttonPos = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        TextView buttonNeg = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                        TextView buttonNeu = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);

                        if (buttonPos != null) buttonPos.setTextColor(Color.parseColor("#090c65"));
                        if (buttonNeg != null) buttonNeg.setTextColor(Color.parseColor("#FF0040"));
                        if (buttonNeu != null) buttonNeu.setTextColor(Color.parseColor("#090c65"));

                    } catch (Exception e) {
                        // nada
                    }
                }
            });

            dialog.show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Binds rows from the static tableRows, the same list given to the superclass, into
     * league_table_single cells.
     */
    private class TableAdapter extends ArrayAdapter<JSONObject> {

        public TableAdapter(Context context, int resource, List<JSONObject> items) {
            super(context, resource, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.league_table_single, parent, false);
            }

            TextView teamPos = (TextView) convertView.findViewById(R.id.teamPos);
            TextView teamName = (TextView) convertView.findViewById(R.id.teamName);
            ImageView teamLogo = (ImageView) convertView.findViewById(R.id.teamLogo);
            TextView teamPoints = (TextView) convertView.findViewById(R.id.teamPoints);
            TextView teamDetails = (TextView) convertView.findViewById(R.id.teamDetails);

            teamPos.setTypeface(MyApplication.getTypeface("AkrobatExtraBold"));
            teamName.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            teamPoints.setTypeface(MyApplication.getTypeface("AkrobatExtraBold"));
            teamDetails.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));

            JSONObject row = tableRows.get(position);
            try {

                // The name is read first because it feeds both the label and loadTeamLogo.
                String teamString = row.getString("name");

                teamPos.setText(row.getString("pos"));
                teamName.setText(teamString);
                MyApplication.loadTeamLogo(teamLogo, teamString);
                teamPoints.setText(row.getString("points"));

                // Styling goes by list index, not the pos field: index 0 gets the first-place
                // background and every index from 17 up gets the last-place one, so in a 20-row
                // table indices 17, 18 and 19 are marked. The else branch clears the background
                // because cells are recycled.
                if (position == 0) {
                    teamPos.setBackgroundResource(R.drawable.first_pos_background);
                    teamPos.setTextColor(ContextCompat.getColor(LeagueTableActivity.this, R.color.white));
                } else if (position >= 17) {
                    teamPos.setBackgroundResource(R.drawable.last_pos_background);
                    teamPos.setTextColor(ContextCompat.getColor(LeagueTableActivity.this, R.color.white));
                } else {
                    teamPos.setBackground(null);
                    teamPos.setTextColor(ContextCompat.getColor(LeagueTableActivity.this, R.color.colorPrimary));
                }

                // One summary line joins played, win, draw, loss, scored, got and diff under the
                // abbreviations the info dialog explains; a missing key sends the whole row to the
                // catch below.
                teamDetails.setText(
                        "G: " + row.getString("played") +
                                " V: " + row.getString("win") +
                                " P: " + row.getString("draw") +
                                " S: " + row.getString("loss") +
                                " GF: " + row.getString("scored") +
                                " GS: " + row.getString("got") +
                                " DR: " + row.getString("diff")
                );

            } catch (JSONException jsone) {
                // A row missing any field clears the name, position, points, details and logo so
                // the recycled cell does not show another team's values.
                teamPos.setText("");
                teamName.setText("");
                teamLogo.setImageDrawable(null);
                teamPoints.setText("");
                teamDetails.setText("");
            }

            return convertView;

        }

    }

}
