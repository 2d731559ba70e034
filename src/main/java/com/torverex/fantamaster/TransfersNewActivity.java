package com.torverex.fantamaster;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.makeramen.roundedimageview.RoundedImageView;

import com.loopj.android.http.JsonHttpResponseHandler;
import cache.CacheManager;
import cache.CacheWriteCallback;
import cz.msebera.android.httpclient.Header;
import toast.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TransfersNewActivity extends MyBaseActivity
{
    //views
    private TabLayout tabLayout = null;

    //lists
    private RecyclerView transfersList = null;
    private RecyclerView teamsList = null;

    //lists adapters
    private TransfersAdapter transfersAdapter = null;
    private TeamsAdapter teamsAdapter = null;

    private Dialog loadingDialog;

    /**
     * These are keys inside the per-team objects that parseTransfers builds, not fields of the
     * server response.
     */
    private final String inKey = "in";
    private final String outKey = "out";
    /**
     * Cache entry holding the raw JSON of the last non-empty response. It is read in onCreate and
     * overwritten after each successful load.
     */
    private final String cacheKey = "transfers_new";

    //logic
    private List<String> teamNames;
    /**
     * All transfers in response order, shown as-is in list mode.
     */
    private List<JSONObject> transfers;
    private List<JSONObject> filteredTransfers;
    /**
     * Maps a team name to an object with an "in" and an "out" array of per-team copies of
     * transfers.
     */
    private Map<String, JSONObject> transfersByTeam;
    /**
     * Index into teamNames. Its default 0 selects the first team once data arrives.
     */
    private int selectedTeamIndex = 0;

    //enums
    private enum DisplayMode
    {
        list, teams
    }
    private DisplayMode displayMode = DisplayMode.list;

    // selects given team and refreshes transfers list
    private void selectTeam(final int index)
    {
        // The transfers list is refreshed in finally, so the list redraws even when filtering
        // throws.
        try
        {
            // Changes the selected team index
            selectedTeamIndex = index;

            // Filters the transfers for the selected team
            filterTransfersForSelectedTeam();
        }
        catch (Exception e)
        {

        }
        finally
        {
            // Refreshes the transfers list
            refreshTransfersList();
        }
    }

    // updates visibility of teams list
    private void updateTeamsListVisibility()
    {
        try
        {
            // The horizontal teams strip is only meaningful in teams mode, so it is hidden while
            // the full list is shown.
            teamsList.setVisibility(displayMode == DisplayMode.list ? View.GONE : View.VISIBLE);
        }
        catch (Exception e)
        {

        }
    }

    // setup tab layout
    private void setupTabs()
    {
        try
        {
            // Initializes TabLayout
            tabLayout = (TabLayout)findViewById(R.id.tabLayout);

            // Adds tabs
            tabLayout.addTab(tabLayout.newTab().setText("Lista"));
            // Tab order must match onTabSelected, where position 0 means list mode.
            tabLayout.addTab(tabLayout.newTab().setText("Squadre"));

            // Initially selects tab to display
            tabLayout.getTabAt(0).select();

            // Sets listener for tab change
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
            {
                // The listener is attached after tab 0 is selected, so no callback fires at setup.
                // The initial list mode comes from the default of displayMode.
                @Override
                public void onTabSelected(TabLayout.Tab tab)
                {
                    // Manages a tab selected
                    TransfersNewActivity.this.onTabSelected(tab.getPosition());
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab)
                {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab)
                {

                }
            });
        }
        catch (Exception e)
        {

        }
    }

    // load transfers informations
    private void loadTransfers(final boolean showDialog)
    {
        try
        {
            // Only the first load without usable cache blocks the screen. A refresh over cached
            // data runs silently.
            if (showDialog)
            {
                //Shows loading dialog
                loadingDialog = ProgressDialogs.show(this, "Trasferimenti",
                        "Caricamento in corso...", true, false);
            }

            //Sends the request
            ApiClient.getTransfers(new JsonHttpResponseHandler()
            {
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject jsonObject)
                {
                    //Checks if the activity is destroyed
                    if (isDestroyed())
                    {
                        return;
                    }

                    //Hides loading dialog
                    if (loadingDialog != null)
                    {
                        loadingDialog.dismiss();
                    }

                    //Shows the error
                    try
                    {
                        // The error body may be null or lack "error_message". Either case throws
                        // and falls back to the generic message.
                        String errorMessage = jsonObject.getString("error_message");
                        ToastUtils.normal(TransfersNewActivity.this, errorMessage,
                                Toast.LENGTH_LONG).show();
                    }
                    catch (Exception innerException)
                    {
                        ToastUtils.normal(TransfersNewActivity.this, "Si e' verificato un errore",
                                Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
                {
                    //Checks if the activity is destroyed
                    if (isDestroyed())
                    {
                        return;
                    }

                    //Hides loading dialog
                    if (loadingDialog != null)
                    {
                        loadingDialog.dismiss();
                    }

                    //Shows the error
                    ToastUtils.normal(TransfersNewActivity.this, "Si e' verificato un errore",
                            Toast.LENGTH_LONG).show();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject)
                {
                    // The finally block dismisses the dialog on every path, including the early
                    // returns for a destroyed activity or an empty response.
                    try
                    {
                        //Checks if the activity is destroyed
                        if (isDestroyed())
                        {
                            return;
                        }

                        //Checks if the response is null or empty
                        if (jsonObject == null || jsonObject.length() == 0)
                        {
                            ToastUtils.normal(TransfersNewActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                            // An empty or null response is neither parsed nor cached, so the
                            // previous cached data stays in place for the next launch.
                            return;
                        }

                        //Parses the response
                        parseTransfers(jsonObject);

                        //Adds response to cache
                        CacheManager.putAsync(cacheKey, jsonObject.toString(), new CacheWriteCallback()
                        {
                            @Override
                            public void onSuccess()
                            {

                            }

                            @Override
                            public void onFailure(Exception e)
                            {
                            }
                        });

                    }
                    catch (Exception innerException)
                    {
                        ToastUtils.normal(TransfersNewActivity.this, "Si e' verificato un errore",
                                Toast.LENGTH_LONG).show();
                    }
                    finally
                    {
                        if (loadingDialog != null)
                        {
                            loadingDialog.dismiss();

                        }
                    }

                }
            });
        }
        catch (Exception e)
        {

        }

    }

    // manages a tab selected
    private void onTabSelected(final int position)
    {
        try
        {
            // Positions follow the tab order added in setupTabs: 0 is "Lista", any other position
            // is treated as "Squadre".
            if (position == 0)
            {
                displayMode = DisplayMode.list;
            }
            else
            {
                displayMode = DisplayMode.teams;
            }

            // Refreshes the views
            refreshViews();
        }
        catch (Exception e)
        {

        }
    }

    // refresh transfers list
    private void refreshTransfersList()
    {
        try
        {
            // Notifies that data has changed
            if (transfersAdapter != null)
            {
                transfersAdapter.notifyDataSetChanged();
            }

            // Scrolls to first item
            transfersList.smoothScrollToPosition(0);
        }
        catch (Exception e)
        {
            Log.e("EX", e.getLocalizedMessage());
        }
    }

    // refresh teams list
    private void refreshTeamsList()
    {
        try
        {
            // Notifies that data has changed
            if (teamsAdapter != null)
            {
                teamsAdapter.notifyDataSetChanged();
            }
        }
        catch (Exception e)
        {

        }
    }

    // refresh views (lists)
    private void refreshViews()
    {
        try
        {
            // Updates teams list visibility
            updateTeamsListVisibility();

            // Refreshes the transfers list
            refreshTransfersList();
        }
        catch (Exception e)
        {

        }
    }

    // filter transfers for selected team
    private void filterTransfersForSelectedTeam()
    {
        // The filtered list is rebuilt from transfersByTeam on every call: all IN transfers of the
        // selected team first, then all OUT ones. On any early return or exception it stays empty,
        // and the teams view shows no rows. An empty teamNames makes get() throw, which also
        // leaves it empty.
        try
        {
            // Clears previous filtered transfers
            filteredTransfers.clear();

            // Initializes a new list for the filtered transfers
            filteredTransfers = new ArrayList<>();

            // Gets the name of the team selected by the user
            String targetTeamName = teamNames.get(selectedTeamIndex);

            // Checks if the team name is set
            if (targetTeamName == null || targetTeamName.isEmpty())
            {
                return;
            }

            // Gets the transfers for the target team
            JSONObject targetTeamTransfers = transfersByTeam.get(targetTeamName);

            // Checks if there are transfers for this team
            if (targetTeamTransfers == null || targetTeamTransfers.length() == 0)
            {
                // No transfer to process
                return;
            }

            // Cycles all the transfers of this team
            if (targetTeamTransfers.has(inKey) && !targetTeamTransfers.isNull(inKey))
            {
                // Gets the transfers for the target team considering new team
                JSONArray inTransfers = targetTeamTransfers.getJSONArray(inKey);

                // Cycles the IN transfers
                for (int i = 0; i < inTransfers.length(); i++)
                {
                    // Adds current transfer
                    filteredTransfers.add(inTransfers.getJSONObject(i));
                }
            }

            if (targetTeamTransfers.has(outKey) && !targetTeamTransfers.isNull(outKey))
            {
                // Gets the transfers for the target team considering old team
                JSONArray outTransfers = targetTeamTransfers.getJSONArray(outKey);

                // Cycles the OUT transfers
                for (int i = 0; i < outTransfers.length(); i++)
                {
                    // Adds current transfer
                    filteredTransfers.add(outTransfers.getJSONObject(i));
                }
            }
        }
        catch (Exception e)
        {

        }
    }

    // parse transfers response
    private void parseTransfers(final JSONObject jsonObject)
    {
        // The collections are replaced, not cleared, on every parse, whether from cache or
        // network. selectedTeamIndex is kept, so the network result re-filters the team chosen
        // while cached data was shown. The finally block refreshes both lists even when the
        // response is empty or parsing fails part-way.
        try
        {
            // Resets transfers and teams
            teamNames = new ArrayList<>();
            transfers = new ArrayList<>();
            transfersByTeam = new HashMap<>();

            // Checks response
            if (jsonObject == null || jsonObject.length() == 0)
            {
                return;
            }

            // Checks if contains teams
            if (jsonObject.has("teams") && !jsonObject.isNull("teams"))
            {
                // Gets the teams
                JSONArray teamsArray = jsonObject.getJSONArray("teams");

                // Cycles all the team objects and builds the teams list
                for (int i = 0; i < teamsArray.length(); i++)
                {
                    // Gets the team name for current position
                    String teamName = teamsArray.getString(i);

                    // Adds the team name
                    teamNames.add(teamName);
                }
            }

            // Checks if contains transfers
            if (jsonObject.has("transfers") && !jsonObject.isNull("transfers"))
            {
                // Gets the transfers
                JSONArray transfersArray = jsonObject.getJSONArray("transfers");

                // Cycles all the transfer objects and builds the transfers list
                for (int i = 0; i < transfersArray.length(); i++)
                {
                    // Gets the transfer for current position
                    JSONObject currentTransferObject = transfersArray.getJSONObject(i);

                    // Adds current transfer
                    transfers.add(currentTransferObject);
                }
            }

            // Checks if there are data to process
            if (teamNames.isEmpty() || transfers.isEmpty())
            {
                // No data to parse
                filteredTransfers.clear();
                return;
            }

            // Cycles the teams to create a JSONObject for each
            for (String singleTeamName : teamNames)
            {
                // Builds the new empty JSON object for current team
                JSONObject currentTeamTransfers = new JSONObject();

                // Adds key to state IN transfers
                currentTeamTransfers.put(inKey, new JSONArray());

                // Adds key to state OUT transfers
                currentTeamTransfers.put(outKey, new JSONArray());

                // Adds the team name together with the JSONObject for the transfers
                transfersByTeam.put(singleTeamName, currentTeamTransfers);
            }

            // Cycles all the transfers to populate the JSONObject associated to each team
            for (JSONObject singleTransfer : transfers)
            {
                // Gets name of the new team
                String newTeamName = singleTransfer.optString("new_team", "");

                // Gets name of the old team
                String oldTeamName = singleTransfer.optString("old_team", "");

                // Checks if current transfer contains a valid new team name
                if (transfersByTeam.containsKey(newTeamName))
                {
                    // Clones current transfer object
                    JSONObject singleTransferIn = new JSONObject(singleTransfer.toString());

                    // Checks if this is the first IN transfer
                    if (transfersByTeam.get(newTeamName).getJSONArray(inKey).length() == 0)
                    {
                        // Only the first IN transfer of each team gets "internal_type", so in
                        // teams mode it acts as a section header ("Arrivi") above that team's
                        // arrivals. The JSON was cloned just above because one transfer can be IN
                        // for its new team and OUT for its old team; marking the shared object
                        // would put both headers on it and leak into the unfiltered list.
                        singleTransferIn.put("internal_type", "Arrivi");
                    }

                    // Adds current IN transfer to the correct team
                    transfersByTeam.get(newTeamName).getJSONArray(inKey).put(singleTransferIn);
                }

                // Checks if current transfer contains a valid old team name
                if (transfersByTeam.containsKey(oldTeamName))
                {
                    // Clones current transfer object
                    JSONObject singleTransferOut = new JSONObject(singleTransfer.toString());

                    // Checks if this is the first OUT transfer
                    if (transfersByTeam.get(oldTeamName).getJSONArray(outKey).length() == 0)
                    {
                        // Same header rule for departures: only the first OUT transfer of a team
                        // carries "Partenze". Since filtering adds IN before OUT, this header
                        // always sits at the start of the second section.
                        singleTransferOut.put("internal_type", "Partenze");
                    }

                    // Adds current OUT transfer to the correct team
                    transfersByTeam.get(oldTeamName).getJSONArray(outKey).put(singleTransferOut);
                }
            }

            // Filters the transfers for the selected team
            filterTransfersForSelectedTeam();
        }
        catch (Exception e)
        {

        }
        finally
        {
            // Refreshes the lists
            refreshTransfersList();
            refreshTeamsList();
        }
    }

    //General events

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        try
        {
            //init context
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_transfers_new);

            //init lists
            teamNames = new ArrayList<>();
            transfers = new ArrayList<>();
            filteredTransfers = new ArrayList<>();
            transfersByTeam = new HashMap<>();

            //Setup tab layout
            setupTabs();

            //teams list
            teamsAdapter = new TeamsAdapter();
            teamsList = findViewById(R.id.teamsList);
            // Plain LinearLayoutManager turned horizontal, so the team badges scroll sideways.
            LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(this);
            horizontalLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
            teamsList.setLayoutManager(horizontalLayoutManager);
            teamsList.setHorizontalScrollBarEnabled(false);
            teamsList.setAdapter(teamsAdapter);

            //transfers list
            transfersAdapter = new TransfersAdapter();
            transfersList = findViewById(R.id.transfersList);
            LinearLayoutManager verticalLayoutManager = new LinearLayoutManager(this);
            verticalLayoutManager.setOrientation(RecyclerView.VERTICAL);
            transfersList.setLayoutManager(verticalLayoutManager);
            transfersList.setVerticalScrollBarEnabled(false);
            transfersList.setVisibility(View.VISIBLE);
            transfersList.setAdapter(transfersAdapter);

            // Updates teams list visibility
            updateTeamsListVisibility();

            //Tries to load data from cache
            boolean triedFromCache = false;

            // Cached data is parsed before the network request so the screen fills immediately.
            // triedFromCache becomes true only after a non-empty cached object was parsed.
            // Otherwise loadTransfers shows the blocking dialog.
            try
            {
                if (CacheManager.contains(cacheKey))
                {
                    //Gets the cached data
                    String cacheData = CacheManager.get(cacheKey, String.class);

                    //Checks if the cache data are valid
                    if (cacheData != null && !cacheData.isEmpty())
                    {
                        //Parses the cache data to a JSONObject
                        JSONObject cacheDataObject = new JSONObject(cacheData);

                        //Checks if the cache data have been correctly parsed to a JSONObject
                        if (cacheDataObject.length() > 0)
                        {
                            //Parses the cache data
                            parseTransfers(cacheDataObject);

                            //Sets the flag tried from cache to true
                            triedFromCache = true;
                        }
                    }
                }
            }
            catch (Exception e)
            {
                triedFromCache = false;
            }

            //Loads transfers, displaying loading dialog only if nothing was loaded from cache
            loadTransfers(!triedFromCache);

            try
            {
                MyApplication app = ((MyApplication)getApplication());
                app.maybeShowInterstitial(this);
            }
            catch (Exception ignored)
            {

            }

            AnalyticsHelper.noop();
            AnalyticsHelper.logEvent("Transfers");
        }
        catch (Exception e)
        {

        }
    }
    
    private class TeamsAdapter extends RecyclerView.Adapter<TeamsAdapter.TeamViewHolder>
    {
        public class TeamViewHolder extends RecyclerView.ViewHolder
        {
            RelativeLayout container;
            RoundedImageView logo;
            TextView name;

            public TeamViewHolder(final View view)
            {
                super(view);

                //Gets views references from XML layout
                container = (RelativeLayout)view;
                logo = view.findViewById(R.id.teamLogo);
                name = view.findViewById(R.id.teamName);
            }
        }

        //binds the team into the view holder
        @Override
        public void onBindViewHolder(final TeamViewHolder holder, final int position)
        {
            try
            {
                //Gets current team
                String currentTeamName = teamNames.get(position);

                //loads team's logo
                MyApplication.loadTeamLogo(holder.logo, currentTeamName);
                // Only the first three letters of the team name, upper-cased, are shown under the
                // logo.
                holder.name.setText(currentTeamName.toUpperCase().substring(0, 3));
                
                //Checks if this is the team currently selected
                if (selectedTeamIndex == position)
                {
                    holder.name.setTextColor(Color.WHITE);
                    holder.container.setBackground(ContextCompat.getDrawable(TransfersNewActivity.this, R.drawable.background_matches_expected_selected));
                    // The selected team is not clickable. The listener is cleared because a
                    // recycled holder could still carry the listener of an earlier unselected row.
                    holder.container.setClickable(false);
                    holder.container.setOnClickListener(null);
                }
                else
                {
                    holder.name.setTextColor(ContextCompat.getColor(TransfersNewActivity.this, R.color.colorPrimary));
                    holder.container.setBackground(ContextCompat.getDrawable(TransfersNewActivity.this, R.drawable.background_matches_expected));
                    holder.container.setClickable(true);
                    holder.container.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(final View view)
                        {
                            try
                            {
                                // Updates the currently selected team
                                teamsAdapter.notifyItemChanged(TransfersNewActivity.this.selectedTeamIndex);
                                // The old index is read before selectTeam overwrites
                                // selectedTeamIndex, so both the previously selected row and the
                                // clicked row are rebound. The rebinding runs later, after the
                                // index has changed, so each row draws its new state.
                                teamsAdapter.notifyItemChanged(position);

                                // Selects given team index
                                selectTeam(position);
                            }
                            catch (Exception e)
                            {

                            }
                        }
                    });
                }
            }
            catch (Exception e)
            {
            
            }
        }
        
        @Override
        public TeamsAdapter.TeamViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType)
        {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.transfers_team_layout, parent, false);

            //return new view holder
            return new TeamViewHolder(view);
        }

        @Override
        public int getItemCount()
        {
            return teamNames.size();
        }


        @Override
        public int getItemViewType(int position)
        {
            return super.getItemViewType(position);
        }
    }

    private class TransfersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        public class TransferViewHolder extends RecyclerView.ViewHolder
        {
            private View spacer = null;
            private TextView typeText = null;
            private TextView titleText = null;
            private TextView subtitleText = null;
            private ImageView firstTeamLogo = null;
            private TextView firstTeamLabel = null;
            private ImageView secondTeamLogo = null;
            private TextView secondTeamLabel = null;

            public TransferViewHolder(final View itemView)
            {
                super(itemView);

                // Gets views references
                spacer = itemView.findViewById(R.id.viewSpacer);
                typeText = itemView.findViewById(R.id.textType);
                titleText = itemView.findViewById(R.id.textTitle);
                subtitleText = itemView.findViewById(R.id.textSubTitle);
                firstTeamLogo = itemView.findViewById(R.id.firstTeamLogo);
                firstTeamLabel = itemView.findViewById(R.id.firstTeamLabel);
                secondTeamLogo = itemView.findViewById(R.id.secondTeamLogo);
                secondTeamLabel = itemView.findViewById(R.id.secondTeamLabel);
            }

            /**
             * Recycled holders keep the previous row's text and images, so every field is reset
             * before binding. The spacer is shown only in list mode.
             */
            private void clearViews()
            {
                try
                {
                    // Sets visibility of spacer
                    spacer.setVisibility(displayMode == DisplayMode.list ? View.VISIBLE : View.GONE);

                    // Resets views
                    typeText.setText("");
                    typeText.setVisibility(View.GONE);
                    titleText.setText("");
                    subtitleText.setText("");
                    firstTeamLabel.setText("");
                    secondTeamLabel.setText("");
                    firstTeamLogo.setImageDrawable(null);
                    secondTeamLogo.setImageDrawable(null);
                }
                catch (Exception e)
                {

                }
            }

            public void bind(final JSONObject transfer, final int position)
            {
                try
                {
                    // Clears the views
                    clearViews();

                    // Checks the transfer object
                    if (transfer == null || transfer.length() == 0)
                    {
                        // No transfers to set
                        return;
                    }

                    // Section headers appear only in teams mode. In list mode, typeText stays
                    // hidden by clearViews, even if the object carries "internal_type".
                    if (displayMode == DisplayMode.teams)
                    {
                        // Gets the internal_type
                        String transferInternalType = transfer.optString("internal_type", "");

                        // Checks the internal type
                        if (!transferInternalType.isEmpty())
                        {
                            // Sets internal type to views
                            typeText.setText(transferInternalType);
                            typeText.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            // Hides internal type
                            typeText.setText("");
                            typeText.setVisibility(View.GONE);
                        }
                    }


                    // Sets player name
                    titleText.setText(transfer.optString("name", "-"));

                    // Gets the transfer type
                    String transferType = transfer.optString("transfer_type", "-");

                    // Gets the date
                    String transferDate = transfer.optString("transfer_date", "-");

                    // Checks if transfer type value is set and different from "-"
                    if (transferType.isEmpty() || transferType.equalsIgnoreCase("-"))
                    {
                        // Sets the date only
                        subtitleText.setText(transferDate.isEmpty() ? "" : transferDate);
                    }
                    else
                    {
                        // Sets the subtitle
                        subtitleText.setText(String.format("%s - %s", transferType, transferDate));
                    }

                    // Gets old team name
                    String oldTeamName = transfer.optString("old_team", "");

                    // Sets team name
                    firstTeamLabel.setText(oldTeamName);

                    // Checks team's name
                    if (teamNames.contains(oldTeamName))
                    {
                        // Loads old team's logo
                        MyApplication.loadTeamLogo(firstTeamLogo, oldTeamName);
                    }
                    else
                    {
                        // Sets no logo icon
                        firstTeamLogo.setImageResource(R.drawable.team_nologo);
                    }

                    // Gets new team name
                    String newTeamName = transfer.optString("new_team", "");

                    // Sets team name
                    secondTeamLabel.setText(newTeamName);

                    // Checks team's name
                    if (teamNames.contains(newTeamName))
                    {
                        // Loads new team's logo
                        MyApplication.loadTeamLogo(secondTeamLogo, newTeamName);
                    }
                    else
                    {
                        // Sets no logo icon
                        secondTeamLogo.setImageResource(R.drawable.team_nologo);
                    }
                }
                catch (Exception e)
                {

                }
            }
        }

        // Gets the transfer at target position
        private JSONObject getTransferAt(final int position)
        {
            // Returns null when the active list is empty or the position is out of range. bind
            // then leaves the row blank.
            try
            {
                // Gets the correct transfer based on current displayMode
                if (displayMode == DisplayMode.list)
                {
                    // Checks transfers
                    if (transfers == null || transfers.isEmpty())
                    {
                        // No transfers available to use in the list
                        return null;
                    }

                    // Returns the transfer at target position in the transfers list
                    return transfers.get(position);
                }
                else
                {
                    // Checks transfers
                    if (filteredTransfers == null || filteredTransfers.isEmpty())
                    {
                        // No transfers available to use in the list
                        return null;
                    }

                    // Returns the transfer at target position in the filtered transfers list
                    return filteredTransfers.get(position);
                }
            }
            catch (Exception e)
            {

            }

            // Error on get transfer
            return null;
        }

        @Override
        public int getItemCount()
        {
            // The field is read on every call because filterTransfersForSelectedTeam replaces
            // filteredTransfers with a new list. The count switches with displayMode without
            // swapping adapters.
            try
            {
                // Gets the correct transfers list based on current displayMode
                if (displayMode == DisplayMode.list)
                {
                    return transfers.size();
                }
                else
                {
                    return filteredTransfers.size();
                }
            }
            catch (Exception e)
            {

            }

            // Error on list size
            return 0;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position)
        {
            try
            {
                // Casts the view holder
                TransferViewHolder transferViewHolder = (TransferViewHolder)holder;

                // Sets views
                transferViewHolder.bind(getTransferAt(position), position);
            }
            catch (Exception e)
            {

            }
        }

        /**
         * There is a single view type. Headers are not separate rows but a visible typeText inside
         * the first IN or OUT row.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType)
        {
            // Gets the inflater
            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            // Inflates the view
            View view = inflater.inflate(R.layout.transfer_new_list_item,
                    parent, false);

            // Creates a new item for current position
            final TransferViewHolder transferViewHolder = new TransferViewHolder(view);

            // Returns the view holder
            return transferViewHolder;
        }
    }
}
