/*
 * Shows a league's palmares season by season and lets the league admin add and delete trophies
 * through ApiClient. onCreate takes the league from MyApplication.currentLeague, indexes its teams
 * by id, wires the season picker and the floating buttons, and then calls loadPalmares.
 * loadPalmares fetches the palmares array and passes one season entry to showSeason, which refills
 * the shared competitions list that CompetitionAdapter renders. Each competition row hosts a
 * horizontal TrophyAdapter, and that adapter reads editMode while binding to decide whether delete
 * buttons appear. Adding a trophy through showAddTrophyDialog and deleting one through saveTrophy
 * both end by calling loadPalmares again.
 */
package com.torverex.fantamaster;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import com.loopj.android.http.JsonHttpResponseHandler;
import cz.msebera.android.httpclient.Header;
import com.nostra13.universalimageloader.core.ImageLoader;
import app.ui.picker.PickerDialog;
import toast.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeaguePalmaresActivity extends MyBaseActivity {

    /**
     * Static, so every instance of this activity shares it. onCreate sets it from
     * MyApplication.currentLeague, and each API call reads its "id".
     */
    static JSONObject league;
    /**
     * Holds the season entries from the last successful load; it is null before then. Each entry
     * has a "season" start year and a "competitions" array. The season picker reads it by index,
     * so its order is the picker's order.
     */
    private JSONArray palmares;
    /**
     * Backing list of competitionAdapter. showSeason clears and refills it in place so the adapter
     * keeps the same reference; assigning a new list after the adapter is built would leave the
     * list view showing the old one.
     */
    private List<JSONObject> competitions;
    /**
     * Created in onCreate with the competitions list. It is null-checked before notifying, because
     * the load callbacks and buttons call notifyDataSetChanged on it.
     */
    private CompetitionAdapter competitionAdapter;
    /**
     * Maps a league team id to that team's JSON, built once in onCreate from the league's "teams".
     * TrophyAdapter uses it to choose between showing a league team's name, logo and shirt and
     * falling back to a trophy's free-text team name.
     */
    private Map<Long, JSONObject> teamsById;
    /**
     * Read only when a trophy cell is bound, so changing it has no visible effect until the list
     * is rebound; this is why the edit and close buttons call notifyDataSetChanged.
     */
    private boolean editMode;

    /**
     * The fields from here to customTeamName hold the picks made in the add-trophy dialog between
     * picker callbacks. Zero or null means not chosen yet, showAddTrophyDialog resets them, and
     * the save button checks them together.
     */
    int season;
    long teamId;
    String competitionName;
    private int result;
    String customTeamName;


    private void saveTrophy(JSONObject trophy) {

        // Deletes the trophy from the current league's palmares, then reloads the whole
        // palmares on success so the list shows the server's state.
        final Dialog progressDialog = ProgressDialogs.show(this, "PALMARES", "Salvataggio in corso...", true, false);

        try {
            // The league id and the trophy's own "id" identify the entry to remove. If either is
            // missing, getLong or getInt throws before any request is sent, and the catch below
            // only logs the error.
            ApiClient.deleteLeaguePalmares(league.getLong("id"), trophy.getInt("id"), new JsonHttpResponseHandler() {

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // The plain-text failure overload forwards to the JSON overload with a null
                    // body, so both kinds of failure share one handler. With null,
                    // response.getString throws a NullPointerException, which the generic catch
                    // there turns into the fallback message.
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject response) {

                    // The response can arrive after the activity is destroyed; returning early
                    // avoids dismissing dialogs or showing toasts against a dead window.
                    if (isDestroyed()) {return;}

                    if (progressDialog != null) {progressDialog.dismiss();}

                    try {

                        // Shows the server's "error_message" when the body has one. A missing key
                        // or a null body falls through to the generic message in the catch.
                        Toast toast = ToastUtils.error(LeaguePalmaresActivity.this, response.getString("error_message"), Toast.LENGTH_LONG);
                        toast.show();

                    } catch (Exception e) {

                        Toast toast = ToastUtils.error(LeaguePalmaresActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG);
                        toast.show();

                    }

                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                    if (isDestroyed()) {return;}

                    if (progressDialog != null) {progressDialog.dismiss();}

                    // Reloads the whole palmares rather than removing the cell locally. The screen
                    // then shows the first season entry again, even if a different season was
                    // selected.
                    loadPalmares();

                }

            });
        } catch (JSONException e) {
            Log.e("Palmares", "Error: " + e.getMessage());
        }


    }

    /**
     * Fetches the current league's palmares and shows its first season entry. It is called from
     * onCreate and after every successful add or delete, and it replaces the palmares field on
     * each success.
     */
    private void loadPalmares() {

        final Dialog progressDialog = ProgressDialogs.show(this, "ALBO D'ORO", "Caricamento in corso...", true, false);

        try {
            ApiClient.getLeaguePalmares(league.getLong("id"), new JsonHttpResponseHandler() {

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // Same forwarding as in saveTrophy: a text failure becomes a JSON failure with
                    // a null body, so the user sees the generic message.
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject response) {

                    if (isDestroyed()) {return;}

                    if (progressDialog != null) {progressDialog.dismiss();}

                    try {
                        Toast toast = ToastUtils.error(LeaguePalmaresActivity.this, response.getString("error_message"), Toast.LENGTH_LONG);
                        toast.show();
                    } catch (Exception e) {
                        Toast toast = ToastUtils.error(LeaguePalmaresActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG);
                        toast.show();
                    }

                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                    if (isDestroyed()) {return;}

                    if (progressDialog != null) {progressDialog.dismiss();}

                    try {
                        // Replaces the array wholesale; the season picker built in onCreate reads
                        // this field when clicked, so it sees the newest data.
                        palmares = response.getJSONArray("palmares");
                        if (palmares.length() > 0) {
                            // The first entry in server order is the one shown; this method does
                            // no sorting of its own.
                            showSeason(palmares.getJSONObject(0));
                        } else {
                            // With no entries, the list is cleared and the season button shows
                            // "-", so rows from a season whose last trophy was just deleted do not
                            // linger.
                            competitions.clear();
                            Button seasonButton = findViewById(R.id.seasonButton);
                            seasonButton.setText("-");
                            if (competitionAdapter != null) {competitionAdapter.notifyDataSetChanged();}
                        }

                    } catch (JSONException e) {
                        // Reached when the body lacks a "palmares" array or an entry is malformed;
                        // whatever the list showed before stays on screen.
                        Toast toast = ToastUtils.error(LeaguePalmaresActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG);
                        toast.show();
                    }

                }

            });
        } catch (JSONException e) {

        }

    }

    /**
     * Fills the competitions list from one palmares entry and labels the season button with it.
     * For example, "season": 2023 gives "2023/2024".
     */
    private void showSeason(final JSONObject season) {

        // Cleared before the try, so old rows disappear even if the entry is malformed. A
        // JSONException partway through leaves only the competitions added before the failure, and
        // the adapter is still notified below.
        competitions.clear();

        try {

            Button seasonButton = findViewById(R.id.seasonButton);
            int seasonYear = season.getInt("season");
            seasonButton.setText(String.format("%d/%d", seasonYear, seasonYear + 1));

            JSONArray seasonCompetitions = season.getJSONArray("competitions");
            for (int i = 0; i < seasonCompetitions.length(); i++) {
                competitions.add(seasonCompetitions.getJSONObject(i));
            }

        } catch (JSONException e) {

        }

        // Needed because competitions is mutated directly and the ListView only redraws when told.
        if (competitionAdapter != null) {competitionAdapter.notifyDataSetChanged();}

    }


    /**
     * Builds the add-trophy dialog. Each of the four pickers writes one activity field and one
     * label, and the save button validates those fields, posts them, and reloads the palmares on
     * success.
     */
    private void showAddTrophyDialog() {

        // Resets the picks because they live on the activity; without this, values from a
        // previously closed dialog would pass validation in a new one.
        season = 0;
        competitionName = null;
        result = 0;
        teamId = 0;
        customTeamName = null;

        // Declared final so the save handler can dismiss it after a successful request.
        final Dialog dialog  = new Dialog(this);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(R.layout.league_palmares_add_dialog);

        final TextView seasonView = dialog.findViewById(R.id.season);
        final TextView teamView = dialog.findViewById(R.id.team);
        final TextView trophyView = dialog.findViewById(R.id.trophy);
        final TextView resultView = dialog.findViewById(R.id.result);

        Button saveButton = dialog.findViewById(R.id.saveButton);

        Button seasonButton = dialog.findViewById(R.id.seasonButton);
        Button teamButton = dialog.findViewById(R.id.teamButton);
        Button trophyButton = dialog.findViewById(R.id.trophyButton);
        Button resultButton = dialog.findViewById(R.id.resultButton);

        // Picked values use the bold face, while labels and buttons below use the semi-bold one.
        seasonView.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        teamView.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        trophyView.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        resultView.setTypeface(MyApplication.getTypeface("AkrobatBold"));

        ((TextView) dialog.findViewById(R.id.seasonLabel)).setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
        ((TextView) dialog.findViewById(R.id.teamLabel)).setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
        ((TextView) dialog.findViewById(R.id.trophyLabel)).setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
        ((TextView) dialog.findViewById(R.id.resultLabel)).setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));

        seasonButton.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
        teamButton.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
        trophyButton.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
        resultButton.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));

        saveButton.setTypeface(MyApplication.getTypeface("AkrobatBold"));

        seasonButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Seasons are listed from 2025/2026 backwards
                CharSequence[] values = new CharSequence[36];
                // Thirty-six entries: i = 0 gives "2025/2026" and i = 35 gives "1990/1991".
                for (int i = 0; i <= 35; i++) {
                    int startYear = 2025 - i;
                    int endYear = 2026 - i;
                    values[i] = String.format("%d/%d", startYear, endYear);
                }

                final PickerDialog pickerDialog = new PickerDialog(LeaguePalmaresActivity.this, "Seleziona Stagione");
                pickerDialog.addItems(PickerDialog.createTextItems(values, 0));
                pickerDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        // The row id is treated as the index and inverted the same way the list
                        // was built: id 3 gives season 2022, shown as "2022/2023". Only the start
                        // year is stored and sent.
                        season = 2025 - (int) id;
                        seasonView.setText(String.format("%d/%d", season, season + 1));

                    }

                });

                pickerDialog.show();

            }

        });

        teamButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                try {

                    // Reads the league's teams on each click, so picker row indices line up with
                    // this array's order.
                    final JSONArray teams = league.getJSONArray("teams");

                    // One row per team (name, primary color, secondary color) plus a last row for a custom team
                    CharSequence[][] values = new CharSequence[teams.length() + 1][3];
                    // Each row gets the team name plus its two colors; null colors default to
                    // "000000" and "FFFFFF". The extra last row only has a name, and its color
                    // cells stay null.
                    for (int i = 0; i < teams.length(); i++) {
                        values[i][0] = teams.getJSONObject(i).getString("team_name");
                        values[i][1] = teams.getJSONObject(i).isNull("primary_color") ? "000000" : teams.getJSONObject(i).getString("primary_color");
                        values[i][2] = teams.getJSONObject(i).isNull("secondary_color") ? "FFFFFF" : teams.getJSONObject(i).getString("secondary_color");
                    }
                    values[teams.length()][0] = "Altra Squadra";

                    final PickerDialog pickerDialog = new PickerDialog(LeaguePalmaresActivity.this, "Seleziona Squadra");
                    pickerDialog.addItems(PickerDialog.createColoredItems(values, 0));
                    pickerDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                            try {
                                // Ids below teams.length() select a league team by index. An id
                                // equal to teams.length() is the trailing "Altra Squadra" row,
                                // which asks for a free-text name instead.
                                if (id < teams.length()) {
                                    // Choosing a league team clears any custom name, so the save
                                    // request carries only the team id.
                                    teamId = teams.getJSONObject((int) id).getLong("id");
                                    customTeamName = null;
                                    teamView.setText(teams.getJSONObject((int) id).getString("team_name"));
                                } else {
                                    // The prompt shows one text field; its button listeners below
                                    // decide whether the typed name is accepted.
                                    final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(LeaguePalmaresActivity.this);
                                    alertDialogBuilder.setTitle("ALTRA SQUADRA");
                                    alertDialogBuilder.setMessage("Inserisci il nome della Squadra");

                                    LinearLayout layout = new LinearLayout(LeaguePalmaresActivity.this);
                                    LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                                    layout.setLayoutParams(linearLayoutParams);
                                    layout.setOrientation(LinearLayout.VERTICAL);

                                    final EditText input = new EditText(LeaguePalmaresActivity.this);
                                    input.setHint("Il nome della Squadra");
                                    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                                    input.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                                    input.setTextColor(ContextCompat.getColor(LeaguePalmaresActivity.this, R.color.darkfmblue));
                                    input.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                                    input.setHintTextColor(ContextCompat.getColor(LeaguePalmaresActivity.this, R.color.bluegrey));
                                    input.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                    layout.addView(input);

                                    alertDialogBuilder.setView(layout);

                                    alertDialogBuilder.setPositiveButton("CONFERMA", new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {

                                            // Only trimmed text counts. Blank input shows a toast
                                            // and leaves the previous team choice unchanged.
                                            if (input.getText().toString().trim().length() == 0) {
                                                Toast toast = ToastUtils.error(LeaguePalmaresActivity.this, "Il nome della Squadra puo' essere vuoto", Toast.LENGTH_SHORT);
                                                toast.show();
                                            } else {

                                                // teamId 0 marks a custom team. Save turns it into a
                                                // null team id and sends customTeamName instead.
                                                teamId = 0;
                                                customTeamName = input.getText().toString().trim();
                                                teamView.setText(customTeamName);

                                                // The dialog is closed here only for a non-blank
                                                // name.
                                                dialog.dismiss();

                                            }
                                        }
                                    });

                                    alertDialogBuilder.setNegativeButton("ANNULLA", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,int id) {
                                            dialog.dismiss();
                                        }
                                    });

                                    final AlertDialog alertDialog = alertDialogBuilder.create();

                                    // AlertDialog buttons only exist once the dialog is shown, so
                                    // their colors are set in the show listener and null-checked.
                                    alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                        @Override
                                        public void onShow(DialogInterface dialog) {
                                            try {
                                                TextView positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                                                TextView negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                                                if (positiveButton != null) { positiveButton.setTextColor(ContextCompat.getColor(LeaguePalmaresActivity.this, R.color.colorPrimary)); }
                                                if (negativeButton != null) { negativeButton.setTextColor(ContextCompat.getColor(LeaguePalmaresActivity.this, R.color.red)); }
                                            } catch (Exception e) {
                                                // ignore exception
                                            }
                                        }
                                    });

                                    alertDialog.show();

                                }

                            } catch (JSONException e) {

                            }

                        }

                    });

                    pickerDialog.show();

                } catch (JSONException e) {

                }

            }

        });

        trophyButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Five fixed choices; the last one, index 4, opens a free-text prompt instead of
                // using its label.
                final CharSequence[] values = new CharSequence[5];
                values[0] = "Campionato/Scudetto";
                values[1] = "Coppa Italia";
                values[2] = "Champions League";
                values[3] = "Europa League";
                values[4] = "Altro";

                final PickerDialog pickerDialog = new PickerDialog(LeaguePalmaresActivity.this, "Seleziona Competizione");
                pickerDialog.addItems(PickerDialog.createTextItems(values, 0));
                pickerDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        // Index 0 is stored as "Campionato" rather than its label
                        // "Campionato/Scudetto", so the shorter name is what gets sent and shown.
                        if (id == 0) {

                            competitionName = "Campionato";
                            trophyView.setText(competitionName);

                        } else if (id < 4) {

                            // Ids 1 to 3 use the label as it is; for example, id 2 stores
                            // "Champions League".
                            competitionName = values[(int) id].toString();
                            trophyView.setText(competitionName);

                        } else {

                            // Index 4, "Altro", asks for the competition name as free text.
                            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(LeaguePalmaresActivity.this);
                            alertDialogBuilder.setTitle("COMPETIZIONE");
                            alertDialogBuilder.setMessage("Inserisci il nome della Competizione");

                            LinearLayout layout = new LinearLayout(LeaguePalmaresActivity.this);
                            LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                            layout.setLayoutParams(linearLayoutParams);
                            layout.setOrientation(LinearLayout.VERTICAL);

                            final EditText input = new EditText(LeaguePalmaresActivity.this);
                            input.setHint("Il nome della Competizione");
                            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                            input.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                            input.setTextColor(ContextCompat.getColor(LeaguePalmaresActivity.this, R.color.darkfmblue));
                            input.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                            input.setHintTextColor(ContextCompat.getColor(LeaguePalmaresActivity.this, R.color.bluegrey));
                            input.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                            layout.addView(input);

                            alertDialogBuilder.setView(layout);

                            alertDialogBuilder.setPositiveButton("CONFERMA", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int id) {

                                    // Blank or whitespace-only input is rejected with a toast, and
                                    // competitionName keeps its earlier value.
                                    if (input.getText().toString().trim().length() == 0) {
                                        Toast toast = ToastUtils.error(LeaguePalmaresActivity.this, "Il nome della Competizione puo' essere vuoto", Toast.LENGTH_SHORT);
                                        toast.show();
                                    } else {

                                        // The name is stored trimmed, so leading or trailing
                                        // spaces never reach the server.
                                        competitionName = input.getText().toString().trim();
                                        trophyView.setText(competitionName);

                                        dialog.dismiss();

                                    }
                                }
                            });

                            alertDialogBuilder.setNegativeButton("ANNULLA", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });

                            final AlertDialog alertDialog = alertDialogBuilder.create();

                            // Same button recoloring as in the team prompt, for the same reason.
                            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                @Override
                                public void onShow(DialogInterface dialog) {
                                    try {
                                        TextView positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                                        TextView negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                                        if (positiveButton != null) { positiveButton.setTextColor(ContextCompat.getColor(LeaguePalmaresActivity.this, R.color.colorPrimary)); }
                                        if (negativeButton != null) { negativeButton.setTextColor(ContextCompat.getColor(LeaguePalmaresActivity.this, R.color.red)); }
                                    } catch (Exception e) {
                                        // ignore exception
                                    }
                                }
                            });

                            alertDialog.show();

                        }

                    }

                });

                pickerDialog.show();

            }

        });

        resultButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Three placements; createMedalItems receives the activity context along with the
                // labels.
                final CharSequence[] values = new CharSequence[]{"1° posto", "2° posto", "3° posto"};

                final PickerDialog pickerDialog = new PickerDialog(LeaguePalmaresActivity.this, "Seleziona Risultato");
                pickerDialog.addItems(PickerDialog.createMedalItems(LeaguePalmaresActivity.this, values, 0));
                pickerDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        // Converts the zero-based row id to a placement: id 0 gives result 1 and
                        // the label "1° posto".
                        result = (int) id + 1;
                        resultView.setText(String.format("%d° posto", id + 1));

                    }

                });

                pickerDialog.show();

            }

        });

        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // All four picks are required. The team is satisfied either by a league team id or
                // by a custom name, so a custom team passes with teamId 0 because customTeamName
                // is set.
                if (season != 0 && competitionName != null && result != 0 && (teamId != 0 || customTeamName != null)) {

                    final Dialog progressDialog = ProgressDialogs.show(LeaguePalmaresActivity.this, "ALBO D'ORO", "Salvataggio in corso...", true, false);

                    try {
                        // teamId 0 is sent as null, and for a league team customTeamName is null,
                        // so exactly one of the two identifies the team.
                        ApiClient.updateLeaguePalmares(league.getLong("id"), teamId != 0 ? teamId : null, competitionName, season, result, customTeamName, new JsonHttpResponseHandler() {

                            @Override
                            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                // A text failure is forwarded with a null body and ends in the
                                // generic error toast.
                                onFailure(statusCode, headers, throwable, (JSONObject) null);
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject response) {

                                if (isDestroyed()) {return;}

                                if (progressDialog != null) {progressDialog.dismiss();}

                                try {
                                    Toast toast = ToastUtils.error(LeaguePalmaresActivity.this, response.getString("error_message"), Toast.LENGTH_LONG);
                                    toast.show();
                                } catch (Exception e) {
                                    Toast toast = ToastUtils.error(LeaguePalmaresActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG);
                                    toast.show();
                                }

                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                                if (isDestroyed()) {return;}

                                if (progressDialog != null) {progressDialog.dismiss();}

                                // The add dialog closes only after success, so after a failure it
                                // stays open with the picks intact for a retry.
                                dialog.dismiss();

                                // Reloads so the new trophy appears; the view returns to the first
                                // season entry.
                                loadPalmares();

                            }

                        });
                    } catch (JSONException e) {

                    }

                } else {

                    // Shown when any pick is missing; no request is made.
                    Toast toast = ToastUtils.warning(LeaguePalmaresActivity.this, "Dati non corretti");
                    toast.show();

                }

            }

        });

        dialog.show();

    }


    /**
     * Sets up the screen for MyApplication.currentLeague. It indexes teams, wires the season
     * picker and the admin-only edit buttons, attaches the adapter, and then starts the first
     * load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_league_palmares);

        league = MyApplication.currentLeague;
        // Without a current league, every API call would fail on league.getLong. The activity
        // finishes, and the return stops the rest of setup from running.
        if (league == null) {

            finish();
            return;

        }

        // A malformed team stops indexing at that point; later teams are then missing from the map
        // and their trophies fall back to the free-text team name.
        teamsById = new HashMap<>();
        try {
            JSONArray teams = league.getJSONArray("teams");
            for (int i = 0; i < teams.length(); i++) {
                JSONObject team = teams.getJSONObject(i);
                teamsById.put(team.getLong("id"), team);
            }
        } catch (JSONException e) {

        }

        Button seasonButton = findViewById(R.id.seasonButton);
        // The placeholder label stays until loadPalmares shows a season or "-".
        seasonButton.setText(String.format("%d/%d", 2024, 2025));
        seasonButton.setTypeface(MyApplication.getTypeface("AkrobatBold"));

        seasonButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Covers both the time before the first load finishes, when palmares is null, and
                // a league with no entries.
                if (palmares == null || palmares.length() == 0) {

                    Toast toast = ToastUtils.warning(LeaguePalmaresActivity.this, "L'albo d'oro di questa Lega e' vuoto");
                    toast.show();

                    return;

                }

                try {

                    // Labels are built in palmares order, so the picked row id is the palmares
                    // index passed to showSeason.
                    final CharSequence[] values = new CharSequence[palmares.length()];
                    for (int i = 0; i < palmares.length(); i++) {
                        JSONObject season = palmares.getJSONObject(i);
                        values[i] = String.format("%d/%d", season.getInt("season"), season.getInt("season") + 1);
                    }

                    final PickerDialog pickerDialog = new PickerDialog(LeaguePalmaresActivity.this, "Seleziona Stagione");
                    pickerDialog.addItems(PickerDialog.createTextItems(values, 0));
                    pickerDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                            try {
                                showSeason(palmares.getJSONObject((int) id));
                            } catch (JSONException e) {

                            }

                        }

                    });

                    pickerDialog.show();

                } catch (JSONException e) {

                }

            }

        });

        // Edit is shown only to the admin; add and close are shown only while edit mode is on, and
        // each toggle swaps them.
        final FloatingActionButton editButton = findViewById(R.id.editButton);
        final FloatingActionButton addButton = findViewById(R.id.addButton);
        final FloatingActionButton closeButton = findViewById(R.id.closeButton);

        try {

            // Only the league admin can edit the palmares
            if (SessionManager.getInstance().isLoggedIn() && SessionManager.getInstance().getEmail().equalsIgnoreCase(league.getString("admin_email"))) {

                // Listeners are attached only inside this branch, so for other users these buttons
                // stay as the layout defines them.
                editButton.setVisibility(View.VISIBLE);
                editButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // getView builds a new TrophyAdapter for every row on each refresh, so the
                        // notify below rebinds each cell with the new editMode and shows the
                        // delete buttons.
                        editMode = true;

                        editButton.setVisibility(View.GONE);
                        addButton.setVisibility(View.VISIBLE);
                        closeButton.setVisibility(View.VISIBLE);

                        if (competitionAdapter != null) {competitionAdapter.notifyDataSetChanged();}

                    }

                });

                addButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Opens a fresh add dialog; its picks are reset each time.
                        showAddTrophyDialog();

                    }

                });

                closeButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Leaving edit mode refreshes the list the same way, which hides the
                        // delete buttons and clears their listeners.
                        editMode = false;

                        editButton.setVisibility(View.VISIBLE);
                        addButton.setVisibility(View.GONE);
                        closeButton.setVisibility(View.GONE);

                        if (competitionAdapter != null) {competitionAdapter.notifyDataSetChanged();}

                    }

                });

            }

        } catch (JSONException e) {

        }

        // Created before loadPalmares so the load callbacks can clear and fill it. It must also
        // exist before the adapter that wraps it.
        competitions = new ArrayList<>();
        competitionAdapter = new CompetitionAdapter(this, R.layout.league_palmares_row, competitions);

        ListView palmaresList = findViewById(R.id.palmaresList);
        palmaresList.setAdapter(competitionAdapter);

        // The first load runs after the adapter is attached, so the results show as soon as they
        // arrive.
        loadPalmares();

        // Any failure while trying to show an interstitial is swallowed so it cannot break the
        // screen.
        try {

            ((MyApplication) getApplication()).maybeShowInterstitial(this);

        } catch (Exception e) {
            // ignore exception
        }

        AnalyticsHelper.noop();
        AnalyticsHelper.logEvent("LeaguePalmares");

    }


    /**
     * Renders one row per competition of the shown season: the competition name, plus a horizontal
     * list of its results.
     */
    private class CompetitionAdapter extends ArrayAdapter<JSONObject> {

        public CompetitionAdapter(Context context, int layoutResourceId, List<JSONObject> objects) {
            super(context, layoutResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Reuses the recycled row when one is given, and inflates a new one only otherwise.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.league_palmares_row, parent, false);
            }

            TextView competitionLabel = v.findViewById(R.id.competitionLabel);
            TextView competitionValue = v.findViewById(R.id.competitionValue);

            competitionLabel.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            competitionValue.setTypeface(MyApplication.getTypeface("AkrobatBold"));

            // Reads the activity's competitions list, which is the same list given to super, so
            // positions match getCount.
            JSONObject competition = competitions.get(position);

            try {

                RecyclerView trophiesList = v.findViewById(R.id.trophiesList);
                LinearLayoutManager trophiesManager = new LinearLayoutManager(LeaguePalmaresActivity.this);
                trophiesManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                trophiesList.setLayoutManager(trophiesManager);
                // Each call attaches a new TrophyAdapter over the competition's "results" array,
                // replacing whatever a recycled row held before.
                trophiesList.setAdapter(new TrophyAdapter(competition.getJSONArray("results")));

                competitionValue.setText(competition.getString("competition"));

            } catch (JSONException e) {
                // A row with a missing "results" or "competition" key keeps whatever the recycled
                // view or layout already showed for the failed parts.
                Log.e("Palmares", "Error: " + e.getMessage());
            }

            return v;
        }

    }

    /**
     * Binds one cell per trophy of a competition, showing team, coach and placement, plus a delete
     * button while editMode is on.
     */
    private class TrophyAdapter extends RecyclerView.Adapter<TrophyAdapter.TrophyViewHolder> {

        private JSONArray trophies;

        public class TrophyViewHolder extends RecyclerView.ViewHolder {
            public ViewGroup container;

            public TrophyViewHolder(View view) {
                super(view);
                // The cell's root view is kept as the container, so league_palmares_cell must have
                // a ViewGroup root for this cast.
                container = (ViewGroup) view;
            }
        }

        @Override
        public TrophyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Cells are inflated against the parent without being attached; RecyclerView adds them
            // itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.league_palmares_cell, parent, false);
            return new TrophyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(TrophyViewHolder holder, int position) {

            try {

                // Final so the delete listener below deletes this exact trophy even after the
                // holder is reused.
                final JSONObject trophy = trophies.getJSONObject(position);

                ImageView teamLogo = holder.container.findViewById(R.id.teamLogo);
                ImageView teamImage = holder.container.findViewById(R.id.teamImage);
                ImageView coachImage = holder.container.findViewById(R.id.coachImage);
                ImageView resultIcon = holder.container.findViewById(R.id.resultIcon);
                TextView resultLabel = holder.container.findViewById(R.id.resultLabel);
                TextView coachName = holder.container.findViewById(R.id.coachName);
                TextView teamName = holder.container.findViewById(R.id.teamName);
                ImageButton deleteButton = holder.container.findViewById(R.id.deleteButton);

                resultLabel.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));

                coachName.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
                teamName.setTypeface(MyApplication.getTypeface("AkrobatBold"));

                // A null "team" yields a null key, and containsKey returns false because the map
                // only holds ids read with getLong. A team id that is not in the league takes the
                // same fallback branch.
                Long teamId = trophy.isNull("team") ? null : Long.valueOf(trophy.getLong("team"));
                if (teamsById.containsKey(teamId)) {

                    JSONObject team = teamsById.get(teamId);
                    teamName.setText(team.getString("team_name"));

                    // Missing team styling defaults to emblem type 1 with black and white colors,
                    // matching the defaults used in the team picker.
                    int emblemType = team.isNull("emblem_type") ? 1 : team.getInt("emblem_type");
                    String primaryColor = team.isNull("primary_color") ? "000000" : team.getString("primary_color");
                    String secondaryColor = team.isNull("secondary_color") ? "FFFFFF" : team.getString("secondary_color");

                    // A logo URL is loaded through ImageLoader; otherwise a default logo is drawn
                    // from the team's two colors.
                    if (team.has("team_logo") && !team.isNull("team_logo")) {

                        String logoUrl = team.getString("team_logo");
                        ImageLoader.getInstance().displayImage(logoUrl, teamLogo);

                    } else {

                        // Stored colors are hex digits without a leading "#", so the prefix is
                        // added before parsing.
                        MyApplication.setDefaultTeamLogo(teamLogo, Color.parseColor("#" + primaryColor), Color.parseColor("#" + secondaryColor));

                    }

                    // A shirt object with a "shirt_url" takes precedence; otherwise a default
                    // shirt is drawn from the emblem type and colors.
                    if (team.has("shirt") && !team.isNull("shirt")) {

                        JSONObject shirt = team.getJSONObject("shirt");

                        String shirtUrl = shirt.getString("shirt_url");
                        ImageLoader.getInstance().displayImage(shirtUrl, teamImage);

                    } else {

                        MyApplication.setDefaultTeamShirt(teamImage, emblemType, Color.parseColor("#" + primaryColor), Color.parseColor("#" + secondaryColor));

                    }

                } else {

                    // Custom teams carry their name on the trophy itself; without one the cell
                    // shows "-".
                    if (!trophy.isNull("team_name")) {
                        teamName.setText(trophy.getString("team_name"));
                    } else {
                        teamName.setText("-");
                    }

                    // Custom or unknown teams get the default logo and shirt in black and white.
                    MyApplication.setDefaultTeamLogo(teamLogo, Color.BLACK, Color.WHITE);
                    MyApplication.setDefaultTeamShirt(teamImage, 1, Color.BLACK, Color.WHITE);

                }

                // A null coach and a coach without a name both show "-"; a missing photo falls
                // back to the player drawable.
                if (!trophy.isNull("coach")) {

                    JSONObject coach = trophy.getJSONObject("coach");

                    if (!coach.isNull("name")) {
                        coachName.setText(coach.getString("name"));
                    } else {
                        coachName.setText("-");
                    }

                    if (!coach.isNull("profile_pic_url")) {

                        String coachPhoto = coach.getString("profile_pic_url");
                        ImageLoader.getInstance().displayImage(coachPhoto, coachImage);

                    } else {

                        coachImage.setImageResource(R.drawable.player);

                    }

                } else {

                    coachName.setText("-");
                    coachImage.setImageResource(R.drawable.player);

                }

                // The placement sets the label and the icon color: 1 is gold, 2 silver, 3 bronze,
                // and any other value blue-grey.
                int result = trophy.getInt("result");
                resultLabel.setText(String.format("%d° posto", result));

                switch (result) {

                    case 1:
                        resultIcon.setBackgroundResource(R.color.gold);
                        break;

                    case 2:
                        resultIcon.setBackgroundResource(R.color.silver);
                        break;

                    case 3:
                        resultIcon.setBackgroundResource(R.color.bronze);
                        break;

                    default:
                        resultIcon.setBackgroundResource(R.color.bluegrey);
                        break;

                }

                // editMode is read at bind time, so only cells bound after a toggle reflect it.
                if (editMode)  {

                    deleteButton.setVisibility(View.VISIBLE);
                    deleteButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {

                            // saveTrophy sends the delete request for this trophy and reloads the
                            // palmares on success.
                            saveTrophy(trophy);

                        }

                    });

                } else {

                    deleteButton.setVisibility(View.GONE);

                    try {
                        // Clearing the listener keeps a recycled cell from holding a previous
                        // trophy's delete action.
                        deleteButton.setOnClickListener(null);
                    } catch (Exception e) {
                        // ignore exception
                    }

                }

            } catch (JSONException e) {
                Log.e("Palmares", "Error: " + e.getMessage());
            }

        }

        @Override
        public int getItemCount() {
            // One cell per entry of the competition's results array.
            return trophies.length();
        }

        /**
         * Keeps the given array reference; cells read from it by position when bound.
         */
        private TrophyAdapter(JSONArray trophies) {
            this.trophies = trophies;
        }

    }

}
