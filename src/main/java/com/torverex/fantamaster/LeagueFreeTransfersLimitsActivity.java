/*
 * Shows a league's free-transfer limits as a list and lets the league admin add or delete them
 * through ApiClient. onCreate stores the current league in a static field, attaches LimitsAdapter
 * to the list and calls loadLimits, which fetches the limits, refills the limits list and
 * refreshes the adapter. Adding a limit runs through showNewLimitDialog: the number picker, the
 * date-then-time pickers (DatePickerListener, then TimePickerListener) and the end-of-season
 * choice fill exchangeCount, startDate and endDate, which the save button sends. After every
 * successful save or delete, loadLimits runs again, so the rows come from the server rather than
 * from local edits.
 */
package com.torverex.fantamaster;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import com.loopj.android.http.JsonHttpResponseHandler;
import app.ui.picker.PickerDialog;
import toast.ToastUtils;
import picker.StringPickerDialog;
import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements StringPickerDialog.PickerListener; its onClick at the bottom stores the exchange
 * count chosen in the number picker.
 */
public class LeagueFreeTransfersLimitsActivity extends MyBaseActivity implements StringPickerDialog.PickerListener {

    /**
     * Static, so it is shared across instances, but onCreate overwrites it from
     * MyApplication.currentLeague every time; loadLimits, the delete handler and the save handler
     * read its id, and the admin checks read its admin_email.
     */
    private static JSONObject league = null;

    /**
     * One JSONObject per limit, as returned under "limits"; loadLimits clears and refills this
     * same list, so the adapter never needs a new reference.
     */
    private List<JSONObject> limits;
    /**
     * Shared by loadLimits and the delete handler: each stores a new progress dialog here before
     * its request, and its callbacks dismiss what the field holds when they run.
     */
    private Dialog progressDialog;
    private LimitsAdapter adapter;

    /**
     * Package-private: TimePickerListener writes the formatted pick into these views and strings
     * through DatePickerListener.activity.
     */
    TextView startDateView;
    TextView endDateView;
    /**
     * Hold "dd/MM/yyyy HH:mm" text in Rome time; a null endDate means end of season, and a null
     * startDate blocks saving.
     */
    String startDate;
    String endDate;
    /**
     * Both belong to the new-limit dialog that is open; showNewLimitDialog repoints the view and
     * resets the count to 0, and onClick updates both together.
     */
    private TextView exchangesView;
    private int exchangeCount;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_league_free_transfers_limits);

        // Without a current league there is nothing to load, so the activity finishes before any
        // view setup or request reads the static field.
        league = MyApplication.currentLeague;
        if (league == null) {
            finish();
            return;
        }

        // Must exist before the adapter is attached and before loadLimits, since getItemCount and
        // the load callback both use it.
        limits = new ArrayList<>();

        ((TextView)findViewById(R.id.headerTitle)).setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));

        adapter = new LimitsAdapter();

        RecyclerView limitsList = (RecyclerView)findViewById(R.id.limitsList);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        limitsList.setLayoutManager(llm);
        limitsList.setAdapter(adapter);

        try {
            // Only the league admin, matched case-insensitively by email against the session, gets
            // the add button; if admin_email is missing, the JSONException is swallowed and the
            // button keeps the visibility set in the layout.
            FloatingActionButton newLimitsButton = (FloatingActionButton)findViewById(R.id.newLimitsButton);
            if (league.getString("admin_email").equalsIgnoreCase(SessionManager.getInstance().getEmail())) {
                newLimitsButton.setVisibility(View.VISIBLE);
                newLimitsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showNewLimitDialog();
                    }
                });
            } else {
                // Nasconde il bottone
                newLimitsButton.setVisibility(View.GONE);
            }
        } catch (JSONException ignored) { }

        // Starts the first fetch; the list stays empty until the success callback fills it.
        loadLimits();

        // Any exception from the interstitial is swallowed, so it cannot stop the screen from
        // opening.
        try {
            ((MyApplication)getApplication()).maybeShowInterstitial(this);
        } catch (Exception ignored) { }

        AnalyticsHelper.noop();
        AnalyticsHelper.logEvent("LeagueFreeTransfersLimits");
    }

    /**
     * Binds each entry of limits to a league_ft_limits_cell row, a SwipeLayout with the values,
     * the dates and a delete button.
     */
    private class LimitsAdapter extends RecyclerView.Adapter<LimitsAdapter.LimitViewHolder> {

        public class LimitViewHolder extends RecyclerView.ViewHolder {
            public ViewGroup root;

            public LimitViewHolder(View v) {
                super(v);
                root = (ViewGroup)v;
            }
        }

        @Override
        public LimitViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // Inflated with attachToRoot false, because the RecyclerView attaches the row itself.
            ViewGroup root = (ViewGroup) inflater.inflate(R.layout.league_ft_limits_cell, parent, false);
            return new LimitViewHolder(root);
        }

        @Override
        public void onBindViewHolder(final LimitViewHolder holder, final int position) {
            // onBindViewHolder casts the row root to SwipeLayout, so the cell layout's root must
            // be one; holders are recycled, so each bind resets the swipe to closed and a row left
            // swiped does not carry over to another limit.
            SwipeLayout swipe = (SwipeLayout)holder.root;
            swipe.setShowMode(SwipeLayout.ShowMode.LayDown);
            swipe.close(false, false);

            TextView limitsLabel = (TextView)holder.root.findViewById(R.id.limitsLabel);
            TextView limitsValue = (TextView)holder.root.findViewById(R.id.limitsValue);
            TextView fromDateLabel = (TextView)holder.root.findViewById(R.id.fromDateLabel);
            TextView fromDate = (TextView)holder.root.findViewById(R.id.fromDate);
            TextView toDateLabel = (TextView)holder.root.findViewById(R.id.toDateLabel);
            TextView toDate = (TextView)holder.root.findViewById(R.id.toDate);
            ((TextView)holder.root.findViewById(R.id.deleteLabel)).setTypeface(MyApplication.getTypeface("AkrobatBold"));

            limitsLabel.setTypeface(MyApplication.getTypeface("AkrobatRegular"));
            limitsValue.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            fromDateLabel.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            fromDate.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            toDateLabel.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            toDate.setTypeface(MyApplication.getTypeface("AkrobatBold"));

            // Missing or null keys get placeholder text: no ops_max shows "Illimitati", no start
            // shows "-", no end shows "Fine stagione"; otherwise the value itself is shown, for
            // example ops_max 3 shows "3".
            final JSONObject limit = limits.get(position);
            try {
                if (!limit.has("ops_max") || limit.isNull("ops_max"))
                {
                    limitsValue.setText("Illimitati");
                }
                else {
                    limitsValue.setText(String.format("%d", limit.getInt("ops_max")));
                }

                if (!limit.has("start") || limit.isNull("start"))
                {
                    fromDate.setText("-");
                }
                else {
                    fromDate.setText(limit.getString("start"));
                }

                if (!limit.has("end") || limit.isNull("end"))
                {
                    toDate.setText("Fine stagione");
                }
                else {
                    toDate.setText(limit.getString("end"));
                }
            } catch (JSONException ignored) { }

            // A fresh listener is set on every bind, so it captures this position's limit rather
            // than one from an earlier use of the holder.
            ImageButton deleteButton = (ImageButton)holder.root.findViewById(R.id.deleteButton);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // The delete button is wired for every row whoever the user is, so this
                        // check is what stops non-admins here; a missing admin_email throws and
                        // the click does nothing.
                        if (!league.getString("admin_email").equalsIgnoreCase(SessionManager.getInstance().getEmail())) {
                            ToastUtils.warning(LeagueFreeTransfersLimitsActivity.this, "Solo l'Admin puo' gestire il Mercato Libero").show();
                            return;
                        }
                        final long limitID = limit.getLong("id");
                        // The check runs before any request, so the server is never asked to
                        // delete id 0.
                        if (limitID == 0) {
                            // Default
                            ToastUtils.warning(LeagueFreeTransfersLimitsActivity.this, "Il limite di default non puo' essere eliminato").show();
                            return;
                        }
                        // Replaces progressDialog; the callbacks below dismiss it.
                        progressDialog = ProgressDialogs.show(LeagueFreeTransfersLimitsActivity.this, "MERCATO LIBERO", "Operazione in corso...", true, false);
                        // On success the whole list is reloaded from the server instead of
                        // removing the row locally.
                        ApiClient.deleteFreeTransfersLimit(league.getLong("id"), limitID, new JsonHttpResponseHandler() {
                            @Override
                            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                // A non-JSON failure passes a null body to the other overload;
                                // there errorResponse.getString throws, the catch runs and the
                                // generic message is shown.
                                onFailure(statusCode, headers, throwable, (JSONObject) null);
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                // Callbacks can arrive after the activity is destroyed; returning
                                // early avoids dismissing dialogs or showing toasts for a window
                                // that is gone.
                                if (isDestroyed()) {
                                    return;
                                }
                                progressDialog.dismiss();
                                try {
                                    ToastUtils.error(LeagueFreeTransfersLimitsActivity.this, errorResponse.getString("error_message"), Toast.LENGTH_LONG).show();
                                } catch (Exception e) {
                                    ToastUtils.error(LeagueFreeTransfersLimitsActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                                }
                            }
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                if (isDestroyed()) {
                                    return;
                                }
                                progressDialog.dismiss();
                                ToastUtils.success(LeagueFreeTransfersLimitsActivity.this, "Limite eliminato con successo").show();
                                loadLimits();
                            }
                        });
                    } catch (JSONException ignored) { }
                }
            });
        }

        @Override
        public int getItemCount() {
            return limits.size();
        }
    }


    /**
     * Fetches the league's limits and replaces the list contents, with its own progress dialog, so
     * callers such as the delete and save success handlers only need to call it.
     */
    private void loadLimits() {
        progressDialog = ProgressDialogs.show(LeagueFreeTransfersLimitsActivity.this, "MERCATO LIBERO", "Caricamento in corso...", true, false);
        try {
            ApiClient.getFreeTransfersLimits(league.getLong("id"), new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // Same destroyed-activity guard; a failure with a text body gets only the
                    // generic error.
                    if (isDestroyed()) {
                        return;
                    }
                    progressDialog.dismiss();
                    ToastUtils.error(LeagueFreeTransfersLimitsActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    if (isDestroyed()) {
                        return;
                    }
                    progressDialog.dismiss();
                    try {
                        // Uses the server's error_message when there is one; a null body or a
                        // missing key falls back to the generic text.
                        ToastUtils.error(LeagueFreeTransfersLimitsActivity.this, errorResponse.getString("error_message"), Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        ToastUtils.error(LeagueFreeTransfersLimitsActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                    }
                }
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (isDestroyed()) {
                        return;
                    }
                    progressDialog.dismiss();
                    try {
                        // Clearing first keeps a reload from adding the returned rows again after
                        // the ones already shown.
                        limits.clear();
                        JSONArray limitsArray = response.getJSONArray("limits");
                        for (int i=0; i < limitsArray.length(); i++) {
                            JSONObject limit = limitsArray.getJSONObject(i);
                            limits.add(limit);
                        }
                        if (adapter != null) {
                            // The whole list may have changed, so every row is redrawn.
                            adapter.notifyDataSetChanged();
                        }
                    } catch (JSONException e) { }
                }
            });
        } catch (JSONException ignored) { }
    }


    /**
     * Builds the new-limit form. Resetting the three values first means each opening starts with
     * no start date, end of season and 0 exchanges, and the view fields are repointed at this
     * dialog's views, so the pickers write into the form on screen.
     */
    private void showNewLimitDialog() {
        endDate = null;
        startDate = null;
        exchangeCount = 0;
        final Dialog dialog = new Dialog(this);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        dialog.setContentView(R.layout.league_new_ft_limits_dialog);

        exchangesView = (TextView)dialog.findViewById(R.id.numberExchanges);
        startDateView = (TextView)dialog.findViewById(R.id.start);
        endDateView = (TextView)dialog.findViewById(R.id.end);

        Button numberButton = (Button)dialog.findViewById(R.id.numberButton);
        Button startButton = (Button)dialog.findViewById(R.id.startButton);
        Button endButton = (Button)dialog.findViewById(R.id.endButton);
        Button saveButton = (Button)dialog.findViewById(R.id.saveButton);

        ((TextView)dialog.findViewById(R.id.numberLabel)).setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
        ((TextView)dialog.findViewById(R.id.startLabel)).setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
        ((TextView)dialog.findViewById(R.id.endLabel)).setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
        exchangesView.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        startDateView.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        endDateView.setTypeface(MyApplication.getTypeface("AkrobatBold"));
        numberButton.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
        startButton.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
        endButton.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
        saveButton.setTypeface(MyApplication.getTypeface("AkrobatBold"));

        numberButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StringPickerDialog picker = new StringPickerDialog();
                Bundle pickerBundle = new Bundle();
                // Whole numbers 0 through 100 as strings, with index i holding i, hence 101
                // entries.
                String[] values = new String[101];
                for (int i=0; i<=100; i++) {
                    values[i] = String.format("%d", i);
                }
                // The values are passed in the fragment arguments under the key named by the
                // string resource.
                pickerBundle.putStringArray(getString(R.string.string_picker_dialog_values), values);
                picker.setArguments(pickerBundle);
                picker.show(getSupportFragmentManager(), "LeagueFreeTransfersLimits");
            }
        });

        // The start always goes through the date and then the time picker; unlike the end, it has
        // no end-of-season choice.
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker(true);
            }
        });
        endButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PickerDialog picker;
                picker = new PickerDialog(LeagueFreeTransfersLimitsActivity.this, "");
                // Two choices for the end: end of season, or a specific date and time.
                String[] dates = new String[2];
                dates[0] = "Fine Stagione";
                dates[1] = "Seleziona Data";
                picker.addItems(PickerDialog.createTextItems(dates, 0));
                picker.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // An item id of 0 clears endDate, so the save sends no end; any other id
                        // opens the date picker in end mode.
                        if (id == 0) {
                            endDate = null;
                            endDateView.setText("Fine Stagione");
                        } else {
                            showDatePicker(false);
                        }
                    }
                });
                picker.show();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A start date is required; the end may stay null, and the count stays 0 if the
                // number picker was never used.
                if (startDate == null) {
                    ToastUtils.info(LeagueFreeTransfersLimitsActivity.this, "Devi selezionare una data di partenza").show();
                    return;
                }

                // Kept in a local, not in progressDialog; the callbacks below close over it.
                final Dialog savingDialog = ProgressDialogs.show(LeagueFreeTransfersLimitsActivity.this, "LIMITI CAMBI", "Salvataggio in corso...", true, false);
                try {
                    // endDate may be null here, meaning end of season.
                    ApiClient.saveFreeTransfersLimit(league.getLong("id"), startDate, endDate, exchangeCount, new JsonHttpResponseHandler() {
                                @Override
                                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                    // On failure only the progress dialog closes; the form stays
                                    // open with its values, so the admin can change them and save
                                    // again.
                                    if (isDestroyed()) {
                                        return;
                                    }
                                    if (savingDialog != null) {
                                        savingDialog.dismiss();
                                    }
                                    try {
                                        ToastUtils.error(LeagueFreeTransfersLimitsActivity.this, errorResponse.getString("error_message"), Toast.LENGTH_LONG).show();
                                    } catch (Exception e) {
                                        ToastUtils.error(LeagueFreeTransfersLimitsActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                                    }
                                }

                                @Override
                                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                    if (isDestroyed()) {
                                        return;
                                    }
                                    if (savingDialog != null) {
                                        savingDialog.dismiss();
                                    }
                                    // Success also closes the form, then reloads the list so the
                                    // new limit appears.
                                    dialog.dismiss();
                                    ToastUtils.success(LeagueFreeTransfersLimitsActivity.this, "Limite Cambi salvato con successo").show();
                                    loadLimits();
                                }
                            });
                } catch (JSONException ignored) { }
            }
        });

        dialog.show();
    }


    /**
     * Opens a date picker preset to today's date in the Europe/Rome zone. The start flag and the
     * current hour and minute travel through DatePickerListener to the time picker that follows,
     * so the final pick lands in startDate or endDate.
     */
    private void showDatePicker(boolean start) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Europe/Rome"));
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);

        DatePickerDialog dialog = new DatePickerDialog(this, R.style.MyDatePickerStyle, new DatePickerListener(this, start, hour, minute), year, month, day);
        // Button colors are set on show because getButton returns null until the dialog has been
        // shown; the null checks and the catch keep styling from breaking the picker.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                try {
                    TextView btnPositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    TextView btnNegative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                    TextView btnNeutral = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);

                    if (btnPositive != null) {
                        btnPositive.setTextColor(Color.parseColor("#090c65"));
                    }
                    if (btnNegative != null) {
                        btnNegative.setTextColor(Color.parseColor("#FF0040"));
                    }
                    if (btnNeutral != null) {
                        btnNeutral.setTextColor(Color.parseColor("#090c65"));
                    }
                } catch (Exception e) { }
            }
        });
        dialog.show();
    }


    /**
     * Handles a pick from the number picker; the values built in showNewLimitDialog are "0" to
     * "100", so parsing succeeds, and the count and its label stay in step.
     */
    @Override
    public void onClick(String value) {
        exchangeCount = Integer.valueOf(value);
        exchangesView.setText(value);
    }
}
