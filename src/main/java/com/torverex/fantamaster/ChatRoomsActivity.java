/*
 * Shows two chat lists, the user's leagues and private conversations, and opens the chat screen
 * for whichever row is tapped. onCreate builds the league rows from the "leagues" intent extra,
 * drops leagues whose chat is disabled, sorts the rest by name and puts a "find a league" row at
 * index 0; each league-based method relies on that extra row. Conversations come from the
 * chat-history endpoint and are reloaded on resume, after blocking a contact and when the
 * blocked-users sheet reports a change. The add action fetches the details of every league, merges
 * their coaches into one de-duplicated, name-sorted user list and shows it in a searchable bottom
 * sheet. A global layout listener on the sheet container resizes the users panel when the soft
 * keyboard opens or closes.
 */
package com.torverex.fantamaster;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.flipboard.bottomsheet.BottomSheetLayout;
import com.google.android.material.tabs.TabLayout;
import com.makeramen.roundedimageview.RoundedImageView;

import com.loopj.android.http.JsonHttpResponseHandler;
import cz.msebera.android.httpclient.Header;
import com.nostra13.universalimageloader.core.ImageLoader;
import app.ui.picker.PickerDialog;
import app.ui.picker.PickerItem;
import com.flipboard.bottomsheet.OnSheetDismissedListener;
import toast.ToastUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps shared state in fields that the asynchronous response handlers update; each handler checks
 * isDestroyed() before touching the UI.
 */
public class ChatRoomsActivity extends MyBaseActivity {

    /**
     * Which list the shared ListView currently shows; onResume and loadConversations read it to
     * decide whether to refresh the visible list.
     */
    private enum ChatTab {
        leagues,
        conversations
    }

    /**
     * Starts as leagues because onCreate shows the league list first and the leagues tab has index
     * 0.
     */
    private ChatTab currentTab;

    /**
     * Index 0 is always the synthetic "find a league" row added in onCreate; real leagues start at
     * index 1, so size() - 1 is the number of real leagues.
     */
    private List<ContentValues> leagues;
    /**
     * Raw chat-history entries; rows are read by "contact_id", "contact", "message", "sent" and
     * "unread".
     */
    private List<JSONObject> conversations;

    /**
     * Set after a private chat is opened so the conversation list is reloaded when the user comes
     * back, even if the leagues tab is shown.
     */
    private boolean reloadOnResume;

    /**
     * Counts league-detail callbacks, successful or not, that have arrived; onUsersBatchLoaded
     * shows the result once the count reaches the number of real leagues.
     */
    private AtomicInteger pendingRequests = null;
    /**
     * Set by any failed or malformed league-detail response; once all responses are in, it selects
     * the error toast over the user sheet.
     */
    private boolean loadFailed;
    /**
     * Coaches merged from every league response, one entry per coach, each with "id", "name",
     * "pic" and a comma-separated "leagues" string.
     */
    private List<JSONObject> users;
    /**
     * Ids already added to users; collectCoachUser uses it to spot a coach who is in more than one
     * league.
     */
    private Set<Long> coachIds;
    /**
     * The subset of users matching the search text; UsersSheetAdapter reads it, so it has to be
     * rebuilt before the sheet shows a new list.
     */
    private List<JSONObject> filteredUsers = null;
    /**
     * Kept so onDestroy can detach the same layout listener from the same view tree it was
     * attached to.
     */
    private ViewGroup sheetContainer;
    /**
     * Stops setupKeyboardListener from registering the layout listener twice.
     */
    private boolean listenerAttached = false;
    /**
     * The bottom sheet view is reused each time the users list opens, so its dismiss listener is
     * added only once.
     */
    private boolean dismissListenerAttached = false;

    private BottomSheetLayout bottomSheet;
    /**
     * A single progress dialog shared by all network operations; each flow dismisses whichever
     * dialog is stored here when it finishes.
     */
    private Dialog progressDialog;

    /**
     * Sets the field defaults before onCreate runs; leagues and conversations stay null until
     * onCreate fills them.
     */
    public ChatRoomsActivity() {
        super();

        currentTab = ChatTab.leagues;
        reloadOnResume = false;

        pendingRequests = new AtomicInteger(0);

        users = new ArrayList<>();
        coachIds = new HashSet<>();

        loadFailed = false;
        filteredUsers = null;
    }

    /**
     * Starts one league-details request per real, chat-enabled league, and shows nothing when
     * there is no such league. Each response goes through onUsersBatchLoaded, which counts it and
     * shows the users once every league has answered.
     */
    private void loadLeagueUsers() {
        try {
            if (leagues != null && leagues.size() > 1) {
                // collect league ids (the first row is the "find a league" entry)
                List<Long> ids = new ArrayList<>();

                // Starts at 1 to skip the "find a league" row, which has no "id".
                for (int i = 1; i < leagues.size(); ++i) {
                    String leagueId = leagues.get(i).getAsString("id");

                    if (leagueId != null && !leagueId.isEmpty()) {
                        // A non-numeric id throws here; the outer catch then stops the whole load
                        // before any dialog is shown or any request is sent.
                        long lId = Long.parseLong(leagueId);

                        // Checked again even though onCreate already filtered disabled leagues, so
                        // only chat-enabled leagues are queried.
                        if (!MyApplication.isChatDisabled(lId)) {
                            ids.add(lId);
                        }
                    }
                }

                // With no usable id no request is sent, so onUsersBatchLoaded would never run;
                // returning here avoids showing a progress dialog that would never be dismissed.
                if (ids.isEmpty()) {
                    return;
                }

                // fetch leagues details
                progressDialog = ProgressDialogs.show(ChatRoomsActivity.this, "Chat", "Caricamento utenti in corso...", true, false);

                // reset previously collected data
                coachIds = new HashSet<Long>();

                // Clearing and then replacing the list means a second load never adds to coaches
                // left over from an earlier one.
                if (users != null) {
                    users.clear();
                }

                users = new ArrayList<>();
                loadFailed = false;
                // Resets the completion counter before the first request, so replies from this
                // round are counted from zero.
                pendingRequests.set(0);

                for (Long id : ids) {
                    // Each request gets its own handler, and every path through it ends in exactly
                    // one onUsersBatchLoaded call, so each league is counted once.
                    ApiClient.getLeagueDetails(id, new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            List<JSONObject> userItems = new ArrayList<>();

                            try {
                                // A reply without a "league" object still counts as a completed
                                // request but marks the whole load as failed.
                                if (response.has("league") && !response.isNull("league")) {
                                    String name = response.getJSONObject("league").optString("name", "");
                                    JSONArray teams = response.getJSONObject("league").getJSONArray("teams");

                                    if (teams != null && teams.length() > 0) {
                                        // add teams
                                        for (int i = 0; i < teams.length(); i++) {
                                            final JSONObject team = teams.getJSONObject(i);
                                            // A missing coach_id becomes 0, which collectCoachUser
                                            // rejects as invalid.
                                            long id = team.optLong("coach_id", 0);

                                            // Returns true only for a new coach who is not the
                                            // logged-in user; for a coach already collected it
                                            // only appends this league's name, and the coach is
                                            // not added again.
                                            if (collectCoachUser(id, name)) {
                                                coachIds.add(id);

                                                JSONObject coach = new JSONObject();
                                                coach.put("id", id);
                                                coach.put("name", team.optString("coach", ""));
                                                coach.put("pic", team.optString("coach_pic", ""));
                                                coach.put("leagues", name);

                                                userItems.add(coach);
                                            }

                                            // A team can also have a second coach, stored as a
                                            // nested object with "id", "name" and
                                            // "profile_pic_url" keys, which differ from the main
                                            // coach's "coach" and "coach_pic" keys.
                                            if (team.has("second_coach") && !team.isNull("second_coach")) {
                                                final JSONObject secondCoach = team.getJSONObject("second_coach");

                                                // An empty second_coach object means none is set, so
                                                // no user is created for it.
                                                if (secondCoach.length() > 0) {
                                                    id = secondCoach.optLong("id", 0);

                                                    if (collectCoachUser(id, name)) {
                                                        coachIds.add(id);

                                                        JSONObject coach = new JSONObject();
                                                        coach.put("id", id);
                                                        coach.put("name", secondCoach.optString("name", ""));
                                                        coach.put("pic", secondCoach.optString("profile_pic_url", ""));
                                                        coach.put("leagues", name);

                                                        userItems.add(coach);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    // Marks the load as failed, but the finally block below still
                                    // counts this response.
                                    loadFailed = true;
                                }
                            } catch (Exception e) {
                                loadFailed = true;
                            } finally {
                                // Runs from finally so this league is counted even when parsing
                                // throws; items parsed before the error are still merged.
                                onUsersBatchLoaded(userItems);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                            loadFailed = true;
                            // A null batch adds no users but still moves the completion counter
                            // forward.
                            onUsersBatchLoaded(null);
                        }
                    });
                }


            }
        } catch (Exception e) {
        }
    }

    /**
     * Called once per league response. It merges the batch into users and does nothing more until
     * the last expected reply has arrived; then it closes the progress dialog and shows an error
     * toast, an empty-result toast, or the sorted user sheet.
     */
    private void onUsersBatchLoaded(List<JSONObject> items) {
        try {
            // Replies can arrive after the user has left the screen; the dialogs and toasts below
            // need a live activity.
            if (isDestroyed()) {
                // do nothing if activity has been already destroyed
                return;
            }

            if (items != null) {
                users.addAll(items);
            }

            // The expected count is the number of real leagues, not counting the "find a league"
            // row. With four rows, three replies are expected: the first two return here, and the
            // third raises the counter to 3 and carries on.
            if (pendingRequests.incrementAndGet() < (leagues.size() - 1)) {
                // not all requests completed
                return;
            }

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // One failed league is enough for the error toast, and then no users are shown, not
            // even those from leagues that did answer.
            if (loadFailed) {
                // notify error
                ToastUtils.normal(ChatRoomsActivity.this, "Siamo spiacenti ma si e' verificato un errore.", Toast.LENGTH_SHORT).show();
            } else if (users.isEmpty()) {
                // notify empty list
                ToastUtils.normal(ChatRoomsActivity.this, "Nessun utente trovato", Toast.LENGTH_SHORT).show();
            } else {
                // sort users list by name before displaying
                if (!users.isEmpty()) {
                    Comparator<JSONObject> nameComparator = new Comparator<JSONObject>() {
                        @Override
                        public int compare(JSONObject p1, JSONObject p2) {
                            // get user names
                            String name1 = p1.optString("name", "");
                            String name2 = p2.optString("name", "");

                            return name1.compareTo(name2);
                        }
                    };

                    // The sort is case-sensitive String.compareTo, so for example "Zeno" sorts
                    // before "anna".
                    Collections.sort(users, nameComparator);
                }

                // show user list
                showUsersSheet();
            }

            // Resets the counter after showing the result, so the next load starts counting again
            // from zero.
            pendingRequests.set(0);
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * Binds the conversations list to the shared ListView and replaces any earlier adapter and
     * click listener.
     */
    private void showConversations() {
        try {
            ConversationsAdapter adapter = new ConversationsAdapter(this, R.layout.chat_conversation_cell, 0, conversations);
            ListView chatsListView = findViewById(R.id.roomsList);
            chatsListView.setAdapter(adapter);

            AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // Reads the field when the row is tapped, so a list swapped in by
                        // loadConversations is used even though the listener was set up earlier.
                        JSONObject item = conversations.get(position);
                        String toId = item.optString("contact_id", "");

                        // Rows without a contact id cannot open a chat, so the tap is ignored.
                        if (toId.isEmpty()) {
                            return;
                        }

                        Intent intent = new Intent(ChatRoomsActivity.this, ChatActivity.class);
                        intent.putExtra("type", "private");
                        intent.putExtra("recipientId", toId);

                        if (!item.isNull("contact")) {
                            intent.putExtra("recipientName", item.getJSONObject("contact").optString("name", ""));
                        } else {
                            intent.putExtra("recipientName", "");
                        }

                        startActivity(intent);
                        // Reloads the history when the user comes back from the chat, for example
                        // to update the unread marks.
                        reloadOnResume = true;
                    } catch (Exception e) {
                        // do nothing
                    }
                }
            };

            chatsListView.setOnItemClickListener(listener);
        } catch (Exception e) {
        }
    }

    /**
     * Binds the league rows to the shared ListView; row 0 opens the league-finder picker, and
     * every other row opens that league's group chat.
     */
    private void showLeagues() {
        try {
            RoomsAdapter adapter = new RoomsAdapter(this, R.layout.chat_rooms_cell, 0, leagues);
            ListView chatsListView = findViewById(R.id.roomsList);
            chatsListView.setAdapter(adapter);

            AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (position == 0) {
                        // open the picker to find a new league
                        openFindLeague();
                    } else {
                        ContentValues item = leagues.get(position);
                        Intent intent = new Intent(ChatRoomsActivity.this, ChatActivity.class);
                        intent.putExtra("type", "league");
                        // The room id is the league id prefixed with "league_", so league 12 opens
                        // room "league_12".
                        intent.putExtra("roomId", "league_" + item.getAsString("id"));
                        intent.putExtra("roomName", item.getAsString("name"));
                        intent.putExtra("leagueId", item.getAsString("id"));
                        startActivity(intent);
                    }
                }
            };

            chatsListView.setOnItemClickListener(listener);
        } catch (Exception e) {
        }
    }

    /**
     * Takes the swiped row's position, calls the block-user endpoint for that row's contact and,
     * on success, reloads the history, which then dismisses the progress dialog.
     */
    private void deleteConversation(final int position) {
        try {
            if (conversations == null || conversations.isEmpty()) {
                return;
            }

            // An empty contact id is still sent to the server; only an empty conversation list is
            // refused above.
            String toId = conversations.get(position).optString("contact_id", "");

            // set pending status
            progressDialog = ProgressDialogs.show(ChatRoomsActivity.this, "Chat", "Operazione in corso...", true, false);

            // The progress dialog stays open until loadConversations(false) dismisses it on its
            // own success or failure.
            ApiClient.blockChatUser(toId, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (isDestroyed()) {
                        // nothing to do, activity is already destroyed
                        return;
                    }

                    try {
                        // loadConversations reuses the dialog already showing instead of opening
                        // another, and dismisses it when it finishes.
                        loadConversations(false);
                    } catch (Exception e) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // Sends plain-text error replies to the JSON failure handler with a null body,
                    // so both kinds of error take the same toast path.
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                    if (isDestroyed()) {
                        // nothing to do, activity is already destroyed
                        return;
                    }

                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    // A null errorResponse, or one without "error_message", throws here and falls
                    // back to the generic message.
                    try {
                        // show error message
                        ToastUtils.normal(ChatRoomsActivity.this, errorResponse.getString("error_message"), Toast.LENGTH_LONG).show();

                    } catch (Exception ex) {
                        // show error message
                        ToastUtils.normal(ChatRoomsActivity.this, "Siamo spiacenti ma si e' verificato un errore", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Closes the keyboard and the users sheet, then opens the private chat 250 ms later on the
     * main thread so the sheet can close first.
     */
    private void openContactChat(final JSONObject item) {
        try {
            // hide keyboard, if possible
            hideKeyboard();

            // hide sheet
            if (bottomSheet != null) {
                bottomSheet.dismissSheet();
            }

            // Checked after the sheet is dismissed, so tapping an empty item still closes the
            // sheet.
            if (item == null || item.length() == 0) {
                return;
            }

            // use handler to open the chat after 250ms
            final Handler pendingHandler = new Handler(getMainLooper());

            final Runnable pendingRunnable = new Runnable() {
                @Override
                public void run() {
                    openPrivateChat(item.optLong("id", 0), item.optString("name", ""));
                }
            };

            // The runnable holds a reference to the item; openPrivateChat then ignores it if its
            // id is missing or not positive.
            pendingHandler.postDelayed(pendingRunnable, 250);
        } catch (Exception e) {
        }
    }

    /**
     * Fetches the chat history into conversations. With isInitializing true, as from onCreate, it
     * shows no progress dialog, redraws nothing and hides errors; the list fills in quietly and
     * appears when the conversations tab is opened.
     */
    private void loadConversations(final boolean isInitializing) {
        try {

            // Reuses a dialog that is already showing, such as the one from deleteConversation, so
            // only one spinner is on screen and one dismiss closes it.
            if (!isInitializing) {
                // set pending status
                if (progressDialog == null || !progressDialog.isShowing()) {
                    progressDialog = ProgressDialogs.show(ChatRoomsActivity.this, "Chat", "Caricamento in corso...", true, false);
                }
            }

            ApiClient.getChatHistory(new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (isDestroyed()) {
                        // nothing to do, activity is already destroyed
                        return;
                    }

                    // The list is replaced with a new one each time, which is why adapters and
                    // click listeners always read the conversations field rather than a list
                    // reference they kept.
                    try {
                        // clear old conversations
                        conversations.clear();

                        // re-initialize again
                        conversations = new ArrayList<>();

                        if (response.has("history") && !response.isNull("history")) {
                            JSONArray history = response.getJSONArray("history");

                            if (history.length() > 0) {
                                // add items
                                for (int i = 0; i < history.length(); i++) {
                                    conversations.add(history.getJSONObject(i));
                                }
                            }
                        }

                        // Redraws only if the conversations tab is visible; otherwise the new data
                        // waits until the tab is selected.
                        if (!isInitializing) {
                            // reload feed
                            if (currentTab == ChatTab.conversations) {
                                showConversations();
                            }

                            // hide progress
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                        }
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                    if (isDestroyed()) {
                        // nothing to do, activity is already destroyed
                        return;
                    }

                    // During initialization failures are silent and leave the list empty.
                    if (!isInitializing) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }

                        try {
                            // show error message
                            ToastUtils.normal(ChatRoomsActivity.this, errorResponse.getString("error_message"), Toast.LENGTH_LONG).show();
                        } catch (Exception ex) {
                            // show error message
                            ToastUtils.normal(ChatRoomsActivity.this, "Siamo spiacenti ma si e' verificato un errore", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Returns null for an unparsable or null string instead of throwing; callers treat null as "no
     * time to show".
     */
    private Date parseDate(String string, String format) {
        Date result = null;

        try {
            SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.getDefault());
            result = formatter.parse(string);
        } catch (Exception e) {

        }

        return result;
    }

    /**
     * A null date, or a format that throws, gives "", so the caller always gets a non-null string.
     */
    private String formatDate(Date date, String format) {
        String result = "";

        if (date == null) {
            return "";
        }

        try {
            SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.getDefault());
            result = formatter.format(date);
        } catch (Exception e) {

        }

        return result;
    }

    /**
     * Uses the focused view's window token; if nothing has focus, no keyboard is hidden.
     */
    private void hideKeyboard() {
        try {
            View focusedView = getCurrentFocus();

            if (focusedView != null) {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                IBinder binder = focusedView.getWindowToken();
                inputManager.hideSoftInputFromWindow(binder, InputMethodManager.HIDE_NOT_ALWAYS);
            }

        } catch (Exception e) {
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Returns true only when coachId should become a new user entry. It returns false for ids of 0
     * or less, for the logged-in user, and for a coach already collected; in that last case this
     * league's name is appended to the coach's "leagues" entry.
     */
    private boolean collectCoachUser(long coachId, String name) {
        if (coachId <= 0) {
            // invalid user id
            return false;
        }

        try {
            if (SessionManager.getInstance().isLoggedIn()) {
                // skip current user
                if (SessionManager.getInstance().getId() == coachId) {
                    return false;
                }
            }

            // Example: coach 42 was collected from league "A"; when league "B" lists him too, his
            // "leagues" value becomes "A,B" and the method returns false so no duplicate entry is
            // made.
            if (coachIds.contains(coachId)) {
                // already collected: only append the league name
                if (name.isEmpty()) {
                    return false;
                }

                // check if I need to add league name
                if (users == null || users.isEmpty()) {
                    // Looks only in users, which holds the batches already merged by
                    // onUsersBatchLoaded.
                    return false;
                }

                // get user
                for (int i = 0; i < users.size(); ++i) {
                    if (users.get(i).optLong("id", -1) == coachId) {
                        // get current leagues
                        String leagues = users.get(i).optString("leagues", "");

                        if (leagues.isEmpty()) {
                            users.get(i).put("leagues", name);
                        } else {
                            // Names are joined with commas; the view holder later splits on commas
                            // to show "first +N".
                            leagues += String.format(",%s", name);
                            users.get(i).put("leagues", leagues);
                        }

                        // user located
                        break;
                    }
                }

                // Returns false whether or not the coach was found, so a coach id already in
                // coachIds never gets a second entry.
                return false;
            }

            return true;
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Rebuilds filteredUsers in place from users, keeping entries whose name contains the trimmed,
     * lower-cased query, and refreshes the adapter; an empty query keeps every user.
     */
    private void filterUsers(SearchView searchView, UsersSheetAdapter adapter) {
        // Clears the same list the adapter reads, so the adapter needs no new reference, but
        // showUsersSheet must have created the list first.
        filteredUsers.clear();

        // get filter text
        String filter = "";

        if (searchView.getQuery() != null) {
            filter = searchView.getQuery().toString().trim().toLowerCase();
        }

        try {
            // iterate candidates
            for (JSONObject item : users) {
                // Matching is a case-insensitive substring test: "mar" matches "Marco" and "Omar".
                if (filter.length() > 0) {
                    String name = item.optString("name", "");

                    if (!name.toLowerCase().contains(filter)) {
                        continue;
                    }
                }

                // matched
                filteredUsers.add(item);
            }
        } catch (Exception e) {
            // show error message
            ToastUtils.normal(ChatRoomsActivity.this, "Si e' verificato un errore filtrando", Toast.LENGTH_SHORT).show();
        }

        if (adapter != null) {
            // reload list
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Opens a private chat with a user id given as a number; ids of 0 or less are ignored because
     * a missing id reads as 0.
     */
    private void openPrivateChat(long userId, final String name) {
        if (userId <= 0) {
            // invalid user id
            return;
        }

        try {
            Intent intent = new Intent(ChatRoomsActivity.this, ChatActivity.class);
            intent.putExtra("type", "private");
            intent.putExtra("recipientId", String.valueOf(userId));

            if (name != null && !name.isEmpty()) {
                intent.putExtra("recipientName", name);
            } else {
                intent.putExtra("recipientName", "");
            }

            startActivity(intent);
            // Marks the list for reload on return, since a new conversation may now exist.
            reloadOnResume = true;
        } catch (Exception e) {

        }
    }

    /**
     * Builds the league rows, attaches the keyboard listener, shows the leagues tab and starts a
     * silent conversation load; unreadable league data closes the screen right away.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_rooms);

        // keyboard listener to resize the users sheet
        setupKeyboardListener();

        // Created before any request so that the first clear() in loadConversations has a list to
        // work on.
        conversations = new ArrayList<>();

        // get leagues
        Intent intent = getIntent();
        String leaguesString = intent.getStringExtra("leagues");

        // initialize leagues
        leagues = new ArrayList<>();

        try {
            // A missing extra makes this constructor throw, and the screen shows the error toast
            // and finishes.
            JSONArray value = new JSONArray(leaguesString);

            for (int i = 0; i < value.length(); i++) {
                // Leagues with chat disabled are skipped here, so they never get a row or a user
                // request.
                if (MyApplication.isChatDisabled(value.getJSONObject(i).getLong("id"))) {
                    continue;
                }

                ContentValues item = new ContentValues();

                item.put("name", value.getJSONObject(i).getString("name"));
                String desc = "Admin: " + value.getJSONObject(i).getString("admin_name");
                item.put("id", value.getJSONObject(i).getString("id"));

                if (!value.getJSONObject(i).isNull("myteam")) {
                    JSONObject myTeam = value.getJSONObject(i).getJSONObject("myteam");
                    desc += "\nSquadra: " + myTeam.getString("team_name");
                    // Missing team colors default to black primary and white secondary, stored as
                    // hex without "#"; RoomsAdapter adds the "#" later.
                    String primaryColor = myTeam.isNull("primary_color") ? "000000" : myTeam.getString("primary_color");
                    String secondaryColor = myTeam.isNull("secondary_color") ? "FFFFFF" : myTeam.getString("secondary_color");
                    item.put("primary", primaryColor);
                    item.put("secondary", secondaryColor);

                    if (!myTeam.isNull("team_logo")) {
                        String logo = myTeam.getString("team_logo");
                        item.put("logo", logo);
                    }
                }

                item.put("desc", desc);
                leagues.add(item);
            }
        } catch (Exception e) {
            // show error message
            ToastUtils.error(ChatRoomsActivity.this, "Si e' verificato un errore nel caricamento delle leghe").show();

            // close activity
            finish();
            return;
        }

        // sort leagues by name
        Comparator<ContentValues> nameComparator = new Comparator<ContentValues>() {
            @Override
            public int compare(ContentValues p1, ContentValues p2) {
                String name1 = p1.getAsString("name");
                String name2 = p2.getAsString("name");

                // Names are compared in lower case, so "alfa" and "Beta" sort as alfa, Beta.
                return name1.toLowerCase().compareTo(name2.toLowerCase());
            }
        };

        Collections.sort(leagues, nameComparator);

        // Added after sorting so it stays at index 0; league-based methods and adapters treat
        // index 0 as this row.
        ContentValues item = new ContentValues();
        item.put("name", "cerchiunalega");
        // The stored name is never shown; RoomsAdapter draws row 0 with its own text.
        leagues.add(0, item);

        // rooms
        showLeagues();

        final TabLayout tabLayout = findViewById(R.id.tabLayout);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);

        tabLayout.addTab(tabLayout.newTab().setText("LEGHE"));
        tabLayout.addTab(tabLayout.newTab().setText("CONVERSAZIONI"));

        // Tab 0 shows leagues and tab 1 shows conversations, matching the order the two tabs were
        // added.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                try {
                    // A value of 0 from tab.getPosition() selects the leagues list; any other value selects
                    // the conversations list.
                    if (tab.getPosition() == 0) {
                        currentTab = ChatTab.leagues;
                        showLeagues();
                    } else {
                        currentTab = ChatTab.conversations;
                        showConversations();
                    }
                } catch (Exception e) {

                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Re-selecting a tab redraws its list with the data already loaded; it does not
                // fetch again.
                onTabSelected(tab);
            }
        });

        // Silent first load: no spinner and no redraw, so the conversations tab shows the data
        // when first opened.
        loadConversations(true);

        // send analytics
        AnalyticsHelper.noop();
        AnalyticsHelper.logEvent("ChatRooms");
    }

    /**
     * Shows the second menu item only when there is at least one real league besides the "find a
     * league" row.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.chats, menu);

        // Chosen by position, so this depends on the order of items in the chats menu resource.
        MenuItem item = menu.getItem(1);

        if (leagues != null && leagues.size() > 1) {
            item.setVisible(true);
        } else {
            item.setVisible(false);
        }

        return true;
    }

    /**
     * Removes the keyboard layout listener so the view tree no longer calls back into a destroyed
     * activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // sheetContainer is null only if setupKeyboardListener never ran.
        if (layoutListener != null && sheetContainer != null) {
            sheetContainer.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The add action starts the league-users load, which may show the users sheet or open a
        // chat directly.
        if (id == R.id.action_blocked_users) {
            openBlockedUsers();
            return true;
        } else if (id == R.id.action_add) {
            loadLeagueUsers();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Refreshes conversations when they are on screen or a chat was opened from here; the flag is
     * cleared first so one return gives one reload.
     */
    @Override
    protected void onResume() {
        super.onResume();

        try {
            if (currentTab == ChatTab.conversations || reloadOnResume) {
                reloadOnResume = false;
                loadConversations(false);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Shows the blocked-users sheet; any change there, such as unblocking someone, triggers a
     * history reload with a progress dialog.
     */
    private void openBlockedUsers() {
        try {
            BlockedUsersSheet2 sheet = new BlockedUsersSheet2(this);
            sheet.listener = new BlockedUsersSheet2.BlockedUsersListener() {
                @Override
                public void onChanged() {
                    loadConversations(false);
                }
            };
            sheet.show();
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * Picker behind the "find a league" row: item 0 opens a community group page, in its own app
     * when that package is installed and enabled, otherwise in a browser; item 1 opens the public
     * leagues list.
     */
    private void openFindLeague() {
        try {
            // show picker
            PickerDialog picker = new PickerDialog(this, "Cerca una Lega");

            PickerItem[] items = new PickerItem[2];
            items[0] = new PickerItem(0, "Community dei Fantallenatori", null);
            items[1] = new PickerItem(1, "Cerca una Lega Pubblica", null);

            picker.addItems(items);

            // handle click
            AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Uses the item id passed as l, which here follows the PickerItem ids 0 and 1.
                    if (l == 0) {
                        Uri uri = Uri.parse("https://www.facebook.com/groups/examplecommunity");

                        boolean isFacebookInstalled = false;

                        try {
                            ApplicationInfo info = getPackageManager().getApplicationInfo("com.facebook.katana", PackageManager.GET_META_DATA);
                            // An app that is installed but disabled counts as not installed, so
                            // the web address is used instead.
                            isFacebookInstalled = info.enabled;
                        } catch (Exception e) {
                            // do nothing
                        }

                        // The app link wraps the same web address.
                        if (isFacebookInstalled) {
                            uri = Uri.parse("fb://facewebmodal/f?href=" + "https://www.facebook.com/groups/examplecommunity");
                        }

                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        } catch (Exception e) {
                        }
                    } else if (l == 1) {
                        Intent leaguesIntent = new Intent(ChatRoomsActivity.this, PublicLeaguesActivity.class);
                        startActivity(leaguesIntent);
                    }
                }
            };

            picker.setOnItemClickListener(listener);
            picker.show();
        } catch (Exception e) {

        }
    }

    /**
     * With one user it opens that chat directly; with more it shows a searchable list in the
     * bottom sheet. It expects users to be filled and sorted by onUsersBatchLoaded.
     */
    private void showUsersSheet() {
        try {
            if (users.isEmpty()) {
                // nothing to show
                return;
            }

            // A single coach skips the picker, since there is nobody else to choose.
            if (users.size() == 1) {
                // open private chat with user and exit
                openPrivateChat(users.get(0).optLong("id", 0), users.get(0).optString("name", ""));
                return;
            }

            // setup search results
            filteredUsers = new ArrayList<>();
            filteredUsers.addAll(users);

            bottomSheet = findViewById(R.id.bottomsheet);

            // inflate panels accessors
            View sheetView = LayoutInflater.from(ChatRoomsActivity.this).inflate(R.layout.contact_chat_users_layout, bottomSheet, false);

            // bottom sheet
            bottomSheet.showWithSheetView(sheetView);
            // Peeks at 500 dp, the same height expandUsersLayout gives the list while the keyboard
            // is hidden.
            bottomSheet.setPeekSheetTranslation( DimensionUtils.dpToPx(500)   );

            // search view
            final SearchView searchView = sheetView.findViewById(R.id.searchView);

            // user list
            final UsersSheetAdapter usersAdapter = new UsersSheetAdapter();

            // The bottom sheet view is found again on every call but is the same view, so the
            // dismiss listener is added only the first time.
            if (!dismissListenerAttached) {
                bottomSheet.addOnSheetDismissedListener(new OnSheetDismissedListener() {
                    @Override
                    public void onDismissed(BottomSheetLayout bottomSheetLayout) {
                        // hide keyboard if any
                        hideKeyboard();
                    }
                });
                dismissListenerAttached = true;
            }

            // Every change to the query text refilters the full user list; submit does the same.
            final Runnable filterTask = () -> filterUsers(searchView, usersAdapter);

            SearchView.OnQueryTextListener listener = new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String queryText) {
                    filterTask.run();
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String queryText) {
                    filterTask.run();
                    return true;
                }
            };

            searchView.setOnQueryTextListener(listener);

            // setup user list
            RecyclerView list = sheetView.findViewById(R.id.list);
            list.setVisibility(View.VISIBLE);

            // initialize with linear layout manager
            LinearLayoutManager linearLayout = new LinearLayoutManager(this);
            linearLayout.setOrientation(LinearLayoutManager.VERTICAL);
            list.setLayoutManager(linearLayout);
            list.setHasFixedSize(true);
            list.setVerticalScrollBarEnabled(false);

            // set list data
            list.setAdapter(usersAdapter);

        } catch (Exception e) {

        }
    }

    /**
     * Shows filteredUsers in the sheet; tapping a row closes the sheet and opens a private chat
     * with that user.
     */
    private class UsersSheetAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_chat_user_cell_view, parent, false);

            // initialize composite view holder
            return new UserViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            try {
                UserViewHolder userHolder = (UserViewHolder) holder;
                JSONObject item = getUserItem(position);

                userHolder.bind(item, position);
            } catch (Exception e) {
                // do nothing
            }
        }

        @Override
        public int getItemCount() {
            // Zero before the first sheet is shown, when filteredUsers is still null.
            return filteredUsers == null ? 0 : filteredUsers.size();
        }

        // user item, may be null if something went wrong
        public JSONObject getUserItem(int position) {
            // Returns null for an empty list or an index out of range; bind then just leaves the
            // row blank.
            try {
                // normal item, ensure list is ready
                if (filteredUsers == null || filteredUsers.size() == 0) {
                    // invalid item
                    return null;
                }

                return filteredUsers.get(position);
            } catch (Exception e) {

            }

            return null;
        }

        /**
         * Holds one row's views and rebinds them because rows are recycled.
         */
        public class UserViewHolder extends RecyclerView.ViewHolder {
            // views
            private RelativeLayout layoutView = null;
            private RoundedImageView avatarImage = null;
            private TextView nameLabel = null;
            private TextView leaguesLabel = null;

            public UserViewHolder(View v) {
                super(v);

                layoutView = v.findViewById(R.id.contentLayout);
                avatarImage = v.findViewById(R.id.userImage);
                nameLabel = v.findViewById(R.id.userLabel);
                leaguesLabel = v.findViewById(R.id.leaguesLabel);
            }

            /**
             * Clears the picture, text and click handler so a recycled row keeps nothing from the
             * user it showed before.
             */
            private void resetViews() {
                try {
                    layoutView.setOnClickListener(null);

                    avatarImage.setImageResource(R.drawable.player);
                    nameLabel.setText("");
                    leaguesLabel.setText("");
                } catch (Exception e) {

                }
            }

            /**
             * Fills the row from a user object: name, avatar (or a placeholder), a click to open
             * the chat, and the league names shortened to the first one plus a count.
             */
            public void bind(final JSONObject item, final int position) {
                try {
                    // first, reset views
                    resetViews();

                    // A null or empty item leaves the row blank and not clickable.
                    if (item == null || item.length() == 0) {
                        // invalid item
                        return;
                    }

                    // get user
                    nameLabel.setText(item.optString("name", ""));

                    if (item.has("pic") && !item.isNull("pic")) {
                        String picture = item.getString("pic");
                        ImageLoader.getInstance().displayImage(picture, avatarImage);
                    } else {
                        avatarImage.setImageResource(R.drawable.player);
                    }

                    // handle click
                    layoutView.setClickable(true);
                    // The click uses the item bound to this row, not its position, so it stays
                    // correct when the filter changes.
                    layoutView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openContactChat(item);
                        }
                    });

                    // get available leagues
                    String leagues = item.optString("leagues", "");

                    if (leagues.isEmpty()) {
                        return;
                    }

                    // A single league name is shown as it is; more than one collapses to the first
                    // plus a count.
                    if (!leagues.contains(",")) {
                        leaguesLabel.setText(leagues);
                    } else {
                        String[] items = leagues.split(",");
                        // For "A,B,C" this gives "A +2": the first name and the number of other
                        // leagues.
                        leagues = String.format("%s +%d", items[0], items.length - 1);

                        // set leagues label
                        leaguesLabel.setText(leagues);
                    }
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * Must run after setContentView, because it looks up the bottomsheet view; only the first call
     * adds the listener.
     */
    protected void setupKeyboardListener() {
        if (this.listenerAttached) {
            // already has listener
            return;
        }

        // initialize and track sheet container
        sheetContainer = findViewById(R.id.bottomsheet);

        // add listener to container
        sheetContainer.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        // Marked only after the listener has been added, so a failed lookup does not block a later
        // try.
        this.listenerAttached = true;
    }

    /**
     * Fixes the users panel at 500 dp when the keyboard is hidden; does nothing when no sheet is
     * open or while it is preparing.
     */
    protected void expandUsersLayout() {
        if (bottomSheet == null || bottomSheet.getState() == BottomSheetLayout.State.PREPARING || bottomSheet.getState() == BottomSheetLayout.State.HIDDEN) {
            return;
        }

        FrameLayout frameLayout = bottomSheet.findViewById(R.id.usersLayout);

        if (frameLayout != null) {
            // set a fixed height of 500dp if needed
            if (frameLayout.getLayoutParams().height != DimensionUtils.dpToPx(500)) {
                // Sets the layout params only when the height differs, so repeated layout
                // callbacks do not start a new layout each time.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, DimensionUtils.dpToPx(500));

                frameLayout.setLayoutParams(params);
            }
        }
    }

    /**
     * Lets the users panel fill the sheet when the keyboard is shown; does nothing when no sheet
     * is open.
     */
    protected void fillUsersLayout() {
        if (bottomSheet == null || bottomSheet.getState() == BottomSheetLayout.State.PREPARING || bottomSheet.getState() == BottomSheetLayout.State.HIDDEN) {
            return;
        }

        FrameLayout frameLayout = bottomSheet.findViewById(R.id.usersLayout);

        if (frameLayout != null) {
            // fill the parent if needed
            if (frameLayout.getLayoutParams().height != FrameLayout.LayoutParams.MATCH_PARENT) {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

                frameLayout.setLayoutParams(params);
            }
        }
    }

    /**
     * Runs on every layout pass of the view tree and guesses whether the keyboard is open from how
     * much shorter the container is than the root view.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            int actualHeight = sheetContainer.getHeight();
            int rootHeight = sheetContainer.getRootView().getHeight();

            // Example: root 2000 px and container 1900 px give 100 px; at most 200 dp counts as
            // keyboard hidden.
            int heightDifference = rootHeight - actualHeight;
            int defaultKeyboardHeight = DimensionUtils.dpToPx(  200   );

            // 200 dp is the cutoff; a larger gap is taken to mean the keyboard is open.
            if (heightDifference <= defaultKeyboardHeight) {
                // keyboard hidden: use fixed height
                expandUsersLayout();
            } else {
                // keyboard shown: make users layout fill the sheet
                fillUsersLayout();
            }
        }
    };

    /**
     * Reads the leagues field directly for the row count and the row data, not the list handed to
     * the constructor.
     */
    private class RoomsAdapter extends ArrayAdapter<ContentValues> {

        public RoomsAdapter(Context context, int resource, int textViewResourceId, List<ContentValues> objects) {
            super(context, resource, textViewResourceId, objects);
        }

        @Override
        public int getCount() {
            // The count includes the "find a league" row, so it is never 0 after onCreate has run.
            return leagues != null ? leagues.size() : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View actionView = convertView;

            if (actionView == null) {
                LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                actionView = mInflater.inflate(R.layout.chat_rooms_cell, parent, false);
            }

            TextView roomName = actionView.findViewById(R.id.roomName);
            TextView roomDesc = actionView.findViewById(R.id.roomDesc);
            RoundedImageView image = actionView.findViewById(R.id.chatImage);

            // Row 0 has fixed text and icon instead of league data.
            if (position == 0) {
                // first row: find a league
                roomName.setText("Cerchi una Lega?");
                roomDesc.setVisibility(View.VISIBLE);
                roomDesc.setText("Trova nuovi amici con cui giocare");
                image.setImageResource(R.drawable.home_leghe_chat);
                image.setBackgroundColor(Color.WHITE);
            } else {
                image.setBackgroundColor(Color.WHITE);
                ContentValues league = leagues.get(position);

                roomDesc.setVisibility(View.VISIBLE);

                if (league.containsKey("logo")) {
                    image.setImageDrawable(null);
                    ImageLoader.getInstance().displayImage(league.getAsString("logo"), image);
                } else if (league.containsKey("primary") && league.containsKey("secondary")) {
                    // Adds "#" to the stored hex, so "FF0000" becomes "#FF0000" for
                    // Color.parseColor.
                    String primaryColor = "#" + league.getAsString("primary");
                    String secondaryColor = "#" + league.getAsString("secondary");
                    Integer parsedPrimary = Color.parseColor(primaryColor);
                    Integer parsedSecondary = Color.parseColor(secondaryColor);
                    MyApplication.setDefaultTeamLogo(image, parsedPrimary, parsedSecondary);
                } else {
                    MyApplication.setDefaultTeamLogo(image, Color.BLACK, Color.WHITE);
                }

                roomName.setText(league.getAsString("name"));
                roomDesc.setText(league.getAsString("desc"));

            }

            return actionView;
        }
    }

    /**
     * Draws each history entry as a swipeable row with contact name, avatar, last message,
     * relative time and an unread mark, and a block action under the swipe.
     */
    private class ConversationsAdapter extends ArrayAdapter<JSONObject> {

        public ConversationsAdapter(Context context, int resource, int textViewResourceId, List<JSONObject> objects) {
            super(context, resource, textViewResourceId, objects);
        }

        /**
         * Turns a "dd/MM/yyyy HH:mm:ss" timestamp into "HH:mm" for today, "Ieri" for yesterday, or
         * "dd/MM/yyyy HH:mm" for older days, using the device's locale and time zone.
         */
        private String formatMessageTime(String value) {
            String messageTime = "";

            if (value == null || value.isEmpty()) {
                return "";
            }

            try {
                // checks if is today or yesterday
                Date messageDate = parseDate(value, "dd/MM/yyyy HH:mm:ss");

                if (messageDate == null) {
                    return "";
                }

                // Comparing yyyyMMdd strings compares calendar days, whatever the time of day.
                String messageDay = formatDate(messageDate, "yyyyMMdd");
                String today = formatDate(new Date(), "yyyyMMdd");

                if (messageDay.equalsIgnoreCase(today)) {
                    messageTime = formatDate(messageDate, "HH:mm");
                } else {
                    // check if yesterday
                    Calendar calendar = Calendar.getInstance();
                    // Yesterday is the current moment minus one calendar day; only its day part is
                    // used.
                    calendar.add(Calendar.DATE, -1);
                    Date yesterdayDate = calendar.getTime();
                    String yesterday = formatDate(yesterdayDate, "yyyyMMdd");

                    if (messageDay.equalsIgnoreCase(yesterday)) {
                        messageTime = "Ieri";
                    } else {
                        // An empty or unparsable value has already returned "" above.
                        messageTime = formatDate(messageDate, "dd/MM/yyyy HH:mm");
                    }
                }

            } catch (Exception e) {

            }

            return messageTime;
        }

        @Override
        public int getCount() {
            return conversations != null ? conversations.size() : 0;
        }

        /**
         * Rows are recycled, so every view state set conditionally below (unread dot, bold text,
         * swipe open) is reset first.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View actionView = convertView;

            try {
                if (actionView == null) {
                    LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    actionView = mInflater.inflate(R.layout.chat_conversation_cell, parent, false);
                }

                final SwipeLayout swipeLayout = (SwipeLayout) actionView;
                swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
                // Closes a row left open by an earlier swipe when the view is reused for another
                // conversation.
                swipeLayout.close(false, false);

                TextView blockLabel = actionView.findViewById(R.id.blockLabel);
                blockLabel.setClickable(true);

                blockLabel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Uses the position from when the row was drawn to pick the conversation
                        // to block.
                        deleteConversation(position);
                        swipeLayout.close(false, false);
                    }
                });
                TextView roomName = actionView.findViewById(R.id.roomName);
                TextView roomDesc = actionView.findViewById(R.id.roomDesc);
                TextView roomDate = actionView.findViewById(R.id.roomDate);
                RoundedImageView image = actionView.findViewById(R.id.chatImage);
                RoundedImageView dot = actionView.findViewById(R.id.chatDot);
                // Hidden by default and shown again below only when "unread" is above zero.
                dot.setVisibility(View.GONE);

                // Back to normal weight so a recycled row does not stay bold from an unread
                // conversation.
                roomDesc.setTypeface(roomDesc.getTypeface(), Typeface.NORMAL);

                JSONObject item = conversations.get(position);

                roomDesc.setText(item.optString("message", ""));

                // Entries with no contact, or an empty contact object, are shown as an
                // unregistered user with the default picture.
                if (item.isNull("contact") || item.getJSONObject("contact").length() == 0) {
                    roomName.setText("Utente non registrato");
                    image.setImageResource(R.drawable.player);
                } else {
                    roomName.setText(item.getJSONObject("contact").optString("name", ""));

                    if (item.getJSONObject("contact").has("profile_pic_url") && !item.getJSONObject("contact").isNull("profile_pic_url")) {
                        ImageLoader.getInstance().displayImage(item.getJSONObject("contact").getString("profile_pic_url"), image);
                    } else {
                        image.setImageResource(R.drawable.player);
                    }
                }

                String messageTime = formatMessageTime(item.optString("sent", ""));

                roomDate.setText(messageTime);

                // A missing "unread" counts as 0, so no mark is shown.
                int unread = item.optInt("unread", 0);

                if (unread > 0) {
                    dot.setVisibility(View.VISIBLE);
                    roomDesc.setTypeface(roomDesc.getTypeface(), Typeface.BOLD);
                }
            } catch (Exception e) {

            }

            return actionView;
        }
    }
}
