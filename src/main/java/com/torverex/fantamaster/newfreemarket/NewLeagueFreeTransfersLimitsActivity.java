/*
 * Lets the league admin view, add and delete the free-market transfer-limit sessions of the
 * current league. On each resume, loadLimits fetches the sessions through ApiClient into the
 * limits list, and showLimits renders either the default box (a single entry with id 0) or one row
 * per session. Adding goes through a bottom sheet: its date, time and maximum-operations controls
 * fill startDate, endDate and maxOps, with DatePickedListener and TimePickedListener chaining the
 * pickers. Saving and deleting call ApiClient, then broadcast freeTransfersLimitsChanged and
 * reload the list. Admin rights come from matching the league's admin_email against the logged-in
 * email.
 */
package com.torverex.fantamaster.newfreemarket;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.torverex.fantamaster.AnalyticsHelper;
import com.torverex.fantamaster.ApiClient;
import com.torverex.fantamaster.DimensionUtils;
import com.torverex.fantamaster.MyApplication;
import com.torverex.fantamaster.MyBaseActivity;
import com.torverex.fantamaster.ProgressDialogs;
import com.torverex.fantamaster.R;
import com.torverex.fantamaster.SessionManager;

import com.loopj.android.http.JsonHttpResponseHandler;
import cz.msebera.android.httpclient.Header;
import toast.ToastUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Almost every UI callback and network handler here swallows its exceptions, so a failure usually
 * leaves the screen as it was rather than crashing it.
 */
public class NewLeagueFreeTransfersLimitsActivity extends MyBaseActivity {
    /**
     * Static, so every instance of this activity shares it. onCreate overwrites it from
     * MyApplication.currentLeague, and isAdmin and each ApiClient call read admin_email or id from
     * it.
     */
    private static JSONObject league;

    private BottomSheetLayout bottomSheet;
    /**
     * Shared by loadLimits and deleteLimit. Each assigns a new dialog here, and its response
     * handler dismisses whatever this field holds when the response arrives. The save flow uses
     * its own local dialog instead.
     */
    private Dialog progressDialog;

    /**
     * Shown alone when the only entry returned is the default limit.
     */
    private LinearLayout layoutDefault;
    /**
     * Wraps the session rows. It is shown only when the list holds more than the lone default
     * entry.
     */
    private LinearLayout layoutLimits;
    /**
     * showLimits removes all the children of this container and rebuilds them on every render.
     */
    private LinearLayout layoutContent;
    /**
     * The same view also serves as the add-session click target wired in onCreate. showLimits
     * makes it visible only together with layoutLimits.
     */
    private LinearLayout layoutAddSession;

    /**
     * Filled in response order by loadLimits. An entry with id 0 is the default limit, which
     * deleteLimit refuses to remove.
     */
    private List<JSONObject> limits;

    // Parametri sessione cambi
    private String startDate = null;
    /**
     * Like startDate, it holds a string formatted by setSelectedDate as dd/MM/yyyy HH:mm in Rome
     * time. It stays null while the end-of-season switch is on, and it is sent as null when saving
     * in that state.
     */
    private String endDate = null;
    /**
     * Stepped by the sheet's minus and plus buttons. updateStepperButtons makes minus unclickable
     * at 1 and plus unclickable at 100, which keeps the value between those bounds.
     */
    private int maxOps = 1;
    private boolean sessionChanged = false;

    /**
     * Opens the add-session bottom sheet for the admin only. It first resets startDate, endDate
     * and maxOps so nothing carries over from an earlier sheet, then wires each control of the
     * inflated layout to those fields.
     */
    private void showAddSessionSheet() {
        try {
            if (!isAdmin()) {
                ToastUtils.warning(this, "Solo l'Admin puo' gestire il Mercato Libero").show();
                return;
            }
            this.startDate = null;
            this.endDate = null;
            this.maxOps = 1;
            this.sessionChanged = false;
            // onCreate normally assigns the sheet. This lookup covers the case where the field is
            // still null.
            if (this.bottomSheet == null) {
                this.bottomSheet = (BottomSheetLayout) findViewById(R.id.bottomSheet);
            }
            // The offset is given in dp and converted to pixels, so the sheet peeks by the same
            // physical amount on any screen density.
            this.bottomSheet.setPeekSheetTranslation(DimensionUtils.dpToPx(600));
            // Inflated with the sheet as parent but not attached, so layout params resolve against
            // it and showWithSheetView does the attaching.
            View sheetView = LayoutInflater.from(this).inflate(R.layout.new_league_free_transfers_session_limit, this.bottomSheet, false);
            this.bottomSheet.showWithSheetView(sheetView);
            ImageView closeButton = (ImageView) sheetView.findViewById(R.id.button_close);
            closeButton.setClickable(true);
            closeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    NewLeagueFreeTransfersLimitsActivity.this.bottomSheet.dismissSheet();
                }
            });
            TextView textChanges = (TextView) sheetView.findViewById(R.id.text_changes);
            textChanges.setTypeface(MyApplication.getTypeface("InterRegular"));
            textChanges.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0F);
            TextView textMaxOps = (TextView) sheetView.findViewById(R.id.textMaxOps);
            TextView buttonMinus = (TextView) sheetView.findViewById(R.id.buttonMinus);
            TextView buttonPlus = (TextView) sheetView.findViewById(R.id.buttonPlus);
            buttonMinus.setClickable(true);
            // Each tap changes maxOps first and then refreshes the label and the button states.
            // The bounds are enforced only by making a button unclickable at 1 or 100.
            buttonMinus.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        NewLeagueFreeTransfersLimitsActivity.this.maxOps--;
                        NewLeagueFreeTransfersLimitsActivity.this.updateMaxOps(textMaxOps, buttonMinus, buttonPlus);
                    } catch (Exception e)   {}
                }
            });
            buttonPlus.setClickable(true);
            buttonPlus.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        NewLeagueFreeTransfersLimitsActivity.this.maxOps++;
                        NewLeagueFreeTransfersLimitsActivity.this.updateMaxOps(textMaxOps, buttonMinus, buttonPlus);
                    } catch (Exception e)   {}
                }
            });
            // Runs once up front so the label shows 1 and the minus button starts disabled.
            updateMaxOps(textMaxOps, buttonMinus, buttonPlus);
            TextView textSession = (TextView) sheetView.findViewById(R.id.text_session);
            textSession.setTypeface(MyApplication.getTypeface("InterRegular"));
            textSession.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0F);
            TextView textDateFrom = (TextView) sheetView.findViewById(R.id.text_date_from);
            textDateFrom.setTypeface(MyApplication.getTypeface("InterRegular"));
            textDateFrom.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0F);
            textDateFrom.setText("Data");
            TextView textHourFrom = (TextView) sheetView.findViewById(R.id.text_hour_from);
            textHourFrom.setTypeface(MyApplication.getTypeface("InterRegular"));
            textHourFrom.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0F);
            textHourFrom.setText("Ora");
            LinearLayout layoutDateFrom = (LinearLayout) sheetView.findViewById(R.id.layoutDateFrom);
            layoutDateFrom.setClickable(true);
            // The start fields are always tappable. The chosen value reaches startDate through the
            // picker chain that starts in showDatePicker.
            layoutDateFrom.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    NewLeagueFreeTransfersLimitsActivity.this.showDatePicker(true, textDateFrom, textHourFrom);
                }
            });
            TextView textEndSeason = (TextView) sheetView.findViewById(R.id.text_end_season);
            textEndSeason.setTypeface(MyApplication.getTypeface("InterRegular"));
            textEndSeason.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0F);
            RelativeLayout layoutDateToContainer = (RelativeLayout) sheetView.findViewById(R.id.layout_date_to);
            TextView textDateTo = (TextView) sheetView.findViewById(R.id.text_date_to);
            textDateTo.setTypeface(MyApplication.getTypeface("InterRegular"));
            textDateTo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0F);
            textDateTo.setText("Data");
            ImageView iconDateTo = (ImageView) sheetView.findViewById(R.id.icon_date_to);
            RelativeLayout layoutHourTo = (RelativeLayout) sheetView.findViewById(R.id.layout_hour_to);
            TextView textHourTo = (TextView) sheetView.findViewById(R.id.text_hour_to);
            textHourTo.setTypeface(MyApplication.getTypeface("InterRegular"));
            textHourTo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0F);
            textHourTo.setText("Ora");
            ImageView iconHourTo = (ImageView) sheetView.findViewById(R.id.icon_hour_to);
            LinearLayout layoutDateTo = (LinearLayout) sheetView.findViewById(R.id.layoutDateTo);
            // Starts unclickable. updateEndDateFields then sets clickability from the switch's
            // state.
            layoutDateTo.setClickable(false);
            layoutDateTo.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    NewLeagueFreeTransfersLimitsActivity.this.showDatePicker(false, textDateTo, textHourTo);
                }
            });
            SwitchCompat switchEndSeason = (SwitchCompat) sheetView.findViewById(R.id.switch_end_season);
            // Defaults to end of season, so a new session has no end date unless the admin turns
            // the switch off.
            switchEndSeason.setChecked(true);
            switchEndSeason.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    try {
                        NewLeagueFreeTransfersLimitsActivity.this.updateEndDateFields(layoutDateTo, layoutDateToContainer, layoutHourTo, textDateTo, textHourTo, iconDateTo, iconHourTo, isChecked);
                    } catch (Exception e)   {}
                }
            });
            // Applies the initial switch state by hand, because setChecked ran before the listener
            // was attached and so notified nobody.
            updateEndDateFields(layoutDateTo, layoutDateToContainer, layoutHourTo, textDateTo, textHourTo, iconDateTo, iconHourTo, switchEndSeason.isChecked());
            LinearLayout saveButton = (LinearLayout) sheetView.findViewById(R.id.button_save);
            saveButton.setClickable(true);
            saveButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        // A start date is the only required input. endDate may be null, and maxOps
                        // is always at least 1 here.
                        if (NewLeagueFreeTransfersLimitsActivity.this.startDate == null || NewLeagueFreeTransfersLimitsActivity.this.startDate.isEmpty()) {
                            ToastUtils.info(NewLeagueFreeTransfersLimitsActivity.this, "Devi selezionare una data di partenza").show();
                            return;
                        }
                        // A local dialog is used so that loadLimits, which reassigns
                        // progressDialog, cannot swap out the reference this handler dismisses.
                        final Dialog savingDialog = ProgressDialogs.show(NewLeagueFreeTransfersLimitsActivity.this, "LIMITI CAMBI", "Salvataggio in corso...", true, false);
                        ApiClient.saveFreeTransfersLimit(NewLeagueFreeTransfersLimitsActivity.league.getLong("id"), NewLeagueFreeTransfersLimitsActivity.this.startDate, NewLeagueFreeTransfersLimitsActivity.this.endDate, NewLeagueFreeTransfersLimitsActivity.this.maxOps, new JsonHttpResponseHandler() {
                            @Override
                            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                // Plain-string failures are routed to the JSON variant with a null
                                // body. getString then throws on null, and the catch shows the
                                // generic error toast.
                                onFailure(statusCode, headers, throwable, (JSONObject) null);
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                // The response can arrive after the activity is destroyed. In that
                                // case the dialogs and toasts are left alone.
                                if (NewLeagueFreeTransfersLimitsActivity.this.isDestroyed())
                                    return;
                                if (savingDialog != null)
                                    savingDialog.dismiss();
                                try {
                                    // A JSON body without error_message also throws here and falls
                                    // back to the generic message.
                                    ToastUtils.error(NewLeagueFreeTransfersLimitsActivity.this, errorResponse.getString("error_message"), Toast.LENGTH_LONG).show();
                                    return;
                                } catch (Exception e) {
                                    ToastUtils.error(NewLeagueFreeTransfersLimitsActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                                    return;
                                }
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                if (NewLeagueFreeTransfersLimitsActivity.this.isDestroyed())
                                    return;
                                if (savingDialog != null)
                                    savingDialog.dismiss();
                                // On success the sheet closes, other parts of the app are notified
                                // through the local broadcast, and the list reloads so the new
                                // session appears.
                                NewLeagueFreeTransfersLimitsActivity.this.bottomSheet.dismissSheet();
                                NewLeagueFreeTransfersLimitsActivity.this.broadcast("freeTransfersLimitsChanged");
                                ToastUtils.success(NewLeagueFreeTransfersLimitsActivity.this, "Limite Cambi salvato con successo").show();
                                NewLeagueFreeTransfersLimitsActivity.this.loadLimits();
                            }
                        });
                    } catch (Exception exception) {
                        return;
                    }
                }
            });
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Asks for confirmation before calling deleteLimit. Non-admins, null sessions and sessions
     * without an id get no dialog at all.
     */
    private void confirmDeleteLimit(final JSONObject session) {
        try {
            if (!isAdmin()) {
                return;
            }
            if (session != null && !session.isNull("id")) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setTitle(null);
                alertDialogBuilder.setMessage("Sei sicuro di voler eliminare la sessione cambi?");
                alertDialogBuilder.setPositiveButton("Sì".toUpperCase(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        dialog.dismiss();
                        NewLeagueFreeTransfersLimitsActivity.this.deleteLimit(session);
                    }
                });
                alertDialogBuilder.setNegativeButton("ANNULLA", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                final AlertDialog confirmDialog = alertDialogBuilder.create();
                // Button colours can only be applied after show creates the buttons, hence the
                // OnShowListener.
                confirmDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        try {
                            TextView buttonPositive = confirmDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                            TextView buttonNegative = confirmDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                            TextView buttonNeutral = confirmDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                            if (buttonPositive != null) {
                                buttonPositive.setTextColor(Color.parseColor("#090c65"));
                            }
                            if (buttonNegative != null) {
                                buttonNegative.setTextColor(Color.parseColor("#FF0040"));
                            }
                            if (buttonNeutral != null) {
                                buttonNeutral.setTextColor(Color.parseColor("#090c65"));
                            }
                        } catch (Exception e) {

                        }
                    }
                });
                confirmDialog.show();
            }
        } catch (Exception e) {}
    }

    /**
     * Deletes a session on the server after checking admin rights again. It returns silently on a
     * null session or a missing id.
     */
    private void deleteLimit(JSONObject session) {
        try {
            if (!isAdmin())
                return;
            if (session != null) {
                if (session.isNull("id"))
                    return;
                long limitId = session.getLong("id");
                // When the default entry is listed next to other sessions, showLimits gives it a
                // delete button too, so this check is what keeps id 0 from being sent.
                if (limitId == 0L) {
                    ToastUtils.warning(this, "Il limite di default non puo' essere eliminato").show();
                    return;
                }
                // Stored in the shared field so the response handler below can dismiss it.
                this.progressDialog = ProgressDialogs.show(this, "MERCATO LIBERO", "Operazione in corso...", true, false);
                ApiClient.deleteFreeTransfersLimit(league.getLong("id"), limitId, new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        // Same null-body routing as in the save handler: a string-only failure
                        // ends in the generic error toast.
                        onFailure(statusCode, headers, throwable, (JSONObject) null);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        if (NewLeagueFreeTransfersLimitsActivity.this.isDestroyed())
                            return;
                        NewLeagueFreeTransfersLimitsActivity.this.progressDialog.dismiss();
                        try {
                            ToastUtils.error(NewLeagueFreeTransfersLimitsActivity.this, errorResponse.getString("error_message"), Toast.LENGTH_LONG).show();
                            return;
                        } catch (Exception e) {
                            ToastUtils.error(NewLeagueFreeTransfersLimitsActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                            return;
                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        if (NewLeagueFreeTransfersLimitsActivity.this.isDestroyed())
                            return;
                        NewLeagueFreeTransfersLimitsActivity.this.progressDialog.dismiss();
                        // Same follow-up as after saving: notify the app, confirm with a toast,
                        // then reload the list so the deleted row disappears.
                        NewLeagueFreeTransfersLimitsActivity.this.broadcast("freeTransfersLimitsChanged");
                        ToastUtils.success(NewLeagueFreeTransfersLimitsActivity.this, "Limite eliminato con successo").show();
                        NewLeagueFreeTransfersLimitsActivity.this.loadLimits();
                    }
                });
                return;
            }
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Keeps the end-date row in step with the end-of-season switch. When the switch is on, the row
     * is greyed out, made unclickable and endDate is cleared; when off, the row becomes tappable.
     * Both branches reset the labels to the Data and Ora placeholders.
     */
    private void updateEndDateFields(LinearLayout layoutDateTo, RelativeLayout layoutDateToContainer, RelativeLayout layoutHourTo, TextView textDateTo, TextView textHourTo, ImageView iconDateTo, ImageView iconHourTo, boolean endOfSeason) {
        try {
            if (endOfSeason) {
                layoutDateTo.setClickable(false);
                this.endDate = null;
                textDateTo.setText("Data");
                textHourTo.setText("Ora");
                layoutDateToContainer.setBackgroundResource(R.drawable.new_free_transfers_default_field_disabled_background);
                layoutHourTo.setBackgroundResource(R.drawable.new_free_transfers_default_field_disabled_background);
                iconDateTo.setImageResource(R.drawable.free_market_calendar_disabled);
                iconHourTo.setImageResource(R.drawable.free_market_clock_disabled);
            } else {
                layoutDateTo.setClickable(true);
                textDateTo.setText("Data");
                textHourTo.setText("Ora");
                layoutDateToContainer.setBackgroundResource(R.drawable.new_free_transfers_default_field_background);
                layoutHourTo.setBackgroundResource(R.drawable.new_free_transfers_default_field_background);
                iconDateTo.setImageResource(R.drawable.free_market_calendar);
                iconHourTo.setImageResource(R.drawable.free_market_clock);
            }
        } catch (Exception exception) {

        }
    }

    /**
     * Changes clickability, text colour and background together, so a button's look always matches
     * whether it accepts taps.
     */
    private void setStepperButtonEnabled(TextView button, boolean enabled) {
        try {
            if (enabled) {
                button.setClickable(true);
                button.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
                button.setBackgroundResource(R.drawable.new_free_transfers_stepper_background);
            } else {
                button.setClickable(false);
                button.setTextColor(ContextCompat.getColor(this, R.color.leagueFreeMarketLightGrayTextColor));
                button.setBackgroundResource(R.drawable.new_free_transfers_stepper_disabled_background);
            }
        } catch (Exception e) {}
    }

    /**
     * A maxOps of 1 disables minus, 100 disables plus, and any other value enables both. For
     * example, pressing plus at 99 gives 100 and turns plus off.
     */
    private void updateStepperButtons(TextView buttonMinus, TextView buttonPlus) {
        try {
            if (this.maxOps == 1) {
                setStepperButtonEnabled(buttonMinus, false);
                setStepperButtonEnabled(buttonPlus, true);
            } else if (this.maxOps == 100) {
                setStepperButtonEnabled(buttonMinus, true);
                setStepperButtonEnabled(buttonPlus, false);
            } else {
                setStepperButtonEnabled(buttonMinus, true);
                setStepperButtonEnabled(buttonPlus, true);
            }
        } catch (Exception e) {}
    }

    /**
     * Returns true only when the league's admin_email matches the session email, ignoring case.
     * Any exception, such as a null league, yields false.
     */
    private boolean isAdmin() {
        boolean admin = false;
        try {
            if (league.optString("admin_email", "").equalsIgnoreCase(SessionManager.getInstance().getEmail()))
                admin = true;
        } catch (Exception e) {}
        return admin;
    }

    /**
     * Fetches every limit session of the league, replaces the contents of limits with the
     * response's limits array, and re-renders. It runs from onResume and after each successful
     * save or delete.
     */
    private void loadLimits() {
        // The dialog is shown before the request starts. Either callback dismisses it, unless the
        // activity is destroyed by then.
        this.progressDialog = ProgressDialogs.show(this, "MERCATO LIBERO", "Caricamento in corso...", true, false);
        try {
            ApiClient.getFreeTransfersLimits(league.getLong("id"), new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    if (NewLeagueFreeTransfersLimitsActivity.this.isDestroyed())
                        return;
                    NewLeagueFreeTransfersLimitsActivity.this.progressDialog.dismiss();
                    try {
                        ToastUtils.error(NewLeagueFreeTransfersLimitsActivity.this, errorResponse.getString("error_message"), Toast.LENGTH_LONG).show();
                        return;
                    } catch (Exception e) {
                        ToastUtils.error(NewLeagueFreeTransfersLimitsActivity.this, "Si e' verificato un errore", Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (NewLeagueFreeTransfersLimitsActivity.this.isDestroyed())
                        return;
                    NewLeagueFreeTransfersLimitsActivity.this.progressDialog.dismiss();
                    try {
                        // The list is cleared before parsing. A missing limits array leaves it
                        // empty, and a bad element stops the loop with the earlier entries kept.
                        NewLeagueFreeTransfersLimitsActivity.this.limits.clear();
                        JSONArray limitsArray = response.getJSONArray("limits");
                        for (int b = 0; b < limitsArray.length(); b++) {
                            NewLeagueFreeTransfersLimitsActivity.this.limits.add(limitsArray.getJSONObject(b));
                        }
                    } catch (JSONException e) {}
                    // Rendering runs even after a parse error, so the screen always reflects
                    // whatever was read into limits.
                    NewLeagueFreeTransfersLimitsActivity.this.showLimits();
                }
            });
            return;
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Sends the action as an in-process LocalBroadcastManager intent to any receiver registered
     * for it. Nothing is sent once the activity is destroyed.
     */
    private void broadcast(String action) {
        try {
            if (isDestroyed())
                return;
            Intent intent = new Intent(action);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            return;
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Called after every change to maxOps, so the number shown and the enabled buttons never drift
     * apart.
     */
    private void updateMaxOps(TextView textMaxOps, TextView buttonMinus, TextView buttonPlus) {
        try {
            // Formats maxOps as a plain decimal integer, for example 12.
            textMaxOps.setText(String.format("%d", new Object[] { Integer.valueOf(this.maxOps) }));
            updateStepperButtons(buttonMinus, buttonPlus);
        } catch (Exception e) {}
    }

    /**
     * Receives the instant built by TimePickedListener and formats it in Rome time. The flag
     * decides whether the string goes to startDate or endDate. The string is then split at its
     * single space: the date part goes to textDate and the HH:mm part to textTime, so a picked
     * 9:05 shows as 09:05.
     */
    final void setSelectedDate(boolean isStartDate, Date date, TextView textDate, TextView textTime) {
        try {
            // A fixed locale keeps the pattern's digits independent of the device language.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ITALY);
            // The picked date and time are Italian time
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("Europe/Rome"));
            if (isStartDate) {
                startDate = simpleDateFormat.format(date);
                String[] dateAndTime = startDate.split(" ");
                textDate.setText(dateAndTime[0]);
                textTime.setText(dateAndTime[1]);
            } else {
                endDate = simpleDateFormat.format(date);
                String[] dateAndTime = endDate.split(" ");
                textDate.setText(dateAndTime[0]);
                textTime.setText(dateAndTime[1]);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Opens a date picker preset to today's date in Rome. The current hour and minute are handed
     * to DatePickedListener to preset the time picker that follows.
     */
    private void showDatePicker(boolean isStartDate, TextView textDate, TextView textTime) {
        try {
            // The same zone is used here, in TimePickedListener and in setSelectedDate, so the
            // preset values, the built instant and the stored string all agree.
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Europe/Rome"));
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            final DatePickerDialog datePickerDialog = new DatePickerDialog(this, R.style.MyDatePickerStyle, new DatePickedListener(this, isStartDate, textDate, textTime, hourOfDay, minute), year, month, day);
            // Same button recolouring as the confirmation dialog, applied after show creates the
            // buttons.
            datePickerDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(final DialogInterface dialog) {
                    try {
                        TextView buttonPositive = datePickerDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        TextView buttonNegative = datePickerDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                        TextView buttonNeutral = datePickerDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                        if (buttonPositive != null) {
                            buttonPositive.setTextColor(Color.parseColor("#090c65"));
                        }
                        if (buttonNegative != null) {
                            buttonNegative.setTextColor(Color.parseColor("#FF0040"));
                        }
                        if (buttonNeutral != null) {
                            buttonNeutral.setTextColor(Color.parseColor("#090c65"));
                        }
                    } catch (Exception e) {

                    }
                }
            });
            datePickerDialog.show();
        } catch (Exception e) {}
    }

    /**
     * Renders limits in one of three states. Nothing is visible when the list is null or empty.
     * Only the default box shows when the sole entry has id 0. Otherwise the session rows and the
     * add button show.
     */
    private void showLimits() {
        try {
            this.layoutDefault.setVisibility(View.GONE);
            this.layoutLimits.setVisibility(View.GONE);
            this.layoutAddSession.setVisibility(View.GONE);
            if (this.limits == null || this.limits.isEmpty())
                return;
            // A missing id reads as -1, so such an entry never counts as the default.
            long firstId = this.limits.get(0).optLong("id", -1L);
            if (this.limits.size() == 1 && firstId == 0L) {
                this.layoutDefault.setVisibility(View.VISIBLE);
                return;
            } else {
                // Old rows are removed first so repeated loads do not stack duplicate rows.
                if (this.layoutContent.getChildCount() > 0)
                    this.layoutContent.removeAllViews();
                for (int b = 0; b < this.limits.size(); b++) {
                    // Captured as final so each row's delete button confirms its own session.
                    final JSONObject session = this.limits.get(b);
                    View sessionView = LayoutInflater.from(this).inflate(R.layout.new_free_transfers_limit_view, this.layoutContent, false);
                    TextView textChanges = (TextView) sessionView.findViewById(R.id.text_changes);
                    TextView textFrom = (TextView) sessionView.findViewById(R.id.text_from);
                    TextView textTo = (TextView) sessionView.findViewById(R.id.text_to);
                    textChanges.setText("");
                    textFrom.setText("");
                    textTo.setText("");
                    LinearLayout deleteButton = (LinearLayout) sessionView.findViewById(R.id.layout_delete);
                    deleteButton.setClickable(true);
                    deleteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            NewLeagueFreeTransfersLimitsActivity.this.confirmDeleteLimit(session);
                        }
                    });
                    // Rows are built for every user, but only the admin sees the delete button.
                    deleteButton.setVisibility(isAdmin() ? View.VISIBLE : View.GONE);
                    // An absent or null ops_max shows the Illimitati label instead of a number.
                    if (session.has("ops_max") && !session.isNull("ops_max")) {
                        textChanges.setText(String.format("%d", session.getInt("ops_max")));
                    } else {
                        textChanges.setText("Illimitati");
                    }
                    // Missing, null or empty values fall back to a placeholder, so a row never
                    // shows the literal text null.
                    if (session.has("start") && !session.isNull("start") && !session.optString("start", "").isEmpty()) {
                        textFrom.setText(session.getString("start"));
                    } else {
                        textFrom.setText(" - ");
                    }
                    // An absent or empty end shows the Fine stagione label, matching sessions
                    // saved with the end-of-season switch on.
                    if (session.has("end") && !session.isNull("end") && !session.optString("end", "").isEmpty()) {
                        textTo.setText(session.getString("end"));
                    } else {
                        textTo.setText("Fine stagione");
                    }
                    this.layoutContent.addView(sessionView);
                }
                // The list and the add button are only made visible after every row has been
                // added.
                this.layoutLimits.setVisibility(View.VISIBLE);
                this.layoutAddSession.setVisibility(View.VISIBLE);
                return;
            }
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Back closes an open sheet. With no sheet open, the activity finishes.
     */
    @Override
    public void onBackPressed() {
        try {
            if (this.bottomSheet != null && this.bottomSheet.isSheetShowing()) {
                this.bottomSheet.dismissSheet();
                return;
            }
        } catch (Exception e) {}
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_new_league_free_transfers_limits);
            // The league comes from the application-wide current league. When there is none, the
            // screen closes before any view is wired.
            league = MyApplication.currentLeague;
            if (league == null) {
                finish();
                return;
            }
            // Created once here. loadLimits only clears and refills it and never replaces it.
            this.limits = new ArrayList<JSONObject>();
            TextView textDefaultBox = (TextView) findViewById(R.id.text_default_box);
            textDefaultBox.setTypeface(MyApplication.getTypeface("InterRegular"));
            textDefaultBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0F);
            this.bottomSheet = (BottomSheetLayout) findViewById(R.id.bottomSheet);
            this.layoutDefault = (LinearLayout) findViewById(R.id.layout_default);
            this.layoutLimits = (LinearLayout) findViewById(R.id.layout_limits);
            this.layoutContent = (LinearLayout) findViewById(R.id.layout_content);
            this.layoutAddSession = (LinearLayout) findViewById(R.id.layout_add_session);
            // All three sections stay hidden until the first load in onResume decides which one to
            // show.
            this.layoutDefault.setVisibility(View.GONE);
            this.layoutLimits.setVisibility(View.GONE);
            this.layoutAddSession.setVisibility(View.GONE);
            TextView textDefaultAddSession = (TextView) findViewById(R.id.text_default_add_session);
            TextView textAddSession = (TextView) findViewById(R.id.text_add_session);
            textDefaultAddSession.setText(Html.fromHtml("<u>AGGIUNGI SESSIONE</u>", Html.FROM_HTML_MODE_COMPACT));
            textAddSession.setText(Html.fromHtml("<u>AGGIUNGI SESSIONE</u>", Html.FROM_HTML_MODE_COMPACT));
            // The default box and the session list each have their own add button, and both open
            // the same sheet.
            LinearLayout defaultAddSessionButton = (LinearLayout) findViewById(R.id.layout_default_add_session);
            defaultAddSessionButton.setClickable(true);
            defaultAddSessionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NewLeagueFreeTransfersLimitsActivity.this.showAddSessionSheet();
                }
            });
            // This is the same layout_add_session view held in layoutAddSession, so showLimits'
            // visibility changes also hide or show this button.
            LinearLayout addSessionButton = (LinearLayout) findViewById(R.id.layout_add_session);
            addSessionButton.setClickable(true);
            addSessionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NewLeagueFreeTransfersLimitsActivity.this.showAddSessionSheet();
                }
            });
            // Wrapped in its own try so a failure here does not skip the analytics logging below.
            try {
                ((MyApplication) getApplication()).maybeShowInterstitial(this);
            } catch (Exception e) {
            }
            AnalyticsHelper.noop();
            AnalyticsHelper.logEvent("NewLeagueFreeTransfersLimitsActivity");
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // The toolbar home arrow behaves like the back key, including closing an open sheet
            // first.
            if (item.getItemId() == android.R.id.home) {
                onBackPressed();
                return true;
            }
        } catch (Exception e) {}
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Loading on every resume refreshes the list after returning from elsewhere. It also
            // performs the first load after onCreate.
            loadLimits();
        } catch (Exception e) {}
    }
}
