/*
 * Builds the notification settings screen from the preferences XML, then adds two dynamic groups:
 * per-league team checkboxes built from the cached user leagues when the fantascore notification
 * is on, and per-league opponent checkboxes filled in once the server returns the saved
 * preferences. The fragment listens to the default SharedPreferences from onCreatePreferences
 * until onDestroy. A change to a watched key marks the activity result OK, and chat and
 * league_opp_ changes are posted to the server behind a progress dialog, ending with a success or
 * error toast. The listener is unregistered while server values are copied into SharedPreferences,
 * so those writes are not posted back. Turning fantascore on or off adds or removes the team
 * group.
 */
package com.torverex.fantamaster;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import cz.msebera.android.httpclient.Header;
import com.loopj.android.http.JsonHttpResponseHandler;

public class NotificationPreferencesFragment extends androidx.preference.PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Exact keys that, together with the league_team_ and user_team_ prefixes, set the hosting
     * activity's result to RESULT_OK when changed.
     */
    static final Set<String> notificationKeys = new HashSet<String>(
        Arrays.asList("general_notifications", "top_news", "lineup_reminder", "league_notifications", "marks", "allgoals", "fantascore"));

    /**
     * Team category, kept after it is removed from the screen so that turning fantascore back on
     * can re-attach it without rebuilding.
     */
    private MyPreferenceCategory myTeamCategory;
    /**
     * Category whose checkboxes are added later, inside the server callback of
     * addOpponentPreferences.
     */
    private MyPreferenceCategory opponentCategory;
    /**
     * Tracks whether myTeamCategory is on screen, so the fantascore branch acts only when the
     * state really changes.
     */
    private boolean fantascoreEnabled;
    /**
     * Loading dialog from the preferences request, closed in onDestroy if it is still showing.
     */
    private Dialog preferencesDialog;

    /**
     * Reads the cached leagues JSON for the logged-in user and adds one checkbox per league's
     * myteam entry, with key league_team_<team id>, the team name as title and the league name as
     * summary.
     */
    private void addLeagueTeamPreferences() {
        PreferenceScreen root = this.getPreferenceScreen();
        // Checkbox states come from the app-wide default preferences, not the fragment's own
        // manager.
        final SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext);

        // The category is created and added even when no teams follow, so its heading can appear
        // with no checkboxes.
        myTeamCategory = new MyPreferenceCategory(root.getContext());
        myTeamCategory.setTitle("Fantanotifiche");
        myTeamCategory.setSummary("Decidi per quali Leghe e/o squadre ricevere le notifiche relative ai tuoi calciatori");
        root.addPreference(myTeamCategory);

        List<JSONObject> myTeams = new ArrayList<>();
        try {
            // If the user is logged out or has no cached leagues, myTeams stays empty.
            if (SessionManager.getInstance().isLoggedIn() && cache.CacheManager.contains("user_leagues_" + SessionManager.getInstance().getId())) {
                String leaguesString = cache.CacheManager.get("user_leagues_" + SessionManager.getInstance().getId(), String.class);
                JSONArray leagues = new JSONArray(leaguesString);
                for (int i = 0; i < leagues.length(); i++) {
                    Log.d("Notifications", "Analyzing league " + leagues.getJSONObject(i).getString("name"));
                    JSONObject league = leagues.getJSONObject(i);
                    JSONObject myTeam = league.getJSONObject("myteam");
                    // Copies the league name into the team object so the second loop can show it
                    // in the summary.
                    myTeam.put("league", league.getString("name"));
                    myTeams.add(myTeam);
                }
            }
        } catch (Exception e) {
            // A parse error stops collecting, but teams gathered before it are still shown.
            Log.e("Preferences", e.getMessage());
        }
        for (JSONObject myTeam : myTeams) {
            // Each team is built in its own try, so one malformed entry drops only its own
            // checkbox.
            try {
                MyCheckBoxPreference checkboxPreference = new MyCheckBoxPreference(root.getContext());
                checkboxPreference.setKey("league_team_" + myTeam.getLong("id"));
                checkboxPreference.setTitle(myTeam.getString("team_name"));
                checkboxPreference.setSummary("Lega " + myTeam.getString("league"));
                // A missing key reads as true, so a team not yet stored starts checked.
                checkboxPreference.setChecked(prefs.getBoolean("league_team_" + myTeam.getLong("id"), true));
                myTeamCategory.addPreference(checkboxPreference);
            } catch (Exception e) {
                Log.e("Preferences", e.getMessage());
            }
        }
    }

    /**
     * Adds the empty opponent category at once, opens a loading dialog and requests the saved
     * preferences from the server. Checkboxes are added only if the request succeeds.
     */
    private void addOpponentPreferences() {
        PreferenceScreen root = this.getPreferenceScreen();
        opponentCategory = new MyPreferenceCategory(root.getContext());
        opponentCategory.setTitle("Fantanotifiche Avversario");
        opponentCategory.setSummary("Decidi per quali Leghe ricevere le notifiche relative ai bonus e ai malus del tuo avversario di giornata");
        root.addPreference(opponentCategory);

        // The user cannot cancel the dialog; the callbacks below or onDestroy dismiss it.
        final Dialog dialog = ProgressDialogs.show(getActivity(),
                "NOTIFICHE", "Caricamento in corso...", true, false);
        preferencesDialog = dialog;

        ApiClient.getNotificationPreferences(new JsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A plain-text failure goes to the JSON overload with a null body. getString on
                // that null then throws, and the generic error toast is shown.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Skips all UI work once the fragment is leaving or has no view. In that case the
                // dialog is left for onDestroy to close.
                if (NotificationPreferencesFragment.this.isRemoving() || getActivity() == null || NotificationPreferencesFragment.this.isDetached() || !isAdded() || getView() == null)
                    return;
                dialog.dismiss();

                try {
                    // The server's error_message is shown when present. A null body or a body
                    // without the field falls through to the generic message.
                    String error_message = errorResponse.getString("error_message");
                    toast.ToastUtils.error(NotificationPreferencesFragment.this.getActivity(), error_message, Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    toast.ToastUtils.error(NotificationPreferencesFragment.this.getActivity(), "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (NotificationPreferencesFragment.this.isRemoving() || getActivity() == null || NotificationPreferencesFragment.this.isDetached() || !isAdded() || getView() == null)
                    return;

                dialog.dismiss();

                try {
                    SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext);
                    SharedPreferences.Editor editor = prefs.edit();
                    // Unregistered so the server values written below do not pass through
                    // onSharedPreferenceChanged and get posted straight back to the server.
                    prefs.unregisterOnSharedPreferenceChangeListener(NotificationPreferencesFragment.this);

                    // Expects the shape preferences.notifications.league_opponent as a list of ids
                    // and preferences.notifications.general.chat as a boolean. A missing
                    // preferences object throws into the outer catch.
                    response = response.getJSONObject("preferences");
                    // Missing notifications or league_opponent read as none active.
                    JSONObject notifs = response.has("notifications") ? response.getJSONObject("notifications") : new JSONObject();
                    JSONArray league_opponent = notifs.has("league_opponent") ? notifs.getJSONArray("league_opponent") : new JSONArray();
                    List<String> leagues_ids_active = new ArrayList<>();
                    if (league_opponent.length() > 0) {
                        for (int i = 0; i < league_opponent.length(); i++) {
                            // Ids are kept as strings so they match the suffixes cut from
                            // league_opp_ keys below and String.valueOf of the long ids later.
                            String league_id = league_opponent.getString(i);
                            leagues_ids_active.add(league_id);
                            editor.putBoolean("league_opp_" + league_id, true);
                        }
                    }

                    // mark inactive leagues
                    Map<String, ?> all_prefs = prefs.getAll();
                    // Any stored league_opp_ key whose id the server did not list is set to false.
                    // For example, a stored league_opp_7 with a server list of [3] becomes false,
                    // and league_opp_3 stays true.
                    for (String p : all_prefs.keySet()) {
                        if (p.startsWith("league_opp_")) {
                            // 11 is the length of "league_opp_", so only the league id remains.
                            String league_id = p.substring(11);
                            if (!leagues_ids_active.contains(league_id)) {
                                editor.putBoolean(p, false);
                            }
                        }
                    }

                    // chat notification preference
                    boolean chat_enabled = true;
                    // Chat stays enabled when either general or general.chat is missing.
                    if (notifs.has("general")) {
                        JSONObject notifs_general = notifs.getJSONObject("general");
                        if (notifs_general.has("chat")) {
                            chat_enabled = notifs_general.getBoolean("chat");
                        }
                    }
                    // Always written, so after a load the local chat key matches the server or the
                    // default of true.
                    editor.putBoolean("chat_notifications", chat_enabled);

                    // apply updates the in-memory values at once and writes to disk in the
                    // background.
                    editor.apply();

                    try {
                        // Sets the on-screen chat checkbox to the loaded value. Any failure here
                        // is ignored.
                        Preference chatPref = NotificationPreferencesFragment.this.findPreference("chat_notifications");
                        if (chatPref instanceof MyCheckBoxPreference) {
                            ((MyCheckBoxPreference)chatPref).setChecked(chat_enabled);
                        }
                    } catch (Exception ignored) {

                    }
                    // Registered again before the opponent checkboxes are built, so the user's
                    // later taps on them are sent to the server.
                    prefs.registerOnSharedPreferenceChangeListener(NotificationPreferencesFragment.this);
                    // add preferences
                    if (SessionManager.getInstance().isLoggedIn() && cache.CacheManager.contains("user_leagues_" + SessionManager.getInstance().getId())) {
                        PreferenceScreen root = NotificationPreferencesFragment.this.getPreferenceScreen();
                        String leaguesString = cache.CacheManager.get("user_leagues_" + SessionManager.getInstance().getId(), String.class);
                        JSONArray leagues = new JSONArray(leaguesString);
                        for (int i = 0; i < leagues.length(); i++) {
                            // Each league is built in its own try, so one bad entry drops only its
                            // own checkbox.
                            try {
                                JSONObject league = leagues.getJSONObject(i);
                                MyCheckBoxPreference checkboxPreference = new MyCheckBoxPreference(root.getContext());
                                checkboxPreference.setKey("league_opp_" + league.getLong("id"));
                                checkboxPreference.setTitle(league.getString("name"));
                                checkboxPreference.setSummary("Lega");
                                // Checked only when the server listed this league id. For example,
                                // with an active list of ["3"], league 3 is checked and league 5
                                // is not.
                                checkboxPreference.setChecked(leagues_ids_active.contains(String.valueOf(league.getLong("id"))));
                                opponentCategory.addPreference(checkboxPreference);
                            } catch (Exception e) {
                                Log.e("Opp Preferences", e.getMessage());
                            }
                        }
                    }

                } catch (Exception ignored) {
                    // On any failure in the block, the listener is registered again so the screen
                    // keeps reacting to changes.
                    androidx.preference.PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext).registerOnSharedPreferenceChangeListener(NotificationPreferencesFragment.this);
                }
            }
        });
    }

    /**
     * Loads the static preferences and starts listening. It adds the team group only when
     * fantascore notifications are enabled, and the opponent group only for a logged-in user.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        this.setPreferencesFromResource(R.xml.preferences_new, rootKey);

        SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext);
        prefs.registerOnSharedPreferenceChangeListener(this);

        if (MyApplication.isNotificationEnabled("fantascore")) {
            addLeagueTeamPreferences();
            fantascoreEnabled = true;
        } else {
            fantascoreEnabled = false;
        }
        if (SessionManager.getInstance().isLoggedIn()) {
            addOpponentPreferences();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // Closes the loading dialog if it is still up, so it does not outlive the fragment.
        if (preferencesDialog != null && preferencesDialog.isShowing())
            preferencesDialog.dismiss();
        super.onDestroy();
        SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext);
        // Pairs with the register call in onCreatePreferences.
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // All branches run inside one try whose failures are ignored. A null key, for example,
        // throws at key.startsWith and ends there.
        try {
            // Any watched key sets RESULT_OK on the hosting activity, if that activity still
            // exists.
            if (notificationKeys.contains(key) || key.startsWith("league_team_") || key.startsWith("user_team_")) {
                if (getActivity() != null && !getActivity().isDestroyed())
                    getActivity().setResult(Activity.RESULT_OK);
            }

            // A chat change is posted only when the user is logged in. The method returns either
            // way, so the later branches never see this key.
            if (key.equalsIgnoreCase("chat_notifications")) {
                if (SessionManager.getInstance().isLoggedIn()) {
                    // Each save opens its own dialog. It is not stored in preferencesDialog, so
                    // onDestroy does not close it.
                    final Dialog dialog = ProgressDialogs.show(getActivity(),
                            "NOTIFICHE", "Salvataggio in corso...", true, false);
                    // The new boolean is sent as "YES" or "NO" along with "general" and "chat". A
                    // missing value reads as false, which sends "NO".
                    ApiClient.updateNotificationPreferences("general", "chat", sharedPreferences.getBoolean(key, false) ? "YES" : "NO", new JsonHttpResponseHandler() {
                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            onFailure(statusCode, headers, throwable, (JSONObject) null);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            if (NotificationPreferencesFragment.this.isRemoving() || getActivity() == null || NotificationPreferencesFragment.this.isDetached() || !isAdded() || getView() == null)
                                return;
                            dialog.dismiss();

                            try {
                                String error_message = errorResponse.getString("error_message");
                                toast.ToastUtils.error(NotificationPreferencesFragment.this.getActivity(), error_message, Toast.LENGTH_LONG).show();
                            } catch (Exception e) {
                                toast.ToastUtils.error(NotificationPreferencesFragment.this.getActivity(), "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            if (NotificationPreferencesFragment.this.isRemoving() || getActivity() == null || NotificationPreferencesFragment.this.isDetached() || !isAdded() || getView() == null)
                                return;
                            dialog.dismiss();
                            toast.ToastUtils.success(NotificationPreferencesFragment.this.getActivity(), "Salvataggio eseguito con successo!").show();
                        }
                    });
                }
                return;
            }
            // An opponent toggle posts the league id, which is the key without its 11-character
            // prefix, under league_opponent. For example, league_opp_42 set to true sends 42 with
            // "YES".
            if (key.startsWith("league_opp_")) {
                final Dialog dialog = ProgressDialogs.show(getActivity(),
                        "NOTIFICHE", "Salvataggio in corso...", true, false);
                ApiClient.updateNotificationPreferences("league_opponent", key.substring(11), sharedPreferences.getBoolean(key, false) ? "YES" : "NO", new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        onFailure(statusCode, headers, throwable, (JSONObject) null);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        if (NotificationPreferencesFragment.this.isRemoving() || getActivity() == null || NotificationPreferencesFragment.this.isDetached() || !isAdded() || getView() == null)
                            return;
                        dialog.dismiss();

                        try {
                            String error_message = errorResponse.getString("error_message");
                            toast.ToastUtils.error(NotificationPreferencesFragment.this.getActivity(), error_message, Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                            toast.ToastUtils.error(NotificationPreferencesFragment.this.getActivity(), "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        if (NotificationPreferencesFragment.this.isRemoving() || getActivity() == null || NotificationPreferencesFragment.this.isDetached() || !isAdded() || getView() == null)
                            return;
                        dialog.dismiss();
                        toast.ToastUtils.success(NotificationPreferencesFragment.this.getActivity(), "Salvataggio eseguito con successo!").show();
                    }
                });
                return;
            }

            // A fantascore change acts only when the enabled state differs from fantascoreEnabled,
            // so repeated events with the same state do nothing.
            if (key.equalsIgnoreCase("fantascore")) {
                if (MyApplication.isNotificationEnabled("fantascore") && !fantascoreEnabled) {
                    // The group is built only the first time; later enables re-attach the kept
                    // category together with its checkboxes.
                    if (myTeamCategory == null)
                        addLeagueTeamPreferences();
                    else
                        this.getPreferenceScreen().addPreference(myTeamCategory);
                    fantascoreEnabled = true;
                } else if (!MyApplication.isNotificationEnabled("fantascore") && fantascoreEnabled) {
                    // Removed from the screen but kept in myTeamCategory for a later re-add.
                    this.getPreferenceScreen().removePreference(myTeamCategory);
                    fantascoreEnabled = false;
                }
            }

        } catch (Exception ignored) {

        }
    }
}
