/*
 * Shows the free players of the current league as a filterable, sortable list, and lets the user
 * export that list as a file through the system DownloadManager. onCreate reads the league, builds
 * the optional competition list and starts loadFreePlayers. That call fills allPlayers from the
 * server response, and applyFilters then rebuilds filteredPlayers, which the adapter displays. The
 * filter dialog and the competition picker change the shared filter fields (selectedRoles,
 * minValue, maxValue, sortOrder, competitionId) and then re-run applyFilters or reload from the
 * server. Exports pass the storage permission check, then the format dialog, and are tracked
 * through downloadId until downloadReceiver reports the outcome.
 */
package com.torverex.fantamaster;

import android.Manifest;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.jaygoo.widget.RangeSeekBar;
import com.torverex.fantamaster.newstats.NewStatsDetailActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.loopj.android.http.JsonHttpResponseHandler;
import cz.msebera.android.httpclient.Header;
import app.widget.RangeSeekBarListener;
import ui.sheet.BottomSheetHelper;
import ui.sheet.Option;
import toast.ToastUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeagueFreePlayersActivity extends MyBaseActivity {

    /**
     * Copied from MyApplication.currentLeague in onCreate; its "id" keys every server and export
     * request, and its "options" and "competitions" entries are read later.
     */
    private static JSONObject league;
    private DownloadManager downloadManager;
    /**
     * Id of the most recently enqueued export; downloadReceiver reports only completions whose id
     * matches it, so an earlier export that finishes later gets no toast.
     */
    private long downloadId;
    /**
     * Role codes currently shown; applyFilters keeps a player only if its "role" string is in this
     * set.
     */
    private Set<String> selectedRoles;
    /**
     * Inclusive lower bound on a player's "value" in applyFilters; set from the range bar, with
     * its fraction dropped.
     */
    private int minValue;
    private int maxValue;
    private int sortOrder; // 0 = name, 1 = value high-low, 2 = team
    /**
     * Every player from the last server response, unfiltered; replaced in full on each successful
     * load.
     */
    private List<JSONObject> allPlayers;
    /**
     * Filtered and sorted view of allPlayers. The adapter is built on this exact list instance, so
     * it must be cleared and refilled in place, never reassigned.
     */
    private List<JSONObject> filteredPlayers;
    private PlayerAdapter adapter;
    private Dialog loadingDialog;
    private BottomSheetLayout bottomSheet;
    /**
     * Null means no competition filter; otherwise a positive id sent with the load and export
     * requests.
     */
    private Long competitionId = null;
    /**
     * Picker entries: a synthetic "all competitions" entry with id -1 first, then the league's
     * competitions with a positive id; stays null when the league has fewer than two competitions.
     */
    private List<JSONObject> competitions = null;

    /**
     * Renders one player row. It reads from filteredPlayers by position, which is the same list
     * the adapter was constructed with.
     */
    private class PlayerAdapter extends ArrayAdapter<JSONObject> {
        public PlayerAdapter(Context context, int resource, List<JSONObject> items) {
            super(context, resource, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.quotazioni_cell, parent, false);
            }

            View v = convertView;
            // Views come from convertView and may be reused, so every field is set again for each
            // position below.
            JSONObject player = filteredPlayers.get(position);

            TextView role = v.findViewById(R.id.playerRole);
            ImageView teamImage = v.findViewById(R.id.teamImage);
            TextView team = v.findViewById(R.id.teamLabel);
            CircleImageView playerImage = v.findViewById(R.id.playerImage);
            TextView name = v.findViewById(R.id.playerName);
            TextView value = v.findViewById(R.id.playerValue);
            CircleImageView playerCheckMark = v.findViewById(R.id.playerCheckmark);

            role.setTypeface(MyApplication.getTypeface("AkrobatExtraBold"));
            name.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            team.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            value.setTypeface(MyApplication.getTypeface("AkrobatBold"));

            try {
                String roleCode = player.getString("role");
                role.setText(roleCode);
                // The role code picks the badge background and the photo border colour; a code
                // outside these five leaves whatever the reused view last had.
                switch (roleCode) {
                    case "P":
                        role.setBackgroundResource(R.drawable.gk_small_background);
                        playerImage.setBorderColor(ContextCompat.getColor(LeagueFreePlayersActivity.this, R.color.goalkeeper));
                        break;
                    case "D":
                        role.setBackgroundResource(R.drawable.df_small_background);
                        playerImage.setBorderColor(ContextCompat.getColor(LeagueFreePlayersActivity.this, R.color.defender));
                        break;
                    case "C":
                        role.setBackgroundResource(R.drawable.md_small_background);
                        playerImage.setBorderColor(ContextCompat.getColor(LeagueFreePlayersActivity.this, R.color.midfielder));
                        break;
                    case "T":
                        role.setBackgroundResource(R.drawable.tr_small_background);
                        playerImage.setBorderColor(ContextCompat.getColor(LeagueFreePlayersActivity.this, R.color.playmaker));
                        break;
                    case "A":
                        role.setBackgroundResource(R.drawable.at_small_background);
                        playerImage.setBorderColor(ContextCompat.getColor(LeagueFreePlayersActivity.this, R.color.attacker));
                        break;
                }

                final String pName = player.getString("name");
                name.setText(pName);
                // Team label is the first three characters of the team name upper-cased, e.g.
                // "Milan" gives "MIL".
                team.setText(player.getString("team").substring(0, 3).toUpperCase());
                // Value is rounded to a whole number, e.g. 12.6 is shown as "13".
                value.setText(String.format("%.0f", player.getDouble("value")));
                MyApplication.loadTeamLogo(teamImage, player.getString("team"));
                MyApplication.loadPlayerImage(playerImage, pName, player.getString("team"), true);
                playerCheckMark.setVisibility(View.GONE);
            } catch (JSONException e) {
                // On a malformed player, the reused row's previous photo and text are cleared so
                // another player's data is not left showing.
                playerImage.setImageDrawable(null);
                teamImage.setImageDrawable(null);
                name.setText("");
                value.setText("");
                role.setText("");
            }
            return v;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_league_free_players);

        // With no league selected nothing on this screen can be loaded, so the activity closes at
        // once.
        league = MyApplication.currentLeague;
        if (league == null) {
            finish();
            return;
        }

        bottomSheet = findViewById(R.id.bottomsheet);
        // Must run after league is set, because it reads the league's "competitions" array.
        loadCompetitions();
        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), 2);

        // Initialize defaults
        selectedRoles = new HashSet<>(Arrays.asList("P", "D", "C", "T", "A"));
        // Defaults: all five roles, highest value first, and a value range of 1 to 70 inclusive.
        sortOrder = 1;
        minValue = 1;
        maxValue = 70;
        allPlayers = new ArrayList<>();
        filteredPlayers = new ArrayList<>();

        // The adapter is attached before loadFreePlayers runs, so the first applyFilters after the
        // response has a list to refresh.
        adapter = new PlayerAdapter(this, R.layout.quotazioni_cell, filteredPlayers);
        ListView lv = findViewById(R.id.playersList);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                try {
                    Intent intent = new Intent(LeagueFreePlayersActivity.this, NewStatsDetailActivity.class);
                    // The detail screen receives the player's name, taken from the filtered list
                    // at the tapped position, plus a tag naming this screen as the caller.
                    intent.putExtra("player", filteredPlayers.get(i).getString("name"));
                    intent.putExtra("activity", "league_free_players");
                    startActivity(intent);
                } catch (JSONException e) {
                    // Handle error silently
                }
            }
        });

        loadFreePlayers();

        try {
            ((MyApplication) getApplication()).maybeShowInterstitial(this);
        } catch (Exception ignored) {}
        AnalyticsHelper.noop();
        AnalyticsHelper.logEvent("LeagueFreePlayers");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.league_free_players, menu);
        try {
            // The competitions icon is wrapped and tinted white; any failure here only leaves the
            // icon untinted.
            Drawable drawable = DrawableCompat.wrap(menu.findItem(R.id.action_competitions).getIcon());
            DrawableCompat.setTint(drawable, ContextCompat.getColor(this, R.color.white));
            menu.findItem(R.id.action_competitions).setIcon(drawable);
        } catch (Exception ignored) {
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        try {
            MenuItem item = menu.findItem(R.id.action_competitions);
            // The competition menu item is shown only when loadCompetitions produced a list,
            // meaning the league has at least two competitions.
            if (competitions != null && !competitions.isEmpty()) {
                item.setVisible(true);
            } else {
                item.setVisible(false);
            }
        } catch (Exception ignored) {
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Wrapped because onCreate can finish before registering the receiver when no league
            // exists, and unregistering an unknown receiver throws.
            unregisterReceiver(downloadReceiver);
        } catch (Exception ignored) {}
    }

    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts can arrive after the activity is destroyed, so they are dropped to avoid
            // toasting from a dead screen.
            if (isDestroyed()) { return; }
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (LeagueFreePlayersActivity.this.downloadId == downloadId) {
                Cursor c = downloadManager.query(new DownloadManager.Query().setFilterById(LeagueFreePlayersActivity.this.downloadId));
                try {
                    // The cursor is queried by the single tracked id, so only its first row is
                    // examined; the finally block closes it whatever happens.
                    if (c.moveToFirst() && c.getCount() > 0) {
                        handleDownloadStatus(c);
                    }
                } finally {
                    c.close();
                }
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_filter) {
            showFilterDialog();
            return true;
        } else if (id == R.id.action_download) {
            checkPermissionAndDownload();
            return true;
        } else if (id == R.id.action_competitions) {
            showCompetitionPicker();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    /**
     * The picker passes the option value as a string id. Zero or less, e.g. "-1" for the all
     * entry, clears the filter; a positive id selects that competition. Either way the list is
     * reloaded from the server, because the competition is a server-side filter and not a local
     * one.
     */
    private void selectCompetition(String selectedItem) {
        try {
            long cid = Long.parseLong(selectedItem);
            if (cid <= 0) {
                competitionId = null;
            } else {
                competitionId = cid;
            }
            loadFreePlayers();

        } catch (Exception ignored) {
        }
    }

    /**
     * Each export button gets a listener bound to its format and sort key. The request also
     * carries the league id and the current competitionId, so the export matches the competition
     * on screen. The enqueue id is stored for downloadReceiver. If building or enqueuing throws,
     * the dialog stays open.
     */
    private View.OnClickListener makeDownloadClickListener(final String format, final String sort, final Dialog dialog) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    DownloadManager.Request request = ApiClient.buildFreePlayersExportRequest(league.getLong("id"), competitionId, format, sort);
                    downloadId = downloadManager.enqueue(request);
                    ToastUtils.info(LeagueFreePlayersActivity.this, "Download in corso...", Toast.LENGTH_LONG).show();
                    dialog.dismiss();
                } catch (Exception ignored) {
                    // Ignore
                }
            }
        };
    }

    private void showDownloadDialog() {
        final Dialog help = new Dialog(this);
        help.setContentView(R.layout.dialog_download_quotazioni);
        setupDownloadDialog(help);
        help.setCancelable(true);
        help.setCanceledOnTouchOutside(true);
        help.show();
    }

    /**
     * Wires the six export buttons: three sort keys (team, name, value), each offered in two
     * formats.
     */
    private void setupDownloadDialog(final Dialog help) {
        TextView teamLabel, nameLabel, priceLabel;
        Button excelNameButton, pdfNameButton, excelTeamButton, pdfTeamButton, excelPriceButton, pdfPriceButton;
        TextView titleTextView;

        teamLabel = help.findViewById(R.id.teamSort);
        nameLabel = help.findViewById(R.id.nameSort);
        priceLabel = help.findViewById(R.id.valueSort);
        titleTextView = help.findViewById(R.id.titleDialog);

        excelNameButton = help.findViewById(R.id.excelName);
        pdfNameButton = help.findViewById(R.id.pdfName);
        excelTeamButton = help.findViewById(R.id.excelTeam);
        pdfTeamButton = help.findViewById(R.id.pdfTeam);
        excelPriceButton = help.findViewById(R.id.excelValue);
        pdfPriceButton = help.findViewById(R.id.pdfValue);

        Typeface font = MyApplication.getTypeface("AkrobatRegular");
        Typeface bold = MyApplication.getTypeface("AkrobatBold");
        teamLabel.setTypeface(font);
        priceLabel.setTypeface(font);
        nameLabel.setTypeface(font);
        titleTextView.setTypeface(bold);
        excelNameButton.setTypeface(bold);
        pdfNameButton.setTypeface(bold);
        excelTeamButton.setTypeface(bold);
        pdfTeamButton.setTypeface(bold);
        excelPriceButton.setTypeface(bold);
        pdfPriceButton.setTypeface(bold);

        titleTextView.setText("Scarica Lista Svincolati");

        excelTeamButton.setOnClickListener(makeDownloadClickListener("excel", "team", help));
        pdfTeamButton.setOnClickListener(makeDownloadClickListener("pdf", "team", help));
        excelNameButton.setOnClickListener(makeDownloadClickListener("excel", "name", help));
        pdfNameButton.setOnClickListener(makeDownloadClickListener("pdf", "name", help));
        excelPriceButton.setOnClickListener(makeDownloadClickListener("excel", "value", help));
        pdfPriceButton.setOnClickListener(makeDownloadClickListener("pdf", "value", help));
    }

    private void loadCompetitions() {
        try {
            // Returns early, leaving competitions null and the picker hidden, when the league has
            // no "competitions" entry.
            if (league == null || league.length() == 0 || league.isNull("competitions")) {
                return;
            }
            JSONArray compArray = league.getJSONArray("competitions");
            // A single competition gives nothing to choose between, so no picker is built for
            // fewer than two.
            if (compArray == null || compArray.length() <= 1) {
                return;
            }
            List<JSONObject> list = new ArrayList<>();
            JSONObject comp = new JSONObject();
            comp.put("name", "Tutte le Competizioni");
            comp.put("id", -1);
            list.add(comp);
            for (int i = 0; i < compArray.length(); i++) {
                comp = compArray.getJSONObject(i);
                // Entries that are empty or lack a positive id are skipped, so none can clash with
                // the synthetic -1 entry.
                if (comp != null && comp.length() != 0 && comp.optLong("id", -1) > 0) {
                    list.add(comp);
                }
            }
            if (list.isEmpty()) {
                return;
            }
            // A fresh list is assigned only at the end, so an exception part-way leaves
            // competitions null, never half-filled.
            competitions = new ArrayList<>();
            competitions.addAll(list);
        } catch (Exception ignored) {
            // Ignore
        }
    }

    private void showCompetitionPicker() {
        try {
            if (competitions == null || competitions.isEmpty()) {
                return;
            }
            // Does nothing while a sheet is already open, so taps cannot stack pickers.
            if (bottomSheet != null && bottomSheet.isSheetShowing()) {
                return;
            }
            BottomSheetHelper helper = new BottomSheetHelper(bottomSheet);
            ArrayList<Option> options = new ArrayList<>();
            // A null competitionId maps to -1, so the synthetic "all competitions" option appears
            // selected.
            long selected = (competitionId != null) ? competitionId : -1;
            for (JSONObject comp : competitions) {
                long id = comp.optLong("id", -1);
                String name = comp.optString("name", "");
                boolean isSelected = (id == selected);
                options.add(new Option(name, String.valueOf(id), isSelected));
            }
            helper.showMultiSelectionReadOnly(this, "Seleziona competizione", options, new BottomSheetHelper.ItemCallback() {
                @Override
                public void onItemSelected(Option opt) {
                    try {
                        selectCompetition(opt.getValue());
                    } catch (Exception ignored) {
                        // Ignore
                    } finally {
                        // Closes the sheet in finally, so it goes away even if selecting the
                        // competition fails.
                        bottomSheet.dismissSheet();
                    }
                }
            });
        } catch (Exception ignored) {
            // Ignore
        }
    }

    /**
     * If the storage permission is missing it is requested with code 123 and the dialog is not
     * shown; onRequestPermissionsResult then opens it once permission is granted.
     */
    private void checkPermissionAndDownload() {
        String[] permissions = DimensionUtils.getMissingPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
        if (permissions.length > 0) {
            ActivityCompat.requestPermissions(this, permissions, 123);
            return;
        }
        showDownloadDialog();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The loading dialog is dismissed and dropped when the screen pauses; the response
        // handlers check for null before dismissing it again.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    private void loadFreePlayers() {
        // A new non-cancellable loading dialog is shown on every load, including reloads started
        // by the competition picker.
        loadingDialog = ProgressDialogs.show(this, "Svincolati", "Caricamento in corso...", true, false);

        try {
            ApiClient.getFreePlayers(league.getLong("id"), competitionId, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // A response arriving after the activity is destroyed is ignored, so no list
                    // or toast is touched.
                    if (isDestroyed()) { return; }
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    try {
                        // The "players" array fully replaces allPlayers, then applyFilters
                        // rebuilds the visible list with the current filters and sort.
                        JSONArray playersArray = response.getJSONArray("players");
                        allPlayers.clear();
                        for (int i = 0; i < playersArray.length(); i++) {
                            allPlayers.add(playersArray.getJSONObject(i));
                        }
                        applyFilters();

                        // An empty result in a league whose "hide_teams" option is "YES"
                        // (case-insensitive) gets an explanatory toast instead of only a blank
                        // list.
                        if (allPlayers.isEmpty() && league.getJSONObject("options").optString("hide_teams", "NO").equalsIgnoreCase("YES")) {
                            ToastUtils.info(LeagueFreePlayersActivity.this, "Modalita' Rose Invisibili attivata", Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        ToastUtils.error(LeagueFreePlayersActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // The text-body failure is sent to the JSON variant with a null body. The
                    // lookup of "error_message" then throws, and the generic message is shown.
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    try {
                        // Shows the server's own "error_message" when the body has one; anything
                        // else falls back to the generic message.
                        String errorMessage = errorResponse.getString("error_message");
                        ToastUtils.error(LeagueFreePlayersActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                    } catch (Exception ex) {
                        ToastUtils.error(LeagueFreePlayersActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                    }
                }
            });
        } catch (JSONException e) {
            // Reached when the league has no readable "id", in which case no request can be built.
            finish();
        }
    }

    /**
     * Rebuilds filteredPlayers in place from allPlayers, keeping players whose role is selected
     * and whose value lies within the inclusive range. For example, with range 1–70, values 1 and
     * 70 are kept and 0.5 is dropped. The result is then sorted by sortOrder and the list scrolls
     * back to the top.
     */
    private void applyFilters() {
        filteredPlayers.clear();

        for (JSONObject player : allPlayers) {
            try {
                String role = player.getString("role");
                Double value = player.getDouble("value");

                if (selectedRoles.contains(role) && value >= minValue && value <= maxValue) {
                    filteredPlayers.add(player);
                }
            } catch (JSONException ignored) {
            }
        }

        if (sortOrder == 0) {
            Collections.sort(filteredPlayers, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject o1, JSONObject o2) {
                    try {
                        return o1.getString("name").compareTo(o2.getString("name"));
                    } catch (JSONException e) {
                        return 0;
                    }
                }
            });
        } else if (sortOrder == 1) {
            // Negating the ascending comparison puts higher values first: comparing 30 with 12
            // gives 1, which becomes -1, so 30 sorts before 12.
            Collections.sort(filteredPlayers, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject o1, JSONObject o2) {
                    try {
                        return Double.valueOf(o1.getDouble("value")).compareTo(o2.getDouble("value")) * -1;
                    } catch (JSONException e) {
                        return 0;
                    }
                }
            });
        } else {
            // Any sortOrder other than 0 or 1 sorts by the full team name, ascending.
            Collections.sort(filteredPlayers, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject o1, JSONObject o2) {
                    try {
                        return o1.getString("team").compareTo(o2.getString("team"));
                    } catch (JSONException e) {
                        return 0;
                    }
                }
            });
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
            ListView lv = findViewById(R.id.playersList);
            lv.setSelection(0);
        }
    }

    /**
     * Only the successful and failed states produce a toast; other states reported by the cursor
     * are ignored.
     */
    private void handleDownloadStatus(Cursor c) {
        try {
            if (c.getColumnCount() > 0) {
                int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                if (columnIndex >= 0) {
                    int status = c.getInt(columnIndex);
                    switch (status) {
                        case DownloadManager.STATUS_SUCCESSFUL:
                            ToastUtils.success(this, "File scaricato correttamente! Vai nella cartella Downloads per trovare la lista svincolati!", Toast.LENGTH_LONG).show();
                            break;
                        case DownloadManager.STATUS_FAILED:
                            ToastUtils.error(this, "Errore durante il download del file", Toast.LENGTH_LONG).show();
                            break;
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 123 must match the request code used in checkPermissionAndDownload. Only the first
        // result is checked, because a single permission is requested.
        if (requestCode == 123) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showDownloadDialog();
            }
        }
    }

    /**
     * The dialog's controls write straight into the filter fields as they change; the list is
     * refiltered only when OK is pressed.
     */
    private void showFilterDialog() {
        final Dialog help = new Dialog(this);
        help.setContentView(R.layout.league_free_players_filter);

        TextView rolesLabel = help.findViewById(R.id.rolesLabel);
        rolesLabel.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
        TextView priceLabel = help.findViewById(R.id.valueLabel);
        priceLabel.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
        TextView orderLabel = help.findViewById(R.id.orderLabel);
        orderLabel.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));

        CheckBox pRole = help.findViewById(R.id.pRoleLabel);
        CheckBox dRole = help.findViewById(R.id.dRoleLabel);
        CheckBox cRole = help.findViewById(R.id.cRoleLabel);
        CheckBox tRole = help.findViewById(R.id.tRoleLabel);
        CheckBox aRole = help.findViewById(R.id.aRoleLabel);

        pRole.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
        dRole.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
        cRole.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
        tRole.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
        aRole.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));

        // Checkboxes start from the current selectedRoles, so reopening the dialog shows the
        // filters in force.
        pRole.setChecked(selectedRoles.contains("P"));
        dRole.setChecked(selectedRoles.contains("D"));
        cRole.setChecked(selectedRoles.contains("C"));
        tRole.setChecked(selectedRoles.contains("T"));
        aRole.setChecked(selectedRoles.contains("A"));

        CompoundButton.OnCheckedChangeListener checkChange = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    // The checkbox label text is used as the role code, so each label must be
                    // exactly the code that appears in player data (e.g. "P").
                    selectedRoles.add(compoundButton.getText().toString());
                } else {
                    selectedRoles.remove(compoundButton.getText().toString());
                }
            }
        };

        pRole.setOnCheckedChangeListener(checkChange);
        dRole.setOnCheckedChangeListener(checkChange);
        cRole.setOnCheckedChangeListener(checkChange);
        tRole.setOnCheckedChangeListener(checkChange);
        aRole.setOnCheckedChangeListener(checkChange);

        RangeSeekBar valueRangeSeekBar = help.findViewById(R.id.valueRange);
        valueRangeSeekBar.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
        valueRangeSeekBar.setIndicatorTextDecimalFormat("0");
        valueRangeSeekBar.setProgress(minValue, maxValue);
        valueRangeSeekBar.invalidate();
        valueRangeSeekBar.setOnRangeChangedListener(new RangeSeekBarListener() {
            @Override
            public void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser) {
                // Range values arrive as floats and are truncated, e.g. 12.8 becomes 12.
                minValue = (int) leftValue;
                maxValue = (int) rightValue;
            }

            @Override
            public void onStartTouch(RangeSeekBar view, boolean isLeft) {
            }

            @Override
            public void onStopTouch(RangeSeekBar view, boolean isLeft) {
            }
        });

        RadioButton nameRadioButton = help.findViewById(R.id.nameRadioButtom);
        RadioButton valueRadioButton = help.findViewById(R.id.valueRadioButtom);
        RadioButton teamRadioButton = help.findViewById(R.id.teamRadioButtom);
        nameRadioButton.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
        valueRadioButton.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
        teamRadioButton.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));

        RadioGroup orderGroup = help.findViewById(R.id.orderRadioGroup);
        if (sortOrder == 0) {
            orderGroup.check(R.id.nameRadioButtom);
        } else if (sortOrder == 1) {
            orderGroup.check(R.id.valueRadioButtom);
        } else {
            orderGroup.check(R.id.teamRadioButtom);
        }

        orderGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Any checked id other than the name or value button maps to team sort (2),
                // matching the else branch in applyFilters.
                if (i == R.id.nameRadioButtom) {
                    sortOrder = 0;
                } else if (i == R.id.valueRadioButtom) {
                    sortOrder = 1;
                } else {
                    sortOrder = 2;
                }
            }
        });

        Button ok = help.findViewById(R.id.okButton);
        ok.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed before refiltering; applyFilters then uses the field
                // values the controls have already set.
                help.dismiss();
                applyFilters();
            }
        });

        help.setCancelable(true);
        help.setCanceledOnTouchOutside(true);
        help.show();
    }

}
