/*
 * Shows the current league's teams in a searchable list, in a mode set by the "type" intent extra.
 * In "teams" mode each row shows a budget and opens LeagueTeamPlayersActivity. Any other mode puts
 * a competition picker in the action bar, and a tap opens LeagueLiveActivity for that team with
 * the picked competition. onCreate loads MyApplication.currentLeague, builds the competition list
 * and allTeams, then filterTeams copies the prefix matches into visibleTeams, which the inner
 * adapter draws. The download action asks for storage permission, offers an excel or pdf export
 * through DownloadManager, and a receiver registered in onCreate and removed in onDestroy toasts
 * the result of the last download.
 */
package com.torverex.fantamaster;

import android.Manifest;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.picker.PickerDialog;
import app.ui.picker.PickerItem;

import com.nostra13.universalimageloader.core.ImageLoader;
import toast.ToastUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import decoration.SpacingItemDecoration;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeagueTeamsActivity extends MyBaseActivity {
    /**
     * Static, so it outlives the instance; onCreate reloads it from MyApplication.currentLeague
     * each time and finishes when that is null.
     */
    private static JSONObject leagueData;
    /**
     * Also static: onCreate only overwrites it when the intent carries a "type" extra, so a
     * missing extra keeps the mode left by an earlier instance. Anything other than "teams" (any
     * case) means competition mode.
     */
    private static String listType;
    /**
     * Stays -1 when the intent has no "competition" extra; its only use is to move the matching
     * competition to the head of the competitions list.
     */
    private long competitionId = -1;
    private List<JSONObject> allTeams;
    /**
     * The list the adapter reads. filterTeams clears and refills this same object rather than
     * replacing it, so notifyDataSetChanged is enough for the adapter to see the change.
     */
    private List<JSONObject> visibleTeams;
    /**
     * Only built in competition mode; null in teams mode.
     */
    private List<JSONObject> competitions;
    private JSONObject selectedCompetition;
    private LeagueTeamsActivity.TeamsAdapter adapter;
    /**
     * Only created by setupCompetitionSelector, so it stays null in teams mode and
     * updateCompetitionLabel checks for that.
     */
    private TextView competitionLabel;
    private DownloadManager downloadManager;
    /**
     * Id of the most recent enqueue; each new download overwrites it, so only the latest
     * download's completion produces a toast.
     */
    private long downloadId;
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isDestroyed()) {
                return;
            }
            // The completion broadcast is sent for every download, so only the one whose id
            // matches the last enqueue is handled; an absent extra gives -1.
            long referenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

            if (downloadId == referenceId) {
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);
                Cursor c = downloadManager.query(query);
                if (c.moveToFirst()) {
                    if (c.getCount() > 0) {

                        // The cursor is already on its first row, which handleDownloadStatus reads
                        // without moving it.
                        handleDownloadStatus(c);
                    }
                }
                // Closed here once the status has been read; handleDownloadStatus catches its own
                // exceptions, so this line is reached whenever the query returns a cursor.
                c.close();
            }
        }

    };

    /**
     * Asks for the storage permission first, using request code 456. onRequestPermissionsResult
     * calls this method again once it is granted, and only then is the dialog with the two export
     * buttons built. Any exception is swallowed.
     */
    private void showDownloadDialog() {
        try {
            String[] missingPermissions = DimensionUtils.getMissingPermissions(this, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            });
            if (missingPermissions.length > 0) {
                // we shall show a dialog here and ask the user to grant the permission
                ActivityCompat.requestPermissions(this, missingPermissions, 456);
            } else {
                Dialog dialog = new Dialog(this);
                dialog.setContentView(R.layout.dialog_download_teams);

                Button excelBtn = dialog.findViewById(R.id.excelName);
                Button pdfBtn = dialog.findViewById(R.id.pdfName);
                // Falls back to 0 when the league JSON has no "id".
                Long leagueId = leagueData.optLong("id", 0);
                excelBtn.setOnClickListener(createDownloadClickListener("excel", leagueId, dialog));
                pdfBtn.setOnClickListener(createDownloadClickListener("pdf", leagueId, dialog));

                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
            }

        } catch (Exception e) {
        }
    }

    /**
     * Builds the export request for the chosen format through ApiClient and enqueues it. It stores
     * the id for downloadReceiver, tells the user the download started and closes the shared
     * dialog, so either button ends the choice.
     */
    private View.OnClickListener createDownloadClickListener(String type, Long leagueId, Dialog dialog) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DownloadManager.Request request = ApiClient.buildTeamsPlayersExportRequest(leagueId, type);
                downloadId = downloadManager.enqueue(request);
                ToastUtils.info(LeagueTeamsActivity.this, "Download in corso...", Toast.LENGTH_LONG).show();
                dialog.dismiss();
            }
        };
    }

    /**
     * Case-insensitive prefix match on team_name. For example, a query of " Ro " becomes "ro",
     * which keeps "Roma FC" but not "AS Roma". An empty query copies every team, including ones
     * with no team_name; a non-empty one skips such teams, because getString throws.
     */
    private void filterTeams() {
        SearchView searchText = findViewById(R.id.searchView);
        String subString = searchText.getQuery() != null ? searchText.getQuery().toString() : "";
        subString = subString.trim().toLowerCase();
        // Se ho inserito un query di ricerca, procedo
        visibleTeams.clear();
        if (subString.isEmpty()) {
            // nessuna query
            // razzo tutto dentro
            visibleTeams.addAll(allTeams);
        } else {
            // filtro per prefisso del nome della squadra
            for (JSONObject team : allTeams) {
                try {
                    String name = team.getString("team_name").toLowerCase();
                    if (name.startsWith(subString)) {
                        visibleTeams.add(team);
                    }
                } catch (Exception e) {
                    // NOOP
                }
            }
        }
        // The adapter is checked because this can run before onCreate has built it. The list
        // scrolls to the top so the first match is visible after the list shrinks.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            // force scroll to list start
            final RecyclerView teamList = findViewById(R.id.teamsList);
            teamList.scrollToPosition(0);
        }
    }

    /**
     * Each picker item gets its index in competitions as its id, which is how onItemClick maps a
     * choice back to the list. If any competition has no "name", getString throws, the picker is
     * never shown and the error is only logged.
     */
    private void showCompetitionPicker() {
        try {

            PickerDialog picker = new PickerDialog(this, "Seleziona Competizione");

            PickerItem[] pickerItems = new PickerItem[competitions.size()];
            // Aggiungo le voci
            for (int i = 0; i < competitions.size(); i++) {
                pickerItems[i] = new PickerItem(i, competitions.get(i).getString("name"), null);
            }
            picker.addItems(pickerItems);
            picker.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // id is the index given to the PickerItem above, so this points back to
                        // the same competition.
                        selectedCompetition = competitions.get((int) id);
                        updateCompetitionLabel();
                    } catch (Exception e) {
                        // NOOP
                    }
                }
            });
            picker.show();
        } catch (Exception e) {
            Log.e("LeagueTeams", "Error: " + e.getMessage());
        }
    }

    /**
     * Only runs in competition mode. It builds a row holding the competition name and a dropdown
     * arrow, makes the whole row open showCompetitionPicker, and sets it as the action bar's
     * custom view. Any failure, such as a missing action bar, is swallowed.
     */
    private void setupCompetitionSelector() {
        // Il selettore della competizione compare solo fuori dalla lista delle squadre
        boolean isTeams = listType != null && listType.equalsIgnoreCase("teams");
        if (listType != null && !isTeams) {
            try {
                // Contenitore del selettore: etichetta della competizione e freccia
                LinearLayout selectorHead = new LinearLayout(this);
                selectorHead.setOrientation(LinearLayout.HORIZONTAL);
                selectorHead.setGravity(Gravity.CENTER);
                selectorHead.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT)
                );
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                // 8dp gap between the label and the arrow.
                params.setMargins(0, 0, DimensionUtils.dpToPx(8), 0);

                // Label, prima metà della view
                competitionLabel = new TextView(this);
                competitionLabel.setLayoutParams(params);
                // selectedCompetition must already be set when this runs (onCreate does that
                // first); "Punti" is shown when it has no name.
                competitionLabel.setText(selectedCompetition.optString("name", "Punti"));
                competitionLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                competitionLabel.setTextColor(Color.WHITE);
                competitionLabel.setMaxLines(1);
                competitionLabel.setEllipsize(TextUtils.TruncateAt.END);
                // The 200dp width limit, with end ellipsis and one line, keeps long competition
                // names from pushing the arrow off screen.
                competitionLabel.setMaxWidth(DimensionUtils.dpToPx(200));
                competitionLabel.setTypeface(MyApplication.getTypeface("AkrobatBold"));


                // Icona, seconda metà, è una freccia
                int iconSize = DimensionUtils.dpToPx(18);
                ImageView competitionIcon = new ImageView(this);
                competitionIcon.setLayoutParams(new LinearLayout.LayoutParams(iconSize, iconSize));
                competitionIcon.setScaleType(ImageView.ScaleType.FIT_XY);
                competitionIcon.setImageResource(R.drawable.baseline_arrow_drop_down_white_18);
                competitionIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

                selectorHead.addView(competitionLabel);
                selectorHead.addView(competitionIcon);

                // Rendo il tutto clickabile
                selectorHead.setClickable(true);
                selectorHead.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showCompetitionPicker();
                    }
                });

                // Mostro il selettore nella action bar
                this.getSupportActionBar().setCustomView(selectorHead);


            } catch (Exception e) {
            }
        }
    }

    /**
     * Reads COLUMN_STATUS from the current row. Only STATUS_SUCCESSFUL and STATUS_FAILED produce a
     * toast; every other status is ignored without a message.
     */
    private void handleDownloadStatus(Cursor cursor) {
        try {
            if (cursor.getColumnCount() > 0) {
                int colStatus = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                int status = cursor.getInt(colStatus);
                switch (status) {
                    case DownloadManager.STATUS_SUCCESSFUL:
                        ToastUtils.success(LeagueTeamsActivity.this, "File scaricato correttamente! Vai nella cartella Downloads per trovare le quotazioni!", Toast.LENGTH_LONG).show();
                        break;
                    case DownloadManager.STATUS_FAILED:
                        ToastUtils.error(LeagueTeamsActivity.this, "Errore durante il download del file", Toast.LENGTH_LONG).show();
                        break;
                }
            }

        } catch (Exception e) {
        }
    }

    /**
     * Called after each picker choice so the action bar shows the new competition. It does nothing
     * in teams mode, where there is no label.
     */
    private void updateCompetitionLabel() {
        try {
            if (competitionLabel != null && selectedCompetition != null) {
                competitionLabel.setText(selectedCompetition.getString("name"));
            }
        } catch (Exception e) {
            // Noop
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Order matters here: the receiver is registered before any early finish(), so the unregister
     * in onDestroy always has a matching registration. The mode is set before setTitle, because
     * the setTitle override reads listType.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_league_teams);

        downloadManager = (DownloadManager) this.getSystemService(Context.DOWNLOAD_SERVICE);
        registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_EXPORTED);

        leagueData = MyApplication.currentLeague;
        if (leagueData == null) {
            finish();
            return;
        }

        // A null extra leaves listType as it was; if listType is still null, the activity closes.
        String requestedType = getIntent().getStringExtra("type");
        if (requestedType != null) {
            listType = requestedType;
        }

        if (listType == null) {
            finish();
            return;
        }

        competitionId = getIntent().getLongExtra("competition", -1);

        // In teams mode the plain title is shown; otherwise the competition selector replaces it.
        boolean isTeams = listType.equalsIgnoreCase("teams");
        if (isTeams) {
            setTitle("Squadre");
        } else {
            competitions = new ArrayList<>();
            // inizializzo la lista competizioni
            try {
                JSONArray jsonCompetitions = leagueData.getJSONArray("competitions");
                for (int i = 0; i < jsonCompetitions.length(); i++) {
                    JSONObject competition = jsonCompetitions.getJSONObject(i);
                    // Only competitions without fixtures are kept, and the requested one moves to
                    // index 0. For example, [{id 3}, {id 7}] with competitionId 7 becomes [7, 3].
                    // A competition missing "with_fixtures" or "id" throws and stops the loop,
                    // keeping only the entries read so far.
                    if (!competition.getBoolean("with_fixtures")) {
                        // tengo solo le competizioni senza calendario
                        if (competition.getLong("id") == competitionId) {
                            // la competizione richiesta va in cima alla lista
                            competitions.add(0, competition);
                        } else {
                            competitions.add(competition);
                        }
                    }
                }
            } catch (JSONException e) {
                // skip
            }

            try {
                // An empty list makes get(0) throw, and the activity finishes. selectedCompetition
                // is set before setupCompetitionSelector because the label reads its name.
                selectedCompetition = competitions.get(0);
                setupCompetitionSelector();
                updateCompetitionLabel();
            } catch (Exception ex) {
                // nessuna competizione disponibile
                finish();
                return;
            }
        }

        allTeams = new ArrayList<>();
        visibleTeams = new ArrayList<>();

        try {
            // Without a "teams" array there is nothing to show, so the activity closes.
            JSONArray jsonTeams = leagueData.getJSONArray("teams");
            for (int i = 0; i < jsonTeams.length(); i++) {
                allTeams.add(jsonTeams.getJSONObject(i));
            }
        } catch (JSONException e) {
            // squadre non disponibili
            finish();
            return;
        }

        adapter = new TeamsAdapter();
        final RecyclerView teamList = findViewById(R.id.teamsList);

        teamList.addItemDecoration(new SpacingItemDecoration(0, DimensionUtils.dpToPx(8),
                DimensionUtils.dpToPx(16), DimensionUtils.dpToPx(16)));

        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        teamList.setLayoutManager(manager);
        teamList.setAdapter(adapter);

        // Uses the full team count, not the filtered one. With 20 teams or fewer, the list gets an
        // 8dp top margin, the search bar is hidden and onPrepareOptionsMenu applies the same
        // threshold. For example, 18 teams hide the search bar, while 24 show it.
        int squadreInLeaga = 0;
        if (leagueData.optJSONArray("teams") != null) {
            squadreInLeaga = leagueData.optJSONArray("teams").length();
        }

        if (squadreInLeaga <= 20) {
            // The cast relies on the list's parent in activity_league_teams being a
            // RelativeLayout.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) teamList.getLayoutParams();
            params.setMargins(0, DimensionUtils.dpToPx(8), 0, 0);
            teamList.setLayoutParams(params);
        }

        SearchView searchViewEvent = findViewById(R.id.searchView);
        // Both callbacks refilter, so the list updates on every keystroke and not only on submit.
        searchViewEvent.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                filterTeams();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                filterTeams();
                return true;
            }
        });

        if (squadreInLeaga <= 20) {
            findViewById(R.id.searchLayout).setVisibility(View.GONE);
        }


        // The first call runs with an empty query, so visibleTeams starts as a full copy of
        // allTeams.
        filterTeams();

        // Failures from the interstitial are ignored so they cannot stop the screen from opening.
        try {
            ((MyApplication) getApplication()).maybeShowInterstitial(this);
        } catch (Exception e) {
            // NOOP
        }
        AnalyticsHelper.noop();
        AnalyticsHelper.logEvent("LeagueTeams");

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.download, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Caught in case the receiver is not registered.
            unregisterReceiver(downloadReceiver);
        } catch (Exception e) {
            // possibile eccezione se registerReceiver ha avuto problemi
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The action bar up button behaves like back.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        try {
            // The download button lives inside the menu item's action view, so its click listener
            // is attached here rather than handled in onOptionsItemSelected.
            MenuItem downloadItem = menu.findItem(R.id.action_download);

            FrameLayout rootView = (FrameLayout) downloadItem.getActionView();

            ImageView downloadButton = rootView.findViewById(R.id.downloadButton);
            downloadButton.setClickable(true);

            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDownloadDialog();
                }
            });

            // The button stays visible only with 20 teams or fewer and listType either null or
            // exactly "teams". For example, 12 teams in "teams" mode show it, 12 teams in
            // competition mode hide it, and 30 teams hide it in any mode.
            int squadreInLeaga = 0;
            if (leagueData.optJSONArray("teams") != null) {
                squadreInLeaga = leagueData.optJSONArray("teams").length();
            }
            if (squadreInLeaga <= 20) {
                if (listType != null && !listType.equals("teams")) {
                    downloadButton.setVisibility(View.GONE);
                }
            } else {
                downloadButton.setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 456 is the code used in showDownloadDialog, and 0 is PackageManager.PERMISSION_GRANTED,
        // so the dialog reopens right after the user grants access.
        if (requestCode == 456 && grantResults.length > 0 && grantResults[0] == 0) {
            showDownloadDialog();
        }
    }

    /**
     * Titles are dropped in competition mode so that nothing competes with the selector custom
     * view; with listType null or "teams" they pass through.
     */
    @Override
    public void setTitle(CharSequence title) {
        // Il titolo viene impostato solo nella lista squadre;
        // nelle altre modalità la action bar mostra il selettore della competizione
        boolean isTeams = listType != null ? listType.equalsIgnoreCase("teams") : false;
        if (listType == null || isTeams) {
            super.setTitle(title);
        }
    }


    /**
     * Reads visibleTeams from the outer activity directly instead of holding its own copy, so
     * filterTeams and getItemCount always agree.
     */
    private class TeamsAdapter extends RecyclerView.Adapter<LeagueTeamsActivity.TeamsAdapter.TeamViewHolder> {
        @Override
        public TeamViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.league_team_cell, parent, false);
            return new TeamViewHolder(view);
        }

        @Override
        public void onBindViewHolder(TeamViewHolder holder, int index) {
            // index is a position in visibleTeams, which filterTeams may have changed since the
            // last bind.
            final JSONObject team = visibleTeams.get(index);
            CircleImageView teamImg = holder.itemView.findViewById(R.id.teamImage);
            CircleImageView coachImg = holder.itemView.findViewById(R.id.coachImage);
            TextView nameView = holder.itemView.findViewById(R.id.teamName);
            TextView coachView = holder.itemView.findViewById(R.id.coachName);
            TextView budgetView = holder.itemView.findViewById(R.id.teamBudget);
            TextView budgetLabel = holder.itemView.findViewById(R.id.teamBudgetLabel);
            try {
                // All the binding sits in one try. A missing or malformed key jumps to the catch,
                // and the views after it keep whatever a recycled cell showed before.
                nameView.setText(team.getString("team_name").toUpperCase());

                // A null coach shows as "-".
                String coachName;
                if (team.isNull("coach")) {
                    coachName = "-";
                } else {
                    coachName = team.getString("coach");
                }

                // The second coach is shown only when second_coach is an object with a non-empty
                // name. For example, coach "A" and second coach "B" give "A & B" when first_coach
                // is 1, and "B & A" otherwise.
                if (!team.isNull("second_coach") && !team.getJSONObject("second_coach")
                        .optString("name", "").isEmpty()
                ) {
                    // Mostro ancheil nome del secondary coach
                    String secondCoach = team.getJSONObject("second_coach").getString("name");
                    if (team.optInt("first_coach", 0) == 1) {
                        coachView.setText(String.format(Locale.getDefault(), "%s & %s", coachName, secondCoach));
                    } else {
                        coachView.setText(String.format(Locale.getDefault(), "%s & %s", secondCoach, coachName));
                    }

                } else {
                    // Altrimenti mostro il nome del main coach
                    coachView.setText(coachName);
                }
                // Null or empty coach_pic uses the placeholder. The drawable is cleared before the
                // async load so a recycled cell does not briefly show another coach's picture.
                if (team.isNull("coach_pic") || team.getString("coach_pic").isEmpty()) {
                    coachImg.setImageResource(R.drawable.player);
                } else {
                    String pic = team.getString("coach_pic");
                    coachImg.setImageDrawable(null);
                    ImageLoader.getInstance().displayImage(
                        pic,
                        coachImg,
                        AppUtils.DISPLAY_OPTIONS
                    );
                }

                // Teams mode shows the budget in millions (0 if absent); the other mode shows a
                // call to go live instead.
                if (listType.equalsIgnoreCase("teams")) {
                    budgetView.setText(String.valueOf(team.optInt("budget", 0)));
                    budgetLabel.setText("MILIONI");
                } else {
                    budgetView.setText("VAI");
                    budgetLabel.setText("AL LIVE");
                }

                if (!team.has("team_logo") || team.isNull("team_logo")) {
                    // Colors are hex without '#', and default to black and white. A malformed
                    // value makes Color.parseColor throw, which lands in the catch above.
                    String primary = team.isNull("primary_color") ? "000000" : team.getString("primary_color");
                    String secondary = team.isNull("secondary_color") ? "FFFFFF" : team.getString("secondary_color");

                    MyApplication.setDefaultTeamLogo(
                            teamImg,
                            Color.parseColor("#" + primary),
                            Color.parseColor("#" + secondary));
                } else {
                    String pic = team.getString("team_logo");
                    teamImg.setImageDrawable(null);
                    ImageLoader.getInstance().displayImage(
                        pic,
                        teamImg,
                        AppUtils.DISPLAY_OPTIONS
                    );
                }
            } catch (Exception e) {
                Log.e("LeagueTeams", "Error: " + e.getMessage());
            }

            // Teams mode (or no mode) opens the team's players, passing the whole team JSON as a
            // string. Otherwise it opens the live view with the team id as "target" and, when one
            // is selected, the competition id.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {

                        boolean isTeams = listType != null ? listType.equalsIgnoreCase("teams"): false;
                        if (listType == null || isTeams) {
                            Intent teamPlayersIntent = new Intent(LeagueTeamsActivity.this, LeagueTeamPlayersActivity.class);
                            teamPlayersIntent.putExtra("team", team.toString());
                            startActivity(teamPlayersIntent);
                        } else {
                            Intent intent = new Intent(LeagueTeamsActivity.this, LeagueLiveActivity.class);
                            intent.putExtra("type", "team");
                            intent.putExtra("target", team.getLong("id"));
                            // passo la competizione selezionata, se presente
                            if (selectedCompetition != null) {
                                intent.putExtra("competition", selectedCompetition.getLong("id"));
                            }
                            startActivity(intent);
                        }


                    } catch (Exception e) {
                        Log.e("LeagueTeams", "Error: " + e.getMessage());
                    }

                }
            });
        }

        @Override
        public int getItemCount() {
            return visibleTeams.size();
        }

        /**
         * Every row uses the same league_team_cell layout.
         */
        @Override
        public int getItemViewType(int arg0) {
            // Gli items sono sempre dello stesso tipo
            return 0;
        }

        /**
         * itemRoot is the cell's root view; the cast requires league_team_cell's root to be a
         * ViewGroup.
         */
        public class TeamViewHolder extends RecyclerView.ViewHolder {
            // Classe specifica che mi identifica la cella
            public ViewGroup itemRoot;
            public TeamViewHolder(View itemView) {
                super(itemView);
                itemRoot = (ViewGroup) itemView;
            }
        }
    }

}
