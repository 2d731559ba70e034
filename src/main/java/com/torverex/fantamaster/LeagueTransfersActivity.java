/*
 * Shows a fantasy league's transfer market in the mode named by the intent's "type" extra. That is
 * open auctions ("ASTA"), which the server returns as an object keyed by player name, or, for any
 * other type, sealed bids returned as a flat array. reloadTransfers fetches the data into fields,
 * and refreshTransfers or refreshBids rebuild the list that AuctionAdapter or BidsAdapter draws
 * below a budget summary header, filtered by two tab rows. Offers run through openPlayerPicker,
 * showPlayerPicker, showOfferDialog and submitOffer, releases through openReleasePicker,
 * showPlayerPicker, showReleaseDialog and releasePlayer, and each successful write reloads.
 */
package com.torverex.fantamaster;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.daimajia.swipe.SwipeLayout;
import com.flipboard.bottomsheet.BottomSheetLayout;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieEntry;
import com.google.android.material.tabs.TabLayout;
import com.jaygoo.widget.RangeSeekBar;
import com.torverex.fantamaster.newstats.NewStatsDetailActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import cz.msebera.android.httpclient.Header;
import com.loopj.android.http.JsonHttpResponseHandler;
import app.ui.picker.PickerDialog;
import app.ui.picker.PickerItem;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import app.widget.RangeSeekBarListener;
import ui.sheet.BottomSheetHelper;
import toast.ToastUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeagueTransfersActivity extends MyBaseActivity
{
    /**
     * Static, so it outlives this instance; onCreate refreshes it from MyApplication.currentLeague
     * and finishes when that is null. It supplies the league id, the "teams" array and the
     * "options" object read throughout the screen.
     */
    private static JSONObject leagueData;
    /**
     * Static as well: onCreate overwrites it only when the intent carries a "type" extra, so an
     * intent without one reuses the type left by an earlier instance. "ASTA" selects the auction
     * paths and any other value the sealed-bid list.
     */
    private static String transferType;
    /**
     * League teams keyed by their "id", filled once in onCreate; both adapters look up the team of
     * the latest or winning bid here and show "-" when the id is absent.
     */
    private Map<Long, JSONObject> teamsById;
    /**
     * The first team whose "team_user_email" equals the session e-mail, ignoring case. It stays
     * null when no team matches, yet the "mine" filters, the per-row status logic and the offer,
     * release and team-player requests all read its "id".
     */
    private JSONObject myTeam;
    /**
     * Player keys from the auction response's "bydate" array, in server order; refreshTransfers
     * uses each key's position in this list as its date sort rank.
     */
    private List<String> biddingDates;
    /**
     * The auction response's "transfers" object: one entry per player key, each holding an overall
     * "status" and a "transfers" array of that player's bids.
     */
    private JSONObject transfersByPlayer;
    /**
     * Player keys currently shown by AuctionAdapter; refreshTransfers clears and refills it in
     * place so the adapter keeps reading the same list instance.
     */
    private List<String> playerNames;
    /**
     * Every sealed-bid request from the last getBids response, before the mine/all and status
     * filters.
     */
    private List<JSONObject> bids;
    /**
     * Sealed-bid requests shown by BidsAdapter. refreshBids refills it, but
     * filterTransfersByStatus may replace it with a new filtered list; BidsAdapter reads this
     * field directly in getCount and getView, so the replacement still reaches the screen.
     */
    private List<JSONObject> visibleBids;
    /**
     * Either AuctionAdapter or BidsAdapter, picked once in onCreate from transferType; typed as a
     * raw ArrayAdapter so both refresh methods can call notifyDataSetChanged on it.
     */
    private ArrayAdapter adapter;
    /**
     * The response's "status" object, holding "budget" plus per-role "squad" and "bids" counts;
     * null until a response carries it, in which case bindSummary shows dashes.
     */
    private JSONObject marketStatus;

    /**
     * Player name to stored value, looked up from TeamRepository for each picker; release rows
     * read it when the league's free_value option is "QUOTAZIONE".
     */
    private Map<String, Integer> freeValues;
    /**
     * Players handed to the last showPlayerPicker call; the source list for applyPlayerFilters and
     * for the slider maximum in showFilterDialog.
     */
    private List<JSONObject> allPlayers;
    /**
     * Filtered and sorted view of allPlayers, shared by the picker adapter and its click listener,
     * so a tapped position maps to the player object that row displays.
     */
    private List<JSONObject> filteredPlayers;
    private ArrayAdapter<JSONObject> playersAdapter;
    /**
     * Item at index 2 of the transfers menu, swapped for a loading view while reloadTransfers
     * runs; null until the options menu has been created.
     */
    private MenuItem refreshMenuItem;
    /**
     * Static name of the player chosen in showOfferDialog; submitOffer sends it and returns
     * without a request while it is null.
     */
    private static String selectedPlayerName;
    /**
     * Role codes the picker keeps; onCreate fills it with all five and the filter dialog's
     * checkboxes add or remove codes.
     */
    private Set<String> selectedRoles;
    /**
     * Picker sort key: 0 by name, 1 by value descending (the default set in onCreate), any other
     * value by club.
     */
    private int sortOrder;
    /**
     * Inclusive value bounds applied by the picker, defaulting to 1 and 100; showFilterDialog may
     * lower maxValue to the highest player value.
     */
    private int minValue;
    private int maxValue;
    private SearchView searchView;

    /**
     * Set from the sort dialog: true orders auctions by their bydate rank and leaves sealed bids
     * in server order, false sorts both by player name.
     */
    private boolean sortByDate = true;


    /**
     * The order of steps matters: filter defaults come first, leagueData and transferType are
     * checked before anything reads them, teamsById and myTeam are built before rows can bind, and
     * both tab rows exist before reloadTransfers, whose callbacks read the selected tab positions.
     */
    @Override
    protected void onCreate(Bundle b)
    {
        super.onCreate(b);
        setContentView(R.layout.activity_league_transfers);

        selectedRoles = new HashSet<>(Arrays.asList("P", "D", "C", "T", "A"));
        sortOrder = 1;
        minValue = 1;
        maxValue = 100;

        // Ottiene i dati della lega corrente
        leagueData = MyApplication.currentLeague;
        // Without a current league nothing on this screen can work, so it closes before any view
        // is built; the return keeps the rest of onCreate from running after finish().
        if (leagueData == null) {
            finish();
            return;
        }

        // Ottiene il tipo di mercato in corso
        String type = getIntent().getStringExtra("type");
        if (type != null) {
            transferType = type;
        }
        // Reached only when neither this intent nor an earlier instance supplied a type.
        if (transferType == null) {
            finish();
            return;
        }

        // Title, button label and adapter choice all use the same case-insensitive "ASTA" test, so
        // every other type string gets the sealed-bid wording.
        if (transferType.equalsIgnoreCase("ASTA")) {
            setTitle("Aste");
        }
        else {
            setTitle("Buste");
        }

        teamsById = new HashMap<>();
        // Reset before the scan because the loop assigns myTeam only while it is still null.
        myTeam = null;
        // A malformed entry in "teams" throws and ends the loop there; teams read before it stay
        // in teamsById and myTeam may remain null.
        try {
            // Ottiene i dati delle squadre nella lega
            JSONArray teamsArray = leagueData.getJSONArray("teams");
            for (int i = 0; i < teamsArray.length(); i++) {
                JSONObject team = teamsArray.getJSONObject(i);
                teamsById.put(team.getLong("id"), team);
                // The null test keeps the first matching team if several share the e-mail;
                // optString with an empty default keeps a team without the field from throwing.
                if (myTeam == null && team.optString("team_user_email", "").equalsIgnoreCase(SessionManager.getInstance().getEmail())) {
                    myTeam = team;
                }
            }
        } catch (JSONException e) {
            Log.e("LeagueTransfers", "Error: " + e.getMessage());
        }

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        // Position 0 ("MIE") shows only entries holding a bid from myTeam and position 1 shows
        // all; both refresh methods read the selected position on each run instead of keeping a
        // flag.
        TabLayout.Tab myBidsTab = tabLayout.newTab().setText("MIE");
        TabLayout.Tab allBidsTab = tabLayout.newTab().setText("TUTTE");
        tabLayout.addTab(myBidsTab);
        tabLayout.addTab(allBidsTab);
        // Seleziona la prima tab
        tabLayout.getTabAt(0).select();

        // The listener is attached after the first tab is already selected, so that selection
        // triggers no refresh; the lists are first filled by reloadTransfers at the end of
        // onCreate.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
        {
            @Override
            public void onTabSelected(TabLayout.Tab tab)
            {
                // Aggiorna l'elenco delle offerte mostrato nella tab selezionata
                if (transferType.equalsIgnoreCase("ASTA")){
                    refreshTransfers();
                } else {
                    refreshBids();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}

            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });

        // Status tabs map by position: 0 open, 1 concluded, 2 failed, 3 all. The status letters
        // behind each position differ by mode and live in matchesTransferTab for auctions and
        // filterTransfersByStatus for sealed bids.
        TabLayout statusTabLayout = (TabLayout) findViewById(R.id.tabLayoutStatus);
        TabLayout.Tab tabOpen = statusTabLayout.newTab().setText("IN CORSO");
        TabLayout.Tab tabClosed = statusTabLayout.newTab().setText("CONCLUSE");
        TabLayout.Tab tabFailed = statusTabLayout.newTab().setText("FALLITE");
        TabLayout.Tab tabAll = statusTabLayout.newTab().setText("TUTTE");
        statusTabLayout.addTab(tabOpen);
        statusTabLayout.addTab(tabClosed);
        statusTabLayout.addTab(tabFailed);
        statusTabLayout.addTab(tabAll);

        // Seleziona la prima tab
        statusTabLayout.getTabAt(0).select();

        // Like the first row, it only re-filters data already loaded; no request is sent on a tab
        // change.
        statusTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
        {
            @Override
            public void onTabSelected(TabLayout.Tab tab)
            {
                if (transferType.equalsIgnoreCase("ASTA")){
                    refreshTransfers();
                } else {
                    refreshBids();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}

            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });

        // Crea l'elenco delle aste/buste in corso
        ListView bidsList = (ListView) findViewById(R.id.transfersList);
        biddingDates = new ArrayList<>();
        playerNames = new ArrayList<>();

        bids = new ArrayList<>();
        visibleBids = new ArrayList<>();

        // AuctionAdapter is bound to playerNames and BidsAdapter to visibleBids; both lists are
        // created just above because each adapter's getCount reads its list before any data
        // arrives.
        if (transferType.equalsIgnoreCase("ASTA")) {
            adapter = new LeagueTransfersActivity.AuctionAdapter(LeagueTransfersActivity.this, R.layout.league_transfer_cell, playerNames);
        }
        else {
            adapter = new LeagueTransfersActivity.BidsAdapter(LeagueTransfersActivity.this, R.layout.league_bids_cell, visibleBids);
        }
        bidsList.setAdapter(adapter);

        Button newTransfer = (Button) findViewById(R.id.newTransfer);
        newTransfer.setText(transferType.equalsIgnoreCase("ASTA") ? "Nuova Asta" : "Nuova Busta");
        newTransfer.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        newTransfer.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try {

	                // An offer is refused when market_mode is "LIBERO"; otherwise is_market_open
	                // must be present and not "NO", so a league without that key counts as closed.
	                // A missing options object lands in the catch and is only logged.
	                JSONObject options = leagueData.getJSONObject("options");
	                if (options.has("market_mode") && options.getString("market_mode").equalsIgnoreCase("LIBERO")) {
		                ToastUtils.warning(LeagueTransfersActivity.this, "Il mercato LIBERO non prevede offerte", Toast.LENGTH_LONG).show();
	                }
	                else if (options.has("is_market_open") && !options.getString("is_market_open").equalsIgnoreCase("NO")) {
			            openPlayerPicker();
	                }
	                else {
		                ToastUtils.warning(LeagueTransfersActivity.this, "Il mercato e' attualmente chiuso", Toast.LENGTH_LONG).show();
	                }
                } catch (JSONException e){
	                Log.e("LeagueTransfers", "Error: " + e.getMessage());
                }
            }
        });

        Button deletePlayer = (Button) findViewById(R.id.deletePlayer);
        deletePlayer.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        deletePlayer.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try {

                    // Same market gate as the offer button, leading to the release picker; here a
                    // JSON error is swallowed without even a log line.
                    JSONObject options = leagueData.getJSONObject("options");
                    if (options.has("market_mode") && options.getString("market_mode").equalsIgnoreCase("LIBERO")) {
                        ToastUtils.warning(LeagueTransfersActivity.this, "Il mercato libero non prevede lo svincolo", Toast.LENGTH_LONG).show();
                    }
                    else if (options.has("is_market_open") && !options.getString("is_market_open").equalsIgnoreCase("NO")) {
                        openReleasePicker();
                    }
                    else {
                        ToastUtils.warning(LeagueTransfersActivity.this, "Il mercato e' attualmente chiuso", Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e){ }
            }
        });

        // Recupera i dati delle offerte
        reloadTransfers();

        // Any failure while showing the interstitial is ignored so it cannot abort onCreate.
        try {
            MyApplication theApp = (MyApplication) getApplication();
            theApp.maybeShowInterstitial(this);
        } catch (Exception e) { }

        AnalyticsHelper.noop();
        AnalyticsHelper.logEvent("LeagueTransfers");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.transfers, menu);
        // The refresh item is found by position, so reordering R.menu.transfers changes which item
        // turns into the loading view.
        refreshMenuItem = menu.getItem(2);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == android.R.id.home)
        {
            finish();
            return true;
        }

        else if (id == R.id.action_sort)
        {
            // The click listener compares its id argument with 0, the id given to DATA: id 0
            // selects date order and any other id name order. The list is then re-sorted from
            // loaded data without a request.
            PickerDialog sortDialog = new PickerDialog(LeagueTransfersActivity.this, "ORDINA");
            PickerItem[] pickerItems = {new PickerItem(0, "DATA", null), new PickerItem(1, "NOME", null)};
            sortDialog.addItems(pickerItems);
            sortDialog.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    if (id == 0) {
                        sortByDate = true;
                    }
                    else {
                        sortByDate = false;
                    }

                    if (transferType.equalsIgnoreCase("ASTA")){
                        refreshTransfers();
                    } else {
                        refreshBids();
                    }
                }
            });
            sortDialog.show();
            return true;
        }

        else if (id == R.id.action_budget)
        {
            Intent budgetsIntent = new Intent(LeagueTransfersActivity.this, LeagueBudgetsActivity.class);
            startActivity(budgetsIntent);
            return true;
        }

        else if (id == R.id.action_update)
        {
            // Unlike sort and tab changes, which only rebuild the list, this refetches everything
            // from the server.
            reloadTransfers();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /********************************************************************************************
     * Carica aste/buste della lega
     ********************************************************************************************/
    private void reloadTransfers()
    {
        // The refresh item turns into a spinner and is disabled so a second reload cannot start
        // from the menu; both the success and failure handlers restore it. On the call from
        // onCreate it is still null, since the options menu is created after onCreate.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.loading_button);
            refreshMenuItem.setEnabled(false);
        }

        try {
            // Chiede al server i dati delle aste/buste in corso nella lega
            final Dialog progress = ProgressDialogs.show(LeagueTransfersActivity.this, "MERCATO", "Caricamento in corso...", true, false);

            // Both branches show the same progress dialog and share the handler pattern: bail out
            // if destroyed, dismiss the dialog, store the data, rebuild the list, restore the
            // refresh item.
            if (transferType.equalsIgnoreCase("ASTA")) {
                ApiClient.getLeagueTransfers(leagueData.getLong("id"), new JsonHttpResponseHandler()
                {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject data)
                    {
                        // Responses can arrive after the activity has been destroyed; returning
                        // first keeps the handler from dismissing dialogs or touching views of a
                        // dead screen.
                        if (isDestroyed()) return;

                        progress.dismiss();

                        try {
                            // optJSONObject leaves marketStatus null when "status" is missing,
                            // while a missing "transfers" or "bydate" throws and skips
                            // refreshTransfers, so the list is not rebuilt from this response.
                            marketStatus = data.optJSONObject("status");
                            transfersByPlayer = data.getJSONObject("transfers");
                            // Cleared and refilled in place, so the comparator in refreshTransfers
                            // reads the new order through the same list.
                            biddingDates.clear();
                            JSONArray bidding = data.getJSONArray("bydate");
                            for (int x = 0; x < bidding.length(); x++) {
                                biddingDates.add(bidding.getString(x));
                            }
                            refreshTransfers();
                        } catch (JSONException e) {
	                        Log.e("LeagueTransfers", "Error: " + e.getMessage());
                        }

                        if (refreshMenuItem != null) {
                            refreshMenuItem.setActionView(null);
                            refreshMenuItem.setEnabled(true);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
                    {
                        // Plain-text failures are routed to the JSON overload below with a null
                        // body, so both failure kinds share one path.
                        onFailure(statusCode, headers, throwable, (JSONObject) null);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject data)
                    {
                        if (isDestroyed()) return;

                        progress.dismiss();
                        try {
                            // Shows the server's error_message when the body has one; a null body
                            // makes getString throw, and that or a missing key falls back to the
                            // generic message.
                            ToastUtils.error(LeagueTransfersActivity.this, data.getString("error_message"), Toast.LENGTH_LONG).show();
                        } catch (Exception e2) {
                            ToastUtils.error(LeagueTransfersActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                        }

                        if (refreshMenuItem != null) {
                            refreshMenuItem.setActionView(null);
                            refreshMenuItem.setEnabled(true);
                        }
                    }
                });
            }
            else {
                ApiClient.getBids(leagueData.getLong("id"), new JsonHttpResponseHandler()
                {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject data)
                    {
                        if (isDestroyed()) return;

                        progress.dismiss();

                        try {
                            marketStatus = data.optJSONObject("status");
                            // The list is replaced wholesale on each response; if "bids" is
                            // missing, bids is left empty and refreshBids is not called, so the
                            // screen keeps the previous visibleBids.
                            bids.clear();
                            JSONArray bidArray = data.getJSONArray("bids");
                            for (int x = 0; x < bidArray.length(); x++) {
                                bids.add(bidArray.getJSONObject(x));
                            }

                            refreshBids();
                        } catch (JSONException e) {
	                        Log.e("LeagueTransfers", "Error: " + e.getMessage());
                        }

                        if (refreshMenuItem != null) {
                            refreshMenuItem.setActionView(null);
                            refreshMenuItem.setEnabled(true);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
                    {
                        // Same routing as the auction branch: a non-JSON failure reaches the
                        // handler below with a null body and ends in the generic toast.
                        onFailure(statusCode, headers, throwable, (JSONObject) null);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject data)
                    {
                        if (isDestroyed()) return;

                        progress.dismiss();

                        try {
                            ToastUtils.error(LeagueTransfersActivity.this, data.getString("error_message"), Toast.LENGTH_LONG).show();
                        } catch (Exception e2) {
                            ToastUtils.error(LeagueTransfersActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                        }

                        if (refreshMenuItem != null) {
                            refreshMenuItem.setActionView(null);
                            refreshMenuItem.setEnabled(true);
                        }
                    }
                });
            }
        } catch (JSONException e) {
	        Log.e("LeagueTransfers", "Error: " + e.getMessage());
        }
    }

    /********************************************************************************************
     * Invia un'offerta al server
     ********************************************************************************************/
    private void submitOffer(int bidQuote)
    {
        // Returns without a request when no player has been chosen. Only "BUSTA CHIUSA" and "ASTA"
        // send anything; any other transferType passes both tests and does nothing.
        if (selectedPlayerName == null) return;

        if (transferType.equalsIgnoreCase("BUSTA CHIUSA")) {
            final Dialog progress = ProgressDialogs.show(LeagueTransfersActivity.this, "MERCATO", "Salvataggio in corso...", true, false);
            // The sealed-bid request carries the league id along with the player name, myTeam's id
            // and the amount; getLong on a null myTeam would throw outside this catch.
            try {
                // Invia l'offerta al server
                ApiClient.bidPlayer(leagueData.getLong("id"), selectedPlayerName, myTeam.getLong("id"), bidQuote, new JsonHttpResponseHandler()
                {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject data)
                    {
                        if (isDestroyed()) return;

                        progress.dismiss();
                        // After a successful write the whole market is reloaded, so the new offer
                        // and the updated summary counts appear.
                        ToastUtils.success(LeagueTransfersActivity.this, "Busta inviata con successo", Toast.LENGTH_LONG).show();
                        reloadTransfers();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
                    {
                        onFailure(statusCode, headers, throwable, (JSONObject) null);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject data)
                    {
                        if (isDestroyed()) return;

                        progress.dismiss();
                        try {
                            ToastUtils.error(LeagueTransfersActivity.this, data.getString("error_message"), Toast.LENGTH_LONG).show();
                        } catch (Exception e2) {
                            ToastUtils.error(LeagueTransfersActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                        }

                    }
                });
            } catch (JSONException e) {
	            Log.e("LeagueTransfers", "Error: " + e.getMessage());
            }
        }
        else if (transferType.equalsIgnoreCase("ASTA")) {
            final Dialog progress = ProgressDialogs.show(LeagueTransfersActivity.this, "MERCATO", "Salvataggio in corso...", true, false);
            try {
                // Invia l'offerta al server
                ApiClient.placeTransferBid(myTeam.getLong("id"), selectedPlayerName, bidQuote, new JsonHttpResponseHandler()
                {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject data)
                    {
                        if (isDestroyed()) return;

                        progress.dismiss();
                        ToastUtils.success(LeagueTransfersActivity.this, "Offerta salvata con successo", Toast.LENGTH_LONG).show();
                        reloadTransfers();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
                    {
                        onFailure(statusCode, headers, throwable, (JSONObject) null);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject data)
                    {
                        if (isDestroyed()) return;

                        progress.dismiss();
                        try {
                            ToastUtils.error(LeagueTransfersActivity.this, data.getString("error_message"), Toast.LENGTH_LONG).show();
                        } catch (Exception e2) {
                            ToastUtils.error(LeagueTransfersActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                        }

                    }
                });
            } catch (JSONException e) {
	            Log.e("LeagueTransfers", "Error: " + e.getMessage());
            }
        }
    }

    /********************************************************************************************
     * Raggruppa e visualizza le varie offerte su un calciatore
     ********************************************************************************************/
    private class AuctionAdapter extends ArrayAdapter<String>
    {
        /**
         * Renders the auction list: one summary header, then one row per key in playerNames, or a
         * single empty-state row when there are none. Row data come from transfersByPlayer via the
         * key, not from ArrayAdapter's own item list.
         */
        public AuctionAdapter(Context context, int resource, List<String> items)
        {
            super(context, resource, items);
        }

        /**
         * Example: three player keys give four rows, position 0 being the header and positions 1
         * to 3 mapping to keys 0 to 2; zero keys give one empty-state row and no header.
         */
        @Override
        public int getCount()
        {
            if (playerNames.size() == 0) {
                return 1;
            }
            else {
                return playerNames.size() + 1;
            }
        }

        /**
         * Three view types (0 player row, 1 empty state, 2 header) keep ListView from recycling a
         * row into a view of a different layout.
         */
        @Override
        public int getViewTypeCount() {
            return 3;
	    }

        @Override
        public int getItemViewType(int position)
        {
            if (playerNames.size() == 0) {
                return 1;
            }
            if (position == 0) {
                return 2;
            }
            else {
                return 0;
            }
        }

        @Override
        public View getView(final int position, final View convertView, ViewGroup parent)
        {
            View v = convertView;

            int type = getItemViewType(position);
            if (type == 0) {
                if (v == null) {
                    LayoutInflater vi;
                    vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.league_transfer_cell, parent, false);
                }

                // Each row is a SwipeLayout; closing it without animation on every bind keeps a
                // recycled row from appearing half-swiped with another player's data.
                SwipeLayout swipeLayout = (SwipeLayout) v;
                swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
                swipeLayout.close(false, false);

                TextView detailsXLabel = (TextView) v.findViewById(R.id.statsLabel);
                detailsXLabel.setTypeface(MyApplication.getTypeface("AkrobatBold"));

                TextView roleLabel = (TextView) v.findViewById(R.id.playerRole);
                CircleImageView playerPicture = (CircleImageView) v.findViewById(R.id.playerImage);
                TextView nameLabel = (TextView) v.findViewById(R.id.playerName);
                ImageView teamImage = (ImageView) v.findViewById(R.id.teamImage);
                TextView teamLabel = (TextView) v.findViewById(R.id.teamLabel);
                TextView dateLabel = (TextView) v.findViewById(R.id.transferDate);
                TextView statusLabel = (TextView) v.findViewById(R.id.transferStatusLabel);
                final Button detailsButton = (Button) v.findViewById(R.id.showBidsButton);
                TextView lastTeamOfferLabel = (TextView) v.findViewById(R.id.lastBidValue);
                TextView lastTeamNameLabel = (TextView) v.findViewById(R.id.lastBidTeamLabel);
                CircleImageView lastTeamImage = (CircleImageView) v.findViewById(R.id.lastBidTeamImage);
                PieChart chart = (PieChart) v.findViewById(R.id.timeLeftChart);
                TextView timeLeftLabel = (TextView) v.findViewById(R.id.timeLeftLabel);

                roleLabel.setTypeface(MyApplication.getTypeface("AkrobatExtraBold"));
                nameLabel.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                teamLabel.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                dateLabel.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                statusLabel.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                detailsButton.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                lastTeamOfferLabel.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                lastTeamNameLabel.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                timeLeftLabel.setTypeface(MyApplication.getTypeface("AkrobatBold"));

                try {
                    // position - 1 skips the header row; transfer is the player's whole entry,
                    // handed to the detail screen as JSON text under "transfer".
                    final String pName = playerNames.get(position - 1);
                    JSONObject bids = transfersByPlayer.getJSONObject(pName);
                    JSONArray pBids = bids.getJSONArray("transfers");
                    JSONObject pFirstBid = null;
                    final JSONObject transfer = bids;

                    // Row details come from the first bid with status p, c or a, in the order the
                    // server lists them; when none qualifies the first bid is used, so an empty
                    // bids array throws here and the rest of the row stays unbound.
                    List<String> validStates = Arrays.asList("p", "c", "a");
                    for (int x = 0; x < pBids.length(); x++) {
                        JSONObject pBid = pBids.getJSONObject(x);
                        if (validStates.contains(pBid.getString("status"))) {
                            pFirstBid = pBid;
                            break;
                        }
                    }
                    if (pFirstBid == null) {
                        pFirstBid = pBids.getJSONObject(0);
                    }

                    ImageButton statsButton = (ImageButton) v.findViewById(R.id.statsButton);
                    statsButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            Intent statsDetailsIntent = new Intent(LeagueTransfersActivity.this, NewStatsDetailActivity.class);
                            statsDetailsIntent.putExtra("player", pName);
                            statsDetailsIntent.putExtra("activity", "league_transfers");
                            startActivity(statsDetailsIntent);
                        }
                    });

                    // Started for a result with request code 0, so onActivityResult reloads the
                    // market when the detail screen returns RESULT_OK.
                    detailsButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            Intent detailsIntent = new Intent(LeagueTransfersActivity.this, LeagueTransferDetailActivity.class);
                            detailsIntent.putExtra("transfer", transfer.toString());
                            detailsIntent.putExtra("type", transferType);

                            startActivityForResult(detailsIntent, 0);
                        }
                    });

                    final JSONObject pFirstBidFinal = pFirstBid;

                    nameLabel.setText(pName);
                    // The club label is the first three characters of player_team, upper-cased;
                    // the same player_team value drives the club logo and the player image lookup.
                    teamLabel.setText(pFirstBidFinal.getString("player_team").substring(0, 3).toUpperCase());

                    MyApplication.loadTeamLogo(teamImage, pFirstBidFinal.getString("player_team"));
                    MyApplication.loadPlayerImage(playerPicture, pName, pFirstBidFinal.getString("player_team"), true);

                    String role = pFirstBidFinal.getString("player_role");
                    roleLabel.setText(role);
                    // Each role code maps to a badge background and a border colour; an unknown
                    // code sets neither, keeping whatever a recycled row had.
                    switch (role) {
                        case "P":
                            roleLabel.setBackgroundResource(R.drawable.gk_small_background);
                            playerPicture.setBorderColor(ContextCompat.getColor(LeagueTransfersActivity.this, (R.color.goalkeeper)));
                            break;

                        case "D":
                            roleLabel.setBackgroundResource(R.drawable.df_small_background);
                            playerPicture.setBorderColor(ContextCompat.getColor(LeagueTransfersActivity.this, (R.color.defender)));
                            break;

                        case "C":
                            roleLabel.setBackgroundResource(R.drawable.md_small_background);
                            playerPicture.setBorderColor(ContextCompat.getColor(LeagueTransfersActivity.this, (R.color.midfielder)));
                            break;

                        case "T":
                            roleLabel.setBackgroundResource(R.drawable.tr_small_background);
                            playerPicture.setBorderColor(ContextCompat.getColor(LeagueTransfersActivity.this, (R.color.playmaker)));
                            break;

                        case "A":
                            roleLabel.setBackgroundResource(R.drawable.at_small_background);
                            playerPicture.setBorderColor(ContextCompat.getColor(LeagueTransfersActivity.this, (R.color.attacker)));
                            break;
                    }

                    // The last-bid column shows the team of the chosen bid; an id not in teamsById
                    // shows "-" with a black and white default logo.
                    JSONObject leagueTeam = teamsById.get(pFirstBidFinal.getLong("team"));
                    if (leagueTeam != null) {
                        lastTeamNameLabel.setText(leagueTeam.getString("team_name"));

                        // Colours are stored as six hex digits without "#"; a null colour falls
                        // back to black for primary or white for secondary before parsing.
                        String priColorString = leagueTeam.isNull("primary_color") ? "000000" : leagueTeam.getString("primary_color");
                        String secColorString = leagueTeam.isNull("secondary_color") ? "FFFFFF" : leagueTeam.getString("secondary_color");
                        MyApplication.setDefaultTeamLogo(lastTeamImage, Color.parseColor("#" + priColorString), Color.parseColor("#" + secColorString));
                    }
                    else {
                        lastTeamNameLabel.setText("-");
                        String priColorString = "000000";
                        String secColorString = "FFFFFF";
                        MyApplication.setDefaultTeamLogo(lastTeamImage, Color.parseColor("#" + priColorString), Color.parseColor("#" + secColorString));
                    }

                    int offer = pFirstBidFinal.getInt("bid");
                    lastTeamOfferLabel.setText(String.format("Ult. Offerta: %d", offer));
                    // The creation date is read from the last entry of the bids array, the
                    // opposite end from where the row's displayed bid is searched.
                    dateLabel.setText(String.format("Asta creata il %s", pBids.getJSONObject(pBids.length() - 1).getString("bid_datetime")));

                    boolean dataLoaded = false;

                    // status is the auction's overall state and mystatus the state of this user's
                    // team's bid; together they pick the status text, its colour and the main
                    // button.
                    String status = bids.getString("status");
                    String mystatus = null;
                    // Takes the first of the user's team's entries whose status is not r; a team
                    // whose entries are all r ends with mystatus r and is shown as outbid.
                    for (int a = 0; a < pBids.length(); a++) {
                        JSONObject bidEntry = pBids.getJSONObject(a);
                        if (bidEntry.getLong("team") == myTeam.getLong("id")) {
                            if (!bidEntry.getString("status").equalsIgnoreCase("r")) {
                                mystatus = bidEntry.getString("status");
		                        break;
	                        }
                            mystatus = "r";
                        }
                    }

                    // mystatus null means this team never bid: an auction still p or r invites an
                    // offer, any other state reads as concluded.
                    if (mystatus == null) {
                        if (status.equalsIgnoreCase("p") || status.equalsIgnoreCase("r")) {
                            statusLabel.setText("Asta in corso: fai la tua offerta");
                            statusLabel.setTextColor(ContextCompat.getColor(LeagueTransfersActivity.this, (R.color.bluegrey)));
                            detailsButton.setText("Fai un'offerta");
                            detailsButton.setBackgroundResource(R.drawable.fb_button_background);
                        } else {
                            statusLabel.setText("Asta conclusa");
                            statusLabel.setTextColor(ContextCompat.getColor(LeagueTransfersActivity.this, (R.color.bluegrey)));
                            detailsButton.setText("Vedi tutte le offerte");
                            detailsButton.setBackgroundResource(R.drawable.dark_gray_button_background);
                        }
                    } else if (mystatus.equalsIgnoreCase("p")) {
                        statusLabel.setText("Offerta in corso...");
                        statusLabel.setTextColor(ContextCompat.getColor(LeagueTransfersActivity.this, (R.color.bluegrey)));
                        detailsButton.setText("Vedi tutte le offerte");
                        detailsButton.setBackgroundResource(R.drawable.dark_gray_button_background);
                    } else if (mystatus.equalsIgnoreCase("a")) {
                        statusLabel.setText("Ti sei aggiudicato il giocatore: aggiungilo alla tua squadra!");
                        statusLabel.setTextColor(ContextCompat.getColor(LeagueTransfersActivity.this, (R.color.emeraldgreen)));
                        detailsButton.setText("Aggiungi giocatore");
                        detailsButton.setBackgroundResource(R.drawable.fb_button_background);
                    }
                    else if (mystatus.equalsIgnoreCase("c")) {
                        statusLabel.setText("Ti sei aggiudicato il giocatore!");
                        statusLabel.setTextColor(ContextCompat.getColor(LeagueTransfersActivity.this, (R.color.emeraldgreen)));
                        detailsButton.setText("Vedi tutte le offerte");
                        detailsButton.setBackgroundResource(R.drawable.dark_gray_button_background);
                    }
                    else if (mystatus.equalsIgnoreCase("r")) {
                        statusLabel.setText("Ti hanno superato!");
                        statusLabel.setTextColor(ContextCompat.getColor(LeagueTransfersActivity.this, (R.color.red)));
                        if (status.equalsIgnoreCase("p") || status.equalsIgnoreCase("r")) {
                            detailsButton.setText("Rilancia");
                            detailsButton.setBackgroundResource(R.drawable.fb_button_background);
                        }
                        else {
                            detailsButton.setText("Vedi tutte le offerte");
                            detailsButton.setBackgroundResource(R.drawable.dark_gray_button_background);
                        }
                    }

                    // The pie chart is a 24-hour ring with two slices, the remaining seconds
                    // clamped to 0..86400 and the rest. Settled auctions use 86400, so their ring
                    // is fully green or fully red.
                    String expirationDate = null;
                    chart.setDescription(null);
                    chart.setContentDescription("");
                    chart.setNoDataText("");
                    chart.setTransparentCircleRadius(0f);
                    chart.setHoleRadius(80f);
                    chart.getLegend().setEnabled(false);
                    chart.setUsePercentValues(true);
                    chart.setDrawEntryLabels(false);
                    chart.setTouchEnabled(false);
                    int progressColor = R.color.orange;
                    long seconds = 0;

                    // Only status p leaves dataLoaded false and computes a live countdown; a and c
                    // show the winning offer, r shows a dash, and an unknown status gets an empty
                    // ring with no label change.
                    if (status.equalsIgnoreCase("p")) {
                        progressColor = R.color.orange;
                        seconds = 0;
                    }
                    else if (status.equalsIgnoreCase("a")) {
                        dataLoaded = true;
                        timeLeftLabel.setText(String.format("%d", offer));
                        progressColor = R.color.emeraldgreen;
                        seconds = 86400;
                    }
                    else if (status.equalsIgnoreCase("c")) {
                        dataLoaded = true;
                        timeLeftLabel.setText(String.format("%d", offer));
                        progressColor = R.color.emeraldgreen;
                        seconds = 86400;
                    }
                    else if (status.equalsIgnoreCase("r")) {
                        dataLoaded = true;
                        timeLeftLabel.setText("-");
                        progressColor = R.color.red;
                        seconds = 86400;
                    }
                    else {
                        dataLoaded = true;
                        progressColor = R.color.orange;
                        seconds = 0;
                    }

                    // Solo per le aste in corso calcola il tempo rimanente
                    if (!dataLoaded) {
                        try {
                            expirationDate = pFirstBidFinal.getString("bid_expiration");

                            // Expiration text is read as day/month/year with 24-hour time, in the
                            // device's default zone since the parser sets none; the gap to now is
                            // cut to whole seconds.
                            SimpleDateFormat parser = new SimpleDateFormat("d/MM/yyyy HH:mm", Locale.ITALY);
                            Date exp = parser.parse(expirationDate);
                            long timeLeft = exp.getTime() - Calendar.getInstance(TimeZone.getTimeZone("Europe/Rome")).getTimeInMillis();
                            timeLeft = (timeLeft / 1000);
                            seconds = timeLeft;

                            // Label bands: past expiry shows "-"; under an hour shows
                            // minutes:seconds, e.g. 3599 gives "59:59"; under a day rounds hours
                            // up, e.g. 5400 gives 5400/3600 + 1 = "< 2 ore"; anything longer shows
                            // "> 1 g.".
                            if (timeLeft < 0) {
                                timeLeftLabel.setText("-");
                            } else if (timeLeft < 3600) {
                                timeLeftLabel.setText(String.format("%d:%d", timeLeft / 60, timeLeft % 60));
                            } else if (timeLeft < 86400) {
                                timeLeftLabel.setText(String.format("< %d ore", (timeLeft / 3600) + 1));
                            } else {
                                timeLeftLabel.setText("> 1 g.");
                            }
                        } catch (Exception e) {
                            // A missing or unparsable bid_expiration leaves seconds at 0, so the
                            // ring draws with no coloured slice.
                            Log.e("LeagueTransfers", "Error: " + e.getMessage());
                        }
                    }

                    List<PieEntry> entries = new ArrayList<>();
                    // Example: 5400 seconds left gives slices 5400 and 81000, so the coloured arc
                    // covers 6.25% of the ring; a negative time clamps to 0 and a full day or more
                    // fills it.
                    entries.add(new PieEntry(Math.min(86400, Math.max(0, seconds)), "Value"));
                    entries.add(new PieEntry(86400 - Math.min(86400, Math.max(0, seconds)), "Value"));

                    PieDataSet dataSet = new PieDataSet(entries, "Dataset");
                    dataSet.setDrawValues(false);
                    dataSet.setColors(ContextCompat.getColor(LeagueTransfersActivity.this, progressColor), ContextCompat.getColor(LeagueTransfersActivity.this, (R.color.bluegrey)));

                    PieData pieData = new PieData(dataSet);
                    chart.setData(pieData);
                    chart.setTouchEnabled(false);
                    chart.invalidate();
                } catch (JSONException e) {
	                Log.e("LeagueTransfers", "Error: " + e.getMessage());
                }
            }
            else if (type == 1) {
                // Empty-state row, used when no player key passes the current tabs; the view type
                // keeps it from being recycled as a player row.
                if (v == null) {
                    LayoutInflater vi;
                    vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.league_transfers_empty_state, parent, false);
                }
                TextView emptyStateLabel = (TextView) v.findViewById(R.id.emptyStateLabel);
                emptyStateLabel.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            }
            else {
                // Header row: its figures come entirely from league options and marketStatus
                // through bindSummary, shared with the sealed-bid list.
                if (v == null) {
                    LayoutInflater vi;
                    vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.league_transfer_header_summary, parent, false);
                }

                bindSummary(v);
            }

            return v;
        }
    }

    /**
     * Fills the summary header. The T rows show only when the playmaker option is "YES"; with no
     * marketStatus every figure shows "-". Role labels are set in P, D, C, T, A order, and a role
     * missing from "squad" or "bids" throws, leaving the later labels as they were.
     */
    private void bindSummary(View v) {
        if (leagueData == null) {
	        return;
        }

        try {
            JSONObject options = leagueData.getJSONObject("options");
            boolean canPlay = options.optString("playmaker", "NO").equalsIgnoreCase("YES");

            v.findViewById(R.id.squadTLayout).setVisibility(canPlay ? View.VISIBLE : View.GONE);
            v.findViewById(R.id.bidsTLayout).setVisibility(canPlay ? View.VISIBLE : View.GONE);

            TextView budgetLabel = (TextView) v.findViewById(R.id.budgetLabel);
            // The three lists are index-aligned: roles.get(i) is the key read for both the squad
            // label and the bids label at index i.
            List<String> roles = Arrays.asList("P", "D", "C", "T", "A");
            List<Integer> squadBarLabelIds = Arrays.asList(R.id.squadPLabel, R.id.squadDLabel, R.id.squadCLabel, R.id.squadTLabel, R.id.squadALabel);
            List<Integer> bidsBarLabelIds = Arrays.asList(R.id.bidsPLabel, R.id.bidsDLabel, R.id.bidsCLabel, R.id.bidsTLabel, R.id.bidsALabel);

	        if (marketStatus == null) {
		        budgetLabel.setText("-");

		        for (Integer labelId : squadBarLabelIds) {
			        ((TextView) v.findViewById(labelId)).setText("-");
		        }

		        for (Integer labelId : bidsBarLabelIds) {
			        ((TextView) v.findViewById(labelId)).setText("-");
		        }
		        return;
	        }

            // budget falls back to 0 when absent, unlike the per-role counts, which use getInt and
            // throw on a missing key.
            budgetLabel.setText(String.valueOf(marketStatus.optInt("budget", 0)));

            for (int i = 0; i < roles.size(); i++) {
                String roleKey = roles.get(i);

                TextView squadBarLabel = (TextView) v.findViewById(squadBarLabelIds.get(i));
                squadBarLabel.setText(String.valueOf(marketStatus.getJSONObject("squad").getInt(roleKey)));

                TextView bidsBarLabel = (TextView) v.findViewById(bidsBarLabelIds.get(i));
                bidsBarLabel.setText(String.valueOf(marketStatus.getJSONObject("bids").getInt(roleKey)));
            }
        } catch (JSONException e) { }
    }

    /**
     * Sealed-bid status filter, run by refreshBids after the mine/all pass. Status tab 3 keeps
     * everything, 0 keeps status s, 1 keeps w or c, 2 keeps every other status. It replaces
     * visibleBids with a new list instead of editing it, and any exception leaves the list as it
     * was.
     */
    private void filterTransfersByStatus() {
		try {
		    // An empty list has nothing to filter, so the tab lookup is skipped too.
		    if (visibleBids == null || visibleBids.isEmpty()) return;

		    TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayoutStatus);

		    if (tabLayout.getSelectedTabPosition() == 3) {
			    return;
		    }

		    if (tabLayout.getSelectedTabPosition() == 0) {
			    visibleBids = visibleBids.stream().filter(LeagueTransfersActivity::isStatusOpen).collect(Collectors.toList());
		    }
		    else if (tabLayout.getSelectedTabPosition() == 1) {
				visibleBids = visibleBids.stream().filter(LeagueTransfersActivity::isStatusWonOrClosed).collect(Collectors.toList());
			}
		    else if (tabLayout.getSelectedTabPosition() == 2) {
			    visibleBids = visibleBids.stream().filter(LeagueTransfersActivity::isStatusOther).collect(Collectors.toList());
			}
		} catch (Exception ignored) { }
	}

	/**
	 * Open sealed bids have status "s", compared ignoring case; a missing status reads as an empty
	 * string and fails.
	 */
	private static boolean isStatusOpen(JSONObject o)
	{
		return o.optString("status", "").equalsIgnoreCase("s");
	}

	private static boolean isStatusWonOrClosed(JSONObject o)
	{
		return o.optString("status", "").equalsIgnoreCase("w") || o.optString("status", "").equalsIgnoreCase("c");
	}

	/**
	 * Everything the other two tests reject, including a missing status, counts as failed.
	 */
	private static boolean isStatusOther(JSONObject o)
	{
		return !o.optString("status", "").equalsIgnoreCase("s") && !o.optString("status", "").equalsIgnoreCase("w") && !o.optString("status", "").equalsIgnoreCase("c");
	}

	/********************************************************************************************
     * Raggruppa e visualizza le varie offerte su un calciatore
     ********************************************************************************************/
    private class BidsAdapter extends ArrayAdapter<JSONObject>
    {
        /**
         * Renders sealed-bid requests from visibleBids with the auction row layout: header at
         * position 0, then one row per request, or one empty-state row. Each request carries
         * player data, status, expiration, optional winner and winbid, and a "bids" array of team
         * entries.
         */
        public BidsAdapter(Context context, int resource, List<JSONObject> items)
        {
            super(context, resource, items);
        }

        /**
         * Same count rule as AuctionAdapter: n requests give n + 1 rows, zero gives a single
         * empty-state row.
         */
        @Override
        public int getCount()
        {
            if (visibleBids.size() == 0) {
                return 1;
            }
            else {
                return visibleBids.size() + 1;
            }
        }

        @Override
        public int getViewTypeCount() {
	        return 3;
        }

        @Override
        public int getItemViewType(int position)
        {
        	if (visibleBids.size() == 0) {
        		return 1;
	        }
            if (position == 0) {
		        return 2;
	        }
	        else {
                return 0;
            }
        }

        @Override
        public View getView(final int position, final View convertView, ViewGroup parent)
        {
            View v = convertView;

	        int type = getItemViewType(position);
            if (type == 0) {
                if (v == null) {
                    LayoutInflater vi;
                    vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.league_bids_cell, parent, false);
                }

                SwipeLayout swipeLayout = (SwipeLayout) v;
                swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
                swipeLayout.close(false, false);

                TextView detailsXLabel = (TextView) v.findViewById(R.id.statsLabel);
                detailsXLabel.setTypeface(MyApplication.getTypeface("AkrobatBold"));

                TextView playerRoleLabel = (TextView) v.findViewById(R.id.playerRole);
                CircleImageView playerPicture = (CircleImageView) v.findViewById(R.id.playerImage);
                TextView playerNameLabel = (TextView) v.findViewById(R.id.playerName);
                ImageView teamImage = (ImageView) v.findViewById(R.id.teamImage);
                TextView teamLabel = (TextView) v.findViewById(R.id.teamLabel);
                TextView auctionDatesLabel = (TextView) v.findViewById(R.id.transferDate);
                TextView statusLabel = (TextView) v.findViewById(R.id.transferStatusLabel);
                final Button detailsButton = (Button) v.findViewById(R.id.showBidsButton);
                TextView lastTeamOfferLabel = (TextView) v.findViewById(R.id.lastBidValue);
                TextView lastTeamNameLabel = (TextView) v.findViewById(R.id.lastBidTeamLabel);
                CircleImageView lastTeamImage = (CircleImageView) v.findViewById(R.id.lastBidTeamImage);
                PieChart timeLeftDisplay = (PieChart) v.findViewById(R.id.timeLeftChart);
                TextView timeLeftLabel = (TextView) v.findViewById(R.id.timeLeftLabel);

                playerRoleLabel.setTypeface(MyApplication.getTypeface("AkrobatExtraBold"));
                playerNameLabel.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                teamLabel.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                auctionDatesLabel.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                statusLabel.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                detailsButton.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                lastTeamOfferLabel.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                lastTeamNameLabel.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                timeLeftLabel.setTypeface(MyApplication.getTypeface("AkrobatBold"));

                try {
                    // position - 1 skips the header; the whole request is passed to the detail
                    // screen as JSON text under "bid".
                    final JSONObject bid = visibleBids.get(position - 1);

                    final String playerName = bid.getString("player");
                    playerNameLabel.setText(playerName);
                    teamLabel.setText(bid.getString("player_team").substring(0, 3).toUpperCase());

                    MyApplication.loadTeamLogo(teamImage, bid.getString("player_team"));
                    MyApplication.loadPlayerImage(playerPicture, playerName, bid.getString("player_team"), true);

                    String role = bid.getString("player_role");
                    playerRoleLabel.setText(role);
                    switch (role) {
                        case "P":
                            playerRoleLabel.setBackgroundResource(R.drawable.gk_small_background);
                            playerPicture.setBorderColor(ContextCompat.getColor(LeagueTransfersActivity.this, (R.color.goalkeeper)));
                            break;

                        case "D":
                            playerRoleLabel.setBackgroundResource(R.drawable.df_small_background);
                            playerPicture.setBorderColor(ContextCompat.getColor(LeagueTransfersActivity.this, (R.color.defender)));
                            break;

                        case "C":
                            playerRoleLabel.setBackgroundResource(R.drawable.md_small_background);
                            playerPicture.setBorderColor(ContextCompat.getColor(LeagueTransfersActivity.this, (R.color.midfielder)));
                            break;

                        case "T":
                            playerRoleLabel.setBackgroundResource(R.drawable.tr_small_background);
                            playerPicture.setBorderColor(ContextCompat.getColor(LeagueTransfersActivity.this, (R.color.playmaker)));
                            break;

                        case "A":
                            playerRoleLabel.setBackgroundResource(R.drawable.at_small_background);
                            playerPicture.setBorderColor(ContextCompat.getColor(LeagueTransfersActivity.this, (R.color.attacker)));
                            break;
                    }

                    ImageButton statsButton = (ImageButton) v.findViewById(R.id.statsButton);
                    statsButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            Intent statsDetailsIntent = new Intent(LeagueTransfersActivity.this, NewStatsDetailActivity.class);
                            statsDetailsIntent.putExtra("player", playerName);
                            statsDetailsIntent.putExtra("activity", "league_transfers");
                            startActivity(statsDetailsIntent);
                        }
                    });

                    detailsButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            Intent detailsIntent = new Intent(LeagueTransfersActivity.this, LeagueTransferDetailActivity.class);
                            detailsIntent.putExtra("bid", bid.toString());
                            detailsIntent.putExtra("type", transferType);

                            startActivityForResult(detailsIntent, 0);
                        }
                    });

                    String bidStatus = bid.getString("status");

	                // The winner column is filled only for w or c requests with a non-null winner;
	                // open, failed or winnerless requests show the waiting icon and dashes.
	                if (!(bidStatus.equalsIgnoreCase("w") || bidStatus.equalsIgnoreCase("c")) || bid.isNull("winner")) {
		                lastTeamImage.setImageResource(R.drawable.waiting);
                        lastTeamNameLabel.setText("-");
                        lastTeamOfferLabel.setText("-");
	                }
	                else {
                        // A winner id unknown to teamsById clears the image and shows "-"; a null
                        // winbid leaves the offer label empty.
                        if (teamsById.containsKey(bid.getLong("winner"))) {
                            JSONObject team = teamsById.get(bid.getLong("winner"));
                            lastTeamNameLabel.setText(team.getString("team_name"));

                            String priColorString = team.isNull("primary_color") ? "000000" : team.getString("primary_color");
                            String secColorString = team.isNull("secondary_color") ? "FFFFFF" : team.getString("secondary_color");
                            MyApplication.setDefaultTeamLogo(lastTeamImage, Color.parseColor("#" + priColorString), Color.parseColor("#" + secColorString));
                        }
                        else {
                            lastTeamNameLabel.setText("-");
                            lastTeamImage.setImageDrawable(null);
                        }

                        if (bid.isNull("winbid")) {
                            lastTeamOfferLabel.setText("");
                        }
                        else {
                            lastTeamOfferLabel.setText(String.format("Mig. Offerta: %d", bid.getInt("winbid")));
                        }
	                }

                    // Only status s counts as still collecting bids; every other status is
                    // labelled as opened.
                    if (bidStatus.equalsIgnoreCase("s")) {
                        statusLabel.setText("Consegna buste in corso...");
                        statusLabel.setTextColor(ContextCompat.getColor(LeagueTransfersActivity.this, (R.color.orange)));
                    }
                    else {
                        statusLabel.setText("Buste aperte");
                        statusLabel.setTextColor(ContextCompat.getColor(LeagueTransfersActivity.this, (R.color.emeraldgreen)));
                    }

                    // expiration is both the displayed opening time and the countdown target
                    // further down.
                    auctionDatesLabel.setText(String.format("Apertura buste il %s", bid.getString("expiration")));

                    boolean dataLoaded = false;
                    String expirationDate = null;
                    timeLeftDisplay.setDescription(null);
                    timeLeftDisplay.setContentDescription("");
                    timeLeftDisplay.setNoDataText("");
                    timeLeftDisplay.setTransparentCircleRadius(0f);
                    timeLeftDisplay.setHoleRadius(80f);
                    timeLeftDisplay.getLegend().setEnabled(false);
                    timeLeftDisplay.setUsePercentValues(true);
                    timeLeftDisplay.setDrawEntryLabels(false);
                    timeLeftDisplay.setTouchEnabled(false);
                    int progressColor = R.color.orange;
                    long seconds = 0;

	                // Any status other than s is settled: w or c shows the winning bid with a full
	                // green ring, anything else a dash with a full red ring.
	                if (!bidStatus.equalsIgnoreCase("s")) {
		                dataLoaded = true;
		                if (bidStatus.equalsIgnoreCase("w") || bidStatus.equalsIgnoreCase("c")) {
			                timeLeftLabel.setText(String.valueOf(bid.getInt("winbid")));
			                progressColor = R.color.emeraldgreen;
			                seconds = 86400;
		                } else {
			                timeLeftLabel.setText("-");
			                progressColor = R.color.red;
			                seconds = 86400;
		                }
	                }

                    if (!dataLoaded) {
                        try {
                            expirationDate = bid.getString("expiration");

		                    // Same countdown as auctions with a two-digit day pattern; the label
		                    // bands and the 86400-second ring cap are identical.
		                    SimpleDateFormat parser = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ITALY);
                            Date exp = parser.parse(expirationDate);
                            long timeLeft = exp.getTime() - Calendar.getInstance(TimeZone.getTimeZone("Europe/Rome")).getTimeInMillis();
                            timeLeft = (timeLeft / 1000);
		                    seconds = timeLeft;

		                    if (timeLeft < 0) {
                                timeLeftLabel.setText("-");
                            }
                            else if (timeLeft < 3600) {
                                timeLeftLabel.setText(String.format("%d:%d", timeLeft / 60, timeLeft % 60));
                            } else if (timeLeft < 86400) {
                                timeLeftLabel.setText(String.format("< %d ore", (timeLeft / 3600) + 1));
                            } else {
                                timeLeftLabel.setText("> 1 g.");
                            }
                        } catch (Exception e) {
	                        Log.e("LeagueTransfers", "Error: " + e.getMessage());
                        }
                    }

	                List<PieEntry> entries = new ArrayList<>();
                    entries.add(new PieEntry(Math.min(86400, Math.max(0, seconds)), "Value"));
                    entries.add(new PieEntry(86400 - Math.min(86400, Math.max(0, seconds)), "Value"));

                    PieDataSet dataSet = new PieDataSet(entries, "Dataset");
                    dataSet.setDrawValues(false);
                    dataSet.setColors(ContextCompat.getColor(LeagueTransfersActivity.this, progressColor), ContextCompat.getColor(LeagueTransfersActivity.this, (R.color.bluegrey)));
                    PieData pieData = new PieData(dataSet);
                    timeLeftDisplay.setData(pieData);
                    timeLeftDisplay.setTouchEnabled(false);
	                timeLeftDisplay.invalidate();

                    // mystatus is the status of this team's first entry in the request's bids
                    // array, or null when the team has no entry; unlike the auction loop, an r
                    // entry is not skipped.
                    JSONArray bids = bid.getJSONArray("bids");
                    String mystatus = null;

	                for (int a = 0; a < bids.length(); a++) {
		                JSONObject bidEntry = bids.getJSONObject(a);
		                if (bidEntry.getLong("team") == myTeam.getLong("id")) {
			                mystatus = bidEntry.getString("status");
			                break;
		                }
	                }

                    // Button by request state: s invites a bid unless the team already has one; w
                    // and c show won (mystatus a), concluded (no entry) or lost (any other entry);
                    // all other states read as cancelled with no winner.
                    if (bidStatus.equalsIgnoreCase("s")) {
                        if (mystatus == null) {
                            detailsButton.setText("Asta in corso: Fai un'offerta!");
                            detailsButton.setBackgroundResource(R.drawable.fb_button_background);
                        } else {
                            detailsButton.setText("Asta in corso...");
                            detailsButton.setBackgroundResource(R.drawable.dark_gray_button_background);
                        }
                    }
                    else if (bidStatus.equalsIgnoreCase("w")) {
                        if (mystatus != null && mystatus.equalsIgnoreCase("a")) {
                            detailsButton.setText("Giocatore aggiudicato: Aggiungilo!");
                            detailsButton.setBackgroundResource(R.drawable.emeraldgreen_button_background);
                        }
                        else if (mystatus == null) {
                            detailsButton.setText("Asta conclusa");
                            detailsButton.setBackgroundResource(R.drawable.dark_gray_button_background);
                        }
                        else {
                            detailsButton.setText("Hai perso l'Asta!");
                            detailsButton.setBackgroundResource(R.drawable.red_button_background);
                        }
                    }
                    else if (bidStatus.equalsIgnoreCase("c")) {
                        if (mystatus != null && mystatus.equalsIgnoreCase("a")) {
                            detailsButton.setText("Giocatore aggiudicato!");
                            detailsButton.setBackgroundResource(R.drawable.emeraldgreen_button_background);
                        } else if (mystatus == null) {
                            detailsButton.setText("Asta conclusa");
                            detailsButton.setBackgroundResource(R.drawable.dark_gray_button_background);
                        } else {
                            detailsButton.setText("Hai perso l'Asta!");
                            detailsButton.setBackgroundResource(R.drawable.red_button_background);
                        }
                    }
                    else {
                        detailsButton.setText("Asta annullata: Nessun vincitore");
                        detailsButton.setBackgroundResource(R.drawable.red_button_background);
                    }
                } catch (JSONException e) { }
            }
            else if (type == 1) {
                // The empty-state layout is used as inflated; unlike the auction adapter, its
                // label font is not set here.
                if (v == null) {
                    LayoutInflater vi;
                    vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.league_transfers_empty_state, parent, false);
                }
            }
            else {
                if (v == null) {
                    LayoutInflater vi;
                    vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.league_transfer_header_summary, parent, false);
                }

                bindSummary(v);
            }

            return v;
        }
    }

    /********************************************************************************************
     * Svincola un calciatore
     ********************************************************************************************/
    private void releasePlayer(final String playerName)
    {
        // Releases playerName from myTeam and, on success, reloads the market so lists and summary
        // reflect it; failures show the server's error_message or the generic toast, with the same
        // null-body routing as reloadTransfers.
        final Dialog progress = ProgressDialogs.show(LeagueTransfersActivity.this, "MERCATO", "Salvataggio in corso...", true, false);
        try {
            // Invia la richiesta di svincolo al server
            ApiClient.freeTeamPlayer(myTeam.getLong("id"), playerName, new JsonHttpResponseHandler()
            {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject data)
                {
                    if (isDestroyed()) return;

                    progress.dismiss();

                    ToastUtils.success(LeagueTransfersActivity.this, "Giocatore svincolato con successo", Toast.LENGTH_LONG).show();
                    reloadTransfers();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
                {
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject data)
                {
                    if (isDestroyed()) return;

                    progress.dismiss();

                    try {
                        ToastUtils.error(LeagueTransfersActivity.this, data.getString("error_message"), Toast.LENGTH_LONG).show();
                    } catch (Exception e2) {
                        ToastUtils.error(LeagueTransfersActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                    }

                }
            });
        } catch (JSONException e) {
            Log.e("LeagueTransfers", "Error: " + e.getMessage());
        }
    }

    /**
     * Computes the release value and asks for confirmation before releasePlayer. free_percentage
     * defaults to "100"; free_value "COSTO", the default, uses the player's own value, any other
     * setting the stored value from TeamRepository. Any exception, such as a non-numeric
     * percentage, means no dialog appears.
     */
    private void showReleaseDialog(final JSONObject player)
    {
        try {
            // Calcola il valore di svincolo del calciatore scelto
            int percentage = Integer.parseInt(leagueData.getJSONObject("options").optString("free_percentage", "100"));
            int price = 0;
            if (leagueData.getJSONObject("options").optString("free_value", "COSTO").equalsIgnoreCase("COSTO")) {
                price = player.getInt("value");
            }
            else {
                ContentValues playerData = TeamRepository.getPlayerRowByName(player.getString("name"));
                try {
                    // getAsInteger can return null for a missing value; unboxing it then throws,
                    // and this catch falls back to the player's own value.
                    price = playerData.getAsInteger("value");
                } catch (Exception e) {
                    price = player.getInt("value");
                }
            }
            // price * percentage is integer arithmetic before the float division, and the cast
            // truncates: price 25 at 50 gives 1250 / 100f = 12.5, shown as 12.
            int releaseValue = (int) (price * percentage / 100f);
            final String playerName = player.getString("name");

	        // Chiede conferma dell'operazione di svincolo
            AlertDialog alert = new AlertDialog.Builder(this)
                    .setTitle("SVINCOLA GIOCATORE")
                    .setMessage(String.format("Sei sicuro di voler svincolare %s? Otterrai %d milioni.", playerName.toUpperCase(), releaseValue))
                    .setPositiveButton("SI", new DialogInterface.OnClickListener()
	                    {
		                    public void onClick(DialogInterface dialog, int which)
		                    {
			                    dialog.dismiss();
			                    releasePlayer(playerName);
		                    }
	                    })
                    .setNegativeButton("NO", new DialogInterface.OnClickListener()
	                    {
		                    public void onClick(DialogInterface dialog, int which)
		                    {
			                    dialog.dismiss();
		                    }
	                    })
                    .setCancelable(true)
                    .create();

            // Button colours can be set only once show has created the buttons, hence the show
            // listener; no neutral button is added, and each getButton result is null-checked.
            alert.setOnShowListener(new DialogInterface.OnShowListener()
            {
                @Override
                public void onShow(DialogInterface dialog)
                {
                    try {
                        TextView yes = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                        TextView no = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
                        TextView details = alert.getButton(DialogInterface.BUTTON_NEUTRAL);
                        if (yes != null) yes.setTextColor(ContextCompat.getColor(LeagueTransfersActivity.this, R.color.colorPrimary));
                        if (no != null) no.setTextColor(ContextCompat.getColor(LeagueTransfersActivity.this, R.color.red));
                        if (details != null) details.setTextColor(ContextCompat.getColor(LeagueTransfersActivity.this, R.color.bluegrey));
                    } catch (Exception e) { }
                }
            });

	        alert.show();
        } catch (Exception e) { }
    }

    /********************************************************************************************
     * Scegli il calciatore da svincolare
     ********************************************************************************************/
    private void openReleasePicker()
    {
        // Mostra un dialog con l'elenco dei calciatori della propria squadra
        final Dialog progress = ProgressDialogs.show(LeagueTransfersActivity.this, "MERCATO", "Caricamento in corso...", true, false);
        // Loads myTeam's players and opens the picker in release mode; the list arrives in server
        // order and applyPlayerFilters sorts it by sortOrder.
        try {
            // Chiede al server di recuperare la lista dei calciatori della squadra
            ApiClient.getTeamPlayersInfo(myTeam.getLong("id"), new JsonHttpResponseHandler()
            {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject data)
                {
                    if (isDestroyed()) return;

                    progress.dismiss();

                    try {
                        List<JSONObject> players = new ArrayList<>();
                        JSONArray leagueArray = data.getJSONArray("players");
                        for (int i = 0; i < leagueArray.length(); i++) {
                            players.add(leagueArray.getJSONObject(i));
                        }

                        // true marks release mode: rows show the release value and a tap opens
                        // showReleaseDialog.
                        showPlayerPicker(players, true);
                    } catch (JSONException e) {
                        Log.e("TeamPlayers", e.getMessage());
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
                {
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject data)
                {
                    if (isDestroyed()) return;

                    progress.dismiss();

                    try {
                        ToastUtils.error(LeagueTransfersActivity.this, data.getString("error_message"), Toast.LENGTH_LONG).show();
                    } catch (Exception e2) {
                        ToastUtils.error(LeagueTransfersActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                    }

                }
            });
        } catch (JSONException e) {
        }
    }

    /********************************************************************************************
     * Mostra un dialog con l'elenco dei calciatori liberi fra cui fare offerte
     ********************************************************************************************/
    private void openPlayerPicker()
    {
        // Fetches the league's free players, sorts them by name with String.compareTo, which is
        // case-sensitive, and opens the picker in offer mode; an empty list ends in the picker's
        // warning toast.
        final Dialog progress = ProgressDialogs.show(LeagueTransfersActivity.this, "MERCATO", "Caricamento in corso...", true, false);
        try {
            // Chiede al server di recuperare la lista dei calciatori liberi
            ApiClient.getFreePlayersSimple(leagueData.getLong("id"), new JsonHttpResponseHandler()
            {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject data)
                {
                    if (isDestroyed()) return;

                    progress.dismiss();

                    try {
                        List<JSONObject> players = new ArrayList<>();
                        JSONArray playersArray = data.getJSONArray("players");
                        for (int i = 0; i < playersArray.length(); i++) {
                            players.add(playersArray.getJSONObject(i));
                        }
                        try {
                            Collections.sort(players, new Comparator<JSONObject>() {
                                @Override
                                public int compare(JSONObject aPlayer, JSONObject bPlayer) {
                                    try {
                                        String aName = aPlayer.getString("name");
                                        String bName = bPlayer.getString("name");
                                        return aName.compareTo(bName);
                                    }
                                    catch (JSONException e) {
                                        return 0;
                                    }
                                }
                            });
                        } catch (Exception e) { }
                        // false marks offer mode: rows show each player's value and a tap opens
                        // showOfferDialog.
                        showPlayerPicker(players, false);
                    } catch (JSONException e) { }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
                {
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject data)
                {
                    if (isDestroyed()) return;

                    progress.dismiss();
                    try {
                        ToastUtils.error(LeagueTransfersActivity.this, data.getString("error_message"), Toast.LENGTH_LONG).show();
                    } catch (Exception e2) {
                        ToastUtils.error(LeagueTransfersActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                    }

                }
            });
        } catch (JSONException e) { }
    }

    /**
     * Builds the searchable player dialog shared by offers and releases. It sets allPlayers,
     * freeValues, searchView, filteredPlayers and playersAdapter before the first
     * applyPlayerFilters call, which reads all of them. A null or empty list shows a warning and
     * opens nothing.
     */
    private void showPlayerPicker(final List<JSONObject> players, final boolean isReleaseOperation)
    {
        if (players == null || players.size() == 0) {
            ToastUtils.warning(LeagueTransfersActivity.this, "Non ci sono calciatori disponibili", Toast.LENGTH_SHORT).show();
            return;
        }

        // Only names are sent to TeamRepository; a player without a "name" is skipped here and
        // gets no stored value.
        List<ContentValues> playerNames = new ArrayList<>();
        for (JSONObject player: players) {
            try {
                ContentValues playerData = new ContentValues();
                playerData.put("name", player.getString("name"));
                playerNames.add(playerData);
            } catch (JSONException e) { }
        }
        freeValues = TeamRepository.getPlayerValues(playerNames);

        final Dialog d = new Dialog(LeagueTransfersActivity.this);
        d.setContentView(R.layout.filtered_and_searchable_player_picker);
        d.setTitle("CALCIATORI");

        // Kept in a field because applyPlayerFilters reads its query; typing and submitting both
        // re-run the full filter and sort.
        searchView = (SearchView) d.findViewById(R.id.searchView);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextSubmit(String query)
            {
                applyPlayerFilters();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText)
            {
	            applyPlayerFilters();
                return true;
            }
        });

        ListView playersList = (ListView) d.findViewById(R.id.playersList);
        playersList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                d.dismiss();
                // filteredPlayers backs the adapter, so the tapped position indexes the player
                // that row shows.
                JSONObject player = filteredPlayers.get(position);
                try
                {
                    if (isReleaseOperation) {
                        showReleaseDialog(player);
                    } else {
                        showOfferDialog(player);
                    }
                } catch (JSONException e) { }
            }
        });

        allPlayers = players;
        filteredPlayers = new ArrayList<>();
        // Built over filteredPlayers, which applyPlayerFilters clears and refills in place, so
        // this binding stays valid across filter changes.
        playersAdapter = new ArrayAdapter<JSONObject>(LeagueTransfersActivity.this, R.layout.quotazioni_cell, filteredPlayers)
        {
            @Override
            public int getCount()
            {
                return filteredPlayers.size();
            }

            @Override
            public View getView(int position, View v, ViewGroup parent)
            {
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.quotazioni_cell, parent, false);
                }

                final JSONObject player = filteredPlayers.get(position);

                TextView roleLabel = (TextView) v.findViewById(R.id.playerRole);
                ImageView teamImage = (ImageView) v.findViewById(R.id.teamImage);
                TextView teamLabel = (TextView) v.findViewById(R.id.teamLabel);
                CircleImageView playerPicture = (CircleImageView) v.findViewById(R.id.playerImage);
                TextView playerNameLabel = (TextView) v.findViewById(R.id.playerName);
                TextView playerValueLabel = (TextView) v.findViewById(R.id.playerValue);
                CircleImageView playerCheckmarkLabel = (CircleImageView) v.findViewById(R.id.playerCheckmark);

                roleLabel.setTypeface(MyApplication.getTypeface("AkrobatExtraBold"));
                playerNameLabel.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                teamLabel.setTypeface(MyApplication.getTypeface("AkrobatBold"));
                playerValueLabel.setTypeface(MyApplication.getTypeface("AkrobatBold"));

                try {
                    final String playerName = player.getString("name");
                    playerNameLabel.setText(playerName);
                    teamLabel.setText(player.getString("team").substring(0, 3).toUpperCase());

                    MyApplication.loadTeamLogo(teamImage, player.getString("team"));
                    MyApplication.loadPlayerImage(playerPicture, playerName, player.getString("team"), true);

                    String role = player.getString("role");
                    roleLabel.setText(role);
                    switch (role) {
                        case "P":
                            roleLabel.setBackgroundResource(R.drawable.gk_small_background);
                            playerPicture.setBorderColor(ContextCompat.getColor(LeagueTransfersActivity.this, (R.color.goalkeeper)));
                            break;

                        case "D":
                            roleLabel.setBackgroundResource(R.drawable.df_small_background);
                            playerPicture.setBorderColor(ContextCompat.getColor(LeagueTransfersActivity.this, (R.color.defender)));
                            break;

                        case "C":
                            roleLabel.setBackgroundResource(R.drawable.md_small_background);
                            playerPicture.setBorderColor(ContextCompat.getColor(LeagueTransfersActivity.this, (R.color.midfielder)));
                            break;

                        case "T":
                            roleLabel.setBackgroundResource(R.drawable.tr_small_background);
                            playerPicture.setBorderColor(ContextCompat.getColor(LeagueTransfersActivity.this, (R.color.playmaker)));
                            break;

                        case "A":
                            roleLabel.setBackgroundResource(R.drawable.at_small_background);
                            playerPicture.setBorderColor(ContextCompat.getColor(LeagueTransfersActivity.this, (R.color.attacker)));
                            break;
                    }

                    // Offer mode shows the player's value. Release mode shows what the user would
                    // receive: the stored value from freeValues when free_value is "QUOTAZIONE"
                    // and the name is present, otherwise the player's value, scaled by
                    // free_percentage.
                    if (!isReleaseOperation) {
                        int value = player.getInt("value");
                        playerValueLabel.setText(String.format("%d", value));
                    } else {
                        int price = 0;
	                    if (leagueData.getJSONObject("options").getString("free_value").equalsIgnoreCase("QUOTAZIONE")) {
		                    if (freeValues == null || !freeValues.containsKey(playerName)) {
			                    price = player.getInt("value");
		                    }
		                    else {
			                    price = freeValues.get(playerName);
		                    }
	                    }
	                    else {
	                    	price = player.getInt("value");
	                    }

	                    // A missing or non-numeric free_percentage keeps 100, so the full price
	                    // shows. Example: price 30 at 40 gives 30 * 40 / 100 = 12.
	                    int intPercentage = 100;
                        try {
                            intPercentage = Integer.valueOf(leagueData.getJSONObject("options").getString("free_percentage"));
                        } catch (Exception e) {
                        }

                        int value = (int) ((float) price * intPercentage / 100f);
                        playerValueLabel.setText(String.format("%d", value));
                    }

                    // Nascondi il checkmark
                    playerCheckmarkLabel.setVisibility(View.GONE);
                } catch (JSONException e) {
	                Log.e("LeagueTransfers", "Error: " + e.getMessage());
                }

                return v;
            }
        };
        playersList.setAdapter(playersAdapter);

	    applyPlayerFilters();
        if (!d.isShowing()) {
            d.show();
        }
    }

    /**
     * Rebuilds filteredPlayers from allPlayers in three passes: role in selectedRoles and value
     * within minValue..maxValue inclusive, then names containing the search text, then a sort by
     * sortOrder. Example: a value of 12.5 with range 1 to 12 is dropped.
     */
    private void applyPlayerFilters()
    {
        filteredPlayers.clear();
        for (JSONObject player : allPlayers) {
            try {
                String playerRole = player.getString("role");
                if (selectedRoles.contains(playerRole)) {
                    // The range is tested on the player's "value" field even in release mode, not
                    // on the release price shown in the row.
                    Double playerValue = player.getDouble("value");
                    if (playerValue >= minValue && playerValue <= maxValue) {
                        filteredPlayers.add(player);
                    }
                }
            } catch (JSONException e) { }
        }

        // A query of "  Ab " becomes "ab" and matches any name containing "ab" in any letter case;
        // an empty query skips this pass.
        String filter = "";
        if (searchView.getQuery() != null) {
            filter = searchView.getQuery().toString().trim().toLowerCase();
        }
        if (filter.length() > 0) {
            List<JSONObject> matchingPlayers = new ArrayList<>();
            for (JSONObject player : filteredPlayers) {
                try {
                    String playerName = player.getString("name").toLowerCase();
                    if (playerName.contains(filter)) {
                        matchingPlayers.add(player);
                    }
                } catch (JSONException e) {
	                Log.e("LeagueTransfers", "Error: " + e.getMessage());
                }
            }
            filteredPlayers.clear();
            filteredPlayers.addAll(matchingPlayers);
        }

        if (filteredPlayers.size() > 0) {
            if (sortOrder == 0) {
                // Compara in ordine alfabetico
                Collections.sort(filteredPlayers, new Comparator<JSONObject>() {
                    @Override
                    public int compare(JSONObject aPlayer, JSONObject bPlayer) {
                        try {
                            String aName = aPlayer.getString("name");
                            String bName = bPlayer.getString("name");
                            return aName.compareTo(bName);
                        }
                        catch (JSONException e) {
                            return 0;
                        }
                    }
                });
            }
            else if (sortOrder == 1) {
                // Compara per quotazione decrescente
                Collections.sort(filteredPlayers, new Comparator<JSONObject>() {
                    @Override
                    public int compare(JSONObject aPlayer, JSONObject bPlayer) {
                        try {
                            Double aValue = aPlayer.getDouble("value");
                            Double bValue = bPlayer.getDouble("value");
                            // Negating compareTo puts the highest value first.
                            return aValue.compareTo(bValue) * -1;
                        }
                        catch (JSONException e) {
                            return 0;
                        }
                    }
                });
            }
            else {
                // Compara per squadra
                Collections.sort(filteredPlayers, new Comparator<JSONObject>() {
                    @Override
                    public int compare(JSONObject aPlayer, JSONObject bPlayer) {
                        try {
                            String aTeam = aPlayer.getString("team");
                            String bTeam = bPlayer.getString("team");
                            return aTeam.compareTo(bTeam);
                        }
                        catch (JSONException e) {
                            return 0;
                        }
                    }
                });
            }
        }

	    // The null check covers a call before the adapter exists; showPlayerPicker creates it
	    // before its own first call here.
	    if (playersAdapter != null) playersAdapter.notifyDataSetChanged();
    }

    /********************************************************************************************
     * Mostra un dialog per fare un'offerta al calciatore scelto
     ********************************************************************************************/
    private void showOfferDialog(final JSONObject player) throws JSONException
    {
        // Stores the chosen player for submitOffer and opens a text-input sheet given the minimum
        // bid. In auctions with bid_minimum "QUOTAZIONE" the minimum is the player's value,
        // otherwise 1. Blank, non-integer, zero or negative entries, or ones below the minimum,
        // show an error toast; a valid one closes the sheet and calls submitOffer.
        selectedPlayerName = player.getString("name");

        final int minimumBid;
        if (transferType.equalsIgnoreCase("ASTA") && leagueData.getJSONObject("options").optString("bid_minimum", "1").equalsIgnoreCase("QUOTAZIONE")) {
            minimumBid = player.getInt("value");
        }
        else {
            minimumBid = 1;
        }

        final BottomSheetLayout bottomSheetLayout = (BottomSheetLayout) findViewById(R.id.bottomSheet);
        BottomSheetHelper sheetHelper = new BottomSheetHelper(bottomSheetLayout);
        sheetHelper.showTextInput(LeagueTransfersActivity.this, "Fai un'offerta per " + selectedPlayerName.toUpperCase(), String.valueOf(minimumBid), "Offri", "Annulla", new BottomSheetHelper.ClickCallback()
        {
            @Override
            public void onClick()
            {
                bottomSheetLayout.dismissSheet();
            }
        }, new BottomSheetHelper.TextCallback()
        {
            @Override
            public void onClick(String text)
            {
                try
                {
                    // Example: with minimum 15, "10" and "abc" are rejected, while " 15 " is
                    // trimmed and accepted.
                    if (text.isEmpty() || text.trim().isEmpty()) throw new Exception();

                    int offer = Integer.parseInt(text.trim());
                    if (offer <= 0 || offer < minimumBid) throw new Exception();

                    bottomSheetLayout.dismissSheet();
                    submitOffer(offer);
                } catch (Exception e) {
                    ToastUtils.error(LeagueTransfersActivity.this, "L'importo inserito non e' valido").show();
                }
            }
        });
    }

	/**
	 * Opens the picker's filter dialog. Checkbox, slider and radio changes write selectedRoles,
	 * minValue, maxValue and sortOrder at once, but the list is re-filtered only on OK; a
	 * cancelled dialog keeps the new values, which the next search keystroke applies. It reads
	 * allPlayers, so a picker must have been shown first.
	 */
	public void showFilterDialog(View v)
    {
        final Dialog d = new Dialog(LeagueTransfersActivity.this);
        d.setContentView(R.layout.league_free_players_filter);

        TextView rolesLabel = (TextView) d.findViewById(R.id.rolesLabel);
        rolesLabel.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));

        TextView valueLabel = (TextView) d.findViewById(R.id.valueLabel);
        valueLabel.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));

        TextView orderLabel = (TextView) d.findViewById(R.id.orderLabel);
        orderLabel.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));

        CheckBox pRoleLabel = (CheckBox) d.findViewById(R.id.pRoleLabel);
        CheckBox dRoleLabel = (CheckBox) d.findViewById(R.id.dRoleLabel);
        CheckBox cRoleLabel = (CheckBox) d.findViewById(R.id.cRoleLabel);
        CheckBox tRoleLabel = (CheckBox) d.findViewById(R.id.tRoleLabel);
        CheckBox aRoleLabel = (CheckBox) d.findViewById(R.id.aRoleLabel);

        pRoleLabel.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
        dRoleLabel.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
        cRoleLabel.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
        tRoleLabel.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
        aRoleLabel.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));

        pRoleLabel.setChecked(selectedRoles.contains("P"));
        dRoleLabel.setChecked(selectedRoles.contains("D"));
        cRoleLabel.setChecked(selectedRoles.contains("C"));
        tRoleLabel.setChecked(selectedRoles.contains("T"));
        aRoleLabel.setChecked(selectedRoles.contains("A"));

        CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // The checkbox text itself is the role key, so each label must read exactly P, D,
                // C, T or A to match player roles.
                if (isChecked) {
                    selectedRoles.add(buttonView.getText().toString());
                }
                else {
                    selectedRoles.remove(buttonView.getText().toString());
                }
            }
        };
        pRoleLabel.setOnCheckedChangeListener(checkListener);
        dRoleLabel.setOnCheckedChangeListener(checkListener);
        cRoleLabel.setOnCheckedChangeListener(checkListener);
        tRoleLabel.setOnCheckedChangeListener(checkListener);
        aRoleLabel.setOnCheckedChangeListener(checkListener);

        // The slider's top is the highest player value, truncated, but at least 100. Example: a
        // top value of 250.7 gives 250; if nothing exceeds 100 it stays 100. A stored maxValue
        // above that top is pulled down to it.
        int maxVal = 100;
        for (JSONObject p : allPlayers) {
            try {
                double pVal = p.getDouble("value");
                if (pVal > maxVal) {
                    maxVal = (int) pVal;
                }
            } catch (JSONException e) { }
        }
        if (maxValue > maxVal) {
            maxValue = maxVal;
        }

        RangeSeekBar valueSeekBar = (RangeSeekBar) d.findViewById(R.id.valueRange);
        valueSeekBar.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
        valueSeekBar.setIndicatorTextDecimalFormat("0");
        valueSeekBar.setRange(1, maxVal);
        valueSeekBar.setProgress(minValue, maxValue);
        valueSeekBar.invalidate();

        valueSeekBar.setOnRangeChangedListener(new RangeSeekBarListener()
        {
            @Override
            public void onStartTouch(RangeSeekBar view, boolean isLeft) { }

            @Override
            public void onRangeChanged(RangeSeekBar view, float min, float max, boolean isFromUser)
            {
                // Slider floats are truncated to ints; applyPlayerFilters treats both ends as
                // inclusive.
                minValue = (int) min;
                maxValue = (int) max;
            }

            @Override
            public void onStopTouch(RangeSeekBar view, boolean isLeft) { }
        });

        RadioButton nameRadioButtom = (RadioButton) d.findViewById(R.id.nameRadioButtom);
        RadioButton valueRadioButtom = (RadioButton) d.findViewById(R.id.valueRadioButtom);
        RadioButton teamRadioButtom = (RadioButton) d.findViewById(R.id.teamRadioButtom);

        nameRadioButtom.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
        valueRadioButtom.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
        teamRadioButtom.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));

        RadioGroup orderRadioGroup = (RadioGroup) d.findViewById(R.id.orderRadioGroup);
        if (sortOrder == 0) {
            orderRadioGroup.check(R.id.nameRadioButtom);
        }
        else if (sortOrder == 1) {
            orderRadioGroup.check(R.id.valueRadioButtom);
        }
        else {
            orderRadioGroup.check(R.id.teamRadioButtom);
        }
        orderRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                // Any checked id other than name or value selects club order, stored as 2.
                if (checkedId == R.id.nameRadioButtom) {
                    sortOrder = 0;
                }
                else if (checkedId == R.id.valueRadioButtom) {
                    sortOrder = 1;
                }
                else {
                    sortOrder = 2;
                }
            }
        });

        Button okButton = (Button) d.findViewById(R.id.okButton);
        okButton.setTypeface(MyApplication.getTypeface("AkrobatBold"));

        okButton.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			    // OK is the only control here that re-runs the filter on the open picker.
			    d.dismiss();
			    applyPlayerFilters();
		    }
	    });

        d.setCancelable(true);
    	d.setCanceledOnTouchOutside(true);

        if (!d.isShowing()) {
            d.show();
        }
	}

	/**
	 * Both adapters open the detail screen with request code 0; a RESULT_OK return triggers a full
	 * reload from the server.
	 */
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 0 && resultCode == RESULT_OK) {
            reloadTransfers();
        }
    }

	/**
	 * Rebuilds visibleBids from bids: on tab 0 only requests whose bids array has an entry from
	 * myTeam, on tab 1 all of them. Name order applies when sortByDate is false, server order
	 * otherwise; then the status tab filter runs and the adapter is notified.
	 */
	private void refreshBids()
    {
		visibleBids.clear();

		if (bids != null) {
            TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayout);
            boolean onlyMyBids = tabLayout.getSelectedTabPosition() == 0;

            if (onlyMyBids) {
                // An exception inside the loop, such as a null myTeam, stops the scan and keeps
                // only the requests added so far.
                try {
                    for (JSONObject bidRequest : bids) {
                        JSONArray teamBids = bidRequest.getJSONArray("bids");
                        boolean myBid = false;

                        for (int j = 0; j < teamBids.length(); j++) {
                            if (teamBids.getJSONObject(j).getLong("team") == myTeam.getLong("id")) {
                                myBid = true;
                                break;
                            }
                        }

                        if (myBid) visibleBids.add(bidRequest);
                    }
                } catch (Exception ignored){ }
            }
            else {
                visibleBids.addAll(bids);
            }

            // With sortByDate true the list keeps the order of the getBids response.
            if (!sortByDate) {
                Collections.sort(visibleBids, new Comparator<JSONObject>() {
                    @Override
                    public int compare(JSONObject aBid, JSONObject bBid) {
                        try {
                            String a = aBid.getString("player");
                            String b = bBid.getString("player");

                            return a.compareTo(b);
                        } catch (JSONException e) {
                            return 0;
                        }
                    }
                });
            }
		}

		// Runs after the mine/all pass and the sort, so its filtered copy keeps that order.
		filterTransfersByStatus();

        if (adapter != null) adapter.notifyDataSetChanged();
	}

	/**
	 * Rebuilds playerNames from the keys of transfersByPlayer: a key must pass the status tab and,
	 * on tab 0, hold a bid from myTeam. Keys are then sorted by their position in biddingDates, or
	 * alphabetically when sortByDate is false. Nothing is listed while transfersByPlayer is null.
	 */
	private void refreshTransfers()
	{
		playerNames.clear();

		if (transfersByPlayer != null) {
			TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayout);
			boolean onlyMyBids = tabLayout.getSelectedTabPosition() == 0;

			// A JSON error inside the loop skips the sort and leaves playerNames partly filled.
			try {
				Iterator<String> keyIt = transfersByPlayer.keys();
				while (keyIt.hasNext()) {
					String key = keyIt.next();
					// The status check comes first, so the bid scan runs only for auctions in the
					// selected state.
					if (!matchesTransferTab(transfersByPlayer.getJSONObject(key))) continue;
					if (onlyMyBids) {
						JSONArray pBids = transfersByPlayer.getJSONObject(key).getJSONArray("transfers");
						for (int x = 0; x < pBids.length(); x++) {
							if (pBids.getJSONObject(x).getLong("team") == myTeam.getLong("id")) {
								playerNames.add(key);
								break;
							}
						}
					} else {
						playerNames.add(key);
					}
				}

				// Keys missing from biddingDates get index -1 and sort first. Example:
				// biddingDates [X, Y] and keys Y, Z, X sort to Z, X, Y.
				if (sortByDate && biddingDates != null) {
					// Ordina le aste in base alla data di apertura
					Collections.sort(playerNames, new Comparator<String>() {
						@Override
						public int compare(String aPlayer, String bPlayer) {
							// Compara l'ordine di apertura di ogni asta
							Integer aIndex = biddingDates.indexOf(aPlayer);
							Integer bIndex = biddingDates.indexOf(bPlayer);
							return aIndex.compareTo(bIndex);
						}
					});
				}
				else {
					// Natural String order, so upper-case names sort before lower-case ones.
					Collections.sort(playerNames);
				}
			} catch (JSONException e) { }
		}

		if (adapter != null) adapter.notifyDataSetChanged();
	}

	/**
	 * Auction status filter for one player entry. Status tab 3 accepts all; 0 accepts p, 1 accepts
	 * a or c, 2 accepts r, all compared ignoring case. Other statuses and any exception are
	 * rejected.
	 */
	private boolean matchesTransferTab(JSONObject t)
	{
		// A null or empty entry has no status to test and is accepted on every tab.
		if (t == null || t.length() == 0) return true;

		try {
			TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayoutStatus);

			if (tabLayout.getSelectedTabPosition() == 3) {
				return true;
			}

			String status = t.optString("status", "");

			if (tabLayout.getSelectedTabPosition() == 0) {
				return status.equalsIgnoreCase("p");
			}
			else if (tabLayout.getSelectedTabPosition() == 1) {
				return status.equalsIgnoreCase("a") || status.equalsIgnoreCase("c");
			}
			else if (tabLayout.getSelectedTabPosition() == 2) {
				return status.equalsIgnoreCase("r");
			}
		} catch (Exception ignored) { }

		return false;
	}

}
