/*
 * Shows and edits a league's automatic score-calculation settings as one scrolling list: two
 * section headers, a row of global switches, and one expandable row per day listing that day's
 * competitions. onCreate reads the current league and calls loadSettings. A successful response
 * replaces the settings JSON and rebuilds the adapter. Every switch then edits that same settings
 * object in place and asks the adapter to rebind rows. The save button sends the whole object back
 * through saveSettings, but only after the paid-pack check passes, and the reset menu item reloads
 * from the server, which drops any unsaved edits. Which days are expanded is tracked separately in
 * expandedDays, keyed by day number, so recycled rows restore their state.
 */
package com.torverex.fantamaster;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.flipboard.bottomsheet.BottomSheetLayout;
import android.util.Log;

import toast.ToastUtils;

import com.loopj.android.http.JsonHttpResponseHandler;
import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Edits live only in the in-memory settings object until saved, so leaving the screen without
 * saving discards them.
 */
public class LeagueAutomaticCalculationActivity
extends MyBaseActivity
{
    /**
     * Holds the progress dialog for the latest load or save. Each request overwrites the
     * reference, and the response handlers and onDestroy dismiss it.
     */
    private Dialog progressDialog = null;
    /**
     * Static, so it is shared by every instance of this screen. onCreate overwrites it from
     * MyApplication.currentLeague, and its "id" is sent with both the load and the save request.
     */
    private static JSONObject leagueData = null;
    /**
     * Stays null until a load succeeds with a non-empty response. Every editor method and the
     * adapter treat null or empty as nothing to show, so the list has zero rows in that state.
     */
    private JSONObject settings = null;              // settings JSON object: { "enabled", "default6", "days": [...] }
    /**
     * Kept outside settings, so expansion state is never sent on save. It is reset on every
     * successful load so that keys from old data don't carry over.
     */
    private JSONObject expandedDays = new JSONObject(); // [String day]: Bool
    private RecyclerView recyclerView = null;
    /**
     * Replaced by refreshList after each load, so any reference to the previous adapter goes
     * stale.
     */
    private DayListAdapter adapter = null;
    /**
     * Looked up in showInfoSheet each time the info action is chosen, not in onCreate.
     */
    private BottomSheetLayout bottomSheet;

    /**
     * Always reports RESULT_CANCELED, even after a successful save, then closes the screen. The
     * toolbar home arrow is routed here too.
     */
    @Override
    public void onBackPressed()
    {
        this.setResult(RESULT_CANCELED);
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        try {
            super.onCreate(savedInstanceState);
            this.setContentView(R.layout.activity_league_automatic_calculation);

            // Without a current league there is no id for the requests, so the screen closes
            // before the list or the save button are set up.
            leagueData = MyApplication.currentLeague;
            if (leagueData == null) {
                this.finish();
                return;
            }

            // List setup
            this.recyclerView = (RecyclerView) this.findViewById(R.id.listView);
            this.recyclerView.setHasFixedSize(true);
            this.recyclerView.setVerticalScrollBarEnabled(false);
            this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
            this.recyclerView.setScrollbarFadingEnabled(true);
            this.recyclerView.setVisibility(View.VISIBLE);

            // Empty adapter
            this.adapter = new DayListAdapter();
            // The adapter reports zero rows until settings arrive, because getItemCount returns 0
            // while settings is null.
            this.recyclerView.setAdapter(this.adapter);

            // Save button
            Button saveButton = (Button) this.findViewById(R.id.button_save);
            // Saving goes through the paid-pack check rather than calling saveSettings directly.
            saveButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    saveIfPremium();
                }
            });

            // Load automatic calculation information
            this.loadSettings();

            // Prepare ad
            try {
                ((MyApplication) getApplication()).maybeShowInterstitial(this);
            } catch (Exception ex) {
                ;
            }

            // Analytics
            AnalyticsHelper.noop();
            AnalyticsHelper.logEvent("LeagueAutomaticCalculation");
        } catch (Exception ex) {
            ;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflates the info and reset actions that onOptionsItemSelected handles.
        getMenuInflater().inflate(R.menu.automatic_calculation, menu);
        return true;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        // Dismissing a dialog that is still showing, for example while a request is in flight,
        // avoids leaking its window when the activity is destroyed.
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // action_info opens the bottom sheet, action_reset asks before reloading, and the home
        // arrow behaves like back. Any other item goes to the superclass.
        if (id == R.id.action_info) {
            this.showInfoSheet();
            return true;
        } else if (id == R.id.action_reset) {
            this.confirmReset();
            return true;
        } else if (id == android.R.id.home) {
            this.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Requests the settings for this league. On success it replaces settings, clears expansion
     * state and rebuilds the list. It is also the reset path from confirmReset. The dialog is
     * dismissed on every outcome unless the screen is already destroyed.
     */
    private void loadSettings()
    {
        try {
            // Shown before the request starts. A new call overwrites the reference even if an
            // earlier dialog is still up.
            this.progressDialog = ProgressDialogs.show(this, "Calcolo Automatico", "Caricamento in corso...", true, false);

            ApiClient.autoCalculateScores(leagueData.getLong("id"), new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, final JSONObject response) {
                    // The response can arrive after the screen has closed, so all UI work is
                    // skipped in that case.
                    if (isDestroyed()) return;
                    if (progressDialog != null) progressDialog.dismiss();

                    try {
                        // Uses the server's error_message when the body has one. With a null body,
                        // getString throws and the generic message is shown instead.
                        ToastUtils.error(LeagueAutomaticCalculationActivity.this, response.getString("error_message"), Toast.LENGTH_LONG).show();
                    } catch (Exception ex2) {
                        ToastUtils.error(LeagueAutomaticCalculationActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // Plain-text error bodies are passed to the JSON handler with a null body, so
                    // they always end in the generic message.
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    // A top-level array is not the expected shape, so it is reported as a failure
                    // and shows the generic message.
                    onFailure(statusCode, headers, (Throwable) null, (JSONObject) null);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
                    if (isDestroyed()) return;

                    try {
                        // Parse settings
                        settings = null;
                        // settings is cleared first, so an empty response leaves it null and the
                        // list with no rows. Expansion state is dropped because the day set may
                        // have changed.
                        expandedDays = new JSONObject();
                        if (response.length() != 0) {
                            // optJSONObject returns null when "settings" is missing or is not an
                            // object, which also ends in an empty list.
                            settings = response.optJSONObject("settings");
                        }

                        // Reload list
                        refreshList();
                        // The list is rebuilt before the dialog is dismissed, so the new rows are
                        // already in place when it closes.
                        if (progressDialog != null) progressDialog.dismiss();
                    } catch (Exception ex) {
                        if (progressDialog != null) progressDialog.dismiss();
                        ToastUtils.error(LeagueAutomaticCalculationActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                    }
                }
            });
        } catch (Exception ex) {
            // Covers a failure to start the request, such as a missing or non-numeric league id,
            // so the dialog does not stay on screen.
            if (isDestroyed()) return;
            if (progressDialog != null) progressDialog.dismiss();
        }
    }

    /**
     * Sends settings to the server and reports the result with a toast. The response body is not
     * read back into settings, so the local copy stays as edited.
     */
    private void saveSettings()
    {
        try {
            // Nothing is sent, and no dialog is shown, until a load has produced settings.
            if (settings == null || settings.length() == 0) return;
            progressDialog = ProgressDialogs.show(this, "Calcolo Automatico", "Salvataggio in corso...", true, false);

            // Sends the whole settings object, including every day and competition flag edited in
            // place, not only the values that changed.
            ApiClient.putAutocalculate(leagueData.getLong("id"), settings, new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, final JSONObject response) {
                    if (isDestroyed()) return;
                    if (progressDialog != null) progressDialog.dismiss();

                    try {
                        ToastUtils.error(LeagueAutomaticCalculationActivity.this, response.getString("error_message"), Toast.LENGTH_LONG).show();
                    } catch (Exception ex2) {
                        ToastUtils.error(LeagueAutomaticCalculationActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    // An array response still counts as saved and shows the success toast.
                    onSuccess(statusCode, headers, (JSONObject) null);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
                    if (isDestroyed()) return;

                    // Success
                    if (progressDialog != null) progressDialog.dismiss();
                    ToastUtils.success(LeagueAutomaticCalculationActivity.this, "Dati salvati con successo!", Toast.LENGTH_LONG).show();
                }
            });
        } catch (Exception ex) {
            if (isDestroyed()) return;
            if (progressDialog != null) progressDialog.dismiss();
        }
    }

    private void saveIfPremium()
    {
        try {
            // Check if premium
            if (!MyApplication.hasAnyPaidPack()) {
                // When the check reports no paid pack, the purchase screen opens, an info notice
                // appears, and nothing is saved.
                MyApplication.openInAppPurchase(this);
                ToastUtils.info(this, "Questa funzionalit\u00e0 \u00e8 riservata agli utenti Premium").show();
                return;
            }

            // Save data
            this.saveSettings();
        } catch (Exception ex) {
            ;
        }
    }

    /**
     * Looks up a day's remembered state in expandedDays. Keys are the day number as text, so day
     * 12 looks up "12". An unknown day, or an empty map, means collapsed.
     */
    private boolean isDayExpanded(int day)
    {
        boolean result = false;
        try {
            if (expandedDays == null || expandedDays.length() == 0) return result;
            result = expandedDays.optBoolean(String.format("%d", day), false);
        } catch (Exception ex) {
            ;
        }
        return result;
    }

    /**
     * Creates the map if it is missing. The value is written on every tap and read back by
     * DayHolder.bind through isDayExpanded.
     */
    private void setDayExpanded(int day, boolean expanded)
    {
        try {
            if (expandedDays == null) expandedDays = new JSONObject();
            expandedDays.put(String.format("%d", day), expanded);
        } catch (Exception ex) {
            ;
        }
    }

    /**
     * Writes both flags to the competition with the same id inside the given day of settings, then
     * rebinds only that adapter row. It is called by the per-competition switches, each of which
     * passes the other switch's current state, so the two flags are always written together.
     */
    private void updateCompetitionSetting(int day, JSONObject competition, boolean enabled, boolean default6, int row)
    {
        try {
            if (settings == null || settings.length() == 0) return;
            if (day < 0) return;
            if (competition == null || competition.length() == 0) return;

            // Iterate days
            if (settings.optJSONArray("days") == null || settings.optJSONArray("days").length() == 0) return;
            // Each optJSONArray("days") call returns the array stored in settings, so changes made
            // through it land in settings itself.
            for (int i = 0; i < settings.optJSONArray("days").length(); i++) {
                // A null or empty day entry stops the search, so days after it are never checked.
                if (settings.optJSONArray("days").optJSONObject(i) == null || settings.optJSONArray("days").optJSONObject(i).length() == 0) break;

                JSONObject dayObj = settings.optJSONArray("days").optJSONObject(i);
                // A day without a number reads as -2, which never equals a checked day because
                // negative days were rejected above. Once a day matches, an empty or missing
                // competitions array ends the call without refreshing the row.
                if (dayObj.optInt("day", -2) != day) continue;

                // Check array object
                if (dayObj.optJSONArray("competitions") == null || dayObj.optJSONArray("competitions").length() == 0) return;

                // Update object
                for (int j = 0; j < dayObj.optJSONArray("competitions").length(); j++) {
                    // The defaults differ (-1 against -2), so two competitions that both lack an
                    // id never count as a match. Only the first match is changed.
                    if (dayObj.optJSONArray("competitions").getJSONObject(j).optInt("id", -1) == competition.optInt("id", -2)) {
                        dayObj.optJSONArray("competitions").getJSONObject(j).put("enabled", enabled);
                        dayObj.optJSONArray("competitions").getJSONObject(j).put("default6", default6);
                        break;
                    }
                }

                // Update row
                this.notifyDayChanged(row);
                // Stops after the first day whose number matches. That row was rebound even if no
                // competition id matched, which recomputes its "different" indicator.
                return;
            }
        } catch (Exception ex) {
            ;
        }
    }

    /**
     * Asks before reloading. Answering yes calls loadSettings, which replaces settings with the
     * server's copy and so discards unsaved edits.
     */
    private void confirmReset()
    {
        try {
            // Dialog
            final AlertDialog dialog = new AlertDialog.Builder(this)
                .setCancelable(true)
                .setTitle("Calcolo Automatico")
                .setMessage("Sei sicuro di voler resettare tutte le impostazioni?")
                .setPositiveButton("SI", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        try {
                            loadSettings();
                        } catch (Exception ex) {
                            ;
                        }
                    }
                })
                .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
            .create();

            // Styling
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                // AlertDialog buttons exist only once the dialog is shown, so their colors are set
                // here. Yes is drawn red and no in the primary color, the reverse of the toggle
                // dialogs.
                public void onShow(DialogInterface v) {
                    try {
                        TextView positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        TextView negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                        TextView neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                        if (positiveButton != null) positiveButton.setTextColor(ContextCompat.getColor(LeagueAutomaticCalculationActivity.this, R.color.red));
                        if (negativeButton != null) negativeButton.setTextColor(ContextCompat.getColor(LeagueAutomaticCalculationActivity.this, R.color.colorPrimary));
                        if (neutralButton != null) neutralButton.setTextColor(ContextCompat.getColor(LeagueAutomaticCalculationActivity.this, R.color.bluegrey));
                    } catch (Exception ex2) {
                        ;
                    }
                }
            });
            dialog.show();
        } catch (Exception ex) {
            ;
        }
    }

    private void scrollToTop()
    {
        try {
            // Used by refreshList before it swaps adapters, so the rebuilt list starts at its
            // first row.
            recyclerView.smoothScrollToPosition(0);
        } catch (Exception ex) {
            ;
        }
    }

    /**
     * Called by the global enabled switch. The flag is stored in settings and all rows rebound at
     * once. A dialog then asks whether to copy the flag to every competition of every day.
     * Answering no keeps the per-competition values, so days that now disagree show their
     * "different" indicator.
     */
    private void onEnabledToggled(final boolean enabled)
    {
        try {
            if (settings == null || settings.length() == 0) return;

            // Update UI
            settings.put("enabled", enabled);
            // Rebinding the general row does not call back into this method, because
            // GeneralHolder.bind removes its listeners before calling setChecked.
            notifyDataChanged();

            // Apply to days / competitions too
            final AlertDialog dialog = new AlertDialog.Builder(this)
                .setCancelable(true)
                .setTitle("Calcolo Automatico")
                .setMessage("Vuoi applicare la modifica a tutte le giornate e competizioni?")
                .setPositiveButton("SI", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        try {
                            applyEnabledToAll(enabled);
                        } catch (Exception ex) {
                            ;
                        }
                    }
                })
                .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
            .create();

            // Styling
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                public void onShow(DialogInterface v) {
                    try {
                        TextView positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        TextView negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                        TextView neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                        if (positiveButton != null) positiveButton.setTextColor(ContextCompat.getColor(LeagueAutomaticCalculationActivity.this, R.color.colorPrimary));
                        if (negativeButton != null) negativeButton.setTextColor(ContextCompat.getColor(LeagueAutomaticCalculationActivity.this, R.color.red));
                        if (neutralButton != null) neutralButton.setTextColor(ContextCompat.getColor(LeagueAutomaticCalculationActivity.this, R.color.bluegrey));
                    } catch (Exception ex2) {
                        ;
                    }
                }
            });
            dialog.show();
        } catch (Exception ex) {
            ;
        }
    }

    /**
     * Same flow as onEnabledToggled but for the default6 flag, calling applyDefault6ToAll when the
     * user answers yes.
     */
    private void onDefault6Toggled(final boolean default6)
    {
        try {
            if (settings == null || settings.length() == 0) return;

            // Update UI
            settings.put("default6", default6);
            notifyDataChanged();

            // Apply to days / competitions too
            final AlertDialog dialog = new AlertDialog.Builder(this)
                .setCancelable(true)
                .setTitle("Calcolo Automatico")
                .setMessage("Vuoi applicare la modifica a tutte le giornate e competizioni?")
                .setPositiveButton("SI", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        try {
                            applyDefault6ToAll(default6);
                        } catch (Exception ex) {
                            ;
                        }
                    }
                })
                .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
            .create();

            // Styling
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                public void onShow(DialogInterface v) {
                    try {
                        TextView positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        TextView negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                        TextView neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                        if (positiveButton != null) positiveButton.setTextColor(ContextCompat.getColor(LeagueAutomaticCalculationActivity.this, R.color.colorPrimary));
                        if (negativeButton != null) negativeButton.setTextColor(ContextCompat.getColor(LeagueAutomaticCalculationActivity.this, R.color.red));
                        if (neutralButton != null) neutralButton.setTextColor(ContextCompat.getColor(LeagueAutomaticCalculationActivity.this, R.color.bluegrey));
                    } catch (Exception ex2) {
                        ;
                    }
                }
            });
            dialog.show();
        } catch (Exception ex) {
            ;
        }
    }

    /**
     * Builds a new adapter instead of notifying the old one, so the item count and every row are
     * read again from the current settings.
     */
    private void refreshList()
    {
        try {
            // Scroll to top
            this.scrollToTop();

            // New adapter
            this.adapter = new DayListAdapter();
            this.recyclerView.setAdapter(this.adapter);
        } catch (Exception ex) {
            ;
        }
    }

    /**
     * Sets enabled on every competition of every day, then rebinds all rows so the indicators are
     * recomputed. Days without competitions are skipped. An entry that is not an object makes
     * getJSONObject throw, and the catch then ends the walk with no refresh.
     */
    private void applyEnabledToAll(boolean value)
    {
        try {
            if (settings == null || settings.length() == 0) return;
            JSONArray days = settings.optJSONArray("days");
            if (days == null || days.length() == 0) return;

            for (int i = 0; i < days.length(); i++) {
                JSONArray competitions = days.getJSONObject(i).optJSONArray("competitions");
                if (competitions == null || competitions.length() == 0) continue;

                for (int j = 0; j < competitions.length(); j++) {
                    competitions.getJSONObject(j).put("enabled", value);
                }
                days.getJSONObject(i).put("competitions", competitions);
            }
            settings.put("days", days);

            // Refresh
            this.notifyDataChanged();
        } catch (Exception ex) {
            ;
        }
    }

    /**
     * Same walk as applyEnabledToAll, writing default6 instead of enabled.
     */
    private void applyDefault6ToAll(boolean value)
    {
        try {
            if (settings == null || settings.length() == 0) return;
            JSONArray days = settings.optJSONArray("days");
            if (days == null || days.length() == 0) return;

            for (int i = 0; i < days.length(); i++) {
                JSONArray competitions = days.getJSONObject(i).optJSONArray("competitions");
                if (competitions == null || competitions.length() == 0) continue;

                for (int j = 0; j < competitions.length(); j++) {
                    competitions.getJSONObject(j).put("default6", value);
                }
                days.getJSONObject(i).put("competitions", competitions);
            }
            settings.put("days", days);

            // Refresh
            this.notifyDataChanged();
        } catch (Exception ex) {
            ;
        }
    }

    /**
     * Rebinds every row. It is used after a global value changes, because each day's indicator
     * compares against the global values.
     */
    private void notifyDataChanged()
    {
        try {
            if (this.adapter == null) return;
            this.adapter.refresh();
        } catch (Exception ex) {
            ;
        }
    }

    /**
     * Rebinds the single adapter position that DayHolder.bind passed down to the competition
     * switches.
     */
    private void notifyDayChanged(int row)
    {
        try {
            if (this.adapter == null) return;
            this.adapter.notifyItemAt(row);
        } catch (Exception ex) {
            ;
        }
    }

    // ######## UI
    private class DayListAdapter
    extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        /**
         * View type codes returned by getItemViewType and checked in onCreateViewHolder and
         * onBindViewHolder.
         */
        private final int viewTypeHeader = 0;
        private final int viewTypeGeneral = 1;
        private final int viewTypeDay = 2;

        /**
         * Maps a list position to a day object: position 3 gives days[0] and position 7 gives
         * days[4]. Returns null when settings or days are missing or the index is out of range.
         * DayHolder.bind shows a null day as a collapsed blank row.
         */
        private JSONObject getDayAt(int position)
        {
            JSONObject result = null;
            try {
                // Returns the corresponding day data
                // (whatever is at position minus three - sections are part of the list too)
                if (settings == null || settings.length() == 0) return result;

                JSONArray days = settings.optJSONArray("days");
                if (days == null || days.length() == 0) return result;
                return days.getJSONObject(position - 3);
            } catch (Exception ex) {
                ;
            }
            return result;
        }

        private boolean isLastDay(int position)
        {
            boolean result = false;
            try {
                if (settings == null || settings.length() == 0) return result;

                JSONArray days = settings.optJSONArray("days");
                if (days == null || days.length() == 0) return result;
                // Days occupy positions 3 through days.length() + 2. With 5 days, position 7 gives
                // 7 - 2 = 5, which equals the length, so it is the last day.
                if (days.length() == position - 2) result = true;
            } catch (Exception ex) {
                ;
            }
            return result;
        }

        public void refresh()
        {
            this.notifyDataSetChanged();
        }

        public void notifyItemAt(int row)
        {
            this.notifyItemChanged(row);
        }

        /**
         * Returns three fixed rows once settings exist, plus one row per day. For example, 4 days
         * give 7 rows, no days give 3 (the two headers and the general row), and no settings give
         * 0.
         */
        @Override
        public int getItemCount()
        {
            // Section headers and general settings + day cells
            int result = 0;
            try {
                if (settings == null || settings.length() == 0) return result;

                result = 3;
                JSONArray days = settings.optJSONArray("days");
                if (days == null || days.length() == 0) return result;
                result += days.length();
            } catch (Exception ex) {
                ;
            }
            return result;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            try {
                int viewType = getItemViewType(position);
                if (viewType == viewTypeHeader) {
                    ((DayListAdapter.HeaderHolder) holder).bind(position);
                } else if (viewType == viewTypeGeneral) {
                    ((DayListAdapter.GeneralHolder) holder).bind();
                } else {
                    // The first day is always at position 3. When there is a single day it is both
                    // first and last, and DayHolder.bind then uses the top-cell background.
                    boolean isFirst = (position == 3);
                    boolean isLast = isLastDay(position);
                    ((DayListAdapter.DayHolder) holder).bind(getDayAt(position), isFirst, isLast, position);
                }
            } catch (Exception ex) {
                ;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // Stays null if inflation throws.
            RecyclerView.ViewHolder result = null;
            try {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                if (viewType == viewTypeHeader) {
                    View view = inflater.inflate(R.layout.auto_calculation_header_cell, parent, false);
                    result = new DayListAdapter.HeaderHolder(view);
                } else if (viewType == viewTypeGeneral) {
                    View view = inflater.inflate(R.layout.auto_calculation_general_cell, parent, false);
                    result = new DayListAdapter.GeneralHolder(view);
                } else {
                    View view = inflater.inflate(R.layout.auto_calculation_day_cell, parent, false);
                    result = new DayListAdapter.DayHolder(view);
                }
            } catch (Exception ex) {
                ;
            }
            return result;
        }

        /**
         * Every position from 3 on is a day row, which matches the offset of 3 used in getDayAt.
         */
        @Override
        public int getItemViewType(int position)
        {
            // Positions 0 and 2 are section headers, 1 is the general settings row
            if (position == 0) return viewTypeHeader;
            else if (position == 1) return viewTypeGeneral;
            else if (position == 2) return viewTypeHeader;
            else return viewTypeDay;
        }

        public class HeaderHolder
        extends RecyclerView.ViewHolder
        {
            private TextView titleView = null;

            public HeaderHolder(View itemView)
            {
                super(itemView);
                this.titleView = (TextView) itemView.findViewById(R.id.textTitle);
            }

            /**
             * Position 0 gets the global title. The only other header position is 2, which gets
             * the per-day title.
             */
            public void bind(int position)
            {
                try {
                    if (position == 0) {
                        this.titleView.setText("IMPOSTAZIONI GLOBALI");
                    } else {
                        this.titleView.setText("IMPOSTAZIONI PER GIORNATA");
                    }
                } catch (Exception ex) {
                    Log.e("LAC", ex.getLocalizedMessage());
                }
            }
        }

        public class GeneralHolder
        extends RecyclerView.ViewHolder
        {
            private SwitchCompat enabledSwitch = null;
            private SwitchCompat default6Switch = null;

            public GeneralHolder(View itemView)
            {
                super(itemView);
                this.enabledSwitch = (SwitchCompat) itemView.findViewById(R.id.switchEnabled);
                this.default6Switch = (SwitchCompat) itemView.findViewById(R.id.switchP6);
            }

            /**
             * Called before setChecked in bind, so restoring values from settings does not fire
             * onEnabledToggled or onDefault6Toggled and open their dialogs.
             */
            private void clearListeners()
            {
                try {
                    this.enabledSwitch.setOnCheckedChangeListener(null);
                    this.default6Switch.setOnCheckedChangeListener(null);
                } catch (Exception ex) {
                    Log.e("LAC", ex.getLocalizedMessage());
                }
            }

            public void bind()
            {
                try {
                    // Clear listeners
                    this.clearListeners();
                    // With no settings, the switches keep whatever state they showed before, but
                    // with their listeners removed they trigger nothing.
                    if (settings == null || settings.length() == 0) return;

                    // Data bind
                    boolean enabled = settings.optBoolean("enabled", false);
                    boolean default6 = settings.optBoolean("default6", false);
                    this.enabledSwitch.setChecked(enabled);
                    this.default6Switch.setChecked(default6);

                    // Bind listeners
                    this.enabledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            onEnabledToggled(isChecked);
                        }
                    });
                    this.default6Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            onDefault6Toggled(isChecked);
                        }
                    });
                } catch (Exception ex) {
                    Log.e("LAC", ex.getLocalizedMessage());
                }
            }
        }

        /**
         * One day row: a tappable header showing the day number and a "different" label, plus a
         * competitions area that is visible only when the row is expanded. The expanded field
         * records what setExpanded last applied, so the click handler can flip it.
         */
        public class DayHolder
        extends RecyclerView.ViewHolder
        {
            private RelativeLayout layoutContainer = null;
            private RelativeLayout layoutMain = null;
            private TextView dayText = null;
            private TextView differentText = null;
            private ImageView arrowImage = null;
            private LinearLayout iconsLayout = null;
            private LinearLayout competitionsLayout = null;
            private boolean expanded = false;

            public DayHolder(View itemView)
            {
                super(itemView);
                this.layoutContainer = (RelativeLayout) itemView.findViewById(R.id.layoutContainer);
                this.layoutMain = (RelativeLayout) itemView.findViewById(R.id.layoutMain);
                this.dayText = (TextView) itemView.findViewById(R.id.textDay);
                this.differentText = (TextView) itemView.findViewById(R.id.textDifferent);
                this.arrowImage = (ImageView) itemView.findViewById(R.id.imageArrow);
                this.iconsLayout = (LinearLayout) itemView.findViewById(R.id.layoutIcons);
                this.competitionsLayout = (LinearLayout) itemView.findViewById(R.id.layoutCompetitions);
            }

            /**
             * Shows the label only when hasDifferentCompetitions finds a competition whose flags
             * differ from the global ones.
             */
            private void updateDifferentIndicator(JSONObject dayObj)
            {
                try {
                    // Check if show "different" text about competitions
                    if (this.hasDifferentCompetitions(dayObj)) {
                        this.differentText.setVisibility(View.VISIBLE);
                    } else {
                        this.differentText.setVisibility(View.GONE);
                    }
                } catch (Exception ex) {
                    Log.e("LAC", ex.getLocalizedMessage());
                }
            }

            /**
             * Returns true when any competition's enabled or default6 differs from the global
             * value. For example, with global enabled=true and default6=false, a competition with
             * enabled=true and default6=true differs. A missing flag reads as false on both sides.
             */
            private boolean hasDifferentCompetitions(JSONObject dayObj)
            {
                boolean result = false;
                try {
                    // JSONObject must be a day
                    if (dayObj == null || dayObj.length() == 0) return result;
                    JSONArray competitions = dayObj.optJSONArray("competitions");
                    if (competitions == null || competitions.length() == 0) return result;

                    boolean enabled = settings.optBoolean("enabled", false);
                    boolean default6 = settings.optBoolean("default6", false);
                    for (int i = 0; i < competitions.length(); i++) {
                        boolean compEnabled = competitions.getJSONObject(i).optBoolean("enabled", false);
                        boolean compDefault6 = competitions.getJSONObject(i).optBoolean("default6", false);
                        if (compEnabled != enabled || compDefault6 != default6) {
                            result = true;
                            break;
                        }
                    }
                } catch (Exception ex) {
                    Log.e("LAC", ex.getLocalizedMessage());
                }
                return result;
            }

            /**
             * Clears everything a previous bind set, because holders are reused for other days: no
             * click handler, empty text, no label, and the row collapsed.
             */
            private void resetViews()
            {
                try {
                    this.layoutMain.setClickable(false);
                    this.layoutMain.setOnClickListener(null);
                    this.dayText.setText("");
                    this.differentText.setVisibility(View.GONE);
                    this.arrowImage.setVisibility(View.VISIBLE);
                    this.iconsLayout.setVisibility(View.GONE);
                    this.competitionsLayout.setVisibility(View.GONE);
                } catch (Exception ex) {
                    Log.e("LAC", ex.getLocalizedMessage());
                }
            }

            /**
             * Rebuilds one switch row per competition on every bind. Each switch passes its new
             * value, the other switch's current value, the day number and the adapter row to
             * updateCompetitionSetting.
             */
            private void populateCompetitions(JSONObject dayObj, final int row)
            {
                // Old rows are removed first, so a recycled holder never stacks rows from another
                // day, and a day without competitions ends up with an empty area.
                try {
                    // Always clear previous data
                    this.competitionsLayout.removeAllViews();

                    // Nothing to add
                    if (dayObj == null || dayObj.length() == 0) return;
                    JSONArray competitions = dayObj.optJSONArray("competitions");
                    if (competitions == null || competitions.length() == 0) return;

                    for (int i = 0; i < competitions.length(); i++) {
                        // Data from json
                        LayoutInflater inflater = LayoutInflater.from(LeagueAutomaticCalculationActivity.this);
                        View competitionView = inflater.inflate(R.layout.auto_calculation_day_competition_cell, this.competitionsLayout, false);
                        // The day number is the same for every competition in the loop. It is -1
                        // when missing, which updateCompetitionSetting rejects because it is
                        // negative.
                        final int dayNum = dayObj.optInt("day", -1);
                        // The update matches by this object's id, not by identity.
                        final JSONObject competitionObj = competitions.getJSONObject(i);
                        boolean enabled = competitionObj.optBoolean("enabled", false);
                        boolean default6 = competitionObj.optBoolean("default6", false);
                        String title = competitionObj.optString("name", "");

                        // View components
                        TextView titleTextView = (TextView) competitionView.findViewById(R.id.textTitle);
                        final SwitchCompat enableSwitch = (SwitchCompat) competitionView.findViewById(R.id.switchEnabled);
                        final SwitchCompat default6Switch = (SwitchCompat) competitionView.findViewById(R.id.switchP6);

                        // View data
                        titleTextView.setText(title);
                        // Listeners are attached only after setChecked, so applying the initial
                        // values does not trigger an update.
                        enableSwitch.setOnCheckedChangeListener(null);
                        default6Switch.setOnCheckedChangeListener(null);
                        enableSwitch.setChecked(enabled);
                        default6Switch.setChecked(default6);
                        enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                updateCompetitionSetting(dayNum, competitionObj, isChecked, default6Switch.isChecked(), row);
                            }
                        });
                        default6Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                updateCompetitionSetting(dayNum, competitionObj, enableSwitch.isChecked(), isChecked, row);
                            }
                        });

                        // Add to layout
                        this.competitionsLayout.addView(competitionView);
                    }
                } catch (Exception ex) {
                    Log.e("LAC", ex.getLocalizedMessage());
                }
            }

            /**
             * Collapsed shows the arrow and hides the icons and competitions. Expanded does the
             * reverse. Only the views and the holder field change here; setDayExpanded is what
             * persists the state.
             */
            private void setExpanded(boolean value)
            {
                try {
                    this.expanded = value;

                    // Change visibility of some components
                    if (!value) {
                        this.arrowImage.setVisibility(View.VISIBLE);
                        this.iconsLayout.setVisibility(View.GONE);
                        this.competitionsLayout.setVisibility(View.GONE);
                    } else {
                        this.arrowImage.setVisibility(View.GONE);
                        this.iconsLayout.setVisibility(View.VISIBLE);
                        this.competitionsLayout.setVisibility(View.VISIBLE);
                    }
                } catch (Exception ex) {
                    Log.e("LAC", ex.getLocalizedMessage());
                }
            }

            /**
             * Resets the recycled views and picks the background from the row's place in the list.
             * It then fills the text, the indicator and the competitions, and restores the
             * expanded state saved for this day number.
             */
            public void bind(JSONObject dayObj, boolean first, boolean last, final int row)
            {
                try {
                    // Always reset views before binding
                    this.resetViews();

                    // Cell background
                    if (first) {
                        this.layoutContainer.setBackgroundResource(R.drawable.auto_calculation_day_top_cell_background);
                    } else if (last) {
                        this.layoutContainer.setBackgroundResource(R.drawable.auto_calculation_day_bottom_cell_background);
                    } else {
                        this.layoutContainer.setBackgroundResource(R.drawable.auto_calculation_day_cell_background);
                    }

                    // Check for valid JSONObject
                    if (dayObj == null || dayObj.length() == 0) {
                        // A row with no data stays collapsed and gets no click handler, so it
                        // cannot be opened.
                        this.setExpanded(false);
                        return;
                    }

                    // Day number
                    final int day = dayObj.optInt("day", -1);
                    // Read from expandedDays, so a row that scrolls away and comes back keeps its
                    // state.
                    boolean expanded = isDayExpanded(day);

                    // Day text
                    if (day != -1) {
                        this.dayText.setText(String.format("Giornata %d", day));
                    } else {
                        // Shown when the day object has no number.
                        this.dayText.setText("Giornata -");
                    }

                    // Different text indicator
                    this.updateDifferentIndicator(dayObj);

                    // Populate competitions layout
                    this.populateCompetitions(dayObj, row);

                    // Expand/collapse action
                    this.setExpanded(expanded);
                    this.layoutMain.setClickable(true);
                    this.layoutMain.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            try {
                                // Action
                                boolean newState = !DayHolder.this.expanded;
                                // The new state comes from the holder field, which setExpanded
                                // keeps in step with the views. It is then stored by day number
                                // for later binds.
                                setExpanded(newState);

                                // Memorize state
                                setDayExpanded(day, newState);
                            } catch (Exception ex) {
                                ;
                            }
                        }
                    });
                } catch (Exception ex) {
                    Log.e("LAC", ex.getLocalizedMessage());
                }
            }
        }
    }

    ///////// BOTTOM SHEETS
    private void showInfoSheet()
    {
        try {
            // Inflates a new info layout each time and shows it in the bottom sheet, peeking at a
            // height of 380dp converted to pixels.
            this.bottomSheet = (BottomSheetLayout) this.findViewById(R.id.bottomsheet);
            View sheetView = LayoutInflater.from(this).inflate(R.layout.auto_calculation_info_layout, this.bottomSheet, false);
            this.bottomSheet.showWithSheetView(sheetView);
            this.bottomSheet.setPeekSheetTranslation(DimensionUtils.dpToPx(380));
        } catch (Exception ex) {
            ;
        }
    }
}
