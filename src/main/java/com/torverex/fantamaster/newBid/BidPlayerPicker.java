/*
 * Lets the user pick a player from a list in a bottom sheet, filter that list by role tab and by
 * name, and act on the chosen player. showSheet builds the sheet and its views and runs the first
 * filter. Each tab or query change cancels a pending filter task and starts a new one that
 * rebuilds filteredPlayers, which the adapter reads. Tapping a row opens BidPlayerDialog with this
 * object as its listener. Call and discard go straight to the PickerListener, while assign first
 * opens AssignPlayerDialog and forwards that dialog's team, player and amount; each forwarded
 * action also dismisses the sheet.
 */
package com.torverex.fantamaster.newBid;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.google.android.material.tabs.TabLayout;
import com.torverex.fantamaster.DimensionUtils;
import com.torverex.fantamaster.MyApplication;
import com.torverex.fantamaster.MyTabLayout;
import com.torverex.fantamaster.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import me.grantland.widget.AutofitHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class BidPlayerPicker implements BidPlayerDialog.BidActionListener, AssignPlayerDialog.AssignListener {

    public interface PickerListener {
        void onPickerCall(JSONObject player);
        void onPickerAssign(JSONObject team, JSONObject player, int amount);
        void onPickerDiscard(JSONObject player);
    }

    private BottomSheetLayout sheet = null;
    private AppCompatActivity activity = null;
    /**
     * When true, an extra tab labeled T is added just before A.
     */
    private boolean includeTeamRole = false;
    /**
     * Every player given to the constructor, in input order; each filter run scans this list.
     */
    private List<JSONObject> allPlayers = null;
    /**
     * The list the adapter shows. runFilter replaces it with an empty list and fills it when its
     * task finishes.
     */
    private List<JSONObject> filteredPlayers = null;
    private MyTabLayout roleTabs = null;
    private LinearLayout mainLayout = null;
    private SearchView searchView = null;
    private RecyclerView list = null;
    private PlayerAdapter adapter = null;
    /**
     * The latest filter task, cancelled before a newer one starts.
     */
    private AsyncTask<Void, Void, List<JSONObject>> loadTask = null;
    private PickerListener listener = null;
    /**
     * Stored by setTeams and handed unchanged to AssignPlayerDialog as its bids argument.
     */
    private JSONArray bids = null;
    /**
     * Stored by setFullTeams and handed to AssignPlayerDialog as its team argument.
     */
    private JSONObject team = null;

    /**
     * Copies each element of players into allPlayers, and a null array gives an empty list. With a
     * null activity, allPlayers stays null, so runFilter returns at once. An element that isn't a
     * JSON object throws, which stops the copy there and keeps the players read before it.
     */
    public BidPlayerPicker(AppCompatActivity activity, JSONArray players, boolean includeTeamRole) {
        this.activity = activity;
        if (this.activity == null) return;
        try {
            this.includeTeamRole = includeTeamRole;
            allPlayers = new ArrayList<>();
            if (players != null)
                for (int i = 0; i < players.length(); i++)
                    allPlayers.add(players.getJSONObject(i));
        } catch (Exception e) {}
    }

    private void hideKeyboard() {
        try {
            // Before showSheet, searchView is still null, so there is nothing to hide.
            if (searchView == null) return;
            searchView.clearFocus();
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        } catch (Exception e) {}
    }

    // Filters the players by the selected role tab and the search text, sorted by name, in the background.
    private void runFilter() {
        try {
            // With no players the list is left alone; on first show filteredPlayers is then still
            // null and the adapter reports zero items.
            if (allPlayers == null || allPlayers.isEmpty()) return;
            scrollListToTop();
            // The visible list is emptied at once, so stale rows vanish while the background task
            // runs.
            filteredPlayers = new ArrayList<>();
            notifyListChanged();
            // The query is trimmed and lower-cased, and names are lower-cased before the substring
            // test, so "ab" matches a name containing "AB".
            String nameFilter = searchView.getQuery() != null ? searchView.getQuery().toString().trim().toLowerCase() : "";
            // Tab position 0 means all roles. Any other tab's text is compared, ignoring case,
            // with each player's role field, so the T tab shifting A's position does no harm.
            boolean showAllRoles = (roleTabs.getSelectedTabPosition() == 0);
            String selectedRole = null;
            if (!showAllRoles) selectedRole = roleTabs.getTabAt(roleTabs.getSelectedTabPosition()).getText().toString();
            // Final copies so the anonymous task can read them.
            final boolean finalShowAllRoles = showAllRoles;
            final String finalSelectedRole = selectedRole;

            loadTask = new AsyncTask<Void, Void, List<JSONObject>>() {
                @Override
                protected List<JSONObject> doInBackground(Void... voids) {
                    List<JSONObject> retList = new ArrayList<>();
                    try {
                        for (JSONObject player : allPlayers) {
                            // Checked for every player so a cancelled run stops scanning early.
                            // When a cancelled task returns, AsyncTask calls onCancelled instead
                            // of onPostExecute, so its null result never reaches the list.
                            if (loadTask.isCancelled()) return null;
                            if (!finalShowAllRoles && !player.optString("role","").equalsIgnoreCase(finalSelectedRole)) continue;
                            if (nameFilter.isEmpty() || player.optString("name","").toLowerCase().contains(nameFilter))
                                retList.add(player);
                        }
                        if (loadTask.isCancelled()) return null;
                        // Sorting by name uses String.compareTo, which is case-sensitive, so
                        // uppercase letters order before lowercase.
                        Collections.sort(retList, new Comparator<JSONObject>() {
                            @Override
                            public int compare(JSONObject o1, JSONObject o2) {
                                return o1.optString("name","").compareTo(o2.optString("name",""));
                            }
                        });
                    } catch (Exception e) {}
                    return retList;
                }
                @Override
                protected void onPostExecute(List<JSONObject> result) {
                    try {
                        super.onPostExecute(result);
                        // Appends to the list this run's runFilter created, then refreshes. An
                        // exception during scan or sort still delivers whatever was collected up
                        // to that point.
                        filteredPlayers.addAll(result);
                        notifyListChanged();
                    } catch (Exception e) {}
                }
            };
            loadTask.execute();
        } catch (Exception e) {}
    }

    private void notifyListChanged() {
        try { if (adapter != null) adapter.notifyDataSetChanged(); } catch (Exception e) {}
    }

    private void scrollListToTop() {
        try { list.scrollToPosition(0); } catch (Exception e) {}
    }

    /**
     * Used for tab changes; unlike the query listeners, it also hides the keyboard first.
     */
    private void onFilterChanged() {
        try {
            hideKeyboard();
            // Only a task that is still pending or running is cancelled; cancel(true) also
            // interrupts its background thread.
            if (loadTask != null && (loadTask.getStatus() == AsyncTask.Status.RUNNING || loadTask.getStatus() == AsyncTask.Status.PENDING))
                loadTask.cancel(true);
            runFilter();
        } catch (Exception e) {}
    }

    private void showPlayerDialog(JSONObject player) {
        try {
            hideKeyboard();
            // Null or empty rows never open a dialog; the keyboard is hidden either way.
            if (player == null || player.length() == 0) return;
            BidPlayerDialog dialog = new BidPlayerDialog(activity, player, this);
            dialog.show();
        } catch (Exception e) {}
    }

    // BidPlayerDialog.BidActionListener
    @Override public void onAssign(JSONObject player) {
        try {
            if (player == null || player.length() == 0) return;
            int minBid = player.optInt("value", 1);
            AssignPlayerDialog dialog = new AssignPlayerDialog(activity, player, bids, team, minBid);
            dialog.setListener(this);
            dialog.show();
        } catch (Exception e) {}
    }

    @Override public void onCall(JSONObject player) {
        try {
            // Null or empty players are ignored and leave the sheet open; the same holds for
            // onDiscard.
            if (player == null || player.length() == 0) return;
            if (listener != null) listener.onPickerCall(player);
            dismissSheet();
        } catch (Exception e) {}
    }

    // AssignPlayerDialog.AssignListener
    @Override public void onAssign(JSONObject team, JSONObject player, int value) {
        try {
            if (listener == null) { dismissSheet(); return; }
            dismissSheet();
            // The team is passed first, then the player, matching the onPickerAssign order.
            listener.onPickerAssign(team, player, value);
        } catch (Exception e) {}
    }

    @Override public void onDiscard(JSONObject player) {
        try {
            if (player == null || player.length() == 0) return;
            if (listener != null) listener.onPickerDiscard(player);
            dismissSheet();
        } catch (Exception e) {}
    }

    /**
     * AssignPlayerDialog receives bids and team as they stand when it opens, so calling these
     * setters later affects only later dialogs.
     */
    public void setFullTeams(JSONObject team) { this.team = team; }
    public void setListener(PickerListener listener) { this.listener = listener; }
    public void setTeams(JSONArray bids) { this.bids = bids; }

    /**
     * Safe to call before showSheet: sheet is null then and only the keyboard step runs.
     */
    public void dismissSheet() {
        try {
            hideKeyboard();
            if (sheet != null) sheet.dismissSheet();
        } catch (Exception e) {}
    }

    public void showSheet() {
        try {
            // The peek height is the screen height less 100 dp, converted to pixels; for example,
            // an 800 dp screen gives a 700 dp peek.
            int peek = DimensionUtils.getScreenHeightDp() - 100;
            // Requires a BottomSheetLayout with id bottomsheet in the activity's layout; without
            // it the calls throw and nothing is shown.
            sheet = (BottomSheetLayout) activity.findViewById(R.id.bottomsheet);
            sheet.setPeekSheetTranslation(DimensionUtils.dpToPx(peek));
            View view = LayoutInflater.from(activity).inflate(R.layout.new_bid_player_picker_layout, sheet, false);
            sheet.showWithSheetView(view);

            ImageView close = (ImageView) view.findViewById(R.id.image_close);
            close.setClickable(true);
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { dismissSheet(); }
            });

            roleTabs = (MyTabLayout) view.findViewById(R.id.roleTabLayout);
            // Tab texts must match the players' role values, since runFilter compares the two
            // directly.
            roleTabs.addTab(roleTabs.newTab().setText("TUTTI"));
            roleTabs.addTab(roleTabs.newTab().setText("P"));
            roleTabs.addTab(roleTabs.newTab().setText("D"));
            roleTabs.addTab(roleTabs.newTab().setText("C"));
            if (includeTeamRole) roleTabs.addTab(roleTabs.newTab().setText("T"));
            roleTabs.addTab(roleTabs.newTab().setText("A"));
            // The selection happens before the listener is attached, so it does not start a filter
            // while searchView and list are still null.
            roleTabs.getTabAt(0).select();
            roleTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override public void onTabSelected(TabLayout.Tab tab) { onFilterChanged(); }
                @Override public void onTabUnselected(TabLayout.Tab tab) {}
                @Override public void onTabReselected(TabLayout.Tab tab) {}
            });

            searchView = (SearchView) view.findViewById(R.id.searchView);
            try {
                // Tints the SearchView's internal search icon; a failure here is ignored so the
                // rest of setup continues.
                ImageView searchIcon = searchView.findViewById(R.id.search_button);
                searchIcon.setColorFilter(ContextCompat.getColor(activity, R.color.colorPrimary));
            } catch (Exception e) {}
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override public boolean onQueryTextSubmit(String query) {
                    // Both submit and every text change restart the filter, without hiding the
                    // keyboard.
                    if (loadTask != null && (loadTask.getStatus() == AsyncTask.Status.RUNNING || loadTask.getStatus() == AsyncTask.Status.PENDING))
                        loadTask.cancel(true);
                    runFilter();
                    return true;
                }
                @Override public boolean onQueryTextChange(String newText) {
                    if (loadTask != null && (loadTask.getStatus() == AsyncTask.Status.RUNNING || loadTask.getStatus() == AsyncTask.Status.PENDING))
                        loadTask.cancel(true);
                    runFilter();
                    return true;
                }
            });

            list = (RecyclerView) view.findViewById(R.id.list);
            list.setVerticalScrollBarEnabled(false);
            list.setLayoutManager(new LinearLayoutManager(activity));
            adapter = new PlayerAdapter();
            list.setAdapter(adapter);

            // First filter run, now that the tabs, the search view and the adapter all exist.
            runFilter();
        } catch (Exception e) {}
    }

    /**
     * Reads filteredPlayers directly; a null list or a bad position yields zero items or a null
     * player instead of throwing.
     */
    private class PlayerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private JSONObject getPlayerAt(int pos) {
            try { return filteredPlayers.get(pos); } catch (Exception e) { return null; }
        }

        @Override
        public int getItemCount() {
            try { return filteredPlayers.size(); } catch (Exception e) { return 0; }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            try { ((PlayerViewHolder) holder).bind(getPlayerAt(position), position); } catch (Exception e) {}
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            try {
                View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.new_bid_player_picker_item, parent, false);
                holder = new PlayerViewHolder(root);
            } catch (Exception e) {}
            // Returns null if inflation fails.
            return holder;
        }

        public class PlayerViewHolder extends RecyclerView.ViewHolder {
            private RelativeLayout layout = null;
            private CircleImageView image = null;
            private TextView nameView = null;
            private TextView teamLabel = null;
            private ImageView teamLogo = null;
            private TextView roleView = null;
            private TextView valueView = null;

            public PlayerViewHolder(View itemView) {
                super(itemView);
                layout = itemView.findViewById(R.id.layoutMain);
                image = itemView.findViewById(R.id.playerImage);
                nameView = itemView.findViewById(R.id.playerName);
                teamLabel = itemView.findViewById(R.id.teamLabel);
                teamLogo = itemView.findViewById(R.id.teamImage);
                roleView = itemView.findViewById(R.id.playerRole);
                valueView = itemView.findViewById(R.id.playerValue);
            }

            /**
             * Holders are recycled, so this clears everything the row could carry over from its
             * previous player, including the click listener.
             */
            private void resetView() {
                try {
                    layout.setClickable(false);
                    layout.setOnClickListener(null);
                    image.setImageDrawable(null);
                    nameView.setText("");
                    teamLabel.setText("");
                    teamLogo.setImageDrawable(null);
                    roleView.setText("");
                    roleView.setVisibility(View.INVISIBLE);
                    valueView.setText("-");
                } catch (Exception e) {}
            }

            public void bind(final JSONObject player, int pos) {
                try {
                    resetView();
                    // A null or empty player leaves the row blank and unclickable.
                    if (player == null || player.length() == 0) return;

                    String name = player.optString("name","");
                    String team = player.optString("team","");
                    String role = player.optString("role","");
                    nameView.setText(name.toUpperCase());
                    AutofitHelper.create(nameView);

                    roleView.setText(role);
                    // Each known role gets its own badge background. Any other role, including an
                    // empty one, hides the badge.
                    switch (role) {
                        case "P":
                            roleView.setBackgroundResource(R.drawable.guida_gk_small_background);
                            roleView.setVisibility(View.VISIBLE);
                            break;
                        case "D":
                            roleView.setBackgroundResource(R.drawable.guida_df_small_background);
                            roleView.setVisibility(View.VISIBLE);
                            break;
                        case "C":
                            roleView.setBackgroundResource(R.drawable.guida_md_small_background);
                            roleView.setVisibility(View.VISIBLE);
                            break;
                        case "A":
                            roleView.setBackgroundResource(R.drawable.guida_at_small_background);
                            roleView.setVisibility(View.VISIBLE);
                            break;
                        case "T":
                            roleView.setBackgroundResource(R.drawable.guida_playmaker_small_background);
                            roleView.setVisibility(View.VISIBLE);
                            break;
                        default:
                            roleView.setVisibility(View.INVISIBLE);
                            break;
                    }

                    MyApplication.loadPlayerImage(image, name, team, true);
                    MyApplication.loadTeamLogo(teamLogo, team);

                    // The team label is the first three characters upper-cased: "abcdef" gives
                    // "ABC", and a shorter name is used whole.
                    teamLabel.setText(team.substring(0, Math.min(3, team.length())).toUpperCase());

                    // A missing or null value keeps the "-" set by resetView.
                    if (!player.isNull("value"))
                        valueView.setText(String.format("%d", player.getInt("value")));

                    layout.setClickable(true);
                    // The listener captures this row's player, so a tap opens the dialog for that
                    // player.
                    layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) { showPlayerDialog(player); }
                    });
                } catch (Exception e) {}
            }
        }
    }
}
