/*
 * Shows the full player price list, which can be filtered by role tab and name search and sorted
 * by value, name or team, and can export that list as a spreadsheet or PDF download.
 * PlayerLoadTask fetches every player once into allPlayers and then calls applyFilters, which
 * starts a PlayerFilterTask that fills visiblePlayers for PlayerCellAdapter. When the "activity"
 * extra is "team", the list becomes a squad picker: tapping a player adds or removes an entry in
 * selectedPlayers, and the close action returns that map as the result. Otherwise, tapping a
 * player opens that player's stats screen. The export buttons enqueue a DownloadManager request
 * and keep its id, so that downloadReceiver can report the outcome of that download.
 */
package com.torverex.fantamaster;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.tabs.TabLayout;
import com.torverex.fantamaster.newstats.NewStatsDetailActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.ui.picker.PickerDialog;
import app.ui.picker.PickerItem;
import toast.ToastUtils;

/**
 * Screen state lives both in instance fields and in static fields. The static ones outlive this
 * instance, so an intent without the matching extras reuses the values left by the previous
 * launch.
 */
public class QuotazioniActivity extends MyBaseActivity {

    // Activity variables
    private static String sourceActivity;
    /**
     * Kept only when the launch mode is "team"; in every other mode onCreate resets publicLeague
     * and playmaker to "NO". Each one is compared case-insensitively against "NO" or "YES".
     */
    private static String publicLeague;
    private static String playmaker;
    /**
     * Keyed by player name, and each value is a copy of the player's row with its chosen role and
     * cost. A non-null map is what every other method treats as selection mode; a null map means
     * browse mode.
     */
    private static Map<String,ContentValues> selectedPlayers;

    // Downloads
    private DownloadManager downloadManager;
    /**
     * Only the most recently enqueued download is tracked, so completion broadcasts for earlier
     * exports are ignored by downloadReceiver.
     */
    private long downloadId;

    // Filtered members
    private List<ContentValues> allPlayers;
    /**
     * Backs the adapter directly, so it is only ever cleared and refilled in place and never
     * reassigned after onCreate. Click handlers index into it by list position.
     */
    private List<ContentValues> visiblePlayers;
    private PlayerCellAdapter adapter;
    /**
     * One of "value", "name" or "team", set by the order picker and read by PlayerFilterTask on
     * its background thread.
     */
    private String sortKey = "value";

    /**
     * Holds the progress dialog of the latest filter run. Each new run started by
     * applyFilters(true) replaces it, which is why PlayerFilterTask captures its own copy.
     */
    private Dialog loadingDialog;
    private AsyncTask filterTask;

    /**
     * The dialog offers six export buttons, wired up in setupDownloadDialog; picking one dismisses
     * it through the listener from createDownloadClickListener.
     */
    private void showDownloadDialog() {
        final Dialog downloadDialog = new Dialog(this);
        downloadDialog.setContentView(R.layout.dialog_download_quotazioni);
        setupDownloadDialog(downloadDialog);
        downloadDialog.setCancelable(true);
        downloadDialog.setCanceledOnTouchOutside(true);
        downloadDialog.show();
    }

    /**
     * The type ("excel" or "pdf") and the key ("name", "team" or "value") are passed unchanged to
     * ApiClient to build the request. The returned id overwrites downloadId, so only this latest
     * download gets a completion toast.
     */
    private View.OnClickListener createDownloadClickListener(final String type, final String key, final Dialog downloadDialog) {
        return new View.OnClickListener() {
            public void onClick(View v) {
                DownloadManager.Request request = ApiClient.buildQuotationsExportRequest(type, key);
                downloadId = downloadManager.enqueue(request);
                ToastUtils.info(QuotazioniActivity.this,"Download in corso...",Toast.LENGTH_LONG).show();
                downloadDialog.dismiss();
            }
        };
    }

    /**
     * Every filter change goes through here. At most one PlayerFilterTask runs at a time: the
     * previous one is cancelled and its dialog closed before a new one starts with the current
     * search text, tab index, tab label and dialog flag.
     */
    private void applyFilters(boolean showDialog) {
        if (filterTask != null) {
            // A finished task is left alone; only a pending or running one is cancelled.
            // cancel(true) also interrupts the background thread, and doInBackground checks
            // isCancelled between its steps.
            if (filterTask.getStatus() == AsyncTask.Status.RUNNING || filterTask.getStatus() == AsyncTask.Status.PENDING)
                filterTask.cancel(true);
            if ((loadingDialog != null) && loadingDialog.isShowing()) loadingDialog.dismiss();
            filterTask = null;
        }
        // Must come before the task is constructed on the last line, because PlayerFilterTask
        // copies loadingDialog into shownDialog at construction time.
        if (showDialog) loadingDialog = ProgressDialogs.show(this, "LISTONE","Caricamento in corso...", true, false);
        TabLayout tabs = findViewById(R.id.roleTabLayout);
        SearchView searchView = findViewById(R.id.searchView);
        // A null query becomes an empty string, which the filter task treats as "no name filter".
        String searchText = (searchView.getQuery() != null)?searchView.getQuery().toString():"";
        // Sent as a string because AsyncTask takes a single argument type; doInBackground parses
        // it back, and index 0 is the "Tutti" tab.
        String tabIndex = String.valueOf(tabs.getSelectedTabPosition());
        String roleFilter = "A";
        // A missing tab or tab label falls back to "A". For the "Tutti" tab the label is ignored
        // anyway, because the task checks the tab index first.
        if (tabs.getTabAt(tabs.getSelectedTabPosition()) == null || tabs.getTabAt(tabs.getSelectedTabPosition()).getText() == null)
            roleFilter = "A";
        else roleFilter = tabs.getTabAt(tabs.getSelectedTabPosition()).getText().toString();
        // The fourth argument, "YES" or "NO", tells the task whether a loading dialog was shown
        // here and must be dismissed when it finishes.
        filterTask = new PlayerFilterTask().execute(searchText,tabIndex,roleFilter,(showDialog?"YES":"NO"));
    }

    /**
     * Each of the three sort keys gets one Excel button and one PDF button, so the six listeners
     * cover every combination of format and order.
     */
    private void setupDownloadDialog(Dialog downloadDialog) {
        TextView teamLabel = downloadDialog.findViewById(R.id.teamSort);
        TextView nameLabel = downloadDialog.findViewById(R.id.nameSort);
        TextView ratingLabel = downloadDialog.findViewById(R.id.valueSort);
        TextView titleDialog = downloadDialog.findViewById(R.id.titleDialog);

        Button excelName = downloadDialog.findViewById(R.id.excelName);
        Button pdfName = downloadDialog.findViewById(R.id.pdfName);

        Button excelTeam = downloadDialog.findViewById(R.id.excelTeam);
        Button pdfTeam = downloadDialog.findViewById(R.id.pdfTeam);

        Button excelRating = downloadDialog.findViewById(R.id.excelValue);
        Button pdfRating = downloadDialog.findViewById(R.id.pdfValue);

        teamLabel.setTypeface(MyApplication.getTypeface("AkrobatRegular"));
        ratingLabel.setTypeface(MyApplication.getTypeface("AkrobatRegular"));
        nameLabel.setTypeface(MyApplication.getTypeface("AkrobatRegular"));
        titleDialog.setTypeface(MyApplication.getTypeface("AkrobatBold"));

        excelName.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        pdfName.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        excelTeam.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        pdfTeam.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        excelRating.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        pdfRating.setTypeface(MyApplication.getTypeface("AkrobatBold"));

        excelTeam.setOnClickListener(createDownloadClickListener("excel", "team", downloadDialog));
        pdfTeam.setOnClickListener(createDownloadClickListener("pdf", "team", downloadDialog));

        excelName.setOnClickListener(createDownloadClickListener("excel", "name", downloadDialog));
        pdfName.setOnClickListener(createDownloadClickListener("pdf", "name", downloadDialog));

        excelRating.setOnClickListener(createDownloadClickListener("excel", "value", downloadDialog));
        pdfRating.setOnClickListener(createDownloadClickListener("pdf", "value", downloadDialog));
    }

    /**
     * Runs once from onCreate. Filtering afterwards reuses allPlayers in memory and does not
     * reload.
     */
    private void loadPlayers() {
        new PlayerLoadTask().execute();
    }

    /**
     * Expects a cursor already moved to its first row. Paused and running statuses produce no
     * message, and any exception while reading the status column is ignored.
     */
    private void handleDownloadStatus(Cursor c) {
        try {
            if (c.getColumnCount() > 0) {
                // The status column holds one of the DownloadManager.STATUS_* constants. Pending
                // is not handled, so it also produces no message.
                switch (c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS))) {

                    case DownloadManager.STATUS_PAUSED:
                    case DownloadManager.STATUS_RUNNING:
                        break;

                    case DownloadManager.STATUS_SUCCESSFUL:
                        ToastUtils.success(this, "File scaricato correttamente! Vai nella cartella Downloads per trovare le quotazioni!", Toast.LENGTH_LONG).show();
                        break;

                    case DownloadManager.STATUS_FAILED:
                        ToastUtils.error(this, "Errore durante il download del file", Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception ex) {}
    }

    /**
     * Receives every completed download on the device. It reacts only when the broadcast id
     * matches downloadId, then queries that single download to read its final status.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver can fire after the screen is destroyed and before it is unregistered,
            // so no toast is shown then.
            if (isDestroyed()) return;
            long referenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            // A missing extra gives -1, which never equals a real enqueue id.
            if (downloadId == referenceId) {
                Cursor c = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
                // The cursor is closed whether or not a row was found.
                if (c.moveToFirst() && c.getCount() > 0) handleDownloadStatus(c);
                c.close();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Setup order matters: the list's click behaviour and selection state are fixed from the
        // intent before the adapter is attached and loading starts.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quotazioni);

        // Must be set before any export button can be pressed, because both the click listeners
        // and the receiver use it.
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

        ImageButton orderButton = findViewById(R.id.orderCriteriaButton);
        orderButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The picker item ids 0, 1 and 2 map to the sort keys in the switch below.
                PickerDialog pickerDialog = new PickerDialog(QuotazioniActivity.this, "ORDINA");
                pickerDialog.addItems(new PickerItem[]{
                        new PickerItem(0, "VALORE", null),
                        new PickerItem(1, "NOME", null),
                        new PickerItem(2, "SQUADRA", null)
                });
                pickerDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long selectedId) {
                        // An id outside 0 to 2 leaves sortKey unchanged but still starts a new
                        // filter run.
                        switch ((int) selectedId) {
                            case 0:
                                sortKey = "value";
                                break;
                            case 1:
                                sortKey = "name";
                                break;
                            case 2:
                                sortKey = "team";
                                break;
                        }
                        // Re-sorting runs the whole filter pass again with the loading dialog
                        // shown.
                        applyFilters(true);
                    }
                });
                pickerDialog.show();
            }
        });

        // Exported, because DOWNLOAD_COMPLETE is sent by the system download service, not by
        // this app.
        registerReceiver(downloadReceiver,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_EXPORTED);

        ImageButton exportButton = findViewById(R.id.exportButton);
        exportButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The export dialog opens right away only when the storage permission is already
                // granted. Otherwise request code 123 is used, and onRequestPermissionsResult
                // opens the dialog once the user grants it.
                String[] missing = DimensionUtils.getMissingPermissions(QuotazioniActivity.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
                if (missing.length > 0) { ActivityCompat.requestPermissions(QuotazioniActivity.this, missing, 123); return; }
                showDownloadDialog();
            }
        });

        SearchView searchView = findViewById(R.id.searchView);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Both submit and every keystroke refilter without a dialog. Rapid typing cancels
                // the previous run through applyFilters.
                applyFilters(false);
                return true;
            }
            @Override
            public boolean onQueryTextChange(String newText) {
                applyFilters(false);
                return true;
            }
        });

        // The tab labels are used as role letters by applyFilters, so "P", "D", "C", "T" and "A"
        // must match the role codes in the player data. "Tutti" sits at index 0, which the filter
        // treats as all roles.
        TabLayout tabLayout = (TabLayout) findViewById(R.id.roleTabLayout);
        tabLayout.addTab(tabLayout.newTab().setText("Tutti"));
        tabLayout.addTab(tabLayout.newTab().setText("P"));
        tabLayout.addTab(tabLayout.newTab().setText("D"));
        tabLayout.addTab(tabLayout.newTab().setText("C"));
        tabLayout.addTab(tabLayout.newTab().setText("T"));
        tabLayout.addTab(tabLayout.newTab().setText("A"));
        // Selecting the first tab before the listener is added means this initial selection does
        // not start a filter run. The first run comes from PlayerLoadTask.
        tabLayout.getTabAt(0).select();
        // Only a change of tab refilters; tapping the current tab again does nothing.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                applyFilters(true);
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}
            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });

        ListView listView = findViewById(R.id.playersList);
        // A missing extra keeps the static value from an earlier launch instead of clearing it.
        String incomingActivity = getIntent().getStringExtra("activity");
        if (incomingActivity != null) sourceActivity = incomingActivity;

        // Squad mode hides the export button and reads its two flags. Any other mode forces both
        // flags to "NO".
        if (sourceActivity != null && sourceActivity.equalsIgnoreCase("team")) {
            String incomingPublicLeague = getIntent().getStringExtra("public_league");
            if (incomingPublicLeague != null) publicLeague = incomingPublicLeague;
            String incomingPlaymaker = getIntent().getStringExtra("playmaker");
            if (incomingPlaymaker != null) playmaker = incomingPlaymaker;
            findViewById(R.id.exportButton).setVisibility(View.GONE);
        } else { publicLeague = "NO"; playmaker = "NO"; }

        // In squad mode a tap toggles a player. A selected player is removed at once. An
        // unselected one gets a role and cost chosen in a dialog for non-public leagues, or is
        // added directly with its listed value for public ones.
        if (sourceActivity != null && sourceActivity.equalsIgnoreCase("team")) {
            listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    // Position indexes visiblePlayers, the same list the adapter shows, so a click
                    // maps to the player drawn in that row.
                    final ContentValues playerData = visiblePlayers.get(position);
                    Button cancelButton, okButton;
                    final NumberPicker rolePicker, costPicker;
                    final CircleImageView checkmarkView = view.findViewById(R.id.playerCheckmark);
                    // Selection is keyed by name, so two players with the same name would share
                    // one entry.
                    if (selectedPlayers != null && selectedPlayers.containsKey(playerData.getAsString("name"))) {
                        selectedPlayers.remove(playerData.getAsString("name"));
                        view.setBackgroundResource(R.color.white);
                        checkmarkView.setImageDrawable(null);
                        checkmarkView.setBackgroundResource(R.drawable.empty_checkmark);
                        checkmarkView.setCircleBackgroundColorResource(android.R.color.white);
                        setTitle(String.format("Rosa (%d)", (selectedPlayers != null) ? selectedPlayers.size() : 0));
                    } else {
                        // A null or "NO" public-league flag means the user picks role and cost by
                        // hand.
                        if ((publicLeague == null) || publicLeague.equalsIgnoreCase("NO")) {
                            final Dialog roleCostDialog = new Dialog(QuotazioniActivity.this);
                            roleCostDialog.setTitle("Ruolo e Costo");
                            roleCostDialog.setContentView(R.layout.role_cost_picker);
                            cancelButton = roleCostDialog.findViewById(R.id.cancelButton);
                            okButton = roleCostDialog.findViewById(R.id.okButton);
                            rolePicker = roleCostDialog.findViewById(R.id.rolePicker);
                            // Each player can only be assigned a role next to their listed one.
                            // For example, a listed "D" may become "D" or "C", and a listed "P"
                            // can only stay "P".
                            String[] roles = new String[]{"P","D","C","A"};
                            // With playmakers enabled, the T role is also selectable
                            if ((playmaker != null) && playmaker.equalsIgnoreCase("YES")) {
                                // Picker values are indexes into roles, so the max value set here
                                // is always roles.length - 1. The OK handler reads finalRoles at
                                // that same index.
                                switch(playerData.getAsString("role")) {
                                    case "P":
                                        roles = new String[]{"P"};
                                        rolePicker.setMaxValue(0);
                                        rolePicker.setMinValue(0);
                                        rolePicker.setDisplayedValues(roles);
                                        rolePicker.setValue(0);
                                        break;
                                    case "D":
                                        roles = new String[]{"D","C"};
                                        rolePicker.setMaxValue(1);
                                        rolePicker.setMinValue(0);
                                        rolePicker.setDisplayedValues(roles);
                                        rolePicker.setValue(0);
                                        break;
                                    case "C":
                                        roles = new String[]{"D","C","T","A"};
                                        rolePicker.setMaxValue(3);
                                        rolePicker.setMinValue(0);
                                        rolePicker.setDisplayedValues(roles);
                                        // A midfielder flagged with playmaker 1 starts on "T"
                                        // (index 2 of D, C, T, A); any other midfielder starts on
                                        // "C" (index 1).
                                        if (playerData.getAsInteger("playmaker") == 1) rolePicker.setValue(2);
                                        else rolePicker.setValue(1);
                                        break;
                                    case "A":
                                        roles = new String[]{"C","T","A"};
                                        rolePicker.setMaxValue(2);
                                        rolePicker.setMinValue(0);
                                        rolePicker.setDisplayedValues(roles);
                                        // An attacker flagged with playmaker 1 starts on "T"
                                        // (index 1 of C, T, A); any other attacker starts on "A"
                                        // (index 2).
                                        if (playerData.getAsInteger("playmaker") == 1) rolePicker.setValue(1);
                                        else rolePicker.setValue(2);
                                        break;
                                }
                            } else {
                                // Without playmakers there is no "T" option, and each role starts
                                // on its listed letter. For example, "A" starts at index 1 of C,
                                // A.
                                switch(playerData.getAsString("role")) {
                                    case "P":
                                        roles = new String[]{"P"};
                                        rolePicker.setMaxValue(0);
                                        rolePicker.setMinValue(0);
                                        rolePicker.setDisplayedValues(roles);
                                        rolePicker.setValue(0);
                                        break;
                                    case "D":
                                        roles = new String[]{"D","C"};
                                        rolePicker.setMaxValue(1);
                                        rolePicker.setMinValue(0);
                                        rolePicker.setDisplayedValues(roles);
                                        rolePicker.setValue(0);
                                        break;
                                    case "C":
                                        roles = new String[]{"D","C","A"};
                                        rolePicker.setMaxValue(2);
                                        rolePicker.setMinValue(0);
                                        rolePicker.setDisplayedValues(roles);
                                        rolePicker.setValue(1);
                                        break;
                                    case "A":
                                        roles = new String[]{"C","A"};
                                        rolePicker.setMaxValue(1);
                                        rolePicker.setMinValue(0);
                                        rolePicker.setDisplayedValues(roles);
                                        rolePicker.setValue(1);
                                        break;
                                }
                            }
                            // Without wrapping, the wheel stops at the first and last role instead
                            // of cycling past them.
                            rolePicker.setWrapSelectorWheel(false);
                            costPicker = roleCostDialog.findViewById(R.id.costPicker);
                            costPicker.setMinValue(0);
                            costPicker.setMaxValue(1000);
                            // The cost starts at the listed value truncated to an int, so a value
                            // of 12.7 shows as 12.
                            costPicker.setValue(playerData.getAsFloat("value").intValue());
                            cancelButton.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) { roleCostDialog.dismiss(); }
                            });
                            // The lambda below needs a final copy, because roles is reassigned
                            // inside the switch.
                            final String[] finalRoles = roles;
                            okButton.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    // Copying the player row keeps allPlayers unchanged, so the
                                    // list still shows the listed value and role after a different
                                    // cost or role is picked.
                                    ContentValues data = new ContentValues(playerData);
                                    data.put("value",Float.valueOf(costPicker.getValue()));
                                    // The picker value is an index into the roles array chosen
                                    // above. For example, index 2 for a midfielder in playmaker
                                    // mode stores "T".
                                    data.put("role", finalRoles[rolePicker.getValue()]);
                                    selectedPlayers.put(playerData.getAsString("name"),data);
                                    view.setBackgroundResource(R.color.transparentgray);
                                    checkmarkView.setImageResource(R.drawable.ic_done_white_48dp);
                                    checkmarkView.setBackground(null);
                                    checkmarkView.setCircleBackgroundColorResource(R.color.colorPrimary);
                                    setTitle(String.format("Rosa (%d)", (selectedPlayers != null) ? selectedPlayers.size() : 0));
                                    roleCostDialog.dismiss();
                                }
                            });
                            roleCostDialog.show();
                        } else {
                            // For public leagues no dialog is shown. A copy of the row is stored
                            // with role "T" when both the playmaker mode and the player's
                            // playmaker flag are on, otherwise with the listed role.
                            ContentValues data = new ContentValues(playerData);
                            if ((playmaker != null) && playmaker.equalsIgnoreCase("YES")) {
                                // Uses the row's playmaker flag only, whatever the listed role is,
                                // so any flagged player is stored as "T" in this mode.
                                if (playerData.getAsInteger("playmaker") == 1)
                                    data.put("role","T");
                            }
                            // The listed value is truncated to an int before it is stored, so 12.7
                            // becomes 12.
                            data.put("value",Float.valueOf(playerData.getAsFloat("value")).intValue());
                            selectedPlayers.put(playerData.getAsString("name"), data);
                            view.setBackgroundResource(R.color.transparentgray);
                            checkmarkView.setImageResource(R.drawable.ic_done_white_48dp);
                            checkmarkView.setBackground(null);
                            checkmarkView.setCircleBackgroundColorResource(R.color.colorPrimary);
                            setTitle(String.format("Rosa (%d)", (selectedPlayers != null) ? selectedPlayers.size() : 0));
                        }
                    }
                }
            });
            // The caller's current squad is restored, so rows already in it show as selected as
            // soon as they are drawn.
            Map<String,ContentValues> incomingSelection = (Map<String,ContentValues>)getIntent().getSerializableExtra("selectedPlayers");
            if (incomingSelection != null) selectedPlayers = incomingSelection;
            setTitle(String.format("Rosa (%d)", (selectedPlayers != null) ? selectedPlayers.size() : 0));
        } else {
            // Clearing the static map switches the adapter and the options menu to browse mode,
            // even if an earlier squad launch left a map behind.
            selectedPlayers = null;
            listView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
            // In browse mode a tap opens the stats screen for that player, passing the player's
            // name and the "stats" origin.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (visiblePlayers != null) {
                        ContentValues playerData = visiblePlayers.get(position);
                        Intent intent = new Intent(QuotazioniActivity.this, NewStatsDetailActivity.class);
                        intent.putExtra("player", playerData.getAsString("name"));
                        intent.putExtra("activity","stats");
                        startActivity(intent);
                    }
                }
            });
            setTitle("Quotazioni");
        }

        // The adapter keeps a reference to visiblePlayers, so the filter task updates that same
        // list object and then notifies the adapter.
        allPlayers = new ArrayList<>();
        visiblePlayers = new ArrayList<>();
        adapter = new PlayerCellAdapter(QuotazioniActivity.this, R.layout.quotazioni_cell, visiblePlayers);
        listView.setAdapter(adapter);

        // Loading starts only after the adapter and the click handlers exist, because its
        // completion calls applyFilters.
        loadPlayers();

        AnalyticsHelper.noop();
        AnalyticsHelper.logEvent("Quotazioni");
    }

    /**
     * In selection mode the first menu item, the close action, shows the text "FATTO" instead of
     * its icon, because closing then also returns the squad.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.close, menu);
        if (selectedPlayers != null) {
            menu.getItem(0).setIcon(null);
            menu.getItem(0).setTitle("FATTO");
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering can throw if the receiver is no longer registered, and that exception is
        // ignored.
        try { unregisterReceiver(downloadReceiver); } catch (Exception e) {}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Closing in selection mode returns the map under "selectedPlayers" with RESULT_OK. In
        // browse mode the screen just finishes without setting a result.
        if (id == R.id.action_close) {
            if (selectedPlayers != null) {
                Intent returnIntent = new Intent();
                // The cast requires the map to be a HashMap at runtime, which holds for a map that
                // arrived as a serializable intent extra.
                returnIntent.putExtra("selectedPlayers", (HashMap)selectedPlayers);
                setResult(Activity.RESULT_OK, returnIntent);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 123 is the same code the export button uses. Only the first permission's result is
        // checked, because that request asks for a single permission.
        if (requestCode == 123) {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                showDownloadDialog();
            }
        }
    }

    /**
     * Loads every player on a background thread behind its own progress dialog, separate from the
     * activity's loadingDialog. It then hands the list to the filter path.
     */
    private class PlayerLoadTask extends AsyncTask<Void, Void, List<ContentValues>> {
        private Dialog loadingDialog;
        protected void onPreExecute() {
            loadingDialog = ProgressDialogs.show(QuotazioniActivity.this, "LISTONE","Caricamento in corso...", true, false);
        }
        protected List<ContentValues> doInBackground(Void... params) {
            List<ContentValues> allPlayersList = TeamRepository.getAllPlayers();
            if (allPlayersList != null) {
                List<ContentValues> filtered = new ArrayList<>();
                for (ContentValues p : allPlayersList) {
                    // Rows flagged transferred = 1 are dropped. Rows without the key are kept.
                    if (p.containsKey("transferred") && p.getAsInteger("transferred") == 1) continue;
                    filtered.add(p);
                }
                return filtered;
            }
            return null;
        }
        @Override
        protected void onPostExecute(List<ContentValues> players) {
            // A cancelled or destroyed screen neither touches the views nor finishes itself.
            if (isCancelled()) return;
            if (isDestroyed()) return;
            if (loadingDialog != null) loadingDialog.dismiss();
            // A null list means the repository returned nothing, and the screen closes after an
            // error toast.
            if (players == null) {
                ToastUtils.error(QuotazioniActivity.this,"Errore di connessione con il database",Toast.LENGTH_SHORT).show();
                QuotazioniActivity.this.finish();
            } else {
                // allPlayers is refilled in place rather than replaced, so the filter task always
                // reads the same list object.
                allPlayers.clear();
                allPlayers.addAll(players);
                applyFilters(true);
            }
        }
        @Override
        protected void onCancelled(List<ContentValues> players) {
            if (isDestroyed()) return;
            if (loadingDialog != null) loadingDialog.dismiss();
        }
    }

    /**
     * Sorts by value from highest to lowest, so values 30, 5 and 18 come out as 30, 18, 5.
     */
    private static final Comparator<ContentValues> byValue = Collections.reverseOrder(new Comparator<ContentValues>() {
        public int compare(ContentValues o1, ContentValues o2) {
            return o1.getAsFloat("value").compareTo(o2.getAsFloat("value"));
        }
    });

    /**
     * Plain String.compareTo is case-sensitive, so every uppercase-initial name sorts before any
     * lowercase-initial one.
     */
    private static final Comparator<ContentValues> byName = new Comparator<ContentValues>() {
        public int compare(ContentValues o1, ContentValues o2) {
            return o1.getAsString("name").compareTo(o2.getAsString("name"));
        }
    };

    /**
     * Teams are in ascending, case-sensitive order. Within one team, roles are in descending
     * letter order, which gives P, D, C, A, T; within one role, values go from highest to lowest.
     */
    private static final Comparator<ContentValues> byTeam = new Comparator<ContentValues>() {
        public int compare(ContentValues o1, ContentValues o2) {
            if (o1.getAsString("team").equalsIgnoreCase(o2.getAsString("team"))) {
                // Roles and teams are matched ignoring case here, but ordered with case-sensitive
                // compareTo.
                if (o1.getAsString("role").equalsIgnoreCase(o2.getAsString("role"))) {
                    return (o1.getAsFloat("value").compareTo(o2.getAsFloat("value")))*(-1);
                } else return (o1.getAsString("role").compareTo(o2.getAsString("role")))*(-1);
            } else {
                return o1.getAsString("team").compareTo(o2.getAsString("team"));
            }
        }
    };

    /**
     * Filters and sorts allPlayers off the main thread, then swaps the result into visiblePlayers
     * and scrolls back to the top. Its arguments are the search text, the tab index, the tab label
     * and the "YES"/"NO" dialog flag.
     */
    private class PlayerFilterTask extends AsyncTask<String, Void, List<ContentValues>> {

        /**
         * Set from the fourth argument on the background thread, and read in onPostExecute and
         * onCancelled to decide whether to close a dialog.
         */
        private boolean showLoading = false;

        // The dialog current when this task was created, so a later run's dialog is not touched.
        private final Dialog shownDialog = loadingDialog;

        @Override
        protected List<ContentValues> doInBackground(String... args) {
            // A null result leaves the visible list as it was.
            if (allPlayers == null) return null;
            String searchQuery, tabIndex, roleLetter;
            List<ContentValues> tmpPlayers = new ArrayList<>();
            // The query is trimmed and lowercased, and names are lowercased below, so the search
            // is a case-insensitive substring match. For example, "  ros " matches a player named
            // "Rossi".
            searchQuery = args[0] != null ? args[0].trim().toLowerCase() : "";
            tabIndex = args[1];
            roleLetter = args[2];
            // Tab index 0 is "Tutti", so "allRoles" is true when no role filter applies. That makes
            // roleLetter irrelevant for that tab.
            final boolean allRoles = Integer.parseInt(tabIndex) == 0;
            // Only "YES" shows that applyFilters opened a dialog for this run.
            showLoading = args[3].equalsIgnoreCase("YES");
            String playerRole, playerName;
            for (ContentValues player : allPlayers) {
                playerName = player.getAsString("name");
                playerRole = player.getAsString("role");
                // A player is skipped if any of three tests holds. On the "T" tab, its playmaker
                // flag is 0, whatever its role. On any other role tab, its role differs from the
                // tab letter. With a non-empty query, its name does not contain the query. On
                // "Tutti" with an empty query, every player is kept.
                if (
                        (!allRoles && (roleLetter.equalsIgnoreCase("T") && (player.getAsInteger("playmaker") == 0))) ||
                                (!allRoles && !roleLetter.equalsIgnoreCase("T") && !playerRole.equalsIgnoreCase(roleLetter)) ||
                                (!searchQuery.isEmpty() && !playerName.toLowerCase().contains(searchQuery))
                        ) {
                    // Skip
                } else { tmpPlayers.add(player); }
            }
            // Checked again after the loop and after sorting, so that a run cancelled by a newer
            // applyFilters call skips the remaining work and returns nothing.
            if (isCancelled()) return null;

            // sortKey is read here on the background thread, so a change made during a run affects
            // only the next run.
            switch (sortKey) {
                case "team":
                    Collections.sort(tmpPlayers, byTeam);
                    break;
                case "value":
                    Collections.sort(tmpPlayers, byValue);
                    break;
                case "name":
                // Any unknown key falls back to name order.
                default:
                    Collections.sort(tmpPlayers, byName);
            }

            if (isCancelled()) return null;
            return tmpPlayers;
        }

        @Override
        protected void onPostExecute(List<ContentValues> players) {
            if (isCancelled()) return;
            if (isDestroyed()) return;
            // Closes the dialog currently held by the activity, and only when this run was started
            // with its dialog flag set.
            if (showLoading && (loadingDialog != null) && loadingDialog.isShowing()) loadingDialog.dismiss();
            // A null result, whether cancelled or with no player list, leaves the current list and
            // scroll position unchanged.
            if (players == null) return;
            visiblePlayers.clear();
            visiblePlayers.addAll(players);
            if (adapter != null) {
                // After the list refreshes, the ListView scrolls back to the first row, so a new
                // filter never opens midway down a shorter list.
                adapter.notifyDataSetChanged();
                ((ListView) findViewById(R.id.playersList)).setSelection(0);
            }
        }

        /**
         * A cancelled run closes only the dialog captured when it was created, leaving the dialog
         * of the newer run that replaced it open.
         */
        @Override
        protected void onCancelled(List<ContentValues> players) {
            if (isDestroyed()) return;
            if (showLoading && (shownDialog != null) && shownDialog.isShowing()) shownDialog.dismiss();
        }
    }

    /**
     * Draws each player row from visiblePlayers. Selection state comes from selectedPlayers at
     * draw time, so the checkmarks stay correct when rows are recycled or the list is refiltered.
     */
    private class PlayerCellAdapter extends ArrayAdapter<ContentValues> {

        public PlayerCellAdapter(Context context, int resource, List<ContentValues> objects) {
            super(context, resource, objects);
        }

        /**
         * Return a cell view with its information set correctly
         *
         * @param position    The position of the entry inside the visible players list
         * @param convertView The view to reuse, if any
         * @param parent      The ListView
         * @return The cell view
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, so every branch below must set each visual property it
            // changes, or old state from another player would show through.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.quotazioni_cell, parent, false);
            }
            // Reads visiblePlayers directly, the same list the adapter was built with.
            final ContentValues playerData = visiblePlayers.get(position);
            TextView roleLabel = convertView.findViewById(R.id.playerRole);
            ImageView teamIcon = convertView.findViewById(R.id.teamImage);
            TextView teamLabel = convertView.findViewById(R.id.teamLabel);
            CircleImageView playerImage = convertView.findViewById(R.id.playerImage);
            TextView playerName = convertView.findViewById(R.id.playerName);
            TextView playerValue = convertView.findViewById(R.id.playerValue);
            final CircleImageView checkmarkView = convertView.findViewById(R.id.playerCheckmark);

            // Setting cell fonts
            roleLabel.setTypeface(MyApplication.getTypeface("AkrobatExtraBold"));
            playerName.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            teamLabel.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            playerValue.setTypeface(MyApplication.getTypeface("AkrobatBold"));

            final String role = playerData.getAsString("role");
            roleLabel.setText(role);
            // Only P, D, C and A get a colour here; for any other role the label background and
            // border keep whatever was set before.
            switch (role) {
                case "P":
                    roleLabel.setBackgroundResource(R.drawable.gk_small_background);
                    playerImage.setBorderColor(ContextCompat.getColor(QuotazioniActivity.this, R.color.goalkeeper));
                    break;
                case "D":
                    roleLabel.setBackgroundResource(R.drawable.df_small_background);
                    playerImage.setBorderColor(ContextCompat.getColor(QuotazioniActivity.this, R.color.defender));
                    break;
                case "C":
                    roleLabel.setBackgroundResource(R.drawable.md_small_background);
                    playerImage.setBorderColor(ContextCompat.getColor(QuotazioniActivity.this, R.color.midfielder));
                    break;
                case "A":
                    roleLabel.setBackgroundResource(R.drawable.at_small_background);
                    playerImage.setBorderColor(ContextCompat.getColor(QuotazioniActivity.this, R.color.attacker));
                    break;
            }

            final String playerNameString = playerData.getAsString("name");
            playerName.setText(playerNameString);
            // The value shows as its truncated integer, so 12.7 shows as 12.
            playerValue.setText(Integer.toString(playerData.getAsFloat("value").intValue()));
            // Team names need at least three characters; a team named "abcde" shows as "ABC".
            teamLabel.setText(playerData.getAsString("team").substring(0, 3).toUpperCase());
            MyApplication.loadTeamLogo(teamIcon, playerData.getAsString("team"));

            MyApplication.loadPlayerImage(playerImage, playerNameString, playerData.getAsString("team"), true);

            // Checkmark icon and background settings
            if (selectedPlayers != null) {
                // In selection mode both branches reset the background, icon and circle colour, so
                // a recycled row never keeps another player's checked state.
                checkmarkView.setVisibility(View.VISIBLE);
                if (selectedPlayers.containsKey(playerNameString)) {
                    convertView.setBackgroundResource(R.color.transparentgray);
                    checkmarkView.setImageResource(R.drawable.ic_done_white_48dp);
                    checkmarkView.setBackground(null);
                    checkmarkView.setCircleBackgroundColorResource(R.color.colorPrimary);
                } else {
                    convertView.setBackgroundResource(R.color.white);
                    checkmarkView.setImageDrawable(null);
                    checkmarkView.setBackgroundResource(R.drawable.empty_checkmark);
                    checkmarkView.setCircleBackgroundColorResource(android.R.color.white);
                }
            } else {
                // In browse mode the checkmark is hidden and the row always has a white
                // background.
                checkmarkView.setVisibility(View.GONE);
                convertView.setBackgroundResource(R.color.white);
            }

            return convertView;
        }
    }
}
