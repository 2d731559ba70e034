/*
 * Shows and edits each team's budget for the league held in MyApplication.currentLeague. onCreate
 * seeds the shared teams list from the league's cached "teams" array and then loadTeams refetches
 * it from the server, refilling that same list in place so the adapter keeps showing it. The three
 * edit paths (one team, add to all, reset all) change the team JSONObjects directly and set
 * hasUnsavedChanges; nothing reaches the server until the save menu action runs saveBudgets, which
 * posts every budget and reloads. Edit controls appear only when the league's admin_email matches
 * the session email, ignoring case, and back or home both go through confirmExit.
 */
package com.torverex.fantamaster;

import android.app.Dialog;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.flipboard.bottomsheet.BottomSheetLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import cz.msebera.android.httpclient.Header;
import ui.sheet.BottomSheetHelper;
import toast.ToastUtils;
import com.loopj.android.http.JsonHttpResponseHandler;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeagueBudgetsActivity extends MyBaseActivity {
    /**
     * Static, so every instance shares it; onCreate points it at the same object
     * MyApplication.currentLeague refers to, and loadTeams writes the fetched "teams" array back
     * into that object.
     */
    private static JSONObject leagueData;
    private TeamBudgetAdapter teamAdapter;
    /**
     * Backing list for teamAdapter, which was built on this exact instance; it must only be
     * cleared and refilled, never reassigned, or the adapter would keep counting an old list.
     */
    private List<JSONObject> teams;
    /**
     * Set true by the single-team edit, increment and reset paths; cleared by a successful save or
     * by confirming the exit dialog, and read only by confirmExit.
     */
    private boolean hasUnsavedChanges = false;

    /**
     * Renders one row per team, reading from the outer teams list and, for the admin, making the
     * budget area open the single-team editor.
     */
    private class TeamBudgetAdapter extends ArrayAdapter<JSONObject> {
        public TeamBudgetAdapter(Context context, int resource, List<JSONObject> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so every widget and listener is set on both branches below; a
            // reused view would otherwise keep the previous team's image or click handler.
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.league_budget_cell, parent, false);
            }

            TextView teamName = v.findViewById(R.id.teamName);
            CircleImageView teamImage = v.findViewById(R.id.teamImage);
            TextView coachName = v.findViewById(R.id.coachName);
            ImageView coachImage = v.findViewById(R.id.coachImage);
            TextView teamBudget = v.findViewById(R.id.teamBudget);
            ImageView editIcon = v.findViewById(R.id.editIcon);
            LinearLayout teamBudgetLayout = v.findViewById(R.id.teamBudgetLayout);

            // Reads the outer teams list directly instead of getItem; both are the same list
            // object, so position indexes agree.
            JSONObject data = teams.get(position);

            try {
                teamName.setText(data.getString("team_name").toUpperCase());
                String coach = data.isNull("coach") ? "-" : data.getString("coach");
                // A second coach is shown only when the object exists and has a non-empty name.
                // With coach "A", second coach "B" and first_coach 1 the text is "A & B"; with
                // first_coach missing or any other value it is "B & A".
                if (!data.isNull("second_coach") && !data.getJSONObject("second_coach").optString("name","").isEmpty()) {
                    String secondCoach = data.getJSONObject("second_coach").getString("name");
                    if (data.optInt("first_coach",0) == 1) {
                        coachName.setText(String.format(Locale.getDefault(), "%s & %s", coach, secondCoach));
                    } else {
                        coachName.setText(String.format(Locale.getDefault(), "%s & %s", secondCoach, coach));
                    }
                } else {
                    coachName.setText(coach);
                }

                if (!data.isNull("coach_pic") && !data.getString("coach_pic").isEmpty()) {
                    // Clearing first keeps a recycled row from showing the previous coach's
                    // picture while the new one loads asynchronously.
                    coachImage.setImageDrawable(null);
                    ImageLoader.getInstance().displayImage(data.getString("coach_pic"), coachImage, AppUtils.DISPLAY_OPTIONS);
                } else {
                    coachImage.setImageResource(R.drawable.player);
                }

                // With no usable logo URL a generated logo is drawn from the team colours, stored
                // as hex without the '#'; a missing colour defaults to "000000" (black) or
                // "FFFFFF" (white).
                if (data.has("team_logo") && !data.isNull("team_logo")) {
                    teamImage.setImageDrawable(null);
                    ImageLoader.getInstance().displayImage(data.getString("team_logo"), teamImage, AppUtils.DISPLAY_OPTIONS);
                } else {
                    String primaryHex = data.isNull("primary_color") ? "000000" : data.getString("primary_color");
                    String secondaryHex = data.isNull("secondary_color") ? "FFFFFF" : data.getString("secondary_color");
                    MyApplication.setDefaultTeamLogo(teamImage, Color.parseColor("#"+primaryHex), Color.parseColor("#"+secondaryHex));
                }

                // optInt shows 0 when budget is missing, null or not a number, the same fallback
                // the edit and increment dialogs use.
                teamBudget.setText(String.valueOf(data.optInt("budget",0)));

                // Admin check runs per row; because leagueData is the same object for every row,
                // all rows end up either editable or not.
                if (leagueData.getString("admin_email").equalsIgnoreCase(SessionManager.getInstance().getEmail())) {
                    editIcon.setVisibility(View.VISIBLE);
                    teamBudgetLayout.setClickable(true);
                    teamBudgetLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                // Passes this row's own JSONObject, so the dialog's change lands
                                // in teams and is picked up by saveBudgets.
                                showEditBudgetDialog(data);
                            } catch (JSONException ignored) {
                                // Ignore
                            }
                        }
                    });
                } else {
                    // Explicitly removing the listener matters for recycled views that were
                    // clickable before.
                    editIcon.setVisibility(View.INVISIBLE);
                    teamBudgetLayout.setClickable(false);
                    teamBudgetLayout.setOnClickListener(null);
                }

            } catch (JSONException ex) {
                // A missing required key such as team_name or admin_email stops the row part-way;
                // the widgets not yet reached keep whatever the view held.
                Log.e("LeagueBudgets", "Error: " + ex.getMessage());
            }

            return v;
        }
    }

    /**
     * Finishes immediately when nothing is pending; otherwise asks first, and only the positive
     * answer clears the flag and finishes.
     */
    private void confirmExit() {
        if (!hasUnsavedChanges) {
            this.finish();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("BUDGET")
                .setCancelable(true)
                .setMessage("Sei sicuro di voler uscire? Le modifiche non salvate verranno perse!")

                .setPositiveButton("SI, VOGLIO USCIRE!", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // A click delivered after the activity is destroyed is ignored rather than
                        // touching a dead activity.
                        if (LeagueBudgetsActivity.this.isDestroyed()) {
                            return;
                        }
                        dialog.dismiss();
                        hasUnsavedChanges = false;
                        LeagueBudgetsActivity.this.finish();
                    }
                }).setNegativeButton("NO, ASPETTA!", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (LeagueBudgetsActivity.this.isDestroyed()) {
                            return;
                        }
                        dialog.dismiss();
                    }
                });

        final AlertDialog alert = builder.create();

        // Buttons exist only once the dialog is shown, so colouring is done here; getButton can
        // return null before then.
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface dialog) {
                try {
                    TextView positiveButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                    TextView negativeButton = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
                    if (positiveButton != null) {
                        positiveButton.setTextColor(ContextCompat.getColor(LeagueBudgetsActivity.this, R.color.colorPrimary));
                    }
                    if (negativeButton != null) {
                        negativeButton.setTextColor(ContextCompat.getColor(LeagueBudgetsActivity.this, R.color.red));
                    }
                } catch (Exception ignored) {
                }
            }
        });
        alert.show();
    }

    /**
     * Back never calls the superclass, so leaving always goes through confirmExit.
     */
    @Override
    public void onBackPressed() {
        confirmExit();
    }

    /**
     * Adds one positive amount to every team's budget, prefilled with "100". A team without a
     * budget counts as 0: with budgets 300 and missing and input 50, they become 350 and 50.
     */
    private void showIncrementBudgetDialog() throws JSONException {
        final BottomSheetLayout bottomSheet = findViewById(R.id.bottomSheet);
        final BottomSheetHelper helper = new BottomSheetHelper(bottomSheet);
        helper.showTextInput(this, "Inserisci il budget da aggiungere",
                "100", "Aggiungi","Annulla", new BottomSheetHelper.ClickCallback() {
                    @Override
                    public void onClick() {
                        bottomSheet.dismissSheet();
                    }
                }, new BottomSheetHelper.TextCallback() {
                    @Override
                    public void onClick(String text) {
                        try {
                            // Whitespace-only input is rejected the same way as empty input; both
                            // fall to the invalid-amount toast.
                            if (text.isEmpty() || text.trim().isEmpty()) {
                                throw new Exception();
                            }
                            // Non-numeric text, or a value beyond int range such as "3000000000",
                            // makes parseInt throw and is reported as invalid.
                            int inc = Integer.parseInt(text.trim());
                            if (inc <= 0) {
                                throw new Exception();
                            }
                            // The sheet is dismissed only after validation, so a bad value leaves
                            // it open for another try.
                            bottomSheet.dismissSheet();
                            for (JSONObject team : teams) {
                                team.put("budget", team.optInt("budget", 0) + inc);
                            }
                            hasUnsavedChanges = true;
                            if (teamAdapter != null) {
                                teamAdapter.notifyDataSetChanged();
                            }
                        } catch (Exception ignored) {
                            ToastUtils.error(LeagueBudgetsActivity.this, "L'importo inserito non e' valido").show();
                            return;
                        }
                    }
                });
    }

    /**
     * Sends two parallel arrays: index i of teamIds is the id of teams.get(i), and budgets[i]
     * is that team's budget, both as decimal strings. For ids 12 and 15 with budgets 300 and null,
     * it sends ["12","15"] and ["300","0"].
     */
    private void saveBudgets() throws JSONException {
        final String[] teamIds = new String[teams.size()];
        final String[] budgets = new String[teams.size()];
        for (int i=0; i<teams.size(); i++) {
            JSONObject team = teams.get(i);
            // A team without an id throws JSONException here, before anything is sent;
            // onOptionsItemSelected swallows it, so nothing is saved and no message appears.
            teamIds[i] = String.format(Locale.US, "%d", team.getLong("id"));
            // Unlike optInt elsewhere, getInt throws on a non-numeric budget, ending the save the
            // same way a missing id does.
            int currentBudget = team.has("budget") && !team.isNull("budget") ? team.getInt("budget") : 0;
            budgets[i] = String.format(Locale.US, "%d", currentBudget);
        }
        final Dialog progressDialog = ProgressDialogs.show(this, "BUDGET", "Aggiornamento in corso...", true, false);
        ApiClient.updateTeamBudgets(leagueData.getLong("id"), teamIds, budgets, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (LeagueBudgetsActivity.this.isDestroyed()) {
                    return;
                }
                progressDialog.dismiss();
                // The unsaved flag is cleared only here; loadTeams then refetches so the list
                // shows what the server stored.
                hasUnsavedChanges = false;
                ToastUtils.success(LeagueBudgetsActivity.this, "Congratulazioni! I budget sono stati aggiornati con successo", Toast.LENGTH_LONG).show();
                loadTeams();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // String-bodied failures are forwarded with a null JSON body, so the other
                // overload's getString fails and the generic message is shown.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (LeagueBudgetsActivity.this.isDestroyed()) {
                    return;
                }
                progressDialog.dismiss();
                try {
                    // Uses the server's error_message when the response has one; a null body or
                    // missing key falls through to the generic error toast.
                    ToastUtils.error(LeagueBudgetsActivity.this, errorResponse.getString("error_message"), Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    ToastUtils.error(LeagueBudgetsActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void showResetBudgetDialog() throws JSONException {
        // default_budget is read as a string and parsed: "500" sets every team to 500, a missing
        // value gives "0" and so 0. Missing options throws JSONException, which the reset button's
        // handler swallows, so no dialog opens.
        final int defaultBudget = Integer.parseInt(leagueData.getJSONObject("options").optString("default_budget", "0"));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("BUDGET")
                .setMessage("Sei sicuro di voler resettare il budget di tutte le squadre a " + defaultBudget + "?")
                .setPositiveButton("SI", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        try {
                            for (JSONObject team : teams) {
                                // Replaces every team's budget locally; like the other edits it
                                // only marks changes, and saving is a separate menu action.
                                team.put("budget", defaultBudget);
                            }
                            hasUnsavedChanges = true;
                            if (teamAdapter != null) {
                                teamAdapter.notifyDataSetChanged();
                            }
                        } catch (Exception ignored) {
                            // Ignore
                        }
                    }
                }).setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        final AlertDialog alert = builder.create();

        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface dialog) {
                try {
                    TextView positiveButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                    TextView negativeButton = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
                    TextView neutralButton = alert.getButton(DialogInterface.BUTTON_NEUTRAL);
                    if (positiveButton != null) {
                        positiveButton.setTextColor(ContextCompat.getColor(LeagueBudgetsActivity.this, R.color.colorPrimary));
                    }
                    if (negativeButton != null) {
                        negativeButton.setTextColor(ContextCompat.getColor(LeagueBudgetsActivity.this, R.color.red));
                    }
                    if (neutralButton != null) {
                        neutralButton.setTextColor(ContextCompat.getColor(LeagueBudgetsActivity.this, R.color.bluegrey));
                    }
                } catch (Exception ignored) {
                }
            }
        });
        alert.show();
    }

    /**
     * Refetches the league's teams and replaces the list's contents, dismissing the progress
     * dialog on every path unless the activity is already gone.
     */
    private void loadTeams() {
        final Dialog progressDialog = ProgressDialogs.show(this, "BUDGET", "Caricamento in corso...", true, false);
        try {
            ApiClient.getLeagueTeams(leagueData.getLong("id"), new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (LeagueBudgetsActivity.this.isDestroyed()) {
                        return;
                    }
                    progressDialog.dismiss();
                    try {
                        JSONArray fetchedTeams = response.getJSONArray("teams");
                        // Keeps the shared league object's teams in step with the server, so a
                        // later onCreate seeds from the fresh array.
                        leagueData.put("teams", fetchedTeams);
                        // Cleared and refilled in place because the adapter holds this same list;
                        // any local edits still unsaved are replaced by server values.
                        teams.clear();
                        for (int i=0; i<fetchedTeams.length(); i++) {
                            teams.add(fetchedTeams.getJSONObject(i));
                        }
                        teamAdapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        ToastUtils.error(LeagueBudgetsActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                        // Returning here skips the topic subscription when the response cannot be
                        // parsed.
                        return;
                    }
                    try {
                        // Subscription runs only after a successful parse, and any failure in it
                        // is ignored so the loaded list stays shown.
                        MyApplication.subscribeLeagueTopic(leagueData.getLong("id"));
                    } catch (Exception ignored) { }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    if (LeagueBudgetsActivity.this.isDestroyed()) {
                        return;
                    }
                    progressDialog.dismiss();
                    try {
                        ToastUtils.error(LeagueBudgetsActivity.this, errorResponse.getString("error_message"), Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        ToastUtils.error(LeagueBudgetsActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                    }
                }
            });
        } catch (JSONException e) {
            // Reached when leagueData has no id; no request is made, so the dialog must be closed
            // here.
            progressDialog.dismiss();
        }
    }

    /**
     * Sets one team's budget, prefilled with its current value. Unlike the increment dialog, zero
     * is accepted and only negatives are rejected. A team without an int budget is prefilled with
     * 0, as it is displayed.
     */
    private void showEditBudgetDialog(final JSONObject team) throws JSONException {
        int currentBudget = team.optInt("budget", 0);
        final BottomSheetLayout bottomSheet = findViewById(R.id.bottomSheet);
        final BottomSheetHelper helper = new BottomSheetHelper(bottomSheet);
        // A team without team_name throws before the sheet opens; the row's click handler swallows
        // it, so nothing appears.
        helper.showTextInput(this, "Inserisci il budget di " + team.getString("team_name"),
                String.valueOf(currentBudget), "Modifica","Annulla", new BottomSheetHelper.ClickCallback() {
                    @Override
                    public void onClick() {
                        bottomSheet.dismissSheet();
                    }
                }, new BottomSheetHelper.TextCallback() {
                    @Override
                    public void onClick(String text) {
                        try {
                            if (text.isEmpty() || text.trim().isEmpty()) {
                                throw new Exception();
                            }
                            int newBudget = Integer.parseInt(text.trim());
                            if (newBudget < 0) {
                                throw new Exception();
                            }
                            bottomSheet.dismissSheet();
                            hasUnsavedChanges = true;
                            // Changes the JSONObject held in teams, which the adapter redraws and
                            // saveBudgets later reads.
                            team.put("budget", newBudget);
                            if (teamAdapter != null) {
                                teamAdapter.notifyDataSetChanged();
                            }
                        } catch (Exception ignored) {
                            ToastUtils.error(LeagueBudgetsActivity.this, "L'importo inserito non e' valido").show();
                            return;
                        }
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_league_budgets);
        // Without a current league there is nothing to show, so the activity closes before
        // building the list.
        leagueData = MyApplication.currentLeague;
        if (leagueData == null) {
            finish();
            return;
        }

        // Created before the adapter so both share the list that loadTeams later refills.
        teams = new ArrayList<>();
        try {
            // A missing "teams" array leaves the list empty until loadTeams returns; a bad element
            // stops the loop, keeping the teams added so far.
            JSONArray fetchedTeams = leagueData.getJSONArray("teams");
            for (int i=0; i<fetchedTeams.length(); i++) {
                teams.add(fetchedTeams.getJSONObject(i));
            }
        } catch (JSONException ignored) { }

        ListView teamsList = findViewById(R.id.teamsList);
        teamAdapter = new TeamBudgetAdapter(this, R.layout.league_budget_cell, teams);
        teamsList.setAdapter(teamAdapter);

        try {
            // Non-admins get no footer buttons and a warning. If admin_email is missing the
            // exception skips both branches, leaving the footer as the layout defines it.
            if (!leagueData.getString("admin_email").equalsIgnoreCase(SessionManager.getInstance().getEmail())) {
                findViewById(R.id.footerLayout).setVisibility(View.GONE);
                ToastUtils.warning(this, "Solo l'admin pu\u00f2 modificare i budget", Toast.LENGTH_SHORT).show();
            } else {
                findViewById(R.id.footerLayout).setVisibility(View.VISIBLE);
                Button resetButton = findViewById(R.id.resetButton);
                resetButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            showResetBudgetDialog();
                        } catch (JSONException ignored) {}
                    }
                });

                Button incrementButton = findViewById(R.id.incrementButton);
                incrementButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            showIncrementBudgetDialog();
                        } catch (JSONException ignored) {}
                    }
                });
            }
        } catch (JSONException ignored) { }

        // Always refreshes from the server, even when cached teams were already shown.
        loadTeams();

        // Any failure showing the interstitial is ignored so the screen still opens.
        try {
            ((MyApplication) getApplication()).maybeShowInterstitial(this);
        } catch (Exception ignored) { }

        AnalyticsHelper.noop();
        // Records that this screen was opened.
        AnalyticsHelper.logEvent("LeagueBudgets");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.save, menu);
        try {
            // The first item of the save menu is enabled only for the admin; leagueData is checked
            // for null because the menu can be built for an activity that finished early.
            if (leagueData != null && leagueData.getString("admin_email").equalsIgnoreCase(SessionManager.getInstance().getEmail())) {
                menu.getItem(0).setEnabled(true);
            } else {
                menu.getItem(0).setEnabled(false);
            }
        } catch (JSONException ignored) { }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar home button uses the same unsaved-changes confirmation as the system back
        // button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        if (id == R.id.action_save) {
            try {
                // Admin status is checked again at save time rather than relying only on the menu
                // item's enabled state.
                if (leagueData != null && leagueData.getString("admin_email").equalsIgnoreCase(SessionManager.getInstance().getEmail())) {
                    saveBudgets();
                } else {
                    ToastUtils.warning(this, "Solo l'admin pu\u00f2 modificare i budget", Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException ignored) { }

            return true;
        }

        // Any other item falls back to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
