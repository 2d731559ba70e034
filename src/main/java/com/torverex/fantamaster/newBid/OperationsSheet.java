/*
 * Shows a bottom sheet with three tabs of players (transfers, discarded and released) and reports
 * the action picked on a row through OperationListener. The constructor copies the three JSON
 * arrays into lists. show must then be called to inflate the sheet into the activity's bottomsheet
 * layout, build the tabs and attach PlayerAdapter. The shared mode field, set from the selected
 * tab, decides which list the adapter reads, which icon and team text each row gets, and what a
 * row click does. Transfer rows open a ReleaseCreditsDialog whose result comes back through
 * onRelease, while discarded and released rows call the listener directly, and each reported
 * action closes the sheet.
 */
package com.torverex.fantamaster.newBid;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.torverex.fantamaster.DimensionUtils;
import com.torverex.fantamaster.MyTabLayout;
import com.torverex.fantamaster.R;

import java.util.ArrayList;
import java.util.List;

import me.grantland.widget.AutofitHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class OperationsSheet implements ReleaseCreditsDialog.ReleaseListener {
    private AppCompatActivity activity = null;
    private BottomSheetLayout bottomSheet = null;

    private List<JSONObject> releasedPlayers = null;
    private List<JSONObject> transferPlayers = null;
    private List<JSONObject> discardedPlayers = null;

    /**
     * Fantasy teams looked up by owner id for transfer rows and dialogs; set through setOwnerTeams
     * and null until then.
     */
    private JSONArray ownerTeams = null;

    private MyTabLayout tabLayout = null;


    private LinearLayout pickerContainer;
    private RecyclerView playerList = null;
    private PlayerAdapter playerAdapter = null;


    private OperationListener operationListener = null;
    /**
     * Starts as transfers, the list that tab 0 shows.
     */
    private OperationMode mode = OperationMode.transfers;
    private JSONObject sheetData;
    /**
     * When false, rows hide the action icon and clicks do nothing.
     */
    private boolean showActions = false;

    /**
     * A null activity returns before the lists are built, leaving them null. An element that is
     * not a JSON object throws, which ends the copying there and skips init.
     */
    public OperationsSheet(AppCompatActivity activity, JSONArray released, JSONArray transferred, JSONArray discarded, JSONObject data, boolean showActions) {
        this.activity = activity;

        if (this.activity == null) {
            return;
        }

        try {

            sheetData = data;
            this.showActions = showActions;
            releasedPlayers = new ArrayList<>();
            transferPlayers = new ArrayList<>();
            discardedPlayers = new ArrayList<>();





            if (released != null) {
                for (int i=0; i<released.length(); i++) {
                    releasedPlayers.add(released.getJSONObject(i));
                }
            }

            if (transferred != null) {
                for (int i=0; i<transferred.length(); i++) {
                    transferPlayers.add(transferred.getJSONObject(i));
                }
            }

            if (discarded != null) {
                for (int i=0; i<discarded.length(); i++) {
                    discardedPlayers.add(discarded.getJSONObject(i));
                }
            }

            init();
        }
        catch (Exception e) {
        }
    }

    private void init() {

    }

    /**
     * Linear search by each team's id, where a team without id counts as 0. Callers pass -1 for a
     * player without an owner, so such a player matches no team and gets null.
     */
    private JSONObject findOwnerTeam(long ownerId) {
        try {
            if ((ownerTeams == null) || (ownerTeams.length() == 0)) {
                return null;
            }

            for (int i=0; i< ownerTeams.length(); i++) {
                if (ownerTeams.getJSONObject(i).optLong("id", 0) == ownerId) {
                    return ownerTeams.getJSONObject(i);
                }
            }

            return null;
        }
        catch (Exception e) {
            return null;
        }
    }

    private void onPlayerClicked(JSONObject player) {
        try {
            if ((player == null) || (player.length() == 0)) {
                return;
            }

            // With actions off, rows are display only.
            if (!showActions) {
                return;
            }

            // Transfers go through a dialog and report later via onRelease; discarded and released
            // rows report at once and close the sheet.
            if (mode == OperationMode.transfers) {
                showTransferDialog(player);
            }
            else if (mode == OperationMode.discarded) {
                if (operationListener != null) {
                    operationListener.onDiscarded(player);
                }
                dismissSheet();
            }
            else if (mode == OperationMode.released) {
                if (operationListener != null) {
                    operationListener.onReleased(player);
                }
                dismissSheet();
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * A tab change swaps every row, so the whole data set is refreshed rather than single items.
     */
    private void refreshList() {
        try {
            if (playerAdapter != null)
                playerAdapter.notifyDataSetChanged();
        }
        catch (Exception e) {
        }
    }

    private void showTransferDialog(JSONObject player) {
        try {

            if ((player == null) || player.length() == 0)
                return;

            // A missing, zero or negative value becomes 1 as the dialog's starting amount.
            int value = player.optInt("value", 1);
            if (value <= 0)
                value = 1;

            // team is null when the player has no owner or ownerTeams does not contain it.
            JSONObject team = findOwnerTeam(player.optLong("owner", -1));

            ReleaseCreditsDialog dialog = new ReleaseCreditsDialog(activity, team, player, value);

            // The sheet itself receives the dialog's result in onRelease.
            dialog.setListener(this);

            dialog.show();
        }
        catch (Exception e) {
        }
    }

    private enum OperationMode {
        transfers,
        discarded,
        released
    }


    private void onTabChanged() {
        try {
            // Positions follow the addTab order in show: 0 transfers, 1 discarded, 2 released. Any
            // other position leaves mode unchanged.
            if (tabLayout.getSelectedTabPosition() == 0) {
                mode = OperationMode.transfers;
            }
            else if (tabLayout.getSelectedTabPosition() == 1) {
                mode = OperationMode.discarded;
            }
            else if (tabLayout.getSelectedTabPosition() == 2) {
                mode = OperationMode.released;
            }

            refreshList();
        }
        catch (Exception e) {
        }
    }




    /**
     * Reads the outer mode and lists directly, so after mode changes, refreshList must run before
     * the rows match it.
     */
    private class PlayerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * An out-of-range position throws inside get and yields null, which bindPlayer turns into
         * a blank row.
         */
        private JSONObject playerAt(int position) {
            try {
                if (mode == OperationMode.transfers) {
                    return transferPlayers.get(position);
                }
                else if (mode == OperationMode.discarded) {
                    return discardedPlayers.get(position);
                }
                else if (mode == OperationMode.released) {
                    return releasedPlayers.get(position);
                }
                else
                    return null;
            }
            catch (Exception e) {
                return null;
            }
        }

        @Override
        public int getItemCount() {
            try {
                // A null list, as after a null activity in the constructor, makes size throw and
                // the count falls back to 0.
                if (mode == OperationMode.transfers) {
                    return transferPlayers.size();
                }
                else if (mode == OperationMode.discarded) {
                    return discardedPlayers.size();
                }
                else if (mode == OperationMode.released) {
                    return releasedPlayers.size();
                }
                else
                    return 0;
            }
            catch (Exception e) {
                return 0;
            }
        }

        public class PlayerViewHolder extends RecyclerView.ViewHolder {
            private RelativeLayout layoutMain = null;
            private ImageView actionIcon = null;

            private TextView roleText = null;
            private TextView nameText = null;
            private TextView teamText = null;
            private TextView valueText = null;



            public PlayerViewHolder(View v) {
                super(v);

                layoutMain = v.findViewById(R.id.layoutMain);
                actionIcon = v.findViewById(R.id.image_action);

                roleText = v.findViewById(R.id.playerRole);
                nameText = v.findViewById(R.id.playerName);
                AutofitHelper.create(nameText);
                teamText = v.findViewById(R.id.playerTeam);
                valueText = v.findViewById(R.id.playerValue);

            }

            /**
             * Holders are reused, so the text and the click listener are reset first; otherwise an
             * empty row would keep the previous player's text and still respond to clicks.
             */
            private void clearViews() {
                try {
                    layoutMain.setClickable(false);
                    layoutMain.setOnClickListener(null);

                    actionIcon.setImageDrawable(null);

                    roleText.setVisibility(View.INVISIBLE);
                    nameText.setText("");
                    teamText.setText("");
                    valueText.setText("-");

                }
                catch (Exception e) {
                }
            }

            public void bindPlayer(final JSONObject player, int position) {

                try {
                    clearViews();

                    if ((player == null) || player.length() == 0) {
                        return;
                    }

                    if (mode == OperationMode.transfers) {
                        actionIcon.setImageResource(R.drawable.trash_gray);
                    }
                    else if (mode == OperationMode.discarded) {
                        actionIcon.setImageResource(R.drawable.undo);
                    }
                    else if (mode == OperationMode.released) {
                        actionIcon.setImageResource(R.drawable.gavel_2);
                    }

                    // INVISIBLE rather than GONE keeps the row layout the same with and without
                    // actions.
                    actionIcon.setVisibility(showActions ? View.VISIBLE : View.INVISIBLE);

                    String playerName = player.optString("name", "");
                    String playerTeam = player.optString("team", "");
                    String playerRole = player.optString("role", "");

                    nameText.setText(playerName.toUpperCase());

                    // Transfer rows show the owning fantasy team from ownerTeams; the other tabs
                    // show the player's own team field. Both are uppercased, and an unknown owner
                    // gives empty text.
                    if (mode == OperationMode.transfers) {
                        long ownerId = player.optLong("owner", -1);
                        JSONObject ownerTeam = findOwnerTeam(ownerId);
                        String ownerTeamName = "";
                        if (ownerTeam != null) {
                            ownerTeamName = ownerTeam.optString("team_name", "");
                        }
                        teamText.setText(ownerTeamName.toUpperCase());
                    }
                    else {
                        teamText.setText(playerTeam.toUpperCase());
                    }

                    roleText.setText(playerRole);
                    // Only the exact codes P, D, C, T and A get a badge; any other role, including
                    // lowercase or empty, hides it.
                    switch (playerRole) {
                        case "P":
                            roleText.setBackgroundResource(R.drawable.guida_gk_small_background);
                            roleText.setVisibility(View.VISIBLE);
                            break;

                        case "D":
                            roleText.setBackgroundResource(R.drawable.guida_df_small_background);
                            roleText.setVisibility(View.VISIBLE);
                            break;

                        case "C":
                            roleText.setBackgroundResource(R.drawable.guida_md_small_background);
                            roleText.setVisibility(View.VISIBLE);
                            break;

                        case "T":
                            roleText.setBackgroundResource(R.drawable.guida_playmaker_small_background);
                            roleText.setVisibility(View.VISIBLE);
                            break;

                        case "A":
                            roleText.setBackgroundResource(R.drawable.guida_at_small_background);
                            roleText.setVisibility(View.VISIBLE);
                            break;

                        default:
                            roleText.setVisibility(View.INVISIBLE);
                    }

                    // isNull is true both for a missing key and for JSON null, so in those cases
                    // the "-" set by clearViews stays.
                    if (!player.isNull("value")) {
                        valueText.setText(String.format("%d", player.getInt("value")));
                    }

                    layoutMain.setClickable(true);
                    // The listener captures this player, so rebinding the holder replaces it with
                    // the new one.
                    layoutMain.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onPlayerClicked(player);
                        }
                    });

                }
                catch (Exception e) {
                }

            }

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            PlayerViewHolder vh = null;
            try {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.new_bid_operations_player_picker_item, parent, false);

                vh = new PlayerViewHolder(v);
            }
            catch (Exception e) {
            }
            return vh;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
            try {
                ((PlayerViewHolder)vh).bindPlayer(playerAt(position), position);
            }
            catch (Exception e) {
            }
        }
    }


    /**
     * Does nothing before show has found the bottom sheet.
     */
    public void dismissSheet() {
        try {
            if (bottomSheet != null) {
                bottomSheet.dismissSheet();
            }
        }
        catch (Exception e) {
        }
    }

    public void setOperationListener(OperationListener listener) {
        this.operationListener = listener;
    }

    public void setOwnerTeams(JSONArray ownerTeams) {
        this.ownerTeams = ownerTeams;
    }

    public void show() {
        try {
            // The sheet peeks at the screen height minus 100 dp, converted to pixels; e.g. a 740
            // dp screen peeks at 640 dp.
            int height = DimensionUtils.getScreenHeightDp() - 100;

            // The activity layout must contain a BottomSheetLayout with id bottomsheet; otherwise
            // the next call throws and the rest of show is skipped.
            bottomSheet = activity.findViewById(R.id.bottomsheet);
            bottomSheet.setPeekSheetTranslation(DimensionUtils.dpToPx(height));

            View view = LayoutInflater.from(activity).inflate(R.layout.new_bid_operations_picker_layout, bottomSheet, false);
            bottomSheet.showWithSheetView(view);

            ImageView close = view.findViewById(R.id.image_close);
            close.setClickable(true);
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissSheet();
                }
            });

            tabLayout = view.findViewById(R.id.roleTabLayout);
            tabLayout.addTab(tabLayout.newTab().setText("TRASFERIMENTI"));
            tabLayout.addTab(tabLayout.newTab().setText("SCARTATI"));
            tabLayout.addTab(tabLayout.newTab().setText("SVINCOLATI"));
            // Selecting tab 0 before adding the listener keeps onTabChanged from firing for the
            // initial tab, which already matches mode.
            tabLayout.getTabAt(0).select();

            tabLayout.addOnTabSelectedListener(new com.google.android.material.tabs.TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(com.google.android.material.tabs.TabLayout.Tab tab) {
                    onTabChanged();
                }

                @Override
                public void onTabUnselected(com.google.android.material.tabs.TabLayout.Tab tab) {
                }

                @Override
                public void onTabReselected(com.google.android.material.tabs.TabLayout.Tab tab) {
                }
            });

            playerList = view.findViewById(R.id.list);
            playerList.setVerticalScrollBarEnabled(false);
            playerList.setLayoutManager(new LinearLayoutManager(activity));

            // Created after the tabs, so its first pass shows the transfers list.
            playerAdapter = new PlayerAdapter();
            playerList.setAdapter(playerAdapter);
        }
        catch (Exception e) {
        }

    }

    /**
     * Called by ReleaseCreditsDialog with team first; it is forwarded as onTransferred with player
     * first, then team and value, and the sheet closes.
     */
    @Override
    public void onRelease(JSONObject team, JSONObject player, int value) {
        try {
            if (operationListener != null) {
                operationListener.onTransferred(player, team, value);
            }
            dismissSheet();
        }
        catch (Exception e) {
        }
    }

    /**
     * Every call from this class is followed by dismissSheet, so the sheet is gone when a handler
     * runs.
     */
    public interface OperationListener {
        void onTransferred(JSONObject player, JSONObject team, int value);
        void onDiscarded(JSONObject player);
        void onReleased(JSONObject player);
    }

}
