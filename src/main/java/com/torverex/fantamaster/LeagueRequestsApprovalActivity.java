/*
 * Shows a league's join requests for approval, split into pending, accepted and rejected tabs, and
 * lets the user accept, refuse or delete each one. onCreate takes the league from
 * MyApplication.currentLeague, builds the tabs, search box and list, and calls loadRequests, which
 * fetches every request into allRequests. filterRequests then starts a FilterTask that narrows
 * allRequests by the search text and sorts it by the chosen SortOrder. Back on the main thread the
 * task splits the result into three status lists, and RequestsAdapter reads whichever one
 * currentTab selects. Each row action goes through a confirmation dialog to an ApiClient call
 * whose success handler reloads the whole list.
 */
package com.torverex.fantamaster;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import com.loopj.android.http.JsonHttpResponseHandler;
import cz.msebera.android.httpclient.Header;
import app.ui.picker.PickerDialog;
import app.ui.picker.PickerItem;
import toast.ToastUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeagueRequestsApprovalActivity extends MyBaseActivity
{
    private TabLayout tabLayout						= null;
    private RecyclerView listView                   = null;
    private TextView emptyView						= null;
    private RequestsAdapter adapter					= null;
    /**
     * Static, so it is shared by every instance of this activity; onCreate sets it and all four
     * API calls read its "id" with getLong.
     */
    private static JSONObject league                = null;
    /**
     * Only the most recently opened progress dialog is kept here; each API call and a manual sort
     * overwrite it before showing a new one, and the handlers dismiss whatever it points to at
     * that moment.
     */
    private Dialog progressDialog 					= null;
    /**
     * Every request from the last successful load, in server order; FilterTask reads it on its
     * background thread and never changes it.
     */
    private List<JSONObject> allRequests            = null;
    /**
     * These three lists hold the search-filtered, sorted requests with status p, a and r; they are
     * filled only in FilterTask.onPostExecute and emptied by filterRequests when there is nothing
     * to filter.
     */
    private List<JSONObject> pendingRequests        = null;
    private List<JSONObject> acceptedRequests       = null;
    private List<JSONObject> rejectedRequests       = null;
    /**
     * Index of the visible tab, matching TabLayout positions: 0 pending, 1 accepted, 2 rejected,
     * as the three constants below name them.
     */
    private int currentTab                          = 0;
    private final int pendingTab                    = 0;
    private final int acceptedTab                   = 1;
    private final int rejectedTab                   = 2;
    /**
     * Chosen in showSortDialog and read by FilterTask on its background thread when it sorts.
     */
    private SortOrder sortOrder                     = SortOrder.date;
    /**
     * The last filter task started, kept so that a new filter call can cancel it before starting
     * another.
     */
    private AsyncTask filterTask                    = null;

    private enum SortOrder {
        date,
        teamName,
        username,
        email
    }

    /**
     * Runs the search filter and the sort off the main thread and publishes the result into the
     * three status lists. params[0] is the search text and params[1] is "YES" when this task owns
     * the progress dialog and must dismiss it.
     */
    private class FilterTask extends AsyncTask<String, Void, List<JSONObject>> {

        /**
         * Set from params[1] in doInBackground and read in onPostExecute and onCancelled, so only
         * a task started with progress hides the dialog.
         */
        private boolean showProgress = false;

        @Override
        protected List<JSONObject> doInBackground(String... params) {

            List<JSONObject> items = new ArrayList<>();

            try {

// Prepare search string.

                if (allRequests == null || allRequests.isEmpty()) {
                    // A null result still reaches onPostExecute, which then clears all three
                    // status lists.
                    return null;
                }

                String search;
                String filter = params[0];
                if (filter != null) {
                    // Only trimming happens here because filterRequests has already lowercased the
                    // text; for example "  Rossi " arrives as "  rossi " and becomes "rossi".
                    search = filter.trim().toLowerCase();
                }
                else {
                    search = "";
                }

                // filterRequests always passes both parameters; any value other than "YES", in any
                // letter case, leaves showProgress false.
                showProgress = params[1].equalsIgnoreCase("YES");

// Filter items.

                if (search.isEmpty()) {
                    // An empty search keeps every request.
                    items.addAll(allRequests);
                }
                else {
                    for (int i = 0; i < allRequests.size(); i++) {
                        String teamname = allRequests.get(i).optString("team_name", "");
                        // A request whose user is missing or JSON null contributes an empty email,
                        // so it can match only on team name.
                        String email =  allRequests.get(i).has("user") && !allRequests.get(i).isNull("user") ? allRequests.get(i).getJSONObject("user").optString("email", "") : "";
                        // Case-insensitive substring match on either field: "ros" keeps a team
                        // named "ROSSI FC" and also any request whose email contains "ros".
                        if (email.toLowerCase().contains(search) || teamname.toLowerCase().contains(search)) {
                            items.add(allRequests.get(i));
                        }
                    }
                }

// Exit if cancelled.

                if (isCancelled()) {
                    // cancel(true) from filterRequests sets this flag; checking it before and
                    // after sorting lets a superseded task stop without doing the remaining work.
                    return null;
                }

// Sort items.

                Collections.sort(items, Collections.reverseOrder(sortOrder == SortOrder.date ?
                        new Comparator<JSONObject>() {
                            // Ascending by numeric id, with 0 for a missing id; reverseOrder turns
                            // it into highest id first, so ids 5, 12, 7 come out as 12, 7, 5.
                            @Override
                            public int compare(JSONObject object1, JSONObject object2) {
                                return Long.valueOf(object1.optLong("id", 0)).compareTo(object2.optLong("id", 0));
                            }
                        } : sortOrder == SortOrder.teamName ?
                            new Comparator<JSONObject>() {
                                // Compares name2 to name1, a descending order that reverseOrder
                                // flips back to ascending. String.compareTo is case-sensitive, so
                                // "Zeta" sorts before "alfa", and missing names, read as empty
                                // strings, come first.
                                @Override
                                public int compare(JSONObject object1, JSONObject object2) {
                                        String name1 = object1.optString("team_name", "");
                                        String name2 = object2.optString("team_name", "");
                                        return name2.compareTo(name1);
                                }
                            } : sortOrder == SortOrder.username ?
                            new Comparator<JSONObject>() {
                                // Gives the same ascending, case-sensitive result as the team
                                // order, but on the user's name; a missing or null user gives an
                                // empty name that sorts first.
                                @Override
                                public int compare(JSONObject object1, JSONObject object2) {

                                    String name1 = "";
                                    String name2 = "";
                                    try {
                                        name1 = object1.has("user") && !object1.isNull("user") ? object1.getJSONObject("user").optString("name", "") : "";
                                        name2 = object2.has("user") && !object2.isNull("user") ? object2.getJSONObject("user").optString("name", "") : "";
                                    } catch (Exception e) {}
                                    return name2.compareTo(name1);
                                }
                            } : sortOrder == SortOrder.email ?
                            new Comparator<JSONObject>() {
                                // Ascending by user email after the reversal, case-sensitive, with
                                // empty emails first.
                                @Override
                                public int compare(JSONObject object1, JSONObject object2) {

                                    String email1 = "";
                                    String email2 = "";
                                    try {
                                        email1 = object1.has("user") && !object1.isNull("user") ? object1.getJSONObject("user").optString("email", "") : "";
                                        email2 = object2.has("user") && !object2.isNull("user") ? object2.getJSONObject("user").optString("email", "") : "";
                                    } catch (Exception e) {}
                                    return email2.compareTo(email1);
                                }
                            } : null
                ));

// Exit if cancelled.

                if (isCancelled()) {
                    return null;
                }

            }
            catch (Exception e) {}

            // Any exception inside the try is swallowed, and the items gathered up to that point
            // are returned, possibly unsorted.
            return items;
        }

        /**
         * On the main thread, replaces the contents of the three status lists with this task's
         * result and refreshes what the list shows.
         */
        @Override
        protected void onPostExecute(List<JSONObject> results) {

            try {

// Exit if cancelled.

                if (isCancelled()) {
                    return;
                }

// Exit if destroyed.

                if (isDestroyed()) {
                    // isDestroyed is the activity's method, reached from this inner class; after
                    // destruction the views and lists must not be touched.
                    return;
                }

// Cleanup and split results by status.

                pendingRequests.clear();
                acceptedRequests.clear();
                rejectedRequests.clear();

                // Statuses compare case-insensitively, and a request whose status is not p, a or r
                // appears in no tab. The sorted order carries over into each list.
                if (results != null && !results.isEmpty()) {
                    for (int i = 0; i < results.size(); i++) {
                        String status = results.get(i).optString("status", "");
                        if (status.equalsIgnoreCase("p")) {
                            pendingRequests.add(results.get(i));
                        }
                        else if (status.equalsIgnoreCase("a")) {
                            acceptedRequests.add(results.get(i));
                        }
                        else if (status.equalsIgnoreCase("r")) {
                            rejectedRequests.add(results.get(i));
                        }
                    }
                }

// Hide the progress dialog.

                if (showProgress && progressDialog != null && progressDialog.isShowing()) {
                    // This dialog was opened by filterRequests(true); a task run without progress
                    // leaves any dialog for its caller to dismiss, as loadRequests does.
                    progressDialog.dismiss();
                }

// Update list visibility.

                updateListVisibility();
            }
            catch (Exception e) {

            }
        }

        /**
         * Called instead of onPostExecute after a cancel: the status lists keep their previous
         * contents, and only a task that was started with progress hides the dialog.
         */
        @Override
        protected void onCancelled(List<JSONObject> ignored) {

// Exit if destroyed.

            if (isDestroyed()) {
                return;
            }

// Hide the progress dialog.

            if (showProgress && progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Reads the status list picked by currentTab on every call, so the same adapter code shows
     * different rows per tab; updateListVisibility installs a new instance instead of notifying
     * this one.
     */
    private class RequestsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            // Returns 0 for any tab index outside 0 to 2.
            return currentTab == pendingTab ? pendingRequests.size() : currentTab == acceptedTab ? acceptedRequests.size() : currentTab == rejectedTab ? rejectedRequests.size() : 0;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            try {
                // Every holder comes from onCreateViewHolder below, so the cast holds; getItem may
                // return null, which bind treats as an empty row.
                RequestsAdapter.RequestViewHolder requestHolder = (RequestsAdapter.RequestViewHolder) holder;
                requestHolder.bind(getItem(position));
            } catch (Exception e) {

            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RequestViewHolder holder = null;
            try {
                // The row is inflated without attaching it to parent, because RecyclerView
                // attaches it itself.
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.league_apporval_request_list_item, parent, false);
                holder = new RequestViewHolder(v);
            } catch (Exception e) {

            }
            return holder;
        }

        /**
         * Looks up a position in the current tab's list; an out-of-range position is caught and
         * yields null.
         */
        private JSONObject getItem(int position) {
            JSONObject request = null;
            try {
                if (currentTab == pendingTab) {
                    request = pendingRequests.get(position);
                }
                else if (currentTab == acceptedTab) {
                    request = acceptedRequests.get(position);
                }
                else if (currentTab == rejectedTab) {
                    request = rejectedRequests.get(position);
                }
            } catch (Exception e) {

            }
            return request;
        }

        /**
         * Holds one row's views; the approve, refuse and delete layouts act as the row's buttons.
         */
        public class RequestViewHolder extends RecyclerView.ViewHolder {

            private TextView titleView                      = null;
            private TextView statusView                     = null;
            private TextView teamNameView                   = null;
            private TextView userView                       = null;
            private TextView emailView                      = null;
            private TextView messageView                    = null;
            private LinearLayout approveLayout              = null;
            private LinearLayout refuseLayout               = null;
            private LinearLayout deleteLayout               = null;

            public RequestViewHolder(View view) {
                super(view);
                titleView = view.findViewById(R.id.textTitle);
                statusView = view.findViewById(R.id.textStatus);
                teamNameView = view.findViewById(R.id.textDescription);
                userView = view.findViewById(R.id.textUser);
                emailView = view.findViewById(R.id.textEmail);
                messageView = view.findViewById(R.id.textMessage);
                approveLayout = view.findViewById(R.id.layoutApprove);
                refuseLayout = view.findViewById(R.id.layoutRefuse);
                deleteLayout = view.findViewById(R.id.layoutDelete);
            }

            /**
             * Holders are reused across rows, so the texts and click listeners of the previous
             * request are removed before the next bind.
             */
            private void clearViews() {
                try {
                    titleView.setText("");
                    statusView.setText("");
                    teamNameView.setText("");
                    userView.setText("");
                    emailView.setText("");
                    messageView.setText("");
                    approveLayout.setClickable(false);
                    approveLayout.setOnClickListener(null);
                    refuseLayout.setClickable(false);
                    refuseLayout.setOnClickListener(null);
                    deleteLayout.setClickable(false);
                    deleteLayout.setOnClickListener(null);
                } catch (Exception e){}
            }

            /**
             * Fills the row from the request's requested, status, team_name, message, user.name
             * and user.email fields. A null or empty object leaves the row cleared, with no
             * clickable buttons.
             */
            public void bind(final JSONObject request) {
                try {

// Clear views.
                    clearViews();

// Exit if there is no request.
                    if (request == null || request.length() == 0) {
                        return;
                    }

// Set approval request.

                    titleView.setText(request.optString("requested", ""));
                    // Pending requests show approve and refuse, while accepted and rejected ones
                    // hide both. The delete layout's visibility is never changed here.
                    String status = request.optString("status", "").toLowerCase();
                    String statusText = "";
                    if (status.equalsIgnoreCase("p")) {
                        statusText = "In Attesa";
                        statusView.setTextColor(ContextCompat.getColor(LeagueRequestsApprovalActivity.this, R.color.newStatsTitleGray));
                        approveLayout.setVisibility(View.VISIBLE);
                        refuseLayout.setVisibility(View.VISIBLE);
                    }
                    else if (status.equalsIgnoreCase("a")) {
                        statusText = "Accettata";
                        statusView.setTextColor(ContextCompat.getColor(LeagueRequestsApprovalActivity.this, R.color.emeraldgreen));
                        approveLayout.setVisibility(View.GONE);
                        refuseLayout.setVisibility(View.GONE);
                    }
                    else if (status.equalsIgnoreCase("r")) {
                        statusText = "Rifiutata";
                        statusView.setTextColor(ContextCompat.getColor(LeagueRequestsApprovalActivity.this, R.color.red));
                        approveLayout.setVisibility(View.GONE);
                        refuseLayout.setVisibility(View.GONE);
                    }

                    statusView.setText(statusText);
                    teamNameView.setText(request.optString("team_name", "").toUpperCase());
                    // A JSON null or blank message hides the message view; otherwise the trimmed
                    // text is shown after a leading newline.
                    String message = request.has("message") && !request.isNull("message") ? request.optString("message", "").trim() : "";
                    if (message.isEmpty()) {
                        messageView.setVisibility(View.GONE);
                    }
                    else {
                        messageView.setText(String.format("\n%s", message));
                        messageView.setVisibility(View.VISIBLE);
                    }
                    // If user holds something other than a JSON object, getJSONObject throws and
                    // the rest of bind is skipped, so that row keeps its cleared, unclickable
                    // buttons.
                    String username = request.has("user") && !request.isNull("user") ? request.getJSONObject("user").optString("name", "") : "";
                    String email = request.has("user") && !request.isNull("user") ? request.getJSONObject("user").optString("email", "") : "";
                    userView.setText(username);
                    emailView.setText(email);

// Prepare buttons.

                    approveLayout.setClickable(true);
                    // Each listener captures this row's request object, so the confirmation
                    // dialogs act on the request that was bound rather than on a list position.
                    approveLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                showAcceptDialog(request);
                            } catch (Exception e) {

                            }
                        }
                    });
                    refuseLayout.setClickable(true);
                    refuseLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                showRejectDialog(request);
                            } catch (Exception e) {

                            }
                        }
                    });
                    deleteLayout.setClickable(true);
                    deleteLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                showDeleteDialog(request);
                            } catch (Exception e) {

                            }
                        }
                    });
                } catch (Exception e){}
            }
        }
    }

    /**
     * Back and the toolbar home arrow both end with RESULT_CANCELED, whatever actions were taken
     * on this screen.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_league_requests_approval);

// Get league.

        league = MyApplication.currentLeague;
        // Every API call and the four action handlers read league, so without a current league the
        // activity closes at once.
        if (league == null) {
            finish();
            return;
        }

// Initial values.

        allRequests = new ArrayList<>();
        pendingRequests = new ArrayList<>();
        acceptedRequests = new ArrayList<>();
        rejectedRequests = new ArrayList<>();

// Enable the app bar search function.

        SearchView searchView = findViewById(R.id.searchView);
        // Each keystroke and each submit refilters without a progress dialog; filterRequests
        // cancels the previous task, so only the result for the latest text is applied.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String newText) {
                filterRequests(false);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                filterRequests(false);
                return true;
            }
        });

// Setup tabs.

        setupTabs();

// Setup views.

        emptyView = findViewById(R.id.textEmpty);
        emptyView.setVisibility(View.GONE);

        listView = findViewById(R.id.listView);
        listView.setHasFixedSize(true);
        listView.setVerticalScrollBarEnabled(false);
        listView.setLayoutManager(new LinearLayoutManager(this));
        listView.setScrollbarFadingEnabled(true);
        // The list starts invisible and is shown by updateListVisibility once a filter result puts
        // at least one row in the current tab.
        listView.setVisibility(View.INVISIBLE);
        adapter = new RequestsAdapter();
        listView.setAdapter(adapter);

// Load request list and show progress.

        loadRequests();

// Maybe show an interstitial.

        try {
            ((MyApplication)getApplication()).maybeShowInterstitial(this);
        }
        catch (Exception e) {}

// Log analytics event.

        AnalyticsHelper.noop();
        AnalyticsHelper.logEvent("LeagueRequiredApprovals");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.requests_approval, menu);
        return true;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The sort menu item opens the picker, and the toolbar home arrow behaves like back.
        if (id == R.id.action_sort_add) {
            showSortDialog();
            return true;
        }
        else if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Offers four sort criteria; choosing one changes sortOrder and refilters with a progress
     * dialog, which the new FilterTask dismisses.
     */
    private void showSortDialog() {
        try {
            PickerDialog dialog = new PickerDialog(this, "Seleziona il criterio di ordinamento");
            dialog.addItems(new PickerItem[] {
                new PickerItem(0, "Data", null),
                new PickerItem(1, "Nome Squadra", null),
                new PickerItem(2, "Nome Utente", null),
                new PickerItem(3, "Email", null)
            });
            dialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
                    // Reads the listener's id argument and maps 0 to 3 onto the four orders, the
                    // same numbers given to the picker items; any other id keeps the old order,
                    // but the list is still refiltered.
                    switch ((int) id) {
                        case(0):
                            sortOrder = SortOrder.date;
                            break;
                        case(1):
                            sortOrder = SortOrder.teamName;
                            break;
                        case(2):
                            sortOrder = SortOrder.username;
                            break;
                        case(3):
                            sortOrder = SortOrder.email;
                            break;
                    }
                    filterRequests(true);
                }
            });
            dialog.show();
        }
        catch (Exception e) {
        }
    }

    /**
     * Adds the three tabs in the order that pendingTab, acceptedTab and rejectedTab number them.
     */
    private void setupTabs() {
        tabLayout = findViewById(R.id.sectionTabLayout);
        tabLayout.addTab(tabLayout.newTab().setText("IN ATTESA"));
        tabLayout.addTab(tabLayout.newTab().setText("ACCETTATE"));
        tabLayout.addTab(tabLayout.newTab().setText("RIFIUTATE"));
        // The tab is selected before the listener is attached, so this initial selection does not
        // call selectTab.
        tabLayout.getTabAt(currentTab).select();
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                selectTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}

            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });
    }

    private void onTabChanged() {

    }

    /**
     * Switching tabs only changes which list is shown; nothing is refiltered or reloaded, since
     * all three lists are already filled.
     */
    private void selectTab(int tab) {
        try {

// If tab is unchanged, do nothing.

            if (currentTab == tab) {
                return;
            }

// Get new tab and update list visibility.

            currentTab = tab;
            updateListVisibility();
            onTabChanged();
        } catch (Exception e) {

        }
    }

    /**
     * An index outside the three tabs counts as not empty.
     */
    private boolean isCurrentListEmpty() {
        boolean isEmpty = false;
        try {
            if (currentTab == pendingTab) {
                isEmpty =  pendingRequests.isEmpty();
            } else if (currentTab == acceptedTab) {
                isEmpty =  acceptedRequests.isEmpty();
            }
            else if (currentTab == rejectedTab) {
                isEmpty =  rejectedRequests.isEmpty();
            }
        }
        catch (Exception e) {

        }
        return isEmpty;
    }

    /**
     * An empty tab hides the list and shows the empty text. Otherwise a fresh adapter is set,
     * which makes the RecyclerView rebind every row from the current lists; no notify call is used
     * anywhere, so this is how new filter results reach the screen.
     */
    private void updateListVisibility() {
        try {
            if (isCurrentListEmpty()) {
                listView.setVisibility(View.INVISIBLE);
                emptyView.setVisibility(View.VISIBLE);
            }
            else {
                adapter = new RequestsAdapter();
                listView.setAdapter(adapter);
                listView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Confirms acceptance of one request; only the positive button calls acceptRequest, while the
     * negative button or a cancel just closes the dialog.
     */
    private void showAcceptDialog(final JSONObject request) {
        try {
            String title = "Richieste Iscrizione";
            String message = "Sei sicuro di voler accettare questa richiesta?";
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton("Accetta", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            try {
                                acceptRequest(request);
                            }
                            catch (Exception e) {

                            }
                        }
                    })
                    .setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create();
            // The button views exist only once the dialog is shown, so their colors are set in the
            // show listener, and each one is null-checked before use.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    try {
                        TextView positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        TextView negative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                        TextView neutral = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                        if (positive != null) {
                            positive.setTextColor(ContextCompat.getColor(LeagueRequestsApprovalActivity.this, R.color.emeraldgreen));
                        }
                        if (negative != null) {
                            negative.setTextColor(ContextCompat.getColor(LeagueRequestsApprovalActivity.this, R.color.colorPrimary));
                        }
                        if (neutral != null) {
                            neutral.setTextColor(ContextCompat.getColor(LeagueRequestsApprovalActivity.this, R.color.bluegrey));
                        }
                    }
                    catch (Exception e) {

                    }
                }
            });
            dialog.show();
        } catch (Exception e) {

        }
    }

    /**
     * Confirms deletion; the positive button calls deleteRequest, which goes through
     * ApiClient.rejectApprovalRequest.
     */
    private void showDeleteDialog(final JSONObject request) {
        try {
            String title = "Richieste Iscrizione";
            String message = "Sei sicuro di voler eliminare questa richiesta?";
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton("Elimina", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            try {
                                deleteRequest(request);
                            }
                            catch (Exception e) {

                            }
                        }
                    })
                    .setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    try {
                        TextView positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        TextView negative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                        TextView neutral = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                        if (positive != null) {
                            positive.setTextColor(ContextCompat.getColor(LeagueRequestsApprovalActivity.this, R.color.red));
                        }
                        if (negative != null) {
                            negative.setTextColor(ContextCompat.getColor(LeagueRequestsApprovalActivity.this, R.color.colorPrimary));
                        }
                        if (neutral != null) {
                            neutral.setTextColor(ContextCompat.getColor(LeagueRequestsApprovalActivity.this, R.color.bluegrey));
                        }
                    }
                    catch (Exception e) {

                    }
                }
            });
            dialog.show();
        } catch (Exception e) {

        }
    }

    /**
     * Confirms refusal; the positive button calls rejectRequest, which goes through
     * ApiClient.declineApprovalRequest.
     */
    private void showRejectDialog(final JSONObject request) {
        try {
            String title = "Richieste Iscrizione";
            String message = "Sei sicuro di voler rifiutare questa richiesta?";
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton("Rifiuta", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            try {
                                rejectRequest(request);
                            }
                            catch (Exception e) {

                            }
                        }
                    })
                    .setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    try {
                        TextView positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        TextView negative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                        TextView neutral = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                        if (positive != null) {
                            positive.setTextColor(ContextCompat.getColor(LeagueRequestsApprovalActivity.this, R.color.red));
                        }
                        if (negative != null) {
                            negative.setTextColor(ContextCompat.getColor(LeagueRequestsApprovalActivity.this, R.color.colorPrimary));
                        }
                        if (neutral != null) {
                            neutral.setTextColor(ContextCompat.getColor(LeagueRequestsApprovalActivity.this, R.color.bluegrey));
                        }
                    }
                    catch (Exception e) {

                    }
                }
            });
            dialog.show();
        } catch (Exception e) {

        }
    }

    /**
     * Sends an accept for one request of the current league and reloads all requests on success. A
     * request without an id is sent with -1.
     */
    private void acceptRequest(JSONObject request) {
        try {

// Safety checks.

            if (request == null || request.length() == 0) {
                return;
            }

// Get request Id.

            final long requestId = request.optLong("id", -1);

// Prepare and show progress.

            progressDialog = ProgressDialogs.show(LeagueRequestsApprovalActivity.this, "Richieste Iscrizione", "Operazione in corso...", true, false);

// Make request.

            ApiClient.acceptApprovalRequest(league.getLong("id"), requestId, new JsonHttpResponseHandler() {

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // A failure with a plain string body is forwarded with a null JSON body, so
                    // getString below throws and the generic message is shown instead.
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {

// Exit if destroyed.

                    if (isDestroyed()) {
                        // The response can arrive after the activity is destroyed, and then
                        // nothing is shown.
                        return;
                    }

// Hide progress.

                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

// Something went wrong.

                    try {
                        // Shows the server's error_message when the error body carries one.
                        ToastUtils.normal(LeagueRequestsApprovalActivity.this, errorResponse.getString("error_message"), Toast.LENGTH_LONG).show();
                    }
                    catch (Exception e) {
                        ToastUtils.normal(LeagueRequestsApprovalActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

// Exit if destroyed.

                    if (isDestroyed()) {
                        return;
                    }

// Hide progress.

                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

// Process result.

                    ToastUtils.success(LeagueRequestsApprovalActivity.this, "Richiesta iscrizione approvata", Toast.LENGTH_LONG).show();
                    // Reloads everything from the server rather than editing the lists, so the
                    // request moves to the tab that matches its status on the server.
                    loadRequests();
                }
            });
        }
        catch (Exception e) {

        }
    }

    /**
     * Same flow as acceptRequest, but sent through ApiClient.declineApprovalRequest; this is what
     * the refuse button triggers.
     */
    private void rejectRequest(JSONObject request) {
        try {

// Safety checks.

            if (request == null || request.length() == 0) {
                return;
            }

// Get request Id.

            final long requestId = request.optLong("id", -1);

// Prepare and show progress.

            progressDialog = ProgressDialogs.show(LeagueRequestsApprovalActivity.this, "Richieste Iscrizione", "Operazione in corso...", true, false);

// Make request.

            ApiClient.declineApprovalRequest(league.getLong("id"), requestId, new JsonHttpResponseHandler() {

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {

// Exit if destroyed.

                    if (isDestroyed()) {
                        return;
                    }

// Hide progress.

                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

// Something went wrong.

                    try {
                        ToastUtils.normal(LeagueRequestsApprovalActivity.this, errorResponse.getString("error_message"), Toast.LENGTH_LONG).show();
                    }
                    catch (Exception e) {
                        ToastUtils.normal(LeagueRequestsApprovalActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

// Exit if destroyed.

                    if (isDestroyed()) {
                        return;
                    }

// Hide progress.

                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

// Process result.

                    ToastUtils.success(LeagueRequestsApprovalActivity.this, "Richiesta iscrizione rifiutata", Toast.LENGTH_LONG).show();
                    loadRequests();
                }
            });
        }
        catch (Exception e) {

        }
    }

    /**
     * Same flow as acceptRequest, but sent through ApiClient.rejectApprovalRequest; this is what
     * the delete button triggers.
     */
    private void deleteRequest(JSONObject request) {
        try {

// Safety checks.

            if (request == null || request.length() == 0) {
                return;
            }

// Get request Id.

            final long requestId = request.optLong("id", -1);

// Prepare and show progress.

            progressDialog = ProgressDialogs.show(LeagueRequestsApprovalActivity.this, "Richieste Iscrizione", "Operazione in corso...", true, false);

// Make request.

            ApiClient.rejectApprovalRequest(league.getLong("id"), requestId, new JsonHttpResponseHandler() {

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {

// Exit if destroyed.

                    if (isDestroyed()) {
                        return;
                    }

// Hide progress.

                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

// Something went wrong.

                    try {
                        ToastUtils.normal(LeagueRequestsApprovalActivity.this, errorResponse.getString("error_message"), Toast.LENGTH_LONG).show();
                    }
                    catch (Exception e) {
                        ToastUtils.normal(LeagueRequestsApprovalActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

// Exit if destroyed.

                    if (isDestroyed()) {
                        return;
                    }

// Hide progress.

                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

// Process result.

                    ToastUtils.success(LeagueRequestsApprovalActivity.this, "Richiesta iscrizione cancellata", Toast.LENGTH_LONG).show();
                    loadRequests();
                }
            });
        }
        catch (Exception e) {

        }
    }

    /**
     * Fetches every approval request of the current league, replaces allRequests with the
     * "requests" array and starts a filter without progress, since this method already shows a
     * dialog.
     */
    private void loadRequests() {
        try {

// Show progress.

            progressDialog = ProgressDialogs.show(LeagueRequestsApprovalActivity.this, "Richieste Iscrizione", "Caricamento in corso...", true, false);

// Make request.

            ApiClient.getApprovalRequests(league.getLong("id"), new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {

// Exit if destroyed.

                    if (isDestroyed()) {
                        return;
                    }

// Hide progress.

                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

// Something went wrong.

                    try {
                        ToastUtils.normal(LeagueRequestsApprovalActivity.this, errorResponse.getString("error_message"), Toast.LENGTH_LONG).show();
                    }
                    catch (Exception e) {
                        ToastUtils.normal(LeagueRequestsApprovalActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

// Exit if destroyed.

                    if (isDestroyed()) {
                        return;
                    }

// Process result.

                    try {

// Get request list.

                        allRequests.clear();
                        // getJSONArray throws JSONException when requests is missing or is not an
                        // array, which lands in the catch below; allRequests has already been
                        // cleared by then.
                        JSONArray requestList = response.getJSONArray("requests");
                        if (requestList != null) {
                            for (int i = 0; i < requestList.length(); i++) {
                                allRequests.add(requestList.getJSONObject(i));
                            }
                        }

// Apply filters.

                        filterRequests(false);

// Hide progress.

                        if (progressDialog != null) {
                            // The dialog is dismissed as soon as the filter task has started, not
                            // when it finishes; that task runs with showProgress false and leaves
                            // dialogs alone.
                            progressDialog.dismiss();
                        }
                    }
                    catch (JSONException ex) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        ToastUtils.normal(LeagueRequestsApprovalActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
        catch (Exception e) {

        }
    }

    /**
     * Starts a new FilterTask on the current search text and sort order, first cancelling any
     * earlier task that is still pending or running. showProgress true means this call opens a
     * progress dialog and the task dismisses it.
     */
    private void filterRequests(boolean showProgress) {
        try {

// If already running, cancel.

            if (filterTask != null) {
                // A finished task is simply dropped. cancel(true) may interrupt a running task;
                // its isCancelled checks then stop it, and its result is never applied.
                if (filterTask.getStatus() == AsyncTask.Status.RUNNING || filterTask.getStatus() == AsyncTask.Status.PENDING) {
                    filterTask.cancel(true);
                }
                filterTask = null;
            }

// If list is empty there is nothing to filter.

            if (allRequests.isEmpty()) {
                // When there are no requests, no task starts and no dialog is shown; the tab
                // lists are emptied and the empty view is shown.
                pendingRequests.clear();
                acceptedRequests.clear();
                rejectedRequests.clear();
                updateListVisibility();
                return;
            }

// Show progress if we are filtering manually.

            if (showProgress) {
                progressDialog = ProgressDialogs.show(LeagueRequestsApprovalActivity.this, "Richieste Iscrizione", "Caricamento in corso...", true, false);
            }

// Prepare filter strings.

            SearchView searchView = findViewById(R.id.searchView);
            // The query is lowercased here and trimmed inside the task; a null query becomes an
            // empty string, which keeps every request.
            String filter = searchView.getQuery() != null ? searchView.getQuery().toString().toLowerCase() : "";
            // "YES" is the value the task reads as true; the flag travels as a string because
            // execute takes a single String varargs array.
            String show = showProgress ? "YES" : "NO";

// Start new task.

            filterTask = new FilterTask().execute(filter, show);
        }
        catch (Exception e) {

        }
    }
}
